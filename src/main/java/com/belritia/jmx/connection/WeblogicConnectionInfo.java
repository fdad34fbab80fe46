package com.belritia.jmx.connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import weblogic.jndi.Environment;
import weblogic.security.PEMInputStream;

/**
 * Weblogic specific connection details.
 */
public class WeblogicConnectionInfo extends AbstractJMXConnectionInfo {

    public static final String WEBLOGIC_PROVIDER_PACKAGE = "weblogic.management.remote";
    public static final String JAVA_NAMING_SECURITY_PRINCIPAL = "JAVA.NAMING.SECURITY.PRINCIPAL";
    public static final String JAVA_NAMING_SECURITY_CREDENTIALS = "JAVA.NAMING.SECURITY.CREDENTIALS";
    public static final String JAVA_NAMING_PROVIDER_URL = "JAVA.NAMING.PROVIDER.URL";
    public static final String MBEAN_SERVER = "MBEAN_SERVER";
    public static final String SSL_CLIENT_KEY_FILE = "SSLCLIENTCERTIFICATEKEYFILE";
    public static final String SSL_CLIENT_KEY_PASSWORD = "SSLCLIENTKEYPASSWORD";
    public static final String SSL_CLIENT_CERT_FILE = "SSLCLIENTCERTIFICATEFILE";
    public static final String DOMAIN_RUNTIME_MBEAN_SERVER = "domainRuntimeMbeanServer";
    public static final String RUNTIME_MBEAN_SERVER = "runtimeMbeanServer";
    public static final String JMX_REMOTE_REQUEST_TIMEOUT = "jmx.remote.x.request.waiting.timeout";

    private static final String DOMAIN_RUNTIME_MBEAN_SERVER_JNDI = "/jndi/weblogic.management.mbeanservers.domainruntime";
    private static final String RUNTIME_MBEAN_SERVER_JNDI = "/jndi/weblogic.management.mbeanservers.runtime";
    private static final int DEFAULT_REQUEST_TIMEOUT = 1000;
    private JMXServiceURL jmxServiceUrl;
    private Hashtable env = new Hashtable<String, Object>();
    private long timeout = DEFAULT_REQUEST_TIMEOUT;
    private String protocol;
    private String host;
    private int port;
    private StringBuffer id = new StringBuffer();
    private String connectionString;

    /**
     * Default constructor. Produces a connection with a 1 second request timeout.
     *
     * @param protocol the protocol used in the connection
     * @param host     the remote server host
     * @param port     the remote server port
     * @param username the username to authenticate on the remote server with
     * @param password the password which corresponds to the username
     */
    public WeblogicConnectionInfo(final String protocol, final String host, final int port, final String username, final String password) {
        this(protocol, host, port, username, password, DEFAULT_REQUEST_TIMEOUT);
    }

    /**
     * Constructor which produces a connection with a user configured request timeout.
     *
     * @param protocol the protocol used in the connection
     * @param host     the remote server host
     * @param port     the remote server port
     * @param username the username to authenticate on the remote server with
     * @param password the password which corresponds to the username
     * @param timeout  the timeout in milliseconds to wait for a response to requests sent to the jmx server
     */
    public WeblogicConnectionInfo(final String protocol, final String host, final int port, final String username, final String password, final long timeout) {
        connectionString = protocol + "://" + host + ":" + port;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        processEnvironmentDetails(protocol, host, port, username, password, timeout, null);
        generateId(protocol, this.host, port, username, password);
    }

