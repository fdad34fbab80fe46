/*
 * Keeps one cached TibcoConnection per config key and opens a new one when none is cached or the
 * cached one fails a state probe. Connecting runs on a single worker thread and is given up after
 * the config's timeout, and the failure text is turned into a readable message. A host whose
 * connect hung or timed out is refused with "ServerHung" for four minutes. Every public method
 * locks the class, and that lock also guards the static scratch fields that the two getConnection
 * methods share.
 */
package com.belritia.e4jms.tibcojms;

import com.belritia.constants.Constants;
import com.belritia.e4jms.format.FormatManager;
import com.belritia.e4jms.samplers.BridgesSampler;
import com.belritia.e4jms.samplers.ConnectionsSampler;
import com.belritia.e4jms.samplers.DurablesSampler;
import com.belritia.e4jms.samplers.QueuesSampler;
import com.belritia.e4jms.samplers.RoutesSampler;
import com.belritia.e4jms.samplers.ServerSampler;
import com.belritia.e4jms.samplers.TopicsSampler;
import com.belritia.e4jms.samplers.UserSummarySampler;
import com.belritia.geneos.probe.log.LogModule;
import com.belritia.geneos.probe.log.ProbeLogger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * TibcoConnectionFactory hands out connections to a JMS server for use by other classes.
 *
 */
public class TibcoConnectionFactory implements Constants
{

  
	private static final String LOG_MODULE             = "E4JMS-PLUGIN";
	/**
	 * Cached connections keyed by buildKey(config); entries are removed by isStaleConnection,
	 * killConnection and killConnections.
	 */
	private static final Hashtable tableConnections         = new Hashtable();
	/**
	 * Prebuilt error tables per sampler class, returned by getEmptyTableFor; a class not listed
	 * here gets null.
	 */
	private static final Map       mapEmptyViews            = new HashMap(7);
	/**
	 * Hostname to the System.currentTimeMillis() of its last hung or timed-out connect; entries
	 * are overwritten but never removed.
	 */
	private static final Hashtable mapTimedOutConnections   = new Hashtable();
	/**
	 * 4 * 60 * 1000 = 240000 ms backoff window.
	 */
	private static final long      TIMEOUT_PERIOD           = ( 4 * 60 * 1000 );

	/**
	 * Created on the first public getConnection call; the private getConnection submits to it and
	 * so must not run before that.
	 */
	private static ExecutorService        service           = null;
	private static String                 strKey            = null;
	private static TibcoConnection        connection        = null;
	/**
	 * Set by the public getConnection just before the private one runs; the task reads it on the
	 * worker thread, so both calls must stay under the class lock.
	 */
	private static ConnectionData         connData          = null;
	private static String                 strConnectStatus  = null;

  
	//------------------------------------------------------------------------
	static
	{
		// build up empty views for each of the samplers.

		mapEmptyViews.put(ConnectionsSampler.class, FormatManager.formatError(ConnectionsSampler.class));
		mapEmptyViews.put(DurablesSampler.class, FormatManager.formatError(DurablesSampler.class));
		mapEmptyViews.put(QueuesSampler.class, FormatManager.formatError(QueuesSampler.class));
		mapEmptyViews.put(TopicsSampler.class, FormatManager.formatError(TopicsSampler.class));
		mapEmptyViews.put(ServerSampler.class, FormatManager.formatError(ServerSampler.class));
		mapEmptyViews.put(BridgesSampler.class, FormatManager.formatError(BridgesSampler.class));
		mapEmptyViews.put(RoutesSampler.class, FormatManager.formatError(RoutesSampler.class));
		mapEmptyViews.put(UserSummarySampler.class, FormatManager.formatError(UserSummarySampler.class) );
	}


	//------------------------------------------------------------------------
	private TibcoConnectionFactory()
	{
		// empty, to prevent instances of this factory.
	}


