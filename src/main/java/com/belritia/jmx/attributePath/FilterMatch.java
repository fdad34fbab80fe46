/*
 * Keeps only children whose value at a nested attribute path matches a regular expression.
 * getFilterMatch parses text like match(a.b, 'x.*'). matches reads the path from each child
 * through getMatchingSubObjects and tests the first result's toString against the pattern.
 */
package com.belritia.jmx.attributePath;

import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;

public class FilterMatch implements Filter {
	private AttributePath attributePath;
	private String strValue;
	
	final static public String MATCH = "match[(][\\w\\.]+[ ]*,[ ]*['\"].+['\"][)]";
	
	public FilterMatch(String attributePath, String strValue) {
		this.attributePath = new AttributePath(attributePath);
		this.strValue = strValue;
	}

	/**
	 * A lookup error or an empty result counts as no match, as in FilterEquals.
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
		// String.matches needs the whole string to fit, so "ab" fails pattern a but passes a.*.
		return strFoundVal.matches(strValue);
	}
	
	/**
	 * The path runs from the first '(' to the first ',', and the pattern from that comma to the
	 * last ')', so commas inside the pattern are kept. For example, match(a, 'x,y') gives path a
	 * and pattern x,y. Returns null when the pattern is not wrapped in matching quotes.
	 */
	public static FilterMatch getFilterMatch(String expression) {
		if (expression.startsWith("match(")) {
			int posStartBracket = expression.indexOf('(');
			int posComma = expression.indexOf(',');
			int posEndBracket = expression.lastIndexOf(')');
			
			if (posComma >= 0 && posStartBracket >= 0 && posEndBracket >= 0
					&& posStartBracket < posComma && posComma < posEndBracket) {
				
				String strAttribPath = expression.substring(posStartBracket+1, posComma).trim();
				String strValue = expression.substring(posComma+1, posEndBracket).trim();
				if ((strValue.startsWith("'") && strValue.endsWith("'")) || (strValue.startsWith("\"") && strValue.endsWith("\""))) {
					strValue = strValue.substring(1, strValue.length()-1).trim();
					return new FilterMatch(strAttribPath, strValue);
				}
			}
		}
		return null;
	}
	
	public String getFilterString() {
		return "match(" + attributePath.getFullAttributePath() + ", '" + strValue +"')"; 
	}
}
