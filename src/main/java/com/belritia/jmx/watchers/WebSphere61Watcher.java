package com.belritia.jmx.watchers;

import com.ibm.websphere.management.AdminClient;
import com.belritia.geneos.probe.log.LogModule;
import com.belritia.geneos.probe.log.ProbeLogger;
import com.belritia.jmx.commons.DataView;
import com.belritia.jmx.connection.JMXConnectionInfo;
import com.belritia.jmx.connection.ServiceLocator;
import com.belritia.jmx.connection.WebSphereConnectionInfo;
import com.belritia.jmx.connection.WebSphereConnectionProxy;
import com.belritia.jmx.formatter.DataFormatter;

/**
 * This class extends {@link AbstractWatcher}. It handles the connection to
 * WebSphere server.
 */
public class WebSphere61Watcher extends AbstractWatcher
{

	/** Jar missing message. */
	public static final String MISSING_JAR = "Please ensure that websphere.jar is in the current working directory.";

	/** Xml parser definition in jar missing message. */
	public static final String MISSING_PARSER_DEFINITION_IN_JAR = "Please ensure that websphere.jar contains "
	        + "the correct xml parser classname definition. Please refer to Geneos reference guide for details.";

	/** Invalid host message. */
	public static final String HOST_ERROR = "Please ensure that host name is correct and host machine is running.";

	/** Connection refused message. */
	public static final String CONNECTION_REFUSED = "Connection refused. Please ensure that WebSphere is "
	        + "running and the port is correct.";

	/** Invalid connector type message. */
	public static final String INVALID_CONNECTOR_TYPE = "Invalid connector type. Valid connectors are SOAP and RMI.";

	/** JMX connection info details including derived values. */
	private JMXConnectionInfo connInfo;

	/**
	 * Constructor for WebSphereConnector.
	 * 
	 * @param dv
	 *            the data view
	 * @param formatter
	 *            the data formatter
	 */
	public WebSphere61Watcher(DataView dv, DataFormatter formatter)
	{
		super(dv, formatter);
		connInfo = new WebSphereConnectionInfo(dv.getConnectionInfo());
	}

	protected boolean tryToConnect()
	{
		boolean connected = false;

		try
		{
			// Invalid details fail without contacting the server and report connInfo's own
			// message.
			if (!connInfo.isValid())
			{
				this.setErrorReason(connInfo.getErrorMessage());
			}
			else
			{
				ServiceLocator locator = ServiceLocator.getInstance();
				AdminClient client = locator.getWebSphereMBeanServerConnection(connInfo);
				
				addProxyToMap(new WebSphereConnectionProxy(client, connInfo.getTimeout()));

				connected = true;
			}
		}
		catch (Throwable ex)
		{
		    // Throwable is caught rather than Exception, so class loading errors also reach
		    // handleException.
		    ProbeLogger.logError(LogModule.JMX_WEBSPHERE, ex);

			this.setErrorReason(handleException(ex));
		}

		return connected;
	}
	
	/**
	 * Handles the exception, and returns the appropriate error message. 
	 * This error message will be logged inside the DataView message.
	 * 
	 * @param ex the Exception
	 * @return the error message to be displayed.
	 */
	String handleException(Throwable ex)
	{		
		// Messages are matched on the deepest cause's toString when there is a cause, otherwise on
		// ex itself. Anything unmatched falls back to ex.getMessage(), which may be null.
		String errMsg = null;

		Throwable cause = ex.getCause();

		if (cause != null)
		{
			/*
			 * Set cause to the deepest cause.
			 */

			Throwable nestedCause = cause.getCause();

			while (nestedCause != null)
			{
				cause = nestedCause;
				nestedCause = cause.getCause();
			}

			String strCause = cause.toString();

			// Slash-separated, matching the internal class name form used in class loading errors.
			if (strCause.indexOf("com/ibm/websphere/management/AdminClientFactory") != -1)
			{
				errMsg = MISSING_JAR;
			}
			else if (strCause.indexOf("org.w3c.dom.ls.DocumentLS") != -1)
			{
				errMsg = MISSING_PARSER_DEFINITION_IN_JAR;
			}
			else if (strCause.indexOf("java.net.UnknownHostException") != -1
			        || strCause.indexOf("java.net.NoRouteToHostException: No route to host") != -1)
			{
				errMsg = HOST_ERROR;
			}
			else if (strCause.indexOf("java.net.ConnectException:") != -1)
			{
				errMsg = CONNECTION_REFUSED;
			}
		}
		else
		{
			// Without a cause, only the missing jar and the invalid connector type are recognised.
			String strException = ex.toString();

			if (strException.indexOf("com/ibm/websphere/management/AdminClientFactory") != -1)
			{
				errMsg = MISSING_JAR;
			}
			else if (strException.indexOf("com.ibm.websphere.management.exception.InvalidAdminClientTypeException") != -1)
			{
				errMsg = INVALID_CONNECTOR_TYPE;
			}
		}
		
		if (errMsg == null)
			errMsg = ex.getMessage();

		return errMsg;
	}

	/**
	 * This is the same text handleException returns for a ConnectException cause.
	 */
	protected String getConnectionRefusedErrMsg()
	{
		return CONNECTION_REFUSED;
	}
}
