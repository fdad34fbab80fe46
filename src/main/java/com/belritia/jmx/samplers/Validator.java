/*
 * Runs static checks on user configuration and throws IllegalArgumentException with a USER-ERROR
 * message at the first problem found. They cover bean definitions and server type, headline array
 * counts, table shape, and whether bean references in strings name a defined bean. The static
 * setOfValidNames is a scratch set, cleared and refilled on each validateBeanData(Map, String)
 * call and shared by all callers.
 */
package com.belritia.jmx.samplers;

import com.belritia.jmx.commons.Constants;
import com.belritia.utilities.GTools;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Validator implements Constants {

	private static final Set setOfValidNames = new HashSet();

	public static void validateBeanData(final Map assembledBeans, final String serverType) {
		setOfValidNames.clear();
		setOfValidNames.addAll(assembledBeans.keySet()); // add the keys from
		// the map
		// containing the
		// bean
		// definitions

		if (assembledBeans.size() != setOfValidNames.size()) {
			throw new IllegalArgumentException("USER-ERROR: BeanDefs names must not contain duplicates");
		}

		// The set is then reused for the allowed server types, matched exactly and
		// case-sensitively; a null serverType is not contained and is reported as "null".
		setOfValidNames.clear();
		setOfValidNames.add("WebLogic");
		setOfValidNames.add("WebLogicJmxApi");
		setOfValidNames.add("Generic");
		setOfValidNames.add("WebSphere");

		if (!setOfValidNames.contains(serverType)) {
			throw new IllegalArgumentException("USER-ERROR: ServerType " + serverType + " was not recognised");
		}
	}

	public static void validateHeadLine(final String[] headLineLabels, final String[] headLineValues,
			final String[] headLineFormatMasks) {
		// Values are checked before masks, so only the first mismatch is reported.
		if (headLineLabels.length != headLineValues.length) {
			StringBuffer sb = new StringBuffer("USER-ERROR: HeadLineLabel count must match HeadLineValue count.");
			sb.append(" HeadLineLabel count = " + headLineLabels.length);
			sb.append(" HeadLineValue count = " + headLineValues.length);
			throw new IllegalArgumentException(sb.toString());
		}
		if (headLineLabels.length != headLineFormatMasks.length) {
			StringBuffer sb = new StringBuffer(
					"USER-ERROR: HeadLineLabel count must match HeadlineFormatMasks count.");
			sb.append(" HeadLineLabel count = " + headLineLabels.length);
			sb.append(" HeadlineFormatMasks count = " + headLineFormatMasks.length);
			throw new IllegalArgumentException(sb.toString());
		}
	}

	public static void validateTableRow(final String[] tableHeadings, final String[] tableRows,
			final String[] tableFormatMasks) {
		// Values in headings and rows are counted by splitting on commas, which drops trailing
		// empty values, so "a,b," counts as two.
		if (tableHeadings.length != 1) {
			StringBuffer sb = new StringBuffer("USER-ERROR: Table Headings row count must be exactly one.");
			sb.append(" Table Headings row count = " + tableHeadings.length);
			throw new IllegalArgumentException(sb.toString());
		}

		if (tableHeadings[0].indexOf("$") != -1) {
			StringBuffer sb = new StringBuffer("USER-ERROR: Table Headings row must hold constant values only.");
			sb.append(" Table Headings row = " + tableHeadings[0]);
			throw new IllegalArgumentException(sb.toString());
		}

		if (tableRows.length == 0) {
			StringBuffer sb = new StringBuffer("USER-ERROR: Table Rows count must be one or more.");
			sb.append(" Table Rows count = " + tableRows.length);
			throw new IllegalArgumentException(sb.toString());
		}

		// Each row is compared with row 0, so row 0 sets the width the others must match.
		for (int i = 1; i < tableRows.length; i++) {
			int firstRowLength = tableRows[0].split("\\s*,\\s*").length;
			int currentRowLength = tableRows[i].split("\\s*,\\s*").length;
			if (firstRowLength != currentRowLength) {
				StringBuffer sb = new StringBuffer("USER-ERROR: Table Rows must have the same length.");
				sb.append(" Row[0] length = " + firstRowLength);
				sb.append(" Row[" + i + "] length = " + currentRowLength);
				throw new IllegalArgumentException(sb.toString());
			}
		}

		// Heading "Name, State" and row "$b.x, $b.y" both count two, so exactly two format masks
		// are then required.
		int firstRowLength = tableRows[0].split("\\s*,\\s*").length;
		int headingLength = tableHeadings[0].split("\\s*,\\s*").length;

		if (firstRowLength != headingLength) {
			StringBuffer sb = new StringBuffer(
					"USER-ERROR: Table Rows and headings must have the same number of values.");
			sb.append(" Table rows length = " + firstRowLength);
			sb.append(" Headings length = " + headingLength);
			throw new IllegalArgumentException(sb.toString());
		}

		int formatMaskLength = tableFormatMasks.length;

		if (formatMaskLength != firstRowLength) {
			StringBuffer sb = new StringBuffer(
					"USER-ERROR: Table Rows and format masks must have the same number of values.");
			sb.append(" Table rows length = " + firstRowLength);
			sb.append(" Format masks length = " + formatMaskLength);
			throw new IllegalArgumentException(sb.toString());
		}
	}

	/**
	 * Each reference is split on commas, and an item with a dot takes the dot path even if it also
	 * holds a colon, as "$b:x.y" does. For "foo$mem.used" the first piece of the split on the dot
	 * is "foo$mem", and the key checked is "$mem". Items with neither character, or with no $ in
	 * that first piece, are not checked.
	 */
	public static void validateBeanData(final Map assembledBeans, final String[] beanReferences) {
		for (int i = 0; i < beanReferences.length; i++) {
			String[] arr = GTools.split(beanReferences[i], ',');
			for (int j = 0; j < arr.length; j++) {
				if (arr[j].indexOf(".") >= 0) {
					String beanID = GTools.split(arr[j], '.')[0];
					int beanIndex = beanID.indexOf("$");
					if (beanIndex >= 0) {
						// The bean name keeps the $ and the text after it, and that is the key
						// looked up in assembledBeans.
						String beanName = beanID.substring(beanIndex, beanID.length());
						if (!GTools.hasKey(beanName, assembledBeans)) {
							throw new IllegalArgumentException(
									"USER-ERROR: Could not find a matching bean definition for " + arr[j]);
						}
					}

				} else if (arr[j].indexOf(":") >= 0) {
					String[] parts = GTools.split(arr[j], ':');
					// As in the dot form, a part without $ is no bean reference.
					int beanIndex = parts[0].indexOf("$");
					if (beanIndex >= 0) {
						String beanName = parts[0].substring(beanIndex, parts[0].length());
						if (!GTools.hasKey(beanName, assembledBeans)) {
							throw new IllegalArgumentException(
									"USER-ERROR: Could not find a matching bean definition for " + arr[j]);
						}
					}
				}
			}
		}
	}

}
