/*
 * Runs ManifestGenerator and the three information managers from the install jars and checks their
 * output. Given a known jar name with spaces and mixed case, the generator prints nothing and
 * writes a .fragment file with Main-Class and Class-Path lines into its working folder. An unknown
 * name prints usage instead.
 */
package com.belritia.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import probe.ProbeRun;

/**
 * ManifestGenerator and the information managers, started from the laid-out folder.
 */
public class InformationToolsTest {

	@Test
	public void manifestGeneratorWritesTheFragmentOfAKnownJar() throws Exception {
		File folder = Files.createTempDirectory("fragment").toFile();
		String out = ProbeRun.java(folder, "-cp", new File(ProbeRun.INSTALL, "launchpad.jar").getPath(),
				"com.belritia.information.ManifestGenerator", " E4JMS-Plugins ");

		assertEquals("", out);
		assertEquals("Main-Class: com.belritia.e4jms.diagnostics.Diagnostics\n"
				+ "Class-Path: launchpad.jar jms.jar tibjms.jar tibjmsadmin.jar\n",
				Files.readString(new File(folder, "e4jms-plugins.fragment").toPath()));

		out = ProbeRun.java(folder, "-cp", new File(ProbeRun.INSTALL, "launchpad.jar").getPath(),
				"com.belritia.information.ManifestGenerator", "jms-plugins");
		assertTrue(out, out.startsWith("usage java ManifestGenerator <SamplerName | LauncherName>"));
	}

	@Test
	public void informationManagersShowTheManifestOnAHeadlessConsole() throws Exception {
		// Run as a jar without a display, launchpad.jar prints its manifest without Main-Class,
		// followed by a Running on line.
		String out = ProbeRun.java(ProbeRun.INSTALL, "-jar", "launchpad.jar");
		assertTrue(out, out.matches("(?s)Manifest-Version: 1.0\n.*Launcher-Version: v\\d+\\.\\d+\\.\\d+ b\\d{6}\nClass-Path: \\.\nRunning on: .*"));
		assertTrue(out, !out.contains("Main-Class"));

		out = ProbeRun.java(ProbeRun.INSTALL, "-cp", "jmx-plugins.jar", "com.belritia.jmx.information.JmxInformationManager");
		// Each plug-in manager prints its own Plugin-Version and Class-Path lines.
		assertTrue(out, out.matches("(?s).*Plugin-Version: v\\d+\\.\\d+\\.\\d+ b\\d{6}\nClass-Path: jmxremote_optional.jar launchpad.jar.*"));

		out = ProbeRun.java(ProbeRun.INSTALL, "-cp", "e4jms-plugins.jar", "com.belritia.e4jms.information.E4jmsInformationManager");
		assertTrue(out, out.matches("(?s).*Plugin-Version: v\\d+\\.\\d+\\.\\d+ b\\d{6}\nClass-Path: launchpad.jar jms.jar tibjms.jar tibjmsadmin.jar\n.*"));
	}
}
