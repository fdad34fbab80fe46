// Stand-in part of the TIBCO EMS admin API: one durable subscription.
package com.tibco.tibjms.admin;

import java.util.Map;

public class DurableInfo extends AdminInfo {

	public DurableInfo(Map<String, Object> values) {
		super(values);
	}

	public String getDurableName() { return text("durableName"); }
	public String getTopicName() { return text("topicName"); }
	public String getUserName() { return text("userName"); }
	public String getClientID() { return text("clientID"); }
	public boolean isActive() { return flag("active"); }
	public long getPendingMessageCount() { return number("pendingMessageCount"); }
	public long getPendingMessageSize() { return number("pendingMessageSize"); }
	public long getConsumerID() { return number("consumerID"); }
	public boolean isNoLocalEnabled() { return flag("noLocal"); }
}
