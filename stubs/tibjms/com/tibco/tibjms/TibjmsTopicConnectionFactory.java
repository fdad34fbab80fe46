// Stand-in for the TIBCO EMS client's topic connection factory, handing on to Apache ActiveMQ.
package com.tibco.tibjms;

import org.apache.activemq.ActiveMQConnectionFactory;

public class TibjmsTopicConnectionFactory extends ActiveMQConnectionFactory {

	public TibjmsTopicConnectionFactory(String serverUrl) {
		super(TibjmsQueueConnectionFactory.brokerUrl(serverUrl));
	}
}
