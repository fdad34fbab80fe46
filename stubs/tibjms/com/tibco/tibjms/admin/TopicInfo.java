// Stand-in part of the TIBCO EMS admin API: one topic.
package com.tibco.tibjms.admin;

import java.util.Map;

public class TopicInfo extends DestinationInfo {

	public TopicInfo(Map<String, Object> values) {
		super(values);
	}

	public int getActiveDurableCount() { return (int) number("activeDurableCount"); }
	public int getDurableCount() { return (int) number("durableCount"); }
	public int getSubscriberCount() { return (int) number("subscriberCount"); }
	public String[] getExportTransports() { return (String[]) value("exportTransports"); }
}
