// A plain JMS client for trying the EMS server stand-in: under the user "app" it leaves messages on
// sample.queue and keeps a consumer on sample.topic and the durable subscriber sample.durable;
// under the user "monitor" it keeps a second connection. Until standard input ends it holds them,
// and as "app" sends a message every 100 ms to the queue and the topic sample.steady, which it
// consumes.
//
// java -cp emsserver.jar emsserver.Traffic [url (tcp://localhost:7222)] [messages (5)]
package emsserver;

import java.util.Timer;
import java.util.TimerTask;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;

public class Traffic {

	public static void main(String[] args) throws Exception {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(args.length > 0 ? args[0] : "tcp://localhost:7222");
		Connection app = factory.createConnection("app", "");
		app.setClientID("traffic-app");
		app.start();
		Session session = app.createSession(false, Session.AUTO_ACKNOWLEDGE);
		int messages = args.length > 1 ? Integer.parseInt(args[1]) : 5;
		MessageProducer producer = session.createProducer(session.createQueue("sample.queue"));
		for (int i = 0; i < messages; i++) {
			producer.send(session.createTextMessage("message " + i));
		}
		Topic topic = session.createTopic("sample.topic");
		session.createConsumer(topic);
		session.createDurableSubscriber(topic, "sample.durable");
		Session steady = app.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Session sending = app.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Destination[] steadyDestinations = { steady.createQueue("sample.steady"), steady.createTopic("sample.steady") };
		MessageProducer steadyProducer = sending.createProducer(null);
		for (Destination destination : steadyDestinations) {
			steady.createConsumer(destination).setMessageListener(message -> { });
		}
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				try {
					for (Destination destination : steadyDestinations) {
						steadyProducer.send(destination, sending.createTextMessage("steady"));
					}
				} catch (JMSException e) {
					cancel();
				}
			}
		}, 0, 100);
		Connection monitor = factory.createConnection("monitor", "");
		monitor.start();
		System.out.println("Sent " + messages + " messages to sample.queue; consumer and durable sample.durable on sample.topic;"
				+ " connections as app and monitor; steady traffic on sample.steady. End standard input to close them.");
		while (System.in.read() >= 0) {
			// holds the connections
		}
		app.close();
		monitor.close();
	}
}
