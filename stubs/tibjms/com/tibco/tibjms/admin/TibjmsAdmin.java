// Stand-in for the TIBCO EMS admin API's connection to a server: it asks the EMS server stand-in,
// whose management answers on the port after its EMS port (JMX over RMI), for the figures it
// computes from its broker's state. The SSL parameters are not used: the stand-in serves plain
// connections only.
package com.tibco.tibjms.admin;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class TibjmsAdmin {
	/** The name under which the EMS server stand-in serves its figures. */
	public static final String SERVER_NAME = "emsserver:type=Server";

	private final JMXConnector connector;
	private final MBeanServerConnection server;
	private long commandTimeout = 60000;

	public TibjmsAdmin(String url, String user, String password) throws TibjmsAdminException {
		this(url, user, password, null);
	}

	public TibjmsAdmin(String url, String user, String password, Map sslParams) throws TibjmsAdminException {
		try {
			URI uri = new URI(url.contains("://") ? url : "tcp://" + url);
			int port = uri.getPort() < 0 ? 7222 : uri.getPort();
			Map env = new HashMap();
			env.put(JMXConnector.CREDENTIALS, new String[] { user, password });
			connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + uri.getHost() + ":"
					+ (port + 1) + "/jmxrmi"), env);
			server = connector.getMBeanServerConnection();
		} catch (SecurityException e) {
			throw new TibjmsAdminException(e.getMessage(), e);
		} catch (Exception e) {
			throw new TibjmsAdminException("Failed to connect to the server at " + url, e);
		}
	}

	public void setCommandTimeout(long timeout) {
		commandTimeout = timeout;
	}

	public void close() throws TibjmsAdminException {
		try {
			connector.close();
		} catch (IOException e) {
			throw new TibjmsAdminException(e.getMessage(), e);
		}
	}

	/** Reads one figure of the server, waiting no longer than the command timeout. */
	private Object get(String attribute) throws TibjmsAdminException {
		FutureTask<Object> command = new FutureTask<>(() -> server.getAttribute(new ObjectName(SERVER_NAME), attribute));
		Thread thread = new Thread(command, "EMS admin " + attribute);
		thread.setDaemon(true);
		thread.start();
		try {
			return command.get(commandTimeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			throw new TibjmsAdminException("Timeout while waiting for server response", e);
		} catch (ExecutionException | InterruptedException e) {
			Throwable cause = e.getCause() == null ? e : e.getCause();
			throw new TibjmsAdminException("Connection has died: " + cause.getMessage(), cause);
		}
	}

	public ServerInfo getInfo() throws TibjmsAdminException {
		return (ServerInfo) get("Info");
	}

	public QueueInfo[] getQueues() throws TibjmsAdminException {
		return (QueueInfo[]) get("Queues");
	}

	/** The stand-in knows the pattern ">" (every topic) only. */
	public TopicInfo[] getTopics(String pattern) throws TibjmsAdminException {
		// Any pattern returns every topic here, where the real API returns only the matching ones.
		return (TopicInfo[]) get("Topics");
	}

	public TopicInfo getTopic(String name) throws TibjmsAdminException {
		for (TopicInfo topic : getTopics(">")) {
			if (topic.getName().equals(name)) {
				return topic;
			}
		}
		return null;
	}

	public ConnectionInfo[] getConnections() throws TibjmsAdminException {
		return (ConnectionInfo[]) get("Connections");
	}

	public DurableInfo[] getDurables() throws TibjmsAdminException {
		return (DurableInfo[]) get("Durables");
	}

	public RouteInfo[] getRoutes() throws TibjmsAdminException {
		return (RouteInfo[]) get("Routes");
	}

	public BridgeInfo[] getBridges() throws TibjmsAdminException {
		return (BridgeInfo[]) get("Bridges");
	}

	public ConsumerInfo[] getConsumersStatistics() throws TibjmsAdminException {
		return (ConsumerInfo[]) get("ConsumersStatistics");
	}
}
