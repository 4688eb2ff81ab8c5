/*
 * Runtime annotation that configures a callback class's connection and topics for MqttV3Service.
 * messageType decides whether subscriber uses the entry or replies are sent to it. qos pairs with
 * value by position. The clientId value "uuid" is replaced by a random ID.
 */
package cool.taomu.mqtt.mqttv3;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.PARAMETER})
@Repeatable(value = Topics.class)
public @interface Topic {

    /**
     * 消息类型
     * @return
     */
    MessageType messageType() default MessageType.SUBSCRIBER;

    /**
     * 主题
     * @return
     */
    String[] value();

    /**
     * 客户端ID，默认生成uuid
     * @return
     */
    String clientId() default "uuid";

    /**
     * Qos消息等级
     * @return
     */
    QoS[] qos() default {QoS.AT_LEAST_ONCE};

    /**
     * 心跳时间间隔
     * @return
     */
    int keepAlive() default 20;

    /**
     * 超时时间
     * @return
     */
    int timeout() default 10;

    /**
     * 发送消息时是否设置为保留消息
     * @return
     */
    boolean retain() default true;

    /**
     * 设置清理会话(第一次订阅)
     * 设置为true表示每次连接到服务器都以新的身份连接 如果想要只第一次连接时才以新的身份连接设置为false
     * @see org.eclipse.paho.client.mqttv3.MqttConnectOptions#setCleanSession(boolean)
     * @return
     */
    boolean cleanSession() default false;

    /**
     * ssl 选项
     * @return
     */
    boolean isSsl() default false;

    // SUBSCRIBER entries are subscribed to; SENDER entries receive callback replies and calls to
    // sender.
    public enum MessageType {
        SUBSCRIBER, SENDER
    }

    // Ordinals are used directly as MQTT QoS levels 0, 1 and 2, so the order must stay.
    public enum QoS {
        AT_MOST_ONCE, AT_LEAST_ONCE, EXACTLY_ONCE
    }

}
