/*
 * Fixed QQ login settings: the app id and the requested permission scope.
 */
package com.garmelor.app;

public class QQAppConstant {

	/** QQ互联的APP ID */
	public static final String APP_ID = "YOUR_QQ_APP_ID";

	/** 应用需要获得的权限 */
	public static final String SCOPE = "get_user_info";
}
