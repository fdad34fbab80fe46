/*
 * Checks that Interpreter.interpret evaluates the arithmetic in each backtick cell, keeps a quoted
 * suffix, and returns cells that do not parse unchanged.
 */
package com.belritia.jmx.interpreter;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class InterpreterTest {

	@Test
	public void evaluatesEachCellAndKeepsTheQuotedSuffix() {
		// 5/2 gives 2.5, not the integer 2.
		assertArrayEquals(new String[] { "6 MB`2.5 `heap" }, Interpreter.interpret(new String[] { "2*3 'MB' ` 5/2 ` heap" }));
	}

	@Test
	public void aCellThatDoesNotParseStaysAsItIs() {
		assertArrayEquals(new String[] { "java.lang:type=Memory", "N/A s" },
				Interpreter.interpret(new String[] { "java.lang:type=Memory", "N/A 's'" }));
	}
}
