/*
 * Runs the change-password screen for a logged-in user. The submit tap checks the three fields,
 * puts the old and new password in a map, and serialises it with ToSendData. It sends the message
 * through mBinder only when the network is up and the connection status is 3, and a Timer posts
 * 9999 after AppContext.dialogtimeout. The reply reaches receiverHandler as UPDATEPASS, and a
 * Refeshui worker thread parses it, posting 1 or 2. The main-looper handler then cancels the
 * timer, closes the progress dialog and shows a toast. Alarm signals post 8888 instead.
 */
package com.garmelor.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmelor.app.AppConfig;
import com.garmelor.app.AppContext;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppPackData;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.FastClickUtils;
import com.garmelor.tools.StringHelper;
import com.garmelor.tools.ToSendData;
import com.zenrario.garmelor.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class New_Usercenter_UpdatePassword extends BaseClassOfActivities {
	private EditText oldpass_et;
	private EditText newpass_et;
	private EditText subnewpass_et;
	private Button subupdatepass_bt;
	private RelativeLayout updatepass_reback_layout;
	private ImageView alarmimg;

	private String oldpass;
	private String newpass;
	private String subnewpass;

	/**
	 * Written by the Refeshui thread from element 1 of the reply array, then read on the main
	 * thread by handler case 2.
	 */
	private String failure;
	private Intent intent;
	/**
	 * Reply timeout; it is null unless a send is pending. distimer clears it on success, failure,
	 * timeout and destroy.
	 */
	private Timer mTimer;
	private SharedPreferences.Editor editor;
	private SharedPreferences app_preference;
	private Handler mhandler;
	private AppConfig appconfig;
	private AppNetInfo appnetinfo;
	private AppLoadDataDialog apploaddialog;
	/**
	 * Raw reply bytes stored by receiverHandler just before a Refeshui thread is started to parse
	 * them.
	 */
	private byte[] innerdata;
	private Dialog updatepassDialog;
	private Map<String, Object> updatepsinfo;
	private byte[] updatepsmsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_usercenter_updatepassword);
		AppContext.whichActivity = CurrentActivity.Updatepass;
		intent = getIntent();
		initWidget();
		// Bound to the main looper so messages posted from the Refeshui thread and the Timer
		// thread run their UI work on the main thread.
		mhandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The timer is cancelled first so it cannot post 9999 later and show a timeout
					// toast after a success.
					distimer();
					updatepassDialog.dismiss();
					AppToast.dialogcenter(
							New_Usercenter_UpdatePassword.this,"修改成功");
					setResult(0, intent);
					finish();
					break;
				case 2:
					distimer();
					updatepassDialog.dismiss();
					AppToast.dialogcenter(
							New_Usercenter_UpdatePassword.this, failure);
					break;
				case 9999:
					distimer();
					// The isShowing check keeps a timeout that races a reply that has already been
					// handled from showing a second toast.
					if (null != updatepassDialog && updatepassDialog.isShowing()) {
						updatepassDialog.dismiss();
						AppToast.dialogcenter(
								New_Usercenter_UpdatePassword.this,
								AppToastContent.timeoutfailure);
					}
					break;
				case 8888:
					// Sets the shared alarm flag, shows the alarm icon and plays a sound; posted
					// for any of the four alarm signals in receiverHandler.
					AppContext.haswarminfo = 1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;
				}
			}

		};

		subupdatepass_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isFastClick filters out repeated taps so one press does not send twice.
				if (!FastClickUtils.isFastClick()) {
					// The dialog is shown before validation, so every branch that stops early must
					// dismiss it itself.
					updatepassDialog.show();
					oldpass = oldpass_et.getText().toString();
					newpass = newpass_et.getText().toString();
					subnewpass = subnewpass_et.getText().toString();
					// Checks run in order (old empty, new empty, new fails isPassword,
					// confirmation differs); only the first failing field is cleared and focused.
					if (StringHelper.isEmpty(oldpass)) {
						oldpass_et.setText(null);
						oldpass_et.requestFocus();
						AppToast.dialogcenter(
								New_Usercenter_UpdatePassword.this, "请输入旧密码");
						updatepassDialog.dismiss();
					} else if (StringHelper.isEmpty(newpass)) {
						newpass_et.setText(null);
						newpass_et.requestFocus();
						AppToast.dialogcenter(
								New_Usercenter_UpdatePassword.this, "请输入新密码");
						updatepassDialog.dismiss();
					} else if (!StringHelper.isPassword(newpass)) {
						newpass_et.setText(null);
						newpass_et.requestFocus();
						AppToast.dialogcenter(
								New_Usercenter_UpdatePassword.this,
								"请输入6-20位非中文字符密码");
						updatepassDialog.dismiss();
					} else if (!StringHelper.isSame(newpass, subnewpass)) {
						updatepassDialog.dismiss();
						subnewpass_et.setText(null);
						subnewpass_et.requestFocus();
						AppToast.dialogcenter(
								New_Usercenter_UpdatePassword.this, "两次输入的密码不一致");
					} else {
						// The request map is rebuilt from the fields just read, so the last edits
						// are what gets sent.
						setmappwifn();
						if (!appnetinfo.isNetworkAvailable(New_Usercenter_UpdatePassword.this)) {
							updatepassDialog.dismiss();
							AppToast.dialogcenter(
									New_Usercenter_UpdatePassword.this,
									AppToastContent.neterror);
						} else if (mBinder.getConnectStatus() == 3) {
							try {
								updatepsmsg = ToSendData
										.msgupdatepass(updatepsinfo);
							} catch (IOException e) {

								e.printStackTrace();
							}
							// A timer is created only when none is pending, so a resubmit before a
							// reply keeps the first deadline rather than extending it.
							if (mTimer == null) {//如果Timer为空
								mTimer = new Timer();//新建一个Timer
								mTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										AppContext.setmessage(mhandler,9999);
									}

								}, AppContext.dialogtimeout); // 超时无响应自动退出对话框
							}
							// Sent after the timer is armed, so a reply or timeout always finds a
							// timer for distimer to cancel.
							mBinder.senddata(updatepsmsg, 0, updatepsmsg.length);

						} else {
							updatepassDialog.dismiss();
							AppToast.dialogcenter(
									New_Usercenter_UpdatePassword.this,
									AppToastContent.serviceerror);
						}

					}
				}
			}
		});
		updatepass_reback_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns result code 0, the same code as a successful change, so the caller
				// cannot tell the two apart by code.
				setResult(0, intent);
				finish();
			}
		});
		alarmimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppContext.haswarminfo = 0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_Usercenter_UpdatePassword.this);
			}
		});

	}

	/**
	 * Must run before the listeners in onCreate are set, because they use these fields; the
	 * progress dialog is built once here and reused for every submit.
	 */
	public void initWidget() {
		oldpass_et = (EditText) findViewById(R.id.oldpass_et);
		newpass_et = (EditText) findViewById(R.id.newpass_et);
		subnewpass_et = (EditText) findViewById(R.id.subnewpass_et);
		subupdatepass_bt = (Button) findViewById(R.id.subupdatepass_bt);
		updatepass_reback_layout = (RelativeLayout) findViewById(R.id.updatepass_reback_layout);
		alarmimg = (ImageView) findViewById(R.id.alarmimg);
		appnetinfo = new AppNetInfo();
		apploaddialog = new AppLoadDataDialog();
		updatepassDialog = apploaddialog.showMyDialog(this, "正在修改...");
		appconfig = new AppConfig();
		app_preference = appconfig.getSharedPreferences(this);
		editor = app_preference.edit();
	}

	/**
	 * Only oldpassword and newpassword go into the map; the confirmation field is checked locally
	 * and never sent.
	 */
	public void setmappwifn() {
		updatepsinfo = new HashMap<String, Object>();
		updatepsinfo.put("oldpassword", oldpass);
		updatepsinfo.put("newpassword", newpass);
	}

	@Override
	public void startsendData() {

	}
    public void disdialog(){
    	// Null- and isShowing-guarded so it is harmless whether or not a submit is in progress.
    	if(null!=updatepassDialog&&updatepassDialog.isShowing()){
    		updatepassDialog.dismiss();
    	}
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key-down finishes with result 0, like the back layout; other keys go to the
		// superclass.
		boolean isfinished = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			setResult(0, intent);
			finish();
			isfinished = true;
		} else {
			isfinished = super.onKeyDown(keyCode, event);
		}
		return isfinished;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			// Clears the alarm-handled flag once the alarm list opened from alarmimg returns.
			AppContext.isdonearminfo = 0;
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restored on every resume because receiverHandler ignores signals unless whichActivity is
		// Updatepass, and another screen may have changed it.
		AppContext.whichActivity = CurrentActivity.Updatepass;
		AppContext.fromsubinterface(alarmimg);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
    /**
     * Idempotent: nulling mTimer lets the next submit schedule a fresh timer.
     */
    public void distimer(){
    	if (mTimer != null) {//Timer不为空
			mTimer.cancel();// 则终止Timer
			mTimer = null;// 并让Timer空
		}
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer and closing the dialog here keeps neither from outliving the
		// activity.
		distimer();
		disdialog();
	}

	@Override
	public void receiverHandler(Intent intent) {
		// Broadcast signals are acted on only while this screen is marked current.
		if(AppContext.whichActivity == CurrentActivity.Updatepass){
		Bundle bundle = intent.getExtras();
		int keyvalue = bundle.getInt("signal");
		switch (keyvalue) {
		case OperationType.UPDATEPASS:
			innerdata = bundle.getByteArray("MsgPack");
			// Parsing and the preference write run on a worker thread; results come back only
			// through mhandler.
			Refeshui refeshui = new Refeshui();
			refeshui.start();
			break;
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
	 * Reads innerdata, newpass and editor from the activity and reports back only through mhandler
	 * messages 1 and 2.
	 */
	public class Refeshui extends Thread {
		@Override
		public void run() {
			// Decoded with the platform default charset.
			String json = new String(innerdata);
			JSONArray connectjsonArr;
			try {
				connectjsonArr = new JSONArray(json);
				int code = AppPackData.unpackCode(connectjsonArr);
				// Code 0 means success; any other code takes the failure text from array index 1.
				if (code == 0) {
					// The new password is saved and committed before message 1 is posted, so the
					// screen closes only after the stored value is updated.
					appconfig.setpsss(editor, newpass);
					editor.commit();
					AppContext.setmessage(mhandler, 1);
				} else {
					failure = connectjsonArr.getString(1);
					AppContext.setmessage(mhandler, 2);
				}
			} catch (JSONException e) {
				// On a parse error no message is posted, so the dialog stays open until the timer
				// posts 9999.
				e.printStackTrace();
			}
		}
	}

}
