/*
 * Builds one shared scenario before any test runs. A main server has users and a route to a second
 * server, a durable subscription is left inactive, and a separate client sends traffic. The eight
 * samplers, plus one with a wrong password and two menu commands, sample it once. Most tests only
 * match patterns against that captured output; the route and restart tests make their own runs.
 */
package com.belritia.e4jms.samplers;

import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.JMSSecurityException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import probe.ProbeRun;

/**
 * The eight EMS samplers, run by the probe stand-in through LaunchPad against the EMS server
 * stand-in with users, with traffic from a plain JMS client, an inactive durable and a route to a
 * second server.
 */
public class EmsSamplersTest {
	private static int port;
	private static Process server;
	private static Process second;
	private static Process traffic;
	/**
	 * Output of the single sampling run in sample; every view test reads it, so it must be filled
	 * before any test runs.
	 */
	private static String out;

	@BeforeClass
	public static void sample() throws Exception {
		port = ProbeRun.freePort();
		int secondPort = ProbeRun.freePort();
		Path data = Files.createTempDirectory("ems");
		second = ProbeRun.startEmsServer("is active", "second.properties", "port=" + secondPort, "data=" + data.resolve("second"));
		// Users are name=password pairs: admin has secret, while app, monitor and test have empty
		// passwords.
		server = ProbeRun.startEmsServer("is active", "server.properties", "port=" + port, "data=" + data.resolve("server"),
				"routes=EMS-SECOND=tcp://localhost:" + secondPort, "users=admin=secret,app=,monitor=,test=,EMS-SERVER=route");
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://localhost:" + port);
		try {
			// Confirms the server refuses wrong passwords before sampling, which the EMS-Wrong
			// sampler depends on.
			factory.createConnection("test", "wrong").start();
			fail("a wrong password logged in");
		} catch (JMSSecurityException e) {
			// refused
		}
		Connection test = factory.createConnection("test", "");
		test.setClientID("test");
		Session session = test.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Registers durable sample.inactive under client ID test; closing the connection leaves it
		// with no active subscriber, as the Durables view expects.
		session.createDurableSubscriber(session.createTopic("sample.topic"), "sample.inactive", null, true);
		test.close();
		traffic = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "emsserver.jar", "emsserver.Traffic",
				"tcp://localhost:" + port, "3").directory(ProbeRun.INSTALL).start();
		// Blocks until the client writes its first byte; the sleep then gives it time to send,
		// since the rate checks expect non-zero values.
		traffic.getInputStream().read();
		Thread.sleep(2000);
		String[] samplers = { "queues", "topics", "server", "connections", "durables", "routes", "bridges", "usersummary" };
		// One extra slot holds the EMS-Wrong sampler, which reaches the same server with the
		// password wrong.
		Path[] files = new Path[samplers.length + 1];
		for (int i = 0; i < samplers.length; i++) {
			files[i] = ProbeRun.sampler("ems-" + samplers[i] + ".properties", 0, "JMS_SINGLEHOST=tcp~localhost~" + port + "~admin~secret");
		}
		files[samplers.length] = ProbeRun.sampler("ems-server.properties", 0, "SamplerName=EMS-Wrong",
				"JMS_SINGLEHOST=tcp~localhost~" + port + "~admin~wrong");
		// The two strings ask EMS-Queues to show the messages on sample.queue and EMS-Topics the
		// users of sample.topic; results appear as processMenuCommandResults lines.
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
		// Matches one updateEntireTable line for the view, fields joined by ` and rows separated
		// by " | ", and also requires an OK status headline.
		assertTrue(out, out.matches("(?s).*localhost\\.EMS-" + sampler + "\\.E4JMS_GROUP-EMS-" + sampler + "\\.updateEntireTable \\| " + rows + ".*"));
		assertTrue(out, out.contains("EMS-" + sampler + ".updateHeadline | samplingStatus | OK"));
	}

	@Test
	public void queuesShowPendingMessagesTheirAgeAndRates() {
		// The client was started with 3, and sample.queue is expected with 3 pending and zero
		// rates, then a date and a seconds count.
		assertView("Queues", "[^\n]*`lastMessageReceivedOn`secondsSinceLastMessage [^\n]*\\| sample.queue``0`3`0.00 %`0 bytes/sec`0 bytes/sec`0 msgs/sec`"
				+ "0 msgs/sec`[1-9]\\d*`unlimited`0`yes`no`no`no`no`[^\n]*`\\w{3} \\w{3} \\d+ [\\d:]+ \\w+ \\d{4}`\\d+`");
		assertTrue(out, out.matches("(?s).*EMS-Queues.updateEntireTable [^\n]*\\| sample.steady``1`0`0.00 %`[1-9]\\d* bytes/sec`[1-9]\\d* bytes/sec`"
				+ "[1-9]\\d* msgs/sec`[1-9]\\d* msgs/sec`0`unlimited`0`yes`no`no`no`yes`.*"));
		assertTrue(out, out.matches("(?s).*EMS-Queues.updateHeadline \\| totalQueues \\| 3\n.*"));
		// The message IDs must end in :1, :2 and :3, in that order, before done.
		assertTrue(out, out.matches("(?s).*processMenuCommandResults \\| ID:[^|]+:1 \\| ID:[^|]+:2 \\| ID:[^|]+:3 \\| done\n.*"));
	}

	@Test
	public void topicsShowSubscribersDurableNamesAndRates() {
		// a plain consumer and an active durable consume; they and the inactive durable subscribe
		assertView("Topics", "name`[^\n]* \\| sample.steady``1`0`0`0`0.00 %`[1-9]\\d* bytes/sec`[1-9]\\d* bytes/sec`[1-9]\\d* msgs/sec`"
				+ "[1-9]\\d* msgs/sec`0`unlimited`0`yes`no`no`no`yes`1`[^\n]* \\| sample.topic``2`1`2`0`[^\n]*`no`3`");
		assertTrue(out, out.contains("processMenuCommandResults | sample.inactive | sample.durable | done"));
	}

	@Test
	public void serverShowsItsFigures() {
		// The figures must agree with the set-up: 2 topics, 3 queues, 2 durables, 3 pending
		// messages and non-zero rates.
		assertView("Server", "data`value \\| server`EMS-SERVER \\| state`active \\| topics`2 \\| queues`3 \\| durables`2 \\| connections`\\d+ \\| pendingMsg`3 "
				+ "\\| pendingMsgSize`[1-9]\\d* bytes [^\n]*\\| inboundMsgRate`[1-9]\\d* msgs/sec \\| outboundMsgRate`[1-9]\\d* msgs/sec ");
		assertTrue(out, out.contains("EMS-Wrong.updateHeadline | samplingStatus | FAIL - Cannot connect to JMS server on tcp://localhost:"
				+ port + ". Reason: invalid name or password"));
	}

	@Test
	public void connectionsShowEachConnectionAndTheMaximum() {
		assertView("Connections", "connectionID`[^\n]*\\| \\d+`127.0.0.1`app`[^\n]*`traffic-app`3`4`2`");
		assertTrue(out, out.matches("(?s).*\\| \\d+`127.0.0.1`monitor`.*"));
		assertTrue(out, out.matches("(?s).*EMS-Connections.updateHeadline \\| maxConnections \\| \\d+\n.*"));
	}

	@Test
	public void durablesShowTheDurables() {
		// sample.inactive, left by client test, shows false and no; sample.durable belongs to the
		// running traffic-app client.
		assertView("Durables", "name`[^\n]* \\| sample.inactive`sample.topic`false`0`0``test`\\d+`no \\| sample.durable`sample.topic`true`0`0`app`traffic-app`\\d+`yes");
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
		// Stopping the shared second server leaves the view tests unaffected, since they only read
		// output captured in sample.
		ProbeRun.stop(second);
		String routes = ProbeRun.run(2000, new String[0], ":e4jms-plugins.jar",
				ProbeRun.sampler("ems-routes.properties", 0, "JMS_SINGLEHOST=tcp~localhost~" + port + "~admin~secret"));
		assertTrue(routes, routes.matches("(?s).*updateEntireTable \\| route`status`URL \\| EMS-SECOND`not connected`.*"));
	}

	@Test
	public void pendingBytesStayAcrossARestart() throws Exception {
		int restartPort = ProbeRun.freePort();
		// Both starts use the same port and data folder, so the restarted server reads what the
		// first one stored.
		String[] settings = { "port=" + restartPort, "data=" + Files.createTempDirectory("ems") };
		Process restarted = ProbeRun.startEmsServer("is active", "second.properties", settings);
		try {
			Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "emsserver.jar", "emsserver.Traffic",
					"tcp://localhost:" + restartPort, "4").directory(ProbeRun.INSTALL).start();
			// Waits for the client's first byte, then closes its input to end it, leaving 4
			// messages pending on sample.queue.
			client.getInputStream().read();
			client.getOutputStream().close();
			ProbeRun.stop(client);
			Path sampler = ProbeRun.sampler("ems-queues.properties", 0, "JMS_SINGLEHOST=tcp~localhost~" + restartPort + "~admin~");
			// Group 1 captures the field that comes after the five fields following the count of
			// 4, and it must be non-zero.
			Pattern pending = Pattern.compile("\\| sample.queue``0`4`[^`]*`[^`]*`[^`]*`[^`]*`[^`]*`([1-9]\\d*)`");
			Matcher before = pending.matcher(ProbeRun.run(2000, new String[0], ":e4jms-plugins.jar", sampler));
			assertTrue(before.find());

			ProbeRun.stop(restarted);
			restarted = ProbeRun.startEmsServer("is active", "second.properties", settings);
			Matcher after = pending.matcher(ProbeRun.run(2000, new String[0], ":e4jms-plugins.jar", sampler));
			assertTrue(after.find());
			// Equal captures before and after the restart show that the stored value survived it.
			assertEquals(before.group(1), after.group(1));
		} finally {
			ProbeRun.stop(restarted);
		}
	}
}
