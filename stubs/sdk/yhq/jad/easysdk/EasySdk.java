// Stand-in for the EasySdk jar (yhq.jad.easysdk.EasySdk), the smart-config sender of a Wi-Fi setup
// device. Start() broadcasts the Wi-Fi password; the gateway in pairing mode (WifiSetupDevice) hears it
// and answers about half a second later; chek_data() returns that answer once it has arrived,
// null before; Stop() stops broadcasting and drops what was received.
package yhq.jad.easysdk;

public class EasySdk {

	private volatile byte[] received;
	private volatile Thread sender;

	public int Start(byte[] psk, int len) {
		final String password = new String(psk, 0, len);
		received = null;
		sender = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
				if (sender == this) {
					received = WifiSetupDevice.answer(password);
				}
			}
		};
		sender.start();
		return 0;
	}

	public byte[] chek_data() {
		return received;
	}

	public int Stop() {
		Thread t = sender;
		sender = null;
		if (t != null) {
			t.interrupt();
		}
		received = null;
		return 0;
	}
}
