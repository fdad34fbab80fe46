/*
 * Formats sampled values row by row, choosing per column between leaving the value as is
 * ("IGNORE", or a null or empty pattern), rendering an epoch-millisecond number as a date
 * ("DATE"), or running a named mask from MasksFactory. Headline rows hold one value per entry.
 * Table rows pass their first entry through and hold backtick-joined cells in every later entry.
 * When formatting a column throws, that column falls back to its raw value, so one bad cell does
 * not abort the row. Subclasses add formatData, which turns a single attribute object into text.
 */
package com.belritia.jmx.formatter;

import com.belritia.jmx.commons.Constants;
import com.belritia.jmx.masks.InvalidMaskTypeException;
import com.belritia.jmx.masks.MaskCommand;
import com.belritia.jmx.masks.MaskException;
import com.belritia.jmx.masks.MasksFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class DataFormatter implements Constants
{
    /**
     * Produces full day and month names, a two-digit day, a four-digit year and a 12-hour clock
     * with an AM/PM marker, using the default locale and time zone.
     */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat(
            "EEEEE MMMM dd yyyy hh:mm:ss a");

    /**
     * Headline rows map one value to one pattern by index, so formatMasks must be at least as
     * long as currentDataRow. Any exception from a pattern leaves the raw value in place.
     */
    public static String[] formatHeadlineRowData(String[] currentDataRow, String[] formatMasks)
    {
        String[] newRowValues = new String[currentDataRow.length];

        String currentData, newTableValue;
        for (int index = 0; index < currentDataRow.length; index++)
        {
            currentData = currentDataRow[index];
            newTableValue = null;

            String columnFormatPattern = formatMasks[index];
            try
            {
                // Pattern names are matched case-insensitively, so "date" and "Date" both select
                // date formatting.
                if ("IGNORE".equalsIgnoreCase(columnFormatPattern))
                {
                    newTableValue = formatAsIgnore(currentData);
                }
                else if ("DATE".equalsIgnoreCase(columnFormatPattern))
                {
                    newTableValue = formatAsDate(currentData);
                }
                else if (columnFormatPattern == null || "".equals(columnFormatPattern))
                {
                    newTableValue = currentData;
                }

                else
                {
                    newTableValue = formatMask(currentData, columnFormatPattern);
                }
            }
            catch (Exception e)
            {
                newTableValue = currentData;
            }

            newRowValues[index] = newTableValue;
        }

        return newRowValues;
    }

    /**
     * Column 0 is copied through unchanged. Every other entry is a backtick-separated row whose
     * cells are formatted by position against formatMasks.
     */
    public static String[] formatTableRowData(String[] currentDataRow, String[] formatMasks)
    {

        StringBuffer stringBuffer = new StringBuffer();
        String[] newRowValues = new String[currentDataRow.length];
        // The row must have at least one entry; the first is copied as is and is never split or
        // formatted.
        newRowValues[0] = currentDataRow[0];
        String[] strArray;

        List strList;
        String currentData, newTableValue;
        for (int rowIndex = 1; rowIndex < currentDataRow.length; rowIndex++)
        {
            strArray = currentDataRow[rowIndex].split("`");

            strList = new ArrayList();
            for (int cellIndex = 0; cellIndex < strArray.length; cellIndex++)
            {
                currentData = strArray[cellIndex].trim();
                if (currentData.length() > 0)
                {
                    strList.add(currentData);
                }
            }
            // Blank cells are dropped before formatting, so masks apply by position among the
            // non-blank cells: "a` `b" keeps "a" and "b", and "b" is formatted with
            // formatMasks[1], not formatMasks[2].
            strArray = (String[]) strList.toArray(DEFAULT_ARRAY);

            for (int cellIndex = 0; cellIndex < strArray.length; cellIndex++)
            {
                currentData = strArray[cellIndex];
                newTableValue = null;

                String columnFormatPattern = formatMasks[cellIndex];
                try
                {
                    if ("IGNORE".equalsIgnoreCase(columnFormatPattern))
                    {
                        newTableValue = formatAsIgnore(currentData);
                    }
                    else if ("DATE".equalsIgnoreCase(columnFormatPattern))
                    {
                        newTableValue = formatAsDate(currentData);
                    }
                    else if (columnFormatPattern == null || "".equals(columnFormatPattern))
                    {
                        newTableValue = currentData;
                    }

                    else
                    {
                        newTableValue = formatMask(currentData, columnFormatPattern);
                    }
                }
                catch (Exception e)
                {
                    newTableValue = currentData;
                }

                stringBuffer.append(newTableValue);
                // Cells are rejoined with bare backticks, so any spaces that surrounded them in
                // the input are gone.
                if (cellIndex != strArray.length - 1)
                    stringBuffer.append("`");
            }
            newTableValue = stringBuffer.toString();
            // The buffer is shared across rows and must be emptied before the next row is built.
            stringBuffer.delete(0, stringBuffer.length());
            newRowValues[rowIndex] = newTableValue;
        }
        return newRowValues;
    }

    /**
     * Only the text before the first space is parsed as epoch milliseconds; the rest, with its
     * leading space, is appended after the formatted date, so "5000 ms" becomes the date for 5000
     * followed by " ms". A non-numeric prefix throws NumberFormatException, which the callers turn
     * back into the raw value.
     */
    private static String formatAsDate(String currentData)
    {
        String strDate = currentData;
        int index = currentData.indexOf(" ");
        if (index > 0)
        {
            strDate = currentData.substring(0, index);
        }

        long millisecondsInEpoch = Long.parseLong(strDate);
        Date date = new Date(millisecondsInEpoch);
        String returnVal = FORMATTER.format(date);

        if (index > 0)
        {
            returnVal += currentData.substring(index);
        }
        return returnVal;

    }

    private static String formatAsIgnore(String currentData)
    {
        return currentData;
    }

    /**
     * MaskCommand parses the pattern into a mask type and arguments, and the factory builds that
     * mask and applies it. A MaskException puts its message in the cell and an unknown type gives
     * "Invalid Mask"; any other exception reaches the caller, which keeps the raw value.
     */
    private static String formatMask(String currentData, String pattern)
    {
        String newTableValue;
        newTableValue = currentData;
        MasksFactory factory = MasksFactory.getInstance();

        MaskCommand command = new MaskCommand(pattern);
        try
        {
            newTableValue = factory.create(command.getType()).get(currentData,
                    command.getArguments());
        }
        catch (MaskException maskException)
        {
            newTableValue = maskException.getMessage();
        }
        catch (InvalidMaskTypeException maskException)
        {
            newTableValue = "Invalid Mask";
        }
        return newTableValue;
    }

    /**
     * Implementations convert one attribute object to display text; key carries the attribute's
     * dotted path for formatters that need it.
     */
    public abstract String formatData(Object data, String key);

}