    /**
     * Constructor which takes a {@link com.belritia.jmx.connection.ConnectionInfo} object.
     *
     * @param connectionInfo the {@link com.belritia.jmx.connection.ConnectionInfo} object  which contains all the connection information
     */
    public WeblogicConnectionInfo(final ConnectionInfo connectionInfo) {
        //we have a bit of parsing to do. Get our properties from the connectionInfo object and then set them into the
        //new object
        Properties properties = connectionInfo.getProperties();
        connectionString = properties.getProperty(JAVA_NAMING_PROVIDER_URL);
        String[] urlDetails = connectionString.split(":");
        //now we have an array with protocol, host, port as elements 0, 1, 2...
        protocol = urlDetails[0];
        // Strips the leading "//" left by the split, turning "//host" into "host".
        host = urlDetails[1].replaceAll("//", "");
        port = Integer.parseInt(urlDetails[2]);

        String username = properties.getProperty(JAVA_NAMING_SECURITY_PRINCIPAL);
        String password = properties.getProperty(JAVA_NAMING_SECURITY_CREDENTIALS);
        String timeoutStr = properties.getProperty("TIMEOUT");
        //check to see that we have a value for the timeout string
        long timeoutVal = 0;
        // A missing or blank TIMEOUT leaves 0, which processEnvironmentDetails then raises to the
        // 1000 ms floor; a non-numeric value throws NumberFormatException.
        if (timeoutStr != null && timeoutStr.trim().length() != 0) {
            timeoutVal = Long.parseLong(timeoutStr);
        }
        String mbeanServer = properties.getProperty(MBEAN_SERVER);
        processEnvironmentDetails(protocol, host, port, username, password, timeoutVal, mbeanServer);
        generateId(protocol, host, port, username, password);
        // Runs after generateId so the key file, cert file and key password are appended to the
        // end of the id.
        setSSLClientCertificates((String) properties.get(SSL_CLIENT_KEY_FILE),
                (String) properties.get(SSL_CLIENT_CERT_FILE),
                (String) properties.get(SSL_CLIENT_KEY_PASSWORD));
    }

    /**
     * Does nothing unless both key and cert files are given; each call that loads certificates
     * appends to the id again, so calling it twice changes the id.
     */
    public void setSSLClientCertificates(String keyFile, String certFile, String keyPassword) {
        if (keyFile != null && certFile != null) {
            InputStream[] is = loadClientCertificates(keyFile, certFile);
            env.put("weblogic.jndi.ssl.client.certificate", is);
            if (keyPassword != null) {
                env.put("weblogic.jndi.ssl.client.key_password", keyPassword);
                // The password is applied through a new Weblogic Environment as well as stored in
                // env.
                new Environment().setSSLClientKeyPassword(keyPassword);
            }
            id.append(keyFile);
            id.append(certFile);
            // A null password is appended as the text "null".
            id.append(keyPassword);
        }
    }

    /**
     * Get the fully formed JMX service url represented here by a {@link javax.management.remote.JMXServiceURL} instance.
     *
     * @return the fully formed JMX service url represented here by a {@link javax.management.remote.JMXServiceURL} instance
     */
    @Override
    public JMXServiceURL getServiceURL() {
        return this.jmxServiceUrl;
    }

    /**
     * Get the connection environment as a {@link java.util.Map} (or more accurately a {@link java.util.Hashtable})
     * containing the configured connection details.
     *
     * @return the connection environment as a {@link java.util.Hashtable}
     */
    @Override
    public Hashtable getEnvironment() {
        return this.env;
    }

    /**
     * Get the configured timeout in milliseconds for the JMX connection.
     *
     * @return the configured timeout in milliseconds
     */
    @Override
    public long getTimeout() {
        return this.timeout;
    }

    /**
     * Get the name of the host on which the server to we are connecting to is running.
     *
     * @return the hostname in string format
     */
    @Override
    public String getHost() {
        return this.host;
    }

    /**
     * Get the port on the host the JMX hub is listening on.
     *
     * @return the port number the hub is listening on
     */
    @Override
    public int getPort() {
        return this.port;
    }

    /**
     * The protocol used to connect to the hub.
     *
     * @return the protocol used to connect to the hub.
     */
    @Override
    public String getProtocol() {
        return this.protocol;
    }

    /**
     * Gets a unique identifier for this connection. This may be built from the configured connection string. All connection
     * info objects configured for the same server with the same configuration will return equal ids. They can therefore be used
     * to uniquely identify a subsystem of the hub in order to organise connections to subsystems.
     *
     * @return a unique id
     */
    @Override
    public String getId() {
        return this.id.toString();
    }

