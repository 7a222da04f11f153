package com.garmelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.widget.EditText;

import com.daldano.protectedapp.util.ProtectedAppControler;
import com.garmelor.host.CloudServer;
import com.garmelor.host.Relay;
import com.garmelor.host.ServiceHost;
import com.garmelor.tools.FastClickUtils;
import com.garmelor.ui.AppStart;
import com.garmelor.ui.CoreService;
import com.garmelor.ui.MonitorService;
import com.garmelor.ui.New_Login;
import com.zenrario.garmelor.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the stand-ins, waiting for the app, a phone login as a user does it. */
public class AppTestSupport {

	/** Starts the cloud stand-in (once per JVM) with no state and a fresh app process (see restart). */
	public static CloudServer start() {
		CloudServer server = CloudServer.get();
		restart();
		server.clear();
		return server;
	}

	/** The app's process ends, as after a crash or a kill, and what it left running goes with it
	 * (CoreService's loops, the protected process, the services, MonitorService.stop); the next start
	 * is a fresh process with the service host installed. */
	public static void restart() {
		CoreService.stoped = true;
		CoreService.pac.setRestartProcCallback(null);
		if (CoreService.pac.heartBeat() != -1) {
			CoreService.pac.stopProcess();
		}
		Relay.get().reset();
		CoreService.pac = new ProtectedAppControler();
		MonitorService.stop = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().startsWith(CoreService.class.getName() + "$") && e.getMethodName().equals("run")) {
					t.interrupt();
					try {
						t.join(3000);
					} catch (InterruptedException ex) {
					}
					break;
				}
			}
		}
		ServiceHost.install();
	}

	/** Runs the main looper, its clock keeping pace with real time, until cond holds (at most 20 s). */
	public static void waitUntil(BooleanSupplier cond) {
		long start = System.currentTimeMillis(), last = start;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (true) {
			long now = System.currentTimeMillis();
			looper.idleFor(Duration.ofMillis(now - last));
			last = now;
			if (cond.getAsBoolean()) {
				return;
			}
			if (now - start > 20000) {
				fail("timed out waiting (latest toast: " + toast() + ")");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/** A user's tap (after a pause, so the app's fast-click guard lets it through). */
	public static void tap(View v) {
		FastClickUtils.lastclicktime = 0;
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types phone and password on the login screen, taps 登录 and waits for the screen it opens. */
	public static Intent login(String phone, String password) {
		final New_Login a = Robolectric.buildActivity(New_Login.class).setup().get();
		waitUntil(() -> ServiceHost.get(CoreService.class) != null);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) a.findViewById(R.id.et_account)).setText(phone);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
		tap(a.findViewById(R.id.bt_login));
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return started();
	}

	/** Starts the app from the launcher (AppStart) and returns the screen it opens. Robolectric would
	 * play the splash's frames at once; here each frame takes real time, as on a device, so what the
	 * app does in the background during the splash happens in time. */
	public static Intent launch() {
		final long end = SystemClock.uptimeMillis() + 10000;
		Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
			public void doFrame(long t) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
				}
				if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null && SystemClock.uptimeMillis() < end) {
					Choreographer.getInstance().postFrameCallback(this);
				}
			}
		});
		Robolectric.buildActivity(AppStart.class).setup();
		return started();
	}

	/** The activity the app started last (null if none since the last call). */
	public static Intent started() {
		Intent last = null, i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			last = i;
		}
		return last;
	}

	/** Opens the activity of a started intent (created, resumed, visible). */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent i) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
