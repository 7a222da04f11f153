/*
 * Collects a gateway's name, emergency and property phone numbers, region and address, then sends
 * them to the server as an add request, or as an update request when `who` is 2. Pressing next
 * validates the fields in order and packs them into a map and then a byte message. A `SendAddGw`
 * thread resends that message while a 40-second timer waits to post a timeout. Replies reach
 * `receiverHandler` and are parsed on `AnalyzeAddorUpdateGw` threads, which post result codes to
 * the main-thread `mhandler`. `breakflag` and `recnum` are shared by these threads so that only
 * the first outcome of each press opens the next page or shows an error.
 */
package com.garmelor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.app.AppContext;
import com.garmelor.common.SelectedProCityArea;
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

public class New_Configuregateway_ThirdStep extends BaseClassOfActivities {

	private Button next_bt;
	private RelativeLayout thirdstep_reback_layout;
	private ImageView alarmimg;
	private EditText gwname_et, jinji_et, wuye1_et, wuye2_et, address_et;
	private TextView procityarea_et;
	private AppNetInfo appnetinfo;
	private AppLoadDataDialog apploaddialog;
	private Dialog addgwDialog, querygwdetailDialog;
	private Timer mTimer, querygwdetailDialogmTimer;
	private Handler mhandler;
	/**
	 * 2 selects the update request instead of add; any nonzero value also turns on the alarm icon
	 * and sound handling.
	 */
	private int who = 0;
	/**
	 * Reset to false on each press; set by the first success or failure so later replies are
	 * ignored and the sender thread stops.
	 */
	private boolean breakflag = false;
	private String failure, gatewaysn, gatewayname, urgentphone, wuye1, wuye2,
			province, city, area, address, provincecode, citycode, areacode;
	private Intent intent;
	private Map<String, Object> addgwmap;
	/**
	 * addgwinfo holds the packed request that is resent; innerdata holds the most recent reply
	 * bytes from the broadcast.
	 */
	private byte[] addgwinfo, innerdata;
	private String[] configure;
	private AlertDialog mytipDialog;
	/**
	 * Counts replies received since the last press; compared with the sender's 6 attempts.
	 */
	private int recnum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because Android rejects window features once content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_configuregateway_thirdstep);
		// receiverHandler only acts while this marker names this screen, so it is set here and
		// again in onResume.
		AppContext.whichActivity = CurrentActivity.Thirdstep;
		intent = getIntent();
		Bundle bundle = intent.getExtras();
		gatewaysn = bundle.getString("gatewaysn");
		System.out.println("传过来的网关序列号" + gatewaysn);
		who = bundle.getInt("who");
		initWidget();
		super.onCreate(savedInstanceState);
		// Bound to the main looper because messages arrive from Timer and worker threads but the
		// handlers touch dialogs and views.
		mhandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// add/update request timed out
				case 9999:
					distimer();
					if (addgwDialog != null && addgwDialog.isShowing()) {
						addgwDialog.dismiss();
						AppToast.dialogcenter(New_Configuregateway_ThirdStep.this,
								AppToastContent.timeoutfailure);

					}
					break;
				// add/update succeeded
				case 1:
					if (!breakflag) {
						breakflag = true;
						distimer();
						// This order of values is what the next configuration page receives.
						configure = new String[] { gatewayname, gatewaysn,
								urgentphone, wuye1, wuye2, province, city, area,
								address };
						addgwDialog.dismiss();
						UIHelper.showConfigforthpage(New_Configuregateway_ThirdStep.this,
								configure, who);
					}
					break;
				// add/update failed
				case 2:
					if (!breakflag) {
						breakflag = true;
						distimer();
						addgwDialog.dismiss();
						AppToast.dialogcenter(New_Configuregateway_ThirdStep.this,
								failure);
					}
					break;
				// gateway detail query timed out
				case 9998:
					distimer();
					if (querygwdetailDialog != null
							&& querygwdetailDialog.isShowing()) {
						querygwdetailDialog.dismiss();
					}
					break;
				// new alarm information arrived
				case 8888:
					if (who != 0) {
						AppContext.haswarminfo = 1;
						AppContext.setalarmvisible(alarmimg);
						AppContext.playmusic(getApplicationContext());
					}
					break;
				}

			}
		};
		thirdstep_reback_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				skipto();

			}
		});
		gwname_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Unfocused fields show the hint right-aligned; while editing, the hint is cleared
				// and text is left-aligned.
				if (hasFocus == false) {
					gwname_et.setHint(getResources().getString(
							R.string.thirdstep12));
					gwname_et.setGravity(Gravity.RIGHT);
				} else {
					gwname_et.setHint(null);
					gwname_et.setGravity(Gravity.LEFT);
				}
			}
		});
		jinji_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					jinji_et.setHint(getResources()
							.getString(R.string.telephone));
					jinji_et.setGravity(Gravity.RIGHT);
				} else {
					jinji_et.setHint(null);
					jinji_et.setGravity(Gravity.LEFT);
				}
			}
		});
		wuye1_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					wuye1_et.setHint(getResources()
							.getString(R.string.telephone));
					wuye1_et.setGravity(Gravity.RIGHT);
				} else {

					wuye1_et.setHint(null);
					wuye1_et.setGravity(Gravity.LEFT);
				}
			}
		});
		wuye2_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					wuye2_et.setHint(getResources()
							.getString(R.string.telephone));
					wuye2_et.setGravity(Gravity.RIGHT);
				} else {
					wuye2_et.setHint(null);
					wuye2_et.setGravity(Gravity.LEFT);
				}
			}
		});
		address_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					address_et.setGravity(Gravity.RIGHT);
				} else {
					address_et.setGravity(Gravity.LEFT);
				}
			}
		});

		// The picker's choice comes back through onActivityResult under PROVINCELIST_REQUESTCODE.
		procityarea_et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showProvinceList(New_Configuregateway_ThirdStep.this);
			}
		});

		next_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!FastClickUtils.isFastClick()) {
					// Clears the previous attempt's stop flag and reply count before a new send.
					breakflag = false;
					recnum = 0;
					// The loading dialog is shown first and dismissed again by whichever check
					// below fails, in order: name, phone, region, address, network, connection.
					addgwDialog.show();
					String gwname = gwname_et.getText().toString().trim();
					if (StringHelper.isEmpty(gwname)) {
						addgwDialog.dismiss();
						gwname_et.setText(null);
						gwname_et.requestFocus();
						AppToast.dialogcenter(New_Configuregateway_ThirdStep.this,
								"安盒名称不能为空");
					} else if (gatewaysn.equals(gwname)) {
						addgwDialog.dismiss();
						gwname_et.setText(null);
						gwname_et.requestFocus();
						AppToast.dialogcenter(New_Configuregateway_ThirdStep.this,
								"安盒名称不能为序列号");
					} else if (!StringHelper.isdeviceName(gwname)) {
						addgwDialog.dismiss();
						gwname_et.requestFocus();
						AppToast.dialogcenter(New_Configuregateway_ThirdStep.this,
								"请输入长度小于10的安盒名称");
					} else {
						gatewayname = gwname;
						// Unlike the name, the phone number is not trimmed, and the two property
						// numbers are taken without checks.
						String jinji = jinji_et.getText().toString();
						if (!StringHelper.isPhone(jinji)) {
							addgwDialog.dismiss();
							jinji_et.setText(null);
							jinji_et.requestFocus();
							AppToast.dialogcenter(New_Configuregateway_ThirdStep.this,
									"请输入纯数字电话");

						} else {
							urgentphone = jinji;
							wuye1 = wuye1_et.getText().toString();
							wuye2 = wuye2_et.getText().toString();
							String procityarea = procityarea_et.getText()
									.toString();
							if (StringHelper.isEmpty(procityarea)) {
								addgwDialog.dismiss();
								procityarea_et.setText(null);
								AppToast.dialogcenter(New_Configuregateway_ThirdStep.this,
										"请选择安盒所在的省市区");
							} else {
								String maddress = address_et.getText()
										.toString().trim();
								if (StringHelper.isEmpty(maddress)) {
									addgwDialog.dismiss();
									address_et.setText(null);
									address_et.requestFocus();
									AppToast.dialogcenter(New_Configuregateway_ThirdStep.this,
											"请输入安盒所在的地址");
								} else {
									address = maddress;
									if (!appnetinfo.isNetworkAvailable(New_Configuregateway_ThirdStep.this)) {
										addgwDialog.dismiss();
										AppToast.dialogcenter(New_Configuregateway_ThirdStep.this,
												AppToastContent.neterror);
									} else {
										setmap();
										// The request is packed and sent only when the binder
										// reports status 3; any other value shows the service
										// error.
										if (mBinder.getConnectStatus() == 3) {
											try {
												if (who != 2) {
													addgwinfo = ToSendData
															.msgaddgw(addgwmap);
												} else {
													addgwinfo = ToSendData
															.msgupdategwinfo(addgwmap);
												}
											} catch (IOException e) {
												e.printStackTrace();
											}
											// A timer is created only if none is pending; after
											// 40000 ms it posts 9999, which dismisses the dialog
											// unless a reply came first.
											if (mTimer == null) {
												mTimer = new Timer();
												mTimer.schedule(
														new TimerTask() {
															@Override
															public void run() {
																AppContext
																		.setmessage(
																				mhandler,
																				9999);
															}
														}, 40000);
											}
											new SendAddGw().start();
										} else {
											addgwDialog.dismiss();
											AppToast.dialogcenter(New_Configuregateway_ThirdStep.this,
													AppToastContent.serviceerror);
										}
									}
								}
							}
						}
					}
				}

			}
		});
		alarmimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppContext.haswarminfo = 0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_Configuregateway_ThirdStep.this);
			}
		});

	}

	public class SendAddGw extends Thread {
		@Override
		public void run() {
			// Sends up to 6 times, waiting 5 one-second steps between sends (about 30 s in all,
			// inside the 40 s timeout), and checks breakflag each second so it stops within about
			// a second of an outcome.
			for (int i = 0; i < 6; i++) {
				if (breakflag) {
					break;
				}
				mBinder.senddata(addgwinfo, 0, addgwinfo.length);
				for (int k = 0; k < 5; k++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (breakflag) {
						break;
					}
				}
			}
		}
	}

	public void initWidget() {
		next_bt = (Button) findViewById(R.id.next_bt);
		thirdstep_reback_layout = (RelativeLayout) findViewById(R.id.thirdstep_reback_layout);
		alarmimg = (ImageView) findViewById(R.id.alarmimg);
		gwname_et = (EditText) findViewById(R.id.gwname_et);

		jinji_et = (EditText) findViewById(R.id.jinji_et);
		wuye1_et = (EditText) findViewById(R.id.wuye1_et);
		wuye2_et = (EditText) findViewById(R.id.wuye2_et);
		procityarea_et = (TextView) findViewById(R.id.procityarea_et);
		address_et = (EditText) findViewById(R.id.address_et);
		appnetinfo = new AppNetInfo();
		apploaddialog = new AppLoadDataDialog();
		// Both loading dialogs are built once here and reused for every press.
		addgwDialog = apploaddialog.showMyDialog(this, "正在添加...");
		querygwdetailDialog = apploaddialog.showMyDialog(this, "正在加载...");
		gwname_et.requestFocus();
		// Created empty; its layout and buttons are attached each time backtipDialog shows it.
		mytipDialog = new AlertDialog.Builder(this).create();
	}

	public void setmap() {
		addgwmap = new HashMap<String, Object>();
		addgwmap.put("gatewaysn", gatewaysn);
		addgwmap.put("gatewayname", gatewayname);
		addgwmap.put("urgentphone", urgentphone);
		addgwmap.put("wuye1", wuye1);
		addgwmap.put("wuye2", wuye2);
		addgwmap.put("province", province);
		addgwmap.put("city", city);
		addgwmap.put("area", area);
		addgwmap.put("address", address);
		// Codes arrive as strings and are stored as ints; a code left null by the picker is left
		// out of the map.
		if (provincecode != null)
			addgwmap.put("provincecode", Integer.parseInt(provincecode));
		if (citycode != null)
			addgwmap.put("citycode", Integer.parseInt(citycode));
		if (areacode != null)
			addgwmap.put("areacode", Integer.parseInt(areacode));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// returned from the province/city/area picker
		case UIHelper.PROVINCELIST_REQUESTCODE:
			// Only a result of 1 with a chosen province updates the fields; other returns keep the
			// previous selection.
			if (resultCode == 1 && SelectedProCityArea.province != null) {
				setprocityarea();
			}
			break;
		// returned from the alarm info list
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			AppContext.isdonearminfo = 0;
			break;
		// returned from the next configuration page
		case UIHelper.FORTHSTEP_REQUESTCODE:
			if (resultCode == 1) {
				// Passes success back to the screen that opened this one and closes, so the whole
				// configuration chain unwinds.
				setResult(1, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	public void setprocityarea() {
		// Joins the names without separators, skipping null parts: province "A", city null and
		// area "C" display as "AC".
		String tmp = SelectedProCityArea.province;
		if (SelectedProCityArea.city != null) {
			tmp += SelectedProCityArea.city;
		}
		if (SelectedProCityArea.area != null) {
			tmp += SelectedProCityArea.area;
		}
		procityarea_et.setText(tmp);
		province = SelectedProCityArea.province;
		city = SelectedProCityArea.city;
		area = SelectedProCityArea.area;
		provincecode = SelectedProCityArea.provincecode;
		citycode = SelectedProCityArea.citycode;
		areacode = SelectedProCityArea.areacode;
		// Clears the shared static selection so a later return from the picker does not reuse it.
		SelectedProCityArea.setnull();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses are consumed: they open the confirm dialog, or close it if it is already
		// showing.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mytipDialog == null) {
				backtipDialog();
			} else {
				if (mytipDialog.isShowing() == false) {
					backtipDialog();
				} else {
					mytipDialog.dismiss();
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void skipto() {
		backtipDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppContext.whichActivity = CurrentActivity.Thirdstep;
		if (who != 0)
			AppContext.fromsubinterface(alarmimg);

	}

	/**
	 * 关闭对话框
	 */
	public void disdialog() {
		if (addgwDialog != null && addgwDialog.isShowing()) {
			addgwDialog.dismiss();
		}
		if (querygwdetailDialog != null && querygwdetailDialog.isShowing()) {
			querygwdetailDialog.dismiss();
		}
		disbacktipDialog();
	}

	/**
	 * 取消定时器
	 */
	public void distimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (querygwdetailDialogmTimer != null) {
			querygwdetailDialogmTimer.cancel();
			querygwdetailDialogmTimer = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels both timers so no timeout message reaches the handler after the screen is gone,
		// and closes the dialogs.
		distimer();
		disdialog();
	}

	@Override
	public void receiverHandler(Intent data) {
		// Broadcasts that arrive while another screen is current are ignored.
		if (AppContext.whichActivity == CurrentActivity.Thirdstep) {
			Bundle bundle = data.getExtras();
			int keyvalue = bundle.getInt("signal");
			switch (keyvalue) {
			case OperationType.UPDATEGATEWAYINFO:
				// Both reply types are counted and parsed the same way; the parser decides success
				// or failure from the reply's code.
				recnum = recnum + 1;
				innerdata = bundle.getByteArray("MsgPack");
				new AnalyzeAddorUpdateGw().start();
				break;
			case OperationType.ADDGATEWAYNOPASS:
				recnum = recnum + 1;
				innerdata = bundle.getByteArray("MsgPack");
				new AnalyzeAddorUpdateGw().start();
				break;
			// Every alarm type is reduced to the same 8888 message, which only takes effect when
			// who is nonzero.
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

	public void disbacktipDialog() {
		if (mytipDialog != null && mytipDialog.isShowing()) {
			mytipDialog.dismiss();
		}
	}

	public void backtipDialog() {
		// show() comes before setContentView because an AlertDialog builds its window content only
		// when first shown.
		mytipDialog.setCanceledOnTouchOutside(true);
		mytipDialog.show();
		mytipDialog
				.setContentView(R.layout.new_configuregateway_thirdstep_dialog);
		mytipDialog.findViewById(R.id.cancle).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mytipDialog.dismiss();
					}
				});
		mytipDialog.findViewById(R.id.reset).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mytipDialog.dismiss();
						// Leaving through reset returns result 0, telling the caller that
						// configuration was abandoned.
						setResult(0, intent);
						finish();
					}
				});
	}

	/**
	 * Parses one reply as a JSON array: code 0 posts success; code -12 posts failure only when
	 * recnum is 6, so it waits until the 6th reply has arrived; any other code posts failure with
	 * the message at index 1.
	 */
	public class AnalyzeAddorUpdateGw extends Thread {
		// The reply is taken when the thread is made, before a later reply replaces innerdata.
		private final byte[] data = innerdata;

		@Override
		public void run() {
			// Decoded with the platform default charset.
			String json = new String(data);
			try {
				JSONArray jsonArr = new JSONArray(json);
				int code = AppPackData.unpackCode(jsonArr);
				if (code == 0) {
					AppContext.setmessage(mhandler, 1);
				} else if (code == -12) {
					// only report this error once every retry has answered
					if (recnum == 6) {
						failure = jsonArr.getString(1);
						AppContext.setmessage(mhandler, 2);
					}
				} else {
					// failure is written before the message is posted so the handler shows this
					// reply's text.
					failure = jsonArr.getString(1);
					AppContext.setmessage(mhandler, 2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
