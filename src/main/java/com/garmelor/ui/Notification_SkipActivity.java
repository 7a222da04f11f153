/*
 * Handles a tap on the status-bar notification. If whichActivity is NotLogin it finishes at once.
 * Otherwise it binds CoreService, and when the binder arrives share checks the connection status.
 * Status 3 brings New_Security_Main to the front; any other status just finishes. The activity is
 * added to and removed from AppManager.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.garmelor.app.AppContext;
import com.garmelor.app.AppManager;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.SetNormalExitUnit;

/**
 * 用于状态栏点击事件。主要是判断应用是否存活。
 * **/
public class Notification_SkipActivity extends Activity {

    private CoreService.MyBinder mBinder = null;
    private boolean bound = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        if(AppContext.whichActivity == CurrentActivity.NotLogin){
        	finish();
        }else{
        	//若没退出登录，绑定服务判断连接状态。
            Intent bindintent = new Intent(this,CoreService.class);
            // The bind result is kept so onDestroy unbinds only when binding succeeded.
            bound = bindService(bindintent, connection, BIND_AUTO_CREATE);
        }
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(bound){
		unbindService(connection);}
		AppManager.getAppManager().finishActivity(this);
	}
    /**连接服务*/
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //返回一个服务对象
            mBinder = (CoreService.MyBinder)service;
            // Called only here, because mBinder stays null until the service connects.
            share();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

	public void share(){
    	if(mBinder.getConnectStatus()==3){
            // Records that the app is not exiting normally before the main screen is reopened.
            SetNormalExitUnit.setIsNormalExit(this,false);
      		// 通过通知点击进入
        	Intent intent = new Intent (Notification_SkipActivity.this,New_Security_Main.class);
        	// CLEAR_TOP with SINGLE_TOP reuses an existing New_Security_Main and drops the
        	// activities above it.
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      		startActivity(intent);
        	finish();
        
		}
		else{
			//结束当前activity。
  			finish();
        } 
	}
}
