package com.belritia.jmx.attributePath;

import java.util.ArrayList;
import java.util.List;

public class AttributePath {
	private List			lstSteps;
	
	/**
	 * Constructs an AttributePath from an attribute path string
	 *
	 * @param   pathString		a string containing an attribute path, ie foo.bar[2]
	 */
	public AttributePath(String pathString) {
		String steps[] = AttributePathUtils.splitAttributePath(pathString);
		// Each segment becomes one Step in path order; an empty path string yields a single step
		// with an empty name.
		lstSteps = new ArrayList(steps.length);
		for (int i=0; i<steps.length; i++) {
			// Double quotes are stripped from each segment after splitting, so a quoted name such
			// as "a.b" stays one step but reaches Step without its quotes.
			Step step = new Step(steps[i].replaceAll("\"", ""));
			lstSteps.add(step);
		}
	}
	
	/**
	 * Copies the given list, so later changes to the caller's list do not alter this path; the
	 * Step objects themselves are shared.
	 */
	public AttributePath(List lstSteps) {
		this.lstSteps = new ArrayList( lstSteps.size() );
		this.lstSteps.addAll(lstSteps);
	}
	
	/**
	 * Return the names of all steps joined by dots, leaving out any filters
	 * 
	 * @return The attribute path without filters
	 */
	public String getAttributePathWithoutFilter() {
		// Filters are dropped, so foo[2].bar gives "foo.bar".
		String retString = "";
		for (int i=0; lstSteps != null && i<lstSteps.size(); i++) {
			Step step = (Step)lstSteps.get(i);
			if (i > 0)
				retString += ".";
			retString += step.getStep();
		}
		return retString;
	}
	
	public Step getStep(int stepNum) {
		// A negative stepNum is not checked and reaches List.get.
		if (lstSteps != null && stepNum < lstSteps.size())
			return (Step)lstSteps.get(stepNum);
		else
			return null;
	}
	
	public int numSteps() {
		if (lstSteps != null)
			return lstSteps.size();
		else
			return 0;
	}
	
	/**
	 * Get the attribute path as a string
	 * 
	 * @return The full path of all steps
	 */
	public String getFullAttributePath() {
		// Rebuilds the path with filters, e.g. steps foo[2] and bar give "foo[2].bar"; quotes
		// stripped on construction are not restored.
		StringBuffer tmpBuf = new StringBuffer();
		for (int i=0; lstSteps != null && i<lstSteps.size(); i++) {
			Step step = (Step)lstSteps.get(i);
			if (i > 0) {
				tmpBuf.append(".");
			}
			tmpBuf.append(step.getStep());
			if (step.hasFilter()) {
				Filter filter = step.getFilter();
				tmpBuf.append("[" + filter.getFilterString() + "]");
			}
		}
		return tmpBuf.toString();
	}
	
	/**
	 * Get the name of the first step of the top level attribute
	 * 
	 * @return The name of the top level attribute
	 */
	public String getTopLevelAttributeName() {
		if (lstSteps != null && lstSteps.size() > 0)
			return ((Step)(lstSteps.get(0))).getStep();
		else
			return "";
	}
	
	public Step getTopLevelAttributeStep() {
		if (lstSteps != null && lstSteps.size() > 0)
			return (Step)(lstSteps.get(0));
		else
			return null;
	}
	
	public Step getLastStep() {
		if (lstSteps != null && lstSteps.size() > 0)
			return (Step)lstSteps.get(lstSteps.size()-1);
		else
			return null;
	}
	
	/**
	 * Returns the remaining steps as a new path; with one step or none the result is the path
	 * built from "", which has one empty-named step rather than zero steps.
	 */
	public AttributePath removeFirstStep() {
		if (lstSteps != null && lstSteps.size() > 1) {
			List lstNewSteps = new ArrayList( lstSteps.size()-1 );
			for (int i=1; i<lstSteps.size(); i++) {
				lstNewSteps.add(lstSteps.get(i));
			}
			return new AttributePath( lstNewSteps );
		} else {
			return new AttributePath("");
		}
	}
}
