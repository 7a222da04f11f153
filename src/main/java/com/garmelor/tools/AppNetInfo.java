/*
 * Reads the active network from ConnectivityManager to tell whether it is connected and what kind
 * it is. Both public methods go through getActiveInfo, and a null active network counts as no
 * network.
 */
package com.garmelor.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class AppNetInfo {

	private static final int NETTYPE_NONE = 0;
	private static final int NETTYPE_MOBILE = 1;
	private static final int NETTYPE_OTHER = 2;
	private static final int NETTYPE_WIFI = 3;

	/** 是否有可用网络 */
	public boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return info != null && info.isConnected();
	}

	/** 当前网络类型：0-无网络 1-移动网络 2-其他 3-WIFI */
	public int getNetworkType(Context context) {
		NetworkInfo info = getActiveInfo(context);
		if (info == null || !info.isConnected()) {
			return NETTYPE_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NETTYPE_WIFI;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return NETTYPE_MOBILE;
		}
		// Covers connected types that are neither WIFI nor mobile, such as Ethernet or Bluetooth.
		return NETTYPE_OTHER;
	}

	private NetworkInfo getActiveInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
