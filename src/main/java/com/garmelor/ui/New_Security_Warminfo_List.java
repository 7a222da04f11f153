/*
 * Alarm-log screen with an unread and a read tab in one frame, each a paged ListView of
 * GatewaylogInfo. querylog sends a paged request through mBinder and starts a timeout timer; the
 * reply comes back as a broadcast in receiverHandler, is parsed on a worker thread into templist
 * or an error text, and reaches mhandler, which merges rows into the tab's list, shows or hides
 * the load-more footer and dismisses the dialogs. Ticked unread rows are marked read through
 * settoreaded, after which the unread tab reloads from page 0.
 */
package com.garmelor.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.app.AppContext;
import com.garmelor.common.GatewaylogInfo;
import com.garmelor.common.UIHelper;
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

//报警信息列表：未读和已读两页，勾选设为已读，点击查看详细
public class New_Security_Warminfo_List extends BaseClassOfActivities {
	/**
	 * Rows asked for per request; a reply with exactly this many rows shows the load-more footer.
	 */
	private static final int PAGESIZE = 10;
	private Handler mhandler;
	private int who;// 0->从界面进入 1->从报警通知进入
	private RelativeLayout warminginfo_reback_layout, unreaded_layout, readed_layout;
	private TextView unreaded_tx, readed_tx;
	private View unreadedpage, readedpage, unreadedfoot, readedfoot;
	private ListView unreadedwarminfo_list, readedwarminfo_list;
	private Button unreadeddelete_bt;
	private ArmInfoAdapter unreadedadapter, readedadapter;
	private List<GatewaylogInfo> unreadedlist = new ArrayList<GatewaylogInfo>();
	private List<GatewaylogInfo> readedlist = new ArrayList<GatewaylogInfo>();
	/**
	 * Rows of the latest reply, filled on the parser thread and copied into a tab list by mhandler
	 * on the main thread.
	 */
	private List<GatewaylogInfo> templist = new ArrayList<GatewaylogInfo>();
	/**
	 * Event ids ticked on the unread tab; cleared whenever page 0 of a tab reloads.
	 */
	private List<Integer> selectedeventids = new ArrayList<Integer>();
	private int readstate = 0;// 当前页 0->未读 1->已读
	private int page = 0;
	private byte[] innerdata;
	/**
	 * Error text from element 1 of a failed reply, shown by messages 2 and 4.
	 */
	private String failure;
	private Dialog queryDialog, setreadDialog;
	private Timer queryDialogmTimer, setreadDialogmTimer;
	private AppNetInfo appnetinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_security_gatewaylog_list);
		// Set first so that receiverHandler accepts the broadcasts meant for this screen.
		AppContext.whichActivity = CurrentActivity.Arminfolist;
		// Throws if the intent carries no extras, so every caller must pass who.
		who = getIntent().getExtras().getInt("who");
		initWidget();
		super.onCreate(savedInstanceState);
		// Bound to the main looper so the Timer and parser threads can post results that touch
		// views.
		mhandler = new Handler(getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:// 查询报警信息成功
					distimer();
					// Page 0 replaces the tab's rows and clears the ticks, while later pages
					// append. Example: page 0 returns 10 rows and page 1 returns 4, so the list
					// holds 14 and the footer hides.
					List<GatewaylogInfo> showlist = readstate == 0 ? unreadedlist : readedlist;
					if (page == 0) {
						showlist.clear();
						selectedeventids.clear();
					}
					showlist.addAll(templist);
					(readstate == 0 ? unreadedadapter : readedadapter).notifyDataSetChanged();
					// 满一页时才可能还有下一页
					(readstate == 0 ? unreadedfoot : readedfoot).setVisibility(templist.size() == PAGESIZE ? View.VISIBLE : View.GONE);
					queryDialog.dismiss();
					break;
				case 2:// 查询报警信息失败
					distimer();
					queryDialog.dismiss();
					AppToast.dialogcenter(New_Security_Warminfo_List.this, failure);
					break;
				case 3:// 设为已读成功
					distimer();
					setreadDialog.dismiss();
					// Flags the home screen to refresh its alarm state, then reloads unread page 0
					// so the marked rows disappear.
					AppContext.isdonearminfo = 1;
					querylog(0, 0);
					break;
				case 4:// 设为已读失败
					distimer();
					setreadDialog.dismiss();
					AppToast.dialogcenter(New_Security_Warminfo_List.this, failure);
					break;
				case 9999:
					distimer();
					// The toast shows only while the dialog is still up, so a timeout message
					// arriving after a reply has closed it does nothing.
					if (queryDialog.isShowing()) {
						queryDialog.dismiss();
						AppToast.dialogcenter(New_Security_Warminfo_List.this, AppToastContent.timeoutfailure);
					}
					break;
				case 9998:
					distimer();
					if (setreadDialog.isShowing()) {
						setreadDialog.dismiss();
						AppToast.dialogcenter(New_Security_Warminfo_List.this, AppToastContent.timeoutfailure);
					}
					break;
				case 8888:// 新的报警：提示音并刷新未读
					AppContext.playmusic(getApplicationContext());
					// Reloads only on the unread tab and only when neither dialog is up, so an
					// alarm never interrupts a query or mark-read in progress.
					if (readstate == 0 && !queryDialog.isShowing() && !setreadDialog.isShowing()) {
						querylog(0, 0);
					}
					break;
				}
			}
		};

		warminginfo_reback_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backShare();
			}
		});
		unreaded_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchpage(0);
			}
		});
		readed_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchpage(1);
			}
		});
		// 加载更多：当前页的下一页
		View.OnClickListener morelistener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for the next page of the tab that was last queried, taken from readstate
				// rather than from the visible page.
				querylog(readstate, page + 1);
			}
		};
		unreadedfoot.setOnClickListener(morelistener);
		readedfoot.setOnClickListener(morelistener);
		unreadeddelete_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing ticked, no request is sent.
				if (!selectedeventids.isEmpty()) {
					settoreaded();
				}
			}
		});
		// 未读的由详细界面设为已读(who=0)，已读的只查看(who=1)
		unreadedwarminfo_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showdetail(unreadedlist.get(position), 0);
			}
		});
		readedwarminfo_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showdetail(readedlist.get(position), 1);
			}
		});
	}

	public void initWidget() {
		warminginfo_reback_layout = (RelativeLayout) findViewById(R.id.warminginfo_reback_layout);
		unreaded_layout = (RelativeLayout) findViewById(R.id.unreaded_layout);
		readed_layout = (RelativeLayout) findViewById(R.id.readed_layout);
		unreaded_tx = (TextView) findViewById(R.id.unreaded_tx);
		readed_tx = (TextView) findViewById(R.id.readed_tx);
		// 两页放在同一容器中，按页签切换显示
		FrameLayout warmviewpager = (FrameLayout) findViewById(R.id.warmviewpager);
		unreadedpage = getLayoutInflater().inflate(R.layout.new_security_unreaded_arminfo_list, null);
		readedpage = getLayoutInflater().inflate(R.layout.new_security_readed_arminfo_list, null);
		readedpage.setVisibility(View.GONE);
		warmviewpager.addView(unreadedpage);
		warmviewpager.addView(readedpage);
		unreadedwarminfo_list = (ListView) unreadedpage.findViewById(R.id.unreadedwarminfo_list);
		readedwarminfo_list = (ListView) readedpage.findViewById(R.id.readedwarminfo_list);
		unreadeddelete_bt = (Button) unreadedpage.findViewById(R.id.unreadeddelete_bt);
		// Each footer is found inside its own newly inflated list_footer layout; its parent, the
		// layout root, is what the ListView receives.
		unreadedfoot = getLayoutInflater().inflate(R.layout.list_footer, null).findViewById(R.id.listview_foot_more);
		readedfoot = getLayoutInflater().inflate(R.layout.list_footer, null).findViewById(R.id.listview_foot_more);
		unreadedfoot.setVisibility(View.GONE);
		readedfoot.setVisibility(View.GONE);
		// On older Android versions footers must be added before setAdapter; passing false as
		// isSelectable keeps the footer out of onItemClick.
		unreadedwarminfo_list.addFooterView((View) unreadedfoot.getParent(), null, false);
		readedwarminfo_list.addFooterView((View) readedfoot.getParent(), null, false);
		// The adapters wrap the same list objects that mhandler fills, so notifyDataSetChanged is
		// enough to refresh them.
		unreadedadapter = new ArmInfoAdapter(unreadedlist, 0);
		readedadapter = new ArmInfoAdapter(readedlist, 1);
		unreadedwarminfo_list.setAdapter(unreadedadapter);
		readedwarminfo_list.setAdapter(readedadapter);
		appnetinfo = new AppNetInfo();
		AppLoadDataDialog apploaddialog = new AppLoadDataDialog();
		queryDialog = apploaddialog.showMyDialog(this, "正在加载...");
		setreadDialog = apploaddialog.showMyDialog(this, "正在处理...");
	}

	/**
	 * 切换未读/已读页并重新查询该页第一页
	 */
	public void switchpage(int state) {
		unreadedpage.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
		readedpage.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
		unreaded_tx.setTextColor(getResources().getColor(state == 0 ? R.color.appyellow : R.color.apptextfont));
		readed_tx.setTextColor(getResources().getColor(state == 0 ? R.color.apptextfont : R.color.appyellow));
		querylog(state, 0);
	}

	/**
	 * 查询账号下所有安盒的报警信息 state 0->未读 1->已读，第querypage页
	 */
	public void querylog(int state, int querypage) {
		// The dialog shows first and is dismissed on each early exit, so it stays up only while a
		// request is out.
		queryDialog.show();
		if (!appnetinfo.isNetworkAvailable(this)) {
			queryDialog.dismiss();
			AppToast.dialogcenter(this, AppToastContent.neterror);
		} else if (mBinder.getConnectStatus() == 3) {
			// readstate and page change only when a request is actually sent, so a failed attempt
			// keeps the previous paging state.
			readstate = state;
			page = querypage;
			byte[] querymsg = null;
			try {
				querymsg = ToSendData.msggwlog("", state, querypage, PAGESIZE);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A timer starts only if none is pending; every handler case calls distimer, so the
			// next request gets a fresh one.
			if (queryDialogmTimer == null) {
				queryDialogmTimer = new Timer();
				queryDialogmTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						// After dialogtimeout ms (10000 by default) with no reply, 9999 reaches
						// mhandler on the main thread.
						AppContext.setmessage(mhandler, 9999);
					}
				}, AppContext.dialogtimeout);
			}
			mBinder.senddata(querymsg, 0, querymsg.length);
		} else {
			queryDialog.dismiss();
			AppToast.dialogcenter(this, AppToastContent.serviceerror);
		}
	}

	/**
	 * 勾选的报警信息设为已读
	 */
	private void settoreaded() {
		if (mBinder.getConnectStatus() == 3) {
			setreadDialog.show();
			byte[] setreadmsg = null;
			try {
				setreadmsg = ToSendData.msgsetmanyunreadToread(selectedeventids, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (setreadDialogmTimer == null) {
				setreadDialogmTimer = new Timer();
				setreadDialogmTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						AppContext.setmessage(mhandler, 9998);
					}
				}, AppContext.dialogtimeout);
			}
			mBinder.senddata(setreadmsg, 0, setreadmsg.length);
		} else {
			AppToast.dialogcenter(this, AppToastContent.serviceerror);
		}
	}

	private void showdetail(GatewaylogInfo info, int detailwho) {
		UIHelper.showArmDetailInfo(this, info.geteventid(), info.getgatewaySerial(), info.gettime(),
				info.getgatewayName(), info.getdesc(), detailwho);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 详细界面已将该条设为已读
		if (requestCode == UIHelper.WARMDETAILINFO_REQUESTCODE && resultCode == 1) {
			querylog(0, 0);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 本界面在栈顶时再次由报警通知打开
		who = intent.getExtras().getInt("who");
		switchpage(0);
	}

	/**
	 * 返回：由通知打开且下面没有界面时回到首页
	 */
	private void backShare() {
		// Finishing the task's only activity would leave the app, so UIHelper.showSecurityMain is
		// called instead.
		if (who == 1 && isTaskRoot()) {
			UIHelper.showSecurityMain(this);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			backShare();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// whichActivity is shared by all screens, so it is restored here to let broadcasts reach
		// this screen again after another screen was in front.
		AppContext.whichActivity = CurrentActivity.Arminfolist;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels pending timeouts so no Timer thread posts after the screen is gone, and closes
		// open dialogs so their windows are not leaked.
		distimer();
		if (queryDialog.isShowing()) {
			queryDialog.dismiss();
		}
		if (setreadDialog.isShowing()) {
			setreadDialog.dismiss();
		}
	}

	/**
	 * Cancels and clears both timers, so each handler case can call it without knowing which
	 * request was pending.
	 */
	public void distimer() {
		if (queryDialogmTimer != null) {
			queryDialogmTimer.cancel();
			queryDialogmTimer = null;
		}
		if (setreadDialogmTimer != null) {
			setreadDialogmTimer.cancel();
			setreadDialogmTimer = null;
		}
	}

	@Override
	public void receiverHandler(Intent intent) {
		// Broadcasts are ignored unless this screen is marked current.
		if (AppContext.whichActivity == CurrentActivity.Arminfolist) {
			Bundle bundle = intent.getExtras();
			switch (bundle.getInt("signal")) {
			case OperationType.POWERLOWARMING:
			case OperationType.ARMINFOTIP:
			case OperationType.TERMINALOFFLINEARM:
			case OperationType.GATEWAYOFFLINEARM:
				// All four alarm kinds collapse into one sound-and-refresh message.
				AppContext.setmessage(mhandler, 8888);
				break;
			case OperationType.QUERYGATEWAYLOG:// 报警信息
				// The reply bytes go into a field and are parsed off the main thread; the parser
				// posts 1 or 2 back to mhandler.
				innerdata = bundle.getByteArray("MsgPack");
				new AnalyzeGwlog().start();
				break;
			case OperationType.SETLOGSTATUS:// 设为已读
				innerdata = bundle.getByteArray("MsgPack");
				new AnalyzeUnToReaded().start();
				break;
			}
		}
	}

	@Override
	public void startsendData() {
		querylog(0, 0);
	}

	// 解析报警信息
	public class AnalyzeGwlog extends Thread {

		@Override
		public void run() {
			try {
				JSONArray jsonArr = new JSONArray(new String(innerdata));
				// unpackCode reads the result code from the array; 0 means success, and the rows
				// start at index 1.
				int code = AppPackData.unpackCode(jsonArr);
				if (code == 0) {
					// templist is reused between replies, so it is cleared before refilling;
					// mhandler copies it when message 1 arrives.
					templist.clear();
					for (int i = 1; i < jsonArr.length(); i++) {
						JSONObject json = (JSONObject) jsonArr.get(i);
						GatewaylogInfo tmplog = new GatewaylogInfo();
						// optInt and optString fall back to defaults for missing keys instead of
						// throwing.
						tmplog.seteventid(json.optInt("eventid"));
						tmplog.settime(json.optString("time"));
						tmplog.setgatewaySerial(json.optString("gatewaysn"));
						tmplog.setgatewayName(json.optString("gatewayname"));
						tmplog.setdesc(json.optString("desc"));
						templist.add(tmplog);
					}
					AppContext.setmessage(mhandler, 1);
				} else {
					// On failure, element 1 holds the message that the handler shows.
					failure = jsonArr.getString(1);
					AppContext.setmessage(mhandler, 2);
				}
			} catch (JSONException e) {
				// A malformed reply posts no message, so only the timeout timer ends the dialog.
				e.printStackTrace();
			}
		}
	}

	// 解析设为已读结果
	public class AnalyzeUnToReaded extends Thread {

		@Override
		public void run() {
			try {
				JSONArray jsonArr = new JSONArray(new String(innerdata));
				if (AppPackData.unpackCode(jsonArr) == 0) {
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

	// 未读(state 0)和已读(state 1)列表的Adapter，勾选只在未读页
	public class ArmInfoAdapter extends BaseAdapter {
		private List<GatewaylogInfo> listitems;
		private int state;

		public ArmInfoAdapter(List<GatewaylogInfo> data, int state) {
			this.listitems = data;
			this.state = state;
		}

		public int getCount() {
			return listitems.size();
		}

		public Object getItem(int position) {
			return listitems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are looked up on every bind with no holder; a recycled row always comes from
			// this same ListView, so it has the right layout for this state.
			final GatewaylogInfo info = listitems.get(position);
			if (state == 0) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.new_security_unreaded_arminfo_list_item, null);
				}
				((TextView) convertView.findViewById(R.id.date_tx)).setText(info.gettime());
				((TextView) convertView.findViewById(R.id.gw_name_tx)).setText(info.getgatewayName());
				((TextView) convertView.findViewById(R.id.desc_tx)).setText(info.getdesc());
				CheckBox del_cb = (CheckBox) convertView.findViewById(R.id.del_cb);
				// The tick is rebuilt from selectedeventids on every bind, because a recycled row
				// may still show the tick of another event.
				del_cb.setChecked(selectedeventids.contains(info.geteventid()));
				del_cb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (((CheckBox) v).isChecked()) {
							selectedeventids.add(info.geteventid());
						} else {
							// Integer.valueOf selects remove(Object); a plain int would call
							// remove(index) and drop the wrong entry.
							selectedeventids.remove(Integer.valueOf(info.geteventid()));
						}
					}
				});
			} else {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.new_security_readed_arminfo_list_item, null);
				}
				((TextView) convertView.findViewById(R.id.readed_date_tx)).setText(info.gettime());
				((TextView) convertView.findViewById(R.id.readed_gw_name_tx)).setText(info.getgatewayName());
				((TextView) convertView.findViewById(R.id.readed_desc_tx)).setText(info.getdesc());
			}
			return convertView;
		}
	}
}
