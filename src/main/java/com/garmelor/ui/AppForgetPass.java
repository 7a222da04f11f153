/*
 * Runs the forgot-password screen: the user asks for an SMS code for a phone number and then logs
 * in with that code. Network replies come back through the ForgetPassNetListener callbacks, which
 * only store fields and post a numbered message to mhandler, so all UI work runs on the main
 * looper. After a code login succeeds, the bound CoreService binder either logs in directly or
 * first has its process closed, and background threads poll its connect status. A confirmed
 * connection saves the account and opens the reset-password screen. getCodeFlag, realAccount,
 * codeStr and failureStr carry state between these steps.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.garmelor.app.AppContext;
import com.garmelor.app.AppManager;
import com.garmelor.common.UIHelper;
import com.garmelor.net.ApiClient;
import com.garmelor.net.ForgetPassNet;
import com.garmelor.net.ForgetPassNetListener;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.BottomProcessHelper;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.JXCountDownTimer;
import com.garmelor.tools.ServiceHelper;
import com.garmelor.tools.SetNormalExitUnit;
import com.garmelor.tools.StringHelper;
import com.garmelor.tools.ToSendData;
import com.zenrario.garmelor.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AppForgetPass extends Activity implements ForgetPassNetListener {

	private RelativeLayout forgetpass_reback_layout;
	private EditText forgetpass_account_et, forgetpass_captcha_et;
	private Button forgetpass_obtain_bt, forgetpass_submit_bt;
	/**
	 * realAccount is the reply from a successful code request and is sent back with the code.
	 * saveAccount is its second colon-separated field. failureStr passes an error text from a
	 * callback to the handler.
	 */
	private String phone, code, failureStr, realAccount, saveAccount,
			codeStr;
	// 按钮上显示的字符
	private final String FIRST = "获取验证码", AGAIN = "重新获取验证码";
	/**
	 * Set to true only by getCodeSuccess and cleared by defaultValue. It gates the submit button
	 * and changes what the back key does.
	 */
	private boolean getCodeFlag = false;
	private Handler mhandler;
	private byte[] fmsg, smsg;
	private DownTimer mDownTimer;
	private Map<String, Object> fpmap;
	private AppNetInfo appnetinfo;
	private AppLoadDataDialog apploaddialog;
	private Dialog codeDialog, codeLoginDialog;
	

	/**
	 * Assigned only when the service connects. startLogin, the polling threads and handler cases 6
	 * and 7 all dereference it, so they depend on the binding having completed.
	 */
	private CoreService.MyBinder mBinder;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (CoreService.MyBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_forgetpass);
		AppManager.getAppManager().addActivity(this);

		// Message codes: 1 code sent, 2 code request failed, 3 code login accepted, 4 code login
		// rejected, 5 connection timed out, 6 connected, 7 old process closed, 8 old process did
		// not close.
		mhandler = new Handler(this.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					codeDialog.dismiss();
					startTimer();
					AppToast.dialogcenter(AppForgetPass.this, "验证码获取成功,请注意查收短信");
					break;
				case 2:
					codeDialog.dismiss();
					AppToast.dialogcenter(AppForgetPass.this, failureStr);
					break;
				case 3:
					startLogin();
					break;
				case 4:
					codeLoginDialog.dismiss();
					AppToast.dialogcenter(AppForgetPass.this, failureStr);
					break;
				case 5:
					clean();
					codeLoginDialog.dismiss();
					AppToast.dialogcenter(AppForgetPass.this, "登录失败，请稍后重试");
					UIHelper.showLogin(AppForgetPass.this);
					break;
				case 6:
					// The account is saved before afterLoginSuc and before clean(), because
					// clean() nulls saveAccount.
					ApiClient.saveuserinfo(0, saveAccount, null,
							getApplicationContext());
					mBinder.afterLoginSuc();
					codeLoginDialog.dismiss();
					clean();
					SetNormalExitUnit.setIsNormalExit(AppForgetPass.this, false);
					UIHelper.showResetPassword(AppForgetPass.this);
					break;
				case 7:
					// Same path as the negative-status branch of startLogin, reached once
					// Judgelogin has seen the old process go away.
					mBinder.spelogin(codeStr);
					new GetConnectstatus().start();
					break;
				case 8:
					codeLoginDialog.dismiss();
					AppToast.dialogcenter(AppForgetPass.this, "通讯进程关闭异常，请稍后重试");
					break;
				default:
					break;
				}
			}
		};
		// 初始化控件
		initWidget();
	}

	private void initWidget() {

		// Binding starts before any button can be used, so mBinder is usually set by the time a
		// login reply arrives.
		ServiceHelper.onlyBindService(getApplicationContext(),
				CoreService.class, connection);
		forgetpass_reback_layout = (RelativeLayout) findViewById(R.id.forgetpass_reback_layout);
		forgetpass_account_et = (EditText) findViewById(R.id.forgetpass_account_et);
		forgetpass_captcha_et = (EditText) findViewById(R.id.forgetpass_captcha_et);
		forgetpass_obtain_bt = (Button) findViewById(R.id.forgetpass_obtain_bt);
		forgetpass_submit_bt = (Button) findViewById(R.id.forgetpass_submit_bt);
		appnetinfo = new AppNetInfo();
		apploaddialog = new AppLoadDataDialog();
		// Both progress dialogs are built once here and then only shown and dismissed by the click
		// handlers and the message cases.
		codeLoginDialog = apploaddialog.showMyDialog(this, "正在登录...");
		codeDialog = apploaddialog.showMyDialog(this, "正在获取验证码...");
		// Counts down 60 seconds with a tick every second; see DownTimer.
		mDownTimer = new DownTimer(60 * 1000, 1000);

		forgetpass_reback_layout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDownTimer.cancel();
						UIHelper.showLogin(AppForgetPass.this);
					}
				});

		forgetpass_obtain_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检测网络是否可用
				if (appnetinfo.isNetworkAvailable(AppForgetPass.this)) {
					codeDialog.show();
					// Clearing state first means a failed or empty request leaves submit blocked
					// until a new code succeeds.
					defaultValue();
					forgetpass_captcha_et.setText(null);
					phone = forgetpass_account_et.getText().toString().trim();
					// 检测手机号是否为空
					if (StringHelper.isEmpty(phone)) {
						codeDialog.dismiss();
						forgetpass_account_et.setText(null);
						forgetpass_account_et.requestFocus();
						AppToast.dialogcenter(AppForgetPass.this, "请输入手机号码");
					} else {
						fpmap = new HashMap<String, Object>();
						// 获得输入的手机号码
						fpmap.put("mobile", phone);
						// Request number 0 makes ForgetPassNet answer through getCodeSuccess or
						// getCodeFailure.
						fpmap.put("ifmobilesend", true);
						// 把获得的手机号转成字节码
						try {
							fmsg = ToSendData.msgforgetpass(fpmap);
						} catch (IOException e) {
							e.printStackTrace();
						}
						ForgetPassNet fgp = new ForgetPassNet(fmsg,
								AppForgetPass.this, 0);
						fgp.forgetPass();
					}
				} else {
					AppToast.dialogcenter(AppForgetPass.this,
							AppToastContent.neterror);
				}
			}
		});

		forgetpass_submit_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getCodeFlag) {
					// 判断网络是否可用
					if (appnetinfo.isNetworkAvailable(AppForgetPass.this)) {
						codeLoginDialog.show();
						// The code is read untrimmed, unlike the phone number.
						code = forgetpass_captcha_et.getText().toString();
						// 判断验证码是否为空
						if (StringHelper.isEmpty(code)) {
							forgetpass_captcha_et.setText(null);
							forgetpass_captcha_et.requestFocus();
							codeLoginDialog.dismiss();
							AppToast.dialogcenter(AppForgetPass.this, "请输入验证码");
						} else {
							// 取得手机和验证码转为字节码
							try {
								smsg = ToSendData.msgcodelogin(realAccount, code);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Request number 1 makes the reply come back through codeLoginSuccess
							// or codeLoginFailure.
							ForgetPassNet fgp = new ForgetPassNet(smsg, AppForgetPass.this, 1);
							fgp.forgetPass();
						}
					} else {
						AppToast.dialogcenter(AppForgetPass.this,
								AppToastContent.neterror);
					}
				} else {
					AppToast.dialogcenter(AppForgetPass.this, "请先获取验证码");
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// While a code is pending, back only sends the task to the background, so the entered
			// state survives. Otherwise it returns to the login screen.
			if (getCodeFlag) {
				moveTaskToBack(true);
			} else {
				back();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds through the application context, matching the context used for the bind.
		ServiceHelper.onlyUnbindService(getApplicationContext(), mBinder,
				connection);
		AppManager.getAppManager().finishActivity(this);
	}
	
	private void back() {
		mDownTimer.cancel();
		UIHelper.showLogin(this);

	}

	// 发送获取验证码并且登录后都需要清空的方法
	private void clean() {
		mDownTimer.cancel();
		defaultValue();
		forgetpass_account_et.setText(null);
		forgetpass_captcha_et.setText(null);
		forgetpass_obtain_bt.setText(FIRST);
		forgetpass_obtain_bt.setEnabled(true);
	}

	private void defaultValue() {
		phone = null;
		code = null;
		getCodeFlag = false;
		realAccount = null;
		saveAccount = null;
		codeStr = null;
	}

	private void startTimer() {
		mDownTimer.start();
		// The obtain button stays disabled until onFinish calls stopTimer, which re-enables it
		// with the AGAIN label.
		forgetpass_obtain_bt.setEnabled(false);
	}

	private void stopTimer() {
		mDownTimer.cancel();
		forgetpass_obtain_bt.setEnabled(true);
		forgetpass_obtain_bt.setText(AGAIN);
	}

	@Override
	public void getCodeSuccess(String realAccount) {
		getCodeFlag = true;
		this.realAccount = realAccount;
		// realAccount must contain a colon; for "a:b:c", saveAccount becomes "b".
		String[] accountParts = realAccount.split(":");
		saveAccount = accountParts[1];
		// Callbacks only post messages; dialogs and toasts are handled in mhandler on the main
		// looper.
		AppContext.setmessage(mhandler, 1);
	}

	@Override
	public void getCodeFailure(String failure) {
		getCodeFlag = false;
		failureStr = failure;
		AppContext.setmessage(mhandler, 2);
	}

	@Override
	public void codeLoginSuccess(String codeStr) {
		this.codeStr = codeStr;
		AppContext.setmessage(mhandler, 3);
	}

	@Override
	public void codeLoginFailure(String failure) {
		failureStr = failure;
		AppContext.setmessage(mhandler, 4);
	}

	/**
	 * A negative status means no connection exists, so it logs in at once. Otherwise the existing
	 * process is closed first and Judgelogin waits for the status to turn negative.
	 */
	public void startLogin() {
		if (mBinder.getConnectStatus() < 0) {
			mBinder.spelogin(codeStr);
			new GetConnectstatus().start();
		} else {
			BottomProcessHelper.closeProcess(mBinder,
					getApplicationContext());
			new Judgelogin().start();
		}
	}

	private class GetConnectstatus extends Thread {

		@Override
		public void run() {
			boolean flag = false;
			// Up to 40 checks 500 ms apart, about 20 seconds. Only status 3 counts as connected.
			for (int i = 0; i < 40; i++) {
				if (mBinder.getConnectStatus() == 3) {
					flag = true;
					break;
				}
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!flag) {
				AppContext.setmessage(mhandler, 5);
			} else {
				AppContext.setmessage(mhandler, 6);
			}
		}
	}

	private class Judgelogin extends Thread {
		@Override
		public void run() {
			boolean flag = false;
			// Up to 20 checks 500 ms apart, about 10 seconds, for the closed process to report a
			// negative status.
			for (int i = 0; i < 20; i++) {
				if (mBinder.getConnectStatus() < 0) {
					flag = true;
					AppContext.setmessage(mhandler, 7);
					break;
				}
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!flag) {
				AppContext.setmessage(mhandler, 8);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the app as being on a not-logged-in screen whenever this activity becomes visible.
		AppContext.whichActivity = CurrentActivity.NotLogin;
	}
	
	/**
	 * 重写计时器，当时间走完的时候对获取验证码按钮重新设置显示文字
	 * 将获取验证码按钮设置为不可点击，直到倒计时时间走完按钮为可点击
	 */
	private class DownTimer extends JXCountDownTimer {

		public DownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates the remaining time; for example, 59500 ms shows as "59
			// 秒".
			forgetpass_obtain_bt.setText(millisUntilFinished / 1000 + " 秒");

		}

		@Override
		public void onFinish() {
			// Cancels the timer, re-enables the button and relabels it AGAIN.
			stopTimer();

		}

	}

}
