/*
 * Connects to a WebLogic 8.1 server through its JNDI environment and registers the resulting MBean
 * server as a connection proxy. tryToConnect builds an Environment from the connection properties
 * and adds client certificates for t3s URLs. It then looks up the MBean home on a separate thread
 * and waits at most two seconds for it. Lookup failures set the error reason from inside that
 * thread; other failures are only logged at debug level, and every failure makes tryToConnect
 * return false.
 */
package com.belritia.jmx.watchers;

import com.belritia.geneos.probe.log.LogModule;
import com.belritia.geneos.probe.log.LogSetting;
import com.belritia.geneos.probe.log.ProbeLogger;
import com.belritia.jmx.commons.DataView;
import com.belritia.jmx.commons.JmxUtils;
import com.belritia.jmx.connection.ConnectionInfo;
import com.belritia.jmx.connection.WebLogicConnectionProxy;
import com.belritia.jmx.formatter.DataFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.naming.Context;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.security.PEMInputStream;

/**
 * This class handles connection to WebLogic 8.1 server.
 */

public class WebLogic81Watcher extends AbstractWatcher
{

	/**
	 * Constructor for WebLogicConnector.
	 * 
	 * @param dv
	 *            the data view
	 * @param formatter
	 *            the data formatter
	 */
	public WebLogic81Watcher(DataView dv, DataFormatter formatter)
	{
		super(dv, formatter);
	}

	/**
	 * This method attempts to connect to server and populate cache with
	 * connector.
	 * 
	 * @return true if connection is successful, otherwise return false
	 */
	protected boolean tryToConnect()
	{
		boolean connected = false;

		try
		{
			ConnectionInfo dcnxInfo = getDataView().getConnectionInfo();

			Properties props = dcnxInfo.getProperties();

			// An empty TIMEOUT keeps the 10000 ms default used by the proxy; a non-numeric value
			// throws and ends in the catch below with false.
			String timeOutStr = JmxUtils.getProperty(props, "TIMEOUT");

			long timeout = 10000L;
			if (!timeOutStr.equals(""))
				timeout = Long.parseLong(timeOutStr);

			// create environment and get MBeanHome
			Environment env = getEnvironment(dcnxInfo);

			MBeanHome home = getHome(env);

			// home is null when the lookup failed or did not finish within the wait in getHome.
			if (home != null)
			{
				MBeanServerConnection conn = home.getMBeanServer();
				addProxyToMap(new WebLogicConnectionProxy(conn, timeout));

				connected = true;
			}

		}
		catch (Exception e)
		{
			// Exceptions here are only logged; the error reason is whatever the lookup thread set,
			// if anything.
			connected = false;
            ProbeLogger.logDebug(LogSetting.CONNECTION, LogModule.JMX_WEBLOGIC, e);
		}

		return connected;
	}


    
	/**
	 * This method returns an Environment object for given connection details.
	 */
	private Environment getEnvironment(ConnectionInfo dcnxInfo)
	{
		Properties props = dcnxInfo.getProperties();

		// set request timeout to 1000 milliseconds by default
		Long requestWaitTimeout = new Long(1000);
		// The request waiting timeout is written into the properties object from getProperties
		// before the Environment is built from it.
		props.put("jmx.remote.x.request.waiting.timeout", requestWaitTimeout);

		Environment env = new Environment(props);
		// Property keys are the upper-cased JNDI names, such as JAVA.NAMING.PROVIDER.URL; a
		// missing provider URL or principal throws NullPointerException at toString, outside the
		// try, so tryToConnect catches it.
		Object provUrl = props.get("java.naming.provider.url".toUpperCase());
		Object user = props.get("java.naming.security.principal"
		        .toUpperCase());
		Object password = props.get("java.naming.security.credentials"
		        .toUpperCase());

		env.setProviderUrl(provUrl.toString());
		env.setSecurityPrincipal(user.toString());
		env.setSecurityCredentials(password);

		try
		{
			// if using T3S then set T3S properties
			if (provUrl.toString().toLowerCase().startsWith("t3s:"))
			{
				// Only t3s URLs, matched case-insensitively, get client certificates: the key and
				// certificate files are opened as PEM streams and passed key first, then
				// certificate.
				Object keyFile = props.get("sslclientcertificatekeyfile"
				        .toUpperCase());
				Object certFile = props.get("sslclientcertificatefile"
				        .toUpperCase());

				if (!((keyFile.toString().indexOf("\\") < 0) || (certFile
				        .toString().indexOf("\\") < 0)))
				{
					keyFile.toString().replaceAll("\\\\", "\\\\\\\\");
					certFile.toString().replaceAll("\\\\", "\\\\\\\\");
				}

				FileInputStream keyIn = new FileInputStream(new File(keyFile
				        .toString()));

				FileInputStream certIn = new FileInputStream(new File(certFile
				        .toString()));

				PEMInputStream key = new PEMInputStream(keyIn);
				PEMInputStream cert = new PEMInputStream(certIn);

				env.setSSLClientCertificate(new InputStream[]
				{
				        key, cert });
				// The client key password is set only when SSLCLIENTKEYPASSWORD is present.
				if (props.containsKey("sslclientkeypassword".toUpperCase()))
				{
					env.setSSLClientKeyPassword(props.get(
					        "sslclientkeypassword".toUpperCase()).toString());
				}

				// The WebLogic initial context factory is set only on this t3s route, after the
				// certificates; a missing file ends the block before this line is reached.
				env
				        .setInitialContextFactory("weblogic.jndi.WLInitialContextFactory");
			}
		}
		catch (Exception ex)
		{
            // A failure in the t3s setup is logged, and the environment is still returned with
            // whatever was set before the failure.
            ProbeLogger.logDebug(LogSetting.CONNECTION, LogModule.JMX_WEBLOGIC, ex);
		}

		// add request timeout if its applicable
		try
		{
			// setRequestTimeout(long) is found by reflection; when the Environment class lacks it,
			// the exception is ignored and the 3000 ms request timeout is not applied.
			Method setTimeout = env.getClass().getMethod("setRequestTimeout",
			        new Class[]
			        {
			        long.class });
			setTimeout.invoke(env, new Object[]
			{
			        new Long(3000) });
		}
		catch (Exception x)
		{
		}

		return env;
	}

