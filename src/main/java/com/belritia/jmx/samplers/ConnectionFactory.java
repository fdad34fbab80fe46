/*
 * Keeps one ConnectionProxy per service URL, connecting on the first request and reusing that
 * proxy until purgeConnection drops the entry.
 */
package com.belritia.jmx.samplers;

import com.belritia.jmx.commons.Constants;
import com.belritia.jmx.connection.ConnectionProxy;
import com.belritia.jmx.connection.GenericConnectionProxy;
import com.belritia.jmx.connection.secured.JMXConnectionFactory;
import com.belritia.utilities.DebugSettings;

import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;

class ConnectionFactory implements Constants
{
    private final Map mapConnections;

    public ConnectionFactory()
    {
	this.mapConnections = new HashMap();
    }

    public void purgeConnection(final String serviceUrl)
    {
	this.mapConnections.remove(serviceUrl);
    }

    /**
     * Timeout and properties matter only on the first call for a URL; later calls return the
     * cached proxy whatever they pass. If connecting throws, nothing is cached and the next call
     * retries. properties must hold a DebugSettings, or nothing, under "DEBUG_SETTINGS".
     */
    ConnectionProxy getConnectionProxy(final String serviceURL, final long timeout, final Map properties) throws Exception
    {
	if (!mapConnections.containsKey(serviceURL))
	{
	    final JMXConnector connector = JMXConnectionFactory.createJMXconnector(
		    new JMXServiceURL(serviceURL), timeout, properties);
	    // Request a get on the underlying connection proxy to instantiate
	    // it
	    connector.getMBeanServerConnection();

	    // Create the Connection Proxy
	    mapConnections.put(serviceURL, new GenericConnectionProxy(connector, timeout,
		    (DebugSettings) properties.get("DEBUG_SETTINGS")));
	}
	return (ConnectionProxy) mapConnections.get(serviceURL);
    }

}
