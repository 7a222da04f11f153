/*
 * Shows one terminal's details, passed in through the launching intent's extras, and lets the user
 * rename it. Saving checks the name and packs gateway serial, terminal serial, type and new name
 * into a message sent through mBinder, then starts a one-shot timeout timer. The reply arrives in
 * receiverHandler as an UPDATETERMINALINFO signal, is parsed on an AnalyzeUpterInfo thread, and is
 * posted to mhandler as 1 (success) or 2 (failure), while the timer posts 9999. Success returns
 * the new name with result code 1, back returns result 0, and alarm signals post 8888 to raise the
 * alarm icon.
 */
package com.garmelor.ui;

import android.app.Dialog;
import android.content.Intent;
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
import android.widget.TextView;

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

public class New_DeviceMgr_TerminalDetail extends BaseClassOfActivities{
	private String gatewaysn,termsn,termname;
	private RelativeLayout terminaldetail_reback_layout; 
	private Intent intent;
	private int termtype = 0;
	private EditText terminalname_et;
	private TextView terminalserialno_et,terminaltype_et;
	private AppNetInfo appnetinfo;
	private AppLoadDataDialog apploaddialog;
	private Handler mhandler;
	private Dialog upterinfoDialog;
	private Timer upterinfoDialogmTimer;
	private Map<String,Object> upterinfomap;
	/**
	 * Raw reply bytes copied from the broadcast by receiverHandler and read later by the
	 * AnalyzeUpterInfo thread.
	 */
	private byte[] innerdata;
	/**
	 * failure is set by the worker thread from element 1 of the reply array and shown by case 2;
	 * upTerName is captured at save time and handed back to the caller on success.
	 */
	private String failure,upTerName;
	private Button save_bt;
	private ImageView alarmimg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_devicemgr_terminaldetail);
		// receiverHandler only handles broadcasts while this value names this screen, so it is set
		// here and again in onResume.
		AppContext.whichActivity=CurrentActivity.Terminaldetail;
		intent = getIntent();
		// getExtras returns null when the intent carries no extras, so the reads below require the
		// caller to supply them.
		Bundle bundle = intent.getExtras();
		gatewaysn = bundle.getString("gatewaysn");
		termsn = bundle.getString("termsn");
		termname = bundle.getString("termname");
		termtype = bundle.getInt("termtype");
		initWidget();
		super.onCreate(savedInstanceState);

		/**处理修改结果、超时和报警的handler**/
		mhandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				//修改正确
				case 1:
					// Cancelling the timer first stops a pending 9999 from firing after the reply
					// has been handled.
					distimer();
					AppToast.dialogcenter(New_DeviceMgr_TerminalDetail.this, "修改成功");
					upterinfoDialog.dismiss();
					Bundle bundle = new Bundle();
					bundle.putString("upTerName",upTerName);
					intent.putExtras(bundle);
					// The incoming intent is reused, so the caller gets back its own extras plus
					// upTerName under result code 1.
					setResult(1, intent);
					finish();
					break;
					//修改错误
				case 2:
					distimer();
					upterinfoDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_TerminalDetail.this, failure);
					break;
					/**请求超时**/
				case 9999:
					distimer();
					// The timeout only reports while the dialog is still showing, so a late 9999
					// after a handled reply does nothing visible.
					if(upterinfoDialog!=null&&upterinfoDialog.isShowing()){
						upterinfoDialog.dismiss();
						AppToast.dialogcenter(New_DeviceMgr_TerminalDetail.this,AppToastContent.timeoutfailure);
					}
					break;
				case 8888://有异常信息
					// The flag is set to 1 here and cleared when the user taps the alarm icon.
					AppContext.haswarminfo=1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;
				default:
					break;
				}
			}
		};
		terminaldetail_reback_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(0, intent);
				finish();
			}
		});

		terminaltype_et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isFastClick returning true means the tap came too soon after the last one and is
				// ignored.
				if(!FastClickUtils.isFastClick()){
					AppToast.dialogcenter(New_DeviceMgr_TerminalDetail.this, "不允许修改终端类型");
				}
			}
		});

		terminalserialno_et.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(!FastClickUtils.isFastClick()){
					AppToast.dialogcenter(New_DeviceMgr_TerminalDetail.this, "不允许修改终端序列号");
				}
			}
		});

		save_bt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!FastClickUtils.isFastClick()){
					//保存终端名称
					upterinfoDialog.show();
					upTerName = terminalname_et.getText().toString().trim();
					if(StringHelper.isEmpty(upTerName)){
						terminalname_et.setText(null);
						terminalname_et.requestFocus();
						upterinfoDialog.dismiss();
						AppToast.dialogcenter(New_DeviceMgr_TerminalDetail.this, "终端名称不能为空");
					}else if(!StringHelper.isdeviceName(upTerName)){
						terminalname_et.requestFocus();
						upterinfoDialog.dismiss();
						AppToast.dialogcenter(New_DeviceMgr_TerminalDetail.this, "请输入长度小于10的终端名称");
					}else{
						sendupterinfo(upTerName);
					}
				}//控制快速点击
			}
		});

		//显示异常图标的监听事件
		alarmimg.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				// Clearing the flag before opening the alarm list keeps the icon hidden until a
				// new alarm arrives; onActivityResult resets isdonearminfo when that list returns.
				AppContext.haswarminfo=0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_DeviceMgr_TerminalDetail.this);
			}
		});
	}

	public void initWidget(){
		terminaldetail_reback_layout = (RelativeLayout)findViewById(R.id.terminaldetail_reback_layout);
		terminalname_et = (EditText)findViewById(R.id.terminalname_et);
		terminaltype_et = (TextView)findViewById(R.id.terminaltype_et);
		terminalserialno_et = (TextView)findViewById(R.id.terminalserialno_et);
		alarmimg = (ImageView)findViewById(R.id.alarmimg);
		save_bt = (Button)findViewById(R.id.save_bt);

		// Must run after the findViewById calls above, since it writes into those views.
		setwidgetvalue();
		appnetinfo = new AppNetInfo();
		apploaddialog = new AppLoadDataDialog();
		// The dialog is built once here and reused for every save attempt.
		upterinfoDialog = apploaddialog.showMyDialog(this, "正在修改...");
	}

	public void setwidgetvalue(){
		terminalname_et.setText(termname);
		terminalserialno_et.setText(termsn);
		//按终端类型显示类型名称
		switch (termtype) {
		case 1:
			terminaltype_et.setText(getString(R.string.terdetail6));
			break;
		case 2:
			terminaltype_et.setText(getString(R.string.terdetail7));
			break;
		case 3:
			terminaltype_et.setText(getString(R.string.terdetail8));
			break;
		case 4:
			terminaltype_et.setText(getString(R.string.terdetail9));
			break;
		case 5:
			terminaltype_et.setText(getString(R.string.terdetail7));
			break;
		default:
			break;
		}
	}
	/**修改终端名称**/
	public void sendupterinfo(String tername){
		// With no network the message is never built; the dialog is closed and neterror is shown.
		if (!appnetinfo.isNetworkAvailable(this)){
			upterinfoDialog.dismiss();
			AppToast.dialogcenter(this, AppToastContent.neterror);
		}
		else{
			upterinfomap = new HashMap<String, Object>();
			upterinfomap.put("gatewaysn", gatewaysn);
			upterinfomap.put("termsn", termsn);
			upterinfomap.put("termtype", termtype);
			upterinfomap.put("termname", tername);
			// Data is sent only when mBinder reports connection status 3; any other status shows
			// serviceerror instead.
			if(mBinder.getConnectStatus() == 3){
				byte[] uptermsg = null;
				try {
					uptermsg = ToSendData.msgupdateterinfo(upterinfomap);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A timer is created only when none is pending, so repeated saves before a reply
				// share the first timeout; distimer nulls the field so the next save starts a new
				// one.
				if(upterinfoDialogmTimer==null){
					upterinfoDialogmTimer = new Timer();
					upterinfoDialogmTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Fires once, AppContext.dialogtimeout milliseconds after scheduling,
							// unless distimer cancels it first.
							AppContext.setmessage(mhandler, 9999);
						}
					}, AppContext.dialogtimeout);
				}
				mBinder.senddata(uptermsg,0, uptermsg.length);
			}else{
				upterinfoDialog.dismiss();
				AppToast.dialogcenter(this, AppToastContent.serviceerror);
			}
		}
	}

	public void disdialog(){
		if(upterinfoDialog!=null&&upterinfoDialog.isShowing()){
			upterinfoDialog.dismiss();
		}
	}

	/**System back**/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key on key-down and returns result 0, matching the on-screen back
		// area.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			setResult(0, intent);
			finish();
			return true;
		}else 
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Left empty; this screen sends data only from the save button.
	 */
	@Override
	public void startsendData() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Returning from the alarm list opened by the alarm icon resets isdonearminfo to 0.
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			AppContext.isdonearminfo=0;
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppContext.whichActivity=CurrentActivity.Terminaldetail;
		AppContext.fromsubinterface(alarmimg);
	}

	public void distimer(){
		if(upterinfoDialogmTimer!=null){
			// A cancelled Timer cannot be scheduled again, which is why the field is also set to
			// null.
			upterinfoDialogmTimer.cancel();
			upterinfoDialogmTimer = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timer and closes the dialog so neither outlives the activity.
		distimer();
		disdialog();
	}

	/**从注册内侧广播接受消息**/
	@Override
	public void receiverHandler(Intent intent){
		if(AppContext.whichActivity==CurrentActivity.Terminaldetail){//只是当前有效界面才接受消息
			Bundle bundle = intent.getExtras();
			int keyvalue = bundle.getInt("signal");
			switch (keyvalue) {
			/**AlarmMsg**/
			case OperationType.POWERLOWARMING:
				AppContext.setmessage(mhandler, 8888);
				break;
			case OperationType.ARMINFOTIP:
				AppContext.setmessage(mhandler, 8888);
				break;
			case OperationType.UPDATETERMINALINFO:
				// The bytes are kept in a field and parsed off the UI thread by a new
				// AnalyzeUpterInfo.
				innerdata = bundle.getByteArray("MsgPack");
				new AnalyzeUpterInfo().start();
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

	public class AnalyzeUpterInfo extends Thread{
		@Override
		public void run() {
			// Decodes with the platform default charset.
			String innerdatastr = new String(innerdata);
			try {
				JSONArray jsonArr = new JSONArray(innerdatastr);
				// A code of 0 means the rename succeeded; any other code takes the text at index 1
				// as the failure message.
				int code = AppPackData.unpackCode(jsonArr);
				if(code==0){
					AppContext.setmessage(mhandler, 1);
				}else{
					failure = jsonArr.getString(1);
					AppContext.setmessage(mhandler, 2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
