/*
 * Exercises one broker, started once for the class, using Paho clients. Raw sockets write
 * hand-built packets where a test needs what the client library would not send: another protocol
 * level, a silent keep-alive, or the subscriber's side of a QoS 2 handshake. Tests share the
 * broker and its subscriptions, so each uses its own topic names. The TLS test starts two brokers
 * of its own. Most waits are bounded: five seconds for messages that must arrive and half a second
 * for those that must not.
 */
package cool.taomu.mqtt.broker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cool.taomu.mqtt.TestBroker;
import cool.taomu.mqtt.broker.entity.MqttBrokerEntity;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.Test;

public class MQTTBrokerTest {

	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		port = TestBroker.start(TestBroker.config());
	}

	private static MqttMessage poll(BlockingQueue<MqttMessage> queue) throws InterruptedException {
		// Returns null after five seconds, so a message that never arrives fails the assertion
		// that follows.
		return queue.poll(5, TimeUnit.SECONDS);
	}

	/** A raw CONNECT of the given protocol level; level 5 carries an empty property list. */
	private static Socket rawConnect(int level, int keepAlive, String clientId) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		byte[] id = clientId.getBytes("UTF-8");
		// Level 5 adds one byte for the empty property list, placed after the head.
		int props = level == 5 ? 1 : 0;
		// The packet is the 12-byte head, two bytes of id length and the id, plus the level 5
		// extra byte. For "rawsub" at level 4 that is 14 + 0 + 6 = 20 bytes.
		byte[] packet = new byte[14 + props + id.length];
		// The second byte is the remaining length (everything after the first two bytes) and must
		// fit in one byte, so the client id stays short.
		byte[] head = {0x10, (byte) (packet.length - 2), 0, 4, 'M', 'Q', 'T', 'T', (byte) level, 2, 0, (byte) keepAlive};
		System.arraycopy(head, 0, packet, 0, head.length);
		packet[12 + props + 1] = (byte) id.length;
		System.arraycopy(id, 0, packet, 14 + props, id.length);
		socket.getOutputStream().write(packet);
		return socket;
	}

	@Test
	public void connectAcceptsMqtt31And311RefusesAndClosesOtherLevelsAndTellsOfAStoredSession() throws Exception {
		for (int version : new int[] {MqttConnectOptions.MQTT_VERSION_3_1, MqttConnectOptions.MQTT_VERSION_3_1_1}) {
			MqttConnectOptions options = new MqttConnectOptions();
			options.setMqttVersion(version);
			MqttClient client = TestBroker.client("tcp://127.0.0.1:" + port, options);
			assertTrue(client.isConnected());
			client.disconnect();
		}
		// A level 5 CONNECT must be refused with a CONNACK, after which the connection closes, as
		// the end of stream shows.
		try (Socket socket = rawConnect(5, 60, "level5")) {
			byte[] connAck = new byte[5]; // level 5: an empty property list ends it
			new DataInputStream(socket.getInputStream()).readFully(connAck);
			assertEquals(0x20, connAck[0]);
			assertEquals(1, connAck[3]);
			assertEquals(-1, socket.getInputStream().read());
		}
		MqttClient durable = new MqttClient("tcp://127.0.0.1:" + port, "durable", new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(false);
		// With clean session off, the first connect finds no stored session, and the reconnect
		// under the same id finds the one kept from the first.
		assertFalse(durable.connectWithResult(options).getSessionPresent());
		durable.disconnect();
		assertTrue(durable.connectWithResult(options).getSessionPresent());
	}

	@Test
	public void subscribeGrantsAskedQosRefusesLoneWildcardsAndMatchesFilters() throws Exception {
		BlockingQueue<String> topics = new LinkedBlockingQueue<>();
		IMqttMessageListener listener = (topic, message) -> topics.add(topic);
		MqttClient subscriber = TestBroker.client(port);
		// The lone "#" gets no listener because its subscription is expected to be refused.
		int[] granted = subscriber.subscribeWithResponse(new String[] {"match/exact", "plus/+", "hash/#", "#"}, new int[] {0, 1, 2, 0},
				new IMqttMessageListener[] {listener, listener, listener, null}).getGrantedQos();
		assertArrayEquals(new int[] {0, 1, 2, 0x80}, granted);
		subscriber.subscribe("match/exact", 0, listener); // replaces the first subscription, no second copy

		MqttClient publisher = TestBroker.client(port);
		// Only match/exact, plus/a and hash/a/b/c match. match/other differs in its last level,
		// and plus/+ spans exactly one level, so plus/a/b misses.
		for (String topic : new String[] {"match/other", "match/exact", "plus/a/b", "plus/a", "hash/a/b/c"}) {
			publisher.publish(topic, topic.getBytes(), 0, false);
		}
		assertEquals("match/exact", topics.poll(5, TimeUnit.SECONDS));
		assertEquals("plus/a", topics.poll(5, TimeUnit.SECONDS));
		assertEquals("hash/a/b/c", topics.poll(5, TimeUnit.SECONDS));
		// Nothing more may arrive, which shows that the resubscription left a single copy and the
		// refused "#" delivered nothing.
		assertNull(topics.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void publishReachesTwoSubscribersAtTheLowerQos() throws Exception {
		BlockingQueue<MqttMessage> atTwo = new LinkedBlockingQueue<>();
		BlockingQueue<MqttMessage> atOne = new LinkedBlockingQueue<>();
		// One subscriber asks for QoS 2 on the exact topic and the other for QoS 1 through a
		// wildcard, so each publish reaches both.
		TestBroker.client(port).subscribe("qos/t", 2, (topic, message) -> atTwo.add(message));
		TestBroker.client(port).subscribe("qos/+", 1, (topic, message) -> atOne.add(message));

		MqttClient publisher = TestBroker.client(port);
		for (int qos = 0; qos <= 2; qos++) {
			// at QoS 2 this returns only once the subscribers' PUBREC and PUBCOMP have been relayed
			publisher.publish("qos/t", ("q" + qos).getBytes(), qos, false);
			MqttMessage two = poll(atTwo);
			MqttMessage one = poll(atOne);
			assertEquals("q" + qos, new String(two.getPayload()));
			assertEquals(qos, two.getQos());
			assertEquals("q" + qos, new String(one.getPayload()));
			// The wildcard subscriber is capped at 1: q0 arrives at 0, and q1 and q2 at 1. The QoS
			// 2 subscriber receives each message at the level it was sent.
			assertEquals(Math.min(qos, 1), one.getQos());
		}
	}

	@Test
	public void pubRelReachesTheSubscriberWithFlags0010() throws Exception {
		try (Socket subscriber = rawConnect(4, 60, "rawsub")) {
			DataInputStream in = new DataInputStream(subscriber.getInputStream());
			in.readFully(new byte[4]); // CONNACK
			// A hand-built SUBSCRIBE for rel/t; its SUBACK is read and discarded next.
			subscriber.getOutputStream().write(new byte[] {(byte) 0x82, 10, 0, 1, 0, 5, 'r', 'e', 'l', '/', 't', 2});
			in.readFully(new byte[5]); // SUBACK
			MqttClient publisher = TestBroker.client(port);
			// Publishing runs on its own thread because a QoS 2 publish blocks until the
			// handshake, driven below by the raw subscriber, has finished.
			Thread publishing = new Thread(() -> {
				try {
					publisher.publish("rel/t", "x".getBytes(), 2, false);
				} catch (MqttException e) {
					throw new IllegalStateException(e);
				}
			});
			publishing.setDaemon(true);
			publishing.start();

			byte[] publish = new byte[12]; // topic rel/t, packet id at 9 and 10, payload x
			in.readFully(publish);
			assertEquals(0x34, publish[0]);
			// Answers with a PUBREC for the received packet id, then expects the broker's PUBREL
			// with that same id.
			subscriber.getOutputStream().write(new byte[] {0x50, 2, publish[9], publish[10]});
			byte[] pubRel = new byte[4];
			in.readFully(pubRel);
			assertArrayEquals(new byte[] {0x62, 2, publish[9], publish[10]}, pubRel);
			// The closing PUBCOMP is relayed to the publisher, which lets its blocked publish
			// return; a thread still alive after five seconds fails the test.
			subscriber.getOutputStream().write(new byte[] {0x70, 2, publish[9], publish[10]});
			publishing.join(5000);
			assertFalse(publishing.isAlive());
		}
	}

	@Test
	public void retainedMessageReachesLaterSubscriber() throws Exception {
		MqttClient publisher = TestBroker.client(port);
		// Two retained messages go to one topic, and only the second may survive.
		publisher.publish("retain/t", "old".getBytes(), 1, true);
		publisher.publish("retain/t", "kept".getBytes(), 1, true);

		BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();
		TestBroker.client(port).subscribe("retain/t", 1, (topic, message) -> received.add(message));
		assertEquals("kept", new String(poll(received).getPayload()));
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void unsubscribeStopsDelivery() throws Exception {
		BlockingQueue<MqttMessage> leaving = new LinkedBlockingQueue<>();
		BlockingQueue<MqttMessage> staying = new LinkedBlockingQueue<>();
		MqttClient unsubscriber = TestBroker.client(port);
		unsubscriber.subscribe("unsub/t", 0, (topic, message) -> leaving.add(message));
		TestBroker.client(port).subscribe("unsub/t", 0, (topic, message) -> staying.add(message));
		// Paho's unsubscribe waits for the UNSUBACK, so the publish below is sent after the broker
		// has removed the subscription.
		unsubscriber.unsubscribe("unsub/t");

		TestBroker.client(port).publish("unsub/t", "after".getBytes(), 0, false);
		assertEquals("after", new String(poll(staying).getPayload()));
		assertNull(leaving.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void willIsDroppedOnDisconnectAndPublishedWhenTheConnectionBreaks() throws Exception {
		BlockingQueue<MqttMessage> received = new LinkedBlockingQueue<>();
		TestBroker.client(port).subscribe("will/t", 0, (topic, message) -> received.add(message));
		MqttConnectOptions options = new MqttConnectOptions();
		options.setWill("will/t", "gone".getBytes(), 0, false);
		// A clean DISCONNECT discards the will, so nothing may arrive within half a second.
		TestBroker.client("tcp://127.0.0.1:" + port, options).disconnect();
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
		// With false, disconnectForcibly skips the DISCONNECT packet, so the broker sees only a
		// broken connection and publishes the will.
		TestBroker.client("tcp://127.0.0.1:" + port, options).disconnectForcibly(0, 1000, false);
		assertEquals("gone", new String(poll(received).getPayload()));

		try (Socket unknown = new Socket("127.0.0.1", port)) { // DISCONNECT without a session still closes
			unknown.setSoTimeout(5000);
			unknown.getOutputStream().write(new byte[] {(byte) 0xE0, 0});
			assertEquals(-1, unknown.getInputStream().read());
		}
	}

	@Test
	public void silentClientIsClosedAfterOneAndAHalfKeepAlivesPingingClientIsNot() throws Exception {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setKeepAliveInterval(2);
		MqttClient pinging = TestBroker.client("tcp://127.0.0.1:" + port, options);
		long start = System.nanoTime();
		// Timing starts before the silent client connects; after CONNECT it sends nothing, with a
		// two-second keep-alive.
		try (Socket silent = rawConnect(4, 2, "silent")) {
			InputStream in = silent.getInputStream();
			in.readNBytes(4); // CONNACK
			assertEquals(-1, in.read());
		}
		long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
		// One and a half keep-alives is 3000 ms; the 2500 to 6000 ms window allows for timing
		// slack on both sides.
		assertTrue("closed after " + waited + " ms", waited >= 2500 && waited < 6000);
		// Two seconds later, the Paho client, which pings within its interval, must still be
		// connected.
		Thread.sleep(2000);
		assertTrue(pinging.isConnected());
	}

	@Test
	public void tlsFromTheKeystoreAndClientCertificateRequired() throws Exception {
		MqttBrokerEntity config = TestBroker.config();
		config.setUseSsl(true);
		int tlsPort = TestBroker.start(config);
		MqttBrokerEntity clientCa = TestBroker.config();
		clientCa.setUseSsl(true);
		clientCa.getSsl().setUseClientCA(true);
		// A second broker uses the same keystore but also demands client certificates.
		int clientCaPort = TestBroker.start(clientCa);

		// The client trusts the broker's own keystore, and the same keystore supplies the client
		// certificate for the demanding broker.
		KeyStore keyStore = KeyStore.getInstance(config.getSsl().getKeyStoreType());
		try (InputStream in = new FileInputStream(config.getSsl().getKeyFilePath())) {
			keyStore.load(in, config.getSsl().getStorePwd().toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, config.getSsl().getManagerPwd().toCharArray());
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, trust.getTrustManagers(), null);
		SSLContext withCertificate = SSLContext.getInstance("TLS");
		withCertificate.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

		MqttConnectOptions options = new MqttConnectOptions();
		options.setSocketFactory(trusting.getSocketFactory());
		assertTrue(TestBroker.client("ssl://localhost:" + tlsPort, options).isConnected());
		try {
			// A client with trust managers only and no key managers must be refused by the broker
			// that requires a certificate.
			TestBroker.client("ssl://localhost:" + clientCaPort, options);
			fail("connected without a client certificate");
		} catch (MqttException expected) {
		}
		options.setSocketFactory(withCertificate.getSocketFactory());
		assertTrue(TestBroker.client("ssl://localhost:" + clientCaPort, options).isConnected());
	}

}
