package com.belritia.e4jms.samplers;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import probe.ProbeRun;

/**
 * The eight EMS samplers, run by the probe stand-in through LaunchPad against the EMS server
 * stand-in, with traffic from a plain JMS client and a route to a second server.
 */
public class EmsSamplersTest {
	private static Process server;
	private static Process second;
	private static Process traffic;
	private static String out;

	@BeforeClass
	public static void sample() throws Exception {
		// 7222: the samplers browse queues at the bare host name, which means that port
		int port = 7222;
		int secondPort = ProbeRun.freePort();
		Path data = Files.createTempDirectory("ems");
		second = ProbeRun.startEmsServer("is active", "second.properties", "port=" + secondPort, "data=" + data.resolve("second"));
		server = ProbeRun.startEmsServer("is active", "server.properties", "port=" + port, "data=" + data.resolve("server"),
				"routes=EMS-SECOND=tcp://localhost:" + secondPort);
		traffic = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "emsserver.jar", "emsserver.Traffic",
				"tcp://localhost:" + port, "3").directory(ProbeRun.INSTALL).start();
		traffic.getInputStream().read();
		Thread.sleep(2000);
		String[] samplers = { "queues", "topics", "server", "connections", "durables", "routes", "bridges", "usersummary" };
		Path[] files = new Path[samplers.length];
		for (int i = 0; i < samplers.length; i++) {
			files[i] = ProbeRun.sampler("ems-" + samplers[i] + ".properties", 0, "JMS_SINGLEHOST=tcp~localhost~" + port + "~admin~");
		}
		out = ProbeRun.run(4000, new String[] { "localhostEMS-Queues|showMessages|sample.queue", "localhostEMS-Topics|showUsers|sample.topic" },
				":e4jms-plugins.jar", files);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		try (OutputStream in = traffic.getOutputStream()) {
			// ends the client
		}
		ProbeRun.stop(traffic);
		ProbeRun.stop(server);
		ProbeRun.stop(second);
	}

	private static void assertView(String sampler, String rows) {
		assertTrue(out, out.matches("(?s).*localhost\\.EMS-" + sampler + "\\.E4JMS_GROUP-EMS-" + sampler + "\\.updateEntireTable \\| " + rows + ".*"));
		assertTrue(out, out.contains("EMS-" + sampler + ".updateHeadline | samplingStatus | OK"));
	}

	@Test
	public void queuesShowPendingMessagesAndTheirAge() {
		assertView("Queues", "[^\n]*`lastMessageReceivedOn`secondsSinceLastMessage [^\n]*\\| sample.queue``0`3`[^\n]*`\\w{3} \\w{3} \\d+ [\\d:]+ \\w+ \\d{4}`\\d+`");
		assertTrue(out, out.matches("(?s).*EMS-Queues.updateHeadline \\| totalQueues \\| 2\n.*"));
		assertTrue(out, out.matches("(?s).*processMenuCommandResults \\| ID:[^|]+:1 \\| ID:[^|]+:2 \\| ID:[^|]+:3 \\| done\n.*"));
	}

	@Test
	public void topicsShowSubscribersAndDurableNames() {
		assertView("Topics", "name`[^\n]* \\| sample.topic``2`1`1`");
		assertTrue(out, out.contains("processMenuCommandResults | sample.durable | done"));
	}

	@Test
	public void serverShowsItsFigures() {
		assertView("Server", "data`value \\| server`EMS-SERVER \\| state`active \\| topics`1 \\| queues`2 \\| durables`1 \\| connections`\\d+ \\| pendingMsg`3 ");
	}

	@Test
	public void connectionsShowEachConnectionAndTheMaximum() {
		assertView("Connections", "connectionID`[^\n]*\\| \\d+`127.0.0.1`app`[^\n]*`traffic-app`1`2`1`");
		assertTrue(out, out.matches("(?s).*\\| \\d+`127.0.0.1`monitor`.*"));
		assertTrue(out, out.matches("(?s).*EMS-Connections.updateHeadline \\| maxConnections \\| \\d+\n.*"));
	}

	@Test
	public void durablesShowTheDurable() {
		assertView("Durables", "name`[^\n]* \\| sample.durable`sample.topic`true`0`0`app`traffic-app`\\d+`no");
	}

	@Test
	public void routesShowTheConnectedRoute() {
		assertView("Routes", "route`status`URL \\| EMS-SECOND`connected`tcp://localhost:\\d+");
	}

	@Test
	public void bridgesShowTheBridgeAndItsTargets() {
		assertView("Bridges", "name`source`queueTargets`topicTargets \\| sample.bridge`queue`1`1");
	}

	@Test
	public void userSummaryCountsTheConnectionsOfEachUser() {
		assertView("UserSummary", "user`connections( \\| \\w+`1)*");
		assertTrue(out, out.matches("(?s).*UserSummary.updateEntireTable \\|[^\n]*app`1.*"));
		assertTrue(out, out.matches("(?s).*UserSummary.updateEntireTable \\|[^\n]*monitor`1.*"));
	}

	@Test
	public void routeIsNotConnectedOnceTheSecondServerStops() throws Exception {
		ProbeRun.stop(second);
		String routes = ProbeRun.run(2000, new String[0], ":e4jms-plugins.jar",
				ProbeRun.sampler("ems-routes.properties", 0, "JMS_SINGLEHOST=tcp~localhost~7222~admin~"));
		assertTrue(routes, routes.matches("(?s).*updateEntireTable \\| route`status`URL \\| EMS-SECOND`not connected`.*"));
	}
}
