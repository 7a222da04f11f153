// Stand-in for the QQ Connect SDK (open_sdk jar, com.tencent.tauth.Tencent), the QQ sign-in service.
// login() authorizes at once: on the UI thread the listener gets a JSONObject with a new access_token
// and the openid of the QQ user of this phone (made here, one per run), as QQ would hand back after the
// user agreed; the session stays with the app's one instance (createInstance keeps it per app id).
// openidOf(token) is QQ's token check, which the cloud server asks.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Tencent {

	private static final String USER_OPENID = UUID.randomUUID().toString().replace("-", "").toUpperCase();
	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private static Tencent instance;

	private String appId;
	private String accessToken;
	private String openId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static synchronized Tencent createInstance(String appId, Context context) {
		if (instance == null || !appId.equals(instance.appId)) {
			instance = new Tencent(appId);
		}
		return instance;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
				openId = USER_OPENID;
				tokens.put(accessToken, openId);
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

	public static String openidOf(String token) {
		return tokens.get(token);
	}

	/**
	 * This is always false and ignores its arguments, since login() answers without an activity;
	 * the SDK instead hands the QQ login activity's result to the listener here.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
