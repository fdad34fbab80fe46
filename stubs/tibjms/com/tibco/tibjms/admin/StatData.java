// Stand-in part of the TIBCO EMS admin API: the traffic in one direction of a destination.
package com.tibco.tibjms.admin;

import java.io.Serializable;

public class StatData implements Serializable {
	private final long byteRate;
	private final long messageRate;
	private final long totalBytes;
	private final long totalMessages;

	public StatData(long byteRate, long messageRate, long totalBytes, long totalMessages) {
		this.byteRate = byteRate;
		this.messageRate = messageRate;
		this.totalBytes = totalBytes;
		this.totalMessages = totalMessages;
	}

	public long getByteRate() { return byteRate; }
	public long getMessageRate() { return messageRate; }
	public long getTotalBytes() { return totalBytes; }
	public long getTotalMessages() { return totalMessages; }
}
