/*
 * Shared constants: the dispatcher's key in a sampler's settings map, and four codes for creating
 * and updating dataviews and headlines.
 */
package com.belritia.launchpad;

public interface DispatchConstants {

	public static final String DISPATCHER = "Dispatcher";

	public static final int CPP_CREATE_DATAVIEW = 0;
	public static final int CPP_CREATE_HEADLINE = 1;
	public static final int CPP_UPDATE_DATAVIEW = 2;
	public static final int CPP_UPDATE_HEADLINE = 3;
}
