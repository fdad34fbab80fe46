/*
 * Keeps only children whose value at a nested attribute path equals a literal string.
 * getFilterEquals parses filter text such as name='x'. matches reads the path from each child
 * through getMatchingSubObjects and compares the first result's toString.
 */
package com.belritia.jmx.attributePath;

import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;

public class FilterEquals implements Filter {
	private AttributePath attributePath;
	private String strValue;
	
	public final static String MATCH = "\\w+\\s*[=]\\s*['\"][^'\"]+['\"]"; // eg "name = \"someVal\"" or "name='someVal'"
	
	public FilterEquals(String attributePath, String strValue) {
		this.attributePath = new AttributePath(attributePath);
		this.strValue = strValue;
	}

	/**
	 * A lookup error or an empty result counts as no match. Only the first value found is
	 * compared, so a path that yields [x, y] matches 'x' but not 'y'.
	 */
	public boolean matches(Object object, int i) {
		List matchingObjects;
		
		try {
			matchingObjects = AttributePathUtils.getMatchingSubObjects(object, attributePath);
		} catch (InstanceNotFoundException e) {
			return false;
		} catch (AttributeNotFoundException e) {
			return false;
		}
		
		if (matchingObjects.size() == 0) {
			return false;
		}
		Object foundValue = matchingObjects.get(0);
		
		String strFoundVal = foundValue.toString();
		if (strFoundVal == null) {
			return false;
		}
		return strFoundVal.equals(strValue);
	}
	
	public String getFilterString() {
		return attributePath.getFullAttributePath() + "='" + strValue +"'"; 
	}
	
	/**
	 * Splits at the first '=' and requires the value to start and end with the same quote kind.
	 * For example, " name = 'v' " gives path name and value v. Returns null when '=' is missing or
	 * first, or when the value is unquoted.
	 */
	public static FilterEquals getFilterEquals(String expression) {
		int posEquals = expression.indexOf('=');
		
		if (posEquals > 0) {
			String strAttribPath = expression.substring(0, posEquals).trim();
			String strValue = expression.substring(posEquals+1).trim();
			if ((strValue.startsWith("'") && strValue.endsWith("'")) || (strValue.startsWith("\"") && strValue.endsWith("\""))) {
				strValue = strValue.substring(1, strValue.length()-1).trim();
				return new FilterEquals(strAttribPath, strValue);
			}
		}
		return null;
	}
}
