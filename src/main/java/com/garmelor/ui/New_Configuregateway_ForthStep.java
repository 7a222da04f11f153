/*
 * Last screen of the gateway setup flow. It shows the values passed in the "configure" string
 * array and closes with result 1 however the user leaves. The back layout, the confirm button and
 * the back key all call skiptoMainActivity, which sets that result and finishes. Alarm handling
 * matches the first step: broadcasts gated by AppContext.whichActivity become message 8888, and
 * the icon and sound are used only when who is nonzero.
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
import android.widget.TextView;

import com.garmelor.app.AppContext;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.CurrentActivity;
import com.zenrario.garmelor.R;

/**
 * 配置安盒第四步
 */
public class New_Configuregateway_ForthStep extends BaseClassOfActivities{
	private RelativeLayout forthpage_reback_layout;
	private TextView gwname_tx,gwserial_tx,jinji_tx,wuye1_tx,wuye2_tx,address_tx;
	private Button comfirm_bt;
	private Intent intent;
	private ImageView alarmimg;
	private int who = 0;
	private Handler mhandler;
	/**
	 * Needs at least nine entries, because indices 0 to 4 fill separate fields and 5 to 8 are
	 * joined into the address line; a shorter array throws ArrayIndexOutOfBoundsException in
	 * initWidget.
	 */
	private String[] configure;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_configuregateway_forthstep);
		AppContext.whichActivity = CurrentActivity.Forthstep;
		intent = getIntent();
		Bundle bundle=intent.getExtras();
		who = bundle.getInt("who");
		// Both extras are read before initWidget, which uses configure and who.
		configure = bundle.getStringArray("configure");
		initWidget();
		super.onCreate(savedInstanceState);
		
		mhandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				// The alarm is recorded in the shared haswarminfo flag, so other screens can
				// restore the icon later.
				case 8888:{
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
		forthpage_reback_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				skiptoMainActivity();
			}
		});
		comfirm_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				skiptoMainActivity();
			}
		});
		alarmimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AppContext.haswarminfo = 0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_Configuregateway_ForthStep.this);
			}
		});
	}
	public void initWidget() {
		forthpage_reback_layout = (RelativeLayout) findViewById(R.id.forthpage_reback_layout);
		gwname_tx = (TextView) findViewById(R.id.gwname_tx);
		gwserial_tx = (TextView) findViewById(R.id.gwserial_tx);
		jinji_tx = (TextView) findViewById(R.id.jinji_tx);
		wuye1_tx = (TextView) findViewById(R.id.wuye1_tx);
		wuye2_tx = (TextView) findViewById(R.id.wuye2_tx);
		address_tx = (TextView) findViewById(R.id.address_tx);
		comfirm_bt = (Button) findViewById(R.id.comfirm_bt);
		alarmimg = (ImageView) findViewById(R.id.alarmimg);
		
		gwname_tx.setText(configure[0]);
		gwserial_tx.setText(configure[1]);
		jinji_tx.setText(configure[2]);
		wuye1_tx.setText(configure[3]);
		wuye2_tx.setText(configure[4]);
		// Plain concatenation with no separator: parts "A", "B", "C" and "D" show as "ABCD".
		address_tx.setText(configure[5]+configure[6]+configure[7]+configure[8]);
		if (who != 0) {
			if (AppContext.haswarminfo == 1) {
				AppContext.setalarmvisible(alarmimg);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the default back handling does not finish the
		// activity a second time.
		if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
			skiptoMainActivity();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Every exit returns result 1, even the back key, so leaving this screen is never reported as
	 * cancelled.
	 */
	public void skiptoMainActivity() {
			setResult(1, intent);
			finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			// Only the alarm-list result is handled; it resets AppContext.isdonearminfo after that
			// list closes.
			AppContext.isdonearminfo = 0;
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Resets the shared marker on return, because other screens overwrite it while they are in
		// front.
		AppContext.whichActivity = CurrentActivity.Forthstep;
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
		// Only when this screen holds the marker do the four alarm signals become message 8888;
		// any other signal is ignored.
		if (AppContext.whichActivity == CurrentActivity.Forthstep) {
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
