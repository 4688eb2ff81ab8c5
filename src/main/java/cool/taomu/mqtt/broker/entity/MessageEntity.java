/*
 * Carries one MQTT message through the broker, with its sender, routing flags, packet type and raw
 * payload. ConnectRequest fills one with a client's will. PubRecRequest keeps sets of them for QoS
 * 2 exchanges and rewrites the sender fields as the exchange moves from one client to another.
 */
package cool.taomu.mqtt.broker.entity;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.io.Serializable;
import java.nio.ByteBuffer;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class MessageEntity implements Serializable{

	
	/**
	 * Marked transient so Java serialization skips the live Netty channel, which is null after
	 * deserialization; toString leaves it out as well.
	 */
	private transient Channel senderChannel;
	
	private String senderId;
	private int msgId;
	
	/**
	 * Qos 0,1,2
	 */
	private int qos;

	private String topic;

	/**
	 * 是不是重复的报文
	 */
	private boolean dup;

	/**
	 * 保留的消息
	 */
	private boolean retain = false;

	/**
	 * 消息的类型 CONNECT = 1 : 客户端请求连接服务端 CONNACK = 2 : 连接确认 PUBLISH = 3 : 发布消息 PUBACK = 4
	 * : QoS 1消息发布收到确认 PUBREC = 5 : 发布收到（保证交付第一步） PUBREL = 6 : 发布释放（保证交付第二步） PUBCOMP = 7 :
	 * QoS 2消息发布完成（保证交互第三步） SUBSCRIBE = 8 : 客户端订阅请求 SUBACK = 9 : 订阅请求确认 UNSUBSCRIBE = 10 :
	 * 客户端取消订阅请求 UNSUBACK = 11 : 取消订阅确认 PINGREQ = 12 : 心跳请求 PINGRESP = 13 : 心跳响应 DISCONNECT =
	 * 14 : 客户端断开连接 15 : 预留
	 */
	private Integer type;

	/**
	 * 消息的内容
	 */
	private byte[] payload;
	
	/**
	 * Copies every readable byte into a new array sized to readableBytes and advances the buffer's
	 * reader index, then stores and returns that array. For example, 5 readable bytes give a
	 * 5-byte array and leave 0 readable, so a second call on the same buffer yields an empty
	 * array.
	 */
	public byte[] setPayload(ByteBuf byteBuf) {
		final ByteBuffer bb = ByteBuffer.allocate(byteBuf.readableBytes());
	    byteBuf.readBytes(bb);

	    return payload = bb.array();
	}

	@Pure
	public Channel getSenderChannel() {
		return senderChannel;
	}

	public void setSenderChannel(Channel senderChannel) {
		this.senderChannel = senderChannel;
	}

	@Pure
	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	@Pure
	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	@Pure
	public int getQos() {
		return qos;
	}

	public void setQos(int qos) {
		this.qos = qos;
	}

	@Pure
	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	@Pure
	public boolean isDup() {
		return dup;
	}

	public void setDup(boolean dup) {
		this.dup = dup;
	}

	@Pure
	public boolean isRetain() {
		return retain;
	}

	public void setRetain(boolean retain) {
		this.retain = retain;
	}

	@Pure
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	@Pure
	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("senderId", senderId);
		b.add("msgId", msgId);
		b.add("qos", qos);
		b.add("topic", topic);
		b.add("dup", dup);
		b.add("retain", retain);
		b.add("type", type);
		b.add("payload", payload);
		return b.toString();
	}
	
}
