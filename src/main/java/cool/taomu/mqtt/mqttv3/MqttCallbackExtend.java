package cool.taomu.mqtt.mqttv3;

/**
 * Base of MqttCallback; it adds no members of its own.
 */
public abstract class MqttCallbackExtend {

}
