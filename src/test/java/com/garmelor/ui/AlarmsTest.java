/*
 * Robolectric tests of the alarms. Each one runs the app against the CloudServer that
 * AppTestSupport starts. setUp links one gateway, with contact and address fields, to the account
 * that main() logs in with. It marks the process as foreground and records every ShadowMediaPlayer
 * the app creates. Tests raise alarms through server.trigger and then poll with waitUntil until
 * the screens show them, because loading happens off the test thread. Moving between screens is
 * simulated with ActivityController: forward builds the activity that the last screen started for
 * a result, and back delivers the finished screen's result to the screen below.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelor.AppTestSupport;
import com.garmelor.app.AppContext;
import com.garmelor.host.CloudServer;
import com.garmelor.host.CloudServer.Device;
import com.garmelor.host.CloudServer.Event;
import com.garmelor.host.CloudServer.Terminal;
import com.garmelor.host.ServiceHost;
import com.garmelor.tools.FastClickUtils;
import com.zenrario.garmelor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.garmelor.AppTestSupport.started;
import static com.garmelor.AppTestSupport.tap;
import static com.garmelor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: an alarm in the foreground and in the background, the alarm list, the alarm detail and the
 * service notification. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
	private Context app;
	private CloudServer server;
	private Device gw;
	/**
	 * Filled by the create listener installed in setUp, in creation order, so the last entry is
	 * the player made for the most recent alarm.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		server = AppTestSupport.start();
		AppContext.setGlobalVadefaule();
		gw = server.createDevice("GW6A01", "CGW6A01");
		gw.name = "客厅";
		gw.urgentphone = "13900000006";
		gw.wuye1 = "0755-1234";
		gw.province = "广东省";
		gw.city = "深圳市";
		gw.area = "南山区";
		gw.address = "科技路1号";
		// main() logs in with this account, so the gateway appears on the main screen under the
		// name 客厅.
		server.link(gw, server.createAccount("13800000006", "abc123"));
		// Every test starts in the foreground; only the background-alarm test switches the process
		// to cached.
		background(false);
		// Every sound reports a 1000 ms duration with no preparation delay, so players the app
		// prepares can reach STARTED instead of failing on unknown media.
		ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Keeps the shadow of each MediaPlayer the app creates, so a test can assert on the
		// resource the last one plays and on its state.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
	}

	@After
	public void tearDown() {
		AppTestSupport.restart();
	}

	/** The app's process as the system ranks it: in the foreground or not. */
	private void background(boolean bg) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		// IMPORTANCE_CACHED makes the app look backgrounded to any code that reads the
		// running-process list, and IMPORTANCE_FOREGROUND restores it.
		p.importance = bg ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// Replaces the whole process list with this single entry, so repeated calls never pile up
		// stale entries.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	/** The alarm settings of the message prompt screen: voice, shake, the chosen sound. */
	private void settings(int voice, int shake, int sound) {
		// Writes straight into the preference file the app reads; commit is synchronous, so the
		// values are in place before any screen opens.
		app.getSharedPreferences("xdnb_appConfigure", 0).edit().putInt("voice_flag", voice).putInt("shake_flag", shake)
				.putInt("selectsoundposition", sound).commit();
	}

	/** n door sensors 门1..门n each raise an alarm, oldest first. */
	private void alarms(int n) {
		// Terminals are added and triggered in one pass, so server.events holds 门1's alarm first;
		// event(i) relies on this to mean the alarm of 门i.
		for (int i = 1; i <= n; i++) {
			server.trigger(gw, server.addTerminal(gw, "T" + i, "门" + i, 2), 113);
		}
	}

	/** Logs in and opens the main screen once it has loaded. */
	private ActivityController<New_Security_Main> main() throws Exception {
		// setup runs create through resume. The wait then holds until the gateway name has loaded
		// and no dialog is showing, so later taps do not land under an open dialog.
		ActivityController<New_Security_Main> c = Robolectric.buildActivity(New_Security_Main.class, AppTestSupport.login("13800000006", "abc123")).setup();
		waitUntil(() -> "客厅".equals(text(c.get(), R.id.top_gwname_tx)) && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
		return c;
	}

	/** Opens the screen that from started for a result; from goes to the background. */
	@SuppressWarnings("unchecked")
	private static ActivityController<Activity> forward(ActivityController<? extends Activity> from) throws Exception {
		// The screen must already have started an activity for a result; otherwise r is null and
		// the next lines throw.
		ShadowActivity.IntentForResult r = shadowOf(from.get()).getNextStartedActivityForResult();
		// The lower screen is paused and stopped before the new one is set up, so its onStop work
		// has already run when the new screen's onCreate runs.
		from.pause().stop();
		// The class is loaded from the intent's component name, so any target screen works without
		// the caller naming it.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(r.intent.getComponent().getClassName()), r.intent).setup();
	}

	/** The finished screen from hands its result (request code) to the screen below, which comes back. */
	private static void back(ActivityController<? extends Activity> to, ActivityController<? extends Activity> from, int request) {
		ShadowActivity s = shadowOf(from.get());
		// Fails unless the top screen has called finish; its result code and intent are only
		// meaningful after that.
		assertTrue(from.get().isFinishing());
		from.pause();
		// The result reaches the lower screen while it is still stopped, so its onRestart and
		// onResume already see whatever onActivityResult changed.
		shadowOf(to.get()).callOnActivityResult(request, s.getResultCode(), s.getResultIntent());
		to.restart().start().resume();
		// The finished screen is stopped and destroyed only after the screen below is resumed,
		// which matches the order of a real return.
		from.stop().destroy();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts a list's rows show in the view with this id (footer rows left out). */
	private static List<String> rows(ListView l, int id) {
		List<String> r = new ArrayList<String>();
		ListAdapter a = l.getAdapter();
		// With footers added, getCount includes them, so they are subtracted; for example, 10
		// loaded rows plus the "more" footer give 11, and the loop reads 10. A null adapter gives
		// an empty list.
		for (int i = 0; a != null && i < a.getCount() - l.getFooterViewsCount(); i++) {
			// Each row is built fresh through getView with no recycled view, so the text is what
			// the adapter binds now, whether or not the row is laid out on screen.
			r.add(((TextView) a.getView(i, null, l).findViewById(id)).getText().toString());
		}
		return r;
	}

	private Event event(int id) {
		// Ids are 1-based, so event(1) is the first triggered alarm, stored at index 0.
		return server.events.get(id - 1);
	}

	@Test
	public void foregroundAlarmShowsBellPlaysChosenSoundAndRefreshesPreview() throws Exception {
		// Voice and shake are on and sound index 2 is chosen; the test expects that index to play
		// R.raw.bongo.
		settings(1, 1, 2);
		Terminal door = server.addTerminal(gw, "T1", "大门", 2);
		New_Security_Main main = main().get();
		// Before any alarm, the bell image on the main screen is hidden.
		assertFalse(main.findViewById(R.id.security_alarm_img).isShown());
		server.trigger(gw, door, 113);
		ListView preview = (ListView) main.findViewById(R.id.arminfo_list);
		waitUntil(() -> rows(preview, R.id.desc_tx).equals(Arrays.asList("大门报警")));
		assertTrue(main.findViewById(R.id.security_alarm_img).isShown());
		// The newest recorded player is the one the alarm created, so its source and state tell
		// what the user hears.
		ShadowMediaPlayer sound = players.get(players.size() - 1);
		assertEquals(R.raw.bongo, sound.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
		// The vibrator shadow reports the duration of the last vibrate call.
		assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void backgroundAlarmNotifiesAndOpensAlarmListThatClearsIt() throws Exception {
		settings(1, 1, 3);
		Terminal door = server.addTerminal(gw, "T1", "大门", 2);
		// Main is stopped and the process marked cached before the alarm, so the app has no
		// visible screen and must notify instead.
		main().pause().stop();
		background(true);
		server.trigger(gw, door, 113);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted with tag garmelor and id 0; the wait covers its delivery from
		// the app's own threads.
		waitUntil(() -> shadowOf(nm).getNotification("garmelor", 0) != null);
		Notification n = shadowOf(nm).getNotification("garmelor", 0);
		assertEquals("您有1条新的警报信息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With sound index 3 chosen, the notification carries R.raw.car_lock as an
		// android.resource URI instead of playing through a MediaPlayer.
		assertEquals(Uri.parse("android.resource://com.zenrario.garmelor/" + R.raw.car_lock), n.sound);
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		// getSavedIntent exposes the intent the PendingIntent would fire, so the list can be
		// opened exactly as a tap on the notification would open it.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(1, open.getIntExtra("who", -1));
		background(false);
		Activity list = Robolectric.buildActivity(New_Security_Warminfo_List.class, open).setup().get();
		// Checked without waiting: the notification must already be cancelled once the list's
		// setup has run.
		assertNull(shadowOf(nm).getNotification("garmelor", 0));
		ListView unread = (ListView) list.findViewById(R.id.unreadedwarminfo_list);
		waitUntil(() -> rows(unread, R.id.desc_tx).equals(Arrays.asList("大门报警")));
	}

	@Test
	public void alarmListPagesMarksReadOpensDetailAndMainFollows() throws Exception {
		alarms(12);
		// With 门1 already read, 11 of the 12 alarms are unread.
		event(1).read = true;
		ActivityController<New_Security_Main> main = main();
		ListView preview = (ListView) main.get().findViewById(R.id.arminfo_list);
		// The preview shows only the two newest unread alarms, newest first, so 门1 never appears
		// here.
		waitUntil(() -> rows(preview, R.id.desc_tx).equals(Arrays.asList("门12报警", "门11报警")));
		tap(main.get().findViewById(R.id.arminfotip2));
		ActivityController<Activity> list = forward(main);
		ListView unread = (ListView) list.get().findViewById(R.id.unreadedwarminfo_list);
		// The first page holds 10 rows; tapping the footer loads the one unread alarm left, 门2, at
		// index 10.
		waitUntil(() -> rows(unread, R.id.desc_tx).size() == 10);
		tap(unread.findViewById(R.id.listview_foot_more));
		waitUntil(() -> rows(unread, R.id.desc_tx).size() == 11);
		assertEquals("门2报警", rows(unread, R.id.desc_tx).get(10));

		// The first two rows, 门12 and 门11, are ticked and then deleted; the test then expects them
		// marked read on the server rather than removed, leaving 9 unread.
		tap(unread.getAdapter().getView(0, null, unread).findViewById(R.id.del_cb));
		tap(unread.getAdapter().getView(1, null, unread).findViewById(R.id.del_cb));
		tap(list.get().findViewById(R.id.unreadeddelete_bt));
		waitUntil(() -> rows(unread, R.id.desc_tx).size() == 9);
		assertTrue(event(12).read && event(11).read && !event(10).read);
		assertEquals("门10报警", rows(unread, R.id.desc_tx).get(0));

		// Row 0 is now 门10; clicking it starts the detail for a result with the time, gateway name
		// and description as extras.
		unread.performItemClick(null, 0, 0);
		Intent detail = shadowOf(list.get()).peekNextStartedActivityForResult().intent;
		assertEquals(New_Security_ArmInfo_Detail.class.getName(), detail.getComponent().getClassName());
		assertEquals(Arrays.asList(event(10).time, "客厅", "门10报警"),
				Arrays.asList(detail.getStringExtra("date"), detail.getStringExtra("gatewayname"), detail.getStringExtra("desc")));

		// The read tab lists the two alarms just deleted and the one read in advance, newest
		// first.
		tap(list.get().findViewById(R.id.readed_layout));
		ListView read = (ListView) list.get().findViewById(R.id.readedwarminfo_list);
		waitUntil(() -> rows(read, R.id.readed_desc_tx).equals(Arrays.asList("门12报警", "门11报警", "门1报警")));
		tap(list.get().findViewById(R.id.warminginfo_reback_layout));
		// The list's result comes back under request code 2; the main screen then reloads, and its
		// preview moves on to the two newest alarms still unread.
		back(main, list, 2);
		waitUntil(() -> rows(preview, R.id.desc_tx).equals(Arrays.asList("门10报警", "门9报警")));
	}

	@Test
	public void detailFromPreviewShowsAlarmAndContactsMarksReadAndDials() throws Exception {
		alarms(1);
		ActivityController<New_Security_Main> main = main();
		ListView preview = (ListView) main.get().findViewById(R.id.arminfo_list);
		waitUntil(() -> rows(preview, R.id.desc_tx).size() == 1);
		// Cleared right before the item click, so a click time stored there from earlier taps
		// cannot affect this one.
		FastClickUtils.lastclicktime = 0;
		preview.performItemClick(null, 0, 0);
		Activity detail = forward(main).get();
		// The address joins province, city, area and street with no separators after the 地址：
		// label.
		waitUntil(() -> text(detail, R.id.address_tx).equals("地址：广东省深圳市南山区科技路1号"));
		assertEquals(Arrays.asList(event(1).time, "客厅", "门1报警", "紧急联系人：13900000006", "联系人1：0755-1234"),
				Arrays.asList(text(detail, R.id.date_tx), text(detail, R.id.gwname_tx), text(detail, R.id.desc_tx),
						text(detail, R.id.jinji_tx), text(detail, R.id.wuye1_tx)));
		// Opening the detail alone is expected to mark the alarm read on the server.
		waitUntil(() -> event(1).read);
		tap(detail.findViewById(R.id.jinjiphone_tx));
		// peekNextStartedActivity leaves the intent in the queue; the dial must use the
		// urgentphone number set in setUp.
		Intent dial = shadowOf(detail).peekNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000006", dial.getDataString());
	}

	@Test
	public void serviceNotificationBringsBackMainOnlyWhenLoggedIn() throws Exception {
		// Opening the login screen starts CoreService, and its foreground notification carries the
		// intent that this test fires twice.
		Robolectric.buildActivity(New_Login.class).setup();
		waitUntil(() -> ServiceHost.get(CoreService.class) != null);
		Notification n = shadowOf(ServiceHost.get(CoreService.class)).getLastForegroundNotification();
		Intent skip = shadowOf(n.contentIntent).getSavedIntent();
		Activity a = Robolectric.buildActivity(Notification_SkipActivity.class, skip).setup().get();
		// Without a login, the skip screen finishes during setup and starts nothing.
		assertTrue(a.isFinishing());
		assertNull(started());

		// After a login, with main stopped, the same intent must bring main back with
		// FLAG_ACTIVITY_CLEAR_TOP set.
		main().pause().stop();
		Activity b = Robolectric.buildActivity(Notification_SkipActivity.class, skip).setup().get();
		waitUntil(() -> b.isFinishing());
		Intent i = started();
		assertEquals(New_Security_Main.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
