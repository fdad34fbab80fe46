// Stand-in for the WebSphere client's AdminClientFactory: both connector types (SOAP, RMI) reach
// the server's MBeans through the JDK's JMX RMI connector at host:port, bound as jmxrmi.
package com.ibm.websphere.management;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import com.ibm.websphere.management.exception.ConnectorException;

public class AdminClientFactory {

	private AdminClientFactory() {
	}

	/**
	 * Of the properties, only host, port, username, password and type are read, and type only for
	 * the error message. Settings WebSphere's factory honors, such as its security and SSL
	 * properties, have no effect here.
	 */
	public static AdminClient createAdminClient(Properties properties) throws ConnectorException {
		Map env = new HashMap();
		String user = properties.getProperty("username");
		if (user != null) {
			env.put(JMXConnector.CREDENTIALS, new String[] { user, properties.getProperty("password", "") });
		}
		final MBeanServerConnection connection;
		try {
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + properties.getProperty("host") + ":"
					+ properties.getProperty("port") + "/jmxrmi");
			connection = JMXConnectorFactory.connect(url, env).getMBeanServerConnection();
		} catch (IOException | SecurityException e) {
			throw new ConnectorException("Could not connect with " + properties.getProperty("type") + " connector", e);
		}
		return new AdminClient() {
			public Set queryNames(ObjectName name, QueryExp query) throws ConnectorException {
				try {
					return connection.queryNames(name, query);
				} catch (IOException e) {
					throw new ConnectorException(e.getMessage(), e);
				}
			}

			public AttributeList getAttributes(ObjectName name, String[] attributes)
					throws javax.management.InstanceNotFoundException, javax.management.ReflectionException,
					ConnectorException {
				try {
					return connection.getAttributes(name, attributes);
				} catch (IOException e) {
					throw new ConnectorException(e.getMessage(), e);
				}
			}

			public Object getAttribute(ObjectName name, String attribute) throws javax.management.MBeanException,
					javax.management.AttributeNotFoundException, javax.management.InstanceNotFoundException,
					javax.management.ReflectionException, ConnectorException {
				try {
					return connection.getAttribute(name, attribute);
				} catch (IOException e) {
					throw new ConnectorException(e.getMessage(), e);
				}
			}

			public MBeanInfo getMBeanInfo(ObjectName name) throws javax.management.InstanceNotFoundException,
					javax.management.IntrospectionException, javax.management.ReflectionException,
					ConnectorException {
				try {
					return connection.getMBeanInfo(name);
				} catch (IOException e) {
					throw new ConnectorException(e.getMessage(), e);
				}
			}
		};
	}
}
