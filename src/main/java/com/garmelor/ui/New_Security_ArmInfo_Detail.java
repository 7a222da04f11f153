/*
 * Shows one alarm event passed in through intent extras, then fetches the event's gateway address
 * and contact phone numbers over the bound service connection. When opened with who equal to 0, it
 * also marks the event as read. startsendData begins the query and arms a timeout timer.
 * receiverHandler takes each reply, stores its bytes and parses them on a worker thread, which
 * posts a numeric code to mhandler so the dialogs, timers and views are only touched on the main
 * thread. backShare returns the read state to the caller.
 */
package com.garmelor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.app.AppContext;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppPackData;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.ToSendData;
import com.zenrario.garmelor.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class New_Security_ArmInfo_Detail extends BaseClassOfActivities {
	private Intent intent;
	private Handler mhandler;
	private RelativeLayout arminfodetail_reback_layout;
	private ImageView alarmimg;
	private TextView date_tx, gwname_tx, desc_tx, address_tx, jinji_tx, wuye1_tx, wuye2_tx;
	/**
	 * who selects the mode: 0 means the event should be marked read after its details load.
	 * eventid is the event sent in that request and returned in the result.
	 */
	private int who, eventid;
	private String gatewayname = "";
	private String gatewaysn = "";
	private String desc = "";
	private String date = "";
	private String urgentphone = "";
	private String wuye1 = "";
	private String wuye2 = "";
	private String province = "";
	private String city = "";
	private String area = "";
	private String address = "";
	/**
	 * Raw reply payload, written by receiverHandler just before a parse thread starts and read by
	 * that thread; a newer reply overwrites it.
	 */
	private byte[] innerdata;
	private Dialog queryDialog;
	/**
	 * Each timer, while pending, posts a timeout code (9999 for the query, 9998 for mark-read)
	 * once AppContext.dialogtimeout elapses; distimer cancels it and sets it back to null.
	 */
	private Timer queryDialogmTimer;
	private Dialog deleteDialog;
	private Timer deleteDialogmTimer;
	private String failure;
	private AppLoadDataDialog apploaddialog;
	private TextView jinchaphone_tx, jinjiphone_tx, wuye1phone_tx, wuye2phone_tx;
	private AppNetInfo appnetinfo;
	// 是否设置了已读
	private boolean delFlag = false;
	private AlertDialog myDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_security_arminfo_detail);
		AppContext.whichActivity = CurrentActivity.Arminfodetail;
		intent = getIntent();
		Bundle bundle = intent.getExtras();
		who = bundle.getInt("who");
		eventid = bundle.getInt("eventid");
		gatewaysn = bundle.getString("gatewaysn");
		date = bundle.getString("date");
		gatewayname = bundle.getString("gatewayname");
		desc = bundle.getString("desc");
		// Runs after the extras are read, because initWidget writes date, gatewayname and desc
		// into their views.
		initWidget();
		super.onCreate(savedInstanceState);
		mhandler = new Handler(getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// Codes 1 and 2 are the query result, 3 and 4 the mark-read result, 9999 and 9998
				// the timeouts, and 8888 an incoming alarm push.
				switch (msg.what) {
				case 1:// 查到相应网关的联系人信息成功
					// distimer runs before newSettoReaded is called below, so the mark-read
					// timeout created there is not cancelled straight away.
					distimer();
					successToUi();
					queryDialog.dismiss();
					// Marking as read only follows a successful detail query, so a failed or
					// timed-out query leaves the event unread and delFlag false.
					if (who == 0) {
						// 执行设为已读
						newSettoReaded();
					}
					break;
				case 2:// 查到相应网关的联系人信息失败
					distimer();
					failureToUi();
					queryDialog.dismiss();
					AppToast.dialogcenter(New_Security_ArmInfo_Detail.this, failure);
					break;
				case 3:// 设为已读成功
					distimer();
					delFlag = true;
					AppContext.isdonearminfo = 1;
					deleteDialog.dismiss();
					break;
				case 4:// 设为已读失败
					distimer();
					delFlag = false;
					deleteDialog.dismiss();
					break;

				// The toast appears only if the loading dialog is still up, so a timeout that
				// fires after the reply has closed it stays silent.
				case 9999:
					distimer();
					if (queryDialog != null) {
						if (queryDialog.isShowing()) {
							queryDialog.dismiss();
							AppToast.dialogcenter(New_Security_ArmInfo_Detail.this, AppToastContent.timeoutfailure);
						}
					}
					break;
				case 9998:
					distimer();
					delFlag = false;
					if (deleteDialog != null) {
						if (deleteDialog.isShowing()) {
							deleteDialog.dismiss();
						}
					}
					break;
				case 8888:
					AppContext.haswarminfo = 1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;
				}
			}
		};

		arminfodetail_reback_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backShare();
			}
		});
		jinchaphone_tx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fixed number that does not depend on the query result.
				telphone("110");
			}
		});
		jinjiphone_tx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// urgentphone, wuye1 and wuye2 stay empty until a successful query fills them, so
				// tapping earlier opens the dialer with no number.
				telphone(urgentphone);
			}
		});
		wuye1phone_tx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				telphone(wuye1);
			}
		});
		wuye2phone_tx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				telphone(wuye2);
			}
		});
		alarmimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backShare();
			}
		});
	}

	public void initWidget() {
		arminfodetail_reback_layout = (RelativeLayout) findViewById(R.id.arminfodetail_reback_layout);
		alarmimg = (ImageView) findViewById(R.id.alarmimg);
		date_tx = (TextView) findViewById(R.id.date_tx);
		gwname_tx = (TextView) findViewById(R.id.gwname_tx);
		desc_tx = (TextView) findViewById(R.id.desc_tx);
		address_tx = (TextView) findViewById(R.id.address_tx);
		jinji_tx = (TextView) findViewById(R.id.jinji_tx);
		wuye1_tx = (TextView) findViewById(R.id.wuye1_tx);
		wuye2_tx = (TextView) findViewById(R.id.wuye2_tx);
		date_tx.setText(date);
		gwname_tx.setText(gatewayname);
		desc_tx.setText(desc);
		jinchaphone_tx = (TextView) findViewById(R.id.jinchaphone_tx);
		jinjiphone_tx = (TextView) findViewById(R.id.jinjiphone_tx);

		wuye1phone_tx = (TextView) findViewById(R.id.wuye1phone_tx);

		wuye2phone_tx = (TextView) findViewById(R.id.wuye2phone_tx);
		appnetinfo = new AppNetInfo();
		apploaddialog = new AppLoadDataDialog();
		// Both progress dialogs are built once here and reused by getgatewaydetail and
		// newSettoReaded through show and dismiss.
		queryDialog = apploaddialog.showMyDialog(this, "正在加载...");
		deleteDialog = apploaddialog.showMyDialog(this, "正在处理...");
	}

	/**
	 * 查询设备详细信息
	 */
	public void getgatewaydetail() {
		queryDialog.show();
		if (!appnetinfo.isNetworkAvailable(this)) {
			queryDialog.dismiss();
			AppToast.dialogcenter(this, AppToastContent.neterror);
		} else {
			// A connect status of 3 is the only state in which a request is sent; any other status
			// shows the service error instead.
			if (mBinder.getConnectStatus() == 3) {
				byte[] querygwdetail = null;
				try {
					querygwdetail = ToSendData.msgquerygwinfo(gatewaysn);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A new timer is made only when none is pending, so repeated calls do not stack
				// timeouts.
				if (queryDialogmTimer == null) {
					queryDialogmTimer = new Timer();
					queryDialogmTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							AppContext.setmessage(mhandler, 9999);
						}
					}, AppContext.dialogtimeout);
				}
				mBinder.senddata(querygwdetail, 0, querygwdetail.length);
			} else {
				queryDialog.dismiss();
				AppToast.dialogcenter(this, AppToastContent.serviceerror);
			}
		}
	}

	/**
	 * 查到网关详细信息后更新界面
	 */
	public void successToUi() {
		// The parts are joined without separators; for example, province "A", city "B", area ""
		// and address "C" give "地址：ABC".
		address_tx.setText("地址：" + province + city + area + address);
		jinji_tx.setText("紧急联系人：" + urgentphone);
		wuye1_tx.setText("联系人1：" + wuye1);
		wuye2_tx.setText("联系人2：" + wuye2);
	}

	/**
	 * 查到网关详细信息失败
	 */
	public void failureToUi() {
		address_tx.setText("地址：");
		jinji_tx.setText("紧急联系人：");
		wuye1_tx.setText("联系人1：");
		wuye2_tx.setText("联系人2：");
	}

	/**
	 * 拨打电话
	 */
	public void telphone(String phoneNumber) {
		// ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void disdialog() {
		if ((queryDialog != null) && queryDialog.isShowing()) {
			queryDialog.dismiss();
		}
		if ((deleteDialog != null) && deleteDialog.isShowing()) {
			deleteDialog.dismiss();
		}
		if ((myDialog != null) && myDialog.isShowing()) {
			myDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppContext.whichActivity = CurrentActivity.Arminfodetail;
	}

	/**
	 * Both timers are cancelled whichever request replied, so any handled result also clears a
	 * pending timeout for the other request.
	 */
	public void distimer() {
		if (queryDialogmTimer != null) {
			queryDialogmTimer.cancel();
			queryDialogmTimer = null;
		}
		if (deleteDialogmTimer != null) {
			deleteDialogmTimer.cancel();
			deleteDialogmTimer = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is handled here so that the result is always set through backShare.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			backShare();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timers stops timeout messages from reaching the handler, and dismissing
		// the dialogs keeps their windows from outliving the activity.
		distimer();
		disdialog();
	}

	@Override
	public void receiverHandler(Intent intent) {
		// Pushes are ignored unless this screen is the current one; onCreate and onResume both set
		// AppContext.whichActivity to claim it.
		if (AppContext.whichActivity == CurrentActivity.Arminfodetail) {
			Bundle bundle = intent.getExtras();
			int keyvalue = bundle.getInt("signal");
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
			case OperationType.SETLOGSTATUS:// 未读事件变为已读
				// The payload is stored before the thread starts because the thread reads the
				// field, not the bundle.
				innerdata = bundle.getByteArray("MsgPack");
				new AnalyzeUnToReaded().start();
				break;
			case OperationType.QUERYGATEWAYINFO:// 查询指定网关详细信息
				innerdata = bundle.getByteArray("MsgPack");
				new AnalyzeGwdetailInfo().start();
				break;
			case OperationType.GATEWAYOFFLINEARM:
				AppContext.setmessage(mhandler, 8888);
				break;
			}
		}
	}

	@Override
	public void startsendData() {
		getgatewaydetail();
	}

	// 解析查询到的网关详细信息
	public class AnalyzeGwdetailInfo extends Thread {

		@Override
		public void run() {

			// The reply is a JSON array: the code comes from AppPackData.unpackCode, and element 1
			// holds the detail object on code 0 or an error string otherwise.
			String innerText = new String(innerdata);
			try {
				JSONArray jsonArr = new JSONArray(innerText);
				int code = AppPackData.unpackCode(jsonArr);
				if (code == 0) {
					JSONObject json = new JSONObject();
					json = (JSONObject) jsonArr.get(1);

					// A key that is missing leaves the earlier value, "" on the first load, so
					// successToUi prints just the label.
					if (json.has("urgentphone")) {
						urgentphone = json.getString("urgentphone");
					}
					if (json.has("wuye1")) {
						wuye1 = json.getString("wuye1");
					}
					if (json.has("wuye2")) {
						wuye2 = json.getString("wuye2");
					}
					if (json.has("province")) {
						province = json.getString("province");
					}
					if (json.has("city")) {
						city = json.getString("city");
					}
					if (json.has("area")) {
						area = json.getString("area");
					}
					if (json.has("address")) {
						address = json.getString("address");
					}
					// The fields are written on this thread, and the handler reads them on the
					// main thread after this message arrives.
					AppContext.setmessage(mhandler, 1);
				} else {
					failure = jsonArr.getString(1);
					AppContext.setmessage(mhandler, 2);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	// 解析设为已读结果
	public class AnalyzeUnToReaded extends Thread {

		@Override
		public void run() {

			String innerText = new String(innerdata);
			try {
				JSONArray jsonArr = new JSONArray(innerText);
				int code = AppPackData.unpackCode(jsonArr);
				if (code == 0) {
					AppContext.setmessage(mhandler, 3);
				} else {
					// Code 4 clears delFlag, so backShare returns result 0.
					failure = jsonArr.getString(1);
					AppContext.setmessage(mhandler, 4);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 设为已读事件
	 */
	private void newSettoReaded() {
		// When not connected, nothing is sent and no dialog or timer starts, so delFlag stays
		// false.
		if (mBinder.getConnectStatus() == 3) {
			deleteDialog.show();
			byte[] setreadmsg = null;
			try {
				List<Integer> selectedeventids = new ArrayList<Integer>();
				// The request carries a one-element list holding only this screen's event.
				selectedeventids.add(eventid);
				setreadmsg = ToSendData.msgsetmanyunreadToread(selectedeventids, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (deleteDialogmTimer == null) {
				deleteDialogmTimer = new Timer();
				deleteDialogmTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						AppContext.setmessage(mhandler, 9998);
					}
				}, AppContext.dialogtimeout);
			}
			mBinder.senddata(setreadmsg, 0, setreadmsg.length);
		}
	}

	/**
	 * 返回
	 */
	private void backShare() {
		// Result code 1, with eventid added to the launching intent, is returned only when who is
		// 0 and the mark-read reply succeeded; every other case returns 0.
		if (who == 0) {
			if (delFlag) {
				Bundle backbundle = new Bundle();
				backbundle.putInt("eventid", eventid);
				intent.putExtras(backbundle);
				setResult(1, intent);
				finish();
			} else {
				setResult(0, intent);
				finish();
			}
		} else {
			setResult(0, intent);
			finish();
		}
	}
}
