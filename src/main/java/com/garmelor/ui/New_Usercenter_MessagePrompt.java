/*
 * Settings screen for alarm alerts: it reads the voice and vibration flags and the chosen ringtone
 * position from the SharedPreferences that AppConfig provides, shows each flag as an on or off
 * switch image, and writes the opposite value back when a switch is tapped. Each toggle reads the
 * stored flag again instead of trusting the cached field, then commits through one editor kept for
 * the activity's life. The ringtone row opens the system sound list, and a result code of 1 with a
 * "selected" position updates the shown name. Alarm broadcasts go through receiverHandler to the
 * main-looper handler, which shows the alarm icon and plays a tone.
 */
package com.garmelor.ui;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.app.AppConfig;
import com.garmelor.app.AppContext;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.CurrentActivity;
import com.zenrario.garmelor.R;

/****************************************************************************************************
 * 功能概要：1- 点击返回按钮，退回到我的界面。<br>
 * 2- 点击"警报音"控制开关图片，切换声音打开和声音关闭的状态。<br>
 * 3- 点击"震动"控制开关图片，切换震动打开和震动关闭的状态。<br>
 * 4- 点击"铃声选择"布局，进入铃声选择工作界面。
 *****************************************************************************************************/
public class New_Usercenter_MessagePrompt extends BaseClassOfActivities {

	// 点击返回回到我的界面
	private RelativeLayout messageprompt_reback_layout;

	// 声音开关
	private ImageView voice_switch;

	// 震动开关
	private ImageView shake_switch;

	// 选择铃声
	private RelativeLayout selectsound_layout;

	// 获取当前选中的铃声
	private TextView select_tx;

	// 存储控制声音信息
	private SharedPreferences app_preference;
	/**
	 * AppConfig supplies the preference keys, the flag readers and the ringtone names; the editor
	 * is created once in initwidget and reused for every commit.
	 */
	private AppConfig appconfig;
	private Editor editor;

