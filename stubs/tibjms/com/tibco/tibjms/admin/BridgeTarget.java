// Stand-in part of the TIBCO EMS admin API: one target of a bridge; type 1 is a queue, 2 a topic.
package com.tibco.tibjms.admin;

import java.io.Serializable;

public class BridgeTarget implements Serializable {
	private final int type;

	public BridgeTarget(int type) {
		this.type = type;
	}

	public int getType() { return type; }
}
