/*
 * Shows one gateway's details and the terminals bound to it, and lets the user edit the gateway
 * fields, unbind a terminal, or open sub-screens for a terminal, adding terminals, the region
 * picker, alarms and the version check. Each request (query, save, unbind) is built by ToSendData
 * and sent through mBinder after a network check and a connection-status check. Each is guarded by
 * a Timer that posts a timeout code to mhandler. Replies reach receiverHandler as packed bytes and
 * are parsed on a worker thread, which posts codes 1 to 6 back to the main-thread handler to
 * update the UI or close the screen. The parsed gateway fields and the three terminal lists are
 * shared between those parser threads and the handler.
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.adapter.ListViewGatewayDetailTerListAdapter;
import com.garmelor.app.AppContext;
import com.garmelor.common.SelectedProCityArea;
import com.garmelor.common.TerminalInfo;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class New_DeviceMgr_GatewayDetail extends BaseClassOfActivities {
	private RelativeLayout gatewaydetail_reback_bt, gwdetail_mainlayout,
			gwter_mainlayout, gwdetail_layout, gwdetailterlist_layout;
	private EditText gwname_et, jinji_et, wuye1_et, wuye2_et, address_et;
	private TextView gwserial_et, procityarea_et;
	private ListView hongwai_list, yanwu_list, menci_list;
	private Button save_bt, check_bt;
	private ImageView addterminal_img, gwdetail_shrink_img,
			gwdetailterlist_shrink_img, alarmimg;
	private ListViewGatewayDetailTerListAdapter hongwaiadapter, yanwuadapter,
			menciadapter;
	/**
	 * Set only once an unbind request has been sent; the reply handler reads it to know which row
	 * to remove, and it is cleared after success or failure.
	 */
	private DelTerminal delTerminal;

	/**
	 * Filled by AnalyzeGwdetail by terminal type (3 into hongwailist, 4 into yanwulist, 2 and 5
	 * into mencilist); the adapters wrap these same lists, so changing an entry and calling
	 * notifyDataSetChanged updates the rows.
	 */
	private List<TerminalInfo> hongwailist, yanwulist, mencilist;
	private Intent intent;
	/**
	 * Written by a parser thread from element 1 of an error reply just before it posts a failure
	 * code, and shown by the handler.
	 */
	private String failure, gatewayserial;
	private AlertDialog mydelDialog, myaddDialog;
	private AppNetInfo appnetinfo;
	private Dialog querygwdetailDialog, savegwdetailDialog, delterDialog;
	/**
	 * Remembers the tapped row until the terminal detail screen returns, so a new name can be
	 * applied to the right entry.
	 */
	private UpdateTerminal updateTerminal;
	private Handler mhandler;
	/**
	 * status comes from the query reply and 0 hides the editing controls; the two counters count
	 * clicks on the collapse images, and their parity picks collapsed or expanded.
	 */
	private int status = 0, gwdetail_main = 0, gwter_main = 0;
	private Map<String, Object> upwginfo;
	/**
	 * Filled from the query reply, then overwritten from the edit texts when saving; the three
	 * codes stay null until a region is picked, so updategwinfomap leaves them out.
	 */
	private String gatewayname = "", gatewaysn = "", urgentphone = "",
			wuye1 = "", wuye2 = "", province = "", city = "", area = "",
			address = "", provincecode = null, citycode = null, areacode = null;
	/**
	 * Latest reply payload, handed to the parser thread started right after it is set.
	 */
	private byte[] innerdata;
	private AppLoadDataDialog apploaddialog;
	/**
	 * One timeout timer per request kind; a non-null timer means a timeout is still pending, so a
	 * repeat request does not arm a second one.
	 */
	private Timer querygwdetailDialogmTimer, savegwdetailDialogmTimer,
			delterDialogmTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires the window feature to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_devicemgr_gwdetail);
		AppContext.whichActivity = CurrentActivity.Gatedetail;
		intent = getIntent();
		// The caller must pass the gateway serial under "gatewaySerial"; every request and the
		// name check in save use it.
		gatewayserial = intent.getExtras().getString("gatewaySerial");
		initWidget();
		super.onCreate(savedInstanceState);
		// Bound to the main looper so results posted by parser threads and Timer threads touch
		// views only on the UI thread; codes 1-6 are replies, 8888 is an alarm signal and
		// 9997-9999 are timeouts.
		mhandler = new Handler(getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Query succeeded: a list gets an adapter only when it has entries, and each
				// ListView height is recomputed from its rows after the adapter is set.
				case 1:
					distimer();
					if (!hongwailist.isEmpty()) {
						hongwaiadapter = new ListViewGatewayDetailTerListAdapter(
								New_DeviceMgr_GatewayDetail.this, hongwailist,
								R.layout.new_devicemgr_gwterlist_item);
						hongwai_list.setAdapter(hongwaiadapter);
						AppContext.setListViewHeightBasedOnChildren(hongwai_list);
					}
					if (!yanwulist.isEmpty()) {
						yanwuadapter = new ListViewGatewayDetailTerListAdapter(
								New_DeviceMgr_GatewayDetail.this, yanwulist,
								R.layout.new_devicemgr_gwterlist_item);
						yanwu_list.setAdapter(yanwuadapter);
						AppContext.setListViewHeightBasedOnChildren(yanwu_list);
					}
					if (!mencilist.isEmpty()) {
						menciadapter = new ListViewGatewayDetailTerListAdapter(
								New_DeviceMgr_GatewayDetail.this, mencilist,
								R.layout.new_devicemgr_gwterlist_item);
						menci_list.setAdapter(menciadapter);
						AppContext.setListViewHeightBasedOnChildren(menci_list);
					}
					setgwdatatoui();
					querygwdetailDialog.dismiss();
					break;
				// Query failed: editing controls are hidden, so nothing can be saved without
				// loaded data.
				case 2:
					distimer();
					setInvisible();
					querygwdetailDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_GatewayDetail.this,
							failure);
					break;
				// Save succeeded: result 1 goes back to the caller and the screen closes.
				case 3:
					distimer();
					savegwdetailDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_GatewayDetail.this,
							"修改成功");
					setResult(1, intent);
					finish();
					break;
				case 4:
					distimer();
					savegwdetailDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_GatewayDetail.this,
							failure);
					break;
				// Unbind succeeded: delupdateUi returns true when the pending terminal belonged to
				// one of the three lists; otherwise the screen closes with result 0.
				case 5:
					distimer();
					if (delupdateUi()) {
						AppToast.dialogcenter(
								New_DeviceMgr_GatewayDetail.this, "撤销绑定成功");
						delterDialog.dismiss();
					} else {
						delterDialog.dismiss();
						setResult(0, intent);
						finish();
					}
					break;
				// Unbind failed: the pending terminal is dropped, so a later reply cannot remove
				// the wrong row.
				case 6:
					distimer();
					delTerminal = null;
					delterDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_GatewayDetail.this,
							failure);
					break;
				// An alarm signal sets the app-wide flag, shows the alarm icon and plays the
				// sound.
				case 8888:
					AppContext.haswarminfo = 1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;
				// The isShowing check makes a timeout that arrives after the reply already closed
				// the dialog do nothing.
				case 9997:
					distimer();
					if (delterDialog != null && delterDialog.isShowing()) {
						delterDialog.dismiss();
						AppToast.dialogcenter(New_DeviceMgr_GatewayDetail.this,
								AppToastContent.timeoutfailure);
					}
					break;
				case 9998:
					distimer();
					if (savegwdetailDialog != null
							&& savegwdetailDialog.isShowing()) {
						savegwdetailDialog.dismiss();
						AppToast.dialogcenter(New_DeviceMgr_GatewayDetail.this,
								AppToastContent.timeoutfailure);
					}
					break;
				// Unlike the save and unbind timeouts, a query timeout leaves the screen, since
				// there is no data to show.
				case 9999:
					distimer();
					if (querygwdetailDialog != null
							&& querygwdetailDialog.isShowing()) {
						querygwdetailDialog.dismiss();
						AppToast.dialogcenter(New_DeviceMgr_GatewayDetail.this,
								AppToastContent.timeoutfailure);
						setResult(0, intent);
						finish();
					}
					break;
				default:
					break;
				}
			}
		};
		// Each field shows its hint right-aligned when it is not focused, and clears the hint and
		// aligns left while it is being edited.
		gwname_et.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					gwname_et.setHint(getResources().getString(
							R.string.thirdstep12));
					gwname_et.setGravity(Gravity.RIGHT);
				} else {
					gwname_et.setHint(null);
					gwname_et.setGravity(Gravity.LEFT);
				}
			}
		});
		jinji_et.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					jinji_et.setHint(getResources()
							.getString(R.string.telephone));
					jinji_et.setGravity(Gravity.RIGHT);
				} else {
					jinji_et.setHint(null);
					jinji_et.setGravity(Gravity.LEFT);
				}
			}
		});
		wuye1_et.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					wuye1_et.setHint(getResources()
							.getString(R.string.telephone));
					wuye1_et.setGravity(Gravity.RIGHT);
				} else {
					wuye1_et.setHint(null);
					wuye1_et.setGravity(Gravity.LEFT);
				}
			}
		});
		wuye2_et.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					wuye2_et.setHint(getResources()
							.getString(R.string.telephone));
					wuye2_et.setGravity(Gravity.RIGHT);
				} else {
					wuye2_et.setHint(null);
					wuye2_et.setGravity(Gravity.LEFT);
				}
			}
		});
		address_et.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					address_et.setGravity(Gravity.RIGHT);
				} else {
					address_et.setGravity(Gravity.LEFT);
				}
			}
		});
		// The serial is display-only; a tap shows a toast, throttled by FastClickUtils.
		gwserial_et.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!FastClickUtils.isFastClick()) {
					AppToast.dialogcenter(New_DeviceMgr_GatewayDetail.this,
							"不允许修改安盒序列号");
				}
			}
		});
		// Leaving clears any pending region pick so it cannot reach the next screen that reads
		// SelectedProCityArea.
		gatewaydetail_reback_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectedProCityArea.setnull();
				setResult(0, intent);
				finish();
			}
		});
		addterminal_img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is created once and reused; its layout is set after show() and its
				// views are looked up afterwards, so both button listeners are bound again on each
				// open.
				if (myaddDialog == null) {
					myaddDialog = new AlertDialog.Builder(
							New_DeviceMgr_GatewayDetail.this).create();
				}
				myaddDialog.show();
				myaddDialog.setContentView(R.layout.new_shared_dialog);
				TextView title = (TextView) myaddDialog.findViewById(R.id.title);
				title.setText("添加终端");
				TextView content = (TextView) myaddDialog
						.findViewById(R.id.content);
				content.setText("您即将在安盒" + gatewayname + "下添加新的终端设备，继续吗？");
				myaddDialog.findViewById(R.id.cancle_bt).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								myaddDialog.dismiss();
							}
						});
				myaddDialog.findViewById(R.id.confirm_bt).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								myaddDialog.dismiss();
								UIHelper.showAddterminal(
										New_DeviceMgr_GatewayDetail.this,
										gatewayserial);
							}
						});
			}
		});
		// Tapping the header forwards to the shrink image, so both share one counter.
		gwdetail_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gwdetail_shrink_img.performClick();
			}
		});
		gwdetail_shrink_img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Parity picks the state: with the counter at 0 the section hides and the counter
				// becomes 1; the next tap shows it and the counter becomes 2.
				if (gwdetail_main % 2 == 0) {
					gwdetail_mainlayout.setVisibility(View.GONE);
					gwdetail_shrink_img
							.setBackgroundResource(R.drawable.devicemgr_gwdetail_shrink_yes_img_selector);
				} else {
					gwdetail_mainlayout.setVisibility(View.VISIBLE);
					gwdetail_shrink_img
							.setBackgroundResource(R.drawable.devicemgr_gwdetail_shrink_no_img_selector);
				}
				gwdetail_main++;
			}
		});
		gwdetailterlist_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gwdetailterlist_shrink_img.performClick();
			}
		});
		gwdetailterlist_shrink_img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same parity toggle as the detail section, applied to the terminal-list section.
				if (gwter_main % 2 == 0) {
					gwter_mainlayout.setVisibility(View.GONE);
					gwdetailterlist_shrink_img
							.setBackgroundResource(R.drawable.devicemgr_gwdetail_shrink_yes_img_selector);
				} else {
					gwter_mainlayout.setVisibility(View.VISIBLE);
					gwdetailterlist_shrink_img
							.setBackgroundResource(R.drawable.devicemgr_gwdetail_shrink_no_img_selector);
				}
				gwter_main++;
			}
		});
		save_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The progress dialog is shown first; each failed check dismisses it, focuses the
				// field and shows a toast. The checks run in order: empty name, name equal to the
				// serial, name format, then phone format.
				if (!FastClickUtils.isFastClick()) {
					savegwdetailDialog.show();
					gatewayname = gwname_et.getText().toString().trim();
					urgentphone = jinji_et.getText().toString().trim();
					wuye1 = wuye1_et.getText().toString().trim();
					wuye2 = wuye2_et.getText().toString().trim();
					address = address_et.getText().toString().trim();
					if (StringHelper.isEmpty(gatewayname)) {
						gwname_et.setText(null);
						gwname_et.requestFocus();
						savegwdetailDialog.dismiss();
						AppToast.dialogcenter(
								New_DeviceMgr_GatewayDetail.this, "安盒名称不能为空");
					} else if (gatewayserial.equals(gatewayname)) {
						gwname_et.setText(null);
						gwname_et.requestFocus();
						savegwdetailDialog.dismiss();
						AppToast.dialogcenter(
								New_DeviceMgr_GatewayDetail.this, "安盒名称不能为序列号");
					} else if (!StringHelper.isdeviceName(gatewayname)) {
						gwname_et.requestFocus();
						savegwdetailDialog.dismiss();
						AppToast.dialogcenter(
								New_DeviceMgr_GatewayDetail.this,
								"请输入长度小于10的安盒名称");
					} else if (!StringHelper.isPhone(urgentphone)) {
						jinji_et.setText(null);
						jinji_et.requestFocus();
						savegwdetailDialog.dismiss();
						AppToast.dialogcenter(
								New_DeviceMgr_GatewayDetail.this, "请输入紧急联系人电话");
					} else {
						// Only when every check passes is the save request built and sent.
						updategwinfo();
					}
				}
			}
		});
		procityarea_et.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picked region comes back through onActivityResult under
				// PROVINCELIST_REQUESTCODE.
				UIHelper.showProvinceList(New_DeviceMgr_GatewayDetail.this);
			}
		});
		// A long press asks to unbind the row; 0 tells the reply handler to remove it from
		// hongwailist.
		hongwai_list
				.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						String delterialserialno = hongwailist.get(position)
								.getterminalSerial();
						delterinal(delterialserialno, 0);
						return true;
					}
				});
		hongwai_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String selectserialno = hongwailist.get(position)
						.getterminalSerial();
				String selectname = hongwailist.get(position).getterminalName();
				int selecttype = hongwailist.get(position).getterminalType();
				// The serial and list index 0 are recorded before the detail screen opens, so a
				// name returned from it can be applied to this row.
				updateTerminal = new UpdateTerminal();
				updateTerminal.setSreialno(selectserialno);
				updateTerminal.setWhichTer(0);
				UIHelper.showTerDetail(New_DeviceMgr_GatewayDetail.this,
						gatewayserial, selectserialno, selectname, selecttype);
			}
		});
		// A long press asks to unbind the row; 1 marks yanwulist.
		yanwu_list.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				String delterialserialno = yanwulist.get(position).getterminalSerial();
				delterinal(delterialserialno, 1);
				return true;
			}
		});
		yanwu_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String selectserialno = yanwulist.get(position)
						.getterminalSerial();
				String selectname = yanwulist.get(position).getterminalName();
				int selecttype = yanwulist.get(position).getterminalType();
				// Records the row with list index 1 for the name returned by the detail screen.
				updateTerminal = new UpdateTerminal();
				updateTerminal.setSreialno(selectserialno);
				updateTerminal.setWhichTer(1);
				UIHelper.showTerDetail(New_DeviceMgr_GatewayDetail.this,
						gatewayserial, selectserialno, selectname, selecttype);
			}
		});
		// A long press asks to unbind the row; 2 marks mencilist.
		menci_list.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				String delterialserialno = mencilist.get(position).getterminalSerial();
				delterinal(delterialserialno, 2);
				return true;
			}
		});
		menci_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String selectserialno = mencilist.get(position)
						.getterminalSerial();
				String selectname = mencilist.get(position).getterminalName();
				int selecttype = mencilist.get(position).getterminalType();
				// Records the row with list index 2 for the name returned by the detail screen.
				updateTerminal = new UpdateTerminal();
				updateTerminal.setSreialno(selectserialno);
				updateTerminal.setWhichTer(2);
				UIHelper.showTerDetail(New_DeviceMgr_GatewayDetail.this,
						gatewayserial, selectserialno, selectname, selecttype);
			}
		});
		alarmimg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the alarm list clears the app-wide flag and hides the icon first.
				AppContext.haswarminfo = 0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_DeviceMgr_GatewayDetail.this);
			}
		});
		check_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same two checks as the requests: network first, then a connection status of
				// 3, which is the only value that opens the version screen.
				if (!appnetinfo
						.isNetworkAvailable(New_DeviceMgr_GatewayDetail.this)) {
					AppToast.dialogcenter(New_DeviceMgr_GatewayDetail.this,
							AppToastContent.neterror);
					return;
				} else if (mBinder.getConnectStatus() != 3) {
					AppToast.dialogcenter(New_DeviceMgr_GatewayDetail.this,
							AppToastContent.serviceerror);
					return;
				} else {
					UIHelper.showgwUpdateversion(
							New_DeviceMgr_GatewayDetail.this, gatewayserial);
				}
			}
		});
	}

	/**
	 * Looks up the views and creates the empty lists before any reply arrives, so the handler's
	 * isEmpty checks never meet null. The three progress dialogs are obtained here once and reused
	 * by every request.
	 */
	public void initWidget() {
		gatewaydetail_reback_bt = (RelativeLayout) findViewById(R.id.gatewaydetail_reback_bt);
		gwdetail_mainlayout = (RelativeLayout) findViewById(R.id.gwdetail_mainlayout);
		gwter_mainlayout = (RelativeLayout) findViewById(R.id.gwter_mainlayout);
		gwdetail_layout = (RelativeLayout) findViewById(R.id.gwdetail_layout);
		gwdetailterlist_layout = (RelativeLayout) findViewById(R.id.gwdetailterlist_layout);
		gwname_et = (EditText) findViewById(R.id.gwname_et);
		gwserial_et = (TextView) findViewById(R.id.gwserial_et);
		jinji_et = (EditText) findViewById(R.id.jinji_et);
		wuye1_et = (EditText) findViewById(R.id.wuye1_et);
		wuye2_et = (EditText) findViewById(R.id.wuye2_et);
		procityarea_et = (TextView) findViewById(R.id.procityarea_et);
		address_et = (EditText) findViewById(R.id.address_et);
		save_bt = (Button) findViewById(R.id.save_bt);
		check_bt = (Button) findViewById(R.id.check_bt);
		addterminal_img = (ImageView) findViewById(R.id.addterminal_img);
		gwdetail_shrink_img = (ImageView) findViewById(R.id.gwdetail_shrink_img);
		gwdetailterlist_shrink_img = (ImageView) findViewById(R.id.gwdetailterlist_shrink_img);
		alarmimg = (ImageView) findViewById(R.id.alarmimg);
		hongwai_list = (ListView) findViewById(R.id.hongwai_list);
		yanwu_list = (ListView) findViewById(R.id.yanwu_list);
		menci_list = (ListView) findViewById(R.id.menci_list);
		hongwailist = new ArrayList<TerminalInfo>();
		yanwulist = new ArrayList<TerminalInfo>();
		mencilist = new ArrayList<TerminalInfo>();
		appnetinfo = new AppNetInfo();
		apploaddialog = new AppLoadDataDialog();
		querygwdetailDialog = apploaddialog.showMyDialog(this, "正在加载...");
		savegwdetailDialog = apploaddialog.showMyDialog(this, "正在修改...");
		delterDialog = apploaddialog.showMyDialog(this, "正在撤销终端绑定...");
	}

	/**
	 * Hides save, check and add, leaving the page read-only.
	 */
	public void setInvisible() {
		save_bt.setVisibility(View.GONE);
		check_bt.setVisibility(View.GONE);
		addterminal_img.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the loading dialog, then sends the query only if the network is up and the connection
	 * status is 3; either failure hides the editing controls and shows a toast. The reply arrives
	 * through receiverHandler as QUERYGATEWAYINFO.
	 */
	public void getgatewaydetail() {
		querygwdetailDialog.show();
		if (!appnetinfo.isNetworkAvailable(this)) {
			setInvisible();
			querygwdetailDialog.dismiss();
			AppToast.dialogcenter(this, AppToastContent.neterror);
			return;
		} else if (mBinder.getConnectStatus() == 3) {
			byte[] querygwdetail = null;
			try {
				querygwdetail = ToSendData.msgquerygwinfo(gatewayserial);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The timeout is armed only when none is pending; if no reply comes within
			// AppContext.dialogtimeout, code 9999 closes the screen.
			if (querygwdetailDialogmTimer == null) {
				querygwdetailDialogmTimer = new Timer();
				querygwdetailDialogmTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						AppContext.setmessage(mhandler, 9999);
					}

				}, AppContext.dialogtimeout);
			}
			mBinder.senddata(querygwdetail, 0, querygwdetail.length);
		} else {
			setInvisible();
			querygwdetailDialog.dismiss();
			AppToast.dialogcenter(this, AppToastContent.serviceerror);
			return;
		}
	}

	/**
	 * Runs on the main thread after a successful query. Status 0 hides the same controls as
	 * setInvisible; the region line is the three parts joined without separators, e.g. "A", "B"
	 * and "" give "AB".
	 */
	public void setgwdatatoui() {
		if (status == 0) {
			save_bt.setVisibility(View.GONE);
			check_bt.setVisibility(View.GONE);
			addterminal_img.setVisibility(View.INVISIBLE);
		}
		gwname_et.setText(gatewayname);
		gwserial_et.setText(gatewaysn);
		jinji_et.setText(urgentphone);
		wuye1_et.setText(wuye1);
		wuye2_et.setText(wuye2);
		procityarea_et.setText(province + city + area);
		address_et.setText(address);
	}

	/**
	 * Sends the save request with the same checks as the query; the reply arrives as
	 * UPDATEGATEWAYINFO, and code 9998 fires if it is late.
	 */
	public void updategwinfo() {
		if (!appnetinfo.isNetworkAvailable(this)) {
			savegwdetailDialog.dismiss();
			AppToast.dialogcenter(this, AppToastContent.neterror);
			return;
		} else if (mBinder.getConnectStatus() == 3) {
			// The map is rebuilt from fields that the save click has just read from the edit
			// texts.
			updategwinfomap();
			byte[] updategwdetail = null;
			try {
				updategwdetail = ToSendData.msgupdategwinfo(upwginfo);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (savegwdetailDialogmTimer == null) {
				savegwdetailDialogmTimer = new Timer();
				savegwdetailDialogmTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						AppContext.setmessage(mhandler, 9998);
					}

				}, AppContext.dialogtimeout);
			}
			mBinder.senddata(updategwdetail, 0, updategwdetail.length);
		} else {
			savegwdetailDialog.dismiss();
			AppToast.dialogcenter(this, AppToastContent.serviceerror);
			return;
		}
	}

	/**
	 * Builds the save payload; the serial always comes from the intent, not from the reply. A
	 * region code is added as an Integer only after a pick, e.g. "12" is stored as 12; a code that
	 * is not a number makes Integer.parseInt throw NumberFormatException.
	 */
	public void updategwinfomap() {
		upwginfo = new HashMap<String, Object>();
		upwginfo.put("gatewaysn", gatewayserial);
		upwginfo.put("gatewayname", gatewayname);
		upwginfo.put("urgentphone", urgentphone);
		upwginfo.put("wuye1", wuye1);
		upwginfo.put("wuye2", wuye2);
		upwginfo.put("province", province);
		upwginfo.put("city", city);
		upwginfo.put("area", area);
		upwginfo.put("address", address);
		if (provincecode != null) {
			upwginfo.put("provincecode", Integer.parseInt(provincecode));
		}
		if (citycode != null) {
			upwginfo.put("citycode", Integer.parseInt(citycode));
		}
		if (areacode != null) {
			upwginfo.put("areacode", Integer.parseInt(areacode));
		}
	}

	/**
	 * Shows the unbind confirmation; which is the list index (0, 1 or 2) that the success reply
	 * uses to find the row to remove.
	 */
	public void delterinal(final String terserialno, final int which) {
		final String deletegwserial = gatewayserial;
		final String deleteterserial = terserialno;
		// Created once and reused, with its layout and buttons set again on each open; touches
		// outside it do not cancel it.
		if (mydelDialog == null) {
			mydelDialog = new AlertDialog.Builder(this).create();
		}
		mydelDialog.setCanceledOnTouchOutside(false);
		mydelDialog.show();
		mydelDialog.setContentView(R.layout.new_shared_dialog);
		TextView title = (TextView) mydelDialog.findViewById(R.id.title);
		title.setText("撤销终端绑定");
		TextView content = (TextView) mydelDialog.findViewById(R.id.content);
		content.setText("确定撤销终端绑定吗？");
		mydelDialog.findViewById(R.id.cancle_bt).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mydelDialog.dismiss();
					}
				});
		mydelDialog.findViewById(R.id.confirm_bt).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The confirmation closes before the checks, so a network or connection
						// failure leaves only a toast.
						if (!FastClickUtils.isFastClick()) {
							mydelDialog.dismiss();
							if (!appnetinfo
									.isNetworkAvailable(New_DeviceMgr_GatewayDetail.this)) {
								AppToast.dialogcenter(
										New_DeviceMgr_GatewayDetail.this,
										AppToastContent.neterror);
								return;
							} else if (mBinder.getConnectStatus() == 3) {
								delterDialog.show();
								byte[] deltermsg = null;
								try {
									deltermsg = ToSendData.msgdeleteterminal(
											deletegwserial, deleteterserial);
								} catch (IOException e) {
									e.printStackTrace();
								}
								// The timeout is armed only when none is pending; code 9997 closes
								// the progress dialog if no reply comes.
								if (delterDialogmTimer == null) {
									delterDialogmTimer = new Timer();
									delterDialogmTimer.schedule(new TimerTask() {

										@Override
										public void run() {
											AppContext.setmessage(mhandler,
													9997);
										}

									}, AppContext.dialogtimeout);
								}
								// The pending terminal is recorded before sending, so the reply
								// handler can find it; a newer unbind replaces it.
								delTerminal = new DelTerminal();
								delTerminal.setSreialno(deleteterserial);
								delTerminal.setWhichTer(which);
								mBinder.senddata(deltermsg, 0, deltermsg.length);
							} else {
								delterDialog.dismiss();
								AppToast.dialogcenter(
										New_DeviceMgr_GatewayDetail.this,
										AppToastContent.serviceerror);
								return;
							}
						}
					}
				});
	}

	/**
	 * Closes any dialog still showing, so no dialog window outlives the activity.
	 */
	public void disdialog() {
		if (savegwdetailDialog != null && querygwdetailDialog.isShowing()) {
			querygwdetailDialog.dismiss();
		}
		if (savegwdetailDialog != null && savegwdetailDialog.isShowing()) {
			savegwdetailDialog.dismiss();
		}
		if (delterDialog != null && delterDialog.isShowing()) {
			delterDialog.dismiss();
		}
		if (myaddDialog != null && myaddDialog.isShowing()) {
			myaddDialog.dismiss();
		}
		if (mydelDialog != null && mydelDialog.isShowing()) {
			mydelDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key acts like the back button: it clears the region pick and returns result 0;
		// other keys go to the default handling.
		boolean flags = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			SelectedProCityArea.setnull();
			setResult(0, intent);
			finish();
			flags = true;
		} else {
			flags = super.onKeyDown(keyCode, event);
		}
		return flags;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case UIHelper.ARMINFOLIST_REQUEST_CODE:
			// Returning from the alarm list resets the app-wide isdonearminfo flag.
			AppContext.isdonearminfo = 0;
			break;
		case UIHelper.PROVINCELIST_REQUESTCODE:
			// Only result 1 (an area was picked) replaces the region; any other result keeps it.
			if (resultCode == 1 && SelectedProCityArea.province != null) {
				setprocityarea();
			}
			break;
		case UIHelper.TERMINALDETAIL_REQUESTCODE:
			// Result 1 must carry a non-empty "upTerName"; updateUi applies it to the recorded
			// row. If the name is missing or no row matches, the screen closes with result 0.
			if (resultCode == 1) {
				String updatedName = data.getExtras().getString("upTerName");
				if (!StringHelper.isEmpty(updatedName)) {
					if (!updateUi(updatedName)) {
						setResult(0, intent);
						finish();
					}
				} else {
					// 异常退出该activity
					setResult(0, intent);
					finish();
				}
			}
			break;
		case UIHelper.ADDTERMINAL_REQUESTCODE:
			// After a terminal is added, this screen closes with result 0 instead of reloading its
			// lists.
			if (resultCode == 1) {
				setResult(0, intent);
				finish();
			}
			break;
		case UIHelper.GATEWAYUPDATEVERSION_REQUESTCODE:
			// A successful version update closes this screen with result 1, the same result a
			// successful save gives.
			if (resultCode == 1) {
				setResult(1, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the region line from the pick, skipping a null city or area, e.g. a province "P" with
	 * no city or area shows "P". All six values are copied before SelectedProCityArea is cleared,
	 * so the next pick starts empty.
	 */
	public void setprocityarea() {
		String tmp = SelectedProCityArea.province;
		if (SelectedProCityArea.city != null) {
			tmp += SelectedProCityArea.city;
		}
		if (SelectedProCityArea.area != null)
			tmp += SelectedProCityArea.area;
		procityarea_et.setText(tmp);
		province = SelectedProCityArea.province;
		city = SelectedProCityArea.city;
		area = SelectedProCityArea.area;
		provincecode = SelectedProCityArea.provincecode;
		citycode = SelectedProCityArea.citycode;
		areacode = SelectedProCityArea.areacode;
		SelectedProCityArea.setnull();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// whichActivity is set again on return from a sub-screen, because receiverHandler and
		// handlermsg ignore signals unless it equals Gatedetail.
		AppContext.whichActivity = CurrentActivity.Gatedetail;
		AppContext.fromsubinterface(alarmimg);
	}

	/**
	 * Cancels and clears all three timers; every reply and timeout code calls it, so a reply to
	 * one request also drops any other pending timeout.
	 */
	public void distimer() {
		if (querygwdetailDialogmTimer != null) {
			querygwdetailDialogmTimer.cancel();
			querygwdetailDialogmTimer = null;
		}
		if (savegwdetailDialogmTimer != null) {
			savegwdetailDialogmTimer.cancel();
			savegwdetailDialogmTimer = null;
		}
		if (delterDialogmTimer != null) {
			delterDialogmTimer.cancel();
			delterDialogmTimer = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Timers are cancelled before the dialogs are closed, so no timeout message is posted for
		// a destroyed screen.
		distimer();
		disdialog();
	}

	@Override
	public void receiverHandler(Intent intent) {
		if (AppContext.whichActivity == CurrentActivity.Gatedetail) {
			Bundle bundle = intent.getExtras();
			int keyvalue = bundle.getInt("signal");
			switch (keyvalue) {
			case OperationType.CANCLETERMINALBIND:
				// The payload is stored in a field that the parser thread takes when it is made.
				innerdata = bundle.getByteArray("MsgPack");
				new AnalyzeDelter().start();
				break;
			case OperationType.POWERLOWARMING:
				handlermsg();
				break;
			case OperationType.QUERYGATEWAYINFO:
				innerdata = bundle.getByteArray("MsgPack");
				new AnalyzeGwdetail().start();
				break;
			case OperationType.ARMINFOTIP:
				handlermsg();
				break;
			case OperationType.UPDATEGATEWAYINFO:
				innerdata = bundle.getByteArray("MsgPack");
				new AnalyzeUpgwInfo().start();
				break;
			case OperationType.TERMINALOFFLINEARM:
				handlermsg();
				break;
			case OperationType.GATEWAYOFFLINEARM:
				handlermsg();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The same current-screen check as receiverHandler, repeated here before posting the alarm
	 * code.
	 */
	public void handlermsg() {
		if (AppContext.whichActivity == CurrentActivity.Gatedetail) {
			AppContext.setmessage(mhandler, 8888);
		}
	}

	@Override
	public void startsendData() {
		// The base class's hook for starting network work; here it begins the gateway query.
		getgatewaydetail();
	}

	/**
	 * Parses an unbind reply: code 0 posts 5; otherwise element 1 becomes the failure text and 6
	 * is posted. A JSON error is only printed, so the dialog is then closed by the 9997 timeout.
	 */
	public class AnalyzeDelter extends Thread {
		// The reply is taken when the thread is made, before a later reply replaces innerdata.
		private final byte[] data = innerdata;

		public AnalyzeDelter() {
		}

		@Override
		public void run() {
			// Decoded with the platform default charset.
			String innerdatastr = new String(data);
			try {
				JSONArray jsonArr = new JSONArray(innerdatastr);
				int code = AppPackData.unpackCode(jsonArr);
				if (code == 0) {
					AppContext.setmessage(mhandler, 5);
				} else {
					failure = jsonArr.getString(1);
					AppContext.setmessage(mhandler, 6);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the query reply on a worker thread and writes the gateway fields and lists that the
	 * handler reads after code 1. A JSON error posts nothing, so the 9999 timeout ends the wait.
	 */
	public class AnalyzeGwdetail extends Thread {
		// The reply is taken when the thread is made, before a later reply replaces innerdata.
		private final byte[] data = innerdata;

		public AnalyzeGwdetail() {
		}

		@Override
		public void run() {
			String innerdatastr = new String(data);
			try {
				JSONArray jsonArr = new JSONArray(innerdatastr);
				int code = AppPackData.unpackCode(jsonArr);
				// Each key is copied only when present, so a missing key keeps its earlier value,
				// "" at first; a missing status keeps 0 and the editing controls stay hidden.
				if (code == 0) {
					JSONObject json = new JSONObject();
					json = (JSONObject) jsonArr.get(1);
					if (json.has("gatewayname")) {
						gatewayname = json.getString("gatewayname");
					}
					if (json.has("gatewaysn")) {
						gatewaysn = json.getString("gatewaysn");
					}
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
					if (json.has("status")) {
						status = json.getInt("status");
					}
					// The terminal array is read as a string and parsed again as its own
					// JSONArray.
					if (json.has("terminals")) {
						// 带有终端设备信息
						String terlist = json.getString("terminals");
						JSONArray jsonArrlist = new JSONArray(terlist);
						for (int i = 0; i < jsonArrlist.length(); i++) {
							JSONObject jsontmp = new JSONObject();
							jsontmp = (JSONObject) jsonArrlist.get(i);
							TerminalInfo terminalinfo = new TerminalInfo();
							if (jsontmp.has("name")) {
								terminalinfo.setterminalName(jsontmp
										.getString("name"));
							}
							if (jsontmp.has("status")) {
								terminalinfo.setonlineFlag(jsontmp
										.getInt("status"));
							}
							if (jsontmp.has("serialno")) {
								terminalinfo.setterminalSerial(jsontmp
										.getString("serialno"));
							}
							// An entry without a type, or with a type other than 2 to 5, is built
							// but added to no list; types 2 and 5 both go to mencilist.
							if (jsontmp.has("type")) {
								int mtype = jsontmp.getInt("type");
								terminalinfo.setterminalType(mtype);
								// 2=门磁，3=红外，4=烟雾
								switch (mtype) {
								case 2:
									mencilist.add(terminalinfo);
									break;
								case 3:
									hongwailist.add(terminalinfo);
									break;
								case 4:
									yanwulist.add(terminalinfo);
									break;
								case 5:
									mencilist.add(terminalinfo);
									break;
								default:
									break;
								}
							}
						}
					}
					// Posted only after all lists are filled, so the handler builds adapters over
					// complete lists.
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

	/**
	 * Parses a save reply: code 0 posts 3; otherwise element 1 becomes the failure text and 4 is
	 * posted. A JSON error posts nothing, so the 9998 timeout ends the wait.
	 */
	public class AnalyzeUpgwInfo extends Thread {
		// The reply is taken when the thread is made, before a later reply replaces innerdata.
		private final byte[] data = innerdata;

		public AnalyzeUpgwInfo() {
		}

		@Override
		public void run() {
			String innerdatastr = new String(data);
			try {
				JSONArray jsonArr = new JSONArray(innerdatastr);
				int code = AppPackData.unpackCode(jsonArr);
				if (code == 0) {
					AppContext.setmessage(mhandler, 3);
				} else {
					failure = jsonArr.getString(1);
					AppContext.setmessage(mhandler, 4);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// whichTer的值0,1,2分别代表hongwailist、yanwulist、mencilist
	public class UpdateTerminal {
		/**
		 * Serial and list index of the tapped row, read once by updateUi.
		 */
		private String sreialno;
		private int whichTer;

		public String getSreialno() {
			return sreialno;
		}

		public void setSreialno(String sreialno) {
			this.sreialno = sreialno;
		}

		public int getWhichTer() {
			return whichTer;
		}

		public void setWhichTer(int whichTer) {
			this.whichTer = whichTer;
		}
	}

	/**
	 * Same shape as UpdateTerminal, holding the serial and list index (0, 1 or 2) of the terminal
	 * awaiting unbind.
	 */
	public class DelTerminal {
		private String sreialno;
		private int whichTer;

		public String getSreialno() {
			return sreialno;
		}

		public void setSreialno(String sreialno) {
			this.sreialno = sreialno;
		}

		public int getWhichTer() {
			return whichTer;
		}

		public void setWhichTer(int whichTer) {
			this.whichTer = whichTer;
		}
	}

	/**
	 * Removes the first entry whose serial matches the pending unbind from the list chosen by its
	 * index, refreshes that list and recomputes its height. It returns true for any index 0 to 2
	 * even when no entry matched, false when nothing is pending or the index is unknown, and
	 * always clears the pending record.
	 */
	private boolean delupdateUi() {
		boolean delfalg = false;
		if (delTerminal != null) {
			int who = delTerminal.getWhichTer();
			String terserialtmp = delTerminal.getSreialno();
			Iterator<TerminalInfo> it = null;
			switch (who) {
			case 0:
				it = hongwailist.iterator();
				break;
			case 1:
				it = yanwulist.iterator();
				break;
			case 2:
				it = mencilist.iterator();
				break;
			default:
				break;
			}
			if (it != null) {
				// Removing through the iterator avoids a ConcurrentModificationException from
				// changing the list during the loop; for example, with index 1 and serial "S" it
				// removes the first "S" in yanwulist and stops.
				while (it.hasNext()) {
					TerminalInfo tmp = it.next();
					if (tmp != null && tmp.getterminalSerial() != null
							&& tmp.getterminalSerial().equals(terserialtmp)) {
						it.remove();
						break;
					}
				}
				switch (who) {
				case 0:
					delfalg = true;
					if (hongwaiadapter != null) {
						hongwaiadapter.notifyDataSetChanged();
					}
					AppContext.setListViewHeightBasedOnChildren(hongwai_list);
					break;
				case 1:
					delfalg = true;
					if (yanwuadapter != null) {
						yanwuadapter.notifyDataSetChanged();
					}
					AppContext.setListViewHeightBasedOnChildren(yanwu_list);
					break;
				case 2:
					delfalg = true;
					if (menciadapter != null) {
						menciadapter.notifyDataSetChanged();
					}
					AppContext.setListViewHeightBasedOnChildren(menci_list);
					break;
				default:
					break;
				}
			}
			delTerminal = null;
		}
		return delfalg;
	}

	/**
	 * Renames the first entry whose serial matches the recorded tap in the list chosen by its
	 * index, and refreshes only that list. It returns true only if a row matched; it clears the
	 * record, and returns false when no tap was recorded.
	 */
	private boolean updateUi(String name) {
		boolean upflag = false;
		if (updateTerminal != null) {
			int who = updateTerminal.getWhichTer();
			String terserialtmp = updateTerminal.getSreialno();
			List<TerminalInfo> tmplist = null;
			switch (who) {
			case 0:
				tmplist = hongwailist;
				break;
			case 1:
				tmplist = yanwulist;
				break;
			case 2:
				tmplist = mencilist;
				break;
			default:
				break;
			}
			// Null entries and entries without a serial are skipped; the loop stops at the first
			// match.
			for (TerminalInfo terminalInfo : tmplist) {
				if (terminalInfo == null) {
					continue;
				} else {
					String serialtmp = terminalInfo.getterminalSerial();
					if (serialtmp != null && serialtmp.equals(terserialtmp)) {
						terminalInfo.setterminalName(name);
						upflag = true;
						break;
					}
				}
			}
			if (upflag) {
				switch (who) {
				case 0:
					if (hongwaiadapter != null) {
						hongwaiadapter.notifyDataSetChanged();
					}
					break;
				case 1:
					if (yanwuadapter != null) {
						yanwuadapter.notifyDataSetChanged();
					}
					break;
				case 2:
					if (menciadapter != null) {
						menciadapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
			}
			updateTerminal = null;
			return upflag;
		}
		return upflag;
	}
}
