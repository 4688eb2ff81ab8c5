/*
 * Handles an incoming MQTT PUBREL for a QoS 2 message. It looks up the entry stored under
 * "clientId#msgId" in the "mqtt-qos2-message" region, and for each stored entity sends a PUBREL
 * with the same message id to the channel recorded as that entity's sender. Before sending, it
 * moves the entry to a key built from the old sender id, with this client recorded as the new
 * sender.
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

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客服端第2次握手
 */
public class PubRelRequest implements IProcess {
	private final Logger LOG = LoggerFactory.getLogger(PubRelRequest.class);

	/**
	 * Each handler instance creates its own DataStorage, and every lookup below goes through it.
	 */
	private IStorage cache = new DataStorage();

	@Override
	public void request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
		String clientId = MqttUtils.getClientId(ctx.channel());
		LOG.info("\u6267\u884c\u4e86MQTT PubRel \u547d\u4ee4 : " + clientId);
		// The cast assumes the message id header that Netty's codec attaches to PUBREL packets.
		MqttMessageIdVariableHeader idVariableHeader = (MqttMessageIdVariableHeader) mqttMessage.variableHeader();
		int msgId = idVariableHeader.messageId();

		// For client "c1" and message id 7 the key is "c1#7".
		HashSet<MessageEntity> qos2 = (HashSet<MessageEntity>) this.cache.get("mqtt-qos2-message",
				IterableExtensions.join(Collections.unmodifiableList(CollectionLiterals.newArrayList(new Object[]{clientId,
				Integer.valueOf(msgId)})), "#"));
		// A missing entry means no QoS 2 message is pending for this client and id, so nothing is
		// forwarded.
		if (qos2 == null) {
			LOG.info("PubRel message id not found : " + clientId + "#" + msgId);
			return;
		}
		for (MessageEntity msg : qos2) {
			// 向发送方转发pubrel
			MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBREL, false, MqttQoS.AT_LEAST_ONCE, false, 0);
			MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(msgId);
			MqttMessage response = new MqttMessage(header, varHeader);
			Channel subscriber = msg.getSenderChannel();

			// The entry is re-keyed under the previous sender's id, so PubCompRequest finds
			// it under "senderId#msgId" with this channel recorded as sender.
			this.cache.remove("mqtt-qos2-message",
					IterableExtensions.join(Collections.unmodifiableList(CollectionLiterals.newArrayList(new Object[]{clientId,
					Integer.valueOf(msgId)})), "#"));
			msg.setSenderChannel(ctx.channel());
			String senderId = msg.getSenderId();
			msg.setSenderId(clientId);
			this.cache.put("mqtt-qos2-message",
					IterableExtensions.join(Collections.unmodifiableList(CollectionLiterals.newArrayList(new Object[]{senderId,
					Integer.valueOf(msgId)})), "#"), msg);
			// stored before the PUBREL goes out, so that the subscriber's PUBCOMP finds it
			subscriber.writeAndFlush(response);
		}
	}
}
