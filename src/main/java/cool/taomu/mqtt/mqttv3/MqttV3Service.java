/*
 * Connects annotated MqttCallback classes to a broker and publishes messages. The public
 * subscriber method hands each callback class to the executor. The task reads the class's @Topic
 * or @Topics and, through the private subscriber, opens one long-lived client per SUBSCRIBER topic
 * with the callback wired in. The sender overloads all end in the full one, which connects,
 * publishes a Base64-encoded payload and closes again per message. Host, port and credentials
 * travel through every call rather than being held in fields.
 */
package cool.taomu.mqtt.mqttv3;

import com.google.gson.Gson;

import cool.taomu.crypto.Base64;
import cool.taomu.mqtt.mqttv3.Topic.MessageType;
import cool.taomu.mqtt.mqttv3.Topic.QoS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import lombok.val;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttV3Service {

    private static final Logger LOG = LoggerFactory.getLogger(MqttV3Service.class);

    /**
     * 订阅
     *
     * @param es
     * @param host
     * @param port
     * @param username
     * @param password
     * @param callbacks
     */
    public static void subscriber(final ExecutorService es, final String host, final int port, final String username, final String password, final Class<? extends MqttCallback>... callbacks) {
        // Null classes are skipped; each remaining class gets its own task, so connects run on the
        // executor's threads, not the caller's.
        Arrays.asList(callbacks).stream()
                .filter(it -> null != it)
                .forEach(callback -> {
                    val runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Java wraps two or more repeated @Topic annotations in @Topics, while
                            // a single one stays a plain @Topic; the two branches cover both
                            // cases.
                            val topics = callback.getAnnotation(Topics.class);
                            if (null != topics) {
                                Arrays.asList(topics.value())
                                        .stream()
                                        .filter(it -> null != it)
                                        .filter(it -> MessageType.SUBSCRIBER.equals(it.messageType()))
                                        .forEach(it -> subscriber(it, host, port, username, password, callback));
                            } else {
                                // Null when the class has no @Topic; the private subscriber then
                                // does nothing.
                                final Topic topic = callback.getAnnotation(Topic.class);
                                subscriber(topic, host, port, username, password, callback);
                            }
                        }
                    };
                    es.execute(runnable);
                });
    }

    /**
     * 发布信息
     *
     * @param topic
     * @param host
     * @param port
     * @param username
     * @param password
     * @param message
     */
    public static void sender(final Topic topic, final String host, final int port, final String username, final String password, final byte[] message) {

        // Topics typed SUBSCRIBER are ignored. Only the first topic name and the first QoS are
        // used, so both arrays need at least one entry; the QoS ordinal is the MQTT level, e.g.
        // AT_LEAST_ONCE gives 1.
        if (MessageType.SENDER.equals(topic.messageType())) {
            sender(topic.value()[0], topic.timeout(), topic.isSsl(), topic.clientId(), topic.qos()[0].ordinal(), topic.retain(), host, port, username, password, message);
        }

    }

    /**
     * 使用系统默认信息，发布信息
     *
     * @param topic
     * @param host
     * @param port
     * @param username
     * @param password
     * @param message
     */
    public static void sender(final String topic, final String host, final int port, final String username, final String password, final byte[] message) {
        // Defaults: 6000 as connection timeout, plain tcp, a new random client ID per call, QoS 1
        // and retained.
        sender(topic, 6000, false, UUID.randomUUID().toString(), QoS.AT_LEAST_ONCE.ordinal(), true, host, port, username, password, message);
    }

    /**
     * 发布信息
     *
     * @param topic
     * @param timeout
     * @param isSsl
     * @param clientId
     * @param qos
     * @param retain
     * @param host
     * @param port
     * @param username
     * @param password
     * @param message
     */
    public static void sender(final String topic, final int timeout, final boolean isSsl, final String clientId, final int qos, final boolean retain, final String host, final int port, final String username, final String password, final byte[] message) {
        // Every call connects, publishes and closes on its own, so each message pays for a full
        // connect.
        try (final MemoryPersistence memoryPersistence = new MemoryPersistence()) {
            val mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            mqttConnectOptions.setCleanSession(true);

            //账号密码（如果设置过账号密码，需要提供）
            if (null != username) {
                mqttConnectOptions.setUserName(username);
                // Once a username is given, password must be non-null; otherwise the exception
                // raised here is caught below and only logged.
                mqttConnectOptions.setPassword(password.toCharArray());
            }

            mqttConnectOptions.setConnectionTimeout(timeout);
            mqttConnectOptions.setKeepAliveInterval(20); //设置会话心跳
            String brokerUrl = String.format("%s://%s:%d", isSsl ? "ssl" : "tcp", host, port);

            MqttClient mqttClient = new MqttClient(brokerUrl, clientId, memoryPersistence);
            mqttClient.connect(mqttConnectOptions);
            try {
                // Encoded here and decoded in MqttCallback.messageArrived, so both ends must use
                // this class.
                val encode = new Base64(message).encode();
                final MqttMessage mqttMessage = new MqttMessage(encode);
                mqttMessage.setQos(qos);
                mqttMessage.setRetained(retain);

                mqttClient.publish(topic, mqttMessage);
                LOG.debug("clientId: {} 发送成功", clientId);
            } finally {
                // also after a failed publish, so that the connection threads end
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                mqttClient.close();
            }

        } catch (Throwable throwable) {
            // Exceptions, including connect or publish failures, are logged and swallowed, so
            // callers get no sign of them; Errors and other Throwables are rethrown unchecked.
            if (!(throwable instanceof Exception)) {
                throw Exceptions.sneakyThrow(throwable);
            }
            LOG.info("mqtt 异常:", throwable);
        }
    }

    private static void subscriber(final Topic topic, final String host, final int port, final String username, final String password, final Class<? extends MqttCallback> callback) {
        try {
            if (null != topic && MessageType.SUBSCRIBER.equals(topic.messageType())) {
                final Will will = callback.getAnnotation(Will.class);
                if (null != topic) {
                    String jsonText = new Gson().toJson(topic.value());
                    LOG.info("Topic : " + jsonText);

                    MemoryPersistence memoryPersistence = new MemoryPersistence();
                    MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                    mqttConnectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
                    // cleanSession defaults to false in @Topic, so the broker keeps the session
                    // for the client ID across reconnects.
                    mqttConnectOptions.setCleanSession(topic.cleanSession());

                    //账号密码（如果设置过账号密码，需要提供）
                    if (null != username && !"".equals(username.trim())) {
                        // Unlike sender, a blank username counts as none here.
                        mqttConnectOptions.setUserName(username);
                        mqttConnectOptions.setPassword(password.toCharArray());
                    }
                    mqttConnectOptions.setConnectionTimeout(topic.timeout());
                    mqttConnectOptions.setKeepAliveInterval(topic.keepAlive()); //设置会话心跳
                    if (null != will) {
                        // The @Will on the callback class becomes the last-will message, its text
                        // sent as UTF-8 bytes.
                        mqttConnectOptions.setWill(will.topic(), will.message().getBytes("UTF-8"), will.qos(), will.retain());
                    }

                    String brokerUrl = String.format("%s://%s:%d", topic.isSsl() ? "ssl" : "tcp", host, port);

                    String clientId = UUID.randomUUID().toString();
                    // "uuid" is the @Topic default and means a fresh random ID per connection; any
                    // other value is used as given.
                    if (!topic.clientId().equals("uuid")) {
                        clientId = topic.clientId();
                    }
                    MqttClient mqttClient = new MqttClient(brokerUrl, clientId, memoryPersistence);

                    // Needs an accessible no-argument constructor; each subscribed @Topic gets its
                    // own callback instance.
                    MqttCallback mc = callback.newInstance();
                    // Set before connect, so the callback already has host, port and credentials
                    // when the first message arrives and it forwards a reply.
                    mc.setClient(mqttClient);
                    mc.setOptions(mqttConnectOptions);
                    mc.setHost(host);
                    mc.setPort(port);

                    //账号密码（如果设置过账号密码，需要提供）
                    if (null != username && !"".equals(username.trim())) {
                        mc.setUsername(username);
                        mc.setPassword(password);
                    }

                    // Registered before connect and subscribe, so messages delivered right after
                    // subscribing reach the callback.
                    mqttClient.setCallback(mc);
                    mqttClient.connect(mqttConnectOptions);

                    // QoS levels pair with topic names by position; extra QoS entries beyond the
                    // topic count are dropped.
                    final ArrayList<Integer> qoss = new ArrayList<>();
                    // E.g. topics {a,b,c} with qos {EXACTLY_ONCE} give [2] here and [2,0,0] after
                    // the padding below; the default {AT_LEAST_ONCE} with two topics gives [1,0].
                    qoss.addAll(Arrays.asList(topic.qos()).stream().limit(topic.value().length).map(it -> it.ordinal()).collect(Collectors.toList()));
                    // 未指定 QoS 的主题补 AT_MOST_ONCE
                    while (qoss.size() < topic.value().length) {
                        qoss.add(QoS.AT_MOST_ONCE.ordinal());
                    }
                    //订阅主题
                    mqttClient.subscribe(topic.value(), qoss.stream().mapToInt(Integer::intValue).toArray());

                    //释放资源
                    Runtime runtime = Runtime.getRuntime();
                    // Nothing in this class closes the client afterwards; on JVM shutdown this
                    // hook unsubscribes, disconnects and closes the persistence.
                    runtime.addShutdownHook(new Thread() {
                        @Override
                        public void run() {
                            try {
                                mqttClient.unsubscribe(topic.value());
                                mqttClient.disconnect();
                                memoryPersistence.close();
                            } catch (Throwable throwable) {
                                throw Exceptions.sneakyThrow(throwable);
                            }
                        }
                    });
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, is rethrown unchecked and ends the executor task, so
            // later @Topic entries of the same class are not subscribed.
            throw Exceptions.sneakyThrow(throwable);
        }

    }

}
