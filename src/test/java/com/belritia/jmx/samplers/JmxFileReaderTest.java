package com.belritia.jmx.samplers;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import probe.ProbeRun;

/**
 * JmxFileReader replays a folder of testcases, the upper-case keys LaunchPad builds, and ends.
 */
public class JmxFileReaderTest {

	@Test
	public void printsTheDispatchesOfEachTestcase() throws Exception {
		int port = ProbeRun.startAppServer();
		Path folder = Files.createTempDirectory("testcases");
		String sampler = Files.readString(ProbeRun.sampler("jvm.properties", port));
		// (?m) makes ^ match at each line start, so only the key at the start of a line is
		// renamed.
		Files.writeString(folder.resolve("jvm.testcase"), sampler.replaceAll("(?m)^SamplerName=", "SAMPLERNAME="));

		// The folder reaches JmxFileReader only through the TESTCASE_DIRECTORY system property;
		// the class path joins launchpad.jar and jmx-plugins.jar with ':'.
		String out = ProbeRun.java(ProbeRun.INSTALL, "-Djava.library.path=.", "-DTESTCASE_DIRECTORY=" + folder,
				"-cp", "launchpad.jar:jmx-plugins.jar", "com.belritia.jmx.samplers.JmxFileReader");

		assertTrue(out, out.contains("------------------- create dataview --------------------------\nJVM=JMX_GROUP"));
		// used must carry thousands separators and committed must not, which shows the number mask
		// applies to only one column.
		assertTrue(out, out.matches("(?s).*------------------- update table --------------------------\n\\[name\\]\\[used\\]\\[committed\\]\n\\[heap\\]\\[[\\d,]+\\]\\[\\d+\\]\n.*"));
		assertTrue(out, out.contains("------------------- update headlines --------------------------\nsamplingStatus=OK"));
	}
}
