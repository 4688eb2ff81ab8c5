/*
 * Answers an MQTT CONNECT by fixing a client id and running the CheckConnect checks. On acceptance
 * it installs an idle-read timeout, records a session and saves any will. The outcome lives in the
 * fields code and sessionPresent: request sets them and the finally block passes them to response.
 * Every packet that passes the type check therefore gets exactly one CONNACK, even when an
 * exception occurs, and a refused connection is closed once that reply is written.
 */
package cool.taomu.mqtt.broker.factory;

import cool.taomu.mqtt.broker.entity.ClientSessionEntity;
import cool.taomu.mqtt.broker.entity.MessageEntity;
import cool.taomu.mqtt.broker.utils.MqttUtils;
import cool.taomu.mqtt.broker.utils.impl.DataStorage;
import cool.taomu.storage.inter.IStorage;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.IdleStateHandler;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectRequest implements IProcess {

	/**
	 * Sessions go under "mqtt-session" and wills under "mqtt-will", both keyed by client id, the
	 * same region names and keys that DisconnectRequest uses.
	 */
	private IStorage cache = new DataStorage();
	
	/**
	 * Assigned on every path inside request before the finally block calls response, which reads
	 * it together with sessionPresent.
	 */
	private MqttConnectReturnCode code;
	
	private boolean sessionPresent;
	
	@Override
	public void request(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
		if(!(mqttMessage instanceof MqttConnectMessage)) { return; }
		
		log.info("执行 Connect 操作");
		
		try {
			MqttConnectMessage connect = (MqttConnectMessage) mqttMessage;
			int version = connect.variableHeader().version();
			
			log.info("mqtt version:{}", version);
			
			boolean isCleanSession = connect.variableHeader().isCleanSession();
			
			String clientId = connect.payload().clientIdentifier();
			// An empty id is replaced by the channel's long text id, which differs for each
			// connection, so such a client never finds an earlier session under it.
			if (clientId.isEmpty()) { /* 空的客户端ID由服务端分配 */
				clientId = ctx.channel().id().asLongText();
			}
			
			// Stored on the channel before the checks, so DisconnectRequest, PubAckRequest and
			// PubRecRequest can later recover the id from the channel.
			MqttUtils.setClientId(ctx.channel(), clientId);
			
			String uname = connect.payload().userName();
			byte[] passwd = connect.payload().passwordInBytes();
			int heartbeatSec = connect.variableHeader().keepAliveTimeSeconds(); /* 客户端发来的心跳包间隔时间 */
			
			log.info("clientId:{},cleanSession:{}",clientId,isCleanSession);
			
			
			// The first failing check decides the return code, and no refusal records a session or
			// keeps a will.
			if (!CheckConnect.version(version)) {
				code = MqttConnectReturnCode.CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION;
				this.sessionPresent = false;
			} else if (!CheckConnect.clientId(ctx.channel(), clientId)) {
				code = MqttConnectReturnCode.CONNECTION_REFUSED_IDENTIFIER_REJECTED;
				this.sessionPresent = false;
			} else if(!CheckConnect.authorized(MqttUtils.getRemoteAddr(ctx.channel()), clientId)) {
				code = MqttConnectReturnCode.CONNECTION_REFUSED_NOT_AUTHORIZED;
				this.sessionPresent = false;
			} else if(!CheckConnect.userAuth(clientId, uname, passwd)) {
				code = MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD;
				this.sessionPresent = false;
			} else {
				if(!keepAlive(clientId, ctx, heartbeatSec)) {
					throw new Exception(String.format("set heartbeat failure clientId:%s,heartbeatSec:%d", clientId, heartbeatSec));
				}
				
				code = MqttConnectReturnCode.CONNECTION_ACCEPTED;
				this.sessionPresent = this.createSession(clientId, ctx, isCleanSession);
				storeWill(connect, clientId);
			}
		} catch (Exception e) {
			// Any exception above becomes a server-unavailable reply, and the finally block still
			// runs after this return, so the CONNACK is sent.
			log.info("服务不可用 :",e);
			code = MqttConnectReturnCode.CONNECTION_REFUSED_SERVER_UNAVAILABLE;
			this.sessionPresent = false;
			return;
		}finally {
			response(ctx, mqttMessage);
		}
	}

	public ChannelFuture response(ChannelHandlerContext ctx, MqttMessage mqttMessage) {
		MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.CONNACK, false, MqttQoS.AT_MOST_ONCE, false, 0);
		MqttConnAckVariableHeader varHeader = new MqttConnAckVariableHeader(code, sessionPresent);
		
		MqttConnAckMessage connAck = new MqttConnAckMessage(header, varHeader);
		ChannelFuture result = ctx.writeAndFlush(connAck);
		if (code != MqttConnectReturnCode.CONNECTION_ACCEPTED) { /* 拒绝后关闭连接 */
			// CLOSE fires once the write completes, so the client receives the refusal code before
			// the connection drops.
			result.addListener(ChannelFutureListener.CLOSE);
		}
		
		return result;
	}

	/**
	 * 创建客户端session
	 */
	protected Boolean createSession(String clientId, ChannelHandlerContext ctx, boolean cleanSession) {
		log.info("记录用户session：{}", clientId);
		
		ClientSessionEntity mqttSession = new ClientSessionEntity();
		boolean sessionPresent = false;
		mqttSession.setClientId(clientId);
		mqttSession.setCtx(ctx);
		mqttSession.setCleanStatus(cleanSession);
		
		// sessionPresent is true only when the client asks to keep its session and an entry
		// already exists. A second connect with cleanSession false reports true, while
		// cleanSession true always reports false, and the new entry replaces any old one either
		// way.
		if (!cleanSession) {
			sessionPresent = cache.get("mqtt-session", clientId) != null;
		}
		cache.put("mqtt-session", clientId, mqttSession);
		
		return sessionPresent;
	}

	/**
	 * 遗嘱存入缓存，客户端断开连接时读取
	 */
	protected int storeWill(MqttConnectMessage connectMessage,
			String clientId) {
		int result = 0;
		
		if (connectMessage.variableHeader().isWillFlag()) {
			log.info("保存遗嘱消息 ： clientId:{}", clientId);
			
			MessageEntity will = new MessageEntity();
			will.setSenderId(clientId);
			will.setRetain(connectMessage.variableHeader().isWillRetain());
			will.setQos(connectMessage.variableHeader().willQos());
			will.setTopic(connectMessage.payload().willTopic());
			will.setPayload(connectMessage.payload().willMessageInBytes());
			
			result = cache.put("mqtt-will", clientId, will);
		}
		
		return result;
	}
	
	/** 为连接设置读空闲检测，超时时间为心跳间隔的1.5倍
	 * @param clientId 客户端ID
	 * @param ctx
	 * @param heartbeatSec 心跳间隔 单位：秒
	 */
	public boolean keepAlive(String clientId, ChannelHandlerContext ctx, int heartbeatSec) {
		log.info("设置keep alive");
		// Compound assignment with a float multiplies and then truncates back to int, so 60
		// becomes 90, 5 becomes 7 and 0 stays 0. In Netty, a zero reader-idle time disables the
		// check.
		heartbeatSec *= 1.5f; /* 多加了一半的心跳时间 */
		
		// A handler already registered under this name is removed first, because Netty rejects a
		// duplicate handler name in a pipeline.
		if (ctx.pipeline().names().contains("idleStateHandler")) {
			ctx.pipeline().remove("idleStateHandler");
		}
		  
		// Added at the head of the pipeline, and it watches only reader idleness, since the writer
		// and all-idle times are 0.
		ctx.pipeline().addFirst("idleStateHandler", new IdleStateHandler(heartbeatSec, 0, 0));
		return true;
	}

}
