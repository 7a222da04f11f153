/*
 * Screen that reads a gateway's installed and newest firmware versions through the bound service
 * and, when they differ, sends it an upgrade command. startsendData sends two query packets, each
 * guarded by a one-shot timeout timer. Replies come back as broadcasts to receiverHandler, which
 * stores the payload and starts a worker thread to parse it. Each worker writes a shared field,
 * either a version or a failure text, and signals mhandler with a code. On the UI thread the
 * handler cancels the matching timer, dismisses the matching dialog and updates the text. The
 * upgrade button follows the same request, timeout and reply path using the stored versions.
 */
package com.garmelor.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * 查询安盒版本-功能类
 *
 */
public class New_DeviceMgr_CheckGatewayVersion extends BaseClassOfActivities {

	/**
	 * Taken from the launching intent's "gatewaySerial" extra and used to build every outgoing
	 * packet.
	 */
	private String gatewayserial;
	/**
	 * Raw reply payloads, one per request kind: S is upgrade, C is current, L is latest. Each is
	 * stored just before the worker thread that parses it starts.
	 */
	private byte[] innerdataS;
	private byte[] innerdataC;
	private byte[] innerdataL;
	/**
	 * Failure texts come from element 1 of a reply whose unpacked code is not 0, and are shown by
	 * the handler as a toast.
	 */
	private String failureC;
	private String failureL;
	private String failureS;
	
	/**
	 * Written by the worker threads on success. The upgrade click needs both to be non-empty and
	 * not equal.
	 */
	private String versionC;
	private String versionL;
	
	private RelativeLayout gwversioncheck_reback_layout;
	private TextView current_tx;
	private TextView lastest_tx;
	private Button send_bt;
	private ImageView alarmimg;
	
	/**
	 * Handler on the main looper; every worker thread and timer reports through it, so all widget
	 * changes happen on the UI thread.
	 */
	private Handler mhandler;

	private AppLoadDataDialog apploaddialog;
	/**
	 * One loading dialog per request, so a reply or timeout dismisses only its own.
	 */
	private Dialog querygcurrentDialog;
	private Dialog queryglastestDialog;
	private Dialog updateDialog;
	
	private AppNetInfo appnetinfo;
	
	/**
	 * One-shot timeout timers; null means no timeout is pending. A new timer is created only when
	 * the field is null, and the handler cancels and nulls it on a reply or timeout.
	 */
	private Timer updateTimer;
	private Timer querygcurrentTimer;
	private Timer queryglastestTimer;
	
