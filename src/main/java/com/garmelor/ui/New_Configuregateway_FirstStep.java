/*
 * First screen of the gateway setup flow. It checks the network before opening step two and sends
 * the back button, the back key and step two's result to one of two exits. The "who" extra picks
 * the exit: 0 opens New_Security_Main and finishes, while any other value returns a result code to
 * the caller. Alarm broadcasts arrive in receiverHandler, which turns them into message 8888 on a
 * main-thread handler, and the alarm icon and sound are used only when who is nonzero. The static
 * AppContext.whichActivity marker decides whether this screen reacts to broadcasts at all.
 */
package com.garmelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmelor.app.AppContext;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.CurrentActivity;
import com.zenrario.garmelor.R;

/**
 * 配置安盒第一步
 */
public class New_Configuregateway_FirstStep extends BaseClassOfActivities {
	private RelativeLayout configuregw_first_reback_layout;
	private Button startconfig_bt;
	private int who = 0;
	private Intent intent;
	private AppNetInfo appnetinfo;
	private ImageView alarmimg;
	private Handler mhandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_configuregateway_firststep);
		AppContext.whichActivity = CurrentActivity.Firststep;
		intent = getIntent();
		// Must be read before initWidget, which checks who to decide whether to restore the alarm
		// icon; a launch intent without extras throws here.
		who = intent.getExtras().getInt("who");
		initWidget();
		super.onCreate(savedInstanceState);
		
		
		
		// Bound to the main looper so the icon and sound are changed on the UI thread when
		// receiverHandler sends message 8888 through AppContext.setmessage.
		mhandler = new Handler(Looper.getMainLooper()){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 8888:{
					// With who == 0 the message is ignored, so alarm broadcasts have no visible
					// effect on this screen.
					if(who!=0){
						AppContext.haswarminfo = 1;
						AppContext.setalarmvisible(alarmimg);
						AppContext.playmusic(getApplicationContext());
					}
				}
				break;
				}
			}
			
		};
		
		startconfig_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {		
				// Only a network type of exactly 3 opens step two, passing who along; any other
				// value keeps the user here with a toast asking for Wi-Fi.
				if (appnetinfo.getNetworkType(New_Configuregateway_FirstStep.this) == 3) {
					UIHelper.showConfigsecondpage(New_Configuregateway_FirstStep.this, who);
				} else {
					AppToast.dialogcenter(New_Configuregateway_FirstStep.this,"请在WIFI环境下进行安盒配置");
				}
			}
		});
		configuregw_first_reback_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (who == 0) {
					Intent mintent = new Intent(New_Configuregateway_FirstStep.this,New_Security_Main.class);
					New_Configuregateway_FirstStep.this.startActivity(mintent);
					finish();
				}
				else
				{
					// Result 0 tells the caller that setup was not completed.
					setResult(0,intent);
					finish();
				}
			}
		});
		
		alarmimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppContext.haswarminfo = 0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_Configuregateway_FirstStep.this);
			}
		});
	}
	public void initWidget() {
		startconfig_bt = (Button) findViewById(R.id.startconfig_bt);
		configuregw_first_reback_layout = (RelativeLayout) findViewById(R.id.configuregw_first_reback_layout);
		alarmimg = (ImageView) findViewById(R.id.alarmimg);
		appnetinfo = new AppNetInfo();
		
		// Shows the icon again if another screen already recorded an unread alarm in
		// AppContext.haswarminfo.
		if(who != 0)
		{
			if(AppContext.haswarminfo == 1)
			{
				AppContext.setalarmvisible(alarmimg);
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			AppContext.isdonearminfo = 0;
			break;
		// Result 1 from step two means success: a nonzero who passes 1 up to the caller, and who 0
		// opens New_Security_Main. Any other result code is reported as 0, and this screen closes
		// in every case.
		case UIHelper.SECONDSTEP_REQUESTCODE:
			if (resultCode == 1) {
				if (who != 0) {
					setResult(1, intent);
					finish();
				} else {
					Intent mintent = new Intent(New_Configuregateway_FirstStep.this, New_Security_Main.class);
					New_Configuregateway_FirstStep.this.startActivity(mintent);
					finish();
				}
			} else {
				setResult(0, intent);
				finish();
			}
			break;
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same two exits as the back layout; returning true stops the
		// default back handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (who == 0) {
				Intent mintent = new Intent(New_Configuregateway_FirstStep.this,New_Security_Main.class);
				New_Configuregateway_FirstStep.this.startActivity(mintent);
				finish();
			} else {
				setResult(0, intent);
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reclaims the shared marker after coming back from another screen, so receiverHandler
		// here accepts broadcasts again.
		AppContext.whichActivity = CurrentActivity.Firststep;
		if(who!=0)
			AppContext.fromsubinterface(alarmimg);
	}
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	@Override
	public void startsendData() {
		
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	public void receiverHandler(Intent intent) {
		// Ignores broadcasts unless this screen set the marker last. All four alarm signals become
		// the same message 8888, and any other signal is dropped.
		if (AppContext.whichActivity == CurrentActivity.Firststep) {
			int keyvalue = intent.getExtras().getInt("signal");
			switch (keyvalue) {
			case OperationType.ARMINFOTIP:
				AppContext.setmessage(mhandler, 8888);
				break;
			case OperationType.POWERLOWARMING:
				AppContext.setmessage(mhandler, 8888);
				break;
			case OperationType.GATEWAYOFFLINEARM:
				AppContext.setmessage(mhandler, 8888);
				break;
			case OperationType.TERMINALOFFLINEARM:
				AppContext.setmessage(mhandler, 8888);
				break;
			}
		}
	}
}
