// Stands in for the start script of the ActiveMQ distribution (bin/activemq), which no registry serves: starts the
// broker of org.apache.activemq:activemq-broker 6.3.3 (Maven Central, added by this module's profile "broker") on
// tcp://localhost:61616, or on the connector URI given, without persistence, until the process ends. The broker is
// built for Java 17 and this module for Java 8, so it is called by reflection.
package com.pridaria.jmsbroker;

public class Broker {

	public static void main(String[] args) throws Exception {
		String connector = args.length > 0 ? args[0] : "tcp://localhost:61616";
		// Opens only this connector, unlike bin/activemq, whose default configuration also serves
		// STOMP, AMQP, MQTT and a web console.
		Object broker = Class.forName("org.apache.activemq.broker.BrokerFactory").getMethod("createBroker", String.class)
				.invoke(null, "broker:(" + connector + ")?persistent=false&useJmx=false");
		broker.getClass().getMethod("start").invoke(broker);
		System.out.println("ActiveMQ broker listening on " + connector);
		broker.getClass().getMethod("waitUntilStopped").invoke(broker);
	}
}
