/*
 * Handles an MQTT SUBSCRIBE by turning each requested topic into a TopicEntity tagged with the
 * client id. Topics that pass a name pattern get a Publish observer in the shared
 * PublishObservable under "clientId#topic" and set off a RetainObservable publish. The others have
 * their QoS set to FAILURE. The list keeps request order, so the SUBACK return codes line up
 * one-to-one with the requested subscriptions. The client id comes from the channel attribute,
 * with one retry after 100 ms.
 */
package cool.taomu.mqtt.broker.factory;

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
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.oro.text.perl.Perl5Util;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribe 订阅请求
 */
public class SubscribeRequest implements IProcess {
	private static final Logger LOG = LoggerFactory.getLogger(SubscribeRequest.class);

	/**
	 * Both observables are static singletons, so every handler instance registers into the same
	 * process-wide maps.
	 */
	private static final IObservable<IObserver> retainObservable = RetainObservable.getInstance();
	private static final IObservable<IObserver> observable = PublishObservable.getInstance();

	@Override
	public void request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
		// Other message types are ignored, and no SUBACK is sent for them.
		if (!(mqttMessage instanceof MqttSubscribeMessage)) {
			return;
		}
		// clientId 可能尚未设置到管道属性中,稍等后再取一次
		String clientId = MqttUtils.getClientId(ctx.channel());
		if (clientId == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				// The InterruptedException is rethrown unchecked, and since it is outside the try
				// below it leaves request.
				throw Exceptions.sneakyThrow(ex);
			}
			clientId = MqttUtils.getClientId(ctx.channel());
		}
		LOG.info("\u6267\u884c\u4e86MQTT Subscribe \u547d\u4ee4 : " + clientId);

		try {
			MqttSubscribeMessage subscribeMessage = (MqttSubscribeMessage) mqttMessage;
			int messageId = subscribeMessage.variableHeader().messageId();

			// 订阅的主题列表
			// 这里有多个主题，就是在客户端订阅多个主题的时候。比如客户端可能订阅这样的主题
			// xxx/xx/xx, #, +
			List<MqttTopicSubscription> topics = subscribeMessage.payload().topicSubscriptions();
			// Observers are registered before the SUBACK is written. The retained publish is only
			// submitted to a pool, so its work can run before or after the SUBACK goes out.
			ArrayList<TopicEntity> validTopicList = registerTopics(ctx, topics);

			// ctx是客户端的客户端订阅消息,
			// topics是客户端需要订阅的主题列表
			synchronized (validTopicList) {
				// registerTopics adds every topic, refused ones included, so the list is empty
				// only when the SUBSCRIBE carried no topics; then no SUBACK is sent.
				if (validTopicList == null || validTopicList.size() == 0) {
					LOG.info(String.format("Valid all subscribe topic failure,messageId:%s", messageId));
					return;
				}

				MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.SUBACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
				MqttMessageIdVariableHeader varHeader = MqttMessageIdVariableHeader.from(messageId);

				// The SUBACK grants the QoS each subscription asked for, 0x80 for a refused topic.
				List<Integer> topicQos = getTopicQos(validTopicList);
				MqttSubAckPayload payload = new MqttSubAckPayload(topicQos);
				MqttSubAckMessage ackMessage = new MqttSubAckMessage(header, varHeader, payload);
				ctx.writeAndFlush(ackMessage);
			}
		} catch (Exception ex) {
			// Any failure is logged at debug level only, and the client gets no SUBACK.
			LOG.debug("subscribe requst exception:", ex);
		}
	}

	/**
	 * 获取订阅服务等级列表
	 */
	public List<Integer> getTopicQos(List<TopicEntity> topics) {
		// The list is presized and filled in list order, so index i holds the code for
		// subscription i.
		ArrayList<Integer> qoss = new ArrayList<Integer>(topics.size());
		for (TopicEntity topic : topics) {
			qoss.add(topic.getQos());
		}
		return qoss;
	}

	/**
	 * ctx是客户端的客户端订阅消息,topics是客户端需要订阅的主题列表
	 */
	public synchronized ArrayList<TopicEntity> registerTopics(ChannelHandlerContext ctx, List<MqttTopicSubscription> topics) {
		// The method lock on this handler plus the lock on ctx serialize registrations that go
		// through the same handler and context.
		synchronized (ctx) {
			String clientId = MqttUtils.getClientId(ctx.channel());
			ArrayList<TopicEntity> topicList = new ArrayList<TopicEntity>();
			for (MqttTopicSubscription sub : topics) {
				String topicName = sub.topicName();
				// This is the numeric QoS the client asked for: 0, 1 or 2.
				int qos = sub.qualityOfService().value();
				TopicEntity topic = new TopicEntity(topicName, qos);
				topic.setClientId(clientId);
				LOG.info("\u8ba2\u9605Topic {} \u7684\u7528\u6237{}", topic.getName(), clientId);
				// 注册新的消息发送回调
				Perl5Util p5 = new Perl5Util();
				// Only names starting with letters or digits pass, e.g. "a/b_c" or "a/#"; "#" or
				// "+" alone fail, get no observer or retained delivery and are refused in the SUBACK.
				boolean matched = p5.match("/^[A-Za-z0-9]+([\\/A-Za-z0-9_]*|\\/\\+||\\/\\#)$/", topic.getName());
				if (matched) {
					IObserver instance = new Publish(topic);
					// The observer key is "clientId#topic", e.g. "c1#a/b"; registering the same
					// key again replaces the earlier observer.
					String key = IterableExtensions.join(Collections.unmodifiableList(CollectionLiterals.newArrayList(new String[]{clientId,
							topic.getName()})), "#");
					// Unregistering first is needed because the multimap keeps duplicates, so
					// register alone would add a second observer.
					observable.unregister(key);
					observable.register(key, instance);
					// 讓retainObservable 調用publish topic
					retainObservable.publish(topic);
				} else {
					// getTopicQos later copies this value into the SUBACK.
					topic.setQos(MqttQoS.FAILURE.value());
				}
				// Refused topics are kept so that the SUBACK still has one code per requested
				// topic.
				topicList.add(topic);
			}
			return topicList;
		}
	}
}
