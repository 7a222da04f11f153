// Stand-in for the Sina Weibo Android SDK (weibosdkcore jar, SSO through the Weibo client), the Weibo
// sign-in service. authorize() completes at once: on the UI thread the listener gets a Bundle with an
// access_token and uid made here (random), as Weibo would hand back after the user agreed.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.Random;
import java.util.UUID;

public class SsoHandler {

	private static final Random random = new Random();

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				values.putString("access_token", "2.00" + UUID.randomUUID().toString().replace("-", ""));
				values.putString("uid", String.valueOf(1000000000L + (long) (random.nextDouble() * 9000000000L)));
				values.putString("expires_in", "157679999");
				listener.onComplete(values);
			}
		});
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