	private Intent intent;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_devicemgr_gatewayversioncheck);
		
		//初始化activity状态
		AppContext.whichActivity=CurrentActivity.GatewayVersionCheck;
		
		// The same intent is reused as the result intent for setResult.
		intent=getIntent();
		gatewayserial=intent.getExtras().getString("gatewaySerial");
		
        //初始化Widget
        initWidget();
        
        //初始化service
        super.onCreate(savedInstanceState);

        //初始化handler
		mhandler=new Handler(getMainLooper()){
			// Codes 0 and 1 are current success and failure, 2 and 3 are latest, 4 and 5 are
			// upgrade. 9999, 9998 and 9997 are the matching timeouts, and 8888 is an alarm.
			public void handleMessage(Message msg) {
				switch (msg.what) {
				//handler--gatewaycveversionquery--current
				case 0:
					// Cancelling here stops the 9999 timeout from firing after a reply has already
					// arrived.
					discTimer();
					current_tx.setText(versionC);
					querygcurrentDialog.dismiss();
					break;
				case 1:
					discTimer();
					querygcurrentDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_CheckGatewayVersion.this, failureC);
					break;
					
				//handler--gatewaycveversionquery--lastest
				case 2:
					dislTimer();
					lastest_tx.setText(versionL);
					queryglastestDialog.dismiss();
					break;
				case 3:
					dislTimer();
					queryglastestDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_CheckGatewayVersion.this, failureL);
					break;
				
				//handler--gatewayupgrade
				case 4:
					dissTimer();
					updateDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_CheckGatewayVersion.this, "安盒升级命令发送成功");
					// Result 1 tells the caller the upgrade command was accepted; the back paths
					// return 0.
					setResult(1, intent);
					finish();
					break;
				case 5:
					dissTimer();
					updateDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_CheckGatewayVersion.this, failureS);
					break;
					
				// handler--超时--current
				case 9999:
					discTimer();
					// A timeout can still arrive after the reply has dismissed the dialog; the
					// isShowing check then suppresses the timeout toast.
					if (querygcurrentDialog != null&&querygcurrentDialog.isShowing())
					{
						querygcurrentDialog.dismiss();
						AppToast.dialogcenter(New_DeviceMgr_CheckGatewayVersion.this,
								AppToastContent.timeoutfailure);
					}
					break;
				// handler--超时--lastest
				case 9998:
					dislTimer();
					if (queryglastestDialog != null&&queryglastestDialog.isShowing())
					{
						queryglastestDialog.dismiss();
						AppToast.dialogcenter(New_DeviceMgr_CheckGatewayVersion.this,
								AppToastContent.timeoutfailure);
					}
					break;
				// handler--超时--发送升级
				case 9997:
					dissTimer();
					if (updateDialog != null&&updateDialog.isShowing())
					{
						updateDialog.dismiss();
						AppToast.dialogcenter(New_DeviceMgr_CheckGatewayVersion.this,
								AppToastContent.timeoutfailure);
					}
					break;
					
				//handler--警报
				case 8888:
					AppContext.haswarminfo=1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;
				}
			};
		};
		
		//返回
		gwversioncheck_reback_layout.setOnClickListener(new View.OnClickListener() {@Override
		public void onClick(View arg0){setResult(0, intent);finish();}
		});
		
		//升级
		send_bt.setOnClickListener(new View.OnClickListener() {@Override
		public void onClick(View arg0){
			if (!FastClickUtils.isFastClick())
			{
				// The dialog is shown first, and each failed check below dismisses it before
				// showing its toast.
				updateDialog.show();
				
				// 判空versionC
				if (StringHelper.isEmpty(versionC)) {
					updateDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_CheckGatewayVersion.this, "当前版本数据获取异常，请稍后重试");
				}
				// 判空versionL
				else if (StringHelper.isEmpty(versionL)) {
					updateDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_CheckGatewayVersion.this, "最新版本数据获取异常，请稍后重试");
				}
				// versionC等于versionL，不升级
				else if (versionC.equals(versionL)) {
					updateDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_CheckGatewayVersion.this, "版本一致，无需升级");
				}
				// 判断网络
				else if (!appnetinfo.isNetworkAvailable(New_DeviceMgr_CheckGatewayVersion.this)) {
					updateDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_CheckGatewayVersion.this, AppToastContent.neterror);
				}
				// 判断服务是否出错
				else if (!(mBinder.getConnectStatus() == 3)) {
					updateDialog.dismiss();
					AppToast.dialogcenter(New_DeviceMgr_CheckGatewayVersion.this, AppToastContent.serviceerror);
				}
				
				else {
					byte[] msgupdate = null;
					try {
						msgupdate = ToSendData.msggwupdate(gatewayserial);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Only one upgrade timeout is pending at a time; pressing again while it runs
					// sends the command without restarting the timeout.
					if (updateTimer == null) {
						updateTimer = new Timer();
						updateTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								AppContext.setmessage(mhandler, 9997);
							}
						}, AppContext.dialogtimeout);
					}
					mBinder.senddata(msgupdate, 0, msgupdate.length);
				}
			}
		}
		});
		
		//跳转到警报信息界面
		alarmimg.setOnClickListener(new View.OnClickListener() {@Override
		public void onClick(View arg0){
			AppContext.haswarminfo=0;
			AppContext.setalarmgone(alarmimg);
			UIHelper.showArmInfoList(New_DeviceMgr_CheckGatewayVersion.this);
		}
		});
	}
	
	//关联Widget
	public void initWidget()
	{
		gwversioncheck_reback_layout=(RelativeLayout)findViewById(R.id.gwversioncheck_reback_layout);
		
		current_tx=(TextView)findViewById(R.id.current_tx);
		lastest_tx=(TextView)findViewById(R.id.lastest_tx);
		send_bt=(Button)findViewById(R.id.send_bt);
		
		alarmimg=(ImageView)findViewById(R.id.alarmimg);
		
		appnetinfo=new AppNetInfo();
		
		apploaddialog=new AppLoadDataDialog();
		// All three dialogs are built once here and reused by toggling show and dismiss for each
		// request.
		querygcurrentDialog=apploaddialog.showMyDialog(this, "正在加载...");
		queryglastestDialog=apploaddialog.showMyDialog(this, "正在加载...");
		updateDialog=apploaddialog.showMyDialog(this, "正在发送...");
	}
	
	//servicestart
	@Override
	public void startsendData()
	{
		// Overridden hook from the base class; the version queries go out only when it is invoked.
		getgatewaydetail();
	}
	
	//业务操作
	public void getgatewaydetail()
	{
		// Both dialogs are shown together, and both are dismissed if the network or service check
		// fails.
		querygcurrentDialog.show();
		queryglastestDialog.show();
		// 判断网络
		if (!appnetinfo.isNetworkAvailable(this)) {
			querygcurrentDialog.dismiss();
			queryglastestDialog.dismiss();
			AppToast.dialogcenter(this, AppToastContent.neterror);
		}
		// 判断服务是否出错
		else if (!(mBinder.getConnectStatus() == 3)) {
			querygcurrentDialog.dismiss();
			queryglastestDialog.dismiss();
			AppToast.dialogcenter(this, AppToastContent.serviceerror);
		}

		else {

			byte[] queryC = null;
			byte[] queryL = null;
			try {
				queryC = ToSendData.msggwcurrentversion(gatewayserial);
				queryL = ToSendData.msggwlastestversion(gatewayserial);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Each query gets its own timeout so a reply cancels only its own timer; the two
			// packets are sent back to back without waiting for each other.
			if (querygcurrentTimer == null) {
				querygcurrentTimer = new Timer();
				querygcurrentTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						AppContext.setmessage(mhandler, 9999);
					}
				}, AppContext.dialogtimeout);
			}
			mBinder.senddata(queryC, 0, queryC.length);

			if (queryglastestTimer == null) {
				queryglastestTimer = new Timer();
				queryglastestTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						AppContext.setmessage(mhandler, 9998);
					}
				}, AppContext.dialogtimeout);
			}
			mBinder.senddata(queryL, 0, queryL.length);
		}
	}
	
	//报警handler
	public void handlermsg()
	{
		// Alarm broadcasts are routed to the handler as 8888, so the icon change and sound run on
		// the UI thread.
		AppContext.setmessage(mhandler, 8888);
	}
		
	//广播handler
	@Override
	public void receiverHandler(Intent intent) {
		// Broadcasts are ignored unless this screen is marked current, which onCreate and onResume
		// set.
		if (AppContext.whichActivity==CurrentActivity.GatewayVersionCheck) {
			Bundle bundle=intent.getExtras();
			int keyvalue=bundle.getInt("signal");
			switch (keyvalue) {
			case OperationType.POWERLOWARMING:
				handlermsg();
				break;
			case OperationType.ARMINFOTIP:
				handlermsg();
				break;
			case OperationType.GATEWAYOFFLINEARM:
				handlermsg();
				break;
			case OperationType.TERMINALOFFLINEARM:
				handlermsg();
				break;
			case OperationType.UPDATEGATEWAYVERSION:
				// The payload is stored in its field before the thread starts, because the thread
				// reads the field rather than taking an argument.
				innerdataS=bundle.getByteArray("MsgPack");
				AnalyzeSend analyzesend=new AnalyzeSend();
				analyzesend.start();
				break;
			case OperationType.CHECKGATEWAYCURRENT:
				innerdataC=bundle.getByteArray("MsgPack");
				AnalyzeCurrent analyzecurrent=new AnalyzeCurrent();
				analyzecurrent.start();
				break;
			case OperationType.CHECKGATEWAYLASTEST:
				innerdataL=bundle.getByteArray("MsgPack");
				AnalyzeLastest analyzelastest=new AnalyzeLastest();
				analyzelastest.start();
				break;
			default:
				break;
			}
		}
	}

	//销毁timer
	public void distimer()
	{
		//query gateway current
		if (querygcurrentTimer!=null) {
			querygcurrentTimer.cancel();
			querygcurrentTimer=null;
		}
		//query gateway lastest
		if (queryglastestTimer!=null) {
			queryglastestTimer.cancel();
			queryglastestTimer=null;
		}
		//update gateway
		if (updateTimer!=null) {
			updateTimer.cancel();
			updateTimer=null;
		}
	}

	/**
	 * Cancel helpers for a single request, used by the handler; calling one twice is harmless
	 * because it nulls the field.
	 */
	public void discTimer() {
		if (querygcurrentTimer != null) {
			querygcurrentTimer.cancel();
			querygcurrentTimer = null;
		}
	}

	public void dislTimer() {
		//query gateway lastest
		if (queryglastestTimer!=null) {
			queryglastestTimer.cancel();
			queryglastestTimer=null;
		}
	}

	public void dissTimer() {
		//update gateway
		if (updateTimer!=null) {
			updateTimer.cancel();
			updateTimer=null;
		}
	}
	
	/**
	 * Dismisses only dialogs that are still showing, so it can run whatever state the requests are
	 * in.
	 */
	public void disdialog()
	{
		if (querygcurrentDialog!=null&&querygcurrentDialog.isShowing()) {
			querygcurrentDialog.dismiss();
		}
		if (queryglastestDialog!=null&&queryglastestDialog.isShowing()) {
			queryglastestDialog.dismiss();
		}
		if (updateDialog!=null&&updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
	}
	
	//resume状态
	protected void onResume() {
        //设置activity为操作状态
		super.onResume();
        // Marks this screen as current again after a child screen returns, so receiverHandler
        // handles broadcasts again.
        AppContext.whichActivity=CurrentActivity.GatewayVersionCheck;
        AppContext.fromsubinterface(alarmimg);
    };

    //子界面返回结果
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
        case UIHelper.ARMINFOLIST_REQUEST_CODE:
	        	// Coming back from the alarm list resets isdonearminfo to 0.
	        	AppContext.isdonearminfo=0;
	        	break;
        default:
        		break;
        }
    }
    
