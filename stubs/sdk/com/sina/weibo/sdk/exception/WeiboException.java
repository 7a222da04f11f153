// Stand-in for the Sina Weibo Android SDK (weibosdkcore jar): its unchecked error type.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}
}
