/*
 * A command-line check of whether a TIBCO EMS server can be reached with given credentials, over
 * plain TCP or over SSL. main checks the argument count, dumpConnectionAddresses builds a
 * TibjmsAdmin connection with SSL options where the URL asks for them, prints the server name from
 * getInfo and closes the connection. Wrong argument counts print usage text instead. Two further
 * helpers, one that counts a queue's messages and one that sends test messages, use a plain JMS
 * queue session.
 */
package com.belritia.e4jms.diagnostics;

import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

public class Diagnostics {

	public static void main(final String[] args) {

		try {

			// Four arguments (a leading word, URL, user, password) cover TCP, and seven add the
			// SSL settings; args[0] is never read. Any other count prints both usage texts.
			if (args.length == 4 || args.length == 7) {

				dumpConnectionAddresses(args);

			} else {

				System.out.println("USAGE: ");
				dumpTCPInstructions();
				dumpSSLInstructions();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	private static void dumpTCPInstructions() {

		System.out.println("For TCP connections:");
		System.out.println("java -jar geneos-plugins.jar ems <tcp://hostname:portnumber> <username> <\"none\" | password>");
		System.out.println("e.g. : java -jar geneos-plugins ems tcp://localhost:7222 admin none");
		System.out.println();
		
	}

	private static void dumpSSLInstructions() {

		System.out.println("For SSL connections:");
		System.out.println("java -jar geneos-plugins.jar ems <ssl://hostname:portnumber> <username> <\"none\" | password> <trustedCert1:trustedCert2> <\"none\" | expectedHostname> <\"none\" | cipherSuites>");
		System.out.println("e.g. : java -jar geneos-plugins ems ssl://localhost:7234 admin none server1.cert.pem:server2.cert.pem none +ALL");
		System.out.println();
		
	}

	private static void dumpConnectionAddresses(final String[] args)
			throws Exception {

		final String url = args[1];
		final String user = args[2];
		// The literal word "none", in any case, stands for an empty password.
		final String password = (args[3].equalsIgnoreCase("none")) ? "" : args[3];
		TibjmsAdmin tibjmsAdmin = null;
		
		if (url.startsWith("ssl://")) {
			
			if (args.length != 7) {
				System.out.println("USAGE: ");
				dumpSSLInstructions();
				return;
			}
			
			String trustedCert = args[4];
			String expectedHostname = args[5];
			String cipherSuites = args[6];
			
			// Each file of the colon-separated list is one trusted-cert entry.
			final Vector<String> trusted_certs = new Vector<String>();
			for (String cert : trustedCert.split(":")) {
				trusted_certs.add(cert);
			}
			final Map<String,Object> optional_param = new HashMap<String,Object>();
			optional_param.put("com.tibco.tibjms.ssl.trusted_certs", trusted_certs);
			
			// A hostname turns on the check against that name; "none" sends the setting that
			// disables hostname verification instead.
			if (!"none".equalsIgnoreCase(expectedHostname)) {
				optional_param.put("com.tibco.tibjms.ssl.expected_hostname", expectedHostname);
			} else {
				optional_param.put("com.tibco.tibjms.ssl.enable_verify_hostname", "disabled");
			}
			
			// With "none" no cipher-suite entry is put in the map, so the library's default suites
			// apply; "+ALL" in the usage example is passed through unchanged.
			if (!"none".equalsIgnoreCase(cipherSuites)) {
				optional_param.put("com.tibco.tibjms.ssl.cipher_suites", cipherSuites);
			}
			
			System.out.println("connecting to EMS server via ssl...");
			tibjmsAdmin = new TibjmsAdmin(url, user, password, optional_param);
			
		} else {
			
			System.out.println("connecting to EMS server via tcp...");
			tibjmsAdmin = new TibjmsAdmin(url, user, password);
		}
				
		// getInfo is the call that proves the login works; the finally block closes the admin
		// connection even when it throws.
		try {
			final ServerInfo serverInfo = tibjmsAdmin.getInfo();
			System.out.println("Successfully connected to " + serverInfo.getServerName());
		} finally {
			tibjmsAdmin.close();
		}
		
	}

	/**
	 * Counts one queue's messages by walking a browser enumeration, which reads messages without
	 * removing them, and prints how long the walk took. A receiver whose listener prints each
	 * delivered message's timestamp stays open during the walk.
	 */
	private static void dumpTheMessageCountPerQueue(final String aQueueName,
			final QueueSession aSession) {

		try {

			final Queue q = aSession.createQueue(aQueueName);
			final QueueBrowser qb = aSession.createBrowser(q);
			
			final QueueReceiver receiver = aSession.createReceiver(q);
			receiver.setMessageListener(new MessageListener() {

				@Override
				public void onMessage(final Message message) {
					try {

						final long unixTime = message.getJMSTimestamp();
						final Date date = new Date(unixTime);
						System.err.println("Message added at " + date);
					
					} catch (final JMSException e) {

						e.printStackTrace();
					}
				}
			});

			long nbrOfMessages = 0L;
			final Enumeration<?> enumeration = qb.getEnumeration();
			final long startTime = System.currentTimeMillis();

			while (enumeration.hasMoreElements()) {
				++nbrOfMessages;
				enumeration.nextElement();
			}

			final long stopTime = System.currentTimeMillis();

			qb.close();
			receiver.close();
			// Milliseconds to seconds, e.g. 2500 ms prints as 2.5 seconds.
			final double lastedFor = (stopTime - startTime) / 1000.0;
			System.err.println(aQueueName + " took " + lastedFor
					+ " seconds to look at " + nbrOfMessages + " messages");

		} catch (final javax.jms.InvalidDestinationException ide) {

			System.err.println("Ignoring queue: " + aQueueName);

		} catch (final javax.jms.JMSException nde) {

			System.err.println("Ignoring wildcard'd queue: " + aQueueName);

		} catch (final Throwable t) {

			t.printStackTrace();

		}

	}

	/**
	 * Connects with the same URL, user and password arguments, then sends the fixed text body
	 * 24000 times to the queue fixtrades_q in an auto-acknowledge, non-transacted session, and
	 * closes the connection.
	 */
	private static void addMessages(final String[] args) throws Exception {

		final String url = args[1];
		final String user = args[2];
		final String password = (args[3].equalsIgnoreCase("none")) ? "" : args[3];
		final javax.jms.QueueConnectionFactory factory = new TibjmsQueueConnectionFactory(
				url);
		final QueueConnection connection = factory.createQueueConnection(
				user, password);
		final QueueSession session = connection
				.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);

		final QueueSender sender = session
				.createSender(session.createQueue("fixtrades_q"));

		final String messageBody = "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";

		for (int i = 0; i < 24000; ++i) {
			final TextMessage m = session.createTextMessage(messageBody);
			sender.send(m);
		}
		connection.close();
	}

}
