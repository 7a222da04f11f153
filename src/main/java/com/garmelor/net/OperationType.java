/*
 * Integer operation codes for server requests, grouped by area: connecting, registration and
 * login, passwords, user info, feedback, gateways, terminals, scenes, arming, device queries,
 * logs, verification codes and offline arming. As interface fields they are implicitly public,
 * static and final, so a class can implement the interface and use the names unqualified.
 */
package com.garmelor.net;

public interface OperationType {

	//------------------------连接
	public final static int CONNECT = 98;//连接服务器
	
	//---------------------帐号操作
	
	//------------注册登录
	public final static int REGISTER = 99;//注册
	/**
	 * Values are not sequential within or across groups. All lie between 97 and 150, and no two
	 * constants share a value, so they can serve together as switch labels.
	 */
	public final static int LOGIN = 97;//登录
	public final static int OTHERLOGIN = 100;//其他方式登录
	
	//------------密码操作
	public final static int UPDATEPASS = 101;//修改登录密码
	public final static int FORGETPASS = 114;//忘记登录密码
	public final static int UPDATEPASSWITHOUTODLPASS = 124;//修改登录密码(不需要原来密码)
	
	//-----------用户信息管理
	public final static int ACCOUNTMANAGER = 102;//用户信息管理
	
	//---------------------请求相关
	public final static int FEEDBACK = 127;//意见反馈
	
	
	//--------------------网关操作
	public static final int ADDGATEWAY = 103;//添加去网关
	/**
	 * The no-password variant is a separate code, 140, distinct from ADDGATEWAY's 103.
	 */
	public static final int ADDGATEWAYNOPASS = 140;//添加去网关(免密码)
	public final static int QUERYUSERALLGATEWAYS = 125;//查询用户所有设备信息
	public final static int DELETEGATEWAY = 120;//删除网关
	public final static int UPDATEGATEWAYINFO = 118;//修改网关信息
	public final static int CHECKGATEWAYCURRENT = 144;//查询指定网关是否已经添加
	public final static int CHECKGATEWAYLASTEST = 145;//检查网关版本是否为最新版本
	public final static int UPDATEGATEWAYVERSION = 146;//更新网管固件
	
	//---------------------终端操作
	public final static int ADDTERMINAL = 104;//添加终端
	public final static int UPDATETERMINALINFO = 119;//修改设备信息
	public final static int DELETETERMINAL = 121;//删除设备
	public final static int SCANGATEWAYTERMINAL = 105;//扫描指定网关设备
	public static final int CANCLETERMINALBIND = 106;//取消扫描指定网关设备
	
	//--------------------场景
	public final static int SETSENCEMODE = 132;//设置场景模式
	public final static int QUERYSCENES = 135;//查询场景信息
	
	//布撤防
	public final static int ARMING = 108;// 布防
	/**
	 * Arming, disarming and low-power arming take the adjacent codes 107 to 109.
	 */
	public final static int DISARMING = 109;// 撤防
	public final static int POWERLOWARMING = 107;// 低电量布防
	
	// 查询设备信息
	public final static int QUERYGATEWAYINFO = 110;// 查询网关信息
	/**
	 * The three query codes run from 110 to 112, and ARMINFOTIP follows at 113.
	 */
	public final static int QUERYTERMINALINFO = 111;// 查询终端信息
	public final static int QUERYGATEWAYLOG = 112;// 查询网关日志
	
	// 提示获取布撤防状态和用户操作日志
	public final static int ARMINFOTIP = 113;
	// 验证码登录
	public final static int CODELOGIN = 115;
	// 请求账户信息
	public final static int QUERYACCOUNTINFO = 116;
	
	//退出登录
	public final static int LOGOUT = 117;
	
	//获取或还原日志状态
	public final static int SETLOGSTATUS = 126;
	
	//获取验证码
	public final static int GETCODE = 149;
	
	//检查验证码是否正确
	public final static int CHECKCODE = 150;
	
	//第三方登录时，更新或还原推送日志状态
	public final static int QQSINALOGIN = 133;
	
	//网关离线布防
	public static final int GATEWAYOFFLINEARM = 129;
	
	//终端离线布防
	public static final int TERMINALOFFLINEARM = 128;
}
