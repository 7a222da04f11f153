// Stand-in for the Umeng auto-update SDK 2.x (umeng-update jar, com.umeng.update.UmengUpdateAgent) and
// its update server. A test publishes the latest release with publish(); none is published unless one
// does. update()/forceUpdate() compare the app's versionCode with it and answer on the UI thread:
// newer -> status 0 with an UpdateResponse, otherwise status 1, to the listener set; with auto popup on
// (the default) a newer release also shows the SDK's update dialog. unpublishAll() empties the server.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static UpdateResponse latest;
	private static boolean updateAutoPopup = true;
	private static UmengUpdateListener updateListener;

	/** The update server's side: make a release the latest one. */
	public static synchronized void publish(int versionCode, String version, String updateLog) {
		latest = new UpdateResponse(true, versionCode, version, updateLog);
	}

	/** The update server's side: withdraw every release. */
	public static synchronized void unpublishAll() {
		latest = null;
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void update(Context context) {
		// The check runs on any network here, unlike the SDK, whose update() by default checks
		// only on Wi-Fi while forceUpdate() ignores that setting.
		check(context);
	}

	public static void forceUpdate(Context context) {
		check(context);
	}

	private static void check(final Context context) {
		int current;
		try {
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			current = 0;
		}
		final UpdateResponse response;
		synchronized (UmengUpdateAgent.class) {
			response = latest != null && latest.versionCode > current ? latest : null;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (updateListener != null) {
					updateListener.onUpdateReturned(response != null ? 0 : 1, response);
				}
				if (response != null && updateAutoPopup) {
					showUpdateDialog(context, response);
				}
			}
		});
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
		// Both buttons only close the dialog here, whereas the SDK's update button starts the
		// download.
		new AlertDialog.Builder(context)
				.setTitle("发现新版本")
				.setMessage("最新版本：" + response.version + "\n\n更新内容\n" + response.updateLog)
				.setPositiveButton("立即更新", null)
				.setNegativeButton("以后再说", null)
				.show();
	}
}
