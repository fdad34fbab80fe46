/*
 * Checks that both connection proxies let InstanceNotFoundException through for an MBean that is
 * not registered. One proxy goes through a local RMI connector server, the other works on the
 * platform MBean server directly. It also checks that DescriptorTools rejects an array argument
 * containing an element that is not a number.
 */
package com.belritia.jmx.connection;

import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.HashMap;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import com.belritia.utilities.DebugSettings;

public class ConnectionProxyTest {

	private static final String[] NAMES = new String[] { "HeapMemoryUsage" };

	@Test
	public void anUnregisteredMBeanIsNotALostConnection() throws Exception {
		ObjectName missing = new ObjectName("java.lang:type=Missing");
		// The URL has no port, so the server chooses one; getAddress then gives the real URL to
		// connect to.
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://localhost"), null,
				ManagementFactory.getPlatformMBeanServer());
		server.start();
		GenericConnectionProxy generic = new GenericConnectionProxy(JMXConnectorFactory.connect(server.getAddress()), 5000,
				new DebugSettings(new HashMap()));
		WebLogicConnectionProxy weblogic = new WebLogicConnectionProxy(ManagementFactory.getPlatformMBeanServer(), 5000);
		try {
			try {
				generic.getAttributes(missing, NAMES);
				fail();
			} catch (InstanceNotFoundException e) {
			}
			try {
				weblogic.getAttribute(missing, NAMES[0]);
				fail();
			} catch (InstanceNotFoundException e) {
			}
		} finally {
			// Both proxies are cleaned up before the connector server stops.
			generic.cleanUp();
			weblogic.cleanUp();
			server.stop();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void anArrayArgumentThatDoesNotParseFailsItsConversion() {
		// The element x cannot become a Long, so the whole conversion throws.
		DescriptorTools.string2Type("Long[]", "1, x");
	}
}
