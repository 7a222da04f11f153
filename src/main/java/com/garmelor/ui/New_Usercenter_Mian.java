/*
 * Hosts the user center menu, sends taps to the account, password, sound, more and bottom-tab
 * screens, and runs exit and logout through a dialog, a background thread and the main-thread
 * handler. Choosing exit or logout sends message 3 or 4 to mhandler. The handler shows a progress
 * dialog, and for logout it also clears stored credentials; it then closes the bottom process and
 * starts an ExitThread. That thread polls the binder's connect status up to twenty times, one
 * second apart, then sends 1 or 2. Handling those dismisses the dialog, stops the service, clears
 * notifications and exits the app.
 */
package com.garmelor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmelor.app.AppConfig;
import com.garmelor.app.AppContext;
import com.garmelor.app.AppManager;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.BottomProcessHelper;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.ServiceHelper;
import com.zenrario.garmelor.R;

public class New_Usercenter_Mian extends BaseClassOfActivities {

	private RelativeLayout account_layout;
	private RelativeLayout updatepass_layout;
	private RelativeLayout sound_layout;
	private RelativeLayout more_layout;
	private RelativeLayout exit_layout;
	private RelativeLayout bottomsecurity_layout;
	private RelativeLayout bottomdevice_layout;
	private RelativeLayout bottomusercenter_layout;
	private RelativeLayout bottomhelpful_layout;
	private SharedPreferences app_preference;
	private SharedPreferences.Editor editor;
	private AppConfig appconfig;
	/**
	 * Read once in initWidget. A value of 1 blocks the account and password screens.
	 */
	private int logintype;
	private AppLoadDataDialog apploaddialog;
	private Handler mhandler;
	private Dialog exitdialog;
	/**
	 * Both progress dialogs are created in initWidget. Handler messages 3 and 4 show them, and 1
	 * and 2 dismiss them.
	 */
	private Dialog cancledialog;
	private AlertDialog exitAlertDialog;
	private ImageView alarmimg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.new_usercenter_main);
		
		AppContext.whichActivity=CurrentActivity.Usermain;
		initWidget();
		mhandler=new Handler(this.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==8888){//收到告警消息 				
					AppContext.haswarminfo=1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
				}else if(msg.what==1){
	    			exitdialog.dismiss();
	    			share();
	    			AppManager.getAppManager().AppExit(getApplicationContext());
	    		}else if(msg.what==2){
	    			cancledialog.dismiss();
	    			share();
	    			AppManager.getAppManager().AppExit(getApplicationContext());
	    		}else if(msg.what==3){
	    			exitdialog.show();
	    			exit(1);
	    		}else if(msg.what==4){
	    			cancledialog.show();
	    			// Logout clears the saved password, gateway account and password and the
	    			// third-party tokens. It commits them before exit(2) starts the shutdown.
	    			appconfig.setpsss(editor, null); 
	    			appconfig.setgwaccount(editor, null);
	    			appconfig.setgwpsss(editor, null);
	    			appconfig.setQQOPENID(editor, null);
	    			appconfig.setQQTOKEN(editor, null);
	    			appconfig.setsinatoken(editor, null);
	    			appconfig.setsinauid(editor, null);
	    			appconfig.setlogintype(editor, 0);//注销时重置登录方式
	    			editor.commit();
	    			exit(2);
	    		}
			
		    }
		};
		
		account_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				 if(logintype==1){//安盒登录方式
						AppToast.dialogcenter(New_Usercenter_Mian.this, "\u5b89\u76d2\u767b\u5f55\u65b9\u5f0f\u65e0\u64cd\u4f5c\u8d26\u53f7\u4fe1\u606f\u6743\u9650");
				 }else{
					// The account screen opens only when the binder reports connect status 3. Any
					// other status shows the service error toast.
					if(mBinder.getConnectStatus()==3){
						  UIHelper.showAccountInfo(New_Usercenter_Mian.this);
					}else{
					      AppToast.dialogcenter(New_Usercenter_Mian.this, AppToastContent.serviceerror);
					}				
				 }
			}		
		});
		
		updatepass_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				 if(logintype==1){//安盒登录方式
						AppToast.dialogcenter(New_Usercenter_Mian.this, "\u5b89\u76d2\u767b\u5f55\u65b9\u5f0f\u65e0\u4fee\u6539\u5bc6\u7801\u6743\u9650");
				 }else{
					UIHelper.showUpdatePass(New_Usercenter_Mian.this);
				 }
			}		
		});
		
		sound_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				UIHelper.showMessagePrompt(New_Usercenter_Mian.this);  
			}		
		});
		
		more_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
               UIHelper.showMore(New_Usercenter_Mian.this);
			}		
		});
		
		exit_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				 	exitAndcancle();
			}		
		});
		
		bottomsecurity_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				 UIHelper.showSecurityMain(New_Usercenter_Mian.this);
			}		
	     });
		
		bottomdevice_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				UIHelper.showDeviceMgr(New_Usercenter_Mian.this);
			}		
	    });
		
		// Tapping this screen's own tab does nothing.
		bottomusercenter_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				
			}		
	   });
		
        bottomhelpful_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				 UIHelper.showCompanyIntroduce(New_Usercenter_Mian.this);
			}		
	   });
        
        alarmimg.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// As on the other screens, the alarm flag is cleared before the alarm list opens.
				AppContext.haswarminfo=0;
				AppContext.setalarmgone(alarmimg);
				
				UIHelper.showArmInfoList(New_Usercenter_Mian.this);//显示布防警报列表
			}			
	   });
	}
	
	
	
	public void initWidget() {  
		account_layout=(RelativeLayout) this.findViewById(R.id.account_layout);
		updatepass_layout=(RelativeLayout) this.findViewById(R.id.updatepass_layout);
		sound_layout=(RelativeLayout) this.findViewById(R.id.sound_layout);
		more_layout=(RelativeLayout) this.findViewById(R.id.more_layout);
		exit_layout=(RelativeLayout) this.findViewById(R.id.exit_layout);
		bottomsecurity_layout=(RelativeLayout) this.findViewById(R.id.bottomsecurity_layout);
		bottomdevice_layout=(RelativeLayout) this.findViewById(R.id.bottomdevice_layout);
		bottomusercenter_layout=(RelativeLayout) this.findViewById(R.id.bottomusercenter_layout);
		bottomhelpful_layout=(RelativeLayout) this.findViewById(R.id.bottomhelpful_layout);
		alarmimg=(ImageView) this.findViewById(R.id.alarmimg);
		appconfig = new AppConfig();
		app_preference=appconfig.getSharedPreferences(this);
		editor=app_preference.edit();
		logintype=appconfig.getlogintype(app_preference);
		apploaddialog=new AppLoadDataDialog();
		// Both dialogs are created here, before any exit choice, so handler messages 1 to 4 can
		// use them without a null check.
		cancledialog=apploaddialog.showMyDialog(this, "正在注销...");
		exitdialog=apploaddialog.showMyDialog(this, "正在退出...");
	}  
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	  switch (requestCode) {
	    case UIHelper.ARMINFOLIST_REQUEST_CODE:
	    	AppContext.isdonearminfo=0;
	    	break;
	    } 
	}
	
	
	
	public void share(){
		// Runs on both exit and logout, just before AppExit: it stops the background service and
		// clears notifications.
		ServiceHelper.onlyStopServiceWithPack(this);
		AppContext.cleanNotification(getApplicationContext());		
	}
	

	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
        // Back sends the whole task to the background instead of finishing, so this screen stays
        // alive. Other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
				moveTaskToBack(true);
				result=true;
		}else{
		   result=super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppContext.whichActivity=CurrentActivity.Usermain;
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
	public void receiverHandler(Intent intent) {
		// Signals that arrive while another screen is current are ignored, as on the sound list
		// screen.
		if(AppContext.whichActivity==CurrentActivity.Usermain){
			int signal=intent.getExtras().getInt("signal");
			switch (signal) 
	     	{
				case OperationType.POWERLOWARMING:
				case OperationType.ARMINFOTIP:
				case OperationType.TERMINALOFFLINEARM:
				case OperationType.GATEWAYOFFLINEARM:
					AppContext.setmessage(mhandler, 8888);
	         	 break;
			}
		}
	}
	
	@Override
	public void startsendData() {
		
	}
	
	private void exitAndcancle(){
		// The AlertDialog is built once and reused. Its content is set after show and the buttons
		// are looked up on each call, so their listeners are set again each time the dialog opens.
		if(exitAlertDialog==null){
	        exitAlertDialog=new AlertDialog.Builder(this).create();
		}
	    exitAlertDialog.setCanceledOnTouchOutside(true);
		exitAlertDialog.show();
		exitAlertDialog.setContentView(R.layout.new_exitandcancledialog);
		
		RelativeLayout exit_layout=(RelativeLayout)exitAlertDialog.findViewById(R.id.exit_layout);
		RelativeLayout cancle_layout=(RelativeLayout)exitAlertDialog.findViewById(R.id.cancle_layout);
		
		exit_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				// Each button dismisses the choice dialog before posting, so the progress dialog
				// shown by the handler takes its place.
				exitAlertDialog.dismiss();
				 AppContext.setmessage(mhandler, 3);//退出
			}
		});
		
		cancle_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0){
				exitAlertDialog.dismiss();
				  AppContext.setmessage(mhandler, 4);//注销
			}
		});			
	}
	
	private void exit(int which){
		// closeProcess runs on the UI thread before the waiting thread starts. Any which other
		// than 1 takes the logout path.
		BottomProcessHelper.closeProcess(mBinder, this);
		 if(which==1){//退出
     	   new ExitThread(1).start(); 		
		 }else{
			 new ExitThread(2).start(); 
		 }		
	}
	
	/**
	 * Maps the thread's which value to handler message 1 or 2. Any other value sends nothing.
	 */
	private void sendMsg(int which){
		  switch (which) {
			case 1://退出
				AppContext.setmessage(mhandler, 1);
				break;
           case 2:
           	    AppContext.setmessage(mhandler, 2);
				break;				
		  }
	}
	
	/**
	 * Runs off the UI thread so polling and sleeping do not block the screen. It reaches the UI
	 * only through sendMsg.
	 */
	private class ExitThread extends Thread {
		int which=0;
		public ExitThread(int which){
			this.which=which;
		}
		@Override
		public void run() {
			// flag records whether a negative status was seen. Either way sendMsg runs once, so
			// for example a status of -1 on the third poll sends after about two seconds, and
			// twenty non-negative polls send after about twenty.
			boolean flag = false;
			for (int j = 0; j < 20; j++) {
				int status = mBinder.getConnectStatus();
				if (status < 0) {
					flag = true;
					sendMsg(which);//退出或注销
					break;
				} else {
					try {
						// An interrupted sleep only prints the stack trace, and the loop goes
						// straight on to the next poll.
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (!flag) {
				sendMsg(which);
			}
		}
	}
}
