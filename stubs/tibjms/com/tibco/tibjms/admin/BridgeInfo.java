// Stand-in part of the TIBCO EMS admin API: a bridge from a source queue (type 1) or topic (type
// 2) to its targets.
package com.tibco.tibjms.admin;

import java.io.Serializable;

public class BridgeInfo implements Serializable {
	private final String name;
	private final int type;
	private final BridgeTarget[] targets;

	public BridgeInfo(String name, int type, BridgeTarget[] targets) {
		this.name = name;
		this.type = type;
		this.targets = targets;
	}

	public String getName() { return name; }
	public int getType() { return type; }
	public BridgeTarget[] getTargets() { return targets; }
}
