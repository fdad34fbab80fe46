/*
 * Decides whether a name passes a filter, in one of two modes. Built from one pattern, it is a
 * regex that must match the whole name. Built from entries, it checks name prefixes, in insertion
 * order, and entries starting with ^ exclude. With no pattern and no entries, match always returns
 * false.
 */
package com.belritia.e4jms.samplers;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class EMSFilter {

	private Set<String> filterSet = new LinkedHashSet<String>();
	private String regexFilter = "";
	private boolean isRegexFilter = false;

	public EMSFilter(final String aPattern) {

		if (aPattern != null && aPattern.trim().length() > 0) {
			isRegexFilter = true;
			regexFilter = aPattern;
		}

	}

	public EMSFilter(final String[] someFiltersOrRegexEntry) {

		isRegexFilter = false;

		for (String filterOrRegexEntry : someFiltersOrRegexEntry) {

			if (filterOrRegexEntry != null && filterOrRegexEntry.trim().length() > 0) {

				// One quote is removed from each end, so "\"q.a\"" becomes q.a; blank entries are
				// skipped, non-blank ones are not trimmed, and the set drops duplicates.
				if (filterOrRegexEntry.startsWith("\"")) {
					filterOrRegexEntry = filterOrRegexEntry
							.substring(1);
				}
				if (filterOrRegexEntry.endsWith("\"")) {
					filterOrRegexEntry = filterOrRegexEntry
							.substring(
									0,
									filterOrRegexEntry
											.length() - 1);
				}

				filterSet.add(filterOrRegexEntry);
			}
		}
	}

	public Set<String> getFilterSet() {
		return Collections.unmodifiableSet(filterSet);
	}

	public boolean isRegexFilter() {
		return isRegexFilter;
	}

	public boolean match(final String aCandidate) {

		if (filterSet.isEmpty() && regexFilter.length() == 0) {
			return false;
		}

		if (isRegexFilter) {
			return matchRegex(aCandidate);
		}

		return matchStartsWith(aCandidate);
	}

	private boolean matchStartsWith(final String aCandidate) {

		// Once a ^ entry is seen, negate stays true for every later entry. With ["orders",
		// "^tmp"]: "orders.x" is true, "tmp.a" is false and "other" is true after the loop.
		boolean negate = false; // The ^ one
		String ref;

		final String[] ordered_filters = filterSet.toArray(new String[0]);
		for (int i = 0; i < ordered_filters.length; ++i) {

			ref = ordered_filters[i];

			if (ref.startsWith("^")) {
				negate = true;
				ref = ref.substring(1);
			}

			if (!negate && aCandidate.startsWith(ref)) {
				return true;
			}

			if (negate && aCandidate.startsWith(ref)) {
				return false;
			}
		}

		if (negate) {
			return true;
		}

		return false;
	}

	private boolean matchRegex(final String aCandidate) {

		// Recompiled on every call.
		final Pattern pattern = Pattern.compile(regexFilter);
		return pattern.matcher(aCandidate).matches();
	}
}
