/*
 * Opens a JMX connection to a generic Java VM using the data view's connection properties and
 * registers it as a connection proxy. tryToConnect takes one of three routes: HOST and PORT, a
 * local JMXID, or a SERVICEURL. It splits jmxmp service URLs into parts and passes them to the
 * same factory call that the host-and-port route uses. Any failure is logged, turned into a
 * user-facing reason through setErrorReason, and reported as false instead of being thrown.
 */
package com.belritia.jmx.watchers;

import com.belritia.geneos.probe.log.LogModule;
import com.belritia.geneos.probe.log.ProbeLogger;
import com.belritia.jmx.commons.DataView;
import com.belritia.jmx.commons.JmxUtils;
import com.belritia.jmx.connection.ConnectionInfo;
import com.belritia.jmx.connection.GenericConnectionProxy;
import com.belritia.jmx.connection.secured.JMXConnectionFactory;
import com.belritia.jmx.diagnostics.LocalDiagnostics;
import com.belritia.jmx.formatter.DataFormatter;
import com.belritia.utilities.DebugSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;

public class JavaVMWatcher extends AbstractWatcher
{

	public JavaVMWatcher(DataView dv, DataFormatter formatter)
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
		try
		{
            final DebugSettings dbg = getDataView().getDebugSettings();
		    
			final ConnectionInfo dcnxInfo = getDataView().getConnectionInfo();

			final Properties props = dcnxInfo.getProperties();
			
			// An empty TIMEOUT keeps the 10000 ms default; a non-numeric value throws
			// NumberFormatException, which the general catch reports.
			String timeOutStr = JmxUtils.getProperty(props, "TIMEOUT");

			long timeout = 10000L;
			if (!timeOutStr.equals(""))
				timeout = Long.parseLong(timeOutStr);

			// extract users + password
			String user = (String) props.get("USERNAME");
			String password = (String) props.get("PASSWORD");

			// Missing credentials become empty strings, so the connection calls below never
			// receive null.
			if (user == null)
				user = "";

			if (password == null)
				password = "";

			// look for URL parameter
			final String jmxUrl = dcnxInfo
			        .lookUp("SERVICEURL"), hostname = dcnxInfo
			        .lookUp("HOST"), port = dcnxInfo
			        .lookUp("PORT");

			final Map env = new HashMap();

			final JMXConnector conn;
			final JMXServiceURL url;

			// HOST and PORT together take priority over SERVICEURL and JMXID; a non-numeric PORT
			// fails in parseInt and is reported by the general catch.
			if ((hostname != null) && (port != null))
			// host and port set
			{
				int portNumber = Integer.parseInt(port);
				String urlpath = dcnxInfo.lookUp("URLPATH");
				// URLPATH defaults to /jmxrmi; a value such as jmxrmi becomes /jmxrmi, while one
				// starting with / or ; is kept as given.
				if (urlpath == null)
				{
					urlpath = "/jmxrmi";
				}
				else if (!urlpath.startsWith("/")
				        && urlpath.startsWith(";") == false)
				{
					// urlpath does not start with "/" or ";" so add "/" to it
					urlpath = "/" + urlpath;
				}
				String protocol = dcnxInfo.lookUp("PROTOCOL");
				if (protocol == null)
				{
					protocol = "rmi:///jndi/rmi";
				}
				// The factory receives protocol, host, port, path and credentials separately, so
				// no service URL string is built on this route.
				conn = JMXConnectionFactory.getJMXConnection(timeout, protocol,
				        hostname, portNumber, urlpath, user, password);

			}
			else if (jmxUrl == null)
			{
				// With neither host and port nor SERVICEURL, a JMXID is required; the service URL
				// comes from local diagnostics, and env carries no credentials on this route.
				String jmxID = dcnxInfo.lookUp("JMXID");
				if (jmxID == null)
				{
					throw new IllegalArgumentException(
					        "Error - No parameter called jmxID was found in connection details");
				}
				url = LocalDiagnostics.getServiceURL(jmxID, getDataView()
				        .getDebugSettings().has("LOCAL-APPLICATION"));
				conn = JMXConnectionFactory.createJMXconnector(
				        url, timeout, env);
			}
			else
			{
				// serviceURL used

				if (jmxUrl.indexOf("jmxmp") >= 0)
				// jmxmp has special Url handling
				{
					// service:jmx:jmxmp://host:port/bla?bla=bla&bl=bla
					String[] urlStr = jmxUrl.split(":");
					if (urlStr.length < 6)
					{
						String protocol = urlStr[2];
						String host = urlStr[3].substring(2);
						String portStr = urlStr[4].split("/")[0];
						String path = "/" + urlStr[4].split("/")[1];
						conn = JMXConnectionFactory
						        .getJMXConnection(timeout, protocol, host, Integer
						                .parseInt(portStr), path, user, password);

					}
					else
					{

						// With six or more parts, host and port are read one part later; on either
						// route, a port segment with no / fails at index 1 and is reported by the
						// general catch.
						String protocol = urlStr[2];
						String host = urlStr[4].substring(2);
						String portStr = urlStr[5].split("/")[0];
						String path = "/" + urlStr[5].split("/")[1];
						conn = JMXConnectionFactory
						        .getJMXConnection(timeout, protocol, host, Integer
						                .parseInt(portStr), path, user, password);

					}

				}
				else
				{

					// Other service URLs are parsed by JMXServiceURL, and the credentials travel
					// in env as a user and password array under JMXConnector.CREDENTIALS.
					url = new JMXServiceURL(jmxUrl);

					env.put(JMXConnector.CREDENTIALS, new String[]
					{
					        user, password });
					conn = JMXConnectionFactory.createJMXconnector(url, timeout,
					        env);
				}
			}

			// A null connector or server connection is turned into an exception so that the catch
			// below records this advice as the error reason.
			if (conn == null)
			{
				throw new RuntimeException(
				        "Check application is running. Try larger timeout period if running.");
			}
			
			MBeanServerConnection cnx = getMBeanServerConnection(conn);
			if (cnx == null)
			{
				throw new RuntimeException(
				        "Check application is running. Try larger timeout period if running.");
			}

			// The proxy wraps the connector with the timeout and debug settings; addProxyToMap
			// registers it with the watcher.
			GenericConnectionProxy connectionProxy = new GenericConnectionProxy(
			        conn, timeout, dbg);

			addProxyToMap(connectionProxy);
			
			return true;
		}
		catch (SecurityException e)
		{
			// Caught ahead of the general handler, a SecurityException gets a reason that uses its
			// cause's message when there is a cause, prefixed with ". Reason: ".
			ProbeLogger.logError(LogModule.JMX, e);
			Throwable ex = e.getCause();
			
			String msg = ex != null ? ex.getMessage() : e.getMessage();
			
			setErrorReason(". Reason: " + msg); 
			return false;

		}
		catch (Exception e)
		{
			ProbeLogger.logError(LogModule.JMX, e);

			// The displayed message comes from the exception itself and falls back to its direct
			// cause.
			String connectionErrMsg = e.getMessage();
			if (connectionErrMsg == null)
			{
				Throwable cause = e.getCause();
				if (cause != null)
				{
					connectionErrMsg = cause.getMessage();
				}
			}

			// rootMessage ends as the message of the deepest cause in the chain, or as empty when
			// that message is null or there is no cause.
			Throwable rootCause = e.getCause();
			String rootMessage = null;
			while (rootCause != null)
			{
				rootMessage = rootCause.getMessage();
				rootCause = rootCause.getCause();
			}

			if (rootMessage == null)
			{
				rootMessage = "";
			}

			final String defaultMessage = "Check application is running. Try larger timeout period if running.";
			if (connectionErrMsg == null)
			{
				connectionErrMsg = defaultMessage;
			}
			// Key-store problems are recognised by a connection abort in the message or a
			// certificate_unknown alert in the root cause, and trust-store problems by a signature
			// or certification-path failure. Otherwise known file and password errors are mapped,
			// and any other message is kept as it is.
			final String key = "Software caused connection abort: recv failed";
			if ((connectionErrMsg.indexOf(key) == -1)
			        && (rootMessage.indexOf("Received fatal alert: certificate_unknown") == -1))
			{// signature does not match
				if ((rootMessage.indexOf("Signature does not match.") == -1)
				        && (rootMessage
				                .indexOf("unable to find valid certification path to requested target") == -1))
				{
					if (connectionErrMsg.indexOf("(No such file or directory)") != -1)
					{
						connectionErrMsg = "FAIL: Keystore file does not exist.";
					}
					else if (connectionErrMsg
					        .indexOf("the trustAnchors parameter must be non-empty") != -1)
					{
						connectionErrMsg = "FAIL: Truststore file does not exist.";
					}
					else if (rootMessage
					        .indexOf("store file does not exist:") != -1)
					{
						connectionErrMsg = "FAIL: Keystore/Truststore file does not exist.";
					}
					else if (rootMessage.indexOf("Password verification failed") != -1
					        || rootMessage.indexOf("store was tampered with, or password was incorrect") != -1)
					{
						connectionErrMsg = "FAIL: Please check your key/trust store password.";
					}
				}
				else
				{
					connectionErrMsg = "FAIL: Please check your trust store value";
				}
			}
			else
			{
				// key problem
				connectionErrMsg = "FAIL: Please check your key store value";
			}
			setErrorReason(connectionErrMsg);

			return false;
		}
	}
	
   /**
    * Any IOException from the connector reaches tryToConnect's general catch.
    */
   private MBeanServerConnection getMBeanServerConnection(JMXConnector conn) throws IOException
   {
      return conn.getMBeanServerConnection();
   }

}
