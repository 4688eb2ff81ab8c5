package cool.taomu.mqtt.broker.factory;

import cool.taomu.mqtt.broker.utils.MqttUtils;

import io.netty.channel.Channel;

public class CheckConnect {
	/**
	 * 检查mqtt版本
	 */
	public static boolean version(int version) {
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
		return true;
	}
}
