/*
 * Each instance is one subscription observing the shared message stream. publish ignores anything
 * that is not a MessageEntity or whose topic fails the filter, then finds the subscriber's session
 * and picks the delivery QoS. It records state for QoS 1 or 2 acknowledgements and writes a
 * PUBLISH to the subscriber's connection.
 */
package cool.taomu.mqtt.broker.impl;

import cool.taomu.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.mqtt.broker.entity.MessageEntity;
import cool.taomu.mqtt.broker.entity.TopicEntity;
import cool.taomu.mqtt.broker.utils.MessageTable;
import cool.taomu.mqtt.broker.utils.MqttUtils;
import cool.taomu.mqtt.broker.utils.impl.DataStorage;
import cool.taomu.mqtt.broker.utils.inter.IObservable;
import cool.taomu.mqtt.broker.utils.inter.IObserver;
import cool.taomu.storage.inter.IStorage;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.util.HashSet;

/**
 * 一个订阅：把匹配订阅主题的消息发给订阅者
 */
public class Publish implements IObserver {

	private final IStorage cache = new DataStorage();

	private final TopicEntity topic;

	public Publish(TopicEntity topic) {
		this.topic = topic;
	}

	@Override
	public void publish(IObservable<?> observable, Object message) {
		if (!(message instanceof MessageEntity) || !matches(((MessageEntity) message).getTopic())) {
			return;
		}
		MessageEntity msg = (MessageEntity) message;
		String clientId = topic.getClientId();
		ClientSessionEntity session = (ClientSessionEntity) cache.get("mqtt-session", clientId);
		// Without a session there is no connection to write to, so the message is dropped for this
		// subscription.
		if (session == null) {
			return;
		}
		// MqttUtils.getQos picks the delivery level from the message's and the subscription's QoS.
		// MQTTBrokerTest expects the lower of the two, so a QoS 2 message to a QoS 1 subscription
		// goes out at 1.
		int qos = MqttUtils.getQos(msg.getQos(), topic.getQos());
		if (qos == MqttQoS.AT_LEAST_ONCE.value()) {
			MessageTable.table.put(clientId, msg.getMsgId(), msg);
		} else if (qos == MqttQoS.EXACTLY_ONCE.value()) {
			// 每个订阅者一份副本，PubRecRequest 会改写它
			MessageEntity copy = new MessageEntity();
			copy.setSenderChannel(msg.getSenderChannel());
			copy.setSenderId(msg.getSenderId());
			copy.setMsgId(msg.getMsgId());
			copy.setQos(qos);
			copy.setTopic(msg.getTopic());
			copy.setPayload(msg.getPayload());
			HashSet<MessageEntity> qos2 = new HashSet<MessageEntity>();
			qos2.add(copy);
			cache.put("mqtt-qos2-message", clientId + "#" + msg.getMsgId(), qos2);
		}
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBLISH, false, MqttQoS.valueOf(qos), false, 0);
		MqttPublishVariableHeader varHeader = new MqttPublishVariableHeader(msg.getTopic(), msg.getMsgId());
		session.getCtx().writeAndFlush(new MqttPublishMessage(header, varHeader, Unpooled.wrappedBuffer(msg.getPayload())));
	}

	/**
	 * 主题过滤：完全相同，+ 匹配一层，结尾的 # 匹配任意多层
	 */
	private boolean matches(String name) {
		// A limit of -1 keeps trailing empty levels, so "a/" splits into "a" and "" and does not
		// match the filter "a".
		String[] filter = topic.getName().split("/", -1);
		String[] levels = name.split("/", -1);
		for (int i = 0; i < filter.length; i++) {
			// Once the earlier levels have matched, # accepts the rest, even nothing. "hash/#"
			// matches "hash/a/b/c" and also "hash", because this check runs before the length
			// check.
			if (filter[i].equals("#")) {
				return true;
			}
			if (i >= levels.length || !(filter[i].equals("+") || filter[i].equals(levels[i]))) {
				return false;
			}
		}
		// Without #, the levels must line up one to one: "plus/+" rejects "plus/a/b" here because
		// 2 levels differ from 3.
		return filter.length == levels.length;
	}

}
