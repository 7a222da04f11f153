/*
 * Checks the province, city and area picker reached from a gateway's detail screen, using the
 * screen-navigation helpers of AddGatewayWizardTest. setUp seeds a gateway linked to a logged-in
 * account, with its full address, and waits until the detail screen shows the stored region, so
 * every test starts from a loaded form. One test picks a new region and saves it. The other enters
 * the picker and backs out of each level, then saves, to show the old region is kept.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.content.Intent;

import com.garmelor.AppTestSupport;
import com.garmelor.host.CloudServer;
import com.zenrario.garmelor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.garmelor.AppTestSupport.tap;
import static com.garmelor.AppTestSupport.waitUntil;
import static com.garmelor.ui.AddGatewayWizardTest.back;
import static com.garmelor.ui.AddGatewayWizardTest.forward;
import static com.garmelor.ui.AddGatewayWizardTest.pick;
import static com.garmelor.ui.AddGatewayWizardTest.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegionPickerTest {
	/**
	 * The server-side device; tests read its fields after a save to see what the app sent.
	 */
	private CloudServer.Device gateway;
	/**
	 * Kept as a controller so that forward and back can hand screens and results to and from it.
	 */
	private ActivityController<New_DeviceMgr_GatewayDetail> detail;

	/** A user's gateway in 北京市东城区, its detail screen open. */
	@Before
	public void setUp() {
		CloudServer server = AppTestSupport.start();
		CloudServer.Account account = server.createAccount("13800000003", "abc123");
		gateway = server.createDevice("B1B2C3D4E5F6", "271828");
		gateway.name = "办公室";
		gateway.urgentphone = "13900000001";
		gateway.province = "北京市";
		gateway.city = "北京市";
		gateway.area = "东城区";
		gateway.address = "东长安街1号";
		server.link(gateway, account);
		// The login comes before the detail screen is built; that screen is given only the serial
		// in its intent.
		AppTestSupport.login("13800000003", "abc123");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), New_DeviceMgr_GatewayDetail.class)
				.putExtra("gatewaySerial", "B1B2C3D4E5F6");
		detail = Robolectric.buildActivity(New_DeviceMgr_GatewayDetail.class, i).setup();
		// The field shows province, city and area joined with no separator, so 北京市 appears twice.
		waitUntil(() -> "北京市北京市东城区".equals(text(detail.get(), R.id.procityarea_et)));
	}

	@After
	public void tearDown() {
		AppTestSupport.restart();
	}

	@Test
	public void pickedRegionIsSaved() throws Exception {
		// pickRegion walks the three picker screens and returns the choice to the detail screen.
		AddGatewayWizardTest.pickRegion(detail, "江苏省", "苏州市", "姑苏区");
		// The field changes at once, but the gateway's fields stay as they were until the save.
		assertEquals("江苏省苏州市姑苏区", text(detail.get(), R.id.procityarea_et));
		tap(detail.get().findViewById(R.id.save_bt));
		waitUntil(() -> "修改成功".equals(AppTestSupport.toast()));
		assertEquals("江苏省", gateway.province);
		assertEquals("苏州市", gateway.city);
		assertEquals("姑苏区", gateway.area);
		// The save also sets areacode, which setUp never set; this is the code expected for the
		// picked area.
		assertEquals(320508, gateway.areacode);
	}

	@Test
	public void backingOutOfPickerKeepsRegion() throws Exception {
		tap(detail.get().findViewById(R.id.procityarea_et));
		// forward builds the activity the previous screen started and returns its controller.
		ActivityController<Activity> provinces = forward(detail);
		pick(provinces.get(), R.id.province_listview, "浙江省");
		ActivityController<Activity> cities = forward(provinces);
		// A back tap on each level is followed by back(parent, child), which hands the child's
		// ending to its parent.
		tap(cities.get().findViewById(R.id.citylist_reback_layout));
		back(provinces, cities);
		tap(provinces.get().findViewById(R.id.provincelist_reback_layout));
		back(detail, provinces);
		// Tapping 浙江省 and then backing out of both levels leaves the field as setUp loaded it.
		assertEquals("北京市北京市东城区", text(detail.get(), R.id.procityarea_et));
		// The test saves anyway, to show that the stored region on the server is unchanged.
		tap(detail.get().findViewById(R.id.save_bt));
		waitUntil(() -> "修改成功".equals(AppTestSupport.toast()));
		assertEquals("北京市", gateway.province);
		assertEquals("北京市", gateway.city);
		assertEquals("东城区", gateway.area);
	}
}
