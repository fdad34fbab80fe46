// Stand-in for the WebLogic client's weblogic.jndi.Environment (WebLogic can't be had here): it
// collects the JNDI settings and opens the context through WLInitialContextFactory.
package weblogic.jndi;

import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Environment {
	private final Hashtable env;

	public Environment() {
		this(new Hashtable());
	}

	public Environment(Hashtable properties) {
		env = new Hashtable(properties);
		env.put(Context.INITIAL_CONTEXT_FACTORY, WLInitialContextFactory.class.getName());
	}

	public void setProviderUrl(String url) {
		env.put(Context.PROVIDER_URL, url);
	}

	public void setSecurityPrincipal(String principal) {
		env.put(Context.SECURITY_PRINCIPAL, principal);
	}

	public void setSecurityCredentials(Object credentials) {
		env.put(Context.SECURITY_CREDENTIALS, credentials);
	}

	public void setSSLClientCertificate(InputStream[] certificate) {
		env.put("weblogic.jndi.ssl.client.certificate", certificate);
	}

	public void setSSLClientKeyPassword(String password) {
		env.put("weblogic.jndi.ssl.client.key_password", password);
	}

	public void setInitialContextFactory(String factory) {
		env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
	}

	public void setRequestTimeout(long timeout) {
		env.put("weblogic.jndi.requestTimeout", Long.valueOf(timeout));
	}

	public Context getInitialContext() throws NamingException {
		return new InitialContext(env);
	}
}
