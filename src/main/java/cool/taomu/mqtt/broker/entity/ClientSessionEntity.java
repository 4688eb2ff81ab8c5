/*
 * Holds one client's session: its id, the Netty context that Publish writes outgoing PUBLISH
 * packets to, and the clean-session flag.
 */
package cool.taomu.mqtt.broker.entity;

import io.netty.channel.ChannelHandlerContext;

import java.io.Serializable;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class ClientSessionEntity implements Serializable {

	/**
	 * Key under which Publish looks this session up in the mqtt-session cache.
	 */
	private String clientId;

	/**
	 * 客户端的连接
	 */
	private transient ChannelHandlerContext ctx;

	/**
	 * 是否清理会话
	 */
	private boolean cleanStatus;

	@Pure
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	@Pure
	public ChannelHandlerContext getCtx() {
		return ctx;
	}

	public void setCtx(ChannelHandlerContext ctx) {
		this.ctx = ctx;
	}

	@Pure
	public boolean isCleanStatus() {
		return cleanStatus;
	}

	public void setCleanStatus(boolean cleanStatus) {
		this.cleanStatus = cleanStatus;
	}

	@Override
	@Pure
	public String toString() {
		// Leaves out ctx, just as serialization does through the transient modifier, so neither
		// carries the live connection.
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("clientId", clientId);
		b.add("cleanStatus", cleanStatus);
		return b.toString();
	}

}
