/*
 * Chooses a DataFormatter by server type name: "Generic" gets JVMDataFormatter, and every other
 * name gets DefaultFormatter. A null type throws NullPointerException.
 */
package com.belritia.jmx.formatter;

import com.belritia.jmx.commons.Constants;

public class FormatterFactory implements Constants
{

    public static DataFormatter get(String type)
    {
        if (type.equals("WebLogic"))
        {
            return new DefaultFormatter();
        }

        if (type.equals("Generic"))
        {
            return new JVMDataFormatter();
        }

        if (type.equals("WebSphere"))
        {
            return new DefaultFormatter();
        }

        return new DefaultFormatter();
    }

}
