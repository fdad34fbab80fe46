/*
 * Runs each named summary function the way summarise drives it: init with the value count,
 * accumulate each value, then calculate. It checks AVG, MIN, MAX and COUNT, with names in either
 * case.
 */
package com.belritia.jmx.summary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SummaryTest {

	private static Object summarise(String name, double... values) {
		SummaryFunction function = SummaryFactory.getSummaryFunction(name);
		function.init(values.length);
		for (double value : values) {
			function.accumulate(value);
		}
		return function.calculate();
	}

	@Test
	public void reducesTheValuesByName() {
		assertEquals(3.0, ((Number) summarise("AVG", 2, 3, 4)).doubleValue(), 0);
		assertEquals(2.0, ((Number) summarise("min", 4, 2, 3)).doubleValue(), 0);
		assertEquals(4.0, ((Number) summarise("max", 2, 4, 3)).doubleValue(), 0);
		assertEquals(3.0, ((Number) summarise("count", 7, 7, 7)).doubleValue(), 0);
		// With no values at all, avg must give 0 rather than a division of zero by zero.
		assertEquals(0.0, ((Number) summarise("avg")).doubleValue(), 0);
	}
}
