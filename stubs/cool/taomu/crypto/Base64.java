/*
 * Stand-in for the maker's crypto library (cool.taomu.crypto), which no registry serves:
 * only the members that MqttV3Service and MqttCallback call, handing on to java.util.Base64.
 */
package cool.taomu.crypto;

public class Base64 {

	private final byte[] data;

	public Base64(byte[] data) {
		this.data = data;
	}

	public byte[] encode() {
		return java.util.Base64.getEncoder().encode(data);
	}

	public byte[] decode() {
		return java.util.Base64.getDecoder().decode(data);
	}

}
