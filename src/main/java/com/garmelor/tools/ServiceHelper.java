/*
 * Static helpers that start, bind, stop and unbind an Android service. Every call sits in a try
 * block whose catch discards the exception, so failures are never reported to the caller.
 */
package com.garmelor.tools;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.garmelor.ui.CoreService;

/**
 * 该类封装了绑定和停止服务的操作
 */
public class ServiceHelper {

	/**
	 * 绑定后台服务,自动生成服务
	 * 
	 * @param context
	 * @param cl
	 * @param conn
	 */
	public static void startAndBindService(Context context, Class<?> cl,
			ServiceConnection conn) {
		try {
			Intent intent = new Intent(context, cl);
			// BIND_AUTO_CREATE creates the service if needed, and the following startService also
			// starts it, so it keeps running after this connection is unbound.
			context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
			context.startService(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * 只是绑定后台服务
	 * 
	 * @param context
	 * @param cl
	 * @param conn
	 */
	public static void onlyBindService(Context context, Class<?> cl,
			ServiceConnection conn) {
		try {
			Intent bindintent = new Intent(context, cl);
			context.bindService(bindintent, conn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
		}
	}

	/**
	 * 只是停止服务
	 * 
	 * @param context
	 * @param cl
	 */
	public static void onlyStopService(Context context, Class<?> cl) {
		try {
			Intent bindintent = new Intent(context, cl);
			context.stopService(bindintent);
		} catch (Exception e) {
		}
	}

	/**
	 * 仅仅停止该服务
	 * 
	 * @param context
	 */
	public static void onlyStopServiceWithPack(Context context) {
		try {
			Context mContext = context.getApplicationContext();
			Intent intent = new Intent(mContext, CoreService.class);
			intent.setPackage(mContext.getPackageName());
			mContext.stopService(intent);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * 仅仅解绑该服务
	 * @param context
	 * @param mBinder
	 * @param conn
	 */
	public static void onlyUnbindService(Context context,
			CoreService.MyBinder mBinder, ServiceConnection conn) {
		// The unbind happens only when a binder was received. For a null binder nothing is called,
		// and any error thrown by unbindService, such as for a connection that was never bound, is
		// swallowed.
		if (mBinder != null) {
			try {
				context.unbindService(conn);
			} catch (Exception e) {
			}
		}
	}
}
