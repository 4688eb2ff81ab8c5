/*
 * Receives messages for a client built by MqttV3Service.subscriber. Each payload is decoded with
 * Base64 and handed to the subclass's message method. A non-null reply is then published to every
 * SENDER topic declared on the subclass. MqttV3Service sets the client, options, host, port and
 * credentials on the instance before connecting, and messageArrived reuses them for those replies.
 */
package cool.taomu.mqtt.mqttv3;

import cool.taomu.crypto.Base64;
import cool.taomu.mqtt.mqttv3.Topic.MessageType;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;
import lombok.val;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Accessors
public abstract class MqttCallback extends MqttCallbackExtend implements org.eclipse.paho.client.mqttv3.MqttCallback {

    private static final Logger LOG = LoggerFactory.getLogger(MqttCallback.class);

    @Setter
    @Getter
    private MqttClient client;
    @Setter
    @Getter
    private MqttConnectOptions options;
    @Setter
    @Getter
    private String host;
    @Setter
    @Getter
    private int port;
    @Setter
    @Getter
    private String password;
    @Setter
    @Getter
    private String username;

    @Override
    public void connectionLost(Throwable cause) {
        LOG.debug("连接丢失", cause);

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

        // Logs each topic the delivered message went to, at debug level.
        Arrays.asList(token.getTopics()).forEach(it -> {
            LOG.debug("Client deliveryComplete : {}", it);
        });

    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        val payload = message.getPayload();
        // MqttV3Service.sender encodes payloads with this Base64 class, so this reverses it before
        // the subclass sees the bytes.
        val decode = new Base64(payload).decode();
        val response = this.message(topic, decode);

        if (null != response) {
            // getClass gives the concrete subclass, where the annotations sit; each forwarded
            // reply opens its own short connection in sender.
            val topics = this.getClass().getAnnotation(Topics.class);
            // 只有单个 @Topic 注解时没有 Topics，无需转发
            if (null != topics) {
                Arrays.asList(topics.value()).stream()
                        .filter(it -> MessageType.SENDER.equals(it.messageType()))
                        .forEach(it -> MqttV3Service.sender(it, host, port, username, password, response));
            }
        }

    }

    /**
     * 消息回调
     *
     * @param topic
     * @param message
     * @return
     */
    public abstract byte[] message(final String topic, final byte[] message);

}
