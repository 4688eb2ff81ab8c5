/*
 * Exercises MqttV3Service against two TestBroker instances, one plain and one TLS, started once
 * for the class. Subscriber classes carry @Topic and @Will annotations and extend Recording, whose
 * messageArrived decodes each Base64 payload into the shared arrived queue before handing on to
 * MqttCallback. The listen helper attaches a raw Paho client, so tests also see the payload as it
 * travels, still encoded. Most tests publish retained messages before calling subscriber, so each
 * new subscription gets one at once. All tests share arrived, so each uses its own topic names.
 */
package cool.taomu.mqtt.mqttv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cool.taomu.mqtt.TestBroker;
import cool.taomu.mqtt.broker.entity.MqttBrokerEntity;
import cool.taomu.mqtt.broker.utils.impl.DataStorage;
import cool.taomu.mqtt.mqttv3.Topic.MessageType;
import cool.taomu.mqtt.mqttv3.Topic.QoS;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class MqttV3ServiceTest {

	private static final String HOST = "127.0.0.1";
	private static final ExecutorService es = Executors.newCachedThreadPool();
	/** What the callbacks below were given: "topic text qos". */
	private static final BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
	private static int port;
	private static int tlsPort;

	/** MqttV3Service waits for the broker's answers without a limit. */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@BeforeClass
	public static void start() throws Exception {
		// Both brokers run for the whole class; port and tlsPort are read by every test and
		// helper.
		port = TestBroker.start(TestBroker.config());
		MqttBrokerEntity tls = TestBroker.config();
		tls.setUseSsl(true);
		tlsPort = TestBroker.start(tls);
		// ssl:// connections of MqttV3Service trust the broker's keystore through the JVM's settings
		System.setProperty("javax.net.ssl.trustStore", tls.getSsl().getKeyFilePath());
		System.setProperty("javax.net.ssl.trustStorePassword", tls.getSsl().getStorePwd());
		System.setProperty("javax.net.ssl.trustStoreType", tls.getSsl().getKeyStoreType());
	}

	/**
	 * Records first and then calls super, so an entry appears in arrived even if MqttCallback's
	 * own handling later sends a reply.
	 */
	public abstract static class Recording extends MqttCallback {
		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			// The qos recorded is the delivered one, which the broker lowers to the subscription's
			// qos, so tests can read the subscribed qos from it.
			arrived.add(topic + " " + new String(Base64.getDecoder().decode(message.getPayload()), StandardCharsets.UTF_8) + " " + message.getQos());
			super.messageArrived(topic, message);
		}

		@Override
		public byte[] message(String topic, byte[] message) {
			// A null result is expected to suppress any reply on SENDER topics, as the Quiet test
			// checks.
			return null;
		}
	}

	/**
	 * Three topics and one qos on the first annotation, one topic and two on the second; the test
	 * expects the missing qos for lib/sub/b to become 0 and the extra one for lib/sub/c to be
	 * dropped.
	 */
	@Topic(value = {"lib/sub/a", "lib/sub/b"}, qos = QoS.EXACTLY_ONCE, clientId = "lib-fixed")
	@Topic(value = "lib/sub/c", qos = {QoS.AT_LEAST_ONCE, QoS.EXACTLY_ONCE})
	public static class Subscribed extends Recording {
	}

	@Topic("lib/in")
	@Topic(value = "lib/out", messageType = MessageType.SENDER, retain = false)
	public static class Upper extends Recording {
		@Override
		public byte[] message(String topic, byte[] message) {
			return new String(message, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8);
		}
	}

	@Topic("lib/quiet/in")
	@Topic(value = "lib/quiet/out", messageType = MessageType.SENDER)
	public static class Quiet extends Recording {
	}

	@Will(topic = "lib/will", message = "bye", retain = false)
	@Topic("lib/will/alive")
	public static class Leaving extends Recording {
		/**
		 * Set by whichever thread subscriber uses to build the callback and read by the test
		 * thread, hence volatile.
		 */
		static volatile Leaving instance;

		public Leaving() {
			instance = this;
		}
	}

	@Topic(value = "lib/tls", isSsl = true)
	public static class OverTls extends Recording {
	}

	/**
	 * Never instantiated; only its annotations are read, giving the test ready-made Topic values.
	 */
	@Topic(value = {"send/topic", "send/unused"}, messageType = MessageType.SENDER, qos = QoS.EXACTLY_ONCE, retain = false)
	@Topic("send/subscriber")
	private static class SendTopics {
	}

	private static BlockingQueue<String> listen(String filter) throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Subscribes at qos 2 so the delivered qos equals the published one, and stores the
		// payload undecoded.
		TestBroker.client(port).subscribe(filter, 2, (topic, message) -> received.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8) + " " + message.getQos()));
		return received;
	}

	private static void send(String topic, String text, int qos, boolean retain, boolean isSsl, int port) {
		// TLS connections use the host name localhost instead of the IP in HOST.
		MqttV3Service.sender(topic, 10, isSsl, MqttClient.generateClientId(), qos, retain, isSsl ? "localhost" : HOST, port, null, null, text.getBytes(StandardCharsets.UTF_8));
	}

	private static String encoded(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String next(BlockingQueue<String> queue) throws InterruptedException {
		// Returns null after five seconds, so a missing message fails an assertion instead of
		// waiting on the 30-second rule.
		return queue.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void senderPublishesBase64InAllThreeForms() throws Exception {
		BlockingQueue<String> received = listen("send/#");
		MqttV3Service.sender("send/default", HOST, port, null, null, "a".getBytes());
		// The short sender form is expected to publish at qos 1.
		assertEquals("send/default " + encoded("a") + " 1", next(received));
		send("send/full", "b", 0, false, false, port);
		assertEquals("send/full " + encoded("b") + " 0", next(received));

		Topic[] topics = SendTopics.class.getAnnotation(Topics.class).value();
		// topics[1] is the non-SENDER annotation, so nothing should be published for it.
		MqttV3Service.sender(topics[1], HOST, port, null, null, "ignored".getBytes());
		MqttV3Service.sender(topics[0], HOST, port, null, null, "c".getBytes());
		// Of the two SENDER topics only the first, send/topic, is expected to be used, at
		// EXACTLY_ONCE.
		assertEquals("send/topic " + encoded("c") + " 2", next(received));
		// The half-second silence covers both the ignored payload and send/unused.
		assertNull(received.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void subscriberConnectsEachTopicWithItsClientIdAndPaddedOrCutQos() throws Exception {
		// retained, so each subscription gets one as soon as it is made
		for (String topic : new String[] {"lib/sub/a", "lib/sub/b", "lib/sub/c"}) {
			send(topic, "retained", 1, true, false, port);
		}
		MqttV3Service.subscriber(es, HOST, port, null, null, Subscribed.class);
		Set<String> first = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			first.add(next(arrived));
		}
		// Worked through: a retained qos-1 message on a topic subscribed at qos 2 arrives at 1, at
		// qos 0 it arrives at 0.
		assertEquals(new HashSet<>(Arrays.asList("lib/sub/a retained 1", "lib/sub/b retained 0", "lib/sub/c retained 1")), first);
		send("lib/sub/a", "exactly", 2, false, false, port);
		// A fresh qos-2 publish arriving at 2 confirms lib/sub/a was subscribed at EXACTLY_ONCE.
		assertEquals("lib/sub/a exactly 2", next(arrived));
		// The fixed clientId is expected to leave a session stored under that key.
		assertNotNull(new DataStorage().get("mqtt-session", "lib-fixed"));
	}

	@Test
	public void messageArrivedRepliesOnSenderTopicsUnlessNull() throws Exception {
		BlockingQueue<String> replies = listen("lib/out");
		BlockingQueue<String> quiet = listen("lib/quiet/out");
		send("lib/in", "shout", 1, true, false, port);
		send("lib/quiet/in", "hush", 1, true, false, port);
		MqttV3Service.subscriber(es, HOST, port, null, null, Upper.class, Quiet.class);
		// The reply shows message received decoded text ("shout") and that its result is
		// Base64-encoded again before publishing.
		assertEquals("lib/out " + encoded("SHOUT") + " 1", next(replies));
		Set<String> given = new HashSet<>(Arrays.asList(next(arrived), next(arrived)));
		assertEquals(new HashSet<>(Arrays.asList("lib/in shout 1", "lib/quiet/in hush 1")), given);
		// Quiet returned null, so no reply may appear.
		assertNull(quiet.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void willOfAWillClassIsPublishedWhenItsConnectionBreaks() throws Exception {
		BlockingQueue<String> wills = listen("lib/will");
		send("lib/will/alive", "hello", 1, true, false, port);
		MqttV3Service.subscriber(es, HOST, port, null, null, Leaving.class);
		assertEquals("lib/will/alive hello 1", next(arrived));
		MqttClient client = Leaving.instance.getClient();
		client.disconnectForcibly(1000, 1000, false); // no DISCONNECT; Paho may not reconnect after it
		// The will text goes out as written, not Base64-encoded, and at qos 0.
		assertEquals("lib/will bye 0", next(wills));
	}

	@Test
	public void subscriberAndSenderOverTls() throws Exception {
		// The retained message is stored on the TLS broker, so the subscriber receives it over the
		// TLS connection.
		send("lib/tls", "secret", 1, true, true, tlsPort);
		MqttV3Service.subscriber(es, "localhost", tlsPort, null, null, OverTls.class);
		assertEquals("lib/tls secret 1", next(arrived));
	}

}
