/*
 * Keeps one process-wide cache of open JMX connectors, keyed by each connection info's id, and
 * hands out MBeanServerConnections from it. On a cache miss it either starts a background connect
 * on a cached thread pool and returns null at once, or, when asynchronous connecting is disabled,
 * connects on the caller's thread. Each new connector gets a listener that evicts it on close or
 * failure. Background connects are tracked by id, so a request is not scheduled while one for the
 * same id is recorded as running.
 */
package com.belritia.jmx.connection;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.exception.ConnectorException;
import com.belritia.geneos.probe.log.LogModule;
import com.belritia.geneos.probe.log.LogSetting;
import com.belritia.geneos.probe.log.ProbeLogger;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

public class ServiceLocator {

	/*
	 * Private Attributes
	 */
	private Hashtable jmxConnectorCache;
	/**
	 * Ids of connects currently running in AsyncServerConnector; an entry is added when the task
	 * starts, not when it is submitted.
	 */
	private Hashtable pendingConnectionRequest;
	private ExecutorService executor;
	/**
	 * Defaults to true; while it is on, getMBeanServerConnection never blocks on connecting and
	 * returns null on every cache miss.
	 */
	private boolean blnEnableAsyncServerConnection = true;
	
	private ServiceLocator() {
		this.jmxConnectorCache = new Hashtable();
		this.pendingConnectionRequest = new Hashtable();
		executor = Executors.newCachedThreadPool();
	}
	
	/**
	 * Holder class: the instance is created on the first call to getInstance, and class
	 * initialization makes that creation thread-safe.
	 */
	private static class ServiceLocatorHolder {
		private static ServiceLocator instance = new ServiceLocator();
	}
	
	public static ServiceLocator getInstance() {
		return ServiceLocatorHolder.instance;
	}
	
	/**
	 * Returns null when no usable connection exists yet: after a stale cached connector is
	 * dropped, while a background connect is pending or has just been scheduled, or when a
	 * synchronous connect fails. With async on, the first call schedules the connect and returns
	 * null; a later call, made after the task has cached the connector, returns its connection.
	 */
	public MBeanServerConnection getMBeanServerConnection(final JMXConnectionInfo connInfo) {
		MBeanServerConnection serverConnection = null;
		if (isConnectionCached(connInfo)) {
			JMXConnector conn = (JMXConnector) this.jmxConnectorCache.get(connInfo.getId());
			try {
				serverConnection = getMBeanServerConnection(conn);
			} catch (IOException ioe) {
				ProbeLogger.logDebug(LogSetting.CONNECTION, LogModule.JMX,
						"Removing stale connection [" + connInfo.getConnectionString()
								+ "] due to " + ioe.getMessage());
				
				// Dropping the entry sends the next call down the miss path, which reconnects.
				removeStaleConnection(connInfo);
			}
		} else {
			if (this.blnEnableAsyncServerConnection) {
				if (!this.hasPendingConnectionRequest(connInfo)) {
					executeAsynchronousServerConnection(connInfo);
				} 
			} else {
				try {
					JMXConnector connector = getJmxConnector(connInfo);
					serverConnection = getMBeanServerConnection(connector);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					ProbeLogger.logDebug(LogSetting.CONNECTION, LogModule.JMX,
							"Removing stale connection [" + connInfo.getConnectionString()
									+ "] due to " + ioe.getMessage());
					
					removeStaleConnection(connInfo);
				}
			}
		}
		return serverConnection;
	}
	
	/**
	 * Creates a new WebSphere AdminClient on every call from the info's environment entries;
	 * nothing is cached, and no pending tracking applies.
	 */
	public AdminClient getWebSphereMBeanServerConnection(final JMXConnectionInfo info) throws ConnectorException {
		Properties props = new Properties();
		props.putAll(info.getEnvironment());
		return AdminClientFactory.createAdminClient(props);
	}
	
