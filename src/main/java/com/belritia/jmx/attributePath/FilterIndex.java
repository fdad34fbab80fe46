/*
 * Selects the child whose position, counted from zero by the caller, equals a fixed index. The
 * string constructor needs text that parses as an integer.
 */
package com.belritia.jmx.attributePath;

public class FilterIndex implements Filter {
	private int index;
	
	final static public String MATCH = "[0-9]+";
	
	public FilterIndex(String strIndex) {
		index = Integer.parseInt(strIndex);
	}
	
	public FilterIndex(int index) {
		this.index = index;
	}
	
	public boolean matches(Object obj, int iObjIndex) {
		return iObjIndex == index;
	}
	
	public String getFilterString() {
		return Integer.toString(index);
	}
}
