// Stand-in for a gateway in Wi-Fi setup (pairing) mode, the device that the EasySdk jar and the native
// airkiss library talk to. Shared device state: the EasySdk stand-in here and the airkiss shadow in
// stubs/host both ask it. The test or the start sets pairingSerial (12 hex digits, e.g. "A1B2C3D4E5F6")
// to put a gateway in pairing mode, null for none; wifiPassword, when set, is the Wi-Fi network's
// password and the device joins (and answers) only if it was sent that password; answerLength is the
// length of its answer packet (42 as the app expects; at least 42).
package yhq.jad.easysdk;

public class WifiSetupDevice {

	public static volatile String pairingSerial;
	public static volatile String wifiPassword;
	public static volatile int answerLength = 42;

	/**
	 * What the device answers after hearing the Wi-Fi password: the packet of answerLength bytes with its
	 * serial's six bytes at 36..41; null when no gateway is in pairing mode or the password is not the
	 * network's.
	 */
	public static byte[] answer(String password) {
		String serial = pairingSerial;
		String wifi = wifiPassword;
		if (serial == null || (wifi != null && !wifi.equals(password))) {
			return null;
		}
		byte[] packet = new byte[answerLength];
		for (int i = 0; i < 6; i++) {
			packet[36 + i] = (byte) Integer.parseInt(serial.substring(i * 2, i * 2 + 2), 16);
		}
		return packet;
	}
}
