/*
 * Drives the account screens end to end against the CloudServer: register, forgotten password,
 * gateway login typed or scanned, QQ and Weibo login, exit and logout, and the input checks of
 * each screen. Every test begins with start and ends with restart, so no app thread outlives it.
 * Screens are driven with tap and type, and waitUntil blocks on a toast or a started activity.
 * Robolectric does not pass results between activities here, so the tests hand each result down
 * with receiveResult. Results are checked on the server (accounts, sessions, smsCodes, read under
 * its lock) and in the preferences through AppConfig.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garmelor.AppTestSupport;
import com.garmelor.app.AppConfig;
import com.garmelor.host.CloudServer;
import com.garmelor.host.ServiceHost;
import com.garmelor.net.ApiClient;
import com.zenrario.garmelor.R;
import com.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import static com.garmelor.AppTestSupport.open;
import static com.garmelor.AppTestSupport.started;
import static com.garmelor.AppTestSupport.tap;
import static com.garmelor.AppTestSupport.toast;
import static com.garmelor.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: register, forgotten password, gateway login, QQ/Weibo login, exit and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {
	private CloudServer server;
	/**
	 * Used only to read what the app saved in its SharedPreferences.
	 */
	private AppConfig config = new AppConfig();

	@Before
	public void setUp() {
		server = AppTestSupport.start();
	}

	@After
	public void tearDown() {
		// Stops the app's threads before Robolectric tears the test down.
		AppTestSupport.restart();
	}

	@Test
	public void registerWithSmsCodeThenLogsInAndOpensWizard() throws Exception {
		New_Login login = loginScreen();
		tap(login.findViewById(R.id.bt_register));
		Intent toRegister = started();
		AppRegisterGetCode rg = (AppRegisterGetCode) open(toRegister);
		type(rg, R.id.rg_phone_et, "13900000001");
		((CheckBox) rg.findViewById(R.id.rg_check)).setChecked(true);
		Button obtain = (Button) rg.findViewById(R.id.rg_obtaincode_bt);
		tap(obtain);
		waitUntil(() -> "验证码获取成功,请注意查收短信".equals(toast()));
		// Right after a successful request, the button is disabled and shows a countdown in the
		// fifties, matched by "5\d 秒".
		assertFalse(obtain.isEnabled());
		assertTrue(obtain.getText().toString().matches("5\\d 秒"));
		String code = server.smsCode("13900000001");
		// The wrong code is always different from the real one: 111111 when the server sent
		// 000000, otherwise 000000.
		type(rg, R.id.rg_code_et, code.equals("000000") ? "111111" : "000000");
		tap(rg.findViewById(R.id.rg_next_bt));
		waitUntil(() -> "验证码错误".equals(toast()));
		type(rg, R.id.rg_code_et, code);
		tap(rg.findViewById(R.id.rg_next_bt));
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent toPassword = started();
		AppRegisterSetPassword sp = (AppRegisterSetPassword) open(toPassword);
		type(sp, R.id.setpass_et, "pass1234");
		type(sp, R.id.subpass_et, "pass1234");
		tap(sp.findViewById(R.id.setpass_bt));
		waitUntil(sp::isFinishing);
		// The password screen's result goes to the code screen by hand, and that screen finishes
		// on receiving it.
		shadowOf(rg).receiveResult(toPassword, shadowOf(sp).getResultCode(), shadowOf(sp).getResultIntent());
		assertTrue(rg.isFinishing());
		// The code screen's result, passed to the login screen, makes it log in and open the first
		// step of the gateway wizard.
		shadowOf(login).receiveResult(toRegister, shadowOf(rg).getResultCode(), shadowOf(rg).getResultIntent());
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(New_Configuregateway_FirstStep.class.getName(), started().getComponent().getClassName());
		CloudServer.Account a = server.account("13900000001");
		assertEquals("pass1234", a.password);
		// Exactly one session, so registering and logging in did not leave a duplicate.
		assertEquals(1, server.sessionsOf(a).size());
	}

	@Test
	public void forgotPasswordLogsInByCodeAndSetsNewPassword() throws Exception {
		CloudServer.Account a = server.createAccount("13800000002", "old123");
		New_Login login = loginScreen();
		tap(login.findViewById(R.id.forget_password_layout));
		AppForgetPass fp = (AppForgetPass) open(started());
		type(fp, R.id.forgetpass_account_et, "13800000002");
		tap(fp.findViewById(R.id.forgetpass_obtain_bt));
		waitUntil(() -> "验证码获取成功,请注意查收短信".equals(toast()));
		type(fp, R.id.forgetpass_captcha_et, server.smsCode("13800000002"));
		tap(fp.findViewById(R.id.forgetpass_submit_bt));
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		New_ResetPassword reset = (New_ResetPassword) open(started());
		// The code login already holds a session before the new password is set.
		assertEquals(1, server.sessionsOf(a).size());
		type(reset, R.id.resetnewpass_et, "new456");
		type(reset, R.id.resetsubnewpass_et, "new456");
		tap(reset.findViewById(R.id.subresetpass_bt));
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals("密码重置成功", toast());
		assertEquals(New_Security_Main.class.getName(), started().getComponent().getClassName());
		assertEquals("new456", a.password);
		// The saved login now holds the phone number and the new password.
		assertEquals("13800000002", config.getaccount(prefs()));
		assertEquals("new456", config.getpassword(prefs()));
	}

	@Test
	public void gatewayLoginRefusesWrongCodeThenLogsInWithScannedCode() throws Exception {
		CloudServer.Device gw = server.createDevice("A0B1C2D3E4F5", "8HX2QK");
		New_Login login = loginScreen();
		tap(login.findViewById(R.id.zxing_img));
		New_GatewayLogin g = (New_GatewayLogin) open(started());
		shadowOf(Looper.getMainLooper()).idle();
		type(g, R.id.gwlogin_account_et, "A0B1C2D3E4F5");
		// The code differs from the device's in its last character, so the server refuses it with
		// error 2.
		type(g, R.id.gwlogin_pass_et, "8HX2QX");
		tap(g.findViewById(R.id.gwlogin_bt));
		waitUntil(() -> "安盒账号编码有误，请稍后重试[error:2]".equals(toast()));
		tap(g.findViewById(R.id.gwloginzxing_img));
		Intent toScan = started();
		CaptureActivity scanner = (CaptureActivity) open(toScan);
		// The capture screen's content holds a TextView at child 0 that takes the scanned text and
		// a button at child 1 that returns it.
		ViewGroup scan = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((TextView) scan.getChildAt(0)).setText("A0B1C2D3E4F58HX2QK");
		tap(scan.getChildAt(1));
		shadowOf(g).receiveResult(toScan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("8HX2QK", ((TextView) g.findViewById(R.id.gwlogin_pass_et)).getText().toString());
		tap(g.findViewById(R.id.gwlogin_bt));
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(New_Security_Main.class.getName(), started().getComponent().getClassName());
		// App threads change the session list, so it is read under the server's lock.
		synchronized (server) {
			assertEquals(1, server.sessions.stream().filter(s -> s.gateway == gw).count());
		}
		// Login type 1 is what the app saves after a gateway login.
		assertEquals(1, config.getlogintype(prefs()));
		assertEquals("A0B1C2D3E4F5", config.getgwaccount(prefs()));
	}

	@Test
	public void gatewayLoginTypedInLowerCaseLogsInAgainAtNextStart() {
		CloudServer.Device gw = server.createDevice("B4E62D0A91C3", "K7M2Q9");
		New_GatewayLogin g = Robolectric.buildActivity(New_GatewayLogin.class).setup().get();
		waitUntil(() -> ServiceHost.get(CoreService.class) != null);
		shadowOf(Looper.getMainLooper()).idle();
		// Lower-case input is accepted for a device registered in upper case.
		type(g, R.id.gwlogin_account_et, "b4e62d0a91c3");
		type(g, R.id.gwlogin_pass_et, "k7m2q9");
		tap(g.findViewById(R.id.gwlogin_bt));
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(New_Security_Main.class.getName(), started().getComponent().getClassName());
		// restart ends the process; launching from AppStart must log in again from the saved
		// gateway login and open the main screen directly.
		AppTestSupport.restart();
		assertEquals(New_Security_Main.class.getName(), AppTestSupport.launch().getComponent().getClassName());
		// One session for the gateway after the second login, not two.
		assertEquals(1, server.sessionsOf(gw).size());
	}

	@Test
	public void qqAndWeiboLoginsOpenMainAndSaveTokens() throws Exception {
		New_Login login = loginScreen();
		tap(login.findViewById(R.id.qq_img));
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(New_Security_Main.class.getName(), started().getComponent().getClassName());
		// Login type 2 after QQ, and the server account is named "qq_" plus the saved open id.
		assertEquals(2, config.getlogintype(prefs()));
		CloudServer.Account qq = server.account("qq_" + config.getQQOPENID(prefs()));
		assertEquals(1, server.sessionsOf(qq).size());
		assertTrue(config.getQQOPENID(prefs()).length() > 0);

		login = loginScreen();
		tap(login.findViewById(R.id.sina_img));
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(New_Security_Main.class.getName(), started().getComponent().getClassName());
		assertEquals(3, config.getlogintype(prefs()));
		CloudServer.Account sn = server.account("sn_" + config.getsinauid(prefs()));
		assertEquals(1, server.sessionsOf(sn).size());
		assertTrue(config.getsinauid(prefs()).length() > 0);
		// After the Weibo login, the QQ account holds no session.
		assertEquals(0, server.sessionsOf(qq).size());

		// QQ again: the QQ SDK still holds its session, and the tap logs in with it
		login = loginScreen();
		tap(login.findViewById(R.id.qq_img));
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(New_Security_Main.class.getName(), started().getComponent().getClassName());
		assertEquals(2, config.getlogintype(prefs()));
		assertEquals(1, server.sessionsOf(qq).size());
	}

	@Test
	public void exitFromUserCentreAndFromLoginScreenEndsApp() throws Exception {
		CloudServer.Account a = server.createAccount("13800000003", "abc123");
		AppTestSupport.login("13800000003", "abc123");
		New_Usercenter_Mian uc = Robolectric.buildActivity(New_Usercenter_Mian.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		tap(uc.findViewById(R.id.exit_layout));
		// The exit dialog reuses the id exit_layout for its confirm row.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.exit_layout));
		// ShadowProcess records the app killing its own pid.
		waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertNull(ServiceHost.get(CoreService.class));
		waitUntil(() -> server.sessionsOf(a).isEmpty());
		// Exiting keeps the saved password.
		assertEquals("abc123", config.getpassword(prefs()));

		// The killed record is cleared so the second wait below sees only the new kill.
		ShadowProcess.clearKilledProcesses();
		New_Login login = loginScreen();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows a toast, and the second one ends the app.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("在按一次退出程序", toast());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertNull(ServiceHost.get(CoreService.class));
	}

	@Test
	public void logoutClearsSavedKeysButKeepsAccount() throws Exception {
		CloudServer.Account a = server.createAccount("13800000004", "abc123");
		AppTestSupport.login("13800000004", "abc123");
		// A gateway entry and a QQ entry are saved first so the test can see logout clear them.
		ApiClient.saveuserinfo(1, "A0B1C2D3E4F5", "8HX2QK", RuntimeEnvironment.getApplication());
		ApiClient.saveuserinfo(2, "QQTOKEN", "QQOPENID", RuntimeEnvironment.getApplication());
		New_Usercenter_Mian uc = Robolectric.buildActivity(New_Usercenter_Mian.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		tap(uc.findViewById(R.id.exit_layout));
		// The dialog's cancle_layout row is the logout choice.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancle_layout));
		waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
		assertNull(ServiceHost.get(CoreService.class));
		waitUntil(() -> server.sessionsOf(a).isEmpty());
		SharedPreferences p = prefs();
		// Only the account name survives logout; password, gateway account and QQ token are gone,
		// and the login type is back to 0.
		assertEquals("13800000004", config.getaccount(p));
		assertNull(config.getpassword(p));
		assertNull(config.getgwaccount(p));
		assertNull(config.getQQTOKEN(p));
		assertEquals(0, config.getlogintype(p));
	}

	@Test
	public void registerRefusesWithoutAgreement() {
		AppRegisterGetCode rg = Robolectric.buildActivity(AppRegisterGetCode.class).setup().get();
		type(rg, R.id.rg_phone_et, "13900000002");
		tap(rg.findViewById(R.id.rg_obtaincode_bt));
		// The toast is checked right after the tap because the refusal happens before any request;
		// a null SMS code shows nothing was sent.
		assertEquals("您要先同意注册服务条款，才能注册", toast());
		assertNull(server.smsCode("13900000002"));
	}

	@Test
	public void setPasswordRefusesMismatch() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AppRegisterSetPassword.class)
				.putExtra("phone", "13900000003").putExtra("code", "123456");
		AppRegisterSetPassword sp = Robolectric.buildActivity(AppRegisterSetPassword.class, i).setup().get();
		type(sp, R.id.setpass_et, "pass1234");
		type(sp, R.id.subpass_et, "pass4321");
		tap(sp.findViewById(R.id.setpass_bt));
		// On a mismatch, the screen shows a toast and stays open.
		assertEquals("密码输入不一致", toast());
		assertFalse(sp.isFinishing());
	}

	@Test
	public void forgotPasswordRefusesEmptyPhone() {
		AppForgetPass fp = Robolectric.buildActivity(AppForgetPass.class).setup().get();
		tap(fp.findViewById(R.id.forgetpass_obtain_bt));
		assertEquals("请输入手机号码", toast());
		// No SMS code was requested for any phone.
		assertTrue(server.smsCodes.isEmpty());
	}

	@Test
	public void resetPasswordRefusesMismatch() {
		New_ResetPassword reset = Robolectric.buildActivity(New_ResetPassword.class).setup().get();
		type(reset, R.id.resetnewpass_et, "new456");
		type(reset, R.id.resetsubnewpass_et, "new654");
		tap(reset.findViewById(R.id.subresetpass_bt));
		assertEquals("两次输入的密码不一致", toast());
		// On a mismatch, the screen clears the confirmation field.
		assertEquals("", ((TextView) reset.findViewById(R.id.resetsubnewpass_et)).getText().toString());
	}

	@Test
	public void gatewayLoginRefusesEmptyAccount() {
		New_GatewayLogin g = Robolectric.buildActivity(New_GatewayLogin.class).setup().get();
		type(g, R.id.gwlogin_pass_et, "8HX2QK");
		tap(g.findViewById(R.id.gwlogin_bt));
		assertEquals("请输入安盒账号", toast());
		synchronized (server) {
			// No session on the server belongs to a gateway.
			assertTrue(server.sessions.stream().noneMatch(s -> s.gateway != null));
		}
	}

	/** The login screen with CoreService bound to it. */
	private New_Login loginScreen() {
		// The same first steps as AppTestSupport.login, returning the screen instead of logging
		// in.
		New_Login a = Robolectric.buildActivity(New_Login.class).setup().get();
		waitUntil(() -> ServiceHost.get(CoreService.class) != null);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private SharedPreferences prefs() {
		// The preferences file that AppConfig reads for the application context.
		return config.getSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
