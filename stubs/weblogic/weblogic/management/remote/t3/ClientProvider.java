// Stand-in for the WebLogic client's JMX provider of service:jmx:t3 URLs: the JNDI name after
// /jndi/ is looked up in the RMI registry at the same host and port through the JDK's RMI
// connector.
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;

public class ClientProvider implements JMXConnectorProvider {

	public JMXConnector newJMXConnector(JMXServiceURL url, Map environment) throws IOException {
		String name = url.getURLPath().replaceFirst("^/jndi/", "");
		return new RMIConnector(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort()
				+ "/" + name), environment);
	}
}
