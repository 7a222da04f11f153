/*
 * Receiver that restarts CoreService after an abnormal exit. It starts the service only when the
 * normal-exit flag is false, a type-0 account and password are saved, and no running service has
 * CoreService's class name. The static flag blocks a second overlapping check and is cleared when
 * the check ends.
 */
package com.garmelor.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garmelor.app.AppConfig;
import com.garmelor.tools.SetNormalExitUnit;

import java.util.List;

public class MonitorStartCoreServiceBroadCast extends BroadcastReceiver {

	private static final String SERVICENAME = "com.garmelor.ui.CoreService";
	private static boolean flag = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!flag) {
			flag = true;
			if (!SetNormalExitUnit.getIsNormalExit(context)) {
				if (hasLogined(context)) {
					if (!isServiceWork(context)) {
						Intent mIntent = new Intent(context, CoreService.class);
						context.startService(mIntent);
					}
				}
			}
			flag = false;
		}
	}

	private boolean hasLogined(Context mContext) {
		boolean flag = true;
		AppConfig appconfig = new AppConfig();
		SharedPreferences app_preference = appconfig
				.getSharedPreferences(mContext);
		int logintype = appconfig.getlogintype(app_preference);
		String account = appconfig.getaccount(app_preference);
		String pass = appconfig.getpassword(app_preference);
		// Only login type 0 with both account and password present counts. Type 1 logins are never
		// restarted here.
		if (account == null || pass == null || logintype != 0) {
			flag = false;
		}
		return flag;
	}

	// 只关心核心服务
	public boolean isServiceWork(Context mContext) {
		// Scans at most 100 running services for CoreService's fully qualified class name. An
		// empty list means the service is not running.
		boolean isWork = false;
		ActivityManager myManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> myList = myManager
				.getRunningServices(100);
		if (myList.size() > 0) {
			for (int i = 0; i < myList.size(); i++) {
				String mName = myList.get(i).service.getClassName().toString();
				if (mName.equals(SERVICENAME)) {
					isWork = true;
					break;
				}
			}
			return isWork;
		} else
			return false;
	}

}
