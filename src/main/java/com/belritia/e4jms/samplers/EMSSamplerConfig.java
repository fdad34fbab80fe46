/*
 * Builds the EMSFilter for a sampler from its parameter map, using FILTERSET (comma-separated
 * entries) or REGEXFILTER (one pattern). When both keys are present REGEXFILTER wins, since it is
 * applied second; when neither is, getFilter returns null.
 */
package com.belritia.e4jms.samplers;

import java.util.Map;
import java.util.Set;

public class EMSSamplerConfig {

	public static final String FILTERSET = "FILTERSET";
	public static final String REGEXFILTER = "REGEXFILTER";

	/**
	 * Splits on commas followed by an even number of quotes, i.e. outside quotes, and eats the
	 * spaces after them: `a, "b,c", d` gives a, "b,c" and d.
	 */
	private static final String FILTERSET_REGEX = "(,|$)(?=(([^\"]*\"){2})*[^\"]*$) *";

	private final Map<String, String> parameterMap;
	private EMSFilter emsFilter = null;

	public EMSSamplerConfig(final Map<String, String> parameterMap) {

		this.parameterMap = parameterMap;
		processFilterSets();

	}

	private void processFilterSets() {

		if (parameterMap.containsKey(FILTERSET)) {
			String[] filterOrRegexEntry = parameterMap.get(FILTERSET)
					.split(FILTERSET_REGEX);
			emsFilter = new EMSFilter(filterOrRegexEntry);
		}

		if (parameterMap.containsKey(REGEXFILTER)) {
			String pattern = parameterMap.get(REGEXFILTER);
			emsFilter = new EMSFilter(pattern);
		}
	}

	public EMSFilter getFilter() {
		return emsFilter;
	}

	public Set<String> getFilterSets() {
		return emsFilter.getFilterSet();
	}
}
