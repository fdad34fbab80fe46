/*
 * Evaluates each backtick-separated cell of every row as an arithmetic expression with JEP, puts
 * any single-quoted text after the number as a unit, and rejoins the cells with backticks. A cell
 * that does not yield a finite number is returned as written or, when it has a quoted part, as its
 * prefix followed by the quoted text.
 */
package com.belritia.jmx.interpreter;

import com.belritia.jmx.commons.Constants;

import java.text.DecimalFormat;

import org.nfunk.jep.JEP;

public class Interpreter implements Constants
{

    private Interpreter()
    {
    }

    public static synchronized String[] interpret(String[] dataRow)
    {
	int numberOfRows = dataRow.length;
	int cellIndex = -1;
	String[] result = new String[numberOfRows];

	String cells[] = DEFAULT_ARRAY;
	String cell;
	int numberOfCells;
	for (int rowIndex = 0; rowIndex < numberOfRows; rowIndex++)
	{
	    // Split with limit 0, so trailing empty cells are discarded.
	    cells = SPACED_BACKTIC_PATTERN.split(dataRow[rowIndex], 0);
	    numberOfCells = cells.length;
	    // buffer2, buffer and interpreter are static and shared, so interpret runs one call at a
	    // time.
	    buffer2.delete(0, buffer2.length());
	    for (cellIndex = 0; cellIndex < numberOfCells; cellIndex++)
	    {
		cell = cells[cellIndex];
		if (cellIndex == numberOfCells - 1)
		{
		    buffer2.append(evaluate(cell));
		}
		else
		{
		    buffer2.append(evaluate(cell)).append("`");
		}
	    }
	    result[rowIndex] = new String(buffer2);
	}
	return result;
    }
    /**
     * Text before the first single quote is the expression, and text between the first and last
     * quote is the suffix; anything after the last quote is dropped. "3*4 'MB'" gives "12 MB",
     * while an unquoted "3*4" gives "12 " with a trailing space.
     */
    private static String evaluate(String cell)
    {
	int indexOfSingleQuote1 = cell.indexOf("'");
	int indexOfSingleQuote2 = cell.lastIndexOf("'");

	String remainingRight = "";
	String expressionPrefix = cell;

	String result = cell;

	if (indexOfSingleQuote1 > -1 && indexOfSingleQuote2 > -1 && indexOfSingleQuote1 != indexOfSingleQuote2)
	{
	    remainingRight = cell.substring(indexOfSingleQuote1 + 1, indexOfSingleQuote2);
	    expressionPrefix = cell.substring(0, indexOfSingleQuote1);
	}
	double expressionResult = Double.NaN;
	try
	{
	    // Any parse or evaluation exception leaves the result at NaN, which selects the fallback
	    // branches below.
	    interpreter.parseExpression(expressionPrefix);
	    expressionResult = interpreter.getValue();
	}

	catch (Exception exception)
	{
	    exception.printStackTrace();
	}
	if (!Double.isNaN(expressionResult) && !Double.isInfinite(expressionResult))
	{
	    buffer.delete(0, buffer.length());
	    buffer.append(format.format(expressionResult));
	    buffer.append(" ");
	    buffer.append(remainingRight);
	    result = new String(buffer);
	}
	else if (indexOfSingleQuote1 > -1 && indexOfSingleQuote2 > -1 && indexOfSingleQuote1 != indexOfSingleQuote2)
	{
	    buffer.delete(0, buffer.length());
	    buffer.append(expressionPrefix);
	    buffer.append(remainingRight);
	    result = new String(buffer);
	}
	return result;
    }

    private static final JEP interpreter = new JEP();
    private static final StringBuffer buffer = new StringBuffer();
    private static final StringBuffer buffer2 = new StringBuffer();
    private static final DecimalFormat format = new DecimalFormat();

    static
    {
	// Allows up to 17 fraction digits with no grouping, so 1234.5 prints as "1234.5" rather than
	// with a thousands separator.
	format.setMaximumFractionDigits(17);
	format.setGroupingUsed(false);
    }
}
