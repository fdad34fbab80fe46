package com.belritia.e4jms.tibcojms;

import com.belritia.utilities.EncryptUtil;
import com.belritia.utilities.GTools;

import java.util.Map;

/**
 * Provides access to the Sampler Property Instances.
 * 
 */
public class EMSSamplerSettings {
	
	private String singleHostURL;
	private String primaryServerURL;
	private String backupServerURLs;
	private ConnectionData connectionData;
	private ConnectionData[] backupServerConnectionData;
	private boolean blnSingleHostMode;

	public static final String JMS_TIMEOUT = "JMS_TIMEOUT";
	public static final String JMS_SINGLE_HOST = "JMS_SINGLEHOST";
	public static final String JMS_PRIMARY_SERVER = "JMS_PRIMARYSERVER";
	public static final String JMS_BACKUP_SERVERS = "JMS_BACKUPSERVERS";
	
	// A connection string is a series of "~" delimited tokens:
	// protocol, host, port, user, encoded password and, for SSL,
	// trusted certificates (":" delimited), expected hostname and
	// cipher suites.
	private static final String XML_PRIMARY_CONNECTION_STRING_DELIMITER 	= "~";
	private static final String XML_SECONDARY_CONNECTION_STRING_DELIMITER 	= ":";
	
	public EMSSamplerSettings(Map parms) {
		
		int time = getIntValue(parms, JMS_TIMEOUT);
		// Missing, unparseable or too-small values become 5 seconds, the minimum.
		if (time < 5 ) {time = 5;} // Min Timeout of 5 seconds 

		singleHostURL = getStringValue(parms, JMS_SINGLE_HOST);		
		// When a single host is set, the primary and backup keys are not read and the backup array
		// stays null.
		if (singleHostURL != null) {
			connectionData = newConnectionInfo(singleHostURL, time);
			blnSingleHostMode = true;
		} else {
			primaryServerURL = getStringValue(parms, JMS_PRIMARY_SERVER);
			// This throws when the primary string is missing, since only the single-host mode is
			// optional.
			connectionData = newConnectionInfo(primaryServerURL, time);	
			backupServerURLs = getStringValue(parms, JMS_BACKUP_SERVERS);		
			// A missing backup key fails like a missing primary string.
			backupServerConnectionData = newConnectionData(
					parseBackupServerURLs(backupServerURLs), time);		
		}
	} 

	private ConnectionData newConnectionInfo(String strPrimaryURL, int time) {
		
	    ConnectionData connData = null;
		if (strPrimaryURL == null || strPrimaryURL.length() == 0) {
			throw new RuntimeException("EMS Sampler Connection Configuration is null or empty!");
		} 
		// The -1 limit keeps trailing empty tokens, so an empty certificate, hostname or cipher
		// field still counts toward the indexes below.
		String[] split = strPrimaryURL.split(XML_PRIMARY_CONNECTION_STRING_DELIMITER, -1);   // jms connection string delimiter            
		// Fewer than five tokens or a non-numeric port cause an exception here, which stops the
		// whole settings construction.
		int port = Integer.parseInt(split[2]);
		String password = EncryptUtil.decode(split[4]);    	// Need to decode the password       
		//                                                 prot. host,  port, user,  pass, time 
		connData = new ConnectionData(split[0], split[1], port, split[3], password, time);
		
		// SSL Connection? Then some additional parameters are set
		if (connData.isSSL()) {
						
			// "Trusted" certs are in #5, split using the alternate delimiter (":")				
			if (split.length > 5) {
				// Empty certificate tokens are dropped by addTrustedCertificate.
				String[] trustedURLS = split[5].split(XML_SECONDARY_CONNECTION_STRING_DELIMITER, -1);
				for (int idx=0; idx < trustedURLS.length; idx++) {
					connData.addTrustedCertificate(trustedURLS[idx]);
				}
			}
			
			if (split.length > 6) {				
				connData.setExpectedHostname(split[6]);
			}
			
			if (split.length > 7) {				
				connData.setCipherSuites(split[7]);
			}
		}
		return connData;
	}

	private ConnectionData[] newConnectionData(String[] secondaryUrls, int time) {
		// Each backup string goes through the same parsing as the primary, so one bad entry makes
		// construction fail.
		ConnectionData[] ci = new ConnectionData[secondaryUrls.length];
		for (int idx=0; idx < secondaryUrls.length; idx++) {
			ci[idx] = newConnectionInfo(secondaryUrls[idx], time);
		}
		return ci;
	} 
	
	private String[] parseBackupServerURLs(String urls) {
		String sTokens [] = null;		
		if (urls == null) {
			throw new RuntimeException("EMS Sampler Connection Configuration is null or empty!");
		}
		// A comma is checked before a newline, and a delimiter at position 0 is not treated as a
		// separator.
		if (urls.indexOf(",") > 0) {
			sTokens = GTools.split(urls, ',');
		} else if (urls.indexOf("\n") > 0) {
			sTokens = GTools.split(urls, '\n');
		} else {
			sTokens = new String[]{urls};	
		}
		return sTokens;
	}

	public boolean isSingleHostMode() {
		return blnSingleHostMode;
	}
	
	private String getStringValue(Map parms, String variableToSearchFor) {
		String val = null;
		if (parms.containsKey(variableToSearchFor)) {
			val = (String)parms.get(variableToSearchFor);
		}		
		return val;
	}

	private int getIntValue(Map parms, String variableToSearchFor) {
		// A missing or non-numeric value yields 0, which callers must treat as unset.
		int time = 0;
		String v = getStringValue(parms, variableToSearchFor);
		if (v != null) {
			try {
				time = Integer.parseInt(v);
			} catch (NumberFormatException nfe) {
				// Ignored; the value stays 0.
			}
		}
		return time;
	}

	public ConnectionData getConnectionData() {
		return connectionData;
	}

	public ConnectionData[] getBackupServerConnectionData() {
		return backupServerConnectionData;
	}

}
