/*
 * Fixed Sina Weibo login settings: the app key, the requested permission scope and the
 * authorization redirect address.
 */
package com.garmelor.app;

/**
 * SCOPE joins its permission names with commas into one string, with no spaces between them.
 */
public class SinaWeiboAppConstant {

	/** 新浪微博相关配置 APP_KEY */
	public static final String APP_KEY = "YOUR_SINA_APP_KEY";
	/** 应用需要获得的权限 */
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
	/** 授权回调 REDIRECT_URL */
	public static final String REDIRECT_URL = "http://auth.example/weibo/after";

}
