/*
 * Drives login end to end against a CloudServer started fresh in setUp with one account. Each test
 * checks both the screen the app lands on and the number of sessions the server then holds for
 * that account or device. A login comes in one of three ways: typed into New_Login, saved with
 * ApiClient.saveuserinfo before AppTestSupport.launch, or sent through the binder of a bound
 * CoreService. Every test depends on the account from setUp.
 */
package com.garmelor.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.TextView;

import com.garmelor.AppTestSupport;
import com.garmelor.host.CloudServer;
import com.garmelor.host.ServiceHost;
import com.garmelor.net.ApiClient;
import com.garmelor.tools.SetNormalExitUnit;
import com.zenrario.garmelor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.garmelor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
	/**
	 * Shared with every test, which counts its sessions to see whether a login reached the server.
	 */
	private CloudServer server;
	private CloudServer.Account account;

	@Before
	public void setUp() {
		server = AppTestSupport.start();
		// Every test logs in with this number; the wrong-password tests send abc999 instead of
		// abc123.
		account = server.createAccount("13800000001", "abc123");
	}

	@After
	public void tearDown() {
		AppTestSupport.restart();
	}

	/** The title of the prompt the screen shows (null if none is showing). */
	static String promptTitle() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.title);
		return t == null ? null : t.getText().toString();
	}

	@Test
	public void phoneLoginOpensMainWithNoGateway() throws Exception {
		// login hands back the intent the app started, so the target class is checked before the
		// activity is built and opened.
		Intent main = AppTestSupport.login("13800000001", "abc123");
		assertEquals(New_Security_Main.class.getName(), main.getComponent().getClassName());
		// Exactly one session: a second login for the same account would make this 2.
		assertEquals(1, server.sessionsOf(account).size());
		AppTestSupport.open(main);
		// The account has no gateway linked, so the main screen comes up with the add-gateway
		// prompt.
		waitUntil(() -> "添加安盒".equals(promptTitle()));
	}

	@Test
	public void wrongPasswordShowsError() {
		New_Login login = Robolectric.buildActivity(New_Login.class).setup().get();
		// The fields are filled and the button tapped only once ServiceHost reports CoreService
		// running.
		waitUntil(() -> ServiceHost.get(CoreService.class) != null);
		((TextView) login.findViewById(R.id.et_account)).setText("13800000001");
		((TextView) login.findViewById(R.id.et_password)).setText("abc999");
		AppTestSupport.tap(login.findViewById(R.id.bt_login));
		// The error code 2 in the toast matches getloginError() == 2 in relayAnswersOrders.
		waitUntil(() -> "账号密码有误，请稍后重试[error:2]".equals(AppTestSupport.toast()));
		// A rejected password leaves the server with no session for the account.
		assertEquals(0, server.sessionsOf(account).size());
	}

	@Test
	public void startWithSavedLoginOpensMain() {
		// The first argument is 0 here for a phone-number login and 1 in the gateway test, with
		// the serial and device code in place of phone and password.
		ApiClient.saveuserinfo(0, "13800000001", "abc123", RuntimeEnvironment.getApplication());
		SetNormalExitUnit.setIsNormalExit(RuntimeEnvironment.getApplication(), false);
		assertEquals(New_Security_Main.class.getName(), AppTestSupport.launch().getComponent().getClassName());
		assertEquals(1, server.sessionsOf(account).size());
	}

	@Test
	public void startWithSavedGatewayLoginLogsInAsGateway() {
		final CloudServer.Device gw = server.createDevice("A1B2C3D4E5F6", "654321");
		ApiClient.saveuserinfo(1, "A1B2C3D4E5F6", "654321", RuntimeEnvironment.getApplication());
		// The saved gateway login also lands on the main screen.
		assertEquals(New_Security_Main.class.getName(), AppTestSupport.launch().getComponent().getClassName());
		// The session is counted against the device, not an account.
		assertEquals(1, server.sessionsOf(gw).size());
	}

	@Test
	public void relayAnswersOrders() {
		// A one-element array lets the callback store the binder in a slot that the lambdas below
		// can read, since captured locals must be effectively final.
		final CoreService.MyBinder[] b = new CoreService.MyBinder[1];
		RuntimeEnvironment.getApplication().bindService(new Intent(RuntimeEnvironment.getApplication(), CoreService.class),
				new ServiceConnection() {
					public void onServiceConnected(ComponentName name, IBinder service) {
						b[0] = (CoreService.MyBinder) service;
					}

					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
		// The binder only arrives through onServiceConnected, after the service has been created,
		// so nothing can be called on it before this wait.
		waitUntil(() -> b[0] != null);
		b[0].login("13800000001", "abc999", "nm");
		// Both values change asynchronously, so they are polled together: status 0 with error 2
		// after the wrong password.
		waitUntil(() -> b[0].getConnectStatus() == 0 && b[0].getloginError() == 2);
		b[0].login("13800000001", "abc123", "nm");
		// The same binder then logs in with the right password and reaches status 3, so a failed
		// attempt does not block a retry.
		waitUntil(() -> b[0].getConnectStatus() == 3);
		assertEquals(1, server.sessionsOf(account).size());
		b[0].stopProcess();
		// stopProcess ends the server session; status -1 is checked only once the server shows
		// none left.
		waitUntil(() -> server.sessionsOf(account).isEmpty());
		assertEquals(-1, b[0].getConnectStatus());
	}
}
