/*
 * Starts a broker that refuses anonymous clients. It checks that a missing or wrong password is
 * refused with the authentication-failed reason code, while the configured password connects.
 */
package cool.taomu.mqtt.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cool.taomu.mqtt.TestBroker;
import cool.taomu.mqtt.broker.entity.MqttBrokerEntity;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.Test;

public class BrokerAuthTest {

	@Test
	public void onlyTheConfiguredCredentialsGetInWhenNotAnonymous() throws Exception {
		MqttBrokerEntity config = TestBroker.config();
		config.setAnonymous(false);
		config.setUsername("alice");
		config.setPassword("secret");
		String url = "tcp://127.0.0.1:" + TestBroker.start(config);

		MqttConnectOptions options = new MqttConnectOptions();
		// One options object is reused. The first pass sends no credentials and the second sets
		// the user and a wrong password, so the final step only swaps the password.
		for (String password : new String[] {null, "wrong"}) {
			if (password != null) {
				options.setUserName("alice");
				options.setPassword(password.toCharArray());
			}
			try {
				TestBroker.client(url, options);
				fail("connected with password " + password);
			} catch (MqttException refused) {
				assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, refused.getReasonCode());
			}
		}
		options.setPassword("secret".toCharArray());
		assertTrue(TestBroker.client(url, options).isConnected());
	}

}