	//------------------------------------------------------------------------
	private static synchronized TibcoConnection getConnection() throws TibcoConnectionException
	{
		String                        msg     = null;
		Future<TibcoConnection>       future  = null;
		Callable<TibcoConnection>     task    = null;

		try
		{
			// we run this in a separate thread and wait for a specific period of time
			// for the connection to complete. If it doesn't, the attempt is cancelled
			// and an error is logged.
			task    = new Callable<TibcoConnection>()
			{
				public TibcoConnection call() throws Exception
				{
					// Reads the static connData when the worker runs the task, not when the task
					// is created.
					return new TibcoConnection(connData);
				}

			};

			future  = service.submit(task);
			// Blocks for up to the config's timeout; on expiry get throws TimeoutException, and a
			// failure inside the task arrives wrapped in ExecutionException.
			return future.get(connData.getTimeoutInMilliseconds(), TimeUnit.MILLISECONDS);
		}
		catch(Throwable t)
		{
			ProbeLogger.logError(LogModule.E4JMS, t);

			msg = null;
			// Searched as text because a wrapped failure's toString includes the cause's class
			// name and message.
			String msgCause = t.toString();
			if(t instanceof TimeoutException)
			{
				msg = "Timed out connecting to server.";
			}
			else
			{
				if(msgCause.indexOf("java.lang.NoClassDefFoundError") != -1)
				{
					if(msgCause.indexOf("AXSecurityException") != -1)
						msg = "Please ensure that tibcrypt.jar is in the current working directory";

					else if(msgCause.indexOf("org/slf4j") != -1)
						msg = "Please ensure that slf4j-api-1.4.2.jar and slf4j-simple-1.4.2.jar are in the current working directory";

					else if(msgCause.indexOf("com/tibco/tibjms/TibjmsQueueConnectionFactory") != -1)
						msg = "Please ensure that tibjms.jar is in the current working directory";

					else if(msgCause.indexOf("com/tibco/tibjms/admin/TopicInfo") != -1 || msgCause.indexOf("com/tibco/tibjms/admin/TibjmsAdminException") != -1)
						msg = "Please ensure that tibjmsadmin.jar is in the current working directory";

					else
						msg = "Missing JAR file: " +  msgCause;
				}
				else
				{
					// For example, "a.BException: c.DException: Failed to connect to the server"
					// becomes "Failed to connect to the server", which is then replaced by the
					// server-down hint.
					msg = getRootCauseMessage(t);
					if(msg.startsWith("Failed to connect to the server"))
					{
						msg = "Server down. Please verify that host, port and protocol are correct.";
					}
				}
			}
			// Every failure path ends here, so the caller only ever sees a
			// TibcoConnectionException carrying the chosen message.
			throw new TibcoConnectionException(msg);
		}
		finally
		{
			if(future != null)
			{
				// Has no effect on a finished task; after a timeout it interrupts the worker, and
				// the next attempt queues behind that task if it is still running.
				future.cancel(true);
				future = null;
			}
		}
	}


	//------------------------------------------------------------------------
	public static synchronized boolean isStaleConnection(String strHostname)
	{
		// Probes the cached entry with getConnectionState; any exception counts as stale, and the
		// entry is closed and removed so the caller reconnects.
		TibcoConnection tibcoCon = (TibcoConnection) tableConnections.get(strHostname);
		try
		{
			tibcoCon.getConnectionState();
			return false;
		}
		catch(Exception e)
		{
			System.err.println("Error getting connection state: " + e.getMessage());
			if(tibcoCon != null)
				tibcoCon.close();
			tibcoCon = (TibcoConnection) tableConnections.remove(strHostname);
			tibcoCon.close();
			tibcoCon = null;
			return true;
		}
	}


