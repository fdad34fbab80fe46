/*
 * Runs the diagnostics from the install folder as separate Java processes and checks their console
 * output. A good login names the server, whether started through e4jms-plugins.jar or through the
 * launchpad Diagnostics class. A wrong password shows the admin exception, and a missing argument
 * or an unknown kind prints usage.
 */
package com.belritia.e4jms.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import probe.ProbeRun;

/**
 * "java -jar e4jms-plugins.jar ems ..." and com.belritia.launchpad.Diagnostics, which hands on to it
 * and to the JMX diagnostics.
 */
public class EmsDiagnosticsTest {

	@Test
	public void namesTheServerOrShowsARefusedLogin() throws Exception {
		int port = ProbeRun.freePort();
		// The server has a single user, admin, with password secret, so the third call's password
		// none must be refused.
		Process server = ProbeRun.startEmsServer("is active", "second.properties", "port=" + port,
				"data=" + Files.createTempDirectory("ems"), "users=admin=secret");
		try {
			String url = "tcp://localhost:" + port;
			assertEquals("connecting to EMS server via tcp...\nSuccessfully connected to EMS-SECOND\n",
					ProbeRun.java(ProbeRun.INSTALL, "-jar", "e4jms-plugins.jar", "ems", url, "admin", "secret"));
			assertEquals("connecting to EMS server via tcp...\nSuccessfully connected to EMS-SECOND\n",
					ProbeRun.java(ProbeRun.INSTALL, "-cp", "launchpad.jar:jmx-plugins.jar:e4jms-plugins.jar",
							"com.belritia.launchpad.Diagnostics", "ems", url, "admin", "secret"));
			// Only the start of the output is checked, since the exception text is followed by
			// more lines.
			String refused = ProbeRun.java(ProbeRun.INSTALL, "-jar", "e4jms-plugins.jar", "ems", url, "admin", "none");
			assertTrue(refused, refused.startsWith("connecting to EMS server via tcp...\ncom.tibco.tibjms.admin.TibjmsAdminException: invalid name or password\n"));
		} finally {
			ProbeRun.stop(server);
		}
		// Runs after the server has stopped: with the password left out, the output begins with
		// the usage text and no connect line.
		String out = ProbeRun.java(ProbeRun.INSTALL, "-jar", "e4jms-plugins.jar", "ems", "tcp://localhost:" + port, "admin");
		assertTrue(out, out.startsWith("USAGE: \nFor TCP connections:"));
	}

	@Test
	public void launchpadDiagnosticsHandsOnOrPrintsItsUsage() throws Exception {
		// The kind has spaces and capitals, yet still reaches the JMX usage; mq is not a known
		// kind, so both usages are printed.
		String out = ProbeRun.java(ProbeRun.INSTALL, "-cp", "launchpad.jar:jmx-plugins.jar:e4jms-plugins.jar",
				"com.belritia.launchpad.Diagnostics", " JMX ");
		assertTrue(out, out.matches("(?s)usage: java -jar \\S+ jmx <WebLogic\\|WebSphere\\|Generic>\n.*"));

		out = ProbeRun.java(ProbeRun.INSTALL, "-cp", "launchpad.jar:jmx-plugins.jar:e4jms-plugins.jar", "com.belritia.launchpad.Diagnostics", "mq");
		assertTrue(out, out.matches("usage for EMS diagnostics: java -jar \\S+ ems\nusage for JMX diagnostics: java -jar \\S+ jmx\n"));
	}
}
