/*
 * Sets the MQTT last-will message for a subscribing callback class. The private subscriber reads
 * it from the class and passes topic, message as UTF-8 bytes, qos and retain to the connect
 * options. The broker publishes it if the connection drops without a proper disconnect.
 */
package cool.taomu.mqtt.mqttv3;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Will {

    /**
     * 遗嘱消息发布的主题
     *
     * @return
     */
    String topic();

    /**
     * 谁订阅，谁就能接受。
     * <p>
     * 该参数用于配置遗嘱消息的内容。
     *
     * @return
     */
    String message();

    /**
     * 遗嘱消息的发布者发布遗嘱消息所使用的 QoS。
     *
     * @return
     */
    int qos() default 0;

    /**
     * 是否为保留消息。
     *
     * @return
     */
    boolean retain() default true;

}
