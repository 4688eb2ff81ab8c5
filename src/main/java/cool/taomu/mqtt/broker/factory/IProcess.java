/*
 * Defines the contract for the per-packet handlers, each of which receives the channel context and
 * the decoded MQTT message.
 */
package cool.taomu.mqtt.broker.factory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

public interface IProcess {

	void request(ChannelHandlerContext ctx, MqttMessage mqttMessage);
	
}
