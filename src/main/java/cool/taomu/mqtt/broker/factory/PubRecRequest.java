/*
 * Handles a PUBREC in a QoS 2 exchange. It moves the pending messages from the receiving client's
 * key to the original publisher's key, then sends a PUBREC with the same message id to that
 * publisher. Entries live in "mqtt-qos2-message" as HashSets keyed by client id and message id
 * joined with '#'. For receiver s, publisher p and id 7, the set under "s#7" is removed and each
 * message reappears under "p#7", addressed as sent by s.
 */
package cool.taomu.mqtt.broker.factory;

import cool.taomu.mqtt.broker.entity.MessageEntity;
import cool.taomu.mqtt.broker.utils.MqttUtils;
import cool.taomu.mqtt.broker.utils.impl.DataStorage;
import cool.taomu.storage.inter.IStorage;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.Collections;
import java.util.HashSet;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

@Slf4j
public class PubRecRequest implements IProcess {

	private IStorage cache = new DataStorage();
	
	@Override
	public void request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
		String clientId = MqttUtils.getClientId(ctx.channel());
	
		log.info("执行了MQTT PubRec 命令 : " + clientId);
		
		MqttMessageIdVariableHeader idVariableHeader = (MqttMessageIdVariableHeader) mqttMessage.variableHeader();
		int msgId = idVariableHeader.messageId();

		HashSet<MessageEntity> qos2 = (HashSet<MessageEntity>) cache.get("mqtt-qos2-message", IterableExtensions.join(Collections.unmodifiableList(CollectionLiterals.<Object>newArrayList(clientId, Integer.valueOf(msgId))), "#"));
		if (qos2 == null) { /* 没有这个消息ID的 QoS 2 消息 */
			return;
		}
		for (MessageEntity msg : qos2) {
			// Each pass builds its own PUBREC with QoS 0 and the incoming message id.
			MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBREC, false, MqttQoS.AT_MOST_ONCE, false, 0);
			MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(msgId);
			MqttMessage message = new MqttMessage(header, varHeader);

			Channel publisher = msg.getSenderChannel();
			cache.remove("mqtt-qos2-message", IterableExtensions.join(Collections.unmodifiableList(CollectionLiterals.<Object>newArrayList(clientId, Integer.valueOf(msgId))), "#"));

			// The message now names this client and its channel as sender, so a lookup under the
			// publisher's key leads back to this client.
			msg.setSenderChannel(ctx.channel());
			String senderId = msg.getSenderId();
			msg.setSenderId(clientId);
			// PubRelRequest 读的是 HashSet，各订阅者的消息放在一起
			String key = IterableExtensions.join(Collections.unmodifiableList(CollectionLiterals.<Object>newArrayList(senderId, Integer.valueOf(msgId))), "#");
			// The stored set is copied into a new set rather than changed in place, and the new
			// set starts empty when nothing is stored. Messages from several subscribers under one
			// key such as "p#7" therefore accumulate.
			HashSet<Object> relay = new HashSet<Object>();
			HashSet<?> stored = (HashSet<?>) cache.get("mqtt-qos2-message", key);
			if (stored != null) {
				relay.addAll(stored);
			}
			relay.add(msg);
			cache.put("mqtt-qos2-message", key, relay);
			// 先存再回复，发布者的 PubRel 才能找到它
			publisher.writeAndFlush(message);
		}
	}

}
