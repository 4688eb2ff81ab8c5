/*
 * Handles UNSUBSCRIBE by unregistering, for each listed filter, the key the client registered in
 * the shared PublishObservable. It then answers with an UNSUBACK that carries the request's
 * message id.
 */
package cool.taomu.mqtt.broker.factory;

import cool.taomu.mqtt.broker.impl.PublishObservable;
import cool.taomu.mqtt.broker.utils.MqttUtils;
import cool.taomu.mqtt.broker.utils.inter.IObservable;
import cool.taomu.mqtt.broker.utils.inter.IObserver;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UnsubscribeRequest implements IProcess {

	private static final IObservable<IObserver> observable = PublishObservable.getInstance();

	@Override
	public void request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
		MqttUnsubscribeMessage unsubscribe = (MqttUnsubscribeMessage) mqttMessage;
		String clientId = MqttUtils.getClientId(ctx.channel());
		log.info("执行了MQTT Unsubscribe 命令 : {}", clientId);

		// SubscribeRequest 以 "clientId#topic" 注册
		for (String topic : unsubscribe.payload().topics()) {
			// For example, client c1 leaving "sensor/+" unregisters the key "c1#sensor/+".
			observable.unregister(clientId + "#" + topic);
		}

		// The UNSUBACK is sent even when none of the listed filters had been subscribed.
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.UNSUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
		ctx.writeAndFlush(new MqttUnsubAckMessage(header, MqttMessageIdVariableHeader.from(unsubscribe.variableHeader().messageId())));
	}

}
