/*
 * Static helpers for the broker: the client id kept as a channel attribute, remote address text,
 * message id extraction, QoS downgrade and cache key names.
 */
package cool.taomu.mqtt.broker.utils;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.util.AttributeKey;

import java.net.SocketAddress;

public class MqttUtils {
	private final static AttributeKey<String> clientIdAttr = AttributeKey.valueOf("CLIENT_ID");

	/**
	 * 遠程地址
	 */
	public static String getRemoteAddr(Channel channel) {
		if (null == channel) {
			return "";
		}
		SocketAddress remote = channel.remoteAddress();
		String addr = remote != null ? remote.toString() : "";
		if (addr.length() > 0) {
			// 去掉最后一个'/'及其之前的部分
			int index = addr.lastIndexOf("/");
			if (index >= 0) {
				return addr.substring(index + 1);
			}
			return addr;
		}
		return "";
	}

	public static void setClientId(Channel channel, String clientId) {
		channel.attr(clientIdAttr).set(clientId);
	}

	public static String getClientId(Channel channel) {
		// Returns null until setClientId has run for this channel.
		return channel.attr(clientIdAttr).get();
	}

	public static int getMessageId(MqttMessage mqttMessage) {
		MqttMessageIdVariableHeader varHeader = (MqttMessageIdVariableHeader) mqttMessage.variableHeader();
		return varHeader.messageId();
	}

	/**
	 * Returns the lower of the two values, so getQos(2, 1) gives 1.
	 */
	public static int getQos(int qos1, int qos2) {
		if (qos1 < qos2) {
			return qos1;
		}
		return qos2;
	}

	public static String session(String id) {
		return "mqtt-session-" + id;
	}

	public static String qos2Message(String id) {
		// No separator is inserted, so qos2Message("c1") gives "mqtt-qos2-messagec1".
		return "mqtt-qos2-message" + id;
	}
}
