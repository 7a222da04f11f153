/*
 * Robolectric tests of what the app does without the user: boot, user-present and connectivity
 * broadcasts, a server session that drops, and an exception nobody catches on a background thread.
 * Each test saves or logs in the account from setUp, sends a broadcast or breaks something, then
 * waits on server sessions and ServiceHost to see which services run. startedService drains the
 * application's queue of started-service intents, so each call sees only the starts made since the
 * previous call. tearDown restarts AppTestSupport, so services and sessions do not outlive a test.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.garmelor.AppTestSupport;
import com.garmelor.host.CloudServer;
import com.garmelor.host.CloudUser;
import com.garmelor.host.Relay;
import com.garmelor.host.ServiceHost;
import com.garmelor.net.ApiClient;
import com.garmelor.tools.SetNormalExitUnit;
import com.zenrario.garmelor.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static com.garmelor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private CloudServer server;
	private CloudServer.Account account;
	private Application app;

	@Before
	public void setUp() {
		server = AppTestSupport.start();
		account = server.createAccount("13800000002", "abc123");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AppTestSupport.restart();
	}

	/** Whether the app asked for a start of this service since the last call. */
	private boolean startedService(Class<?> c) {
		// The whole queue is drained even after a match, so the next call starts empty; if nothing
		// was started, the result is false.
		boolean r = false;
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			r |= i.getComponent().getClassName().equals(c.getName());
		}
		return r;
	}

	@Test
	public void bootLogsInSavedPhoneLoginOnceSkippedAfterManualStart() {
		// Stores the phone and password that the broadcast receivers log in with.
		ApiClient.saveuserinfo(0, "13800000002", "abc123", app);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The first boot logs in exactly once. MonitorService then ends on its own while
		// CoreService keeps running.
		waitUntil(() -> server.sessionsOf(account).size() == 1);
		waitUntil(() -> ServiceHost.get(MonitorService.class) == null);
		assertTrue(ServiceHost.get(CoreService.class) != null);
		// Called only to drain the queue and discard the starts caused by the first boot.
		startedService(MonitorService.class);
		// the user opens the app; the next boot is skipped, the one after starts the monitor again
		Robolectric.buildActivity(AppStart.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The skipped boot counts as handled once MonitorService.stop reads false; it must not
		// have queued a MonitorService start.
		waitUntil(() -> !MonitorService.stop);
		assertFalse(startedService(MonitorService.class));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot after the skipped one starts the monitor again, which then stops by itself.
		waitUntil(() -> startedService(MonitorService.class));
		waitUntil(() -> ServiceHost.get(MonitorService.class) == null);
	}

	@Test
	public void watchdogStartsServiceOnlyAfterAbnormalExit() {
		ApiClient.saveuserinfo(0, "13800000002", "abc123", app);
		// With a normal exit recorded, the connectivity broadcast must leave CoreService
		// unstarted.
		SetNormalExitUnit.setIsNormalExit(app, true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> true);
		assertNull(ServiceHost.get(CoreService.class));
		SetNormalExitUnit.setIsNormalExit(app, false);
		// After an abnormal exit, a user-present broadcast logs the saved account in.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		waitUntil(() -> server.sessionsOf(account).size() == 1);
		// Drains the starts caused by that broadcast, so the next check sees only starts made
		// later.
		startedService(CoreService.class);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> true);
		// With the service already running, a connectivity change queues no new CoreService start.
		assertFalse(startedService(CoreService.class));
	}

	@Test
	public void droppedLinkLogsInAgainButNotAfterNormalExit() throws Exception {
		Intent main = AppTestSupport.login("13800000002", "abc123");
		CloudServer.Session first = server.sessionsOf(account).get(0);
		// The server closes the session. The wait needs a new session object, not the closed one,
		// and Relay.get().status() reading 3.
		first.close();
		waitUntil(() -> server.sessionsOf(account).size() == 1 && server.sessionsOf(account).get(0) != first && Relay.get().status() == 3);
		// requests work again: the main screen gets its gateway list and offers to add one
		AppTestSupport.open(main);
		// This account owns no gateway, so a request that works over the new session ends in the
		// 添加安盒 prompt.
		waitUntil(() -> "添加安盒".equals(PhoneLoginTest.promptTitle()));
		// 退出 in the user centre is a normal exit: the session ends and nothing logs in again
		Activity center = AppTestSupport.open(new Intent(app, New_Usercenter_Mian.class));
		waitUntil(() -> true);
		AppTestSupport.tap(center.findViewById(R.id.exit_layout));
		// The first tap opens a confirm dialog, and the dialog's own exit_layout confirms the
		// exit.
		AppTestSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.exit_layout));
		waitUntil(() -> server.sessionsOf(account).isEmpty());
		// Waits out 2.5 s and checks again, so a delayed login after the normal exit would show up
		// as a new session.
		final long end = System.currentTimeMillis() + 2500;
		waitUntil(() -> System.currentTimeMillis() > end);
		assertTrue(server.sessionsOf(account).isEmpty());
	}

	@Test
	public void crashLogGoesWithTheNextFeedback() throws Exception {
		// Mounted storage lets the crash report be written to errorlog.txt under the external
		// storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = new File(Environment.getExternalStorageDirectory(), "XiZhouSecurity/Log/errorlog.txt");
		AppTestSupport.open(AppTestSupport.login("13800000002", "abc123"));
		// An exception nobody catches on a new thread goes to the default uncaught-exception
		// handler; the app's report and exit are expected from there.
		new Thread(() -> {
			throw new IllegalStateException("boom on the main screen");
		}).start();
		// the app writes the report and exits: session and service end
		waitUntil(() -> log.exists() && server.sessionsOf(account).isEmpty() && ServiceHost.get(CoreService.class) == null);
		// the process is gone; the user starts the app again and sends feedback from More -> 意见反馈
		AppTestSupport.restart();
		AppTestSupport.open(AppTestSupport.launch());
		Activity more = AppTestSupport.open(new Intent(app, New_Usercenter_More_Main.class));
		AppTestSupport.tap(more.findViewById(R.id.feedback_layout));
		Activity feedback = AppTestSupport.open(AppTestSupport.started());
		waitUntil(() -> true);
		((EditText) feedback.findViewById(R.id.advice_et)).setText("闪退了");
		AppTestSupport.tap(feedback.findViewById(R.id.send_bt));
		// The last feedback must end with the typed text; the crash message is expected earlier in
		// the same string.
		waitUntil(() -> !CloudUser.feedbacks.isEmpty() && CloudUser.feedbacks.get(CloudUser.feedbacks.size() - 1).endsWith("闪退了"));
		String sent = CloudUser.feedbacks.get(CloudUser.feedbacks.size() - 1);
		assertTrue(sent.contains("boom on the main screen"));
		// Sending the feedback deletes the log, so the crash is reported only once.
		assertFalse(log.exists());
	}

	@Test
	public void crashWithNoStorageForTheLogStillEndsTheApp() throws Exception {
		// With storage removed, no log can be written, but the session and CoreService must still
		// end.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AppTestSupport.open(AppTestSupport.login("13800000002", "abc123"));
		new Thread(() -> {
			throw new IllegalStateException("boom with no storage");
		}).start();
		waitUntil(() -> server.sessionsOf(account).isEmpty() && ServiceHost.get(CoreService.class) == null);
	}
}