//  拦截keydown系统事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key acts like the back layout, returning result 0 and finishing; other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			setResult(0, intent);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	//完全销毁activity
	@Override
    public void onDestroy(){
    	super.onDestroy();
    	// Cancels pending timeouts and closes any open dialog when the screen is destroyed.
    	distimer();
    	disdialog();
    }

    //解析查询安盒当前版本返回结果
  	public class AnalyzeCurrent extends Thread {
  		/**
  		 * Decodes the reply bytes with the default charset into a JSON array. If
  		 * AppPackData.unpackCode returns 0, element 1 becomes versionC and code 0 is sent;
  		 * otherwise element 1 becomes failureC and code 1 is sent. A JSON error only prints the
  		 * stack trace, so the dialog stays open until the 9999 timeout.
  		 */
  		@SuppressLint("NewApi")
  		public void run(){
	  		try {
	  			String strC=new String(innerdataC);
	  			JSONArray jsonArr=new JSONArray(strC);
	  			int code=AppPackData.unpackCode(jsonArr);
	  			if (code==0) {
	  				versionC=jsonArr.getString(1);
	  				AppContext.setmessage(mhandler, 0);
				}
				else {
					failureC=jsonArr.getString(1);
					AppContext.setmessage(mhandler, 1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
  		}
	}
  	
  	//解析查询安盒最新版本返回结果
  	public class AnalyzeLastest extends Thread {
  		/**
  		 * Same parsing as the current-version reply, but fills versionL or failureL and signals 2
  		 * or 3; the 9998 timeout covers a parse error.
  		 */
  		@SuppressLint("NewApi")
  		public void run(){
	  		try {
	  			String strL=new String(innerdataL);
	  			JSONArray jsonArr=new JSONArray(strL);
	  			int code=AppPackData.unpackCode(jsonArr);
	  			if (code==0) {
	  				versionL=jsonArr.getString(1);
	  				AppContext.setmessage(mhandler, 2);
				}
				else {
					failureL=jsonArr.getString(1);
					AppContext.setmessage(mhandler, 3);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
  		}
	}
  	
  	//解析发送消息返回结果
  	public class AnalyzeSend extends Thread {
  		/**
  		 * A code of 0 needs no payload and signals 4, which finishes the screen. Any other code
  		 * stores element 1 as failureS and signals 5.
  		 */
  		@SuppressLint("NewApi")
  		public void run(){
	  		try {
	  			String strS=new String(innerdataS);
	  			JSONArray jsonArr=new JSONArray(strS);
	  			int code=AppPackData.unpackCode(jsonArr);
	  			if (code==0) {
	  				AppContext.setmessage(mhandler, 4);
				}
				else {
					 failureS=jsonArr.getString(1);
					AppContext.setmessage(mhandler, 5);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
  		}
	}
}
