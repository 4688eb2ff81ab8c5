/*
 * Handles an MQTT DISCONNECT by dropping the client's will, removing its session only when it
 * connected with a clean session, and closing the channel. pushWill instead publishes a stored
 * will through the shared observable.
 */
package cool.taomu.mqtt.broker.factory;

import cool.taomu.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.mqtt.broker.entity.MessageEntity;
import cool.taomu.mqtt.broker.impl.PublishObservable;
import cool.taomu.mqtt.broker.utils.MqttUtils;
import cool.taomu.mqtt.broker.utils.impl.DataStorage;
import cool.taomu.mqtt.broker.utils.inter.IObservable;
import cool.taomu.mqtt.broker.utils.inter.IObserver;
import cool.taomu.storage.inter.IStorage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DisconnectRequest implements IProcess {

	/**
	 * Obtained once and shared by every instance of this class.
	 */
	private static final IObservable<IObserver> observable = PublishObservable.getInstance();
	
	private final IStorage cache = new DataStorage();
	
	@Override
	public void request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
		log.info("执行了MQTT Disconnect 命令");
		
		String clientId = MqttUtils.getClientId(ctx.channel());
		
		ClientSessionEntity clientSession = (ClientSessionEntity) cache.get("mqtt-session", clientId);
		cache.remove("mqtt-will", clientId); /* 正常断开，遗嘱作废 */
		
		// A session kept with cleanSession false stays stored, so a later reconnect reports
		// sessionPresent.
		if (clientSession != null && clientSession.isCleanStatus()) {
			cache.remove("mqtt-session", clientId);
		}
		
		ctx.close();
	}

	
	public void pushWill(String clientId) {
		MessageEntity will = (MessageEntity) cache.get("mqtt-will", clientId);
		// The will is removed before publishing, so a repeated call for the same client finds
		// nothing.
		if (will != null) {
			cache.remove("mqtt-will", clientId);
			observable.publish(will);
		}
	}
}
