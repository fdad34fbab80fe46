/*
 * Collects the settings for a WebSphere JMX connection into an environment table: host and port,
 * either parsed from a connection string or given directly, optional credentials, the connector
 * type, an optional timeout and optional SSL key and trust stores. getEnvironment returns the
 * table itself, so a later setSSLInfo call changes what callers already hold. No service URL,
 * protocol or id is available, and the getters for them throw UnsupportedOperationException.
 */
package com.belritia.jmx.connection;

import java.net.MalformedURLException;
import java.security.Security;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.remote.JMXServiceURL;

public class WebSphereConnectionInfo extends AbstractJMXConnectionInfo
{
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String CONNECTOR_TYPE = "type";
	public static final String SSL_CLIENT_KEYSTORE = "sslclientkeystore";
	public static final String SSL_CLIENT_KEYSTORE_PASSWORD = "sslclientkeystorepassword";
	public static final String SSL_CLIENT_TRUSTSTORE = "sslclienttruststore";
	public static final String SSL_CLIENT_TRUSTSTORE_PASSWORD = "sslclienttruststorepassword";
	
	public static JMXServiceURL SERVICE_URL;
	public static final String IBM_KEYSTORE_TYPE = "com.ibm.ssl.keyStoreType";
	public static final String IBM_TRUSTSTORE_TYPE = "com.ibm.ssl.trustStoreType";
	public static final String KEYSTORE_TYPE_JKS = "JKS";
	public static final String KEYSTORE_TYPE_PKCS12 = "PKCS12";
	public static final String ERROR_IBMJSSE2_UNAVAILABLE = "Please make sure that NetProbe uses a Java Runtime that has IBMJSSE2 installed.";
	
	//Parseable information from the connection string/properties
	private String connectionString;
	private String host;
	private String port;
    /**
     * In milliseconds; stays 10000 unless the "timeout" property is set.
     */
    private long timeout = 10000;
	
	//information that will be included in the environment table
	private Hashtable env = new Hashtable();
	
	//boolean value to indicate that, if possible, the connection should be secure, with SSL
	private boolean isSSL;
	
	public WebSphereConnectionInfo(ConnectionInfo ci)
	{
		Properties properties = ci.getProperties();
		this.connectionString = ci.getConnectionString();
		
		//parse the connection string for the basic connection info
		String[] connectionTokens = connectionString.split(":");
		// Example: "//myhost:9809" splits into ["//myhost", "9809"], giving host "myhost" and port
		// "9809"; anything after a second colon is ignored, and a string with no colon throws
		// ArrayIndexOutOfBoundsException on the next line.
		this.host = connectionTokens[0].replaceAll("//", "");
		this.port = connectionTokens[1];
		
		//get the username/password/connector type
		String username = properties.getProperty(USERNAME);
		String password = properties.getProperty(PASSWORD);
		String connectorType = properties.getProperty(CONNECTOR_TYPE);
        final String timeout = properties.getProperty("timeout");
        if (timeout != null)
        {
            // The timeout is read in milliseconds, defaulting to 10000; a non-numeric value throws
            // NumberFormatException from the constructor.
            this.timeout = Long.parseLong(timeout);
        }
		setBasicInfo(host, port, username, password, connectorType);
		
		//get the ssl client certificate/key info
		String truststore = properties.getProperty(SSL_CLIENT_TRUSTSTORE);
		String keystore = properties.getProperty(SSL_CLIENT_KEYSTORE);
		// SSL is set up only when both store paths are present; otherwise isSSL stays false.
		if(truststore != null && keystore != null){
			setSSLInfo(truststore, 
						properties.getProperty(SSL_CLIENT_TRUSTSTORE_PASSWORD),
						keystore, 
						properties.getProperty(SSL_CLIENT_KEYSTORE_PASSWORD));
		}		
	}
	
	/**
	 * Creates connection info from an explicit host, port, credentials and
	 * connector type.
	 */
	public WebSphereConnectionInfo(String host, String port, String username, String password, String protocol)
	{
		// With this constructor, connectionString stays null and the timeout stays 10000.
		this.host = host;
		this.port = port;
		setBasicInfo(host, port, username, password, protocol);
	}
	
	private void setBasicInfo(String host, String port, String username, String password, String protocol){
		// host, port and protocol are put without a null check, so each must be non-null.
		env.put("host", host);
		env.put("port", port);
		env.put(CONNECTOR_TYPE, protocol);
		if (username != null)
			env.put(USERNAME, username);
		if (password != null)
			env.put(PASSWORD, password);
	}
	
	public void setSSLInfo(String truststore, String truststorePass, String keystore, String keystorePass)
	{
		// Both passwords must be non-null too, since Hashtable.put throws on a null value.
		env.put("javax.net.ssl.trustStore", truststore);
        env.put("javax.net.ssl.trustStorePassword", truststorePass);
        env.put("javax.net.ssl.keyStore", keystore);
        env.put("javax.net.ssl.keyStorePassword", keystorePass);
        env.put("securityEnabled", "true");
        
        String keystoreType = KEYSTORE_TYPE_JKS;
        String truststoreType = KEYSTORE_TYPE_JKS;
        // The store type follows the file suffix, case-sensitively: "client.p12" gives PKCS12,
        // while "client.jks" or "CLIENT.P12" gives JKS.
        if (keystore.endsWith(".p12"))
        	keystoreType = KEYSTORE_TYPE_PKCS12;
        if (truststore.endsWith(".p12"))
        	truststoreType = KEYSTORE_TYPE_PKCS12;
        
        // Extra information required for IBMJSSE2
		env.put(IBM_KEYSTORE_TYPE, keystoreType);
		env.put(IBM_TRUSTSTORE_TYPE, truststoreType);
		
		// SSL is marked on even without IBMJSSE2; that case is only recorded as an error message.
		this.isSSL=true;

		if (!isIBMJSSE2Installed())
		{
			this.addErrorMessage(ERROR_IBMJSSE2_UNAVAILABLE);
		}
	}
	
	@Override
	public JMXServiceURL getServiceURL() throws MalformedURLException
	{
		throw new UnsupportedOperationException("getServiceURL() is not supported for Websphere connections.");
	}
	
	@Override
	public Hashtable getEnvironment()
	{
		return env;
	}

	@Override
	public String getProtocol()
	{
		throw new UnsupportedOperationException("getProtocol() is not supported for Websphere connections.");	
	}

	@Override
	public String getHost()
	{
		return host;
	}

	@Override
	public int getPort()
	{
		// The port is kept as text and parsed on each call, so a non-numeric port throws
		// NumberFormatException here rather than at construction.
		return Integer.parseInt(port);
	}
	
	@Override
	public String getConnectionString()
	{
		return this.connectionString;
	}

	@Override
	public long getTimeout()
	{
		return timeout;
	}
	
	@Override
	public String getId()
	{
		throw new UnsupportedOperationException("getId() is not supported for Websphere connections.");
	}
	
	@Override
	public boolean isSSL()
	{
		return isSSL;
	}
	
  boolean isIBMJSSE2Installed()
  {
    // True when a security provider named IBMJSSE2 is registered in the running JVM.
    return Security.getProvider("IBMJSSE2") != null;
  }

}
