/*
 * Activity screen that loads the signed-in account's QQ number, phone number and email from the
 * server and lets the user edit and save them. On start, startsendData calls sendgetuserinfo,
 * which shows a loading dialog, sends a query packet through mBinder and arms a one-shot timeout
 * timer. Replies arrive as broadcasts in receiverHandler, which copies the payload into innerdata
 * and starts a parser thread. The parser writes the shared fields and posts a code to mhandler,
 * which updates the UI on the main thread. Saving follows the same path with its own dialog, timer
 * and parser, and distimer cancels both timers whenever any result or timeout is handled.
 */
package com.garmelor.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.json.JSONObject;

//账户信息界面
public class New_Usercenter_Accountinfo extends BaseClassOfActivities{
	// 声明对象	
	private Intent intent;
	private RelativeLayout accountinfo_reback_layout;
	private EditText qq_et,phone_et,mail_et;
	private TextView account_tx;
	private AppLoadDataDialog apploaddialog;
	private Dialog baseinfoDialog;
	private Handler mhandler;
	/**
	 * Payload of the most recent reply; each parser thread copies it when it is constructed.
	 */
	private byte[] innerdata;
	/**
	 * Error text that a parser thread takes from index 1 of a failed reply; the handler shows it
	 * for codes 2 and 4.
	 */
	private String failure;
	private AppNetInfo appnetinfo;
	private SharedPreferences app_preference;
	private AppConfig appconfig;
	/**
	 * One-shot timeout for the query request; null means no timer is armed, and distimer resets it
	 * to null so a later request can arm a new one.
	 */
	private Timer baseinfoDialogmTimer;
	/**
	 * useraccount is the account prefixed by login type, for example "nm:" plus a normal account
	 * name; it is the value sent in the query packet and stays empty for an unknown login type.
	 */
	private String account="",useraccount="";
	/**
	 * Written by AnalyzeQueryUserinfo on a worker thread and copied into the edit fields by
	 * valueToUi on the main thread after code 1; they start empty, so keys absent from the reply
	 * show as empty fields.
	 */
	private String qq="",mobile="",email="";
	private ImageView alarmimg;
	private Button save_bt;
	private Timer updateuserinfoDialogmTimer;
	private Dialog updateuserinfoDialog;
	/**
	 * Built on each valid save with the keys email, mobile and qq, then packed by
	 * ToSendData.msgaccountmgr.
	 */
	private Map<String,Object> baseinfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//设置无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.new_usercenter_accountinfo);
		// receiverHandler acts only while this value names this screen, so it is set before any
		// request can be answered.
		AppContext.whichActivity=CurrentActivity.Accountinfo;
		intent=getIntent();
		//初始化
		initWidget();
		super.onCreate(savedInstanceState);
		//信息处理Handler
		mhandler=new Handler(getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1://解析获取用户信息成功
					// Cancelling both timers stops a pending timeout from firing after the reply
					// has already been handled.
					distimer();
					valueToUi();
					baseinfoDialog.dismiss();
					break;
				case 2://解析获取用户信息失败
					distimer();
					baseinfoDialog.dismiss();
					AppToast.dialogcenter(New_Usercenter_Accountinfo.this, failure);
					break;
				case 3://修改用户信息成功
					distimer();
					updateuserinfoDialog.dismiss();
					AppToast.dialogcenter(New_Usercenter_Accountinfo.this, "保存成功");
					setResult(0,intent);
					finish();
					break;
				case 4://修改用户信息失败
					distimer();
					updateuserinfoDialog.dismiss();
					AppToast.dialogcenter(New_Usercenter_Accountinfo.this, failure);
					break;
				case 8888://收到推送，显示报警图标并播放提示音
					AppContext.haswarminfo=1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;
				case 9998://修改用户信息超时
					distimer();
					// The timeout only acts if the dialog is still showing, because a reply
					// handled first has already dismissed it.
					if(updateuserinfoDialog!=null&&updateuserinfoDialog.isShowing()){
						updateuserinfoDialog.dismiss();
						AppToast.dialogcenter(New_Usercenter_Accountinfo.this, AppToastContent.timeoutfailure);
					}
					break;
				case 9999://获取用户信息超时
					distimer();
					if(baseinfoDialog!=null&&baseinfoDialog.isShowing()){
						baseinfoDialog.dismiss();
						AppToast.dialogcenter(New_Usercenter_Accountinfo.this, AppToastContent.timeoutfailure);
						// On a query timeout the screen closes rather than leaving a form with no
						// loaded values.
						finish();
					}
					break;
				default:
					break;
				}
			}
		};
		//左上角返回响应
		accountinfo_reback_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(0,intent);
				finish();
			}
		});
		
		//QQ号码输入框焦点事件监听
		qq_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// An empty field shows its hint right-aligned; while it has focus the hint is
				// removed and text is left-aligned.
				if(!hasFocus){
					qq_et.setHint(getResources().getString(R.string.newaccountinfo4));
					qq_et.setGravity(Gravity.RIGHT);
				}else{
					qq_et.setHint(null);
					qq_et.setGravity(Gravity.LEFT);
				}
			}
		});
		//手机号码输入框焦点事件监听
		phone_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					phone_et.setHint(getResources().getString(R.string.newaccountinfo6));
					phone_et.setGravity(Gravity.RIGHT);
				}else{
					phone_et.setHint(null);
					phone_et.setGravity(Gravity.LEFT);
				}
			}
		});
		//邮件地址输入框焦点事件监听
		mail_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					mail_et.setHint(getResources().getString(R.string.newaccountinfo8));
					mail_et.setGravity(Gravity.RIGHT);
				}else{
					mail_et.setHint(null);
					mail_et.setGravity(Gravity.LEFT);
				}
			}
		});
		//账号名称
		account_tx.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				AppToast.dialogcenter(New_Usercenter_Accountinfo.this, "不允许修改账号");
			}
		});
		//保存按钮
		save_bt.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// isFastClick filters rapid repeated taps so only one save request starts.
				if(!FastClickUtils.isFastClick()){
					// The dialog is shown first and dismissed again by whichever check fails.
					updateuserinfoDialog.show();
					String mqq=qq_et.getText().toString();
					String mmobile=phone_et.getText().toString();
					String mmail=mail_et.getText().toString();
					// Checks run in order: all empty, then QQ, phone and email; only the first
					// failing field is cleared, focused and reported.
					if(StringHelper.isEmpty(mqq)&&StringHelper.isEmpty(mmobile)&&StringHelper.isEmpty(mmail)){
						updateuserinfoDialog.dismiss();
						AppToast.dialogcenter(New_Usercenter_Accountinfo.this, "请填写相关信息");
					}else if(!StringHelper.isQQ(mqq)){
						updateuserinfoDialog.dismiss();
						qq_et.setText(null);
						qq_et.requestFocus();
						AppToast.dialogcenter(New_Usercenter_Accountinfo.this, "请输入4到15位纯数字QQ号");
					}else if(!StringHelper.isPhone(mmobile)){
						updateuserinfoDialog.dismiss();
						phone_et.setText(null);
						phone_et.requestFocus();
						AppToast.dialogcenter(New_Usercenter_Accountinfo.this, "请输入纯数字电话号码");
					}else if(!StringHelper.isEmail(mmail)){
						updateuserinfoDialog.dismiss();
						mail_et.setText(null);
						mail_et.requestFocus();
						AppToast.dialogcenter(New_Usercenter_Accountinfo.this, "请输入合法的邮箱地址");
					}else if(!appnetinfo.isNetworkAvailable(New_Usercenter_Accountinfo.this)){
						updateuserinfoDialog.dismiss();
						AppToast.dialogcenter(New_Usercenter_Accountinfo.this, AppToastContent.neterror);
					}else{
						baseinfo=new HashMap<String, Object>();
						baseinfo.put("email", mmail);
						baseinfo.put("mobile", mmobile);
						baseinfo.put("qq", mqq);
						
						//判断是否可以发包，即判断连接状态是否为正常（已登录）状态
						if(mBinder.getConnectStatus()==3){
							byte[] msgupdateuerinfo=null;
							try {
								msgupdateuerinfo=ToSendData.msgaccountmgr(baseinfo);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// A timer is armed only when none is pending, so repeated saves before
							// the timeout share the first timer's deadline.
							if(updateuserinfoDialogmTimer==null){
								updateuserinfoDialogmTimer=new Timer();
								updateuserinfoDialogmTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										AppContext.setmessage(mhandler, 9998);	
									}
								}, AppContext.dialogtimeout);
							}
							// The packet is sent after the timer is armed, so the timeout covers
							// the whole round trip.
							mBinder.senddata(msgupdateuerinfo, 0, msgupdateuerinfo.length);
						}else{
							updateuserinfoDialog.dismiss();
							AppToast.dialogcenter(New_Usercenter_Accountinfo.this, AppToastContent.serviceerror);
						}
					}
				}
			}
		});
		
		//报警图标点击事件
		alarmimg.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {		
				// The alarm flag is cleared and the icon hidden before the alarm list opens.
				AppContext.haswarminfo=0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_Usercenter_Accountinfo.this);
			}
		});
	}
	
	/**
	 * 初始化控件
	 */
	public void initWidget(){
		accountinfo_reback_layout=(RelativeLayout)findViewById(R.id.accountinfo_reback_layout);
		account_tx=(TextView)findViewById(R.id.account_tx);
		qq_et=(EditText)findViewById(R.id.qq_et);
		phone_et=(EditText)findViewById(R.id.mphone_et);
		mail_et=(EditText)findViewById(R.id.mail_et);
		save_bt=(Button)findViewById(R.id.save_bt);
		alarmimg=(ImageView)findViewById(R.id.alarmimg);
		appnetinfo=new AppNetInfo();
		apploaddialog=new AppLoadDataDialog();
		// Both dialogs are created once here and reused by every request through show and dismiss.
		baseinfoDialog=apploaddialog.showMyDialog(this, "正在加载...");
		updateuserinfoDialog=apploaddialog.showMyDialog(this, "正在修改...");
		appconfig=new AppConfig();
		app_preference=appconfig.getSharedPreferences(this);
		//获取账号信息
		int logintype=appconfig.getlogintype(app_preference);
		// Only login types 0, 2 and 3 are handled; any other value leaves account and useraccount
		// empty.
		switch(logintype){
			case 0://普通账号
				account=appconfig.getaccount(app_preference);
				useraccount="nm:"+account;
				break;
			case 2://QQ
				account=appconfig.getQQOPENID(app_preference);
			    useraccount="qq:"+account;
				break;
			case 3://新浪
				account=appconfig.getsinauid(app_preference);		
			    useraccount="sn:"+account;
				break;
			default:
				break;
		}		
		account_tx.setText(account);
	}
	
	/**
	 * 发包
	 * 获取账户信息
	 */
	public void sendgetuserinfo(){
		// Shows the loading dialog, then checks the network and the connection state, builds the
		// query packet from useraccount, arms the 9999 timeout and sends; each failed check
		// dismisses the dialog and shows a toast.
		baseinfoDialog.show();
		if(!appnetinfo.isNetworkAvailable(this)){	
			baseinfoDialog.dismiss();
			AppToast.dialogcenter(this, AppToastContent.neterror);
		}else{
			//判断是否可以发包，即判断连接状态是否为正常（已登录）状态
			if(mBinder.getConnectStatus()==3){
				byte[] msgqueryuserinfo=null;
				try {
					msgqueryuserinfo=ToSendData.msgqueryaccountinfo(useraccount);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(baseinfoDialogmTimer==null){
					baseinfoDialogmTimer=new Timer();
					baseinfoDialogmTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							AppContext.setmessage(mhandler, 9999);	
						}
					}, AppContext.dialogtimeout);
				}
				mBinder.senddata(msgqueryuserinfo, 0, msgqueryuserinfo.length);
			}else{
				baseinfoDialog.dismiss();
				AppToast.dialogcenter(this, AppToastContent.serviceerror);
			}
		}
	}
	/**
	 * 数据显示到界面
	 */
	public void valueToUi(){
		qq_et.setText(qq);
		phone_et.setText(mobile);
		mail_et.setText(email);
	}
	/**
	 * 手动关闭Dialog
	 */
	public void disdialog(){
		// Each dialog is dismissed only if it exists and is showing, so this is harmless when
		// onDestroy runs while no request is active.
		if(baseinfoDialog!=null&&baseinfoDialog.isShowing()){
			baseinfoDialog.dismiss();
		}
		if(updateuserinfoDialog!=null&&updateuserinfoDialog.isShowing()){
			updateuserinfoDialog.dismiss();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		// The back key behaves like the top-left back area: result 0, finish, and the event is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN){
			setResult(0,intent);
			finish();
			flag=true;
		}else{
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// Returning from the alarm list opened by the alarm icon resets isdonearminfo.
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
		// Restores whichActivity after any other screen set it, so broadcasts are handled here
		// again.
		AppContext.whichActivity=CurrentActivity.Accountinfo;
		AppContext.fromsubinterface(alarmimg);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * 取消所有定时器
	 */
	public void distimer(){
		if(baseinfoDialogmTimer!=null){
			baseinfoDialogmTimer.cancel();
			baseinfoDialogmTimer=null;
		}	
		if(updateuserinfoDialogmTimer!=null){
			updateuserinfoDialogmTimer.cancel();
			updateuserinfoDialogmTimer=null;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timers here keeps timeout messages from reaching a destroyed screen.
		distimer();
		disdialog();
	}
	
	/**
	 * 广播接收器处理方法
	 */
	@Override
	public void receiverHandler(Intent intent){
		// Broadcasts are ignored unless this screen is current; the "signal" extra selects the
		// reply type, and all four push types post the same code 8888.
		if(AppContext.whichActivity==CurrentActivity.Accountinfo){
			Bundle bundle=intent.getExtras();
			int value=bundle.getInt("signal");
			switch(value){
			case OperationType.ACCOUNTMANAGER://修改用户信息返回
				// The reply bytes are stored in a field just before starting the parser thread,
				// which keeps them from its creation, so a later reply cannot replace them.
				innerdata=bundle.getByteArray("MsgPack");
				AnalyzeUpdateUserinfo analyzeupdateuserinfo=new AnalyzeUpdateUserinfo();
				analyzeupdateuserinfo.start();
				break;
			case OperationType.POWERLOWARMING://接收推送数据
				AppContext.setmessage(mhandler, 8888);
				break;
			case OperationType.ARMINFOTIP://接收推送数据
				AppContext.setmessage(mhandler, 8888);
				break;
			case OperationType.QUERYACCOUNTINFO://获取用户信息返回
				innerdata=bundle.getByteArray("MsgPack");
				AnalyzeQueryUserinfo analyzequeryuserinfo=new AnalyzeQueryUserinfo();
				analyzequeryuserinfo.start();
				break;
			case OperationType.TERMINALOFFLINEARM://接收推送数据
				AppContext.setmessage(mhandler, 8888);
				break;
			case OperationType.GATEWAYOFFLINEARM://接收推送数据
				AppContext.setmessage(mhandler, 8888);
				break;
			default:
				break;
			}
		}
	}
	@Override
	public void startsendData() {
		// Starts the initial query for account information.
		sendgetuserinfo();
	}
	
	/**
	 * 解析获取用户信息返回数据
	 *
	 */
	public class AnalyzeQueryUserinfo extends Thread{
		/**
		 * Captured when the thread is constructed, not when run() begins.
		 */
		private final byte[] data=innerdata;
		@Override
		public void run() {
			// new String(byte[]) decodes the payload with the platform's default charset.
			String bytedata=new String(data);
			try {
				JSONArray jsonArr=new JSONArray(bytedata);
				// A code of 0 means success, with an object at index 1; otherwise index 1 holds
				// the error text.
				int code=AppPackData.unpackCode(jsonArr);
				if(code==0){
					// Only keys that are present overwrite a field; a reply object holding only
					// "qq" leaves email and mobile at their earlier values, which start empty.
					JSONObject jsontmp=(JSONObject)jsonArr.get(1);
					if(jsontmp.has("email")){
						email=jsontmp.getString("email");
					}
					if(jsontmp.has("mobile")){
						mobile=jsontmp.getString("mobile");
					}
					if(jsontmp.has("qq")){
						qq=jsontmp.getString("qq");
					}							
					AppContext.setmessage(mhandler, 1);	
				}else{
					failure=jsonArr.getString(1);
					AppContext.setmessage(mhandler, 2);	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 解析修改用户信息返回数据
	 *
	 */
	public class AnalyzeUpdateUserinfo extends Thread{
		/**
		 * Captured when the thread is constructed, not when run() begins.
		 */
		private final byte[] data=innerdata;
		@Override
		public void run() {
			String bytedata=new String(data);
			try {
				JSONArray jsonArr=new JSONArray(bytedata);
				int code=AppPackData.unpackCode(jsonArr);
				// Code 0 leads to handler code 3, which shows a success toast, sets result 0 and
				// closes the screen; any other code posts 4 with the error text.
				if(code==0){
					AppContext.setmessage(mhandler, 3);	
				}else{
					failure=jsonArr.getString(1);
					AppContext.setmessage(mhandler, 4);	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
