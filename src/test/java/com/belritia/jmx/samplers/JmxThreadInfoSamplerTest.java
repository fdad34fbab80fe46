package com.belritia.jmx.samplers;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import probe.ProbeRun;

/**
 * The example JmxThreadInfoSampler file run by the probe stand-in through LaunchPad.
 */
public class JmxThreadInfoSamplerTest {

	@Test
	public void showsTheThreadsOfTheTargetJvm() throws Exception {
		int port = ProbeRun.startAppServer();
		String out = ProbeRun.run(3000, new String[0], "", ProbeRun.sampler("threads.properties", port));

		assertTrue(out, out.matches("(?s).*JMX_THREAD_GROUP-Threads.updateHeadline \\| ThreadCount \\| [1-9]\\d*\n.*"));
		assertTrue(out, out.matches("(?s).*JMX_THREAD_GROUP-Threads.updateEntireTable \\| threadName`threadId`threadState`[^\n]*\\| main`1`[A-Z_]+`false`.*"));
	}

	@Test
	public void failsWhenNoJvmListens() throws Exception {
		// freePort closes the socket before returning, so nothing listens on this port.
		int port = ProbeRun.freePort();
		String out = ProbeRun.run(2000, new String[0], "", ProbeRun.sampler("threads.properties", port),
				ProbeRun.sampler("threads.properties", port, "SamplerName=NoSettings", "SETTINGS"));

		assertTrue(out, out.contains("Threads.updateHeadline | samplingStatus | FAIL - Could not connect to service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"));
		assertTrue(out, out.contains("NoSettings.updateHeadline | samplingStatus | FAIL - Could not connect to null"));
	}
}
