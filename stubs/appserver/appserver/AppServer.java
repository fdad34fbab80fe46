// Stand-in for a WebLogic or WebSphere application server (neither can be had here), also used as
// the plain target JVM with JMX remote: it serves this JVM's platform MBeans through the JDK's RMI
// connector, on loopback only, at the port given as -Dappserver.port (default 7001), under the
// names its clients look up there: jmxrmi (Generic JVMs and the WebSphere AdminClient stand-in),
// weblogic.management.mbeanservers.runtime and .domainruntime (t3 JMX URLs), and
// weblogic.management.home.localhome (the MBeanHome JNDI lookup). With -Dappserver.user and
// -Dappserver.password set, a connection must give those credentials.
package appserver;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public class AppServer {
	private static final String[] NAMES = { "jmxrmi", "weblogic.management.mbeanservers.runtime",
			"weblogic.management.mbeanservers.domainruntime", "weblogic.management.home.localhome" };

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("appserver.port", 7001);
		final String user = System.getProperty("appserver.user");
		final String password = System.getProperty("appserver.password");
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");

		RMIServerSocketFactory loopback = new LoopbackSocketFactory();
		LocateRegistry.createRegistry(port, null, loopback);
		Map env = new HashMap();
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
		if (user != null) {
			env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
				if (!Arrays.equals(new Object[] { user, password }, (Object[]) credentials)) {
					throw new SecurityException("Invalid user or password");
				}
				return new Subject(true, Set.of(new JMXPrincipal(user)), Set.of(), Set.of());
			});
		}
		for (String name : NAMES) {
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://127.0.0.1:" + port + "/jndi/rmi://127.0.0.1:" + port + "/" + name);
			JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, env,
					ManagementFactory.getPlatformMBeanServer());
			server.start();
			System.out.println("Serving " + server.getAddress());
		}
		Thread.currentThread().join();
	}

	/**
	 * Listens on loopback only; equal instances let the registry and the connectors share the port.
	 */
	public static class LoopbackSocketFactory implements RMIServerSocketFactory {
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}

		public boolean equals(Object other) {
			return other instanceof LoopbackSocketFactory;
		}

		public int hashCode() {
			return LoopbackSocketFactory.class.hashCode();
		}
	}
}
