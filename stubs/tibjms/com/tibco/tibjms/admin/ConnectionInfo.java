// Stand-in part of the TIBCO EMS admin API: one client connection.
package com.tibco.tibjms.admin;

import java.util.Map;

/**
 * Reads figures from a copied map; a missing numeric one throws NullPointerException, unlike EMS's
 * field-backed getters.
 */
public class ConnectionInfo extends AdminInfo {

	public ConnectionInfo(Map<String, Object> values) {
		super(values);
	}

	public long getID() { return number("id"); }
	public String getHost() { return text("host"); }
	public String getUserName() { return text("userName"); }
	public String getType() { return text("type"); }
	public String getClientID() { return text("clientID"); }
	public long getStartTime() { return number("startTime"); }
	public long getUpTime() { return number("upTime"); }
	public boolean isAdmin() { return flag("admin"); }
	public boolean isXA() { return flag("xa"); }
	public boolean isFT() { return flag("ft"); }
	public boolean isStarted() { return flag("started"); }
	public int getSessionCount() { return (int) number("sessionCount"); }
	public int getConsumerCount() { return (int) number("consumerCount"); }
	public int getProducerCount() { return (int) number("producerCount"); }
	public VersionInfo getVersionInfo() { return (VersionInfo) value("versionInfo"); }
}
