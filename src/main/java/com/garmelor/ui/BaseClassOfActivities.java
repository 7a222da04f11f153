/*
 * Abstract base for activities that talk to CoreService. On create it registers with AppManager,
 * registers a receiver for the in-app action string and binds the service. Broadcasts on that
 * action go to receiverHandler, and startsendData runs once the binder arrives, so subclasses
 * cannot use mBinder before that callback. Resuming clears the alarm notification, and destroy
 * undoes the receiver, the bind and the stack entry.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.garmelor.app.AppContext;
import com.garmelor.app.AppManager;
import com.garmelor.tools.ServiceHelper;

// 1.生成Intent的广播接收器 2.绑定coreservice并做出相应 
public abstract class BaseClassOfActivities extends Activity {

	public CoreService.MyBinder mBinder;
	public MyActicityBroadCast mbroadcastReceiver;// 广播
	public IntentFilter filter = null;

	public ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stored before startsendData so the subclass hook can use the binder at once.
			mBinder = (CoreService.MyBinder) service;
			startsendData();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		// 动态注册广播接收
		mbroadcastReceiver = new MyActicityBroadCast();
		filter = new IntentFilter();
		filter.addAction("garmelor.action.mapp");
		registerReceiver(mbroadcastReceiver, filter);
		//在这里就外部Activity绑定服务
		ServiceHelper.onlyBindService(getApplicationContext(),
				CoreService.class, connection);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		cleanNotification();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver registered in onCreate is released here. Otherwise it would stay registered
		// for a destroyed activity.
		unregisterReceiver(mbroadcastReceiver);
		ServiceHelper.onlyUnbindService(getApplicationContext(), 
				mBinder, connection);
		AppManager.getAppManager().finishActivity(this);
	}

	protected void cleanNotification() {

		// Acts only when ArminfoRecBroadCast has counted unseen alarms. It cancels that
		// notification by the same tag and id and resets the counter, so the next alarm's text
		// starts again at 1.
		if (AppContext.lastcount > 0) {
			final NotificationManager notificationmgr = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
			notificationmgr.cancel("garmelor", 0);
			AppContext.lastcount = 0;
		}
	}

	public class MyActicityBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			receiverHandler(intent);
		}
	}

	// 广播打包
	public void mBundlePack(String key, int data, Context mContext) {
		// Sends one int under the given key on the action this class listens to, limited to this
		// package. Every live subclass instance, including the sender, receives it.
		Bundle mbundle = new Bundle();
		mbundle.putInt(key, data);
		Intent mIntent = new Intent("garmelor.action.mapp");
		mIntent.putExtras(mbundle);
		mIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(mIntent);
	}

	// 广播处理
	public abstract void receiverHandler(Intent intent);

	// 服务绑定成功后调用
	public abstract void startsendData();
}
