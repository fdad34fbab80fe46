package com.belritia.jmx.watchers;

import com.belritia.geneos.probe.log.LogModule;
import com.belritia.geneos.probe.log.LogSetting;
import com.belritia.geneos.probe.log.ProbeLogger;
import com.belritia.jmx.commons.DataView;
import com.belritia.jmx.connection.ConnectionInfo;
import com.belritia.jmx.connection.ConnectionProxy;
import com.belritia.jmx.connection.JMXConnectionInfo;
import com.belritia.jmx.connection.ServiceLocator;
import com.belritia.jmx.connection.WebLogicConnectionProxy;
import com.belritia.jmx.connection.WeblogicConnectionInfo;
import com.belritia.jmx.formatter.DataFormatter;

import javax.management.MBeanServerConnection;

/**
 * This class extends {@link AbstractWatcher}. It manages connection to WebLogic server
 * through the JMX api.
 */

public class WebLogicWatcher extends AbstractWatcher
{
	/** JMX connection info details including derived values. */
	private JMXConnectionInfo connInfo;
	
	/** Legacy connection info. */
	private ConnectionInfo legacyConnInfo = getDataView().getConnectionInfo();
	
	/** Cache key for this watcher. */
	private String cacheKey;

	/**
	 * Constructor for WebLogicConnector object.
	 * 
	 * @param dv
	 *            the data view
	 * @param formatter
	 *            the data formatter
	 */
	public WebLogicWatcher(DataView dv, DataFormatter formatter)
	{
		super(dv, formatter);
		connInfo = new WeblogicConnectionInfo(getDataView().getConnectionInfo());
		// The key is fixed here. Later attempts rebuild connInfo but keep this key.
		cacheKey = connInfo.getId();
	}

	/**
	 * This method atempts to reconnect to WebLogic server and updates cache if connection is
	 * successful. It returns either true or false respectively.
	 * 
	 * @return true if successfully reconnected to WebLogic, otherwise false.
	 */
	protected boolean tryToConnect()
	{
		boolean connected = false;

		try
		{
			// Rebuilt on every attempt, so handleDisconnect sees the connInfo of the latest try.
			connInfo = new WeblogicConnectionInfo(legacyConnInfo);
			MBeanServerConnection conn = ServiceLocator.getInstance().getMBeanServerConnection(connInfo);

			// A null connection caches nothing, and the attempt counts as failed.
			if (conn != null)
			{
				addProxyToMap(new WebLogicConnectionProxy(conn, connInfo.getTimeout()));
				connected = true;
			}
		}
		catch (Exception ex)
		{
			connected = false;
            ProbeLogger.logDebug(LogSetting.CONNECTION, LogModule.JMX_WEBLOGIC, ex);
		}

		return connected;
	}

	/**
	 * Gets the connection proxy, reconnecting if the data view is in error.
	 * @return the connection proxy.
	 */
	@Override
	protected ConnectionProxy getConnectionProxy()
	{
		// A cached proxy always goes through handleReconnect. Without one, a connect is tried only
		// while the view is in error, so the result may be null.
		String key = getCacheKey();
		
		if (hasProxyInMap(key))
		{
			handleReconnect();
		}
		else if (!getDataView().isErrorFree())
		{
			if (tryToConnect())
			{
				handleReconnect();
			}
			else
			{
				handleDisconnect("");
			}
		}

		return getProxyFromMap(key);
	}
	
	/**
	 * Handles connection exceptions (catches, logs, and records reason for
	 * connection failure)
	 * 
	 * @param reason
	 *            the reason for connection failure
	 */
	protected void handleDisconnect(String reason)
	{
		// The literal text "null", in any case, is treated as no reason.
		if (reason == null || reason.equalsIgnoreCase("null"))
		{
			reason = "";
		}

		setErrorReason(reason);
		
		StringBuffer message = new StringBuffer();

		// do not disconnect if service locator is still attempting to connect
		if (ServiceLocator.getInstance().hasPendingConnectionRequest(connInfo))
		{
			// The proxy stays cached while a request is pending, and only the view message
			// changes.
			message.append("Connecting to server");
			message.append(" ").append(connInfo.getConnectionString());
			
			if (reason.trim().length() > 0)
			{
				message.append(" ").append(reason);
			}

			String errMsg = message.toString();

			getDataView().setIsErrorFree(false, errMsg);
		}
		else
		{
			message.append("FAIL: Could not connect to ").append(connInfo.getConnectionString()).append(". ");
			message.append("Please check that host machine is up and Weblogic Server is running.");
			
			if (reason.trim().length() > 0)
			{
				message.append(" ").append(reason);
			}

			String errMsg = message.toString();

			if (!errMsg.equals("FAIL: Could not connect to "))
			{
				getDataView().setIsErrorFree(false, errMsg);
			}

			// With the proxy gone, the next getConnectionProxy call retries, since the view is now
			// in error.
			removeProxyFromMap();
		}	
	}
	
	/**
	 * Gets the cache key for this watcher
	 * @return the cache key.
	 */
	@Override
	protected String getCacheKey()
	{
		return cacheKey;
	}

}
