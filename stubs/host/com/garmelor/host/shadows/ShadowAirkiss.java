// Stands in for the natives of com.daldano.airkiss (library airkiss, a Wi-Fi setup device): naming it in
// robolectric.properties makes the class load without the library. startAirKiss(password, ssid, listener)
// sends the Wi-Fi password: about half a second later the gateway in pairing mode (WifiSetupDevice)
// answers, and the listener's callback(byte[]) gets its answer on that worker thread; stopAirKiss stops.
package com.garmelor.host.shadows;

import com.daldano.airkiss;

import yhq.jad.easysdk.WifiSetupDevice;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(airkiss.class)
public class ShadowAirkiss {
	private static volatile Thread sender;

	@Implementation
	protected static void initAirKiss() {
	}

	@Implementation
	protected static void startAirKiss(final String password, String ssid, final Object listerner) {
		sender = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
				byte[] answer = WifiSetupDevice.answer(password);
				if (sender == this && answer != null) {
					try {
						Method m = listerner.getClass().getDeclaredMethod("callback", byte[].class);
						m.setAccessible(true);
						m.invoke(listerner, (Object) answer);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		};
		sender.start();
	}

	@Implementation
	protected static void stopAirKiss() {
		Thread t = sender;
		sender = null;
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
		}
	}
}
