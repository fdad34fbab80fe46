/*
 * Accepts every child whatever its index, and renders itself as a bare asterisk.
 */
package com.belritia.jmx.attributePath;

public class FilterAll implements Filter {
	final static public String MATCH = "[*]";

	public boolean matches(Object obj, int index) {
		return true;
	}
	
	public String getFilterString() {
		return "*";
	}
}
