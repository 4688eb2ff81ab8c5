/*
 * Container Java builds when @Topic is repeated on a class; its SUBSCRIBER entries are subscribed
 * and its SENDER entries get replies.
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
public @interface Topics {

    Topic[] value();

}
