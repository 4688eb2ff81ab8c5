/*
 * Runs a Netty MQTT server. startTcpServer binds the configured host and port and builds each
 * accepted channel's pipeline: optional TLS, then the MQTT decoder and encoder, then one shared
 * MqttHandler. It then blocks until the server channel closes. MqttHandler routes each decoded
 * packet by type to an IProcess and answers PINGREQ itself. When a connection goes inactive, it
 * passes the channel's client id to DisconnectRequest.pushWill. It closes connections that fail
 * decoding or reach the idle timeout. The constructor also writes the configuration into a static
 * field of CheckConnect, so CheckConnect sees the configuration of the most recently constructed
 * broker.
 */
package cool.taomu.mqtt.broker;

import cool.taomu.mqtt.broker.entity.MqttBrokerEntity;
import cool.taomu.mqtt.broker.entity.SslEntity;
import cool.taomu.mqtt.broker.factory.CheckConnect;
import cool.taomu.mqtt.broker.factory.ConnectRequest;
import cool.taomu.mqtt.broker.factory.DisconnectRequest;
import cool.taomu.mqtt.broker.factory.IProcess;
import cool.taomu.mqtt.broker.factory.PubAckRequest;
import cool.taomu.mqtt.broker.factory.PubCompRequest;
import cool.taomu.mqtt.broker.factory.PubRecRequest;
import cool.taomu.mqtt.broker.factory.PubRelRequest;
import cool.taomu.mqtt.broker.factory.PublishRequest;
import cool.taomu.mqtt.broker.factory.SubscribeRequest;
import cool.taomu.mqtt.broker.factory.UnsubscribeRequest;
import cool.taomu.mqtt.broker.utils.MqttUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.xtext.xbase.lib.Exceptions;

@Slf4j
public class MQTTBroker {

	private final MqttBrokerEntity config;

	public MQTTBroker(MqttBrokerEntity config) {
		this.config = config;
		CheckConnect.config = config;
	}

	/**
	 * 启动服务，阻塞到服务关闭
	 */
	public void startTcpServer() {
		// One boss thread accepts connections; the worker group, sized by Netty's default, does
		// all channel I/O.
		EventLoopGroup boss = new NioEventLoopGroup(1);
		EventLoopGroup worker = new NioEventLoopGroup();
		try {
			// Built once and shared by every channel; null leaves the pipeline without TLS.
			SslContext sslContext = config.isUseSsl() ? sslContext(config.getSsl()) : null;
			// A single handler instance serves every connection, so the processors held in its
			// fields are shared by all of them.
			MqttHandler handler = new MqttHandler();
			ServerBootstrap bootstrap = new ServerBootstrap().group(boss, worker).channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {
							// TLS goes first so that the MQTT decoder reads decrypted bytes.
							if (sslContext != null) {
								ch.pipeline().addLast("ssl", sslContext.newHandler(ch.alloc()));
							}
							ch.pipeline().addLast(new MqttDecoder(), MqttEncoder.INSTANCE, handler);
						}
					});
			// sync() rethrows a bind failure, such as a port already in use. That failure reaches
			// the catch, and the finally then shuts both groups down.
			Channel channel = bootstrap.bind(config.getHostname(), config.getPort()).sync().channel();
			log.info("MQTT broker 启动 {}:{} ssl:{}", config.getHostname(), config.getPort(), config.isUseSsl());
			channel.closeFuture().sync();
		} catch (Exception e) {
			// sneakyThrow rethrows checked exceptions without declaring them, so callers see the
			// original exception type.
			throw Exceptions.sneakyThrow(e);
		} finally {
			boss.shutdownGracefully();
			worker.shutdownGracefully();
		}
	}

	private SslContext sslContext(SslEntity ssl) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(ssl.getKeyStoreType());
		try (InputStream in = Files.newInputStream(Paths.get(ssl.getKeyFilePath()))) {
			// The store password unlocks the keystore file; the manager password below unlocks the
			// private key inside it.
			keyStore.load(in, ssl.getStorePwd().toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, ssl.getManagerPwd().toCharArray());
		SslContextBuilder builder = SslContextBuilder.forServer(kmf);
		if (ssl.isUseClientCA()) {
			// 同一个 keystore 作为信任库，客户端必须出示证书
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			builder.trustManager(tmf).clientAuth(ClientAuth.REQUIRE);
		}
		return builder.build();
	}

	/**
	 * 把每种报文交给对应的 IProcess
	 */
	@Sharable
	private static class MqttHandler extends SimpleChannelInboundHandler<MqttMessage> {
		/**
		 * One processor per packet type, shared by all channels through the single handler
		 * instance.
		 */
		private final IProcess publish = new PublishRequest();
		private final IProcess pubAck = new PubAckRequest();
		private final IProcess pubRec = new PubRecRequest();
		private final IProcess pubRel = new PubRelRequest();
		private final IProcess pubComp = new PubCompRequest();
		private final IProcess subscribe = new SubscribeRequest();
		private final IProcess unsubscribe = new UnsubscribeRequest();
		/**
		 * Kept as its concrete type because channelInactive also calls pushWill on it.
		 */
		private final DisconnectRequest disconnect = new DisconnectRequest();

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, MqttMessage msg) {
			// A malformed packet ends the connection instead of reaching a processor.
			if (msg.decoderResult().isFailure()) {
				log.info("报文解码失败，关闭连接", msg.decoderResult().cause());
				ctx.close();
				return;
			}
			switch (msg.fixedHeader().messageType()) {
			case CONNECT:
				// A fresh ConnectRequest is made for each CONNECT, unlike the shared processors
				// above.
				new ConnectRequest().request(ctx, msg);
				break;
			case PUBLISH:
				publish.request(ctx, msg);
				break;
			case PUBACK:
				pubAck.request(ctx, msg);
				break;
			case PUBREC:
				pubRec.request(ctx, msg);
				break;
			case PUBREL:
				pubRel.request(ctx, msg);
				break;
			case PUBCOMP:
				pubComp.request(ctx, msg);
				break;
			case SUBSCRIBE:
				subscribe.request(ctx, msg);
				break;
			case UNSUBSCRIBE:
				unsubscribe.request(ctx, msg);
				break;
			case PINGREQ:
				// Answered directly with a PINGRESP of zero remaining length, which needs no
				// session state.
				ctx.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0)));
				break;
			case DISCONNECT:
				disconnect.request(ctx, msg);
				break;
			// Any other packet type, such as a CONNACK or SUBACK sent by a client, is silently
			// ignored.
			default:
				break;
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			// DISCONNECT 已删掉遗嘱，剩下的遗嘱属于异常断开的连接
			disconnect.pushWill(MqttUtils.getClientId(ctx.channel()));
			super.channelInactive(ctx);
		}

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
			// ConnectRequest.keepAlive 设置的读空闲超时
			if (evt instanceof IdleStateEvent) {
				log.info("心跳超时，关闭连接 : {}", ctx.channel().remoteAddress());
				ctx.close();
			} else {
				super.userEventTriggered(ctx, evt);
			}
		}
	}

}