    /**
     * Gets the string which represents the connection to a hub. This does not represent the service url which is actually
     * used in a connection to the hub as this is used to create the service url. Instead this string might be viewed by users
     * presented with it as part of instructions about how to configure. For this reason passwords will not be stored in this string.
     *
     * @return the connection string
     */
    @Override
    public String getConnectionString() {
        return this.connectionString;
    }

    /**
     * This method returns always true for Weblogic connections
     *
     * @return true
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * The method returns always null for Weblogic connections
     *
     * @return null
     */
    @Override
    public String getErrorMessage() {
        return null;
    }

    /**
     * Set the connection environment for the connection.
     *
     * @param protocol    the protocol used in the connection
     * @param host        the host or ip address of the hub we want to connect to
     * @param port        the port that the hub is running on
     * @param username    the username to authenticate with
     * @param password    the password which correlates with the configured username
     * @param timeout     the configured request timeout for the JMX connection
     * @param mbeanServer the configured mbean server to connect to
     */
    private void processEnvironmentDetails(final String protocol, final String host, final int port, final String username, final String password, final long timeout, final String mbeanServer) {
        //set all the connection details for the server we are connecting to.
        StringBuffer sb = new StringBuffer();
        sb.append(protocol).append("://").append(host).append(":").append(port);
        env.put(Context.PROVIDER_URL, sb.toString());
        env.put(Context.SECURITY_PRINCIPAL, username);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, WEBLOGIC_PROVIDER_PACKAGE);
        // Timeouts below 1000 ms, including 0 and negatives, are raised to 1000; for example 250
        // becomes 1000 and 5000 stays 5000.
        if (timeout < DEFAULT_REQUEST_TIMEOUT) {
            this.timeout = DEFAULT_REQUEST_TIMEOUT;
        } else {
            this.timeout = timeout;
        }
        // The stored timeout is a Long object, so readers of this environment entry get a Long,
        // not an int.
        env.put(JMX_REMOTE_REQUEST_TIMEOUT, Long.valueOf(this.timeout));
        try {
            String mbeanServerStr = RUNTIME_MBEAN_SERVER_JNDI;
            // Any value other than domainRuntimeMbeanServer, null included, selects the runtime
            // MBean server; the match ignores case.
            if (DOMAIN_RUNTIME_MBEAN_SERVER.equalsIgnoreCase(mbeanServer)) {
                mbeanServerStr = DOMAIN_RUNTIME_MBEAN_SERVER_JNDI;
            }
            this.jmxServiceUrl = new JMXServiceURL(protocol, host, port, mbeanServerStr);
        } catch (MalformedURLException e) {
            // A malformed URL surfaces as an unchecked exception from the constructor.
            throw new RuntimeException(e);
        }
    }

    /**
     * Values are concatenated with no separator, and null username or password appends "null"; id
     * equality therefore depends on the exact order of the appended fields.
     */
    private void generateId(final String protocol, final String host, final int port, final String username, final String password) {
        this.id.append(protocol);
        this.id.append(host);
        this.id.append(port);
        this.id.append(username);
        this.id.append(password);
    }

    /**
     * Load the client certificates from the specified <code>keyFile</code> and <code>certFile</code>.
     *
     * @param keyFile  the private key file
     * @param certFile the certificate file
     * @return an array of <code>InputStream</code> with the client key as first element and the client cert as the 2nd element of the array.
     */
    private InputStream[] loadClientCertificates(final String keyFile, final String certFile) {
        PEMInputStream clientKeyIs = null;
        PEMInputStream clientCertIs = null;
        try {
            // If opening the cert file fails after the key file opened, the key stream is not
            // closed before the exception is rethrown.
            InputStream keyStream = new FileInputStream(new File(keyFile));
            InputStream certStream = new FileInputStream(new File(certFile));
            clientKeyIs = new PEMInputStream(keyStream);
            clientCertIs = new PEMInputStream(certStream);
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }

        // Order matters: the key stream comes first and the cert stream second, matching the
        // documented contract.
        return new InputStream[]{clientKeyIs, clientCertIs};
    }

    @Override
    public boolean isSSL() {
        // Only the t3s protocol counts as SSL, matched regardless of case; a null protocol throws
        // NullPointerException.
        return this.protocol.equalsIgnoreCase("t3s");
    }
}
