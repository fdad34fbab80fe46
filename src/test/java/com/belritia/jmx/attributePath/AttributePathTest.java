package com.belritia.jmx.attributePath;

import static org.junit.Assert.assertArrayEquals;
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
	public void splitsOnDotsOutsideFiltersAndQuotes() {
		assertArrayEquals(new String[] { "a", "b[name='x.y']", "\"c.d\"" },
				AttributePathUtils.splitAttributePath("a.b[name='x.y'].\"c.d\""));
		assertArrayEquals(new String[] { "$alias", "Usage.used" }, AttributePathUtils.splitAttributePath("$alias.Usage.used", 2));
	}

	@Test
	public void filtersSelectTheMatchingChildren() throws Exception {
		assertEquals(List.of(1, 2, 3), values("pools[*].usage.used"));
		assertEquals(List.of(2), values("pools[1].usage.used"));
		assertEquals(List.of(2), values("pools[name='Old Gen'].usage.used"));
		assertEquals(List.of(2, 3), values("pools[match(name, 'Old.*')].usage.used"));
		assertEquals(List.of(), values("pools[name='Young'].usage.used"));
	}

	@Test
	public void unrecognisedFilterLeavesTheStepUnfiltered() {
		AttributePath path = new AttributePath("pools[name=Eden].usage");
		assertEquals(false, path.getStep(0).hasFilter());
		assertEquals("pools.usage", path.getAttributePathWithoutFilter());
	}
}
