/*
 * Provides the static checks that ConnectRequest runs on a CONNECT packet, in this order: protocol
 * version, client id, address authorization and credentials. They compare against one static
 * config object that every caller shares.
 */
package cool.taomu.mqtt.broker.factory;

import cool.taomu.mqtt.broker.entity.MqttBrokerEntity;
import cool.taomu.mqtt.broker.utils.MqttUtils;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class CheckConnect {
	/**
	 * 服务端配置，MQTTBroker 启动时设置
	 */
	public static MqttBrokerEntity config = new MqttBrokerEntity();

	/**
	 * 检查mqtt版本
	 */
	public static boolean version(int version) {
		// Accepts only protocol levels 3 and 4, so any other level, such as 5, returns false and
		// gets an unacceptable-version reply.
		switch (version) {
		case 3:
			return true;
		case 4:
			return true;
		}
		return false;
	}
	
	/**
	 * 规范客户端与发来的ID是否一致
	 */
	public static boolean clientId(Channel ch, String clientId) {
		if (MqttUtils.getClientId(ch).equals(clientId)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断用户端是否有权限连接服务端
	 */
	public static boolean authorized(String ip, String clientId) {
		return true;
	}
	
	/**
	 * 用户密码，ID是否合法
	 */
	public static boolean userAuth(String clientId, String userName, byte[] password) {
		// Anonymous mode short-circuits to true. Otherwise the username must equal the configured
		// one, where two nulls count as equal, and a non-null password, decoded as UTF-8, must
		// equal the configured password.
		return config.isAnonymous() || (Objects.equals(config.getUsername(), userName) && password != null
				&& Objects.equals(config.getPassword(), new String(password, StandardCharsets.UTF_8)));
	}
}
