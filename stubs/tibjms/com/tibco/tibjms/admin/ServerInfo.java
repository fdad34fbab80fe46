// Stand-in part of the TIBCO EMS admin API: the server's figures. State 2 is standby, 4 active.
package com.tibco.tibjms.admin;

import java.util.Map;

public class ServerInfo extends AdminInfo {

	public ServerInfo(Map<String, Object> values) {
		super(values);
	}

	public String getServerName() { return text("serverName"); }
	public int getState() { return (int) number("state"); }
	public long getStartTime() { return number("startTime"); }
	public long getUpTime() { return number("upTime"); }
	public int getMaxConnections() { return (int) number("maxConnections"); }
	public int getTopicCount() { return (int) number("topicCount"); }
	public int getQueueCount() { return (int) number("queueCount"); }
	public int getDurableCount() { return (int) number("durableCount"); }
	public int getConnectionCount() { return (int) number("connectionCount"); }
	public long getPendingMessageCount() { return number("pendingMessageCount"); }
	public long getPendingMessageSize() { return number("pendingMessageSize"); }
	public long getSyncDBSize() { return number("syncDBSize"); }
	public long getAsyncDBSize() { return number("asyncDBSize"); }
	public long getInboundBytesRate() { return number("inboundBytesRate"); }
	public long getOutboundBytesRate() { return number("outboundBytesRate"); }
	public long getInboundMessageRate() { return number("inboundMessageRate"); }
	public long getOutboundMessageRate() { return number("outboundMessageRate"); }
	public long getMaxMsgMemory() { return number("maxMsgMemory"); }
	public long getMsgMem() { return number("msgMem"); }
	public VersionInfo getVersionInfo() { return (VersionInfo) value("versionInfo"); }
}
