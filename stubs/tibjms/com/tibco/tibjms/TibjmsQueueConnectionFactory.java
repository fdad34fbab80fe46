// Stand-in for the TIBCO EMS client's queue connection factory (EMS can't be had here): it hands
// the messaging to Apache ActiveMQ, which the EMS server stand-in runs. That serves plain
// connections only, so an ssl:// URL reaches it over tcp. Its queue connections come started,
// since ActiveMQ's queue browsers see no messages on a stopped connection, where EMS's do.
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TibjmsQueueConnectionFactory extends ActiveMQConnectionFactory {

	public TibjmsQueueConnectionFactory(String serverUrl) {
		super(brokerUrl(serverUrl));
	}

	public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
		QueueConnection connection = super.createQueueConnection(userName, password);
		// The real EMS factory, like any JMS factory, returns connections stopped.
		connection.start();
		return connection;
	}

	static String brokerUrl(String serverUrl) {
		return serverUrl.replaceFirst("^ssl:", "tcp:");
	}
}
