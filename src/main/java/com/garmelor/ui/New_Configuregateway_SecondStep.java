/*
 * Runs the second step of gateway setup: it shows the SSID of the current Wi-Fi network, takes its
 * password and hands the password bytes to EasySdk, then polls the SDK for a 42-byte reply. Bytes
 * 36 to 41 of that reply become an uppercase hex gateway id, which opens the third page, but only
 * if it matches the stored gateway account when login type is 1. The progress bar is both the poll
 * tick counter and the "running" flag: closesdk, onKeyDown and the poll loop all read it, and
 * Close resets it to 0. onStart must set up the static multicast lock before a start click
 * acquires it, and Close releases it.
 */
package com.garmelor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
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
import com.garmelor.tools.FastClickUtils;
import com.zenrario.garmelor.R;
import com.daldano.airkiss;

import yhq.jad.easysdk.EasySdk;

@SuppressLint("DefaultLocale")
public class New_Configuregateway_SecondStep extends BaseClassOfActivities {

	private Intent intent = null;
	private RelativeLayout secondstep_reback_layout;
	private TextView sidd_et;
	private EditText siddpass_et;
	private CheckBox showpass_ck;
	private Button start_bt;
	private ProgressBar progress;
	private ImageView alarmimg;
	/**
	 * Static, so it is shared by every instance of this screen; onStart replaces it only when it
	 * is not held.
	 */
	private static MulticastLock lock;
	private EasySdk sdk = new EasySdk();
	/**
	 * The button label doubles as the run state: the click handler compares it with this text to
	 * choose between starting and stopping.
	 */
	private String BUTN_STAR = "确定";
	private String BUTN_STOP = "停止";
	/**
	 * Used both as the progress bar maximum and as the poll tick limit in recv.
	 */
	private int Maxtime = 1000;
	/**
	 * Set to null at each start and filled by recv from a 42-byte reply; handleRecData acts only
	 * while it is still null.
	 */
	private String gatewaysn = null;
	private String newgatewaysn = null;
	private AppNetInfo appnetinfo; // 网络类别数据结构
	/**
	 * Read from the launching intent; a nonzero value turns on the alarm icon, the alarm sound and
	 * the alarm refresh on resume.
	 */
	private int who = 0;
	private Handler mhandler = null;
	private AlertDialog myDialog = null;
	private int logintype;// 登录模式，1为安盒登陆
	/**
	 * Loaded only when logintype is 1, and compared with the id decoded from the reply.
	 */
	private String gwlogingatewaysn;
	private AppConfig appconfig;
	private SharedPreferences app_preference;
	

