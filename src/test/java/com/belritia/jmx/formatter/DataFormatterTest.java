/*
 * Calls DataFormatter's static formatters with a row of backtick-separated cells and one mask per
 * cell, checking that numbers and dates are formatted, text after the value is kept, and each mask
 * failure becomes the cell's text.
 */
package com.belritia.jmx.formatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataFormatterTest {

	@Test
	public void numberMaskFormatsItsColumnAndKeepsTheSuffix() {
		// Masks pair with the backtick cells by position, and the first element is left alone:
		// heap gets IGNORE, and "1234567.8 bytes" gets the number mask, giving 1,234,567.8 with "
		// bytes" kept.
		String[] row = DataFormatter.formatTableRowData(new String[] { "heading", "heap`1234567.8 bytes" },
				new String[] { "IGNORE", "NUMBER(\"#,##0.0\")" });
		assertArrayEquals(new String[] { "heading", "heap`1,234,567.8 bytes" }, row);
	}

	@Test
	public void maskFailuresBecomeTheCellText() {
		// One failure per cell: abc is not a number, PERCENT is not a known mask, and 0.0.0 is
		// rejected as a number pattern.
		String[] row = DataFormatter.formatTableRowData(new String[] { "heading", "abc`5`6" },
				new String[] { "NUMBER(\"0\")", "PERCENT(\"0\")", "NUMBER(\"0.0.0\")" });
		assertArrayEquals(new String[] { "heading", "Not a number: abc`Invalid Mask`Invalid number pattern: 0.0.0" }, row);
	}

	@Test
	public void dateMaskFormatsEpochMillisAndKeepsTheSuffix() {
		String[] headlines = DataFormatter.formatHeadlineRowData(new String[] { "0 ms", "soon" }, new String[] { "DATE", "DATE" });
		// Epoch 0 is shown in the local time zone, so the pattern allows either year; "soon" has
		// no leading number and stays as it is.
		assertTrue(headlines[0], headlines[0].matches("\\w+day \\w+ 0[12] 19(69|70) \\d\\d:\\d\\d:00 [AP]M ms"));
		assertTrue(headlines[1].equals("soon"));
	}
}