	/**
	 * Closes the cached connector if there is one and logs a close failure; the id is removed in
	 * every case. The connector listener also calls this on close or failure.
	 */
	public void removeStaleConnection(final JMXConnectionInfo connInfo) {
		JMXConnector jmxConn = (JMXConnector) this.jmxConnectorCache.get(connInfo.getId());
		try {
			if (jmxConn != null) {
				jmxConn.close();
			}
		} catch (IOException e) {
			ProbeLogger.logDebug(LogSetting.CONNECTION, LogModule.JMX, e);
		}
		this.jmxConnectorCache.remove(connInfo.getId());
	}
	
	public boolean hasPendingConnectionRequest(final JMXConnectionInfo connInfo) {
		return this.pendingConnectionRequest.containsKey(connInfo.getId());
	}
	
	/**
	 * Forgets all cached connectors and pending ids without closing the connectors.
	 */
	public void reset() {
		pendingConnectionRequest.clear();
		jmxConnectorCache.clear();
	}
	
	public void disableAsynchronousServerConnection() {
		this.blnEnableAsyncServerConnection = false;
	}
	
	void enableAsynchronousServerConnection() {
		this.blnEnableAsyncServerConnection = true;
	}
	
	boolean isConnectionCached(final JMXConnectionInfo connInfo) {
		return this.jmxConnectorCache.containsKey(connInfo.getId());
	}
	
	private void executeAsynchronousServerConnection(final JMXConnectionInfo connInfo) {
		AsyncServerConnector asc = new AsyncServerConnector(connInfo);
		executor.execute(asc);
	}
	
	private void addPendingConnectionRequest(final JMXConnectionInfo connInfo) {
		pendingConnectionRequest.put(connInfo.getId(), connInfo);
		
	}
	private void removePendingConnectionRequest(final JMXConnectionInfo connInfo) {
		if (hasPendingConnectionRequest(connInfo)) {
			pendingConnectionRequest.remove(connInfo.getId());
		} 
	}
	
	/**
	 * Connects with the info's service URL and environment, then registers the eviction listener
	 * before caching, so every connector placed in the cache is watched. Connect failures
	 * propagate as IOException, and nothing is cached.
	 */
	private JMXConnector getJmxConnector(final JMXConnectionInfo connInfo) throws IOException {

		JMXConnector jmxConnector = JMXConnectorFactory.connect(connInfo.getServiceURL(), connInfo.getEnvironment());
		if (jmxConnector != null) {
			
			// Drop the cached connector once the connection is closed or has failed
			jmxConnector.addConnectionNotificationListener(new NotificationListener() {
				public void handleNotification(Notification notification,
						Object obj) {
					if (notification instanceof JMXConnectionNotification) {
						String ntype = notification.getType();
						if (JMXConnectionNotification.CLOSED.equals(ntype)
								|| JMXConnectionNotification.FAILED.equals(ntype)) {
							removeStaleConnection(connInfo);
						}
					}
				}

			}, null, null);
			
			jmxConnectorCache.put(connInfo.getId(), jmxConnector);
		} 
		
		return jmxConnector;
	}
	
	private MBeanServerConnection getMBeanServerConnection(JMXConnector jmxConnector) throws IOException {
		return jmxConnector.getMBeanServerConnection();
	}
	
	/**
	 * Simple instance of the AsyncServerConnector
	 */
	private class AsyncServerConnector implements Runnable {

		private JMXConnectionInfo connInfo;

		public AsyncServerConnector(final JMXConnectionInfo connInfo) {
			this.connInfo = connInfo;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Marks the id as pending for the duration of the connect. The mark is cleared after
			// both success and a caught failure, so a later request can try again.
			addPendingConnectionRequest(this.connInfo);
			try {
				getJmxConnector(this.connInfo);
			} catch (Exception e) {
				ProbeLogger.logDebug(LogSetting.CONNECTION, LogModule.JMX, e);
			}
			removePendingConnectionRequest(this.connInfo);
		}
	}
}
