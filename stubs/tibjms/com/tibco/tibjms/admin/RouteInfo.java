// Stand-in part of the TIBCO EMS admin API: one route to another server.
package com.tibco.tibjms.admin;

import java.io.Serializable;

public class RouteInfo implements Serializable {
	private final String name;
	private final boolean connected;
	private final String url;

	public RouteInfo(String name, boolean connected, String url) {
		this.name = name;
		this.connected = connected;
		this.url = url;
	}

	public String getName() { return name; }
	public boolean isConnected() { return connected; }
	public String getURL() { return url; }
}
