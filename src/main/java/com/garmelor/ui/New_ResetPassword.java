/*
 * Lets the user enter a new password and sends it to the server over the shared mBinder
 * connection. On submit the input is checked, a request is built from the resetpass map and sent,
 * and a Timer is armed to post 9999 after AppContext.dialogtimeout. The reply comes in through
 * receiverHandler, whose Refeshui thread decodes the JSON and posts 1 or 2 to mhandler; each of 1,
 * 2 and 9999 cancels the timer. Only after success does skipto write the new password to
 * preferences before it opens the security main screen.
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

public class New_ResetPassword extends BaseClassOfActivities{
	private RelativeLayout resetpass_reback_layout;
	private Button subresetpass_bt;
	private EditText resetnewpass_et,resetsubnewpass_et;
	private Handler mhandler;
	private String newpass,subpass;
	private byte[] resetpassmsg;
	private ImageView alarmimg;
	private Map<String, Object> resetpass;
	private AppConfig appconfig;
	private Dialog resetpassDialog;
	private AppLoadDataDialog apploaddialog;
	private AppNetInfo appnetinfo;
	/**
	 * Stays 0 until a success reply is handled; skipto reads it to decide whether newpass is
	 * saved.
	 */
	private int isresetpass=0;
	private Timer mTimer;
	/**
	 * Written by Refeshui before it posts message 2, and read on the main thread when that message
	 * is handled.
	 */
	private String failure;
	/**
	 * Holds the raw reply bytes between receiverHandler and the Refeshui thread that parses them.
	 */
	private byte[] innerdata;
	private SharedPreferences app_preference;
	private SharedPreferences.Editor editor;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_resetpassword);
		AppContext.whichActivity=CurrentActivity.Resetpass;
		initWidget();
		
		// Codes: 1 success, 2 server refusal, 9999 timeout, 8888 alarm; all run on the main
		// thread.
		mhandler=new Handler(this.getMainLooper()){
			public void handleMessage(Message msg){
				switch(msg.what){
				case 1:
					distimer();
					isresetpass=1;
					resetpassDialog.dismiss();
					AppToast.dialogcenter(New_ResetPassword.this, "\u5bc6\u7801\u91cd\u7f6e\u6210\u529f");
					skipto();
					break;
				case 2:
					distimer();
					resetpassDialog.dismiss();
					AppToast.dialogcenter(New_ResetPassword.this, failure);
					break;
				case 9999://request timed out
					distimer();
					// Only shows the timeout toast while the dialog is still up, so a timeout that
					// fires after a reply has closed it says nothing.
					if(resetpassDialog!=null)
					{
						if(resetpassDialog.isShowing())
						{
							resetpassDialog.dismiss();
							AppToast.dialogcenter(New_ResetPassword.this, AppToastContent.timeoutfailure);
						}
					}
					break;
				case 8888:
					AppContext.haswarminfo=1;
					AppContext.setalarmvisible(alarmimg);
					AppContext.playmusic(getApplicationContext());
					break;
				}
			}
		};
		
		resetpass_reback_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skipto();
			}
		});
		
		
		subresetpass_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown first and dismissed again on each branch that fails, so it
				// stays up only while a request is in flight.
				resetpassDialog.show();
				newpass=resetnewpass_et.getText().toString();
				subpass=resetsubnewpass_et.getText().toString();
				if(!StringHelper.isPassword(newpass)){
					resetpassDialog.dismiss();
					resetnewpass_et.setText(null);
					resetnewpass_et.requestFocus();
					AppToast.dialogcenter(New_ResetPassword.this, "\u8bf7\u8f93\u51656-20\u4f4d\u7684\u975e\u4e2d\u6587\u5b57\u7b26\u5bc6\u7801");
				}else if(!StringHelper.isSame(newpass, subpass)){
					resetpassDialog.dismiss();
					resetsubnewpass_et.setText(null);
					resetsubnewpass_et.requestFocus();
					AppToast.dialogcenter(New_ResetPassword.this, "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4");
				}else if(!appnetinfo.isNetworkAvailable(New_ResetPassword.this)){
					resetpassDialog.dismiss();
					AppToast.dialogcenter(New_ResetPassword.this, AppToastContent.neterror);
				}else{
					setmapbt();
					// The request is sent only when the connection status is 3; any other value
					// ends with the service error toast.
					if(mBinder.getConnectStatus()==3){
						resetpassmsg=null;
						try {
							resetpassmsg=ToSendData.msgresetpass(resetpass);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Only one timer is armed at a time; a new submit while one is pending
						// keeps the earlier deadline.
						if(mTimer==null){
							mTimer=new Timer();
		  					mTimer.schedule(new TimerTask() {					
								@Override
								public void run() {
									AppContext.setmessage(mhandler, 9999);
								}
							}, AppContext.dialogtimeout);
						}
						// The timer is armed before sending, so a reply that comes back at once
						// finds mTimer set and cancels it.
						mBinder.senddata(resetpassmsg, 0, resetpassmsg.length);
					}else{
						resetpassDialog.dismiss();
						AppToast.dialogcenter(New_ResetPassword.this, AppToastContent.serviceerror);
					}
				}
			}
		});

		alarmimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppContext.haswarminfo=0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_ResetPassword.this);
			}
		});
	}
	
	public void initWidget(){
		subresetpass_bt=(Button)findViewById(R.id.subresetpass_bt);
		resetpass_reback_layout=(RelativeLayout)findViewById(R.id.resetpass_reback_layout);
		resetnewpass_et=(EditText)findViewById(R.id.resetnewpass_et);
		resetsubnewpass_et=(EditText)findViewById(R.id.resetsubnewpass_et);
		alarmimg=(ImageView)findViewById(R.id.alarmimg);
		appnetinfo=new AppNetInfo();
		apploaddialog=new AppLoadDataDialog();
		// Built once here and reused for every submit, then dismissed in onDestroy.
		resetpassDialog=apploaddialog.showMyDialog(this, "\u6b63\u5728\u91cd\u7f6e\u5bc6\u7801...");
		appconfig=new AppConfig();
		app_preference=appconfig.getSharedPreferences(this);
		editor=app_preference.edit();
	}
	
	public void setmapbt(){
		resetpass=new HashMap<String,Object>();
		resetpass.put("newpassword",newpass);
	}
	
	public void skipto(){
		if(isresetpass!=0){
			// newpass still holds the value that was sent, because it is read again only on the
			// next submit.
			appconfig.setpsss(editor,newpass);
			editor.commit();
		}
		
		UIHelper.showSecurityMain(New_ResetPassword.this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag=false;
		switch (keyCode){  
		 case KeyEvent.KEYCODE_BACK: 
			 // Back goes through skipto like the back button, so a password reset earlier is saved
			 // either way; other actions fall through to default.
			 if(event.getAction()==KeyEvent.ACTION_DOWN){                    
				 skipto(); 
				 flag=true;
				 break; 
			 }
		 default: 
			 flag=super.onKeyDown(keyCode, event); 
		 }
		 return flag;
	}
	
	public void disdialog(){
	   if(resetpassDialog!=null)
	    {
		   if(resetpassDialog.isShowing())
		    {
		    	resetpassDialog.dismiss();
		     }
	      }
	 	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode){  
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
		AppContext.whichActivity=CurrentActivity.Resetpass;
		AppContext.fromsubinterface(alarmimg);
	}
	public void distimer(){
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	@Override
	protected void onPause() {	
	   super.onPause();  
	   }
	
	@Override
	public void onDestroy() {   
		super.onDestroy(); 
		// Cancelling the timer here stops a pending 9999 from being posted after the screen is
		// gone.
		distimer();
		disdialog();
	    }

	@Override
    public void startsendData() {
	}
     @Override
 	public void receiverHandler(Intent intent) {
    	 // Broadcasts are ignored unless this screen is current; the four alarm signals all post
    	 // 8888.
    	 if(AppContext.whichActivity==CurrentActivity.Resetpass){
 		Bundle bundle=intent.getExtras();
		int keyvalue=bundle.getInt("signal");
		switch(keyvalue){
		case OperationType.UPDATEPASSWITHOUTODLPASS:
 			// The reply bytes are parsed on a worker thread so the JSON work stays off the main
 			// thread.
 			innerdata=bundle.getByteArray("MsgPack");
 			new Refeshui().start();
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
 			default:
 				break;
 		}
    	 }
     }
 	
 	public class Refeshui extends Thread{
        public void run(){
        	String json=null;
        	// Decodes with the platform default charset.
        	json=new String(innerdata);
        	int code;
        	JSONArray connectjsonArr=null;
        	try {
   				connectjsonArr=new JSONArray(json);
   				// A code of 0 is treated as success; any other code takes the message text from
   				// array index 1.
   				code=AppPackData.unpackCode(connectjsonArr);
   				if(code==0){
   					AppContext.setmessage(mhandler, 1);
   				}else{
   					failure=connectjsonArr.getString(1);
   					AppContext.setmessage(mhandler, 2);
   				}
   			} catch (JSONException e) {
   				e.printStackTrace();
   			} 
        }
     }
}
