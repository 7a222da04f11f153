/*
 * Covers the main security screen: which gateway it shows, its mode buttons, sensor icons, alarm
 * list, gateway switching, firmware prompt and bottom bar. Each test seeds gateways on a fresh
 * server through gateway(), logs in as the account user or as a gateway, and waits for server
 * replies to reach the views before asserting. An icon is compared by the drawable resource its
 * background was created from, read through bg, so every visual state is a resource id. tearDown
 * puts back the static dialog timeout that the firmware test shortens.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelor.AppTestSupport;
import com.garmelor.app.AppContext;
import com.garmelor.host.CloudServer;
import com.garmelor.host.CloudServer.Device;
import com.garmelor.host.ServiceHost;
import com.garmelor.tools.FastClickUtils;
import com.zenrario.garmelor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.garmelor.AppTestSupport.tap;
import static com.garmelor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecurityMainTest {
	private CloudServer server;
	private CloudServer.Account account;

	@Before
	public void setUp() {
		server = AppTestSupport.start();
		account = server.createAccount("13800000005", "abc123");
		// clickedGwSerial is static; it is cleared so a selection from an earlier test does not
		// decide which gateway is shown first.
		AppContext.clickedGwSerial = null;
	}

	@After
	public void tearDown() {
		AppTestSupport.restart();
		// The firmware test lowers this static value to 2000; resetting it to 10000 keeps that
		// from carrying into other tests.
		AppContext.dialogtimeout = 10000;
	}

	/** An online gateway of the account: name, mode, one remote, an alerting door and a smoke sensor. */
	private Device gateway(String serial, String name, int mode) {
		// The device code is "C" plus the serial, which gatewayLogin relies on when it types the
		// password.
		Device d = server.createDevice(serial, "C" + serial);
		d.name = name;
		d.mode = mode;
		server.link(d, account);
		server.addTerminal(d, serial + "R", "遥控", 1);
		// The door starts with alert 1, which shows as the off icon; with alert 0 it shows as the
		// on icon.
		server.addTerminal(d, serial + "M", "大门", 2).alert = 1;
		server.addTerminal(d, serial + "S", "厨房", 4);
		return d;
	}

	/** Logs in as the account user and opens the main screen once its scene reply has lit a spot. */
	private Activity main() throws Exception {
		Activity a = AppTestSupport.open(AppTestSupport.login("13800000005", "abc123"));
		// Any one of the four mode spots lighting shows that the scene reply has arrived; which
		// one depends on the gateway's mode.
		waitUntil(() -> bg(a, R.id.outmode_spot_img) == R.drawable.brightspot_img || bg(a, R.id.nightmode_spot_img) == R.drawable.brightspot_img
				|| bg(a, R.id.homemode_spot_img) == R.drawable.brightspot_img || bg(a, R.id.disarmmode_spot_img) == R.drawable.brightspot_img);
		return a;
	}

	private static int bg(Activity a, int id) {
		ImageView v = (ImageView) a.findViewById(id);
		// Gives 0 while there is no background yet, so waits on it keep polling instead of
		// throwing.
		return v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void pick(Activity a, int position) {
		tap(a.findViewById(R.id.top_gw_layout));
		FastClickUtils.lastclicktime = 0;
		ListView l = (ListView) a.findViewById(R.id.gw_listview);
		// The click carries no view and uses the position as the row id.
		l.performItemClick(null, position, position);
	}

	private static void sensorsOf(Activity a, int remote, int door, int smoke) {
		waitUntil(() -> bg(a, R.id.yaokongterstate_img) == remote && bg(a, R.id.menciterstate_img) == door && bg(a, R.id.yanwuterstate_img) == smoke);
		// gateway() adds no infrared terminal, so that icon always stays at its default.
		assertEquals(R.drawable.terstatedefault_img, bg(a, R.id.hongwaiterstate_img));
	}

	@Test
	public void accountUserSeesFirstGatewaySceneSensorsAndNewestAlarms() throws Exception {
		Device d = gateway("GW5A01", "客厅", 2);
		gateway("GW5A02", "车库", 1);
		server.trigger(d, d.terminal("GW5A01M"), 113);
		server.trigger(d, d.terminal("GW5A01S"), 113);
		// The remote's trigger is the last one and is expected to head the list.
		server.trigger(d, d.terminal("GW5A01R"), 107);
		Activity a = main();
		assertEquals("客厅", text(a, R.id.top_gwname_tx));
		assertEquals("状态在线", text(a, R.id.top_gw_state));
		// Mode 2 lights the night-mode button.
		assertEquals(R.drawable.nightmode_yes_img, bg(a, R.id.nightmode_img));
		assertEquals(R.drawable.arming_img, bg(a, R.id.armanddisarm_img));
		sensorsOf(a, R.drawable.terstateon_img, R.drawable.terstateoff_img, R.drawable.terstateoff_img);
		ListView alarms = (ListView) a.findViewById(R.id.arminfo_list);
		// The alarm adapter is set asynchronously, so the wait covers both its arrival and the
		// count of 2.
		waitUntil(() -> alarms.getAdapter() != null && alarms.getAdapter().getCount() == 2);
		TextView newest = (TextView) alarms.getAdapter().getView(0, null, alarms).findViewById(R.id.desc_tx);
		assertEquals("遥控电量低", newest.getText().toString());
		// The gateway picker lists both gateways of the account.
		assertEquals(2, ((ListView) a.findViewById(R.id.gw_listview)).getAdapter().getCount());
		assertTrue(a.findViewById(R.id.security_alarm_img).isShown());
	}

	/** Logs in on New_GatewayLogin with the gateway's serial and code (C + serial) and opens the main
	 * screen that the login starts. */
	private static Activity gatewayLogin(String serial) throws Exception {
		New_GatewayLogin login = Robolectric.buildActivity(New_GatewayLogin.class).setup().get();
		waitUntil(() -> ServiceHost.get(CoreService.class) != null);
		((EditText) login.findViewById(R.id.gwlogin_account_et)).setText(serial);
		((EditText) login.findViewById(R.id.gwlogin_pass_et)).setText("C" + serial);
		tap(login.findViewById(R.id.gwlogin_bt));
		// The login is done once it has started the next activity, which is then opened.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return AppTestSupport.open(AppTestSupport.started());
	}

	@Test
	public void gatewayLoginUserSeesItsGateway() throws Exception {
		Device d = gateway("GW5B01", "书房", 3);
		Activity a = gatewayLogin("GW5B01");
		waitUntil(() -> "书房".equals(text(a, R.id.top_gwname_tx)) && bg(a, R.id.homemode_img) == R.drawable.homemode_yes_img);
		assertEquals("状态在线", text(a, R.id.top_gw_state));
		sensorsOf(a, R.drawable.terstateon_img, R.drawable.terstateoff_img, R.drawable.terstateon_img);
		// The gateway login's session is held under the linked account and names this device as
		// its gateway.
		assertEquals(d, server.sessionsOf(account).get(0).gateway);
	}

	@Test
	public void gatewayConfiguredAfterAnAlarmShowsItsNewName() throws Exception {
		// With an empty name, logging in brings up the configure-gateway prompt.
		Device d = gateway("GW5G01", "", 3);
		Activity a = gatewayLogin("GW5G01");
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("配置安盒", ((TextView) prompt.findViewById(R.id.title)).getText().toString());
		// an alarm refreshes the sensors of the only gateway
		server.trigger(d, d.terminal("GW5G01S"), 113);
		waitUntil(() -> bg(a, R.id.yanwuterstate_img) == R.drawable.terstateoff_img);
		tap(prompt.findViewById(R.id.confirm_bt));
		// Confirming starts the wizard for a result; its intent is needed to send the result back.
		Intent wizard = shadowOf(a).getNextStartedActivityForResult().intent;
		// the wizard (AddGatewayWizardTest drives it) names the gateway and ends with result 1
		synchronized (server) {
			d.name = "书房";
		}
		// Result 1 makes the main screen pick up the renamed gateway.
		shadowOf(a).receiveResult(wizard, 1, null);
		waitUntil(() -> "书房".equals(text(a, R.id.top_gwname_tx)));
	}

	@Test
	public void offlineFirstGatewayShowsOfflineAndRefusesToArm() throws Exception {
		Device d = gateway("GW5C01", "阳台", 4);
		d.online = 0;
		// main() is not used; the test waits for the offline state text instead of a lit mode
		// spot.
		Activity a = AppTestSupport.open(AppTestSupport.login("13800000005", "abc123"));
		waitUntil(() -> "状态离线".equals(text(a, R.id.top_gw_state)));
		assertEquals("阳台", text(a, R.id.top_gwname_tx));
		tap(a.findViewById(R.id.outmode_img));
		assertEquals("安盒离线无法操作", AppTestSupport.toast());
		// The tap is refused, so the gateway keeps mode 4.
		assertEquals(4, d.mode);
	}

	@Test
	public void switchingGatewayFollowsTheChoice() throws Exception {
		gateway("GW5D01", "客厅", 1);
		Device b = gateway("GW5D02", "仓库", 3);
		b.terminal("GW5D02M").alert = 0;
		// An offline smoke sensor shows the yellow icon; the third gateway is offline entirely.
		b.terminal("GW5D02S").online = 0;
		gateway("GW5D03", "阁楼", 2).online = 0;
		Activity a = main();
		assertEquals("客厅", text(a, R.id.top_gwname_tx));
		pick(a, 1);
		waitUntil(() -> "仓库".equals(text(a, R.id.top_gwname_tx)) && bg(a, R.id.homemode_img) == R.drawable.homemode_yes_img);
		assertEquals(R.drawable.outmode_no_img1, bg(a, R.id.outmode_img));
		sensorsOf(a, R.drawable.terstateon_img, R.drawable.terstateon_img, R.drawable.terstateyellow_img);
		// The choice is kept in the static clickedGwSerial.
		assertEquals("GW5D02", AppContext.clickedGwSerial);
		pick(a, 2);
		// Picking the offline gateway still shows its name and offline state, but no lit mode and
		// default sensor icons.
		assertEquals("安盒离线无法操作", AppTestSupport.toast());
		assertEquals("阁楼", text(a, R.id.top_gwname_tx));
		assertEquals("状态离线", text(a, R.id.top_gw_state));
		assertEquals(R.drawable.homemode_no_img, bg(a, R.id.homemode_img));
		assertEquals(R.drawable.terstatedefault_img, bg(a, R.id.menciterstate_img));
	}

	@Test
	public void armsInEachModeAndDisarmsAfterConfirming() throws Exception {
		Device d = gateway("GW5E01", "客厅", 4);
		Activity a = main();
		int[] taps = {R.id.outmode_img, R.id.nightmode_img, R.id.homemode_img};
		int[] lit = {R.drawable.outmode_yes_img1, R.drawable.nightmode_yes_img, R.drawable.homemode_yes_img};
		String[] says = {"外出模式一分钟后启动", "夜晚模式启动", "在家模式启动"};
		for (int i = 0; i < 3; i++) {
			tap(a.findViewById(taps[i]));
			String said = says[i];
			waitUntil(() -> said.equals(AppTestSupport.toast()));
			// The modes follow tap order: out 1, night 2, home 3.
			assertEquals(i + 1, d.mode);
			assertEquals(lit[i], bg(a, taps[i]));
		}
		// Disarming asks for confirmation first; mode 4 and the disarmed icons follow only the
		// confirm tap.
		tap(a.findViewById(R.id.disarmmode_img));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("撤防", ((TextView) confirm.findViewById(R.id.title)).getText().toString());
		tap(confirm.findViewById(R.id.confirm_bt));
		waitUntil(() -> "撤防模式启动".equals(AppTestSupport.toast()));
		assertEquals(4, d.mode);
		assertEquals(R.drawable.disarmmode_yes_img1, bg(a, R.id.disarmmode_img));
		assertEquals(R.drawable.disarming_img, bg(a, R.id.armanddisarm_img));
	}

	@Test
	public void newerFirmwareIsOfferedOnceAndUpgraded() throws Exception {
		// Shorter than the 2500 ms wait below, so the dialog timeout runs out during that wait.
		AppContext.dialogtimeout = 2000;
		Device d = gateway("GW5F01", "客厅", 1);
		d.latest = "1.1";
		AppTestSupport.open(AppTestSupport.login("13800000005", "abc123"));
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("检测到当前安盒有新版本程序，确定升级？", ((TextView) prompt.findViewById(R.id.content)).getText().toString());
		tap(prompt.findViewById(R.id.confirm_bt));
		// Confirming sends the upgrade, after which the server reports the new version.
		waitUntil(() -> "安盒升级命令发送成功".equals(AppTestSupport.toast()));
		assertEquals("1.1", d.version);
		long end = System.currentTimeMillis() + 2500;
		waitUntil(() -> System.currentTimeMillis() > end);
		// Once the timeout has passed, the success toast is still the latest, so no second offer
		// or other message followed.
		assertEquals("安盒升级命令发送成功", AppTestSupport.toast());
	}

	@Test
	public void bottomBarOpensDevicesUserCentreAndCompanyPage() throws Exception {
		// One login intent serves all three rounds; each round opens a new main screen, since the
		// tap finishes the previous one.
		Intent start = AppTestSupport.login("13800000005", "abc123");
		int[] taps = {R.id.bottomdevice_layout, R.id.bottomusercenter_layout, R.id.bottomhelpful_layout};
		Class<?>[] opens = {New_DeviceMgr_Gateway_List.class, New_Usercenter_Mian.class, New_Company_Introduce.class};
		for (int i = 0; i < 3; i++) {
			Activity a = AppTestSupport.open(start);
			tap(a.findViewById(taps[i]));
			assertEquals(opens[i].getName(), AppTestSupport.started().getComponent().getClassName());
			assertTrue(a.isFinishing());
		}
	}
}
