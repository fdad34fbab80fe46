// Stand-in for the WebLogic client's JNDI factory: a t3 or t3s provider URL is read as the RMI
// registry at the same host and port, served by the JDK's own JNDI, and names bound to a JMX
// connector there are handed back as an MBeanHome.
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import weblogic.management.MBeanHomeFactory;

public class WLInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable environment) throws NamingException {
		Hashtable env = new Hashtable(environment);
		String url = (String) env.get(Context.PROVIDER_URL);
		if (url != null) {
			env.put(Context.PROVIDER_URL, url.replaceFirst("^[tT]3[sS]?://", "rmi://"));
		}
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
		env.put(Context.OBJECT_FACTORIES, MBeanHomeFactory.class.getName());
		return new InitialContext(env);
	}
}
