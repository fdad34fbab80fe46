/*
 * Holds one segment of an attribute path: its name and an optional filter taken from the bracketed
 * part. The constructor splits text like items[name='x'] into the name items and the expression
 * name='x'. It then picks a filter type by testing that expression against each filter's MATCH
 * pattern in turn.
 */
package com.belritia.jmx.attributePath;

public class Step {
	private String  strStep;
	private Filter	filter;
	
	/**
	 * Construct a step from a string. Assumes the string has all padding whitespace removed
	 * 
	 * @param text	The text of a step
	 */
	public Step(String text) {
		strStep = getAttributeNameFromAttributePathStep(text);
		filter = getFilterFromAttributePathStep(text);
	}
	
	public Filter getFilter() {
		return filter;
	}
	
	public String getStep() {
		return strStep;
	}
	
	public boolean hasFilter() {
		return filter != null;
	}
	
	/**
	 * Uses the first '[' and the first ']' and drops any text after ']'. Without an ordered pair
	 * the whole text becomes the name with an empty expression: "a[2]" gives [a, 2], but "a]b["
	 * gives [a]b[, ""].
	 */
	private static String[] splitAttributePathStepAndFilter(String attributePathStep) {
		String strComponents[] = new String[2];
		int posStartBracket = attributePathStep.indexOf('[');
		int posEndBracket = attributePathStep.indexOf(']');
		
		if (posStartBracket >= 0 && posEndBracket >= 0 && posEndBracket > posStartBracket) {
			strComponents[0] = attributePathStep.substring(0, posStartBracket).trim();
			strComponents[1] = attributePathStep.substring(posStartBracket+1, posEndBracket).trim();
		} else {
			strComponents[0] = attributePathStep;
			strComponents[1] = "";
		}
		return strComponents;
	}
	
	private static String getAttributeNameFromAttributePathStep(String pathStep) {
		return splitAttributePathStepAndFilter(pathStep)[0];
	}
	
	private static String getFilterExpressionFromAttributePathStep(String pathStep) {
		return splitAttributePathStepAndFilter(pathStep)[1];
	}
	
	/**
	 * FilterAll.MATCH acts as a regex character class, so it fits the one-character expression *
	 * rather than the text [*]. An empty expression fits no pattern, so the step gets no filter; a
	 * parser that returns null has the same effect.
	 */
	private static Filter getFilterFromAttributePathStep(String pathStep) {
		String strFilterExpression = getFilterExpressionFromAttributePathStep(pathStep);
		if (strFilterExpression.matches(FilterMatch.MATCH)) {
			return FilterMatch.getFilterMatch(strFilterExpression);
		} else if (strFilterExpression.matches(FilterEquals.MATCH)) {
			return FilterEquals.getFilterEquals(strFilterExpression);
		} else if (strFilterExpression.matches(FilterAll.MATCH)) {
			return new FilterAll();
		} else if (strFilterExpression.matches(FilterIndex.MATCH)) {
			return new FilterIndex(strFilterExpression);
		} else {
			// no recognised filter expression - the step has no filter
			return null;
		}
	}
}
