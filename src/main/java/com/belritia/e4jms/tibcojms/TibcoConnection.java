package com.belritia.e4jms.tibcojms;

import com.belritia.constants.Constants;
import com.belritia.e4jms.format.FormatManager;
import com.belritia.e4jms.samplers.BridgesSampler;
import com.belritia.e4jms.samplers.ConnectionsSampler;
import com.belritia.e4jms.samplers.DurablesSampler;
import com.belritia.e4jms.samplers.EMSFilter;
import com.belritia.e4jms.samplers.QueuesSampler;
import com.belritia.e4jms.samplers.RoutesSampler;
import com.belritia.e4jms.samplers.ServerSampler;
import com.belritia.e4jms.samplers.TopicsSampler;
import com.belritia.e4jms.samplers.UserSummarySampler;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;
import com.tibco.tibjms.admin.ConsumerInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.tibco.tibjms.admin.TopicInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

/**
 * Connection to a Tibco server used by the samplers.
 * 
 * <p>
 * Each instance contains 2 JMS Connection objects, one for use by {@link QueueSession}
 * and the other for use by {@link TopicSession}.
 * 
 * <p>
 * There are also methods which return information on JMS
 * <b>"Admin"</b> Functionality which is vendor specific and not
 * part of the JMS specification.
 *
 */
public class TibcoConnection implements Constants {
 
	private TibjmsAdmin tibJmsAdmin;
		
    private QueueSession queueSession;
    private TopicSession topicSession;
    private QueueConnection queueConnection;
    private TopicConnection topicConnection;
    
	// Time in millis of the last timeout reported by the Tibco Server.
	private long tmLastTimedOut;

	private static final String ROOT = ">";
	private static final String TIMEOUT_MESSAGE = "Timeout while waiting";
	private static final String CONNECTION_DIED = "Connection has died";
	private static final String INVALID_CLASS = "Invalid class provided: ";
	
	/**
	 * Creates the admin connection, using the SSL parameters when required.
	 * 
	 * @param connectionData
	 * @throws TibjmsAdminException
	 */
    TibcoConnection(ConnectionData connectionData) throws TibjmsAdminException {
        
        String connectionURL = connectionData.getConnectionURL();
        String username = connectionData.getUsername();
        String password = connectionData.getPassword();
        if (connectionData.isSSL()) {
			// Only SSL connections pass the extra parameter map holding certificates, hostname and
			// cipher settings.
			tibJmsAdmin = new TibjmsAdmin(connectionURL, username, password, connectionData.getSSLParameters());
        } else {
        	tibJmsAdmin = new TibjmsAdmin(connectionURL, username, password);
        }
 
		// Every admin command waits at most this many milliseconds before the server call fails.
		tibJmsAdmin.setCommandTimeout(connectionData.getTimeoutInMilliseconds());        
       
		tmLastTimedOut = 0;
    }
    
    /**
     * Used during sampler execution to establish a QueueSession
     * for use when dealing with QueueInfo objects 
     * (via QueueSession).
     */
    public void createQueueSession(ConnectionData connectionData) {
        try {
            if (queueSession == null) {
                QueueConnectionFactory connectionFactory = new TibjmsQueueConnectionFactory(connectionData.getConnectionURL());
                queueConnection = connectionFactory.createQueueConnection(connectionData.getUsername(), connectionData.getPassword());
                queueSession = queueConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
            }
        } catch (Exception exp) { 
        }
    }
    
    /**
     * Used during sampler execution to establish a TopicSession
     * for use when dealing with TopicInfo objects (via TopicSession).
     */
    public void createTopicSession(ConnectionData connectionData) {
        try {
            if (topicSession == null) {
                TopicConnectionFactory connectionFactory = new TibjmsTopicConnectionFactory(connectionData.getConnectionURL());
                topicConnection = connectionFactory.createTopicConnection(connectionData.getUsername(), connectionData.getPassword());
                topicSession = topicConnection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            }
        } catch (Exception exp) {
        }
    }
    
    /**
     * Shutdown all Connections/Sessions to the Tibco Server.
     */
    public void close() {
        // Sessions close before their connections, and each step is guarded so one failure does
        // not skip the rest.
        try { if (queueSession != null) queueSession.close();} catch (Exception exp) { }
        try { if (topicSession != null) topicSession.close();} catch (Exception exp) { }
        try { if (queueConnection != null) queueConnection.close();} catch (Exception exp) { }
        try { if (topicConnection != null) topicConnection.close();} catch (Exception exp) { }
        // No null check here; the constructor always assigns the admin object or throws.
        try { tibJmsAdmin.close(); } catch (Exception exp) { }
    }
    

