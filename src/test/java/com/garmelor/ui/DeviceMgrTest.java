/*
 * Robolectric tests of gateway and sensor management against the CloudServer fake. They cover
 * listing and deleting gateways, editing a gateway's fields and region, adding, renaming and
 * unbinding sensors, firmware checks, and Wi-Fi reset runs. setUp links gateway SN to the account
 * with three sensors, one of them offline, and resets the WifiSetupDevice statics that decide how
 * a pairing run answers. Screens live in the running stack: open pauses the top screen and pushes
 * the new one, and back pops a finished screen and hands its result down. openDetail remembers its
 * intent in toDetail, so a test can later return from the detail.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelor.AppTestSupport;
import com.garmelor.host.CloudDevices;
import com.garmelor.host.CloudServer;
import com.garmelor.host.CloudServer.Device;
import com.zenrario.garmelor.R;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import yhq.jad.easysdk.WifiSetupDevice;

import static com.garmelor.AppTestSupport.tap;
import static com.garmelor.AppTestSupport.toast;
import static com.garmelor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceMgrTest {
	private static final String SN = "A1B2C3D4E5F6";
	private CloudServer server;
	private CloudServer.Account account;
	private Device gw;
	/**
	 * The stack of live screens, top last. open and openReset push, while back and some tests pop,
	 * so every push needs a matching pop before the screen below is used again.
	 */
	private final List<ActivityController<? extends Activity>> running = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Set by each openDetail call; tests pass it to back to return from the detail to the gateway
	 * list.
	 */
	private Intent toDetail;

	@Before
	public void setUp() {
		server = AppTestSupport.start();
		account = server.createAccount("13800000007", "abc123");
		gw = server.createDevice(SN, "123456");
		gw.name = "客厅";
		gw.urgentphone = "13900000000";
		gw.wuye1 = "0755000001";
		gw.province = "广东省";
		gw.city = "深圳市";
		gw.area = "南山区";
		gw.address = "科技园1号";
		server.link(gw, account);
		// Types 3, 4 and 2 appear in the detail's hongwai_list, yanwu_list and menci_list, one row
		// each; the type 2 sensor is offline.
		server.addTerminal(gw, "00AA0001", "走廊", 3);
		server.addTerminal(gw, "00AA0002", "厨房", 4);
		server.addTerminal(gw, "00AA0003", "大门", 2).online = 0;
		// These are static and would carry over between tests, so each test starts with no pairing
		// serial and no Wi-Fi password, and answerLength is set to 42.
		WifiSetupDevice.pairingSerial = null;
		WifiSetupDevice.wifiPassword = null;
		WifiSetupDevice.answerLength = 42;
	}

	@After
	public void tearDown() {
		AppTestSupport.restart();
	}

	@Test
	public void gatewayListShowsAndDeletesGateways() throws Exception {
		// A second, offline gateway on the same account, so the list shows two rows in link order.
		Device other = server.createDevice("B1B2C3D4E5F6", "654321");
		other.name = "卧室";
		other.online = 0;
		server.link(other, account);
		Activity main = open(AppTestSupport.login("13800000007", "abc123"));
		tap(main.findViewById(R.id.bottomdevice_layout));
		// The device tab is the activity started by the bottom-bar tap; its list must reach two
		// rows before the checks run.
		ListView lv = rows(open(AppTestSupport.started()), R.id.gateway_list, 2);
		assertEquals("客厅", text(lv.getChildAt(0), R.id.gwname_tx));
		assertEquals("序列号  " + SN, text(lv.getChildAt(0), R.id.gwserial_tx));
		assertEquals("状态  在线", text(lv.getChildAt(0), R.id.gwstate_tx));
		assertEquals("卧室", text(lv.getChildAt(1), R.id.gwname_tx));
		assertEquals("状态  离线", text(lv.getChildAt(1), R.id.gwstate_tx));

		// A long press offers 删除安盒; confirming unlinks the gateway on the server (owner becomes
		// null) and leaves the other gateway linked.
		lv.getChildAt(0).performLongClick();
		assertEquals("删除安盒", text(dialog(), R.id.title));
		tap(dialog().findViewById(R.id.confirm_bt));
		waitUntil(() -> lv.getChildCount() == 1);
		assertNull(gw.owner);
		assertEquals(account, other.owner);
		TextView state = (TextView) lv.getChildAt(0).findViewById(R.id.gwstate_tx);
		assertEquals("状态  离线", state.getText().toString());
		// The remaining row is offline, and an offline state is never drawn in appyellow.
		assertNotEquals(main.getResources().getColor(R.color.appyellow), state.getCurrentTextColor());
		lv.getChildAt(0).performLongClick();
		tap(dialog().findViewById(R.id.confirm_bt));
		waitUntil(() -> lv.getChildCount() == 0);
		assertNull(other.owner);

		// away to the security tab and back: the empty account is offered a gateway
		tap(lv.getRootView().findViewById(R.id.bottomsecurity_layout));
		assertEquals(New_Security_Main.class.getName(), AppTestSupport.started().getComponent().getClassName());
		running.remove(running.size() - 1).pause().stop().destroy();
		open(new Intent(main, New_DeviceMgr_Gateway_List.class));
		// An account with no gateway gets the 添加安盒 dialog, and confirming it starts the first
		// configure step.
		waitUntil(() -> dialog().isShowing() && dialog().findViewById(R.id.title) != null && "添加安盒".equals(text(dialog(), R.id.title)));
		tap(dialog().findViewById(R.id.confirm_bt));
		assertEquals(New_Configuregateway_FirstStep.class.getName(), AppTestSupport.started().getComponent().getClassName());
	}

	@Test
	public void gatewayDetailShowsEditsAndUnbindsSensor() throws Exception {
		New_DeviceMgr_GatewayDetail detail = openDetail(openList());
		assertEquals("客厅", text(detail, R.id.gwname_et));
		assertEquals("13900000000", text(detail, R.id.jinji_et));
		assertEquals("0755000001", text(detail, R.id.wuye1_et));
		// Province, city and area are shown joined in one field, with no separators.
		assertEquals("广东省深圳市南山区", text(detail, R.id.procityarea_et));
		assertEquals("科技园1号", text(detail, R.id.address_et));
		ListView hongwai = rows(detail, R.id.hongwai_list, 1);
		assertEquals("走廊", text(hongwai.getChildAt(0), R.id.terminal_name_tx));
		assertEquals("在线", text(hongwai.getChildAt(0), R.id.terminal_state_tx));
		assertEquals("厨房", text(rows(detail, R.id.yanwu_list, 1).getChildAt(0), R.id.terminal_name_tx));
		assertEquals("离线", text(rows(detail, R.id.menci_list, 1).getChildAt(0), R.id.terminal_state_tx));

		// unbind the infrared sensor by long press
		hongwai.getChildAt(0).performLongClick();
		assertEquals("撤销终端绑定", text(dialog(), R.id.title));
		tap(dialog().findViewById(R.id.confirm_bt));
		waitUntil(() -> "撤销绑定成功".equals(toast()));
		// Unbinding removes the row from the adapter and the terminal from the gateway on the
		// server.
		assertEquals(0, hongwai.getAdapter().getCount());
		assertNull(gw.terminal("00AA0001"));

		// pick 江苏省 南京市 鼓楼区 through the province, city and district lists
		tap(detail.findViewById(R.id.procityarea_et));
		Intent toProvince = AppTestSupport.started();
		Intent toCity = pick(open(toProvince), R.id.province_listview, "江苏省");
		Intent toArea = pick(open(toCity), R.id.city_listview, "南京市");
		pick(open(toArea), R.id.section_listview, "鼓楼区");
		back(toArea);
		back(toCity);
		back(toProvince);
		assertEquals("江苏省南京市鼓楼区", text(detail, R.id.procityarea_et));

		((EditText) detail.findViewById(R.id.gwname_et)).setText("书房");
		((EditText) detail.findViewById(R.id.jinji_et)).setText("13911112222");
		tap(detail.findViewById(R.id.save_bt));
		waitUntil(() -> detail.isFinishing());
		assertEquals("修改成功", toast());
		// A valid save finishes the detail with result code 1 and writes name, phone and region to
		// the server.
		assertEquals(1, shadowOf(detail).getResultCode());
		assertEquals("书房", gw.name);
		assertEquals("13911112222", gw.urgentphone);
		assertEquals("江苏省", gw.province);
		assertEquals("鼓楼区", gw.area);
		// areacode is set by the save; for the district picked above the test expects 320106.
		assertEquals(320106, gw.areacode);
	}

	@Test
	public void gatewayDetailRefusesBadSaves() throws Exception {
		New_DeviceMgr_GatewayDetail detail = openDetail(openList());
		// Each case holds a name, a phone and the expected toast: an empty name, the serial used
		// as the name, a 10-character name, and a phone containing letters.
		String[][] cases = { { "", "13900000000", "安盒名称不能为空" }, { SN, "13900000000", "安盒名称不能为序列号" },
				{ "一二三四五六七八九十", "13900000000", "请输入长度小于10的安盒名称" }, { "书房", "139abc", "请输入紧急联系人电话" } };
		// Every case must be refused in turn, and the screen never finishes; the server still
		// holds the values from setUp.
		for (String[] c : cases) {
			((EditText) detail.findViewById(R.id.gwname_et)).setText(c[0]);
			((EditText) detail.findViewById(R.id.jinji_et)).setText(c[1]);
			tap(detail.findViewById(R.id.save_bt));
			assertEquals(c[2], toast());
		}
		assertFalse(detail.isFinishing());
		assertEquals("客厅", gw.name);
		assertEquals("13900000000", gw.urgentphone);
	}

	@Test
	public void addSensorWithScannerThenDuplicate() throws Exception {
		// Registers serial 00BB0009 with type 5 in CloudDevices.sensors; the reopened detail lists
		// the added sensor in menci_list.
		CloudDevices.sensors.put("00BB0009", 5);
		ListView lv = openList();
		New_DeviceMgr_GatewayDetail detail = openDetail(lv);
		tap(detail.findViewById(R.id.addterminal_img));
		assertEquals("添加终端", text(dialog(), R.id.title));
		tap(dialog().findViewById(R.id.confirm_bt));
		Intent toAdd = AppTestSupport.started();
		Activity add = open(toAdd);
		((EditText) add.findViewById(R.id.addter_tername_et)).setText("后门");
		tap(add.findViewById(R.id.addterzxing_img));
		Intent toScan = AppTestSupport.started();
		// The scan screen's content is a LinearLayout whose first child is a text field and whose
		// second child, when tapped, returns the typed code.
		LinearLayout scan = (LinearLayout) shadowOf(open(toScan)).getContentView();
		((EditText) scan.getChildAt(0)).setText("00bb0009");
		tap(scan.getChildAt(1));
		back(toScan);
		// The scanned serial reaches the field in lower case, while the server stores it as
		// 00BB0009.
		assertEquals("00bb0009", text(add, R.id.addter_terserial_et));
		tap(add.findViewById(R.id.addter_bt));
		waitUntil(() -> add.isFinishing());
		assertEquals("添加成功", toast());
		assertEquals("后门", gw.terminal("00BB0009").name);
		// Back from the add screen to the detail, then from the detail to the list, so openDetail
		// can click the gateway again.
		back(toAdd);
		back(toDetail);

		// the detail opened again lists the new sensor with the door sensors
		New_DeviceMgr_GatewayDetail again = openDetail(lv);
		assertEquals("后门", text(rows(again, R.id.menci_list, 2).getChildAt(1), R.id.terminal_name_tx));

		tap(again.findViewById(R.id.addterminal_img));
		tap(dialog().findViewById(R.id.confirm_bt));
		Activity add2 = open(AppTestSupport.started());
		((EditText) add2.findViewById(R.id.addter_tername_et)).setText("后门2");
		((EditText) add2.findViewById(R.id.addter_terserial_et)).setText("00BB0009");
		tap(add2.findViewById(R.id.addter_bt));
		// The same serial is refused and the screen stays open; the gateway keeps four terminals,
		// the three from setUp plus the new one.
		waitUntil(() -> "添加失败：重复添加设备或设备已满".equals(toast()));
		assertFalse(add2.isFinishing());
		assertEquals(4, gw.terminals.size());
	}

	@Test
	public void sensorDetailRenames() throws Exception {
		New_DeviceMgr_GatewayDetail detail = openDetail(openList());
		ListView yanwu = rows(detail, R.id.yanwu_list, 1);
		// Clicking yanwu_list's only row opens the sensor screen for 厨房, which shows its name,
		// serial and type text.
		yanwu.performItemClick(yanwu.getChildAt(0), 0, 0);
		Intent toTer = AppTestSupport.started();
		Activity ter = open(toTer);
		assertEquals("厨房", text(ter, R.id.terminalname_et));
		assertEquals("00AA0002", text(ter, R.id.terminalserialno_et));
		assertEquals("烟雾探测器", text(ter, R.id.terminaltype_et));
		((EditText) ter.findViewById(R.id.terminalname_et)).setText("餐厅");
		tap(ter.findViewById(R.id.save_bt));
		waitUntil(() -> ter.isFinishing());
		assertEquals("修改成功", toast());
		assertEquals("餐厅", gw.terminal("00AA0002").name);
		back(toTer);
		// Once back has run, the row already shows the new name without the detail being reopened.
		assertEquals("餐厅", text(yanwu.getChildAt(0), R.id.terminal_name_tx));
	}

	@Test
	public void firmwareCheckUpgradesThenSaysEqual() throws Exception {
		// The versions differ, so sending the upgrade succeeds and the server's version becomes
		// 1.0.4.
		gw.version = "1.0.3";
		gw.latest = "1.0.4";
		ListView lv = openList();
		tap(openDetail(lv).findViewById(R.id.check_bt));
		Intent toCheck = AppTestSupport.started();
		Activity check = open(toCheck);
		waitUntil(() -> text(check, R.id.current_tx).equals("1.0.3") && text(check, R.id.lastest_tx).equals("1.0.4"));
		tap(check.findViewById(R.id.send_bt));
		waitUntil(() -> check.isFinishing());
		assertEquals("安盒升级命令发送成功", toast());
		assertEquals("1.0.4", gw.version);
		back(toCheck);
		back(toDetail);

		// checked again: the versions are equal now
		waitUntil(() -> lv.getAdapter().getCount() == 1 && lv.getChildCount() == 1);
		tap(openDetail(lv).findViewById(R.id.check_bt));
		Activity again = open(AppTestSupport.started());
		waitUntil(() -> text(again, R.id.current_tx).equals("1.0.4") && text(again, R.id.lastest_tx).equals("1.0.4"));
		tap(again.findViewById(R.id.send_bt));
		// Checked without waiting: with equal versions, the toast must be showing right after the
		// tap.
		assertEquals("版本一致，无需升级", toast());
	}

	@Test
	public void wifiResetConfirmsOnlyItsGateway() throws Exception {
		WifiInfo wifi = onHomeWifi();
		WifiSetupDevice.wifiPassword = "wifi8888";
		ListView lv = openList();

		// another gateway is in pairing mode: refused
		WifiSetupDevice.pairingSerial = "B1B2C3D4E5F6";
		tap(lv.getChildAt(0).findViewById(R.id.layout2));
		Intent toReset = AppTestSupport.started();
		Activity reset = openReset(toReset, wifi);
		assertEquals("HomeWifi", text(reset, R.id.sidd_et));
		((EditText) reset.findViewById(R.id.siddpass_et)).setText("wifi8888");
		tap(reset.findViewById(R.id.start_bt));
		// While a run is going, the start button reads 停止.
		assertEquals("停止", text(reset, R.id.start_bt));
		waitUntil(() -> reset.isFinishing());
		// A gateway that does not match ends the run: the screen finishes with this toast.
		assertEquals("无法配置其他安盒设备,请稍后重试", toast());
		back(toReset);

		// this gateway answers: confirmed
		WifiSetupDevice.pairingSerial = SN;
		tap(lv.getChildAt(0).findViewById(R.id.layout2));
		Activity reset2 = openReset(AppTestSupport.started(), wifi);
		((EditText) reset2.findViewById(R.id.siddpass_et)).setText("wifi8888");
		tap(reset2.findViewById(R.id.start_bt));
		// The serial matches, so the run ends in a dialog; its submit finishes the screen with
		// result 1.
		waitUntil(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.submit_tx) != null);
		tap(dialog().findViewById(R.id.submit_tx));
		assertTrue(reset2.isFinishing());
		assertEquals(1, shadowOf(reset2).getResultCode());
	}

	@Test
	public void wifiResetRunsEndWhenTheUserLeaves() throws Exception {
		WifiInfo wifi = onHomeWifi();

		// no gateway answers; the reset screen closes itself during the run (Wi-Fi turned off while
		// the user was away): the run ends with it, and no failure dialog comes later
		ListView lv = openList();
		tap(lv.getChildAt(0).findViewById(R.id.layout2));
		Activity reset = openReset(AppTestSupport.started(), wifi);
		((EditText) reset.findViewById(R.id.siddpass_et)).setText("wifi8888");
		tap(reset.findViewById(R.id.start_bt));
		// The reset screen is stopped, Wi-Fi is switched off and the screen restarted; it is
		// already finishing on restart, and is then destroyed.
		ActivityController<? extends Activity> rc = running.remove(running.size() - 1);
		rc.pause().stop();
		WifiManager wm = (WifiManager) reset.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(false);
		rc.restart();
		assertTrue(reset.isFinishing());
		rc.stop().destroy();
		Dialog before = dialog();
		// Advances the main looper by 110 s so tasks the run posted with a delay get to execute.
		// The latest dialog must then be unchanged or hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
		assertTrue(dialog() == before || !dialog().isShowing());

		// Wi-Fi on again, the other reset screen: the user leaves during a run, comes back and stops
		// it, and the multicast lock that the run took is released
		wm.setWifiEnabled(true);
		// This screen is built directly with fathergatewaysn and is kept outside running, so back
		// and the stack helpers never touch it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), New_DeviceMgr_WifiReset.class).putExtra("fathergatewaysn", SN);
		ActivityController<New_DeviceMgr_WifiReset> c = Robolectric.buildActivity(New_DeviceMgr_WifiReset.class, i).setup();
		Activity easy = c.get();
		((EditText) easy.findViewById(R.id.siddpass_et)).setText("wifi8888");
		tap(easy.findViewById(R.id.start_bt));
		assertEquals("停止", text(easy, R.id.start_bt));
		// After a pause, stop, restart and resume in the middle of a run, one tap stops the run:
		// the button returns to 确定 and the screen stays open.
		c.pause().stop().restart().resume();
		tap(easy.findViewById(R.id.start_bt));
		assertEquals("确定", text(easy, R.id.start_bt));
		assertFalse(easy.isFinishing());
		// No WifiManager lock taken by the run is still held.
		assertEquals(0, shadowOf((WifiManager) easy.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
	}

	// ------------------------------------------------------------------ steps

	/** The phone is on the Wi-Fi network HomeWifi; the reset screens are opened with this WifiInfo. */
	private static WifiInfo onHomeWifi() {
		// The active network is a connected Wi-Fi network. The SSID HomeWifi is set only on the
		// WifiInfo returned here, which openReset then installs.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("HomeWifi");
		return wifi;
	}

	/** Opens the activity that an intent names, created and resumed; the screen under it pauses. */
	private Activity open(Intent i) throws Exception {
		// The screen below is only paused, not stopped, so back only has to resume it.
		if (!running.isEmpty()) {
			running.get(running.size() - 1).pause();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		running.add(Robolectric.buildActivity(c, i).setup());
		return running.get(running.size() - 1).get();
	}

	/** The finished top screen hands its result to the screen under it, which resumes. */
	private void back(Intent started) {
		// The child must already be finishing. receiveResult matches the result to the intent that
		// started the child, which is why callers keep each started intent.
		Activity child = running.remove(running.size() - 1).get();
		ActivityController<? extends Activity> parent = running.get(running.size() - 1);
		assertTrue(child.isFinishing());
		shadowOf(parent.get()).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		parent.resume();
		// Idling the main looper lets work posted during the result and resume run before the
		// caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the device tab (logging in first) and returns its list once the gateway shows. */
	private ListView openList() throws Exception {
		// The login only prepares the session; the main-screen intent it returns is not opened, so
		// the list is the first screen on the stack.
		AppTestSupport.login("13800000007", "abc123");
		return rows(open(new Intent(RuntimeEnvironment.getApplication(), New_DeviceMgr_Gateway_List.class)), R.id.gateway_list, 1);
	}

	/** Taps the gateway in the list and waits for its detail. */
	private New_DeviceMgr_GatewayDetail openDetail(ListView lv) throws Exception {
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		toDetail = AppTestSupport.started();
		// The list's item click starts New_DeviceMgr_GatewayDetail, so the cast holds.
		New_DeviceMgr_GatewayDetail d = (New_DeviceMgr_GatewayDetail) open(toDetail);
		// The serial field fills only once the detail has loaded from the server, so it marks the
		// screen as ready.
		waitUntil(() -> SN.equals(text(d, R.id.gwserial_et)));
		return d;
	}

	/** Opens the Wi-Fi reset screen of a started intent, its Wi-Fi connected to this network. */
	private Activity openReset(Intent i, WifiInfo info) {
		running.get(running.size() - 1).pause();
		// Built step by step instead of with setup, so the WifiManager shadow has its connection
		// info after create but before start and resume; the tests then read HomeWifi from
		// sidd_et.
		ActivityController<New_DeviceMgr_WifiReset_Airkiss> c = Robolectric.buildActivity(New_DeviceMgr_WifiReset_Airkiss.class, i).create();
		shadowOf((WifiManager) c.get().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		running.add(c.start().postCreate(null).resume().visible());
		return c.get();
	}

	/** The list once it shows n rows. */
	private static ListView rows(Activity a, int id, int n) {
		ListView lv = (ListView) a.findViewById(id);
		// Counts child views, which are the rows laid out, not the adapter's items.
		waitUntil(() -> lv.getChildCount() == n);
		return lv;
	}

	/** Taps the row showing this text once the list has loaded; returns the intent of the screen it opens. */
	private static Intent pick(Activity a, int listId, String name) {
		ListView lv = (ListView) a.findViewById(listId);
		// Waits for the first laid-out rows, then matches each row's first TextView found
		// depth-first.
		waitUntil(() -> lv.getChildCount() > 0);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (name.equals(firstText(lv.getChildAt(i)))) {
				lv.performItemClick(lv.getChildAt(i), i, i);
				// Idling runs the click's work, so the started intent is recorded before started()
				// reads it.
				shadowOf(Looper.getMainLooper()).idle();
				return AppTestSupport.started();
			}
		}
		// Only rows that are laid out are searched, so a name that is not among them fails here.
		throw new AssertionError(name + " not listed");
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Searches depth-first for the first TextView; returns null if the view has none, so the
	 * caller moves on to the next row.
	 */
	private static String firstText(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String s = firstText(g.getChildAt(i));
				if (s != null) {
					return s;
				}
			}
		}
		return null;
	}
}
