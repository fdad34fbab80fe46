// Stand-in for a TIBCO EMS server (EMS can't be had here): an Apache ActiveMQ broker listening on
// tcp://localhost:<port> (7222 by default), with what its configuration file names: queues and
// topics, routes (network connectors to another server, which this main starts too) and bridges
// (composite destinations forwarding a source queue or topic to target queues and topics). Its
// management, on loopback at the next port, answers the admin API stand-in with figures computed
// from the broker's state. Two servers sharing one data folder are a fault-tolerant pair: the one
// that waits for the folder's lock is the standby. When its configuration names users, the broker
// and the management refuse any other login; a route logs in as the server's name. Its rates are
// its own, over each second.
//
// java -cp emsserver.jar emsserver.EmsServer <config.properties> [key=value ...]
// keys: name, port, data, queues and topics (comma lists), routes (name=url;...),
// bridges (queue|topic:source=queue|topic:target,...;...), users (name=password,...)
package emsserver;

import appserver.AppServer;

import com.tibco.tibjms.admin.BridgeInfo;
import com.tibco.tibjms.admin.BridgeTarget;
import com.tibco.tibjms.admin.ConnectionInfo;
import com.tibco.tibjms.admin.ConsumerInfo;
import com.tibco.tibjms.admin.DurableInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.RouteInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.StatData;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TopicInfo;
import com.tibco.tibjms.admin.VersionInfo;

import java.io.File;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

import org.apache.activemq.ActiveMQConnectionMetaData;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.Connection;
import org.apache.activemq.broker.TransportConnection;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.DestinationFilter;
import org.apache.activemq.broker.region.DestinationInterceptor;
import org.apache.activemq.broker.region.DestinationStatistics;
import org.apache.activemq.broker.region.DurableTopicSubscription;
import org.apache.activemq.broker.region.Queue;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.broker.region.Subscription;
import org.apache.activemq.broker.region.TopicRegion;
import org.apache.activemq.broker.region.virtual.CompositeDestination;
import org.apache.activemq.broker.region.virtual.CompositeQueue;
import org.apache.activemq.broker.region.virtual.CompositeTopic;
import org.apache.activemq.broker.region.virtual.VirtualDestination;
import org.apache.activemq.broker.region.virtual.VirtualDestinationInterceptor;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.network.NetworkConnector;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.activemq.state.ConnectionState;
import org.apache.activemq.state.SessionState;
import org.apache.activemq.transport.tcp.TcpTransportServer;

public class EmsServer implements EmsServerMBean {
	private static final int STANDBY = 2;
	private static final int ACTIVE = 4;

	private final BrokerService broker = new BrokerService();
	private final Map<String, String> routeUrls = new HashMap<>();
	private final List<CompositeDestination> bridges = new ArrayList<>();
	private final Map<String, String> users = new HashMap<>();
	/** By destination, and "server": time and totals of the last second, and the rates over it. */
	private final Map<String, long[]> previousTotals = new HashMap<>();
	private final Map<String, long[]> rates = new HashMap<>();

