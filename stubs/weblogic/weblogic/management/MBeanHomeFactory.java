// Stand-in part of the WebLogic client: turns the JMX connector that the application-server
// stand-in binds as weblogic.management.home.localhome into an MBeanHome whose MBeanServer
// forwards each call to that connection, logged in with the JNDI principal and credentials.
package weblogic.management;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.remote.rmi.RMIConnector;
import javax.management.remote.rmi.RMIServer;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import weblogic.management.remote.t3.ClientProvider;

public class MBeanHomeFactory implements ObjectFactory {

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
		if (!(obj instanceof RMIServer)) {
			return null;
		}
		RMIConnector connector = new RMIConnector((RMIServer) obj, null);
		connector.connect(ClientProvider.credentials(environment));
		final MBeanServerConnection connection = connector.getMBeanServerConnection();
		final MBeanServer server = (MBeanServer) Proxy.newProxyInstance(MBeanServer.class.getClassLoader(),
				new Class[] { MBeanServer.class }, (proxy, method, args) -> {
					// Calls that exist only on MBeanServer, such as registerMBean, have no match
					// here and throw NoSuchMethodException.
					Method forward = MBeanServerConnection.class.getMethod(method.getName(), method.getParameterTypes());
					try {
						return forward.invoke(connection, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		return (MBeanHome) () -> server;
	}
}
