// Stand-in for the Sina Weibo Android SDK (weibosdkcore jar): the app's key, redirect URL and scope.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	/**
	 * The arguments are dropped here, while the SDK keeps them for the authorization.
	 */
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
