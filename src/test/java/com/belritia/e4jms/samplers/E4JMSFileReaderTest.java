/*
 * Records a testcase by running the connections sampler with DEBUG=BUILD-TESTCASE against a live
 * server. The file is then moved into a temporary folder named by TESTCASE_DIRECTORY, and
 * E4JMSFileReader replays it. The replay must print the headlines and the table header that the
 * sampler produced.
 */
package com.belritia.e4jms.samplers;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import probe.ProbeRun;

/**
 * DEBUG=BUILD-TESTCASE writes a testcase that E4JMSFileReader replays with the sampler class it
 * names, and then ends.
 */
public class E4JMSFileReaderTest {

	@Test
	public void replaysABuiltTestcase() throws Exception {
		int port = ProbeRun.freePort();
		Process server = ProbeRun.startEmsServer("is active", "second.properties", "port=" + port,
				"data=" + Files.createTempDirectory("ems"));
		Path folder = Files.createTempDirectory("testcases");
		File testcase = new File(ProbeRun.INSTALL, "EMS-Connections.testcase");
		try {
			ProbeRun.run(1000, new String[0], ":e4jms-plugins.jar", ProbeRun.sampler("ems-connections.properties", 0,
					"JMS_SINGLEHOST=tcp~localhost~" + port + "~admin~", "DEBUG=BUILD-TESTCASE"));
			// Moving the testcase out of the install folder shows that the reader finds it through
			// TESTCASE_DIRECTORY and not through its working folder.
			Files.move(testcase.toPath(), folder.resolve(testcase.getName()));

			String out = ProbeRun.java(ProbeRun.INSTALL, "-Djava.library.path=.", "-DTESTCASE_DIRECTORY=" + folder,
					"-cp", "launchpad.jar:jmx-plugins.jar:e4jms-plugins.jar", "com.belritia.e4jms.samplers.E4JMSFileReader");

			assertTrue(out, out.contains("------------------- update headlines --------------------------\n[maxConnections]\n[2147483647]"));
			assertTrue(out, out.contains("------------------- update table --------------------------\n[connectionID][hostname][username]"));
			assertTrue(out, out.contains("------------------- update headlines --------------------------\n[samplingStatus]\n[OK]"));
		} finally {
			// If the move never happened, the testcase is still in the install folder; deleting it
			// keeps it from being left there for later runs.
			testcase.delete();
			ProbeRun.stop(server);
		}
	}
}
