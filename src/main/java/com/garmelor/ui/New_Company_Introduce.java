/*
 * Shows a fixed introduction text together with a bottom navigation bar and the shared alarm icon.
 * initWidget binds the views and fills the text view from a string resource converted by
 * StringHelper.ToDBC; onCreate then wires the bar, where three entries open other screens through
 * UIHelper while the fourth entry and button1 do nothing. The back key sends the whole task to the
 * background instead of finishing. Alarm broadcasts arriving while this screen is current post
 * 8888, which lights the icon and plays a sound.
 */
package com.garmelor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.garmelor.tools.StringHelper;
import com.zenrario.garmelor.R;

public class New_Company_Introduce extends BaseClassOfActivities {

	private Button button1;
	private RelativeLayout bottomdevice_layout, bottomsecurity_layout,
			bottomhelpful_layout, bottomusercenter_layout;
	private TextView tx;
	private ImageView alarmimg;
	/**
	 * Handles only message 8888; any other what value is ignored.
	 */
	private Handler mhandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_company_introduce);
		AppContext.whichActivity = CurrentActivity.CompanyIntroduce;

		initWidget();

		// Bound to the main looper, so the view calls in handleMessage run on the UI thread even
		// when the message comes from elsewhere.
		mhandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 8888) {
					// haswarminfo stays 1 until the alarm icon is tapped.
					AppContext.haswarminfo = 1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
				}
			}
		};

		bottomsecurity_layout.setOnClickListener(new OnClickListener() {

			// 安防主界面
			@Override
			public void onClick(View v) {
				UIHelper.showSecurityMain(New_Company_Introduce.this);
			}
		});

		bottomdevice_layout.setOnClickListener(new OnClickListener() {

			// 家电控制界面
			@Override
			public void onClick(View v) {
				UIHelper.showDeviceMgr(New_Company_Introduce.this);
			}
		});

		bottomusercenter_layout.setOnClickListener(new OnClickListener() {

			// 个人中心界面
			@Override
			public void onClick(View v) {
				UIHelper.showUserCenter(New_Company_Introduce.this);
			}

		});

		// Tapping this entry has no effect.
		bottomhelpful_layout.setOnClickListener(new OnClickListener() {

			// 有用、好玩界面
			@Override
			public void onClick(View v) {

			}
		});

		alarmimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the pending-alarm flag and hides the icon before the alarm list opens.
				AppContext.haswarminfo = 0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_Company_Introduce.this);
			}
		});

		button1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

	}

	public void initWidget() {
		bottomsecurity_layout = (RelativeLayout) findViewById(R.id.bottomsecurity_layout);
		bottomdevice_layout = (RelativeLayout) findViewById(R.id.bottomdevice_layout);
		bottomusercenter_layout = (RelativeLayout) findViewById(R.id.bottomusercenter_layout);
		bottomhelpful_layout = (RelativeLayout) findViewById(R.id.bottomhelpful_layout);
		alarmimg = (ImageView) findViewById(R.id.alarmimg);

		tx = (TextView) findViewById(R.id.introduce_content);
		button1 = (Button) findViewById(R.id.button1);

		// The resource text goes through StringHelper.ToDBC before it is displayed.
		String Introduce = this.getResources().getString(R.string.xidianyizhou);
		tx.setText(StringHelper.ToDBC(Introduce));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// moveTaskToBack keeps this activity alive with its task in the background, so the
			// back key never closes this screen.
			moveTaskToBack(true);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			// Returning from the alarm list resets the shared isdonearminfo flag to 0.
			AppContext.isdonearminfo = 0;
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reclaimed on each resume because other screens overwrite whichActivity; receiverHandler
		// only acts while it names this screen.
		AppContext.whichActivity = CurrentActivity.CompanyIntroduce;
		AppContext.fromsubinterface(alarmimg);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void startsendData() {

	}

	@Override
	public void receiverHandler(Intent intent) {
		if (AppContext.whichActivity == CurrentActivity.CompanyIntroduce) {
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
			// This case has no break and falls through to default, which only breaks, so its
			// effect matches the other three.
			case OperationType.GATEWAYOFFLINEARM:
				AppContext.setmessage(mhandler, 8888);
			default:
				break;
			}
		}
	}
}