	public static void main(String[] args) throws Exception {
		Properties config = new Properties();
		try (FileReader reader = new FileReader(args[0])) {
			config.load(reader);
		}
		for (int i = 1; i < args.length; i++) {
			config.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		new EmsServer(config);
	}

	EmsServer(Properties config) throws Exception {
		String name = config.getProperty("name", "EMS-SERVER");
		int port = Integer.parseInt(config.getProperty("port", "7222"));
		broker.setBrokerName(name);
		broker.setUseJmx(false);
		broker.setDataDirectoryFile(new File(config.getProperty("data", "ems-data/" + name)));
		broker.addConnector("tcp://localhost:" + port);
		List<ActiveMQDestination> destinations = new ArrayList<>();
		for (String queue : list(config.getProperty("queues"), ",")) {
			destinations.add(new ActiveMQQueue(queue));
		}
		for (String topic : list(config.getProperty("topics"), ",")) {
			destinations.add(new ActiveMQTopic(topic));
		}
		broker.setDestinations(destinations.toArray(new ActiveMQDestination[0]));
		for (String user : list(config.getProperty("users"), ",")) {
			users.put(user.substring(0, user.indexOf('=')), user.substring(user.indexOf('=') + 1));
		}
		for (String route : list(config.getProperty("routes"), ";")) {
			String routeName = route.substring(0, route.indexOf('='));
			routeUrls.put(routeName, route.substring(route.indexOf('=') + 1));
			NetworkConnector connector = broker.addNetworkConnector("static:(" + routeUrls.get(routeName) + ")");
			connector.setName(routeName);
			// a route logs in, to both ends, as this server's name
			connector.setUserName(name);
			connector.setPassword(users.get(name));
		}
		for (String bridge : list(config.getProperty("bridges"), ";")) {
			String[] sourceAndTargets = bridge.split("=");
			CompositeDestination composite = sourceAndTargets[0].startsWith("topic:") ? new CompositeTopic() : new CompositeQueue();
			composite.setName(sourceAndTargets[0].substring(sourceAndTargets[0].indexOf(':') + 1));
			List<ActiveMQDestination> targets = new ArrayList<>();
			for (String target : list(sourceAndTargets[1], ",")) {
				String targetName = target.substring(target.indexOf(':') + 1);
				targets.add(target.startsWith("topic:") ? new ActiveMQTopic(targetName) : new ActiveMQQueue(targetName));
			}
			composite.setForwardTo(targets);
			composite.setForwardOnly(false);
			bridges.add(composite);
		}
		if (!users.isEmpty()) {
			SimpleAuthenticationPlugin authentication = new SimpleAuthenticationPlugin();
			authentication.setUserPasswords(users);
			authentication.setUserGroups(new HashMap<>());
			authentication.setAnonymousAccessAllowed(false);
			broker.setPlugins(new BrokerPlugin[] { authentication });
		}
		VirtualDestinationInterceptor interceptor = new VirtualDestinationInterceptor();
		interceptor.setVirtualDestinations(bridges.toArray(new VirtualDestination[0]));
		broker.setDestinationInterceptors(new DestinationInterceptor[] { interceptor });

		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		AppServer.LoopbackSocketFactory loopback = new AppServer.LoopbackSocketFactory();
		LocateRegistry.createRegistry(port + 1, null, loopback);
		ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(TibjmsAdmin.SERVER_NAME));
		JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://127.0.0.1:" + (port + 1)
				+ "/jndi/rmi://127.0.0.1:" + (port + 1) + "/jmxrmi"),
				Map.of(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback, JMXConnectorServer.AUTHENTICATOR, login()),
				ManagementFactory.getPlatformMBeanServer()).start();
		System.out.println("EMS server stand-in " + name + " on tcp://localhost:" + port + ", management on port " + (port + 1));
		broker.start();
		broker.waitUntilStarted();
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				rates();
			}
		}, 0, 1000);
		System.out.println(name + " is active");
	}

	/** Lets in any login when no users are configured, else only a configured user's password. */
	private JMXAuthenticator login() {
		return credentials -> {
			String[] login = (String[]) credentials;
			if (!users.isEmpty() && !(users.containsKey(login[0]) && Objects.equals(users.get(login[0]), login[1]))) {
				throw new SecurityException("invalid name or password");
			}
			return new Subject(true, Set.of(new JMXPrincipal(String.valueOf(login[0]))), Set.of(), Set.of());
		};
	}

	private static List<String> list(String value, String separator) {
		List<String> items = new ArrayList<>();
		for (String item : (value == null ? "" : value).split(separator)) {
			if (item.trim().length() > 0) {
				items.add(item.trim());
			}
		}
		return items;
	}

	private RegionBroker region() {
		return (RegionBroker) broker.getRegionBroker();
	}

	/** The broker's own destinations, leaving out its internal ActiveMQ.* ones. */
	private List<Destination> destinations(boolean topics) {
		List<Destination> found = new ArrayList<>();
		for (Destination destination : region().getDestinationMap().values()) {
			ActiveMQDestination name = destination.getActiveMQDestination();
			if (name.isTopic() == topics && !name.isTemporary() && !name.getPhysicalName().startsWith("ActiveMQ.")) {
				found.add(destination);
			}
		}
		return found;
	}

	private Collection<DurableTopicSubscription> durableSubscriptions() {
		return ((TopicRegion) region().getTopicRegion()).getDurableSubscriptions().values();
	}

	/** In and out messages and bytes of a destination since the server started. */
	private static long[] totals(Destination destination) {
		DestinationStatistics statistics = destination.getDestinationStatistics();
		long averageSize = (long) statistics.getMessageSize().getAverageSize();
		long in = statistics.getEnqueues().getCount();
		long out = statistics.getDequeues().getCount();
		return new long[] { in, out, in * averageSize, out * averageSize };
	}

	/** Each second: the rates of every destination, and of the server, over that second. */
	private synchronized void rates() {
		long now = System.currentTimeMillis();
		long[] server = new long[4];
		List<Destination> all = destinations(false);
		all.addAll(destinations(true));
		for (Destination destination : all) {
			long[] totals = totals(destination);
			rate(destination.getActiveMQDestination().getQualifiedName(), now, totals);
			for (int i = 0; i < server.length; i++) {
				server[i] += totals[i];
			}
		}
		rate("server", now, server);
	}

	private void rate(String key, long now, long[] totals) {
		long[] previous = previousTotals.put(key, new long[] { now, totals[0], totals[1], totals[2], totals[3] });
		if (previous != null && now > previous[0]) {
			long[] rate = new long[totals.length];
			for (int i = 0; i < rate.length; i++) {
				rate[i] = (totals[i] - previous[i + 1]) * 1000 / (now - previous[0]);
			}
			rates.put(key, rate);
		}
	}

	/** Traffic in and out: totals, and the rates over the server's last second. */
	private synchronized StatData[] traffic(String key, long[] totals) {
		long[] rate = rates.getOrDefault(key, new long[4]);
		return new StatData[] { new StatData(rate[2], rate[0], totals[2], totals[0]), new StatData(rate[3], rate[1], totals[3], totals[1]) };
	}

	/** The own sizes of a queue's pending messages. */
	private static long pendingSize(Destination queue) {
		while (queue instanceof DestinationFilter) {
			queue = ((DestinationFilter) queue).getNext();
		}
		return ((Queue) queue).getPendingMessageSize();
	}

	private Map<String, Object> destinationValues(Destination destination, int consumers, long pendingMessages, long pendingSize) {
		StatData[] traffic = traffic(destination.getActiveMQDestination().getQualifiedName(), totals(destination));
		Map<String, Object> values = new HashMap<>();
		values.put("name", destination.getName());
		values.put("consumerCount", consumers);
		values.put("pendingMessageCount", pendingMessages);
		values.put("pendingMessageSize", pendingSize);
		// maxBytes and maxMsgs are always 0 in this stub, whatever the configuration says, whereas
		// a TIBCO EMS server reports the limits set on each destination.
		values.put("maxBytes", 0L);
		values.put("maxMsgs", 0L);
		values.put("inbound", traffic[0]);
		values.put("outbound", traffic[1]);
		// In this stub, global is true for every destination as soon as any route is configured;
		// in TIBCO EMS it is a property set on each destination.
		values.put("global", !routeUrls.isEmpty());
		values.put("static", Arrays.asList(broker.getDestinations()).contains(destination.getActiveMQDestination()));
		// Import and export transports are always empty here, while TIBCO EMS lists those
		// configured for the destination.
		values.put("importTransports", new String[0]);
		values.put("exportTransports", new String[0]);
		return values;
	}

	public QueueInfo[] getQueues() {
		List<QueueInfo> queues = new ArrayList<>();
		for (Destination queue : destinations(false)) {
			DestinationStatistics statistics = queue.getDestinationStatistics();
			Map<String, Object> values = destinationValues(queue, queue.getConsumers().size(), statistics.getMessages().getCount(),
					pendingSize(queue));
			values.put("deliveredMessageCount", statistics.getInflight().getCount());
			values.put("inTransitMessageCount", statistics.getForwards().getCount());
			values.put("routeConnected", routesConnected());
			// maxRedelivery is fixed at 0 in this stub instead of the queue's configured value as
			// in TIBCO EMS.
			values.put("maxRedelivery", 0);
			queues.add(new QueueInfo(values));
		}
		return queues.toArray(new QueueInfo[0]);
	}

	public TopicInfo[] getTopics() {
		List<TopicInfo> topics = new ArrayList<>();
		for (Destination topic : destinations(true)) {
			long pending = 0;
			long pendingSize = 0;
			int durables = 0;
			int activeDurables = 0;
			for (DurableTopicSubscription durable : durableSubscriptions()) {
				if (durable.getConsumerInfo().getDestination().equals(topic.getActiveMQDestination())) {
					durables++;
					activeDurables += durable.isActive() ? 1 : 0;
					pending += durable.getPendingQueueSize();
					pendingSize += durable.getPendingMessageSize();
				}
			}
			int consumers = 0;
			for (Subscription consumer : topic.getConsumers()) {
				consumers += consumer instanceof DurableTopicSubscription ? 0 : 1;
			}
			Map<String, Object> values = destinationValues(topic, consumers + activeDurables, pending, pendingSize);
			values.put("durableCount", durables);
			values.put("activeDurableCount", activeDurables);
			values.put("subscriberCount", consumers + durables);
			topics.add(new TopicInfo(values));
		}
		return topics.toArray(new TopicInfo[0]);
	}

	public ConnectionInfo[] getConnections() throws Exception {
		List<ConnectionInfo> connections = new ArrayList<>();
		for (ConnectionState state : region().getConnectionStates().values()) {
			org.apache.activemq.command.ConnectionInfo info = state.getInfo();
			Map<String, Object> values = new HashMap<>();
			URI address = new URI(info.getClientIp() == null ? "vm://localhost" : info.getClientIp());
			values.put("id", (long) Math.max(address.getPort(), 0));
			values.put("host", address.getHost());
			values.put("userName", info.getUserName());
			values.put("type", "J");
			values.put("clientID", info.getClientId());
			values.put("ft", info.isFaultTolerant());
			// The version reported is the ActiveMQ client library's, not an EMS version as a TIBCO
			// EMS server would give.
			values.put("versionInfo", new VersionInfo(ActiveMQConnectionMetaData.PROVIDER_VERSION));
			long started = System.currentTimeMillis();
			for (Connection client : region().getClients()) {
				if (client.getRemoteAddress().equals(info.getClientIp())) {
					started = ((TransportConnection) client).getConnectedTimestamp();
					values.put("started", client.isActive());
				}
			}
			values.put("startTime", started);
			values.put("upTime", System.currentTimeMillis() - started);
			int sessions = 0;
			int consumers = 0;
			int producers = 0;
			for (SessionState session : state.getSessionStates()) {
				if (session.getInfo().getSessionId().getValue() >= 0) {
					sessions++;
					consumers += session.getConsumerStates().size();
					producers += session.getProducerStates().size();
				}
			}
			values.put("sessionCount", sessions);
			values.put("consumerCount", consumers);
			values.put("producerCount", producers);
			connections.add(new ConnectionInfo(values));
		}
		return connections.toArray(new ConnectionInfo[0]);
	}

	public DurableInfo[] getDurables() {
		List<DurableInfo> durables = new ArrayList<>();
		for (DurableTopicSubscription durable : durableSubscriptions()) {
			Map<String, Object> values = new HashMap<>();
			values.put("durableName", durable.getSubscriptionKey().getSubscriptionName());
			values.put("topicName", durable.getConsumerInfo().getDestination().getPhysicalName());
			values.put("userName", durable.getContext() == null ? null : durable.getContext().getUserName());
			values.put("clientID", durable.getSubscriptionKey().getClientId());
			values.put("active", durable.isActive());
			values.put("pendingMessageCount", (long) durable.getPendingQueueSize());
			values.put("pendingMessageSize", durable.getPendingMessageSize());
			values.put("consumerID", durable.getConsumerInfo().getConsumerId().getValue());
			values.put("noLocal", durable.getConsumerInfo().isNoLocal());
			durables.add(new DurableInfo(values));
		}
		return durables.toArray(new DurableInfo[0]);
	}

	private boolean routesConnected() {
		for (NetworkConnector route : broker.getNetworkConnectors()) {
			if (!route.activeBridges().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public RouteInfo[] getRoutes() {
		List<RouteInfo> routes = new ArrayList<>();
		for (NetworkConnector route : broker.getNetworkConnectors()) {
			routes.add(new RouteInfo(route.getName(), !route.activeBridges().isEmpty(), routeUrls.get(route.getName())));
		}
		return routes.toArray(new RouteInfo[0]);
	}

	public BridgeInfo[] getBridges() {
		List<BridgeInfo> found = new ArrayList<>();
		for (CompositeDestination bridge : bridges) {
			List<BridgeTarget> targets = new ArrayList<>();
			for (Object target : bridge.getForwardTo()) {
				targets.add(new BridgeTarget(((ActiveMQDestination) target).isQueue() ? 1 : 2));
			}
			found.add(new BridgeInfo(bridge.getName(), bridge instanceof CompositeQueue ? 1 : 2, targets.toArray(new BridgeTarget[0])));
		}
		return found.toArray(new BridgeInfo[0]);
	}

	public ConsumerInfo[] getConsumersStatistics() {
		List<ConsumerInfo> consumers = new ArrayList<>();
		for (Destination destination : region().getDestinationMap().values()) {
			for (Subscription consumer : destination.getConsumers()) {
				ActiveMQDestination name = consumer.getConsumerInfo().getDestination();
				consumers.add(new ConsumerInfo(name.isQueue() ? 1 : 2, name.getPhysicalName(), consumer.getConsumerInfo().getSubscriptionName()));
			}
		}
		return consumers.toArray(new ConsumerInfo[0]);
	}

	public ServerInfo getInfo() throws Exception {
		Map<String, Object> values = new HashMap<>();
		values.put("serverName", broker.getBrokerName());
		boolean active = broker.isStarted() && !broker.isSlave();
		values.put("state", active ? ACTIVE : STANDBY);
		values.put("versionInfo", new VersionInfo(ActiveMQConnectionMetaData.PROVIDER_VERSION));
		values.put("upTime", broker.getUptimeMillis());
		values.put("startTime", System.currentTimeMillis() - broker.getUptimeMillis());
		if (!active) {
			return new ServerInfo(values);
		}
		long pendingMessages = 0;
		long pendingSize = 0;
		List<Destination> queues = destinations(false);
		List<Destination> topics = destinations(true);
		for (Destination queue : queues) {
			pendingMessages += queue.getDestinationStatistics().getMessages().getCount();
			pendingSize += pendingSize(queue);
		}
		for (DurableTopicSubscription durable : durableSubscriptions()) {
			pendingMessages += durable.getPendingQueueSize();
			pendingSize += durable.getPendingMessageSize();
		}
		StatData[] traffic = traffic("server", new long[4]);
		values.put("maxConnections", ((TcpTransportServer) broker.getTransportConnectors().get(0).getServer()).getMaximumConnections());
		values.put("topicCount", topics.size());
		values.put("queueCount", queues.size());
		values.put("durableCount", durableSubscriptions().size());
		values.put("connectionCount", region().getClients().length);
		values.put("pendingMessageCount", pendingMessages);
		values.put("pendingMessageSize", pendingSize);
		values.put("syncDBSize", broker.getPersistenceAdapter().size());
		values.put("asyncDBSize", broker.getSystemUsage().getTempUsage().getUsage());
		values.put("inboundBytesRate", traffic[0].getByteRate());
		values.put("outboundBytesRate", traffic[1].getByteRate());
		values.put("inboundMessageRate", traffic[0].getMessageRate());
		values.put("outboundMessageRate", traffic[1].getMessageRate());
		values.put("maxMsgMemory", broker.getSystemUsage().getMemoryUsage().getLimit());
		values.put("msgMem", broker.getSystemUsage().getMemoryUsage().getUsage());
		return new ServerInfo(values);
	}
}
