/*
 * Handles a PUBACK by removing the acknowledged message id for this client from MessageTable.
 */
package cool.taomu.mqtt.broker.factory;

import cool.taomu.mqtt.broker.utils.MessageTable;
import cool.taomu.mqtt.broker.utils.MqttUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PubAckRequest implements IProcess {

	@Override
	public void request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
		String clientId = MqttUtils.getClientId(ctx.channel());
		
		// The cast throws ClassCastException if a message of any other type is routed here.
		MqttPubAckMessage puback = (MqttPubAckMessage) mqttMessage;
		int msgId = puback.variableHeader().messageId();
	
		MessageTable.table.remove(clientId, msgId);
		log.info("执行了MQTT PubAck 命令 clientId : {} messageId : {}", clientId, msgId);
	}

}
