// Stand-in for the QQ Connect SDK (open_sdk jar, com.tencent.tauth.Tencent), the QQ sign-in service.
// login() authorizes at once: on the UI thread the listener gets a JSONObject with an access_token
// and openid made here (random), as QQ would hand back after the user agreed.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

	private String appId;
	private String accessToken;
	private String openId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
				openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
				JSONObject response = new JSONObject();
				try {
					response.put("ret", 0);
					response.put("openid", openId);
					response.put("access_token", accessToken);
					response.put("expires_in", "7776000");
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), appId));
					return;
				}
				listener.onComplete(response);
			}
		});
		return 0;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
