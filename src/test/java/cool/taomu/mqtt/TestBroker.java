package cool.taomu.mqtt;

import cool.taomu.mqtt.broker.MQTTBroker;
import cool.taomu.mqtt.broker.MqttBrokerConfigure;
import cool.taomu.mqtt.broker.entity.MqttBrokerEntity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Starts brokers the way BrokerMain does, from config.json, on a free loopback port. Brokers of one
 * test class share the anonymous setting: it is held by CheckConnect for the whole JVM.
 */
public class TestBroker {

	public static MqttBrokerEntity config() {
		return new MqttBrokerConfigure().read();
	}

	public static int start(MqttBrokerEntity config) throws Exception {
		// The socket is closed before the broker binds, so the port is only known to have been
		// free a moment earlier.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			config.setPort(free.getLocalPort());
		}
		// Bound to loopback only, so tests are not reachable from outside.
		config.setHostname("127.0.0.1");
		MQTTBroker broker = new MQTTBroker(config);
		Thread thread = new Thread(broker::startTcpServer);
		// Daemon, so a running broker never keeps the test JVM alive.
		thread.setDaemon(true);
		thread.start();
		// Tries a TCP connect up to 100 times, 100 ms apart, about ten seconds in all.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", config.getPort())) {
				return config.getPort();
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("broker did not start");
	}

	public static MqttClient client(String url, MqttConnectOptions options) throws Exception {
		MqttClient client = new MqttClient(url, MqttClient.generateClientId(), new MemoryPersistence());
		client.setTimeToWait(5000); // a missing answer of the broker fails the test instead of hanging it
		client.connect(options);
		return client;
	}

	public static MqttClient client(int port) throws Exception {
		return client("tcp://127.0.0.1:" + port, new MqttConnectOptions());
	}

}