	/**
	 * This method returns the MBeanHome object.
	 */
	private MBeanHome getHome(Environment env)
	{
		// The lookup runs on its own thread so that a slow naming call holds the caller no longer
		// than the 2000 ms join; an interrupt is ignored and the result is read anyway.
		ContextThread contextThread = new ContextThread(env);
		try
		{
			contextThread.start();
			contextThread.join(2000);
		}
		catch (InterruptedException e)
		{
		}

		// If the thread has not finished, home is still null here, which tryToConnect treats as a
		// failed connection; cleanUp then drops the thread's references.
		MBeanHome home = contextThread.getHome();
		contextThread.cleanUp();
		contextThread = null;

		return home;
	}

	/**
	 * Context thread class to find MBeanHome
	 */
	class ContextThread extends Thread
	{
		/**
		 * volatile so that the value written by the lookup thread is visible to the caller after
		 * join returns or times out.
		 */
		private volatile MBeanHome home;

		private Environment environment;

		ContextThread(Environment env)
		{
			this.environment = env;
		}

		/**
		 * This method overrides run() in Thread class. It looks up the MBeanHome.
		 */
		public void run()
		{
			try
			{
				Context context = environment.getInitialContext();
				home = (MBeanHome) context.lookup("weblogic.management.home.localhome");
				context.close();
			}
			catch (Exception e)
			{
				// The error reason prefers the direct cause's message. An UnknownHostException
				// gets an explanatory prefix, a ConnectException yields an empty reason, and the
				// reason is set on the enclosing watcher.
				Throwable cause = e.getCause();
				String msg = cause != null ? cause.getMessage() : e.getMessage();

				if (cause instanceof UnknownHostException)
				{
					msg = "Unknown host was specified: " + msg;
				}
				else if (cause instanceof ConnectException)
				{
					msg = "";
				}

				setErrorReason(msg);
                ProbeLogger.logDebug(LogSetting.CONNECTION, LogModule.JMX_WEBLOGIC, e);
			}
		}

		MBeanHome getHome()
		{
			return home;
		}

		/**
		 * Drops the home and environment references so the thread object no longer holds them
		 * after getHome has read the result.
		 */
		void cleanUp()
		{
			this.home = null;
			this.environment = null;
		}
	}
}
