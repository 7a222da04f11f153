/*
 * Walks the four-step gateway wizard opened from the main screen's "添加安盒" dialog, then checks that
 * the CloudServer's device now belongs to the account with the entered details. Robolectric keeps
 * no activity stack here, so forward builds the screen each one started for a result, and back
 * hands a finished screen's result down with the request code that forward recorded. setUp fakes a
 * connected Wi-Fi network named "Home" and sets WifiSetupDevice's statics so pairing finds the
 * gateway; tearDown restores them. The other tests exercise the second step's start and stop and
 * the third step's refusal of an empty name.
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
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garmelor.AppTestSupport;
import com.garmelor.host.CloudServer;
import com.zenrario.garmelor.R;

import java.util.IdentityHashMap;
import java.util.Map;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import yhq.jad.easysdk.WifiSetupDevice;

import static com.garmelor.AppTestSupport.tap;
import static com.garmelor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddGatewayWizardTest {
	/**
	 * Keyed by identity, because each built activity is its own entry; back removes the entry of
	 * the screen it closes.
	 */
	private static final Map<Activity, Integer> requestCodes = new IdentityHashMap<Activity, Integer>();
	private CloudServer server;
	private CloudServer.Account account;
	private CloudServer.Device gateway;

	@Before
	public void setUp() {
		server = AppTestSupport.start();
		account = server.createAccount("13800000002", "abc123");
		gateway = server.createDevice("A1B2C3D4E5F6", "853017");
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The wizard's second step reads this SSID, asserted later as "Home", and needs an active
		// Wi-Fi connection.
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		// These statics decide which serial answers pairing and the Wi-Fi password used. A null
		// serial means no gateway answers, and answerLength sets the size of the answer packet.
		WifiSetupDevice.pairingSerial = "A1B2C3D4E5F6";
		WifiSetupDevice.wifiPassword = "home1234";
	}

	@After
	public void tearDown() {
		AppTestSupport.restart();
		WifiSetupDevice.pairingSerial = null;
		WifiSetupDevice.wifiPassword = null;
		WifiSetupDevice.answerLength = 42;
	}

	/** Opens the screen that from started for a result; from goes to the background. */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> forward(ActivityController<? extends Activity> from) throws Exception {
		// The started-for-result entry is removed from from's queue. from pauses before the new
		// screen is built, as when a screen is covered.
		ShadowActivity.IntentForResult r = shadowOf(from.get()).getNextStartedActivityForResult();
		from.pause();
		ActivityController<Activity> to = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(r.intent.getComponent().getClassName()), r.intent).setup();
		requestCodes.put(to.get(), r.requestCode);
		return to;
	}

	/** The finished screen from hands its result to the screen below it, which comes back to the front. */
	static void back(ActivityController<? extends Activity> to, ActivityController<? extends Activity> from) {
		ShadowActivity s = shadowOf(from.get());
		// The order follows Android's: the finishing screen pauses, the one below gets the result
		// and resumes, and only then does the finished screen stop and get destroyed.
		from.pause();
		shadowOf(to.get()).callOnActivityResult(requestCodes.remove(from.get()), s.getResultCode(), s.getResultIntent());
		to.resume();
		from.stop().destroy();
	}

	/** Taps the row showing name once the picker's list has loaded. */
	static void pick(Activity picker, int listId, String name) {
		final ListView list = (ListView) picker.findViewById(listId);
		// The picker fills its list in the background, so taps wait until the adapter has rows.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each row is built anew with a null convertView and must be a TextView; the first row
			// whose text equals name is clicked.
			TextView row = (TextView) a.getView(i, null, list);
			if (row.getText().toString().equals(name)) {
				list.performItemClick(row, i, a.getItemId(i));
				return;
			}
		}
		// A name with no matching row fails the test.
		throw new AssertionError(name + " not listed");
	}

	/** From the region field of screen: province, city and district picked, the pickers closed again. */
	static void pickRegion(ActivityController<? extends Activity> screen, String province, String city, String area)
			throws Exception {
		tap(screen.get().findViewById(R.id.procityarea_et));
		ActivityController<Activity> provinces = forward(screen);
		pick(provinces.get(), R.id.province_listview, province);
		ActivityController<Activity> cities = forward(provinces);
		pick(cities.get(), R.id.city_listview, city);
		ActivityController<Activity> areas = forward(cities);
		pick(areas.get(), R.id.section_listview, area);
		// The pickers close in reverse order, so each one's choice travels down to the screen that
		// opened the province list.
		back(cities, areas);
		back(provinces, cities);
		back(screen, provinces);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The main screen's "添加安盒" question, once it shows. */
	static Dialog addTip() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when there is no dialog, when it is hidden, or when its title is anything
		// else.
		TextView title = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.title);
		return title != null && title.getText().toString().equals("添加安盒") ? d : null;
	}

	@Test
	public void wizardAddsGatewayToAccount() throws Exception {
		ActivityController<New_Security_Main> main = Robolectric.buildActivity(New_Security_Main.class,
				AppTestSupport.login("13800000002", "abc123")).setup();
		// Each call removes one entry and the loop stops at null, leaving the queue empty for the
		// wizard's first forward.
		while (shadowOf(main.get()).getNextStartedActivityForResult() != null) {
			// the login's start of the main screen
		}
		waitUntil(() -> addTip() != null);
		tap(addTip().findViewById(R.id.confirm_bt));

		ActivityController<Activity> first = forward(main);
		tap(first.get().findViewById(R.id.startconfig_bt));
		final ActivityController<Activity> second = forward(first);
		assertEquals("Home", text(second.get(), R.id.sidd_et));
		type(second.get(), R.id.siddpass_et, "home1234");
		tap(second.get().findViewById(R.id.start_bt));
		// The second step starts the third only after the gateway answers pairing.
		waitUntil(() -> shadowOf(second.get()).peekNextStartedActivityForResult() != null);

		final ActivityController<Activity> third = forward(second);
		type(third.get(), R.id.gwname_et, "我的家");
		type(third.get(), R.id.jinji_et, "13900000000");
		type(third.get(), R.id.wuye1_et, "057188000000");
		pickRegion(third, "浙江省", "杭州市", "西湖区");
		assertEquals("浙江省杭州市西湖区", text(third.get(), R.id.procityarea_et));
		type(third.get(), R.id.address_et, "文三路1号");
		tap(third.get().findViewById(R.id.next_bt));
		waitUntil(() -> shadowOf(third.get()).peekNextStartedActivityForResult() != null);

		ActivityController<Activity> forth = forward(third);
		assertEquals("我的家", text(forth.get(), R.id.gwname_tx));
		assertEquals("A1B2C3D4E5F6", text(forth.get(), R.id.gwserial_tx));
		assertEquals("浙江省杭州市西湖区文三路1号", text(forth.get(), R.id.address_tx));
		// The server's device is already owned and filled in before the fourth step is confirmed.
		assertSame(account, gateway.owner);
		assertEquals("我的家", gateway.name);
		assertEquals("13900000000", gateway.urgentphone);
		assertEquals("西湖区", gateway.area);
		assertEquals(330106, gateway.areacode);
		assertEquals("文三路1号", gateway.address);

		tap(forth.get().findViewById(R.id.comfirm_bt));
		back(third, forth);
		back(second, third);
		back(first, second);
		back(main, first);
		// After the whole stack has unwound, the main screen shows the new gateway's name at the
		// top.
		waitUntil(() -> "我的家".equals(text(main.get(), R.id.top_gwname_tx)));
	}

	@Test
	public void secondStepEndsEachRunReleasingItsLock() throws Exception {
		// who 1 is passed just as the wizard's first step passes it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), New_Configuregateway_SecondStep.class).putExtra("who", 1);
		ActivityController<New_Configuregateway_SecondStep> c = Robolectric.buildActivity(New_Configuregateway_SecondStep.class, i).setup();
		final Activity second = c.get();
		type(second, R.id.siddpass_et, "home1234");

		// no gateway answers: the user leaves during the run, comes back and stops it (the lock
		// that the run took is the one released, else the stop throws "under-locked")
		WifiSetupDevice.pairingSerial = null;
		tap(second.findViewById(R.id.start_bt));
		// While a run is in progress the button reads "停止", and after a stop it reads "确定".
		assertEquals("停止", text(second, R.id.start_bt));
		// A full pause, stop, restart and resume cycle in the middle of the run.
		c.pause().stop().restart().resume();
		tap(second.findViewById(R.id.start_bt));
		assertEquals("确定", text(second, R.id.start_bt));

		// the gateway answers with a packet of another length: the run ends with the failure dialog
		WifiSetupDevice.pairingSerial = "A1B2C3D4E5F6";
		// 48 differs from the default answer length of 42 restored in tearDown, so the answer is
		// refused.
		WifiSetupDevice.answerLength = 48;
		tap(second.findViewById(R.id.start_bt));
		waitUntil(() -> text(second, R.id.start_bt).equals("确定"));
		assertEquals("配置异常", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		// A failed run starts no next step.
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void thirdStepRefusesEmptyName() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), New_Configuregateway_ThirdStep.class)
				.putExtra("gatewaysn", "A1B2C3D4E5F6").putExtra("who", 1);
		Activity third = Robolectric.buildActivity(New_Configuregateway_ThirdStep.class, i).setup().get();
		type(third, R.id.jinji_et, "13900000000");
		type(third, R.id.address_et, "文三路1号");
		tap(third.findViewById(R.id.next_bt));
		assertEquals("安盒名称不能为空", AppTestSupport.toast());
		assertFalse(third.isFinishing());
		assertNull(shadowOf(third).getNextStartedActivity());
		// The refusal leaves the gateway without an owner on the server.
		assertNull(gateway.owner);
	}
}
