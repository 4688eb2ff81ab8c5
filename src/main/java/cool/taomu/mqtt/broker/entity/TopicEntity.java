/*
 * Describes one subscription: a topic filter, the QoS the subscriber asked for, and the
 * subscriber's client id, which Publish uses to find the session to deliver to.
 */
package cool.taomu.mqtt.broker.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class TopicEntity {

	/**
	 * 订阅的主题，可含 + 和 #
	 */
	private String name;

	/**
	 * 订阅的 Qos 0,1,2
	 */
	private int qos;

	/**
	 * 订阅者
	 */
	private String clientId;

	/**
	 * The constructor leaves clientId null; it is set separately with setClientId before Publish
	 * can find the subscriber's session.
	 */
	public TopicEntity(String name, int qos) {
		this.name = name;
		this.qos = qos;
	}

	@Pure
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Pure
	public int getQos() {
		return qos;
	}

	public void setQos(int qos) {
		this.qos = qos;
	}

	@Pure
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("name", name);
		b.add("qos", qos);
		b.add("clientId", clientId);
		return b.toString();
	}

}
