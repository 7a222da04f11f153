/*
 * Short-lived foreground service. When a type-0 account is saved, it waits for a network
 * connection, starts CoreService, and in every path stops itself. onStartCommand runs the checks
 * on background threads and posts message 1 (start CoreService) and message 2 (stopSelf) to a
 * main-looper handler. Both service calls therefore happen on the main thread, and any start
 * request is queued before the stop. The static stop flag, which AppStart sets true, ends the wait
 * without starting CoreService.
 */
package com.garmelor.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.garmelor.app.AppConfig;
import com.zenrario.garmelor.R;

public class MonitorService extends Service {

	private Context mContext = this;
	public static volatile boolean stop = false;
	private ConnectivityManager ConnectivityManager;
	private Handler mHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressLint("HandlerLeak")
	public void onCreate() {
		super.onCreate();
		Notification notification = new Notification(R.drawable.ic_launcher,
				"明川安防", System.currentTimeMillis());
		Intent intent = new Intent();
		PendingIntent pintent = PendingIntent
				.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, "明川安防", "监控服务已经启动",
				pintent);
		startForeground(1, notification);
		ConnectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1://启动服务
					Intent intent = new Intent(MonitorService.this,
							CoreService.class);
					mContext.startService(intent);
					break;
				case 2://自己关闭
					MonitorService.this.stopSelf();
					break;
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// With no saved account, or a login type other than 0, it goes straight to
				// stopping.
				if (hasLogined()) {
					// 以钩子的形式开启，并非是主要的方式
					new Thread(new Runnable() {
						@Override
						public void run() {
							boolean conFlag = false;
							// Checks the network every 600 ms. conFlag records whether the loop
							// ended because a network appeared rather than because stop was
							// raised.
							while (!stop) {
								if (isNetAvailable()) {
									conFlag = true;
									break;
								} else {
									try {
										Thread.sleep(600);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							if (conFlag){
								sendMsg(1);
							}
							// Sent in both cases. The handler takes messages in order, so stopSelf
							// runs after any start request.
							sendMsg(2);
						}
					}).start();
				} else {
					sendMsg(2);
				}
			}
		}).start();
		return super.onStartCommand(intent, flags, startId);
	}

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public void onDestroy() {
		stop = false;
		super.onDestroy();
	}

	private boolean hasLogined() {
		boolean flag = true;
		AppConfig appconfig = new AppConfig();
		SharedPreferences app_preference = appconfig
				.getSharedPreferences(mContext);
		int logintype = appconfig.getlogintype(app_preference);
		String account = appconfig.getaccount(app_preference);
		if (account == null || logintype != 0) {
			flag = false;
		}
		return flag;
	}

	private boolean isNetAvailable() {
		boolean flag = false;
		// getActiveNetworkInfo returns null when no network is active, and that counts as
		// unavailable.
		if (ConnectivityManager.getActiveNetworkInfo() != null) {
			flag = ConnectivityManager.getActiveNetworkInfo().isAvailable();
		}
		return flag;
	}

	private void sendMsg(int which) {
		Message msg = new Message();
		msg.what = which;
		mHandler.sendMessage(msg);
	}
}
