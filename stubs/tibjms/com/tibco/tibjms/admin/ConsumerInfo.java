// Stand-in part of the TIBCO EMS admin API: one consumer; destination type 1 is a queue, 2 a topic.
package com.tibco.tibjms.admin;

import java.io.Serializable;

public class ConsumerInfo implements Serializable {
	private final int destinationType;
	private final String destinationName;
	private final String durableName;

	public ConsumerInfo(int destinationType, String destinationName, String durableName) {
		this.destinationType = destinationType;
		this.destinationName = destinationName;
		this.durableName = durableName;
	}

	public int getDestinationType() { return destinationType; }
	public String getDestinationName() { return destinationName; }
	public String getDurableName() { return durableName; }
}
