/*
 * Decides whether a child, at a given position, passes a step filter.
 */
package com.belritia.jmx.attributePath;

public interface Filter {
	public boolean matches(Object object, int index);
	
	public String getFilterString();
}
