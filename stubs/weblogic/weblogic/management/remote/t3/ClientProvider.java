// Stand-in for the WebLogic client's JMX provider of service:jmx:t3 URLs: the JNDI name after
// /jndi/ is looked up in the RMI registry at the same host and port through the JDK's RMI
// connector, which logs in with the JNDI principal and credentials.
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;
import javax.naming.Context;

public class ClientProvider implements JMXConnectorProvider {

	public JMXConnector newJMXConnector(JMXServiceURL url, Map environment) throws IOException {
		String name = url.getURLPath().replaceFirst("^/jndi/", "");
		return new RMIConnector(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort()
				+ "/" + name), credentials(environment));
	}

	/** The environment with the JNDI principal and credentials as the JMX connector's credentials. */
	public static Map credentials(Map environment) {
		Map env = new HashMap();
		if (environment != null) {
			env.putAll(environment);
			if (environment.get(Context.SECURITY_PRINCIPAL) != null) {
				env.put(JMXConnector.CREDENTIALS, new String[] { (String) environment.get(Context.SECURITY_PRINCIPAL),
						(String) environment.get(Context.SECURITY_CREDENTIALS) });
			}
		}
		return env;
	}
}
