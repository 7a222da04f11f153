/*
 * Robolectric tests that drive the user centre and the screens it opens against the in-memory
 * CloudServer. setUp creates the phone account on the server. userCenter (optionally after a phone
 * login) and openFrom then open screens and wait for each one's service binder. Assertions check
 * toasts and views, and also the server's own Account fields, which the app's requests change on
 * server threads. tearDown calls AppTestSupport.restart after every test, so each test builds its
 * own server objects in setUp.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelor.AppTestSupport;
import com.garmelor.app.AppConfig;
import com.garmelor.common.QuestionInfo;
import com.garmelor.common.QuestionUnit;
import com.garmelor.host.CloudServer;
import com.garmelor.host.CloudUser;
import com.garmelor.tools.FastClickUtils;
import com.umeng.update.UmengUpdateAgent;
import com.zenrario.garmelor.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.garmelor.AppTestSupport.open;
import static com.garmelor.AppTestSupport.started;
import static com.garmelor.AppTestSupport.tap;
import static com.garmelor.AppTestSupport.toast;
import static com.garmelor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the user centre (我的) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
	/**
	 * Credentials of the account made in setUp; PASS is also the correct old password in the
	 * password test.
	 */
	private static final String PHONE = "13800000009", PASS = "abc123";
	private CloudServer server;
	private CloudServer.Account account;
	/**
	 * Shadows of every MediaPlayer created once the alarm test installs its create listener.
	 * Callers clear it before an action, so the last entry is the player that action created.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		server = AppTestSupport.start();
		// This is the server's own Account object. Handlers change it while locked on the server,
		// so the tests read and write its fields inside synchronized (server).
		account = server.createAccount(PHONE, PASS);
	}

	@After
	public void tearDown() {
		AppTestSupport.restart();
	}

	/** Logs in by phone (if asked) and opens 我的 as the bottom bar does, bound to the service. */
	private New_Usercenter_Mian userCenter(boolean login) {
		if (login) {
			AppTestSupport.login(PHONE, PASS);
		}
		// setup() takes the activity through create, start and resume, as opening it from the
		// bottom bar would.
		New_Usercenter_Mian m = Robolectric.buildActivity(New_Usercenter_Mian.class).setup().get();
		// Without login only the binder is awaited; with login the wait also lasts until the
		// binder reports connect status 3.
		waitUntil(() -> m.mBinder != null && (!login || m.mBinder.getConnectStatus() == 3));
		return m;
	}

	/** Taps a row and opens the screen it starts, once that screen is bound to the service. */
	private BaseClassOfActivities openFrom(Activity a, int row) throws Exception {
		tap(a.findViewById(row));
		// The cast requires the started screen to extend BaseClassOfActivities; waiting for its
		// binder keeps the next taps from running before it is bound.
		BaseClassOfActivities s = (BaseClassOfActivities) open(started());
		waitUntil(() -> s.mBinder != null);
		return s;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void accountInfoShowsAndSavesContacts() throws Exception {
		// The contacts are set on the server before the screen opens, so the values the screen
		// shows can only come from the server.
		synchronized (server) {
			account.qq = "12345";
			account.email = "a@b.cn";
		}
		Activity info = openFrom(userCenter(true), R.id.account_layout);
		assertTrue(info instanceof New_Usercenter_Accountinfo);
		// The fields fill asynchronously, so the test waits on the QQ field only; the others are
		// asserted without waiting and are expected to fill in the same update.
		waitUntil(() -> text(info, R.id.qq_et).equals("12345"));
		assertEquals(PHONE, text(info, R.id.account_tx));
		// The mobile field shows PHONE because createAccount sets the account's mobile to its
		// phone.
		assertEquals(PHONE, text(info, R.id.mphone_et));
		assertEquals("a@b.cn", text(info, R.id.mail_et));

		((EditText) info.findViewById(R.id.qq_et)).setText("123");
		tap(info.findViewById(R.id.save_bt));
		// "123" has 3 digits, below the 4 the message asks for. The toast is read at once with no
		// wait.
		assertEquals("请输入4到15位纯数字QQ号", toast());
		((EditText) info.findViewById(R.id.qq_et)).setText("654321");
		((EditText) info.findViewById(R.id.mail_et)).setText("me@home.cn");
		tap(info.findViewById(R.id.save_bt));
		// A successful save finishes the screen, so the toast is read only after isFinishing turns
		// true.
		waitUntil(info::isFinishing);
		assertEquals("保存成功", toast());
		synchronized (server) {
			assertEquals("654321", account.qq);
			assertEquals("me@home.cn", account.email);
			// Saving QQ and mail leaves the mobile the account was created with.
			assertEquals(PHONE, account.mobile);
		}
	}

	@Test
	public void gatewayLoginHasNoAccountRights() {
		AppConfig config = new AppConfig();
		SharedPreferences.Editor editor = config.getSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		config.setlogintype(editor, 1); // what a gateway (安盒) login stores
		editor.commit();
		// No phone login is made here, so only the binder is awaited and the stored login type 1
		// is what the screen sees.
		New_Usercenter_Mian m = userCenter(false);
		tap(m.findViewById(R.id.account_layout));
		assertEquals("安盒登录方式无操作账号信息权限", toast());
		tap(m.findViewById(R.id.updatepass_layout));
		assertEquals("安盒登录方式无修改密码权限", toast());
		// Neither row started an activity; the refusals came only as toasts.
		assertNull(started());
	}

	@Test
	public void changePasswordNeedsTheOldOne() throws Exception {
		Activity p = openFrom(userCenter(true), R.id.updatepass_layout);
		((EditText) p.findViewById(R.id.oldpass_et)).setText("abc999");
		((EditText) p.findViewById(R.id.newpass_et)).setText("newpass1");
		((EditText) p.findViewById(R.id.subnewpass_et)).setText("newpass1");
		tap(p.findViewById(R.id.subupdatepass_bt));
		// The wrong old password is waited for rather than asserted at once, so its toast may
		// arrive asynchronously.
		waitUntil(() -> "旧密码错误".equals(toast()));

		((EditText) p.findViewById(R.id.oldpass_et)).setText(PASS);
		// Only the old password changes; the new and confirm fields still hold newpass1 from the
		// first attempt.
		tap(p.findViewById(R.id.subupdatepass_bt));
		waitUntil(p::isFinishing);
		assertEquals("修改成功", toast());
		synchronized (server) {
			assertEquals("newpass1", account.password);
		}
		AppConfig config = new AppConfig();
		// The new password must reach both the server account and the app's stored password.
		assertEquals("newpass1", config.getpassword(config.getSharedPreferences(p)));
	}

	@Test
	public void alertSettingsAreUsedByTheNextAlarm() throws Exception {
		// Every data source gets an empty MediaInfo so the shadow players accept the sound
		// resources; every player created from here on is collected in players.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		CloudServer.Device gw = server.createDevice("GW000009", "123456");
		// Linking the gateway to the account makes CloudServer.trigger push its events to that
		// account's sessions, which sessionsOf selects by owner.
		server.link(gw, account);
		CloudServer.Terminal door = server.addTerminal(gw, "TM000009", "大门", 1);
		AppConfig config = new AppConfig();

		tap(userCenter(true).findViewById(R.id.sound_layout));
		// The prompt screen is built from the intent that the sound row started.
		ActivityController<New_Usercenter_MessagePrompt> promptCtl = Robolectric.buildActivity(New_Usercenter_MessagePrompt.class, started()).setup();
		Activity prompt = promptCtl.get();
		tap(prompt.findViewById(R.id.voice_switch));
		// The first tap turns voice off (flag 0) and the second turns it back on (1); one tap on
		// shake leaves its flag at 1.
		assertEquals(0, config.getvoiceflag(config.getSharedPreferences(prompt)));
		tap(prompt.findViewById(R.id.voice_switch));
		tap(prompt.findViewById(R.id.shake_switch));
		assertEquals(1, config.getvoiceflag(config.getSharedPreferences(prompt)));
		assertEquals(1, config.getshakeflag(config.getSharedPreferences(prompt)));

		// choose the fourth sound: it plays on tap, Save returns it
		tap(prompt.findViewById(R.id.selectsound_layout));
		Intent request = started();
		// The prompt is paused while the list screen is in front of it. It is resumed once both
		// list runs are done, before the alarm.
		promptCtl.pause();
		Activity list = soundList(request, false);
		assertEquals(1, shadowOf(list).getResultCode());
		// The list's result is delivered back to the prompt with the same request and result code
		// 1, as onActivityResult would receive it.
		shadowOf(prompt).receiveResult(request, 1, shadowOf(list).getResultIntent());
		// Index 3 is the fourth sound, the row soundList taps at position 3.
		assertEquals(config.getsoundname(3), text(prompt, R.id.select_tx));
		assertEquals(3, config.getselectsoundposition(config.getSharedPreferences(prompt)));

		// the list opens on the saved sound and Save without a tap keeps it
		soundList(request, true);
		assertEquals(3, config.getselectsoundposition(config.getSharedPreferences(prompt)));
		promptCtl.resume();

		// an alarm while the screen is open plays that sound and vibrates
		players.clear();
		// trigger records an unread event for the door terminal and pushes it, with type 113, to
		// the owner's logged-in sessions.
		server.trigger(gw, door, 113);
		waitUntil(() -> prompt.findViewById(R.id.alarmimg).getVisibility() == View.VISIBLE);
		// players was cleared just before the trigger, so its last entry is the alarm's player.
		ShadowMediaPlayer alarm = players.get(players.size() - 1);
		assertEquals(config.getsoundresid(3), alarm.getSourceResId());
		assertTrue(alarm.isReallyPlaying());
		// The alarm vibrates for 1000 ms.
		assertEquals(1000, shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator.class)).getMilliseconds());
	}

	/** The sound list: shows the saved sound ticked or taps the fourth one (it plays), then Save. */
	private Activity soundList(Intent request, boolean keep) {
		ActivityController<New_Usercenter_MessageSoundList> ctl = Robolectric.buildActivity(New_Usercenter_MessageSoundList.class, request).setup();
		New_Usercenter_MessageSoundList list = ctl.get();
		waitUntil(() -> list.mBinder != null);
		ListView sounds = (ListView) list.findViewById(R.id.sound_list);
		// The rows are laid out here so that getChildAt(3) returns a real row view.
		shadowOf(sounds).populateItems();
		if (keep) {
			// The saved sound's row shows its tick as a background on select_img.
			assertTrue(sounds.getChildAt(3).findViewById(R.id.select_img).getBackground() != null);
		} else {
			players.clear();
			FastClickUtils.lastclicktime = 0;
			// Position 3 selects the fourth sound; its preview must be the newest player, and it
			// must be playing.
			shadowOf(sounds).performItemClick(3);
			assertTrue(players.get(players.size() - 1).isReallyPlaying());
		}
		tap(list.findViewById(R.id.save_bt));
		// Save sets the result and finishes the list.
		assertTrue(list.isFinishing());
		ctl.pause().stop().destroy();
		if (!keep) { // the preview ends with the screen: its player is released
			assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
		}
		return list;
	}

	@Test
	public void commonQuestionsOpenTheirAnswers() throws Exception {
		Activity more = openFrom(userCenter(false), R.id.more_layout);
		Activity q = openFrom(more, R.id.question_layout);
		List<QuestionInfo> questions = QuestionUnit.getInstance().getQuestionList();
		ListView lv = (ListView) q.findViewById(R.id.listViewQuestion);
		shadowOf(lv).populateItems();
		// The adapter holds exactly the questions from QuestionUnit.
		assertEquals(questions.size(), lv.getAdapter().getCount());
		TextView title = (TextView) lv.getChildAt(1).findViewById(R.id.questiontitle);
		assertEquals(questions.get(1).getTitle(), title.getText().toString());
		// Answers start hidden.
		assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.questioncontent).getVisibility());

		// Tapping row 1 expands its answer. The rows are laid out again because the click redraws
		// them.
		shadowOf(lv).performItemClick(1);
		shadowOf(lv).populateItems();
		// The child index is offset by the first visible position in case the list scrolled. With
		// first visible 0, position 1 is child 1.
		TextView answer = (TextView) lv.getChildAt(1 - lv.getFirstVisiblePosition()).findViewById(R.id.questioncontent);
		assertEquals(View.VISIBLE, answer.getVisibility());
		assertEquals(questions.get(1).getContent(), answer.getText().toString());
	}

	@Test
	public void checkUpdateAgainstTheUpdateServer() throws Exception {
		// With nothing published, the check must report that the app is already the newest
		// version.
		UmengUpdateAgent.unpublishAll();
		Activity more = openFrom(userCenter(false), R.id.more_layout);
		tap(more.findViewById(R.id.checkversion_layout));
		waitUntil(() -> "当前已是最新版本".equals(toast()));

		int current = more.getPackageManager().getPackageInfo(more.getPackageName(), 0).versionCode;
		// The published version code is one above the installed one, e.g. 5 gives 6, so it counts
		// as newer; its name 9.9 must appear in the dialog.
		UmengUpdateAgent.publish(current + 1, "9.9", "修复已知问题");
		tap(more.findViewById(R.id.checkversion_layout));
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertTrue(shadowOf(d).getMessage().toString().contains("9.9"));
		// The published version is withdrawn again after the dialog check.
		UmengUpdateAgent.unpublishAll();
	}

	@Test
	public void aboutUsShowsTheVersion() throws Exception {
		Activity more = openFrom(userCenter(false), R.id.more_layout);
		Activity about = openFrom(more, R.id.aboutus_layout);
		String name = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		// The screen prefixes the package's versionName with "版本：".
		assertEquals("版本：" + name, text(about, R.id.aboutus_version_tx));
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		Activity more = openFrom(userCenter(true), R.id.more_layout);
		Activity f = openFrom(more, R.id.feedback_layout);
		tap(f.findViewById(R.id.send_bt));
		// Empty feedback is refused with a toast that is read at once, with no wait.
		assertEquals("反馈信息不能为空", toast());
		((EditText) f.findViewById(R.id.advice_et)).setText("报警声音可以再大一点");
		tap(f.findViewById(R.id.send_bt));
		waitUntil(f::isFinishing);
		assertEquals("反馈成功", toast());
		synchronized (server) {
			// The newest entry in CloudUser.feedbacks must be the sent text; it is read under the
			// server lock like the account fields.
			assertEquals("报警声音可以再大一点", CloudUser.feedbacks.get(CloudUser.feedbacks.size() - 1));
		}
	}

	@Test
	public void companyPageShowsTheIntroduction() throws Exception {
		tap(userCenter(false).findViewById(R.id.bottomhelpful_layout));
		Activity c = open(started());
		// The bottom helpful row opens the company introduction screen directly, with no binder
		// wait.
		assertTrue(c instanceof New_Company_Introduce);
		assertTrue(text(c, R.id.introduce_content).startsWith("明川安防致力于家庭智能安防"));
	}
}
