/*
 * Groups the key store settings that sit in MqttBrokerEntity beside its useSsl flag: the store
 * type, the file path, two passwords and whether client certificates are wanted. It only stores
 * values and exposes them through getters, setters and toString.
 */
package cool.taomu.mqtt.broker.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
public class SslEntity {
	 /**
	  * Defaults to false, as any unset boolean field does.
	  */
	 private boolean useClientCA;    /* 是否启用客户端的ca证书 */
	 /**
	  * Stays null unless set, as do the path and both passwords below.
	  */
	 private String keyStoreType;
	 private String keyFilePath;
	 private String managerPwd;
	 private String storePwd;

	 @Pure
	 public boolean isUseClientCA() {
		 return useClientCA;
	 }

	 public void setUseClientCA(boolean useClientCA) {
		 this.useClientCA = useClientCA;
	 }

	 @Pure
	 public String getKeyStoreType() {
		 return keyStoreType;
	 }

	 public void setKeyStoreType(String keyStoreType) {
		 this.keyStoreType = keyStoreType;
	 }

	 @Pure
	 public String getKeyFilePath() {
		 return keyFilePath;
	 }

	 public void setKeyFilePath(String keyFilePath) {
		 this.keyFilePath = keyFilePath;
	 }

	 @Pure
	 public String getManagerPwd() {
		 return managerPwd;
	 }

	 public void setManagerPwd(String managerPwd) {
		 this.managerPwd = managerPwd;
	 }

	 @Pure
	 public String getStorePwd() {
		 return storePwd;
	 }

	 public void setStorePwd(String storePwd) {
		 this.storePwd = storePwd;
	 }

	 @Override
	 @Pure
	 public String toString() {
		 ToStringBuilder b = new ToStringBuilder(this);
		 b.add("useClientCA", useClientCA);
		 b.add("keyStoreType", keyStoreType);
		 b.add("keyFilePath", keyFilePath);
		 b.add("managerPwd", managerPwd);
		 b.add("storePwd", storePwd);
		 return b.toString();
	 }
}
