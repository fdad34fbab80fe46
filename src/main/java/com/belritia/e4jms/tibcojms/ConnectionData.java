package com.belritia.e4jms.tibcojms;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the connection parameters including SSL aspects. Provides
 * methods to build the 'Tibco Style' connection URL required
 * for the default construction of this type of Connection.
 * 
 */
public class ConnectionData {

    private String protocol;
    private String hostname;
    private int port;
    private String username;
    private String password;
    private int timeout;   
    private Map sslParams;
    
    public ConnectionData(String prot, String host, int port, String user, String pass, int time) {
        protocol = prot;
        hostname = host;
        this.port = port;
        username = user;
        password = pass;
        timeout= time;  
        sslParams = new HashMap();
    }

    public String getHostname() {
        return hostname;
    }
    
    public String getUsername() {
        return username;
    }
    
    public String getPassword() {
        return password;
    }
    
    /**
     * Whole seconds are multiplied as an int before widening, so 30 gives 30000 ms; very large
     * values overflow before becoming a long.
     */
    public long getTimeoutInMilliseconds() {
        return timeout * 1000;
    }
    
    public int getPort() {
        return port;
    }
    
    public String getProtocol() { 
        return protocol;
    }
    
    /**
     * Only the protocol "ssl", in any case, counts as SSL; every other protocol string uses the
     * plain admin constructor.
     */
    public boolean isSSL() {
        return "ssl".equalsIgnoreCase(protocol);
    }

    /**
     * Returns the Map of 'additional parameters' to use for SSL Connections
     * when constructing a Connection using {@link TibjmsAdmin#TibjmsAdmin(String, String, String, Map)}
     * 
     * @return map of additional SSL parameters
     */
    public Map getSSLParameters() {
        // The live map is returned, so later calls to add certificates or set hostnames also
        // change what a caller already holds.
        return sslParams;
    }

    /**
     * Generates the Connection URL required by {@link TibjmsAdmin#TibjmsAdmin(String, String, String)}
     * constructors using the 'private' fields in this instance.
     * 
     * @return a Tibco valid connection URL
     */
    public String getConnectionURL() {
        StringBuffer sb = new StringBuffer();
        
        sb.append(protocol);
        sb.append("://");
        sb.append(hostname);
        sb.append(":");
        sb.append(port);
        
        return sb.toString();
    }
    
    /**
     * Add a Certificate (identified by its URL - which may be 'local') which
     * will be used to verify the TLS certificate presented by the server
     * 
     * @param url of the Certificate which must be trusted.
     */
    public void addTrustedCertificate(String url) {
        
        // Null or blank URLs are ignored, so an empty token from a split list adds nothing.
        if (url != null && url.trim().length() > 0) {
            Vector urls = null;
            
            // The Vector is created on first use and stored in the map, so later adds append to
            // the same list; duplicates are kept.
            if (!sslParams.containsKey("com.tibco.tibjms.ssl.trusted_certs")) {
                urls = new Vector();
                sslParams.put("com.tibco.tibjms.ssl.trusted_certs", urls);
            } else {
                urls = (Vector)sslParams.get("com.tibco.tibjms.ssl.trusted_certs");
            }
            
            urls.add(url);
        }
    }
    
    /**
     * Obtain a Vector of the URLs of Certificates which will be trusted when
     * a TLS handshake is established with the server. (Only used if an SSL
     * connection is being used.)
     * 
     * @return Vector of URIs of trusted certificates
     */
    public Vector getTrustedCertificates() { 
        // When no certificate was added, a new empty Vector is returned that is not stored, so
        // adding to it does not change the parameters.
        Vector trusted = null;
        
        if (sslParams.containsKey("com.tibco.tibjms.ssl.trusted_certs")) {
            trusted = (Vector)sslParams.get("com.tibco.tibjms.ssl.trusted_certs");
        } else {
            trusted =new Vector();
        }
        
        return trusted;
    }
    
    /**
     * Enables hostname verification when a TLS handshake is established with
     * the server. (Only used if an SSL connection is being used.)
     * 
     * @param hostname required to be expected from the Tibco Server certificate
     */
    public void setExpectedHostname(String hostname) {
        // A null or empty hostname clears the expected hostname; in both branches any explicit
        // hostname-check flag is removed.
        if (hostname != null && hostname.length() > 0) {
            
            // Set hostname
            sslParams.put("com.tibco.tibjms.ssl.expected_hostname", hostname);
            
            // Drop any explicit disabling of the hostname check
            sslParams.remove("com.tibco.tibjms.ssl.enable_verify_hostname");
            
        } else {
            
            // Remove hostname
            sslParams.remove("com.tibco.tibjms.ssl.expected_hostname");
            
            // Keep the default hostname check
            sslParams.remove("com.tibco.tibjms.ssl.enable_verify_hostname");
        }
    }
    
    /**
     * Obtain the name of the Hostname expected to be received from the Tibco
     * Server when a TLS handshake is establish (only used when using SSL)
     * 
     * @return hostname expected
     */
    public String getExpectedHostname() {        
        return getSSLStringParam("com.tibco.tibjms.ssl.expected_hostname"); 
    }
    
    /**
     * Set the list of CipherSuites to be used for the TLS handshake
     * (Only used when Connection established using SSL)
     * 
     * @param join String of ciphers separated by a ":" 
     */
    public void setCipherSuites(String join) {        
        // The value is stored as given, with no check for null or empty.
        sslParams.put("com.tibco.tibjms.ssl.cipher_suites", join); 
    }
    
    /**
     * Obtain the list of CipherSuites to be used for the TLS handshake.  
     * (Only used when Connection established using SSL)
     * 
     * @return String of ciphers separated by a ":"
     */    
    public String getCipherSuites() {        
        return getSSLStringParam("com.tibco.tibjms.ssl.cipher_suites"); 
    }

    /**
     * Provide the boolean value of whether TLS HostName verification should
     * be performed. (Only used if an SSL connection is being used.)
     * 
     * @return true if TLS HostName Verification is enabled, false otherwise
     */
    public boolean isVerifyHostName() {
        boolean blnVerify = false;
        // Missing keys come back as "" and not null, so this is true only when the key is absent
        // or set to an empty string.
        String strVerify = getSSLStringParam("com.tibco.tibjms.ssl.enable_verify_hostname");
        if (strVerify != null) {
            if (strVerify.length() == 0)
                blnVerify = true;
        }
        return blnVerify;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        
         // The output includes the password as plain text.
         sb.append(getConnectionURL()).append(";");
         sb.append(username).append(";");
         sb.append(password).append(";");
         sb.append(sslParams);
        
        return sb.toString();
    }
    
    /**
     * Returns "" for an absent key, never null, unless the key was stored with a null value; a
     * value that is not a String fails the cast.
     */
    private String getSSLStringParam(String strName) {
        String strValue = null;
        if (sslParams.containsKey(strName)) {
            strValue = (String)sslParams.get(strName); 
        } else {
            strValue = ""; 
        }
        return strValue;
    }

}
