/*
 * Launches the broker by reading its configuration, building an MQTTBroker from it and starting
 * the TCP server.
 */
package cool.taomu.mqtt.broker;

import cool.taomu.mqtt.broker.entity.MqttBrokerEntity;

public class BrokerMain {

	public static void main(String[] args) {
		MqttBrokerConfigure config = new MqttBrokerConfigure();
		
		MqttBrokerEntity cfg = config.read();
		
		MQTTBroker broker = new MQTTBroker(cfg);
		broker.startTcpServer();
	}
	
}
