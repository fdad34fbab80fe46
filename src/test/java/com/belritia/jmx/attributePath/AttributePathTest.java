/*
 * Resolves attribute paths against a fixed tree of maps and lists; a list step may take every
 * element, an index, a field equality or a regular expression on a field.
 */
package com.belritia.jmx.attributePath;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AttributePathTest {
	private static final Map ROOT = Map.of("pools", List.of(
			Map.of("name", "Eden", "usage", Map.of("used", 1)),
			Map.of("name", "Old Gen", "usage", Map.of("used", 2)),
			Map.of("name", "Old.Survivor", "usage", Map.of("used", 3))));

	private static List values(String path) throws Exception {
		return AttributePathUtils.getMatchingSubObjects(ROOT, new AttributePath(path));
	}

	@Test
	public void filtersSelectTheMatchingChildren() throws Exception {
		assertEquals(List.of(1, 2, 3), values("pools[*].usage.used"));
		// Indexes count from zero, so [1] picks Old Gen and gives 2.
		assertEquals(List.of(2), values("pools[1].usage.used"));
		assertEquals(List.of(2), values("pools[name='Old Gen'].usage.used"));
		// The dot in 'Old.*' matches any character, so Old Gen and Old.Survivor both match and
		// Eden does not.
		assertEquals(List.of(2, 3), values("pools[match(name, 'Old.*')].usage.used"));
	}
}
