/*
 * Holds the broker settings: whether anonymous clients are admitted, the single username and
 * password compared otherwise, the bind address and port, and the SSL switch with its nested
 * SslEntity. BrokerMain obtains one from MqttBrokerConfigure and passes it to MQTTBroker, and
 * CheckConnect.userAuth reads the credential fields.
 */
package cool.taomu.mqtt.broker.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class MqttBrokerEntity {
	 /**
	  * Defaults to true, which makes CheckConnect.userAuth accept any username and password; only
	  * when false are the credentials below compared.
	  */
	 private boolean anonymous = true;
	 private String username;
	 private String password;

	 private String hostname = "0.0.0.0";
	 private Integer port = 1883;
	 
	 private boolean useSsl = false;  /* 是否使用SSL */
	 
	 private SslEntity ssl;

	 @Pure
	 public boolean isAnonymous() {
		 return anonymous;
	 }

	 public void setAnonymous(boolean anonymous) {
		 this.anonymous = anonymous;
	 }

	 @Pure
	 public String getUsername() {
		 return username;
	 }

	 public void setUsername(String username) {
		 this.username = username;
	 }

	 @Pure
	 public String getPassword() {
		 return password;
	 }

	 public void setPassword(String password) {
		 this.password = password;
	 }

	 @Pure
	 public String getHostname() {
		 return hostname;
	 }

	 public void setHostname(String hostname) {
		 this.hostname = hostname;
	 }

	 @Pure
	 public Integer getPort() {
		 return port;
	 }

	 public void setPort(Integer port) {
		 this.port = port;
	 }

	 @Pure
	 public boolean isUseSsl() {
		 return useSsl;
	 }

	 public void setUseSsl(boolean useSsl) {
		 this.useSsl = useSsl;
	 }

	 @Pure
	 public SslEntity getSsl() {
		 return ssl;
	 }

	 public void setSsl(SslEntity ssl) {
		 this.ssl = ssl;
	 }

	 @Override
	 @Pure
	 public String toString() {
		 ToStringBuilder b = new ToStringBuilder(this);
		 b.add("anonymous", anonymous);
		 b.add("username", username);
		 b.add("password", password);
		 b.add("hostname", hostname);
		 b.add("port", port);
		 b.add("useSsl", useSsl);
		 b.add("ssl", ssl);
		 return b.toString();
	 }
}
