/*
 * Runs a Wi‑Fi setup screen that passes the typed password and the current SSID to the airkiss
 * class, then polls once a second for a reply and checks whether it names the expected gateway.
 * onStart fills in the SSID from WifiManager, and the start button begins a run and posts recv.
 * callback stores the reply bytes, and recv reads them on the main looper. The button label
 * doubles as run state: BUTN_STAR means idle, BUTN_STOP means running. The screen sets result 1
 * only once a matching gateway has been found, and 0 on its other exits.
 */
package com.garmelor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.app.AppContext;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.StringHelper;
import com.zenrario.garmelor.R;
import com.daldano.airkiss;

public class New_DeviceMgr_WifiReset_Airkiss extends BaseClassOfActivities {

	private RelativeLayout secondstep_reback_layout;// 返回
	private TextView sidd_et;// ssid
	private EditText siddpass_et;// ssidpass
	private CheckBox showpass_ck;
	private Button start_bt;// 开始
	private ProgressBar progress;
	private ImageView alarmimg;
	private Intent intent;
	private AppNetInfo appnetinfo;
	private String BUTN_STAR = "确定";
	private String BUTN_STOP = "停止";
	/**
	 * Progress ceiling: recv adds 10 per tick, so an unanswered run times out on the 101st tick,
	 * about 100 seconds after start.
	 */
	private int Maxtime = 1000;
	/**
	 * Set once sending has been halted, whether by callback, the stop button, the timeout or
	 * onDestroy. Each path checks it first, so stopAirKiss runs at most once per run.
	 */
	private boolean stop = false;
	/**
	 * Non-null means callback delivered a reply; recv takes that as the end of the run.
	 */
	private byte[] recdata = null;
	private boolean isSuc = false;
	/**
	 * Built by recv as twelve uppercase hex digits from bytes 36 to 41 of a 42-byte reply.
	 */
	private String gatewaysn;// 安盒参数
	private String fathergatewaysn;// 安盒参数
	private AlertDialog myDialog;// 配置异常提示
	private AlertDialog mywifitipDialog;// Wifi提示

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_wifireset);
		AppContext.whichActivity = CurrentActivity.WifiReset;
		intent = getIntent();
		// Reads through getExtras(), so the launching intent must carry extras, including the
		// gateway id that replies are matched against.
		fathergatewaysn = intent.getExtras().getString("fathergatewaysn");
		initWidget();
		// The static handler runs on the main looper; message 8888, sent from receiverHandler,
		// marks a pending alarm, shows the alarm icon and plays a sound.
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
		secondstep_reback_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Leaving is allowed only while idle; the result reports whether the last run
				// matched.
				if (start_bt.getText().toString().equals(BUTN_STAR)) {
					if (isSuc) {// 如果前面已经配置成功

						setResult(1, intent);
					} else {

						setResult(0, intent);
					}

					finish();
				} else {
					AppToast.dialogcenter(New_DeviceMgr_WifiReset_Airkiss.this, "正在配置中，请稍后");
				}
			}
		});

		showpass_ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					siddpass_et.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
				} else {

					siddpass_et.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
				}
			}
		});
		start_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (start_bt.getText().toString().equals(BUTN_STAR)) {
					// An empty password is refused, so the user must type something even for an
					// open network.
					if (StringHelper.isEmpty(siddpass_et.getText().toString())) {

						AppToast.dialogcenter(New_DeviceMgr_WifiReset_Airkiss.this, "如未设WIFI密码，请输入0");

					} else if (appnetinfo.getNetworkType(New_DeviceMgr_WifiReset_Airkiss.this) == 3) {

						// Clears the previous run's reply and outcome so they cannot be read as
						// this run's result.
						gatewaysn = null;
						stop = false;
						recdata = null;
						isSuc = false;


						start_bt.setText(BUTN_STOP);
						airkiss.initAirKiss();

						airkiss.startAirKiss(siddpass_et.getText().toString(),sidd_et.getText().toString(),New_DeviceMgr_WifiReset_Airkiss.this);
						
						// post runs the first recv tick immediately; later ticks reschedule
						// themselves.
						mhandler.post(recv);
						
					} else {
						AppToast.dialogcenter(New_DeviceMgr_WifiReset_Airkiss.this, "请在WIFI环境下进行安盒配置");
					}
				}

				else {
					// If stop is already true, callback has delivered data that recv has not yet
					// handled, so the button only shows a toast.
					if(!stop){
							airkiss.stopAirKiss();
							stop = true;
							mhandler.removeCallbacks(recv);
							newCloseSDK();
					}
					else
						AppToast.dialogcenter(New_DeviceMgr_WifiReset_Airkiss.this,"正在处理数据");
				}

			}
		});

		alarmimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (start_bt.getText().toString().equals(BUTN_STAR)) {
					AppContext.haswarminfo = 0;
					AppContext.setalarmgone(alarmimg);
					UIHelper.showArmInfoList(New_DeviceMgr_WifiReset_Airkiss.this);
				} 
				else {
					AppToast.dialogbuttom(New_DeviceMgr_WifiReset_Airkiss.this,
							"正在配置中，请稍后");
				}
			}
		});

	}

	@SuppressLint("DefaultLocale")
	public void initWidget() {
		secondstep_reback_layout = (RelativeLayout) findViewById(R.id.secondstep_reback_layout);
		sidd_et = (TextView) findViewById(R.id.sidd_et);
		siddpass_et = (EditText) findViewById(R.id.siddpass_et);
		siddpass_et
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
		showpass_ck = (CheckBox) findViewById(R.id.showpass_ck);
		start_bt = (Button) findViewById(R.id.start_bt);
		progress = (ProgressBar) findViewById(R.id.progress);
		alarmimg = (ImageView) findViewById(R.id.alarmimg);
		progress.setMax(Maxtime);
		appnetinfo = new AppNetInfo();

		// Matches the field to the checkbox's starting state from the layout.
		if (showpass_ck.isChecked()) {

			siddpass_et.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// 获取wifi信息
		WifiManager mWifi = (WifiManager) getSystemService(WIFI_SERVICE);
		if (mWifi.isWifiEnabled()) {
			WifiInfo wifiInfo = mWifi.getConnectionInfo();
			String ssidString = wifiInfo.getSSID();


			// getSSID wraps the name in quotes, e.g. "\"Home\"" gives index 0 and substring(1, 5)
			// = "Home".
			int quoteIndex = ssidString.indexOf('\"');
			if (quoteIndex >= 0) {
				ssidString = ssidString.substring(quoteIndex + 1,
						ssidString.length() - 1);
			}

			sidd_et.setText(ssidString);
		} else {

			AppToast.dialogcenter(this, "获取WIFI信息失败，请稍后重试");
			setResult(0, intent);
			finish();

		}

	}

	// 静态域，匿名内部类
	private static Handler mhandler;

	/**
	 * Runnable要跑的代码
	 */
	public Runnable recv = new Runnable() {

		/**
		 * 这个函数被UI线程调用,注意此点
		 */
		public void run() {
			// Progress is the run's tick counter: 0 after newCloseSDK, +10 per tick.
			int time = progress.getProgress();
			if (time < Maxtime) {// 进度未达到最大值
				time += 10;
				progress.setProgress(time);
				if(recdata != null)
				{
					// Returns the UI to idle before parsing, so any outcome below leaves the
					// button at BUTN_STAR.
					newCloseSDK();
					String StrHead = "";
					//获取数据包内安盒参数
					if(recdata.length == 42)
					{
						for (int i = 36;i < 42;i++) {
							// Turns the signed byte into 0–255, e.g. -1 becomes 255 and then "ff".
							int temp = (recdata[i] < 0 ? recdata[i] + 256: recdata[i]);
							String strtemp = convertDecimalToHex(temp);
							// Pads to two digits, e.g. 10 gives "a" and becomes "0a", keeping six
							// bytes as twelve characters.
							if(strtemp.length() == 1)
							{
									strtemp = "0"+strtemp;
							}					
							StrHead += strtemp;
						}
						gatewaysn = StrHead;
						if(gatewaysn != null)
						{		
							
							gatewaysn = gatewaysn.toUpperCase();
							// A match records success and opens the tip dialog, whose button
							// finishes with result 1. Any other gateway finishes with result 0.
							if(gatewaysn.equals(fathergatewaysn))
							{
								isSuc = true;			
								wifidilog();
								return;
							}
							else
							{
								AppToast.dialogcenter(
										New_DeviceMgr_WifiReset_Airkiss.this,
										"无法配置其他安盒设备,请稍后重试");	
								setResult(0, intent);
								finish();
								return;
							}
						}else
						{
							AppToast.dialogcenter(
									New_DeviceMgr_WifiReset_Airkiss.this,
									"获取安盒参数长度异常,请稍后重试");
							setResult(0, intent);
							finish();
							return;
						}
					}
					// A reply of another length ends the run with the failure dialog.
					dialogtip();
					return;
				}
				// No reply yet: check again in one second.
				mhandler.postDelayed(recv, 1000);
			} else {

				// Timeout. Halts sending unless callback or the stop button already did, then
				// resets the UI and shows the failure dialog.
				if(!stop){
					stop = true;
					airkiss.stopAirKiss();
				}
				newCloseSDK();
				dialogtip();
			}
			
		}

	};

	/**
	 * Returns lowercase hexadecimal with no leading zeros; for example, 10
	 * gives "a".
	 */
	public String convertDecimalToHex(int decimal) {
		return Integer.toHexString(decimal);
	}

	/**
	 * 重写keydown事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back finishes the screen only while idle; during a run the key is still consumed and
			// only the failure dialog is dismissed.
			if (progress.getProgress() == 0) {
				// isSuc is set only when the last run found the matching gateway, which selects
				// result 1.
				if (!isSuc) {
									
					setResult(0, intent);
					finish();
				} else {

					if (mywifitipDialog.isShowing()) {

						mywifitipDialog.dismiss();
					}

					setResult(1, intent);
					finish();
				}
			}
			if (myDialog != null) {

				if (myDialog.isShowing()) {

					myDialog.dismiss();
				}
			}

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		// A result from the alarm list closes this screen with result 0.
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			AppContext.isdonearminfo = 0;
			setResult(0, intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppContext.whichActivity = CurrentActivity.WifiReset;// 填写当前所在的activity
		// Reshows the alarm icon on return, going by AppContext's shared alarm state.
		AppContext.fromsubinterface(alarmimg);
	}

	/**
	 * Dismisses both dialogs if they are open; either may still be null.
	 */
	public void disdialog() {
		if (myDialog != null) {
			if (myDialog.isShowing()) {
				myDialog.dismiss();
			}

		}
		if (mywifitipDialog != null) {

			if (mywifitipDialog.isShowing()) {

				mywifitipDialog.dismiss();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dialogs are dismissed before the window goes away.
		disdialog();
		// A run still going ends with the screen: polling and sending stop.
		mhandler.removeCallbacks(recv);
		// The label still being BUTN_STOP with stop false means a run is still sending.
		if (!start_bt.getText().toString().equals(BUTN_STAR) && !stop) {
			stop = true;
			airkiss.stopAirKiss();
		}
	}

	@Override
	public void receiverHandler(Intent intent) {
		// Alarm broadcasts are handled only while this screen is the recorded current activity.
		// All four alarm signals map to the same message.
		if (AppContext.whichActivity != CurrentActivity.WifiReset)
			return;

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

	// 返回安盒参数
	void callback(byte[] recv_data) {
		// The first reply of a run is kept and sending halts; later calls are ignored because stop
		// is then true. The data waits for the next recv tick.
		if(!stop){
			stop = true;
			airkiss.stopAirKiss();
			recdata = recv_data;
		}
	}

	@Override
	public void startsendData() {
		
	}

	/**
	 * 配置完成后重置WIFI配置
	 */
	private void newCloseSDK() {
		// Resets the progress tick counter and the idle label together, because both are read as
		// run state.
		progress.setProgress(0);
		start_bt.setText(BUTN_STAR);
	}

	/**
	 * 配置异常提示
	 */
	public void dialogtip() {
		

		// Creates the dialog once and reuses it; each call re-applies its content and listener.
		if (myDialog == null) {
			myDialog = new AlertDialog.Builder(this).create();
		}
		
		myDialog.setCanceledOnTouchOutside(true);
		myDialog.show();
		// The custom layout goes in after show(), and the views looked up below come from it.
		myDialog.getWindow().setContentView(R.layout.new_configureerror_dialog);

		((TextView) myDialog.getWindow().findViewById(R.id.title))
				.setText("配置异常");

		((TextView) myDialog.getWindow().findViewById(R.id.content))
		.setText("配置超时或者失败，请重新配置\n或者检查WIFI密码是否正确");
		
		myDialog.getWindow().findViewById(R.id.confirm_bt)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						myDialog.dismiss();

					}
				});

	}

	/**
	 * 入网成功，进入下一步提示
	 */
	public void wifidilog() {


		if (mywifitipDialog == null) {
			mywifitipDialog = new AlertDialog.Builder(this).create();
		}

		mywifitipDialog.setCanceledOnTouchOutside(true);
		mywifitipDialog.show();
		mywifitipDialog.setContentView(R.layout.wifi_tipdialog);

		// Closing this tip is the path that ends the screen with result 1.
		mywifitipDialog.findViewById(R.id.submit_tx).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mywifitipDialog.dismiss();
				setResult(1, intent);
				finish();
			}
		});
	}
}
