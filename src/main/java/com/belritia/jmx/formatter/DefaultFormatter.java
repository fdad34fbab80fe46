/*
 * Formats any value with toString, and a null value as the text "null".
 */
package com.belritia.jmx.formatter;

final class DefaultFormatter extends DataFormatter
{

    public String formatData(Object data, String key)
    {
        if (data == null)
            return "null";

        return data.toString();
    }

}
