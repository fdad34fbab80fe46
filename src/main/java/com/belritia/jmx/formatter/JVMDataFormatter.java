/*
 * Turns values read from management beans into text. Composite data is narrowed to one item by the
 * dotted key. Tabular data, arrays and lists become space-separated item strings, and maps become
 * their concatenated values. Anything else, including the narrowed composite item, ends up as its
 * toString.
 */
package com.belritia.jmx.formatter;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

final class JVMDataFormatter extends DataFormatter
{

    public String formatData(Object data, String key)
    {
        if (data == null)
        {
            // Unlike DefaultFormatter, null input yields null rather than the text "null".
            return null;
        }
        if (data instanceof CompositeData)
        {
            data = getCompositeData((CompositeData) data, key);
        }
        else if (data instanceof TabularData)
        {
            data = getTabularData((TabularData) data);
        }

        else if (data.getClass().isArray())
        {
            data = getArrayData(data);
        }

        else if (data instanceof List)
        {
            data = getListData((List) data);
        }

        else if (data instanceof Map)
        {
            data = getMapData((Map) data);
        }

        return data.toString();
    }

    private Object getTabularData(TabularData data)
    {
        StringBuffer stringBuffer = new StringBuffer();

        // Each row's items are written in the order of the row type's key set, separated by single
        // spaces; consecutive rows are appended with no separator between them.
        Object[] keys = data.getTabularType().getRowType().keySet().toArray();
        Object[] values = data.values().toArray();

        for (int i = 0; i < values.length; i++)
        {
            for (int j = 0; j < keys.length; j++)
            {
                stringBuffer.append(((CompositeData) values[i]).get(keys[j].toString()));
                if (j != keys.length - 1)
                    stringBuffer.append(" ");
            }
        }

        String dataString = stringBuffer.toString();
        stringBuffer.delete(0, stringBuffer.length());

        return dataString;
    }

    private Object getCompositeData(CompositeData data, String key)
    {
        Object finalData = data;
        // Path segments after the first two name nested items: for key "a.b.p.q", item "p" is read
        // and, if it is itself composite, item "q" is read from it. Descent stops at the first
        // non-composite value and ignores any later segments. A key of two or fewer segments
        // returns the whole composite.
        String[] keys = key.split("[.]");
        for (int i = 2; i < keys.length; i++)
        {
            finalData = data.get(keys[i]);

            if (finalData instanceof CompositeData)
                data = (CompositeData) finalData;
            else
                break;
        }
        return finalData;
    }

    /**
     * Uses reflection so that primitive arrays work too; every element, including the last, is
     * followed by a space.
     */
    private Object getArrayData(Object data)
    {
        StringBuffer stringBuffer = new StringBuffer();

        int arrayLength = Array.getLength(data);

        for (int i = 0; i < arrayLength; i++)
        {
            stringBuffer.append(Array.get(data, i));
            stringBuffer.append(" ");
        }

        String dataString = stringBuffer.toString();
        stringBuffer.delete(0, stringBuffer.length());

        return dataString;
    }

    private Object getListData(List data)
    {
        return getArrayData(data.toArray());
    }

    /**
     * Only the values are written, in the map's entry order, with no separator; keys are dropped,
     * and the result stays null if iteration throws.
     */
    private Object getMapData(Map data)
    {
        String dataString = null;
        try
        {
            StringBuffer stringBuffer = new StringBuffer();
            Iterator iterator = data.entrySet().iterator();

            Map.Entry entry;
            while (iterator.hasNext())
            {
                entry = (Map.Entry) iterator.next();
                stringBuffer.append(entry.getValue());
            }
            dataString = stringBuffer.toString();
            stringBuffer.delete(0, stringBuffer.length());
        }
        catch (Exception e)
        {
        }
        return dataString;
    }

}
