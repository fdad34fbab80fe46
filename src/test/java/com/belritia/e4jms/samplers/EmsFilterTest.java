package com.belritia.e4jms.samplers;

import static org.junit.Assert.assertArrayEquals;

import com.belritia.e4jms.format.FormatManager;
import com.tibco.tibjms.admin.RouteInfo;

import java.util.Map;

import org.junit.Test;

/**
 * FILTERSET and REGEXFILTER decide which rows a view keeps.
 */
public class EmsFilterTest {
	/**
	 * The second name holds a comma, so FILTERSET has to quote it to keep it as one entry.
	 */
	private static final RouteInfo[] ROUTES = { new RouteInfo("orders.east", true, "a"), new RouteInfo("orders,west", false, "b"),
			new RouteInfo("tmp.x", true, "c") };

	private static String[] rows(String key, String value) {
		// The header row is kept with every filter in these tests.
		return FormatManager.format(ROUTES, new EMSSamplerConfig(Map.of(key, value)).getFilter());
	}

	@Test
	public void filterSetLeavesOutNamesStartingWithAnEntry() {
		// The quotes keep "orders,west" as one entry, so both orders rows are left out.
		assertArrayEquals(new String[] { "route`status`URL", "tmp.x`connected`c" }, rows("FILTERSET", "orders.east, \"orders,west\""));
	}

	@Test
	public void filterSetWithACaretKeepsOnlyNamesStartingWithIt() {
		assertArrayEquals(new String[] { "route`status`URL", "tmp.x`connected`c" }, rows("FILTERSET", "^tmp"));
	}

	@Test
	public void regexFilterKeepsOnlyMatchingNames() {
		// REGEXFILTER keeps both orders names and drops tmp.x. The header row always stays.
		assertArrayEquals(new String[] { "route`status`URL", "orders.east`connected`a", "orders,west`not connected`b" },
				rows("REGEXFILTER", "orders.*"));
	}
}
