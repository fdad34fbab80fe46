package com.belritia.jmx.diagnostics;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import probe.ProbeRun;

/**
 * The JMX diagnostics, started as "java -jar jmx-plugins.jar jmx ..." from the laid-out folder,
 * against the application-server stand-in asking for weblogic/welcome1.
 */
public class DiagnosticsTest {
	/**
	 * Set once by startTarget and shared by every test; it is both the RMI registry port and the
	 * t3 port the WebLogic modes connect to.
	 */
	private static int port;

	@BeforeClass
	public static void startTarget() throws Exception {
		// These must be set before startAppServer, because AppServer.main reads them when it
		// starts and adds the credential check only if the user is non-null.
		System.setProperty("appserver.user", "weblogic");
		System.setProperty("appserver.password", "welcome1");
		port = ProbeRun.startAppServer();
	}

	@Test
	public void genericDumpsTheMBeansOfAJvm() throws Exception {
		// With the object name java.lang:type=Memory as the bean pattern, exactly one bean
		// matches, which is why the output must begin with "Found 1 managed beans".
		String out = ProbeRun.java(ProbeRun.INSTALL, "-jar", "jmx-plugins.jar", "jmx", "Generic", "rmi:///jndi/rmi",
				"localhost", Integer.toString(port), "5000", "jmxrmi", "java.lang:type=Memory", "weblogic", "welcome1");
		assertTrue(out, out.matches("(?s)Found 1 managed beans\n.*ObjectName = java.lang:type=Memory\nAttributes: .*Name = HeapMemoryUsage.*"));

		// Only two arguments after the mode, so the tool prints its usage line instead of
		// connecting.
		out = ProbeRun.java(ProbeRun.INSTALL, "-jar", "jmx-plugins.jar", "jmx", "Generic", "rmi:///jndi/rmi", "localhost");
		assertTrue(out, out.matches("(?s)normal access usage: java -jar \\S+ jmx Generic .*"));
	}

	@Test
	public void localAttachesToTheJvmWhoseCommandLineHoldsTheId() throws Exception {
		String id = "DiagnosticsTarget" + System.nanoTime();
		// A separate JVM with the unique id as its last argument and its own free port, so its
		// registry does not clash with the one startTarget opened; Local mode finds it by that id.
		Process target = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "appserver.jar",
				"-Dappserver.port=" + ProbeRun.freePort(), "appserver.AppServer", id).directory(ProbeRun.INSTALL).start();
		try {
			// Gives the child JVM time to start before the tool looks for it; a slower start makes
			// the first assertion fail.
			Thread.sleep(2000);
			String out = ProbeRun.java(ProbeRun.INSTALL, "-jar", "jmx-plugins.jar", "jmx", "Local", id, "10000");
			// The pid from Process.pid must match the one the tool reports, which shows it
			// attached to this child and not to another JVM.
			assertTrue(out, out.matches("(?s).*java pid: " + target.pid() + "\nlocal address: service:jmx:rmi://.*Found \\d+ managed beans\n.*ObjectName = java.lang:type=Runtime.*"));

			// No running JVM carries this id, so the tool must report that none was found.
			out = ProbeRun.java(ProbeRun.INSTALL, "-jar", "jmx-plugins.jar", "jmx", "Local", id + "Gone", "10000");
			assertTrue(out, out.contains("No Java application with jmxid " + id + "Gone was found"));
		} finally {
			// Runs even when an assertion fails, so the child never outlives the test; waits up to
			// 10 seconds for it to exit.
			target.destroy();
			target.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void webLogicJmxApiDumpsTheRuntimeMBeanServer() throws Exception {
		String out = ProbeRun.java(ProbeRun.INSTALL, "-jar", "jmx-plugins.jar", "jmx", "WebLogicJmxApi",
				"t3://localhost:" + port, "weblogic", "welcome1");
		assertTrue(out, out.matches("(?s)Connecting to... t3://localhost:\\d+\nUsing the JMX API implementation...\n.*Found \\d+ managed beans\n.*java.lang:type=Memory.*"));
	}

	@Test
	public void webLogicDumpsTheMBeanHome() throws Exception {
		String out = ProbeRun.java(ProbeRun.INSTALL, "-jar", "jmx-plugins.jar", "jmx", "WebLogic",
				"t3://localhost:" + port, "weblogic", "welcome1");
		assertTrue(out, out.matches("(?s).*Using the deprecated WebLogic JMX implementation...\n.*Found \\d+ managed beans\n.*java.lang:type=Memory.*"));
	}

	@Test
	public void webSphereDumpsThroughTheAdminClient() throws Exception {
		String out = ProbeRun.java(ProbeRun.INSTALL, "-jar", "jmx-plugins.jar", "jmx", "WebSphere", "localhost",
				Integer.toString(port), "weblogic", "welcome1", "SOAP");
		assertTrue(out, out.matches("(?s)Connecting to WebSphere server...\n.*Found \\d+ managed beans\n.*ObjectName = java.lang:type=Memory.*"));

		out = ProbeRun.java(ProbeRun.INSTALL, "-jar", "jmx-plugins.jar", "jmx", "WebSphere", "localhost");
		assertTrue(out, out.contains("USAGE:"));
	}
}