	/**
	 * 1 means on and any other value means off; filled by getflag and read again on each tap.
	 */
	private int voice_flag;
	private int shake_flag;
	/**
	 * Stored index of the ringtone, turned into the shown name through getsoundname.
	 */
	private int selectedsound;
	private Vibrator vibrator;
	private Intent intent;
	private ImageView alarmimg;
	private Handler mhandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_usercenter_messageprompt);
		// Marks this screen as current so that receiverHandler accepts alarm broadcasts.
		AppContext.whichActivity=CurrentActivity.Messagepromt;
		intent=getIntent();
		// 初始化
		initwidget();
		// Message 8888 records a pending alarm, shows the alarm icon and plays a tone on the main
		// thread.
		mhandler = new Handler(getMainLooper()) {  
			public void handleMessage(Message msg) {   
				switch (msg.what) {   
				case 8888:
					AppContext.haswarminfo=1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;  
				}   
			}  
		};
		// 点击返回回到我的界面
		messageprompt_reback_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResult(0,intent);
				finish();
			}
		});

		// 控制声音开关的状态
		voice_switch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the stored value, not the field: stored 1 writes 0 and shows switch_off,
				// and any other value writes 1 and shows switch_on.
				voice_flag = appconfig.getvoiceflag(app_preference);
				// 为打开状态，则进行关闭操作，并修改首选项为关闭
				if (voice_flag == 1) {
					editor.putInt(appconfig.getvoicekey(), 0);
					voice_switch.setBackgroundResource(R.drawable.switch_off);
				}
				// 为关闭状态则进行打开操作，并修改首选项为开启
				else {
					editor.putInt(appconfig.getvoicekey(), 1);
					voice_switch.setBackgroundResource(R.drawable.switch_on);
				}
				// Commits right away, so the next getvoiceflag read on a tap sees the new value.
				editor.commit();
			}
		});

		// 控制震动开关的状态
		shake_switch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shake_flag = appconfig.getshakeflag(app_preference);
				// 为打开状态，则进行关闭操作，并修改首选项为关闭
				if (shake_flag == 1) {
					editor.putInt(appconfig.getshakekey(), 0);
					shake_switch.setBackgroundResource(R.drawable.switch_off);
				}
				// 为关闭状态则进行打开操作，并修改首选项为开启
				else {
					editor.putInt(appconfig.getshakekey(), 1);
					shake_switch.setBackgroundResource(R.drawable.switch_on);
					// A 500 ms pulse is given as feedback only when vibration is turned on.
					vibrator.vibrate(500);
				}
				editor.commit();
			}
		});

		// 选择铃声
		selectsound_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chosen sound comes back in onActivityResult under SOUNDLIST_REQUEST_CODE.
				UIHelper.showSysSoundList(New_Usercenter_MessagePrompt.this);
			}
		});
		alarmimg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AppContext.haswarminfo=0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_Usercenter_MessagePrompt.this);
			}
		});
	}

	/****************************************************************************************************
	 * 功能概要：初始化控件
	 *****************************************************************************************************/
	public void initwidget() {
		messageprompt_reback_layout = (RelativeLayout) findViewById(R.id.messageprompt_reback_layout);
		voice_switch = (ImageView) findViewById(R.id.voice_switch);
		shake_switch = (ImageView) findViewById(R.id.shake_switch);
		selectsound_layout = (RelativeLayout) findViewById(R.id.selectsound_layout);
		select_tx = (TextView) findViewById(R.id.select_tx);
		alarmimg=(ImageView)findViewById(R.id.alarmimg);

		// Set up here, before onCreate attaches the click listeners, because each listener uses
		// appconfig, app_preference and editor.
		appconfig = new AppConfig();
		app_preference = appconfig.getSharedPreferences(this);
		editor = app_preference.edit();

		// 获取我的选择铃声
		selectedsound = appconfig.getselectsoundposition(app_preference);
		select_tx.setText(appconfig.getsoundname(selectedsound));

		// Fills voice_flag and shake_flag before the switch images are chosen below.
		getflag();

		// 显示声音开关图片
		if (voice_flag == 1) {
			voice_switch.setBackgroundResource(R.drawable.switch_on);
		} else {
			voice_switch.setBackgroundResource(R.drawable.switch_off);
		}
		// 显示震动开关图片
		if (shake_flag == 1) {
			shake_switch.setBackgroundResource(R.drawable.switch_on);
		} else {
			shake_switch.setBackgroundResource(R.drawable.switch_off);
		}

		// Only the vibration toggle uses this service.
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
	}

	/****************************************************************************************************
	 * 功能概要：获得声音和震动的状态
	 *****************************************************************************************************/
	public void getflag() {
		voice_flag = appconfig.getvoiceflag(app_preference);
		shake_flag = appconfig.getshakeflag(app_preference);
	}
	/** 接收物理按键值反馈 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean re=false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The back key ends the screen the same way as the back area.
			setResult(0,intent);
			finish();
			return true;
		} else {
			re= super.onKeyDown(keyCode, event);
		}
		return re;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case UIHelper.SOUNDLIST_REQUEST_CODE: {
			// Only result code 1 changes the label; the position defaults to 0 if the extra is
			// missing.
			if (resultCode == 1) {
				int selectPosition = data.getIntExtra("selected", 0);
				String selectString = appconfig.getsoundname(selectPosition);
				select_tx.setText(selectString);
			}
			break;
		}
		// Return from the alarm list opened by the icon tap.
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			AppContext.isdonearminfo=0;
			break;
		}
	}

	/** onResume方法需要在子类中进行覆盖 */
	@Override
	protected void onResume() {
		super.onResume();
		// Claims the screen again on return, since another screen may have changed whichActivity,
		// then refreshes the alarm icon.
		AppContext.whichActivity=CurrentActivity.Messagepromt;
		AppContext.fromsubinterface(alarmimg);
	}

	/** onPause方法需要在子类中进行覆盖 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/** 执行onDestroy方法 */
	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void receiverHandler(Intent intent) {
	// Broadcasts are ignored unless this screen is current.
	if(AppContext.whichActivity==CurrentActivity.Messagepromt){
		int type=intent.getExtras().getInt("signal");
		// All four alarm types lead to the same message, 8888.
		switch (type) {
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

	/**
	 * Nothing is sent from this screen.
	 */
	@Override
	public void startsendData() {
		
	}

}
