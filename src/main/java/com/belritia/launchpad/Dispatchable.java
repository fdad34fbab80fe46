/*
 * Sends a row of values to a named dataview, as an array or a list.
 */
package com.belritia.launchpad;

import java.util.List;

public interface Dispatchable {

	public void dispatch(String dataView, String[] valueArray);
	public void dispatch(String dataView, List valueList);
}