	/**
	 * Wires the widgets, builds the main-thread handler that reacts to alarm signals, and sets the
	 * three click paths: back (stop and cancel), start/stop, and the alarm icon.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_configuregateway_secondstep);
		AppContext.whichActivity = CurrentActivity.Secondstep;
		intent = this.getIntent();
		who = intent.getExtras().getInt("who");
		initWidget();
		super.onCreate(savedInstanceState);
		// 子类handler定义，该handler仅仅用来处理警报上报，由于要显示警报信息，所以要单独拎出来定义
		mhandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 8888:// 实时添加报警信息
					// Message 8888 comes from receiverHandler; the alarm icon and sound appear
					// only when who is nonzero.
					if (who != 0) {
						AppContext.haswarminfo = 1;
						AppContext.setalarmvisible(alarmimg);
						AppContext.playmusic(getApplicationContext());
					}
					break;
				}
			}
		};
		secondstep_reback_layout
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Stops a running configuration first, so the lock and the pending polls
						// are not left behind after finish.
						closesdk();
						setResult(RESULT_CANCELED, intent);
						finish();
					}
				});
		showpass_ck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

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
		start_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!FastClickUtils.isFastClick()){
					// A label equal to BUTN_STAR means nothing is running, so this click starts a
					// run; any other label stops it through Close.
					if (start_bt.getText().toString().equals(BUTN_STAR)) {
						// 3 表示WIFI网络
						if (appnetinfo.getNetworkType(New_Configuregateway_SecondStep.this) == 3) {
							gatewaysn = null;
							lock.acquire(); // 得到锁
							// The length is taken in bytes, not characters, so multi-byte
							// characters count fully; an empty field falls back to a fixed default
							// password.
							int len = siddpass_et.getText().toString().getBytes().length;
							if (len == 0) {
								String defaultpass = "12345678";
								byte[] psk_data = defaultpass.getBytes();
								sdk.Start(psk_data, defaultpass.length());
							} else {
								byte[] psk_data = siddpass_et.getText()
										.toString().getBytes();
								sdk.Start(psk_data, len);
							}
							// Starts the poll loop at once on the main thread; recv then reposts
							// itself every 50 ms.
							mhandler.post(recv);
							start_bt.setText(BUTN_STOP);
						} else {
							AppToast.dialogcenter(New_Configuregateway_SecondStep.this,"请在WIFI环境下进行安盒配置");
						}
					} else {
						Close();
					}
				}
			}
		});
		alarmimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 关闭正在运行的线程并回收资源
				closesdk();
				// 清除报警信息提示
				AppContext.haswarminfo = 0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_Configuregateway_SecondStep.this);
			}
		});
	}

	/**
	 * Binds the views, masks the password by default, loads the login type and the gateway account
	 * from preferences, and restores the alarm icon when an alarm is pending.
	 */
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
		appconfig = new AppConfig();
		app_preference = appconfig.getSharedPreferences(this);
		logintype = appconfig.getlogintype(app_preference);
		// The gateway account is read only in login type 1; otherwise it stays null and is never
		// compared.
		if (logintype == 1) {
			gwlogingatewaysn = appconfig.getgwaccount(app_preference);
		}
		/**
		 * 网络实例化
		 */
		appnetinfo = new AppNetInfo();
		// 显示报警信息
		if (who != 0 && AppContext.haswarminfo==1) {
			AppContext.setalarmvisible(alarmimg);
		}
		// Keeps the mask in step with the checkbox when it is already checked at creation, since
		// the listener fires only on later changes.
		if(showpass_ck.isChecked()){
			siddpass_et
			.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
		}
		
	}

	/**
	 * Runs on each return to the foreground, so the SSID shown is refreshed every time.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		@SuppressWarnings("deprecation")
		MulticastLock lock_temp = mWifi.createMulticastLock("UDPwifi");
		// A lock held by a running configuration is kept, so Close releases the lock it acquired.
		if (lock == null || !lock.isHeld()) lock = lock_temp;
		if (mWifi.isWifiEnabled()) {
			WifiInfo wifiInfo = mWifi.getConnectionInfo();

			String ssidString = wifiInfo.getSSID();
			// The SSID is usually reported in double quotes; for "\"Home\"" the quote is at index
			// 0 and the substring from 1 to length minus 1 gives Home.
			int quoteIndex = ssidString.indexOf(34); // 34的ascii码为双引号
			if (quoteIndex >= 0) {
				ssidString = ssidString.substring(quoteIndex + 1,
						ssidString.length() - 1);
			}
			sidd_et.setText(ssidString);
		} else {
			// Without Wi-Fi this step cannot work, so the screen cancels itself and shows a toast.
			setResult(RESULT_CANCELED, intent);
			finish();
			AppToast.dialogcenter(this,"获取WIFI信息失败，请稍后重试");
		}
	}

	// int型转16进制
	public String convertDecimalToHex(int value) {
		return Integer.toHexString(value);
	}

	/**
	 * Undoes a start: it releases the lock acquired on start, stops the SDK, sets progress to 0 so
	 * closesdk and onKeyDown see nothing running, removes any pending poll and restores the start
	 * label.
	 */
	private void Close() {
		lock.release();
		sdk.Stop();
		progress.setProgress(0);
		mhandler.removeCallbacks(recv);
		start_bt.setText(BUTN_STAR);
	}

	/**
	 * Stops the AirKiss session and resets the label and progress; unlike Close it does not touch
	 * the lock or the SDK.
	 */
	private void newClose() {
		airkiss.stopAirKiss();
		start_bt.setText(BUTN_STAR);
		progress.setProgress(0);
	}

	/**
	 * Back is always consumed; it dismisses the error dialog and leaves only when progress is 0,
	 * so back does nothing while a configuration is running.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if(!FastClickUtils.isFastClick()){
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}
				if (progress.getProgress() == 0) {
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Polls the SDK every 50 ms while configuring. The progress bar doubles as the tick counter,
	 * so 1000 ticks at 50 ms give roughly a 50-second timeout before the error dialog appears. A
	 * reply that is not 42 bytes long ends the run at once the same way.
	 */
	public Runnable recv = new Runnable() {
		@Override
		public void run() {
			int recv_len = 0;
			byte[] recv_data = sdk.chek_data();
			if (recv_data == null || recv_data.length != 42) {
				// A non-42-byte reply jumps time to Maxtime; a null reply continues the count from
				// the current progress, e.g. 999 becomes 1000 and one more poll follows.
				int time = recv_data == null ? progress.getProgress() : Maxtime;
				if (time < Maxtime) {
					time++;
					progress.setProgress(time);
					mhandler.postDelayed(recv, 50);
				} else {
					Close();
					if (myDialog == null) {
						myDialog = new AlertDialog.Builder(New_Configuregateway_SecondStep.this).create();
					}
					myDialog.setCanceledOnTouchOutside(false);
					myDialog.show();
					myDialog.getWindow().setContentView(R.layout.new_configureerror_dialog);
					((TextView) myDialog.getWindow().findViewById(R.id.title)).setText("配置异常");
					((TextView) myDialog.getWindow().findViewById(R.id.content)).setText("配置超时或者失败，请重新配置\n或者检查WIFI密码是否正确");
					myDialog.getWindow().findViewById(R.id.confirm_bt).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							myDialog.dismiss();
						}
					});
				}
			} else {
				recv_len = recv_data.length;
				if (recv_len == 42) {
					/*
					 * 取第36到41字节，转换成不带分隔符的十六进制字符串
					 */
					String StrHead = "";
					// Each signed byte is shifted into 0 to 255 and written as two hex digits,
					// e.g. -86 becomes 170 and then "aa", and 5 becomes "05"; six bytes give 12
					// characters.
					for (int j = 36; j < 42; j++) {
						int temp;
						if (recv_data[j] < 0) {
							temp = recv_data[j] + 256;
						} else {
							temp = recv_data[j];
						}
						String strtemp = convertDecimalToHex(temp) + "";
						if (strtemp.length() == 1) {
							strtemp = "0" + strtemp;
						}
						StrHead = StrHead + strtemp;
					}
					gatewaysn = StrHead;
					Close();
					if (gatewaysn != null) {
						gatewaysn = gatewaysn.toUpperCase();
						// In login type 1 only the gateway already bound to the account may be
						// configured; any other id only shows a toast.
						if (logintype == 1) {
							if (gatewaysn.equals(gwlogingatewaysn)) {
								AppToast.dialogcenter(New_Configuregateway_SecondStep.this,"安盒参数获取成功");
								UIHelper.showConfigthirdpage(
										New_Configuregateway_SecondStep.this,
										gatewaysn, who);
							} else {
								AppToast.dialogcenter(New_Configuregateway_SecondStep.this,"安盒登陆方式无法配置其他安盒设备");
							}
						} else {
							AppToast.dialogcenter(New_Configuregateway_SecondStep.this,"安盒参数获取成功");
							UIHelper.showConfigthirdpage(
									New_Configuregateway_SecondStep.this,
									gatewaysn, who);
						}
					} else {
						AppToast.dialogcenter(New_Configuregateway_SecondStep.this,"获取安盒参数长度异常");
					}
					return;
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Returning from the alarm list clears the alarm-handled flag.
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			AppContext.isdonearminfo = 0;
			break;
		case UIHelper.THIRDSTEP_REQUESTCODE:
			// A cancel from the third step keeps this screen open; any other result passes 1 back
			// and closes it too, so the whole flow unwinds.
			if (resultCode == RESULT_CANCELED) {
				// 取消，回到原来的界面即可！
				System.out.println("%%%%%%%%%%%%%%%");
			} else {
				// 子类返回，那么我应该也返回
				setResult(1, intent);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 设置自己的显示界面，保证自己的界面一直处于活动状态
		AppContext.whichActivity = CurrentActivity.Secondstep;
		// 从子类回来的，显示报警信息
		if (who != 0) {
			// Refreshes the alarm icon state after coming back from a child screen.
			AppContext.fromsubinterface(alarmimg);
		}
	}

	/**
	 * Progress above 0 is taken to mean a run is active, so Close and its lock release run only
	 * then.
	 */
	public void closesdk() {
		if (progress != null && progress.getProgress() > 0) {
			Close();
		}
	}

	public void disdialog() {
		if (myDialog != null) {
			if (myDialog.isShowing()) {
				myDialog.dismiss();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Stops any run and closes the dialog, so neither the lock nor a window outlives the activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		closesdk();
		disdialog();
	}

	// 重写接收信号，接收广播信号量处理类,必须在此类中重写，这样在本类中定义的handler才能被回调
	@Override
	public void receiverHandler(Intent intent) {
		// 该Activity是否处于活动状态，不活跃的界面不用处理数据(主要原因是子类通过广播发送回来的)
		if (AppContext.whichActivity == CurrentActivity.Secondstep) {
			// Only the screen recorded as current handles broadcasts; each of the four alarm
			// signals below posts message 8888.
			int keyvalue = intent.getExtras().getInt
					("signal");
			// 以下信号均触发报警信息的实时更新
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
			}
		}
	}

	// 重写抽象类
	@Override
	public void startsendData() {

	}

	/**
	 * Sends the raw reply to mhandler as a message whose bundle holds it under the key "data".
	 */
	void callback(byte[] recv_data) {
		Message msg = new Message();
		msg.what = 0;
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", recv_data);
		msg.setData(bundle);
		mhandler.sendMessage(msg);
	}

	/**
	 * Decodes the same six bytes as recv, but as a colon-separated id such as "AA:BB:CC:DD:EE:FF"
	 * of 17 characters, then stops both AirKiss and the SDK.
	 */
	void handleRecData(byte[] recv_data) {
		int len = recv_data.length;
		if (len == 42) {
			/*
			 * MAC格式are:01:23:45:67:89:ab 自动转换成如上的格式
			 */
			String StrHead = "";
			for (int j = 36; j < 42; j++) {
				int temp;
				if (recv_data[j] < 0) {
					temp = recv_data[j] + 256;
				} else {
					temp = recv_data[j];
				}
				String strtemp = convertDecimalToHex(temp) + "";
				if (strtemp.length() == 1) {
					strtemp = "0" + strtemp;
				}
				StrHead = StrHead + strtemp;
				// A colon follows every byte except the last, at index 41.
				if (j != 41) {
					StrHead = StrHead + ":";
				}
			}
			newgatewaysn = StrHead;
			newClose();
			Close();
			// Goes to the third page only if recv has not already set gatewaysn during this run,
			// so one reply opens the third page once.
			if (gatewaysn == null) {
				if (newgatewaysn != null) {
					newgatewaysn = newgatewaysn.toUpperCase();
					if (logintype == 1) {
						if (newgatewaysn.equals(gwlogingatewaysn)) {
							AppToast.dialogcenter(New_Configuregateway_SecondStep.this,"安盒参数获取成功");
							UIHelper.showConfigthirdpage(
									New_Configuregateway_SecondStep.this,
									newgatewaysn, who);
						} else {
							AppToast.dialogcenter(New_Configuregateway_SecondStep.this,"安盒登陆方式无法配置其他安盒设备");
						}
					} else {
						AppToast.dialogcenter(New_Configuregateway_SecondStep.this,"安盒参数获取成功");
						UIHelper.showConfigthirdpage(
								New_Configuregateway_SecondStep.this,
								newgatewaysn, who);
					}
				} else {
					AppToast.dialogcenter(New_Configuregateway_SecondStep.this,"获取安盒参数长度异常");
				}
			}
			return;
		}
	}

}
