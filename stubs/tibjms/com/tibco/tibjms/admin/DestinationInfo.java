// Stand-in part of the TIBCO EMS admin API: what queues and topics have in common.
package com.tibco.tibjms.admin;

import java.util.Map;

/**
 * From a map: a missing count throws NullPointerException, a missing flag reads false, unlike
 * EMS's stored fields.
 */
public abstract class DestinationInfo extends AdminInfo {

	protected DestinationInfo(Map<String, Object> values) {
		super(values);
	}

	public String getName() { return text("name"); }
	public String getDescription() { return text("description"); }
	public int getConsumerCount() { return (int) number("consumerCount"); }
	public long getPendingMessageCount() { return number("pendingMessageCount"); }
	public long getPendingMessageSize() { return number("pendingMessageSize"); }
	public long getMaxBytes() { return number("maxBytes"); }
	public long getMaxMsgs() { return number("maxMsgs"); }
	public StatData getInboundStatistics() { return (StatData) value("inbound"); }
	public StatData getOutboundStatistics() { return (StatData) value("outbound"); }
	public boolean isGlobal() { return flag("global"); }
	public boolean isTemporary() { return flag("temporary"); }
	public boolean isStatic() { return flag("static"); }
	public String[] getImportTransports() { return (String[]) value("importTransports"); }
}
