/*
 * Signs the user in with a phone account and password, or with a QQ or Weibo authorization, by
 * driving a background login process through the binder of a bound CoreService. Each attempt first
 * checks the connection status. If the process is idle, it calls login or spelogin and starts
 * GetConnectstatus to poll for success. Otherwise it stops the process, and Judgelogin waits for
 * it to go idle before retrying. The polling threads and the third-party login callbacks report
 * back through mhandler with codes 0 to 6, and the shared fields maccount, mpass and mlogintype
 * carry the current attempt from the click or callback to that handler. Pressing back twice within
 * five seconds shuts the process down and exits the app.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.garmelor.app.AppConfig;
import com.garmelor.app.AppContext;
import com.garmelor.app.AppManager;
import com.garmelor.common.UIHelper;
import com.garmelor.net.ApiClient;
import com.garmelor.net.ThirdLoginNet;
import com.garmelor.net.ThirdLoginNetListener;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.BottomProcessHelper;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.FastClickUtils;
import com.garmelor.tools.ServiceHelper;
import com.garmelor.tools.SetNormalExitUnit;
import com.garmelor.tools.StringHelper;
import com.garmelor.tools.ToSendData;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zenrario.garmelor.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class New_Login extends Activity implements ThirdLoginNetListener {
	private Button bt_register, bt_login;
	private SharedPreferences app_preference;
	private EditText et_account, et_password;
	private ImageButton delaccount_imgbt, delpass_imgbt;
	private RelativeLayout forget_password_layout;
	private Toast exitToast, rgToast;
	private ServiceConnection connection;
	private Handler mhandler;
	private CoreService.MyBinder mBinder;
	/**
	 * maccount and mpass hold the current attempt's credentials: for QQ the access token and
	 * openid, for Weibo the token and uid. The success handler saves them under mlogintype.
	 * SinaQqStr is the reply from the third-party login server and is replayed by spelogin.
	 */
	private String accquireaccount, accquirepass, maccount, mpass, qqopenid,
			qqaccess_token, sinauid, sinatoken, SinaQqStr, failure;
	/**
	 * sinaOrqq picks which SDK receives onActivityResult (0 none, 1 QQ, 2 Weibo). mlogintype is 0
	 * for phone, 2 for QQ and 3 for Weibo, and it chooses the retry call in code 2. loginError is
	 * written by GetConnectstatus and read by the handler for code 0.
	 */
	private int sinaOrqq = 0, mlogintype = 0, logintype_flag, loginError;
	// 注册成功后自动登录的标记
	private boolean rgFlag = false;
	private AppLoadDataDialog apploaddialog;
	private Dialog logindialog, exitdialog;
	private AppNetInfo appnetinfo;
	private AppConfig appconfig;
	// 手机返回键计时，短时间退出程序时间计算
	private long exitTime = 0;
	// qq
	Tencent mTencent;
	private byte[] qquserinfo;
	private ImageView qq_img, sina_img, zxing_img;
	// 新浪微博相关属性
	WeiboAuth mWeiboAuth;
	SsoHandler mSsoHandler;
	Oauth2AccessToken mAccessToken;
	private byte[] sinauserinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_login);
		AppManager.getAppManager().addActivity(this);	
		// Once bound, keeps the binder for every later status check. Only when the saved login
		// type is 0 (phone) does it refill the account and password fields from AppConfig; other
		// login types leave the fields untouched.
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBinder = (CoreService.MyBinder) service;
				// 判断是否可以将保存的账号密码显示到界面
				appconfig = new AppConfig();
				app_preference = appconfig.getSharedPreferences(New_Login.this);
				logintype_flag = appconfig.getlogintype(app_preference);
				if (logintype_flag == 0) { // 手机登录获取账号密码
					accquireaccount = appconfig.getaccount(app_preference);
					accquirepass = appconfig.getpassword(app_preference);
					// Looks the fields up itself in case this callback arrives while they are
					// still unassigned.
					if (et_account == null) {
						et_account = (EditText) findViewById(R.id.et_account);
					}
					if (et_password == null) {
						et_password = (EditText) findViewById(R.id.et_password);
					}
					if (!StringHelper.isEmpty(accquireaccount)) {
						et_account.setText(accquireaccount);// 从appconfig中获取
						// With an account already filled in, focus jumps straight to the password
						// field.
						et_password.requestFocus();
					}
					if (!StringHelper.isEmpty(accquirepass)) {
						et_password.setText(accquirepass);// 从appconfig中获取
					}
				}
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		ServiceHelper.onlyBindService(getApplicationContext(),
				CoreService.class, connection); // 绑定服务
		// Runs on the main looper so the polling threads can dismiss dialogs and start activities;
		// each msg.what value is one outcome code handed over by AppContext.setmessage.
		mhandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// Code 0: login never reached status 3. loginError 2 is shown as a wrong
					// account or password; any other value, including 0 after a full timeout, is
					// shown as a server connection failure, with the number appended.
					if (loginError == 2) {
						AppToast.dialogcenter(New_Login.this,
								"账号密码有误，请稍后重试[error:" + loginError + "]");
						logindialog.dismiss();
					} else {
						AppToast.dialogcenter(New_Login.this,
								"连接服务器失败，请检查网络[error:" + loginError + "]");
						logindialog.dismiss();
					}
				} else if (msg.what == 1) {
					// 保存用户的信息
					ApiClient.saveuserinfo(mlogintype, maccount, mpass,
							getApplicationContext()); 
					// Code 1: status reached 3. The credentials were just saved with the current
					// mlogintype, so a QQ attempt stores the token and openid. The normal-exit
					// flag is then cleared, and rgFlag sends a freshly registered user to the
					// first configuration page instead of the main screen.
					mBinder.afterLoginSuc(); // 成功之后的service操作
					logindialog.dismiss();
					SetNormalExitUnit.setIsNormalExit(New_Login.this, false);
					if (!rgFlag) {
						// 跳转到主界面
						UIHelper.showSecurityMain(New_Login.this);
					} else {
						UIHelper.showConfigfirstpage(New_Login.this, 0);
					}
				} else if (msg.what == 2) {
					// Code 2: the old process has gone idle, so the attempt recorded in mlogintype
					// is replayed. That is phone login with maccount and mpass, or spelogin with
					// the stored SinaQqStr for QQ (2) and Weibo (3). Polling then starts as for a
					// first attempt.
					switch (mlogintype) { // 断开以前的，开启新的线程重新登录
					case 0:
						mBinder.login(maccount, mpass, "nm");
						break;
					case 2:
						mBinder.spelogin(SinaQqStr);
						break;
					case 3:
						mBinder.spelogin(SinaQqStr);
						break;
					default:
						break;
					}
					new GetConnectstatus().start(); // 调用循环线程
				} else if (msg.what == 3) {
					// 底层进程关闭完毕或等待超时，退出程序
					exitdialog.dismiss();
					// Code 3 is posted both when the process stopped and when ExitThread ran out
					// of time, so the app always exits after the exit dialog.
					ServiceHelper.onlyStopService(getApplicationContext(),
							CoreService.class); // 非正极的关闭服务
					AppContext.cleanNotification(getApplicationContext());
					AppManager.getAppManager().AppExit(New_Login.this);
				} else if (msg.what == 4) {
					// 底层进程未能关闭
					logindialog.dismiss();
					// Code 4: Judgelogin waited about ten seconds without the process going idle,
					// so no login is attempted.
					AppToast.dialogcenter(New_Login.this,
							"底层进程关闭异常，请按返回键退出重新登录");
				} else if (msg.what == 5) { // qq新浪登录成功，发起登录
					// Code 5: the third-party login server accepted the token and SinaQqStr is now
					// set.
					thirdStartLogin();
				} else if (msg.what == 6) {
					// Code 6: failure holds the text passed to thirdLoginFial.
					logindialog.dismiss();
					AppToast.dialogcenter(New_Login.this, failure); // 根据错误类型获取
																	// 错误提示语
				}
			}
		};
		initWidget();
		// 输入框的文字变化
		et_account.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is visible only while the field holds text.
				if (s.toString().length() > 0) {
					delaccount_imgbt.setVisibility(View.VISIBLE);
				} else {
					delaccount_imgbt.setVisibility(View.INVISIBLE);
				}
			}
		});
		// 输入框的文字变化
		et_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					delpass_imgbt.setVisibility(View.VISIBLE);
				} else {
					delpass_imgbt.setVisibility(View.INVISIBLE);
				}
			}
		});
		// 帐号一键清空
		delaccount_imgbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_account.setText(null);
			}
		});
		// 密码一键清空
		delpass_imgbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_password.setText(null);
			}
		});
		// The loading dialog is shown before validation, so every early return must dismiss it. An
		// empty account, a password rejected by StringHelper.isPassword, or no network each end
		// the attempt with a prompt.
		bt_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FastClickUtils.isFastClick()) {
					logindialog.show();
					maccount = et_account.getText().toString();
					mpass = et_password.getText().toString();
					// Marks this as a phone attempt, so a later code 2 retries with login and the
					// success handler saves type 0.
					mlogintype = 0;
					if (StringHelper.isEmpty(maccount)) {
						logindialog.dismiss();
						et_account.setText(null);
						AppToast.dialogcenter(New_Login.this, "请输入手机号码");
						return;
					}
					if (!StringHelper.isPassword(mpass)) {
						logindialog.dismiss();
						et_password.setText(null);
						AppToast.dialogcenter(New_Login.this, "请输入6-20位非中文字符");
						return;
					}
					// 在进行登录前先获取是否有网络连接 没有网络连接不进行登录
					if (!appnetinfo.isNetworkAvailable(New_Login.this)) {
						logindialog.dismiss();
						AppToast.dialogcenter(New_Login.this,
								AppToastContent.neterror);
						return;
					}
					if (mBinder != null) {
						int status = mBinder.getConnectStatus(); // 检测连接状态
						// A status of 0 or below means the process is not running, so login starts
						// at once. A higher status means a previous session is still up, so it is
						// stopped first and Judgelogin retries through code 2.
						if (status <= 0) { // 直接发起登录
							// 底层进程未启动
							mBinder.login(maccount, mpass, "nm");
							// 循环读取线程
							new GetConnectstatus().start();
						} else {
							// 关闭底层进程
							mBinder.setfalse();
							mBinder.stopProcess();
							new Judgelogin().start();
						}
					} else {
						// Without a binder nothing can be sent; the service is bound again so that
						// a later tap can go through.
						logindialog.dismiss();
						et_password.setText(null);
						// 尝试去绑定Service
						ServiceHelper.onlyBindService(getApplicationContext(),
								CoreService.class, connection);
						AppToast.dialogcenter(New_Login.this, "binder为空,请稍后重试");
					}
				}
			}
		});
		zxing_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FastClickUtils.isFastClick()) {
					// Resetting sinaOrqq keeps the result of the opened screen from being
					// forwarded to a third-party SDK in onActivityResult.
					sinaOrqq = 0;
					UIHelper.showAppGwLogin(New_Login.this);
				}
			}
		});
		bt_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FastClickUtils.isFastClick()) {
					sinaOrqq = 0;
					UIHelper.showAppRegister(New_Login.this);
				}
			}
		});
		forget_password_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FastClickUtils.isFastClick()) {
					sinaOrqq = 0;
					UIHelper.showAppForgetPass(New_Login.this);
				}
			}
		});
		// The third-party buttons check the network but have no fast-click guard; instead the
		// authorization disables every button until its callback re-enables them.
		qq_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 在进行登录前先获取是否有网络连接 没有网络连接不进行登录
				if (!appnetinfo.isNetworkAvailable(New_Login.this)) {
					AppToast.dialogcenter(New_Login.this,
							AppToastContent.neterror);
					return;
				} else {
					qqlogin(); // qq登录开始
				}
			}
		});
		sina_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 在进行登录前先获取是否有网络连接 没有网络连接不进行登录
				if (!appnetinfo.isNetworkAvailable(New_Login.this)) {
					AppToast.dialogcenter(New_Login.this,
							AppToastContent.neterror);
					return;
				} else {
					sinalogin(); // 新浪登录开始
				}
			}
		});
	}

	/************************************** 控件初始化开始 *************************************************/
	public void initWidget() {
		bt_register = (Button) this.findViewById(R.id.bt_register);
		bt_login = (Button) this.findViewById(R.id.bt_login);
		et_account = (EditText) this.findViewById(R.id.et_account);
		et_password = (EditText) this.findViewById(R.id.et_password);
		delaccount_imgbt = (ImageButton) this
				.findViewById(R.id.delaccount_imgbt);
		delpass_imgbt = (ImageButton) this.findViewById(R.id.delpass_imgbt);
		forget_password_layout = (RelativeLayout) this
				.findViewById(R.id.forget_password_layout);
		qq_img = (ImageView) findViewById(R.id.qq_img);
		sina_img = (ImageView) findViewById(R.id.sina_img);
		zxing_img = (ImageView) findViewById(R.id.zxing_img);
		appnetinfo = new AppNetInfo();
		apploaddialog = new AppLoadDataDialog();
		// 登录中与退出加载框
		logindialog = apploaddialog.showMyDialog(New_Login.this, "正在登录...");
		exitdialog = apploaddialog.showMyDialog(New_Login.this, "正在退出...");
		// Built once and reused by every SsoHandler created in sinalogin; the last argument is the
		// list of permissions requested from Weibo.
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"http://redirect.example/weibo/after",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
	}

	/************************************** 控件初始化结束 *************************************************/
	/************************************** 第三方登录开始 ************************************************/
	// qq登录
	public void qqlogin() {
		// Clears the previous attempt's credentials and type, records QQ as the SDK for
		// onActivityResult, and disables every entry point until a BaseUiListener callback
		// re-enables them.
		setqqsinadefault();
		sinaOrqq = 1;
		setbtUnable();
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
				getApplicationContext());
		// With a still-valid session no authorization screen is shown. The stored token and openid
		// are packed into the same JSON keys the SDK returns and fed straight to onComplete.
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "get_user_info", new BaseUiListener());
		} else { // 已有有效授权，直接用它登录
			JSONObject session = new JSONObject();
			try {
				session.put("access_token", mTencent.getAccessToken());
				session.put("openid", mTencent.getOpenId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new BaseUiListener().onComplete(session);
		}
	}

	// 新浪微博登录
	public void sinalogin() {
		// Same preparation as qqlogin, with sinaOrqq 2. A new SsoHandler is made each time, and
		// its result arrives through onActivityResult, which calls authorizeCallBack so that
		// AuthListener runs.
		setqqsinadefault();
		sinaOrqq = 2;
		setbtUnable();
		mSsoHandler = new SsoHandler(this, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Registration returning result 1 fills the fields with the new account and password, sets
		// rgFlag and logs in at once through rgLogin; data must then carry extras holding both
		// keys.
		switch (requestCode) {
		case UIHelper.APPREGISTER:
			if (resultCode == 1) {
				rgToast = Toast.makeText(getApplicationContext(), "注册成功",
						Toast.LENGTH_SHORT);
				rgToast.show();
				Bundle mBundle = data.getExtras();
				String account = mBundle.getString("account");
				String pass = mBundle.getString("pass");
				et_account.setText(account);
				et_password.setText(pass);
				rgFlag = true;
				rgLogin();
			}
			break;
		default:
			break;
		}
		// Every result is also offered to the SDK of the last third-party flow started. The
		// register, forgot-password and scan buttons reset sinaOrqq to 0, so their results skip
		// this step.
		if (sinaOrqq == 1) {
			if (mTencent != null) {
				// 将授权结果交给QQ SDK处理
				mTencent.onActivityResult(requestCode, resultCode, data);
			}
		} else if (sinaOrqq == 2) {
			if (mSsoHandler != null) {
				// 将授权结果交给微博SDK处理
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}

	}

	// 接口回调开始 第三方接口
	private class BaseUiListener implements IUiListener {
		@Override
		public void onCancel() {
			setbtEnable();
			AppToast.dialogcenter(New_Login.this, "取消授权");
			return;
		}

		@Override
		public void onComplete(Object response) {
			setbtEnable();
			boolean flag = true;
			// A response with access_token becomes a QQ attempt (type 2, account = token, password
			// = openid). The token is packed by ToSendData and sent by ThirdLoginNet, which
			// answers through thirdLoginSuc or thirdLoginFial. An IOException while packing
			// dismisses the dialog instead.
			JSONObject mjson = (JSONObject) response;
			try {
				if (mjson.has("access_token")) {
					qqaccess_token = mjson.getString("access_token");
					if (mjson.has("openid")) {
						// When openid is absent, mpass takes whatever qqopenid already held.
						qqopenid = (String) mjson.get("openid");
					}
					logindialog.show();
					maccount = qqaccess_token;
					mpass = qqopenid;
					mlogintype = 2;
					try {
						qquserinfo = ToSendData.msgQQSinalogin("qq",
								qqaccess_token);
					} catch (IOException e) {
						flag = false;
						e.printStackTrace();
					}
					if (flag) {
						ThirdLoginNet thirdLoginNet = new ThirdLoginNet(
								qquserinfo, New_Login.this);
						thirdLoginNet.thirdLogin();
					} else {
						logindialog.dismiss();
						AppToast.dialogcenter(New_Login.this, "QQ授权打包数据异常");
					}
				} else {
					AppToast.dialogcenter(New_Login.this, "QQ授权token null");
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError e) {
			setbtEnable();
			AppToast.dialogcenter(New_Login.this, "QQ授权错误信息：" + e.errorCode);
		}

	}

	@Override
	public void thirdLoginSuc(String sinaQqStr) { // 只针对新浪与Qq
		// Stores the server's reply for spelogin and hands off to the handler as code 5, so
		// thirdStartLogin runs on the main looper.
		SinaQqStr = sinaQqStr;
		AppContext.setmessage(mhandler, 5);
	}

	@Override
	public void thirdLoginFial(String failure) {
		// Kept for code 6 to display.
		this.failure = failure;
		AppContext.setmessage(mhandler, 6);
	}

	/** 微博认证授权回调类。 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用
	 *  {@link SsoHandler#authorizeCallBack} 后， 该回调才会被执行。 2. 非 SSO
	 *  授权时，当授权结束后，该回调就会被执行。 */
	private class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			setbtEnable();
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// A valid token becomes a Weibo attempt (type 3, account = token, password = uid) and
			// follows the same pack-and-send path as QQ, with the "sn" tag. An invalid token
			// reports the Bundle's code field when it is present.
			if (mAccessToken.isSessionValid()) {
				boolean flag = true;
				AppToast.dialogcenter(New_Login.this,"新浪微博授权成功");
				sinatoken = mAccessToken.getToken();
				sinauid = mAccessToken.getUid();
				logindialog.show();
				maccount = sinatoken;
				mpass = sinauid;
				mlogintype = 3;
				try {
					sinauserinfo = ToSendData.msgQQSinalogin("sn", sinatoken);
				} catch (IOException e) {
					flag = false;
					e.printStackTrace();
				}
				if (flag) {
					ThirdLoginNet thirdLoginNet = new ThirdLoginNet(
							sinauserinfo, New_Login.this);
					thirdLoginNet.thirdLogin();
				} else {
					logindialog.dismiss();
					AppToast.dialogcenter(New_Login.this, "新浪微博打包数据异常，请稍后重试");
				}
			} else {
				// 授权失败时显示返回的 Code
				String code = values.getString("code");
				String message = "新浪微博授权失败：";
				if (!TextUtils.isEmpty(code)) {
					message = message + code;
				}
				AppToast.dialogcenter(New_Login.this, message);
			}
		}

		@Override
		public void onCancel() {
			setbtEnable();
			AppToast.dialogcenter(New_Login.this, "取消授权");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			setbtEnable();
			AppToast.dialogcenter(New_Login.this, e.getMessage());
		}
	}

	// 接口回调结束
	public void setbtEnable() {
		// Undoes setbtUnable; it runs first in every third-party callback, including cancel and
		// error.
		bt_register.setEnabled(true);
		bt_login.setEnabled(true);
		qq_img.setEnabled(true);
		sina_img.setEnabled(true);
		zxing_img.setEnabled(true);
		forget_password_layout.setEnabled(true);
	}

	public void setbtUnable() {
		bt_register.setEnabled(false);
		bt_login.setEnabled(false);
		qq_img.setEnabled(false);
		sina_img.setEnabled(false);
		zxing_img.setEnabled(false);
		forget_password_layout.setEnabled(false);
	}

	// 第三方授权成功后发起登录
	public void thirdStartLogin() {
		// Here only a status below 0 counts as an idle process. Status 0 and above go through
		// BottomProcessHelper.closeProcess and Judgelogin, whose code 2 replays spelogin with
		// SinaQqStr because mlogintype is 2 or 3.
		if (mBinder == null) {
			logindialog.dismiss();
			AppToast.dialogcenter(New_Login.this, "service绑定失败,请稍后重试");
			return;
		}
		if (mBinder.getConnectStatus() < 0) {
			// 底层进程未启动
			mBinder.spelogin(SinaQqStr);
			// 循环读取线程
			new GetConnectstatus().start();
		} else {
			// 关闭底层进程
			BottomProcessHelper.closeProcess(mBinder,
					getApplicationContext());
			new Judgelogin().start();
		}
	}

	public void setqqsinadefault() {
		// Cleared before every third-party flow, so nothing from an earlier phone attempt is saved
		// under a QQ or Weibo login.
		maccount = null;
		mpass = null;
		mlogintype = 0;
	}

	/************************************** 第三方登录结束 ************************************************/

	public void redirectToMain() {
		// Finishing this activity takes the login screen off the back stack.
		Intent intent = new Intent(this, New_Security_Main.class);
		startActivity(intent);
		finish();
	}

	/* 手机返回键，退出程序 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// 判断两次按下返回键的时间差 在5s内返回两下退出程序
			if ((System.currentTimeMillis() - exitTime) > 5000) {
				exitToast = Toast.makeText(getApplicationContext(), "在按一次退出程序",
						Toast.LENGTH_SHORT);
				exitToast
						.setGravity(Gravity.BOTTOM,
								0, 20);
				exitToast.show();
				exitTime = System.currentTimeMillis();
			} else {
				// 判断退出提示是否已经显示了
				if (exitToast != null) {
					exitToast.cancel();
				}
				// 现在底层进程要关闭清除 有些长的时间
				exitdialog.show();
				// Asks the process to close; ExitThread then waits for it and posts code 3 either
				// way.
				BottomProcessHelper.closeProcess(mBinder, getApplicationContext());
				// 实现按键退出开始退出 判断线程
				new ExitThread().start();
			}
			// Back is consumed in both branches, so the default handling never finishes this
			// activity.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/******************************* Activity的生命周期 开始 **********************************/
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any pending exit hint, unbinds with the same connection used in onCreate, and
		// removes this activity from AppManager to match addActivity.
		if (exitToast != null) {
			exitToast.cancel();
		}
		// 防止服务泄露
		ServiceHelper.onlyUnbindService(getApplicationContext(), mBinder,
				connection);
		AppManager.getAppManager().finishActivity(this);
	}

	private void rgLogin() {
		// 在进行登录前先获取是否有网络连接 没有网络连接不进行登录
		if (appnetinfo.isNetworkAvailable(New_Login.this)) {
			// The registration toast is cancelled so it does not sit over the login dialog.
			if (rgToast != null) {
				rgToast.cancel();
			}
			logindialog.show();
			// Called only after registration. It repeats the phone login path with the filled-in
			// fields but skips input validation and, unlike the login button, treats status 0 as a
			// running process.
			maccount = et_account.getText().toString();
			mpass = et_password.getText().toString();
			mlogintype = 0;
			if (mBinder != null) {
				if (mBinder.getConnectStatus() < 0) {
					// 底层进程未启动
					mBinder.login(maccount, mpass, "nm");
					// 循环读取线程
					new GetConnectstatus().start();
				} else {
					BottomProcessHelper.closeProcess(mBinder,
							getApplicationContext());
					// 等待底层进程关闭结束
					new Judgelogin().start();
				}
			} else {
				logindialog.dismiss();
				AppToast.dialogcenter(New_Login.this, "service绑定失败,请稍后重试");
			}
		} else {
			AppToast.dialogcenter(New_Login.this, AppToastContent.neterror);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records that the user is on the not-logged-in screen.
		AppContext.whichActivity = CurrentActivity.NotLogin;
	}

	/******************************* Activity的生命周期 结束 **********************************/
	/******************************* 所有的内部类 开始 **********************************/
	// 登录时，循环等待读取底层是否已经开始登录
	public class GetConnectstatus extends Thread {
		public void run() {
			boolean judge = false;
			// Polls up to 40 times at 500 ms, about 20 s, and status 3 means logged in. From the
			// 14th poll (i = 13, about 6.5 s in), loginError is read each time, and a value from 1
			// to 3 ends the wait early. For example, loginError 2 at i = 15 stops polling, and
			// code 0 shows the wrong-password prompt. A timeout with no error also posts code 0,
			// showing error 0.
			loginError = 0;
			// 最多等待40次，每次500ms
			for (int i = 0; i < 40; i++) {
				int status = mBinder.getConnectStatus();
				if (status == 3) {
					judge = true;
					break;
				} else if (i > 12) {
					// 开始读取登录的错误信息
					loginError = mBinder.getloginError();
					if (loginError >= 1 && loginError <= 3) {
						break;
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!judge) {
				// 登录错误就不会注销循环读取，直接登录页面提示错误
				AppContext.setmessage(mhandler, 0);
			} else { // 登录成功
				AppContext.setmessage(mhandler, 1);
			}
		}
	}

	// 当已经有注销之后的进程时 需要判定这个进程是否在执行 不能自己关闭 只能等待底层进程关闭
	public class Judgelogin extends Thread {
		public void run() {
			boolean judge = false;
			// 最多等待20次，每次500ms
			for (int i = 0; i < 20; i++) {
				// Waits up to 20 polls of 500 ms (about 10 s) for status 0 or below. Reaching it
				// posts code 2 to rerun the saved attempt; otherwise code 4 reports that the
				// process would not stop.
				int status = mBinder.getConnectStatus();
				if (status <= 0) {
					judge = true; // 停止完毕之后才可以进行登录
					AppContext.setmessage(mhandler, 2);
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!judge) {
				// 底层进程没有关闭
				AppContext.setmessage(mhandler, 4);
			}
		}
	}

	// 线程读取底层进程是否关闭完毕 退出程序时的判定
	public class ExitThread extends Thread {
		public void run() {
			boolean judge = false;
			// 等待底层进程退出，超时之后为强制退出
			for (int i = 0; i < 20; i++) {
				// Tests for status below 0, stricter than Judgelogin, yet posts code 3 whether the
				// process stops or the ten seconds run out, so exit is never blocked.
				int status = mBinder.getConnectStatus();
				if (status < 0) {
					judge = true;
					AppContext.setmessage(mhandler, 3);
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!judge) {
				AppContext.setmessage(mhandler, 3);
			}
		}
	}
	/******************************* 所有的内部类 结束 **********************************/
}
