/*
 * Describes one JMX endpoint: ServiceLocator keys its connector cache and pending requests by
 * getId, and builds connections from getServiceURL and getEnvironment.
 */
package com.belritia.jmx.connection;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.management.remote.JMXServiceURL;

public interface JMXConnectionInfo extends Serializable {
	/*
	 * Static Attributes
	 */
	public static final String CLIENT_TRUSTSTORE ="javax.net.ssl.trustStore";
	/**
	 * These constants are the standard JSSE system property names for the client trust store, the
	 * key store and their passwords.
	 */
	public static final String CLIENT_TRUSTSTORE_PASSWORD = "javax.net.ssl.trustStorePassword";
	
	public static final String CLIENT_KEYSTORE ="javax.net.ssl.keyStore";
	public static final String CLIENT_KEYSTORE_PASSWORD = "javax.net.ssl.keyStorePassword";
	
	/*
	 * Public Methods
	 */
	public JMXServiceURL getServiceURL() throws MalformedURLException;
	public Hashtable getEnvironment();
	public String getProtocol();
	public String getHost();
	public int getPort();
	public String getConnectionString();
	public long getTimeout();
	public String getId();
	public boolean isSSL();
	public boolean isValid();
	public String getErrorMessage();	
	
}
