// Stand-in for the Sina Weibo Android SDK (weibosdkcore jar, SSO through the Weibo client), the Weibo
// sign-in service. authorize() completes at once: on the UI thread the listener gets a Bundle with a new
// access_token and the uid of the Weibo user of this phone (made here, one per run), as Weibo would hand
// back after the user agreed. uidOf(token) is Weibo's token check, which the cloud server asks.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SsoHandler {

	private static final Random random = new Random();
	private static final String USER_UID = String.valueOf(1000000000L + (long) (random.nextDouble() * 9000000000L));
	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				String token = "2.00" + UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, USER_UID);
				values.putString("access_token", token);
				values.putString("uid", USER_UID);
				values.putString("expires_in", "157679999");
				listener.onComplete(values);
			}
		});
	}

	public static String uidOf(String token) {
		return tokens.get(token);
	}

	/**
	 * This does nothing here, since authorize() has already answered; in the SDK it passes the
	 * Weibo client's activity result on to the listener.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