	//------------------------------------------------------------------------
	/**
	 * Fetch and return a connection to a JMS server.
	 * 
	 * @param config
	 * @param bCreateSession boolean
	 * @param bCreatePubSession boolean
	 * @exception TibcoConnectionException
	 */
	public static synchronized TibcoConnection getConnection(ConnectionData  config,
			final boolean           bCreateSession,
			final boolean           bCreatePubSession) throws TibcoConnectionException
			{
		TibcoConnection conn    = null;

		if(service == null)
			service = Executors.newSingleThreadExecutor();

		// as we can not be sure if we're handed the same instance of ConnectionData, we will
		// generate a key from the data in the config object, then use that to determine
		// if we have a cached connection

		if(mapTimedOutConnections.containsKey(config.getHostname()))
		{
			// Example: a failure recorded 100000 ms ago is under 240000, so the call is refused
			// without trying to connect.
			long lngLastFail = (((Long) (mapTimedOutConnections.get(config.getHostname()))).longValue());
			if((System.currentTimeMillis() - lngLastFail) < TIMEOUT_PERIOD)
				throw new TibcoConnectionException("ServerHung");
		}

		strKey = buildKey(config);

		// isStaleConnection runs only for a cached key, and when it returns true it has already
		// dropped the entry.
		if(!tableConnections.containsKey(strKey) || isStaleConnection(strKey))
		{
			try
			{
				connData            = config;
				connection          = null;
				strConnectStatus    = "OK";

				try
				{
					connection = getConnection();
				}
				catch(Exception e)
				{
					// The private call's translated message is kept in strConnectStatus and
					// rethrown below.
					strConnectStatus = e.getMessage();
				}
				catch(NoClassDefFoundError ndfe)
				{
					// Rethrown as an Error, so it skips the outer catch(Exception) and reaches the
					// caller unchanged.
					throw new NoClassDefFoundError(ndfe.getMessage());
				}
				
				// A null connection while the status is still "OK" is reported as ServerHung.
				if(connection == null)
				{
					if(!strConnectStatus.equals("OK"))
						throw new TibcoConnectionException(strConnectStatus);

					throw new TibcoConnectionException("ServerHung");
				}

				tableConnections.put(strKey, connection);
			}
			catch(Exception e)
			{
				String temp = e.toString();
				// Matched on the exception text, so only messages containing "ServerHung" or the
				// connect timeout start the host backoff.
				if(temp.indexOf("ServerHung", 0) > -1)
				{
					mapTimedOutConnections.put(config.getHostname(), System.currentTimeMillis());
					throw new TibcoConnectionException("ServerHung");
				}
				else if(temp.indexOf("ServerDown", 0) > -1)
					throw new TibcoConnectionException("ServerDown");
				// The timeout text comes from the private getConnection through strConnectStatus;
				// here the host's timestamp is recorded and the same message is rethrown.
				if(temp.indexOf("Timed out connecting to server.", 0) > -1)
					mapTimedOutConnections.put(config.getHostname(), System.currentTimeMillis());

				throw new TibcoConnectionException(e.getMessage());
			}
		}

		conn = (TibcoConnection) tableConnections.get(strKey);
		// Sessions are created on the cached connection on every call that passes these flags, not
		// only when it is first opened.
		if(bCreateSession)
			conn.createQueueSession(config);

		if(bCreatePubSession)
			conn.createTopicSession(config);

		return conn;
			}


	//------------------------------------------------------------------------
	public static synchronized void killConnection(ConnectionData config)
	{
		// Does nothing if no connection is cached for this key.
		strKey = buildKey(config);
		TibcoConnection conn    = null;

		if(tableConnections.containsKey(strKey))
		{
			conn = (TibcoConnection) tableConnections.remove(strKey);
			conn.close();
			conn = null;
		}
	}


	//------------------------------------------------------------------------
	public static synchronized String[] getEmptyTableFor(final Class samplerClass)
	{
		return (String[]) mapEmptyViews.get(samplerClass);
	}


	//------------------------------------------------------------------------
	public static synchronized void killConnections()
	{
		for(Iterator iter = tableConnections.values().iterator(); iter.hasNext();)
		{
			((TibcoConnection) iter.next()).close();
		}

		// Each cached connection is closed first, and then all entries are dropped.
		tableConnections.clear();
	}


	//------------------------------------------------------------------------
	private static synchronized String buildKey(ConnectionData config)
	{
		// Two configs with equal toString text share one cached connection.
		return config.toString();
	}


	//------------------------------------------------------------------------
	static String getRootCauseMessage(Throwable t){
		String msg= t.toString();
		// The text after the last "Exception: " is kept; without a match the whole string remains,
		// and the length check keeps the whole text if split returns no parts.
		String[]msgSplit= msg.split("Exception: ");
		if(msgSplit.length>0){
			msg =msgSplit[msgSplit.length - 1];
		}
		return msg;
	}


	/**
	 * Looks up a cached connection.
	 * 
	 * @param key what looks up our connections table.
	 * @return connection or null
	 */
	static TibcoConnection getConnectionFromCache(final String key)
	{
		// Returns the cached entry as it is, without the staleness probe.
		if (tableConnections.containsKey(key))
			return (TibcoConnection) tableConnections.get(key);
		else
			return null;
	}

}
