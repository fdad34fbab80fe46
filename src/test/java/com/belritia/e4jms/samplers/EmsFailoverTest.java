/*
 * Starts servers that share one data folder, so only one of them can be active. The first test
 * checks that the failover sampler skips a standby and an unreachable backup to reach the active
 * server, then moves to the former standby once the active one stops. The second points samplers
 * at a closed port, at a socket that never answers and at a config without a sampler name, and
 * checks each status line.
 */
package com.belritia.e4jms.samplers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import probe.ProbeRun;

/**
 * Which server an EMS sampler reads, and the statuses it shows when it can read none.
 */
public class EmsFailoverTest {

	@Test
	public void skipsAStandbyAndFailsOverToTheBackup() throws Exception {
		Path data = Files.createTempDirectory("ems-ft");
		int activePort = ProbeRun.freePort();
		int standbyPort = ProbeRun.freePort();
		Process active = ProbeRun.startEmsServer("is active", "server.properties", "port=" + activePort, "data=" + data, "routes=");
		// Same data folder as the first server, so this one waits as standby; it is recognised as
		// started by a different log line.
		Process standby = ProbeRun.startEmsServer("management on port", "server.properties", "port=" + standbyPort, "data=" + data, "routes=");
		try {
			// The first backup is a free port with nothing listening, so reaching the active
			// server also means the sampler passed over a failed backup.
			Path sampler = ProbeRun.sampler("ems-failover.properties", 0, "JMS_PRIMARYSERVER=tcp~localhost~" + standbyPort + "~admin~",
					"JMS_BACKUPSERVERS=tcp~localhost~" + ProbeRun.freePort() + "~admin~,tcp~localhost~" + activePort + "~admin~");
			String out = ProbeRun.run(2000, new String[0], ":e4jms-plugins.jar", sampler);
			assertTrue(out, out.contains("debug 1003 ems_failover E4JMS: Ignoring standby server tcp://localhost:" + standbyPort));
			assertTrue(out, out.contains("debug 1003 ems_failover E4JMS: Using active server tcp://localhost:" + activePort));
			assertTrue(out, out.contains("EMS-Failover.updateHeadline | samplingStatus | OK"));

			ProbeRun.stop(active);
			// the standby takes the data folder's lock within its retry interval, and is active then
			for (int i = 0; i < 6 && !out.contains("Using active server tcp://localhost:" + standbyPort); i++) {
				// Up to six retries three seconds apart give the standby about eighteen seconds
				// before the asserts below fail.
				Thread.sleep(3000);
				out = ProbeRun.run(2000, new String[0], ":e4jms-plugins.jar", sampler);
			}
			assertTrue(out, out.contains("debug 1003 ems_failover E4JMS: Using active server tcp://localhost:" + standbyPort));
			// A full table containing sample.queue shows that data is actually read from the new
			// active server, not only that it was chosen.
			assertTrue(out, out.matches("(?s).*EMS-Failover.updateEntireTable \\| name`[^\n]*\\| sample.queue`.*"));
		} finally {
			ProbeRun.stop(active);
			ProbeRun.stop(standby);
		}
	}

	@Test
	public void showsFailWhenNoServerAnswersAndTheErrorOfABadSetUp() throws Exception {
		int down = ProbeRun.freePort();
		String out;
		try (ServerSocket silent = new ServerSocket(0)) {
			// a server that takes the connection and never answers
			int hung = silent.getLocalPort() - 1;
			Thread closer = new Thread(() -> {
				try {
					// lets the probe's connect thread end, so the probe exits
					Thread.sleep(8000);
					silent.close();
				} catch (Exception e) {
					// closed
				}
			});
			closer.start();
			// The four samplers run in one probe, so one sampler's failure must not hide the
			// statuses of the others asserted below.
			out = ProbeRun.run(9000, new String[0], ":e4jms-plugins.jar",
					ProbeRun.sampler("ems-server.properties", 0, "JMS_SINGLEHOST=tcp~localhost~" + down + "~admin~"),
					ProbeRun.sampler("ems-failover.properties", 0, "JMS_PRIMARYSERVER=tcp~localhost~" + down + "~admin~",
							"JMS_BACKUPSERVERS=tcp~localhost~" + ProbeRun.freePort() + "~admin~"),
					ProbeRun.sampler("ems-queues.properties", 0, "SamplerName"),
					ProbeRun.sampler("ems-server.properties", 0, "SamplerName=EMS-Hung", "JMS_TIMEOUT=5",
							"JMS_SINGLEHOST=tcp~127.0.0.1~" + hung + "~admin~"));
			// Both statuses checked next share this prefix and differ only in their reason.
			String status = "EMS-Hung.updateHeadline | samplingStatus | FAIL - Cannot connect to JMS server on tcp://127.0.0.1:" + hung;
			assertTrue(out, out.contains(status + ". Reason: Timed out connecting to server."));
			// the hung host is not waited for again
			assertTrue(out, out.contains(status + ". Reason: ServerHung"));
		}

		assertTrue(out, out.contains("EMS-Server.updateHeadline | samplingStatus | FAIL - Cannot connect to JMS server on tcp://localhost:"
				+ down + ". Reason: Server down. Please verify that host, port and protocol are correct."));
		assertTrue(out, out.contains("EMS-Failover.updateHeadline | samplingStatus | FAIL - Primary and back-up servers unavailable tcp://localhost:" + down));
		// The sampler configured with only a bare SamplerName key reports the missing name as
		// RuntimeException text in its status.
		assertTrue(out, out.contains("| samplingStatus | java.lang.RuntimeException: FAIL - Sampler name was not specified"));
		// None of these failure paths may show a NullPointerException in the output.
		assertFalse(out, out.contains("NullPointerException"));
	}
}
