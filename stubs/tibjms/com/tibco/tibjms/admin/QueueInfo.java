// Stand-in part of the TIBCO EMS admin API: one queue.
package com.tibco.tibjms.admin;

import java.util.Map;

public class QueueInfo extends DestinationInfo {

	public QueueInfo(Map<String, Object> values) {
		super(values);
	}

	public long getDeliveredMessageCount() { return number("deliveredMessageCount"); }
	public long getInTransitMessageCount() { return number("inTransitMessageCount"); }
	public boolean isExclusive() { return flag("exclusive"); }
	public boolean isRouteConnected() { return flag("routeConnected"); }
	public int getMaxRedelivery() { return (int) number("maxRedelivery"); }
}
