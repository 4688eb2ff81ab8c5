/*
 * When a subscriber sends PUBCOMP, looks up the entry stored under that subscriber and packet id.
 * It forwards a PUBCOMP with the same id to the publisher's channel and then removes the entry.
 */
package cool.taomu.mqtt.broker.factory;

import cool.taomu.mqtt.broker.entity.MessageEntity;
import cool.taomu.mqtt.broker.utils.MqttUtils;
import cool.taomu.mqtt.broker.utils.impl.DataStorage;
import cool.taomu.storage.inter.IStorage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

import lombok.extern.slf4j.Slf4j;

/**
 * 订阅者第3次握手：把 PubComp 转给发布者
 */
@Slf4j
public class PubCompRequest implements IProcess {

	private IStorage cache = new DataStorage();

	@Override
	public void request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
		String clientId = MqttUtils.getClientId(ctx.channel());
		int msgId = MqttUtils.getMessageId(mqttMessage);
		log.info("执行了MQTT PubComp 命令 : {}", clientId);

		// PubRelRequest 留下的消息，发送方是发布者
		String key = clientId + "#" + msgId;
		// Publish forwards the publisher's packet id unchanged, so one id names the exchange on
		// both sides. For example, subscriber s1 answering id 7 gives the key "s1#7" and a PUBCOMP
		// 7 to the publisher.
		MessageEntity msg = (MessageEntity) cache.get("mqtt-qos2-message", key);
		// An unknown or already completed key, such as a repeated PUBCOMP, is only logged.
		if (msg == null) {
			log.info("PubComp message id not found : {}", key);
			return;
		}
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBCOMP, false, MqttQoS.AT_MOST_ONCE, false, 0);
		msg.getSenderChannel().writeAndFlush(new MqttMessage(header, MqttMessageIdVariableHeader.from(msgId)));
		cache.remove("mqtt-qos2-message", key);
	}

}
