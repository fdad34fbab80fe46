package com.belritia.jmx.watchers;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import probe.ProbeRun;

/**
 * JmxSampler with SERVERTYPE WebLogic, WebLogicJmxApi and WebSphere, run by the probe stand-in
 * against the application-server stand-in.
 */
public class AppServerWatchersTest {
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = ProbeRun.startAppServer();
	}

	private static void assertSamples(String example, String name, String row) throws Exception {
		String out = ProbeRun.run(4000, new String[0], "", ProbeRun.sampler(example, port));

		Matcher uptime = Pattern.compile(name + ".updateHeadline \\| uptime \\| (\\d+)").matcher(out);
		assertTrue(out, uptime.find());
		String first = uptime.group(1);
		assertTrue(out, uptime.find());
		assertNotEquals(first, uptime.group(1));
		assertTrue(out, out.matches("(?s).*" + name + ".updateEntireTable \\| " + row + ".*"));
		assertTrue(out, out.contains(name + ".updateHeadline | samplingStatus | OK"));
	}

	@Test
	public void webLogicReadsTheMBeanHome() throws Exception {
		assertSamples("weblogic.properties", "JMX_GROUP-WebLogic", "name`vendor`version \\| vm`[^`]+`" + Pattern.quote(System.getProperty("java.vm.version")));
	}

	@Test
	public void webLogicJmxApiReadsTheRuntimeMBeanServer() throws Exception {
		assertSamples("weblogicjmx.properties", "JMX_GROUP-WebLogicJmxApi", "name`used`committed \\| heap`\\d+`\\d+");
	}

	@Test
	public void webSphereReadsThroughTheAdminClient() throws Exception {
		assertSamples("websphere.properties", "JMX_GROUP-WebSphere", "name`loaded`unloaded \\| classes`\\d+`\\d+");
	}

	@Test
	public void eachServerTypeFailsWhenNoServerListens() throws Exception {
		int closed = ProbeRun.freePort();
		String out = ProbeRun.run(4000, new String[0], "", ProbeRun.sampler("weblogic.properties", closed),
				ProbeRun.sampler("weblogicjmx.properties", closed), ProbeRun.sampler("websphere.properties", closed));

		assertTrue(out, out.contains("WebLogic.updateHeadline | samplingStatus | FAIL: Could not connect to t3://localhost:" + closed));
		assertTrue(out, out.contains("WebLogicJmxApi.updateHeadline | samplingStatus | FAIL: Could not connect to t3://localhost:" + closed));
		assertTrue(out, out.contains("WebSphere.updateHeadline | samplingStatus | FAIL: Could not connect to localhost:" + closed + ". Connection refused."));
	}
}