	/**
	 * Returns the formatted table rows for the given sampler class.
	 * 
	 * @return formatted rows
	 */
	public synchronized String[] getInfoAsTableFor(boolean singlePQueueSelected, Class clazz, EMSFilter filter) 
				throws TibcoConnectionException, TibcoTimeoutException, IllegalArgumentException {
 
		// If timed out within the last 2 minutes, fail without contacting the server.
		if (System.currentTimeMillis() - tmLastTimedOut < 2*60*1000) {
			throw new TibcoTimeoutException(TIMEOUT_MESSAGE);
		}
		try {
			if (clazz == ConnectionsSampler.class) {
				return FormatManager.format(tibJmsAdmin.getConnections(), filter);
			} else if (clazz == DurablesSampler.class) {
				return FormatManager.format(tibJmsAdmin.getDurables(), filter);				
			} else if (clazz == QueuesSampler.class) {				
				QueueInfo[] queues = tibJmsAdmin.getQueues();
				// This is read after the queue list, so the start time is close to when the queues
				// were fetched; it is 0 if the server info call fails.
				long startTime = this.getCurrentServerTime();				
                return FormatManager.format(singlePQueueSelected, queues, filter, queueSession, startTime);
			} else if (clazz == TopicsSampler.class) {
				return FormatManager.format(this.tibJmsAdmin.getTopics(ROOT), filter);
			} else if (clazz == BridgesSampler.class) {
				return FormatManager.format(tibJmsAdmin.getBridges(), filter);				
			} else if (clazz == RoutesSampler.class) {
				return FormatManager.format(tibJmsAdmin.getRoutes(), filter);				
			} else if (clazz == ServerSampler.class) {
				return FormatManager.format(tibJmsAdmin.getInfo(), filter);
			} else if (clazz == UserSummarySampler.class) {
				return FormatManager.format(filter, tibJmsAdmin.getConnections());
			}
		} catch (Exception exp) {
			// Check the exception text for known content.
			String rv = exp.toString();
			// The check uses "> 0", so the timeout text is only detected when it does not begin
			// the exception string.
			boolean blnTimedOut = rv.indexOf(TIMEOUT_MESSAGE,0) > 0;
			if (blnTimedOut) {
				// Only timeouts start the back-off window; other failures are reported as a dead
				// connection and the next call tries again.
				tmLastTimedOut = System.currentTimeMillis();
				throw new TibcoTimeoutException(rv);
			} else {
				throw new TibcoConnectionException(CONNECTION_DIED);
			}
		}
		// Reached only when the class matches none of the known samplers.
		throw new IllegalArgumentException(INVALID_CLASS);
	}

	// MessageInfo - Collection of MessageIds (Strings)	
	public List getMessageInfoOn(String destination) {
		QueueBrowser qb = null;
		List myMessages = new ArrayList();
		try {
			// A null queueSession raises an exception here, which is printed, and an empty list is
			// returned.
			if (isBrowsable(destination)) {
				Queue queue = queueSession.createQueue(destination);
				qb = queueSession.createBrowser(queue);
				// The whole queue is read into memory to collect message IDs.
				List messages = Collections.list(qb.getEnumeration());
				for (int idx=0; idx < messages.size(); idx++) {
					myMessages.add(((Message)messages.get(idx)).getJMSMessageID());
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
			try {
				if (qb != null) {
					qb.close();
				}
			} catch (JMSException jmse) {
				// Ignored.
			} 			
		}	
		return myMessages;
	}

	/**
	 * Used to determine if the destination can be browsed. Wildcard
	 * destinations and destinations starting with "$" are excluded,
	 * except for the undelivered queue.
	 */
	private boolean isBrowsable(String destination) {
		
		if (destination.startsWith(ROOT)) {
			return false;
		} else if (destination.startsWith("$sys.undelivered")) {
			return true;
		} else if (destination.startsWith("$")) {
			return false;
		} else {
			return true;
		}		
	}

	/**
	 * Provides a list of subscription names applicable to the
	 * topicName specified.
	 */
	public List getSubscribersOn(String topicName) {
		List li = new ArrayList();
		try {
			// A missing topic gives a null here, which is caught by the handler below and returns
			// an empty list.
			TopicInfo topicInfo = tibJmsAdmin.getTopic(topicName);
 			ConsumerInfo[] consumerInfoArray = tibJmsAdmin.getConsumersStatistics();
			for (int idx=0;idx < consumerInfoArray.length; idx++) {
				ConsumerInfo ci = consumerInfoArray[idx];
				int destType = ci.getDestinationType();
				String destinationName = ci.getDestinationName();
                // 2 = topic destination; a consumer that is not durable has no subscription name
                if (destType == 2 && destinationName.equals(topicInfo.getName()) && ci.getDurableName() != null) {
                    li.add(ci.getDurableName());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return li;
	}
	
	/**
	 * @return 	Maximum number of Connections the server will support.
	 */
	public String getMaxConnections() {
		String maxConnections;
		try {
			maxConnections = Integer.toString(tibJmsAdmin.getInfo().getMaxConnections());
		} catch (Exception e) {
			// An empty string, not a number, signals that the server could not be asked.
			maxConnections = "";
		}
		return maxConnections;
	} 

	/**
	 * Provides a value indicating if the Tibco Server is Up/Down.
	 * 
	 * @return int value (1)Connected/(2)Disconnected/(3)Failover
	 */	
	public int getConnectionState() throws TibjmsAdminException {		
		return tibJmsAdmin.getInfo().getState();
	}
	
	/**
	 * Used by sampler to get the current server time as milli seconds.
	 */
	private long getCurrentServerTime() {
		long serverCurrentTime = 0;
		try {			
			ServerInfo serverInfo = tibJmsAdmin.getInfo();
			// The server's current time is estimated as its start time plus uptime, for example
			// 1000 + 500 = 1500 ms.
			serverCurrentTime = serverInfo.getStartTime() + serverInfo.getUpTime();
		} catch(TibjmsAdminException exp) {
            exp.printStackTrace();
		}
		return serverCurrentTime;
	}
     
}
