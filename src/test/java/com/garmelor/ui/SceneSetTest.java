/*
 * Exercises the scene settings screen, where each arming scene of a gateway keeps its own set of
 * ticked sensors. setUp seeds one gateway with an infrared, a smoke and two door terminals.
 * sceneSet logs in once, waits for the main screen to light the spot of the gateway's mode, and
 * opens the settings screen from there; a second call reuses that main screen. Tests tick boxes,
 * save or restore defaults, and then read the server's per-scene map of terminal serial to 0 or 1.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.garmelor.AppTestSupport;
import com.garmelor.app.AppContext;
import com.garmelor.host.CloudServer;
import com.garmelor.host.CloudServer.Device;
import com.zenrario.garmelor.R;

import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.garmelor.AppTestSupport.tap;
import static com.garmelor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SceneSetTest {
	private CloudServer server;
	private Device gw;
	/**
	 * Cached by sceneSet, so the login and main screen are set up only once per test.
	 */
	private Activity main;

	@Before
	public void setUp() throws Exception {
		server = AppTestSupport.start();
		CloudServer.Account account = server.createAccount("13800000006", "abc123");
		// clickedGwSerial is static and outlives a test, so it is cleared to keep a choice left by
		// an earlier test from selecting the gateway.
		AppContext.clickedGwSerial = null;
		gw = server.createDevice("GW6A01", "CGW6A01");
		gw.name = "客厅";
		server.link(gw, account);
		// Each terminal appears in the screen's infrared, smoke or door list; M1 and M2 both go to
		// the door list, which later shows two rows.
		server.addTerminal(gw, "H1", "走廊红外", 3);
		server.addTerminal(gw, "S1", "厨房烟雾", 4);
		server.addTerminal(gw, "M1", "大门", 2);
		server.addTerminal(gw, "M2", "窗户", 5);
	}

	@After
	public void tearDown() {
		AppTestSupport.restart();
	}

	/** Opens the main screen as the account user and, once the gateway's scene is shown, its 设置. */
	private Activity sceneSet() throws Exception {
		if (main == null) {
			main = AppTestSupport.open(AppTestSupport.login("13800000006", "abc123"));
			// Which spot to wait for follows the mode: mode 1 lights the out-mode spot, any other
			// mode is waited on at the disarm spot.
			ImageView spot = (ImageView) main.findViewById(gw.mode == 1 ? R.id.outmode_spot_img : R.id.disarmmode_spot_img);
			waitUntil(() -> spot.getBackground() != null && shadowOf(spot.getBackground()).getCreatedFromResId() == R.drawable.brightspot_img);
		}
		// Every call taps the settings button again, and the activity that tap started is opened
		// and returned.
		tap(main.findViewById(R.id.top_set_img_layout));
		return AppTestSupport.open(AppTestSupport.started());
	}

	/** Waits until the scene's sensor rows are on screen (laid out). */
	private static void shown(Activity a) {
		// Child views exist only after layout, so the smoke list's single row and the other two
		// lists' finished layouts signal that the rows can be read.
		waitUntil(() -> ((ListView) a.findViewById(R.id.yanwu_list)).getChildCount() == 1 && !a.findViewById(R.id.hongwai_list).isLayoutRequested()
				&& !a.findViewById(R.id.menci_list).isLayoutRequested());
	}

	private static CheckBox box(Activity a, int list, int row) {
		// getChildAt indexes laid-out row views, so shown must have run first, or the row can be
		// null.
		return (CheckBox) ((ListView) a.findViewById(list)).getChildAt(row).findViewById(R.id.terminal_ck);
	}

	@Test
	public void savesTicksAndRestoresDefaultsOfTheShownScene() throws Exception {
		gw.mode = 1;
		Activity a = sceneSet();
		shown(a);
		assertTrue(a.findViewById(R.id.out_img).isShown());
		assertEquals("走廊红外", box(a, R.id.hongwai_list, 0).getText().toString());
		// With no scenes stored, the out scene ticks the infrared sensor.
		assertTrue(box(a, R.id.hongwai_list, 0).isChecked());
		tap(a.findViewById(R.id.night_layout));
		shown(a);
		assertTrue(a.findViewById(R.id.night_img).isShown());
		assertFalse(a.findViewById(R.id.out_img).isShown());
		// The night scene, also with nothing stored, leaves the infrared sensor unticked.
		assertFalse(box(a, R.id.hongwai_list, 0).isChecked());
		assertEquals(2, ((ListView) a.findViewById(R.id.menci_list)).getChildCount());
		// Unticks M1 only; M2 stays ticked.
		tap(box(a, R.id.menci_list, 0));
		tap(a.findViewById(R.id.sceneset_save_img_layout));
		waitUntil(a::isFinishing);
		assertEquals("操作成功", AppTestSupport.toast());
		// Scene 2 is the night scene just saved; it holds a value for every terminal, the
		// untouched ones included: M1 0, M2 1, H1 0, S1 1.
		assertEquals(Integer.valueOf(0), gw.scenes.get(2).get("M1"));
		assertEquals(Integer.valueOf(1), gw.scenes.get(2).get("M2"));
		assertEquals(Integer.valueOf(0), gw.scenes.get(2).get("H1"));
		assertEquals(Integer.valueOf(1), gw.scenes.get(2).get("S1"));

		// The second call reuses the cached main screen and opens a new settings screen.
		Activity b = sceneSet();
		shown(b);
		tap(b.findViewById(R.id.night_layout));
		shown(b);
		// The untick saved above is shown again when the scene is reopened.
		assertFalse(box(b, R.id.menci_list, 0).isChecked());
		// Restoring defaults also finishes the screen and sets M1 back to 1 on the server.
		tap(b.findViewById(R.id.default_bt));
		waitUntil(b::isFinishing);
		assertEquals(Integer.valueOf(1), gw.scenes.get(2).get("M1"));
	}

	/** A row view that the list rebinds to another terminal shows that terminal's tick, and the
	 * listener of the row it showed before no longer ticks that row. */
	@Test
	public void reboundRowsKeepEachTerminalsTick() throws Exception {
		gw.mode = 1;
		// Night scene preset with M1 unticked and no entry for M2.
		gw.scenes.put(2, new HashMap<String, Integer>(Collections.singletonMap("M1", 0)));
		Activity a = sceneSet();
		shown(a);
		tap(a.findViewById(R.id.night_layout));
		shown(a);
		ListView menci = (ListView) a.findViewById(R.id.menci_list);
		View m1 = menci.getChildAt(0), m2 = menci.getChildAt(1);
		// as a ListView rebinds its scrap views: each row view now shows the other terminal
		menci.getAdapter().getView(1, m1, menci);
		menci.getAdapter().getView(0, m2, menci);
		// m2 now shows M1, which is stored as unticked.
		assertFalse(((CheckBox) m2.findViewById(R.id.terminal_ck)).isChecked());
		tap(a.findViewById(R.id.sceneset_save_img_layout));
		waitUntil(a::isFinishing);
		// After the swap, saving still stores M1 0 and M2 1, so the listeners of the old bindings
		// did not change either terminal.
		assertEquals(Integer.valueOf(0), gw.scenes.get(2).get("M1"));
		assertEquals(Integer.valueOf(1), gw.scenes.get(2).get("M2"));
	}

	@Test
	public void disarmModeRefusesSaving() throws Exception {
		Activity a = sceneSet();
		// gw.mode keeps the value it was created with, and the screen says on opening that the
		// gateway is disarmed.
		waitUntil(() -> "当前模式为撤防模式".equals(AppTestSupport.toast()));
		tap(a.findViewById(R.id.sceneset_save_img_layout));
		// The refusal toast is checked without waiting; nothing is stored and the screen stays
		// open.
		assertEquals("撤防模式无法操作", AppTestSupport.toast());
		assertTrue(gw.scenes.isEmpty());
		assertFalse(a.isFinishing());
	}
}
