package com.belritia.jmx.watchers;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import probe.ProbeRun;

/**
 * JmxSampler with SERVERTYPE WebLogic, WebLogicJmxApi and WebSphere, run by the probe stand-in
 * against the application-server stand-in, which asks for weblogic/welcome1.
 */
public class AppServerWatchersTest {
	/**
	 * Set once by startServer; every passing sampler connects here.
	 */
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Must precede startAppServer, since AppServer.main reads the credentials at start and
		// checks logins only when a user is set.
		System.setProperty("appserver.user", "weblogic");
		System.setProperty("appserver.password", "welcome1");
		port = ProbeRun.startAppServer();
	}

	private static void assertSamples(String name, String row, Path sampler) throws Exception {
		String out = ProbeRun.run(4000, new String[0], "", sampler);

		// name goes into the pattern unquoted and the dot after it matches any character; the
		// names passed contain no characters that are special there.
		Matcher uptime = Pattern.compile(name + ".updateHeadline \\| uptime \\| (\\d+)").matcher(out);
		assertTrue(out, uptime.find());
		String first = uptime.group(1);
		// A second uptime match must exist and differ from the first, so two samples at the
		// 1-second interval must fall within the 4 seconds.
		assertTrue(out, uptime.find());
		assertNotEquals(first, uptime.group(1));
		assertTrue(out, out.matches("(?s).*" + name + ".updateEntireTable \\| " + row + ".*"));
		assertTrue(out, out.contains(name + ".updateHeadline | samplingStatus | OK"));
	}

	@Test
	public void webLogicReadsTheMBeanHome() throws Exception {
		assertSamples("JMX_GROUP-WebLogic", "name`vendor`version \\| vm`[^`]+`" + Pattern.quote(System.getProperty("java.vm.version")),
				ProbeRun.sampler("weblogic.properties", port));
	}

	@Test
	public void webLogicJmxApiReadsTheRuntimeMBeanServer() throws Exception {
		assertSamples("JMX_GROUP-WebLogicJmxApi", "name`used`committed \\| heap`\\d+`\\d+", ProbeRun.sampler("weblogicjmx.properties", port));
	}

	@Test
	public void webSphereReadsThroughTheAdminClient() throws Exception {
		assertSamples("JMX_GROUP-WebSphere", "name`loaded`unloaded \\| classes`\\d+`\\d+", ProbeRun.sampler("websphere.properties", port,
				"SETTINGS=host=localhost,port=" + port + ",type=SOAP,timeout=5000,username=weblogic,password=welcome1"));
	}

	@Test
	public void eachServerTypeFailsWhenNoServerListensOrTheLoginIsWrong() throws Exception {
		// Nothing listens on this port, because freePort closes its socket before returning.
		int closed = ProbeRun.freePort();
		// Right port and user but the wrong password; the same line is used for both WebLogic
		// kinds.
		String wrong = "SETTINGS=java.naming.provider.url=t3://localhost:" + port
				+ ",java.naming.security.principal=weblogic,java.naming.security.credentials=wrong,timeout=5000";
		// IDATTRIBUTES=id on the failing WebLogicJmxApi file adds an ID column, and the test
		// checks that its table header is still published, followed directly by a newline, with no
		// rows.
		String out = ProbeRun.run(4000, new String[0], "", ProbeRun.sampler("weblogic.properties", closed),
				ProbeRun.sampler("weblogicjmx.properties", closed, "IDATTRIBUTES=id"), ProbeRun.sampler("websphere.properties", closed),
				ProbeRun.sampler("weblogic.properties", port, "SamplerName=WrongLogin", "SAMPLER_ID=14", wrong),
				ProbeRun.sampler("weblogicjmx.properties", port, "SamplerName=WrongJmxLogin", "SAMPLER_ID=15", wrong));

		assertTrue(out, out.contains("WebLogic.updateHeadline | samplingStatus | FAIL: Could not connect to t3://localhost:" + closed));
		assertTrue(out, out.contains("WebLogicJmxApi.updateHeadline | samplingStatus | FAIL: Could not connect to t3://localhost:" + closed));
		assertTrue(out, out.contains("WebLogicJmxApi.updateEntireTable | ID`name`used`committed\n"));
		assertTrue(out, out.contains("WebSphere.updateHeadline | samplingStatus | FAIL: Could not connect to localhost:" + closed + ". Connection refused."));
		// Only the MBeanHome kind carries on the "Invalid user or password" text that AppServer's
		// authenticator throws; for the JMX API kind the test checks only the connect failure.
		assertTrue(out, out.contains("WrongLogin.updateHeadline | samplingStatus | FAIL: Could not connect to t3://localhost:" + port
				+ ". Invalid user or password"));
		assertTrue(out, out.contains("WrongJmxLogin.updateHeadline | samplingStatus | FAIL: Could not connect to t3://localhost:" + port));
	}
}
