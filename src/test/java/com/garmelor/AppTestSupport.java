/*
 * Shared helpers for the Robolectric tests: start and restart wipe the CloudServer, the Relay and
 * the app's process-wide state, and waitUntil, tap, login, launch, started and open drive the
 * screens on the shared main looper. Every test must call start first and restart at its end,
 * because the app's loops, protected process and Timer tasks otherwise outlive it. restart tears
 * down in a fixed order: CoreService's flag, the process, the loop threads, the process again,
 * then the globals and a new ServiceHost. waitUntil moves the looper clock with wall time so
 * delayed posts fire as on a device. started drains Robolectric's queue of started activities,
 * which login, launch and the tests all read.
 */
package com.garmelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.widget.EditText;

import com.daldano.protectedapp.util.LocalSocketChannel;
import com.daldano.protectedapp.util.ProtectedAppControler;
import com.garmelor.app.AppContext;
import com.garmelor.host.CloudServer;
import com.garmelor.host.Relay;
import com.garmelor.host.ServiceHost;
import com.garmelor.tools.FastClickUtils;
import com.garmelor.ui.AppStart;
import com.garmelor.ui.CoreService;
import com.garmelor.ui.MonitorService;
import com.garmelor.ui.New_Login;
import com.zenrario.garmelor.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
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
		// clear runs after restart, once the previous test's app threads have been stopped, so
		// none of them can add state to the server after it is wiped.
		CloudServer server = CloudServer.get();
		restart();
		server.clear();
		return server;
	}

	/** The app's process ends, as after a crash or a kill, and what it left running goes with it
	 * (CoreService's loops, the protected process, the services, MonitorService.stop, the time-outs its
	 * screens scheduled on java.util.Timer, AppContext's globals); the next start is a fresh process
	 * with the service host installed. The tests call it when they end too, so that no thread of the
	 * app runs on (and throws, and AppException exits) while Robolectric tears the test down. */
	public static void restart() {
		// The flag comes first so CoreService's loops end after their current round. Clearing the
		// restart callback stops the controller from relaunching the protected process when
		// stopProcess ends it below.
		CoreService.stoped = true;
		CoreService.pac.setRestartProcCallback(null);
		stopProcess();
		// a loop of CoreService in mid-round may still log in again (starting the order channel
		// again): once the loops have ended, that goes too
		for (Thread t : running(CoreService.class.getName() + "$")) {
			// The prefix ends in "$", so only threads inside run() of CoreService's inner or
			// anonymous classes are waited for.
			join(t);
		}
		stopProcess();
		// A new controller is made only after the loops have ended, so no loop can still reach it
		// through the old pac.
		CoreService.pac = new ProtectedAppControler();
		MonitorService.stop = false;
		AppContext.setGlobalVadefaule();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// TimerThread is package-private in java.util, so it can only be matched by its class
			// name. The snapshot from getAllStackTraces includes Timer threads left by earlier
			// tests.
			if (t.getClass().getName().equals("java.util.TimerThread")) {
				cancelTimerTasks(t);
			}
		}
		// The host is installed last, after every global has been reset, so the next bind of
		// CoreService starts against a fresh host.
		ServiceHost.install();
	}

	/** The protected process stops (if its order channel runs) and the relay drops every session and
	 * connection. */
	private static void stopProcess() {
		// A channel thread is found by a run() frame of LocalSocketChannel or of any class whose
		// name begins with it. stopProcess is called only when such a thread exists.
		List<Thread> channel = running(LocalSocketChannel.class.getName());
		if (!channel.isEmpty()) {
			CoreService.pac.stopProcess();
			for (Thread t : channel) {
				join(t);
			}
		}
		// The relay is reset on every call, even when no channel was running.
		Relay.get().reset();
	}

	/** The threads in a run() of a class whose name starts with prefix. */
	private static List<Thread> running(String prefix) {
		List<Thread> r = new ArrayList<Thread>();
		// Each thread's stack is read once from a single snapshot. A thread that starts after the
		// snapshot is not listed.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().startsWith(prefix) && e.getMethodName().equals("run")) {
					r.add(t.getKey());
					// The break keeps a thread with several matching frames from being added
					// twice.
					break;
				}
			}
		}
		return r;
	}

	/** Waits (at most 3 s) for a thread of the app to end, waking it from a sleep or a timed wait.
	 * A thread blocked in a read is left to its connection's end (ShadowLocalSocket would end the
	 * read at an interrupt, and ProtectedAppControler.recv then opens a new connection and reads on). */
	private static void join(Thread t) {
		// Only sleeping or waiting threads are interrupted. RUNNABLE and BLOCKED threads are left
		// alone, which includes a thread reading a socket.
		if (t.getState() == Thread.State.TIMED_WAITING || t.getState() == Thread.State.WAITING) {
			t.interrupt();
		}
		try {
			// After 3000 ms the method returns even if the thread is still alive; this is not
			// reported. An interrupt of the test thread itself is swallowed.
			t.join(3000);
		} catch (InterruptedException e) {
		}
	}

	/** Cancels the app's tasks waiting on a Timer thread: an earlier test's screen would otherwise
	 * post its time-out (a toast such as 操作超时！) into a later test. Timer keeps its queue private
	 * (the pom opens java.util for this). */
	private static void cancelTimerTasks(Thread t) {
		try {
			// The first field is the TimerThread's TaskQueue, and the second is that queue's
			// internal array. The lock is taken on the TaskQueue, as Timer itself does, so the
			// Timer thread cannot reorder the array during the scan.
			Object queue = field(t, "queue");
			synchronized (queue) {
				for (Object task : (Object[]) field(queue, "queue")) {
					// Null slots are the array's spare capacity. Only tasks of the app's own
					// classes are cancelled, which leaves other libraries' timers running. A
					// cancelled task is dropped by the Timer thread when it reaches it.
					if (task != null && task.getClass().getName().startsWith("com.garmelor.")) {
						((TimerTask) task).cancel();
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			// A reflective failure fails the test here instead of leaving tasks to fire in later
			// tests.
			throw new RuntimeException(e);
		}
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, not its superclasses, so name must
	 * be declared directly on o's class.
	 */
	private static Object field(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Runs the main looper, its clock keeping pace with real time, until cond holds (at most 20 s). */
	public static void waitUntil(BooleanSupplier cond) {
		// Each round idles the looper by the wall time since the previous round. After a 20 ms
		// sleep plus some work, the clock moves about 25 ms, so a post delayed by 1000 ms runs
		// after roughly one real second.
		long start = System.currentTimeMillis(), last = start;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (true) {
			long now = System.currentTimeMillis();
			looper.idleFor(Duration.ofMillis(now - last));
			last = now;
			// The condition is checked only after the looper has run what is due, so a callback
			// that sets it counts in the same round.
			if (cond.getAsBoolean()) {
				return;
			}
			if (now - start > 20000) {
				// fail throws, ending the loop after 20 s and reporting the latest toast text to
				// help see where the app stopped.
				fail("timed out waiting (latest toast: " + toast() + ")");
			}
			try {
				// The sleep lets the app's background threads make progress between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/** A user's tap (after a pause, so the app's fast-click guard lets it through). */
	public static void tap(View v) {
		// With lastclicktime at 0, FastClickUtils sees a long gap since the last click, so
		// back-to-back taps in a test are not dropped.
		FastClickUtils.lastclicktime = 0;
		v.performClick();
		// idle runs whatever the click handler posted to the main looper before the test checks
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types phone and password on the login screen, taps 登录 and waits for the screen it opens. */
	public static Intent login(String phone, String password) {
		final New_Login a = Robolectric.buildActivity(New_Login.class).setup().get();
		// The fields are filled only once CoreService is bound through ServiceHost; idle then runs
		// what the binding posted.
		waitUntil(() -> ServiceHost.get(CoreService.class) != null);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) a.findViewById(R.id.et_account)).setText(phone);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
		tap(a.findViewById(R.id.bt_login));
		// The wait ends at the first started activity; started then returns the last one and
		// empties the queue.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return started();
	}

	/** Starts the app from the launcher (AppStart) and returns the screen it opens. Robolectric would
	 * play the splash's frames at once; here each frame takes real time, as on a device, so what the
	 * app does in the background during the splash happens in time. */
	public static Intent launch() {
		// The deadline caps the frame loop at 10 s of uptime if no activity is ever started.
		final long end = SystemClock.uptimeMillis() + 10000;
		Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
			// Every frame sleeps 2 ms of real time and posts itself again. This stops once an
			// activity has been started or the deadline passes, so Robolectric's frame playback
			// takes real time.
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
		// The callback is posted before the activity is built, so it is already in place when the
		// splash starts animating.
		Robolectric.buildActivity(AppStart.class).setup();
		return started();
	}

	/** The activity the app started last (null if none since the last call). */
	public static Intent started() {
		Intent last = null, i;
		// getNextStartedActivity removes each intent it returns. The loop keeps only the last one,
		// and a second call returns null until something new is started.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			last = i;
		}
		return last;
	}

	/** Opens the activity of a started intent (created, resumed, visible). */
	@SuppressWarnings("unchecked")
	public static Activity open(Intent i) throws Exception {
		// The activity class comes from the intent's explicit component. An intent without one
		// makes getComponent null and throws here.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	public static String toast() {
		// The text of the most recently shown toast; tests compare it to the messages the screens
		// show.
		return ShadowToast.getTextOfLatestToast();
	}
}
