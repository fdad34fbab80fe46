/*
 * Holds a connection's identifier string and its settings, copied from key/value pairs into a
 * Properties table that lookUp and getProperties read and addProperty extends.
 */
package com.belritia.jmx.connection;

import com.belritia.jmx.commons.Constants;
import com.belritia.jmx.commons.JmxUtils;
import com.belritia.utilities.Pair;

import java.util.List;
import java.util.Properties;

/**
 * Keeps track of the connection's host/port/pipe, plus properties.
 */
public class ConnectionInfo implements Constants
{
    private String strConnection;
    private Properties properties;

    /**
     * Each list element must be a Pair; its first and second are turned to text and trimmed, keys
     * are upper-cased only when bUppercaseKeys is set, and a later duplicate key overwrites an
     * earlier one.
     */
    public ConnectionInfo(String strConnection, List l, boolean bUppercaseKeys)
    {
        this.strConnection = strConnection;        
        properties = new Properties();
        
        for(int i = 0; i < l.size(); i++)
        {
            Pair p = (Pair)l.get(i);
            String key = p.first.toString().trim();
            if (bUppercaseKeys)
            	key = key.toUpperCase();
            
            String value = p.second.toString().trim();
            properties.put(key, value);
        }
        
        JmxUtils.ensurePasswordDecoded(properties);   
    }

	public String lookUp(String key)
	{
		return properties.getProperty(key);
	}

    public String getConnectionString()
    {
    	return strConnection;
    }

    public Properties getProperties()
    {
    	return properties;
    }
    
    /**
     * Null values are skipped because Properties, being a Hashtable, throws on a null value.
     */
    public void addProperty(String key, String value)
    {
    	if(value != null)
    		properties.put(key, value);
    }
    

}
