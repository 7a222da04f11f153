/*
 * Second step of AirKiss gateway setup. It shows the phone's current WIFI name and takes the WIFI
 * password. The start button hands both to airkiss and posts the recv task on the main-thread
 * handler. recv advances the progress bar once a second and checks recdata, which callback fills
 * and marks with stop. A 42-byte reply yields the gateway SN that opens the third step, while a
 * timeout or any other reply shows the error dialog. The button label serves as the running flag
 * for the back, alarm and destroy handling, and newCloseSDK restores the idle screen when a run is
 * stopped, answered or timed out.
 */
package com.garmelor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.app.AppConfig;
import com.garmelor.app.AppContext;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.StringHelper;
import com.zenrario.garmelor.R;
import com.daldano.airkiss;

/**
 * 第二步 AirKiss方式配置
 * 
 */

@SuppressLint("DefaultLocale")
public class New_Configuregateway_SecondStep_AirKiss extends BaseClassOfActivities {

	// 主线程消息处理
	private static Handler mhandler;

	// 上一步回退布局
	private RelativeLayout secondstep_reback_layout;
	// 显示当前WIFI名
	private TextView sidd_et;
	// 输入WIFI密码
	private EditText siddpass_et;
	// 是否显示密码CheckBox
	private CheckBox showpass_ck;
	// 开始按钮
	private Button start_bt;
	// 小喇叭
	private ImageView alarmimg;

	/**
	 * The start button's label is compared with these strings to tell an idle screen (BUTN_STAR)
	 * from a configuration in progress (BUTN_STOP).
	 */
	private String BUTN_STAR = "确定";
	private String BUTN_STOP = "停止";

	// 进度 总长度
	private int Maxtime = 1000;
	/**
	 * Progress runs from 0 to Maxtime, and recv adds 10 per one-second tick, so a run times out
	 * after about 100 ticks. A value of 0 means no run is active, which onKeyDown relies on.
	 */
	private ProgressBar progress;

	// WIFI名 密码
	private String ssid, wifipass;

	// 接收回调 返回的数据
	private byte[] recdata = null;

	/**
	 * who comes from the launching intent and is passed on to the third step. logintype 1 limits
	 * configuration to the gateway stored in gwlogingatewaysn.
	 */
	private int who = 0, logintype;

	/**
	 * Guards airkiss.stopAirKiss so it runs once per run. callback, the stop button, a timeout or
	 * onDestroy sets it, and starting a new run clears it.
	 */
	private boolean stop = false;

	/**
	 * The launching intent is kept so every setResult call can hand it back to the caller.
	 */
	private Intent intent = null;
	// 当前安盒SN 和 安盒登录账号
	private String gatewaysn, gwlogingatewaysn;

	// 用于控制提示消息框
	private AlertDialog myDialog;

