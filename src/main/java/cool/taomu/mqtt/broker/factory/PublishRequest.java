/*
 * Handles an incoming PUBLISH. The packet is copied into a MessageEntity together with the
 * sender's channel, and it becomes the topic's retained message when the retain flag is set. It is
 * then handed to the broker-wide PublishObservable, whose Publish observers deliver it to matching
 * subscriptions. A QoS 1 publisher gets its PUBACK after the fan-out call; QoS 0 gets no reply.
 */
package cool.taomu.mqtt.broker.factory;

import cool.taomu.mqtt.broker.entity.MessageEntity;
import cool.taomu.mqtt.broker.entity.TopicEntity;
import cool.taomu.mqtt.broker.impl.Publish;
import cool.taomu.mqtt.broker.impl.PublishObservable;
import cool.taomu.mqtt.broker.impl.RetainObservable;
import cool.taomu.mqtt.broker.utils.MqttUtils;
import cool.taomu.mqtt.broker.utils.inter.IObservable;
import cool.taomu.mqtt.broker.utils.inter.IObserver;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PublishRequest implements IProcess {

	/**
	 * Both observables are singletons shared with the other processors; UnsubscribeRequest, for
	 * example, unregisters from the same PublishObservable.
	 */
	private static final IObservable<IObserver> retainObservable = RetainObservable.getInstance();
	private static final IObservable<IObserver> observable = PublishObservable.getInstance();

	@Override
	public void request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
		MqttPublishMessage publish = (MqttPublishMessage) mqttMessage;

		MessageEntity message = new MessageEntity();
		// The sender's channel is kept so that later handshake steps can answer the publisher
		// directly.
		message.setSenderChannel(ctx.channel());
		message.setSenderId(MqttUtils.getClientId(ctx.channel()));
		message.setMsgId(publish.variableHeader().packetId());
		message.setQos(publish.fixedHeader().qosLevel().value());
		message.setTopic(publish.variableHeader().topicName());
		message.setDup(publish.fixedHeader().isDup());
		message.setRetain(publish.fixedHeader().isRetain());
		message.setPayload(publish.payload());
		log.info("执行了MQTT Publish 命令 : {} topic : {}", message.getSenderId(), message.getTopic());

		if (message.isRetain()) {
			// 每个主题只保留最后一条，之后订阅的客户端会收到它
			retainObservable.unregister(message.getTopic());
			// The observer captures this message. When it is later invoked with a subscription's
			// TopicEntity, it wraps that subscription in a Publish and delivers the captured
			// message to it.
			retainObservable.register(message.getTopic(), (retain, topic) -> new Publish((TopicEntity) topic).publish(retain, message));
		}
		observable.publish(message);

		// Qos 2 由订阅者的 PubRec 经 PubRecRequest 回复发布者
		if (message.getQos() == MqttQoS.AT_LEAST_ONCE.value()) {
			MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
			ctx.writeAndFlush(new MqttPubAckMessage(header, MqttMessageIdVariableHeader.from(message.getMsgId())));
		}
	}

}