	private AppConfig appconfig;
	private SharedPreferences app_preference;
	private AppNetInfo appnetinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_configuregateway_secondstep);
		AppContext.whichActivity = CurrentActivity.Secondstep;
		intent = getIntent();
		// The caller must supply extras, because the value is read from getExtras() without a
		// check.
		who = intent.getExtras().getInt("who");
		initWidget();
		super.onCreate(savedInstanceState);
		// Message 8888 is what receiverHandler posts for each alarm signal, and it raises the
		// alarm flag, shows the alarm icon and plays the sound.
		mhandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 8888:
					AppContext.haswarminfo = 1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;
				default:
					break;
				}
			}
		};

		// 上一步回退布局
		secondstep_reback_layout
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Going back is allowed only while idle; during a run the user just gets a
						// wait message.
						if (start_bt.getText().toString().equals(BUTN_STAR)) {
							setResult(0, intent);
							finish();
						} else {
							AppToast.dialogbuttom(
									New_Configuregateway_SecondStep_AirKiss.this,
									"正在配置中，请稍后");
						}
					}
				});

		// 是否显示密码CheckBox
		showpass_ck
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							siddpass_et
									.setTransformationMethod(HideReturnsTransformationMethod
											.getInstance());
						} else {
							siddpass_et
									.setTransformationMethod(PasswordTransformationMethod
											.getInstance());
						}
					}
				});

		// 开始按钮
		start_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (start_bt.getText().toString().equals(BUTN_STAR)) {
					// An empty password is refused, and the user is told to type 0 for a network
					// without one.
					if(StringHelper.isEmpty(siddpass_et.getText().toString())){
						AppToast.dialogcenter(
						New_Configuregateway_SecondStep_AirKiss.this, "如未设WIFI密码，请输入0");
					}else{
						// Only network type 3 starts a run; any other type shows the WIFI-required
						// message.
						if (appnetinfo
								.getNetworkType(New_Configuregateway_SecondStep_AirKiss.this) == 3) {
							// Per-run state is cleared first so a reply or stop flag left from an
							// earlier run is not picked up by the new polling.
							gatewaysn = null;
							stop = false;
							recdata = null;
							// 开始
							start_bt.setText(BUTN_STOP);
							ssid = sidd_et.getText().toString();
							wifipass = siddpass_et.getText().toString();
							airkiss.initAirKiss();
							airkiss.startAirKiss(wifipass, ssid,
									New_Configuregateway_SecondStep_AirKiss.this);
							// recv is posted without delay, so the first tick runs at once and
							// later ticks reschedule themselves.
							mhandler.post(recv);
							// 配置期间禁用密码输入框
							siddpass_et.setEnabled(false);
						} else {
							AppToast.dialogcenter(
									New_Configuregateway_SecondStep_AirKiss.this,
									"请在WIFI环境下进行安盒配置");
						}
					}
				} else {
					// If stop is already set, a reply has arrived but recv has not handled it yet,
					// so only a notice is shown.
					if (!stop) {
						airkiss.stopAirKiss();
						stop = true;
						mhandler.removeCallbacks(recv);
						newCloseSDK();
					} else {
						AppToast.dialogcenter(
								New_Configuregateway_SecondStep_AirKiss.this, "正在处理数据");
					}
				}
			}
		});

		// 小喇叭
		alarmimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The alarm list opens only while idle; opening it clears the alarm flag and hides
				// the icon first.
				if (start_bt.getText().toString().equals(BUTN_STAR)) {
					AppContext.haswarminfo = 0;
					AppContext.setalarmgone(alarmimg);
					UIHelper.showArmInfoList(New_Configuregateway_SecondStep_AirKiss.this);
				} else {
					AppToast.dialogbuttom(New_Configuregateway_SecondStep_AirKiss.this,
							"正在配置中，请稍后");
				}
			}
		});

	}

	// 初始化组件
	public void initWidget() {
		// 上一布局
		secondstep_reback_layout = (RelativeLayout) findViewById(R.id.secondstep_reback_layout);
		// 显示当前WIFI
		sidd_et = (TextView) findViewById(R.id.sidd_et);
		// 输入WIFI密码
		siddpass_et = (EditText) findViewById(R.id.siddpass_et);
		siddpass_et
				.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// 是否显示密码CheckBox
		showpass_ck = (CheckBox) findViewById(R.id.showpass_ck);
		// 确定按钮 开始按钮
		start_bt = (Button) findViewById(R.id.start_bt);
		// 配置进度条
		progress = (ProgressBar) findViewById(R.id.progress);
		// 小喇叭
		alarmimg = (ImageView) findViewById(R.id.alarmimg);
		// Sets the bar's scale to match the timeout check in recv.
		progress.setMax(Maxtime);
		appconfig = new AppConfig();
		app_preference = appconfig.getSharedPreferences(this);
		// 登陆方式
		logintype = appconfig.getlogintype(app_preference);
		// For login type 1 the stored gateway account is loaded so recv can compare it with the SN
		// in the reply.
		if (logintype == 1) {
			gwlogingatewaysn = appconfig.getgwaccount(app_preference);
		}

		appnetinfo = new AppNetInfo();
		// 是否显示密码CheckBox
		if (showpass_ck.isChecked()) {
			siddpass_et
					.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
		}

		// A single dialog is created here and reused by dialogtip, disdialog and the back key.
		myDialog = new AlertDialog.Builder(this).create();
		myDialog.setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (mWifi.isWifiEnabled()) {
			WifiInfo wifiInfo = mWifi.getConnectionInfo();
			String ssidString = wifiInfo.getSSID();
			// getSSID reports a quoted name, so text after the first quote and before the last
			// character is kept; for example, "Home" in quotes becomes Home.
			int quoteIndex = ssidString.indexOf(34);
			if (quoteIndex >= 0) {
				ssidString = ssidString.substring(quoteIndex + 1,
						ssidString.length() - 1);
			}
			sidd_et.setText(ssidString);
		} else {
			// With WIFI off there is no network to send, so the screen closes with result 0.
			setResult(0, intent);
			finish();
			AppToast.dialogcenter(
					this,
					"获取WIFI信息失败，请稍后重试");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppContext.whichActivity = CurrentActivity.Secondstep;
		// When opened from a sub-screen (who not 0), the alarm icon state is refreshed.
		if (who != 0) {
			AppContext.fromsubinterface(alarmimg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// 处理返回事件
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}
			// Back only closes the screen when the bar is at 0, meaning idle. During a run the key
			// is still consumed, so it does nothing.
			if (progress.getProgress() == 0) {
				setResult(0, intent);
				finish();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Returning from the alarm list resets its flag and closes this step as well.
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			AppContext.isdonearminfo = 0;
			setResult(0, intent);
			finish();
			break;
		// The third step's result is passed on: 0 stays 0, and any other code is reported as 1.
		case UIHelper.THIRDSTEP_REQUESTCODE:
			if (resultCode == 0) {
				setResult(0, intent);
				finish();
			} else {
				setResult(1, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A run still going ends with the screen: polling and sending stop.
		mhandler.removeCallbacks(recv);
		if (!start_bt.getText().toString().equals(BUTN_STAR) && !stop) {
			stop = true;
			airkiss.stopAirKiss();
		}
	}

	@Override
	public void receiverHandler(Intent intent) {
		// Signals are handled only while this screen is current. The four alarm types all post the
		// same message 8888 to mhandler.
		if (AppContext.whichActivity == CurrentActivity.Secondstep) {
			// 服务器返回的信号
			int keyvalue = intent.getExtras().getInt("signal");
			switch (keyvalue) {
			case OperationType.POWERLOWARMING:
				AppContext.setmessage(mhandler, 8888);
				break;
			case OperationType.ARMINFOTIP:
				AppContext.setmessage(mhandler, 8888);
				break;
			case OperationType.TERMINALOFFLINEARM:
				AppContext.setmessage(mhandler, 8888);
				break;
			case OperationType.GATEWAYOFFLINEARM:
				AppContext.setmessage(mhandler, 8888);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void startsendData() {

	}

	// 转换为十六进制字符串
	public String convertDecimalToHex(int n) {
		return Integer.toHexString(n);
	}

	// 接收回调 返回的数据
	void callback(byte[] recv_data) {
		// Only the first reply of a run is stored; later calls find stop set and are ignored, and
		// recv picks up recdata on its next tick.
		if (!stop) {
			stop = true;
			airkiss.stopAirKiss();
			recdata = recv_data;
		}
	}

	// 接收数据线程
	public Runnable recv = new Runnable() {
		public void run() {
			// Each tick either handles a stored reply, reschedules itself a second later, or, once
			// the bar reaches Maxtime, ends the run as a timeout.
			int time = progress.getProgress();
			if (time < Maxtime) {
				// 继续进行
				time = time + 10;
				progress.setProgress(time);
				if (recdata != null) {
					newCloseSDK();
					// Only a 42-byte reply is parsed; the gateway SN is its last six bytes
					// (indexes 36 to 41). Once any reply arrives the task is not posted again,
					// whatever its length; a reply of another length shows the failure dialog.
					if (recdata.length == 42) {
						String StrHead = "";
						// Each signed byte is mapped to 0..255 and printed as two hex digits: -1
						// gives ff and 5 gives 05, so six bytes give a 12-character SN.
						for (int j = 36; j < 42; j++) {
							int temp;
							if (recdata[j] < 0) {
								temp = recdata[j] + 256;
							} else {
								temp = recdata[j];
							}
							String strtemp = convertDecimalToHex(temp) + "";
							if (strtemp.length() == 1) {
								strtemp = "0" + strtemp;
							}
							StrHead += strtemp;
						}
						gatewaysn = StrHead;
						// 分析成功则进行下一步
						if (gatewaysn != null) {
							// 转换大写
							gatewaysn = gatewaysn.toUpperCase();
							// A gateway-account login may only configure the gateway it logged in
							// with; a different SN shows a refusal and stops there.
							if (logintype == 1) {// 安盒登录
								// 绑定第三步对象
								if(gatewaysn.equals(gwlogingatewaysn)){
									UIHelper.showConfigthirdpage(New_Configuregateway_SecondStep_AirKiss.this, gatewaysn,
											who);
								}else{
									AppToast.dialogcenter(New_Configuregateway_SecondStep_AirKiss.this, "安盒登陆方式无法配置其他安盒设备");
								}
							} else {
								// 绑定第三步对象
								UIHelper.showConfigthirdpage(New_Configuregateway_SecondStep_AirKiss.this, gatewaysn,
										who);
							}
						} else {
							AppToast.dialogcenter(
									New_Configuregateway_SecondStep_AirKiss.this, "获取安盒参数长度异常");
						}
					} else {
						dialogtip();
					}
				} else {
					// No reply yet, so polling continues; the bar keeps advancing until the
					// timeout branch.
					mhandler.postDelayed(recv, 1000);
				}
			} else {
				// On timeout airkiss is stopped unless callback or the stop button already did it,
				// and then the screen resets and shows the failure dialog.
				if (!stop) {
					stop = true;
					airkiss.stopAirKiss();
				}
				newCloseSDK();
				dialogtip();
			}
		}
	};

	public void disdialog() {
		if (myDialog != null && myDialog.isShowing()) {
			myDialog.dismiss();
		}
	}

	/**
	 * The dialog is shown before its content view is set, and the confirm button only dismisses
	 * it.
	 */
	public void dialogtip() {
		myDialog.show();
		myDialog.getWindow().setContentView(
				R.layout.new_configureerror_dialog);
		((TextView) myDialog.getWindow().findViewById(R.id.title))
				.setText("配置异常");
		((TextView) myDialog.getWindow().findViewById(R.id.content))
				.setText("配置超时或者失败，请重新配置\n或者检查WIFI密码是否正确");
		myDialog.getWindow().findViewById(R.id.confirm_bt)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						myDialog.dismiss();
					}
				});
	}

	/**
	 * The bar is reset to 0 because onKeyDown treats 0 as idle, and the field and button are
	 * restored so a new run can start.
	 */
	public void newCloseSDK() {
		progress.setProgress(0);
		// 密码框复原
		siddpass_et.setEnabled(true);
		// 停止配置
		start_bt.setText(BUTN_STAR);
	}

}
