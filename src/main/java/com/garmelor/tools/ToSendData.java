package com.garmelor.tools;

import com.garmelor.net.OperationType;
import com.garmelor.net.RequestDirection;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.simple.JSONObject;

/**
 * Each method builds one request packet. It packs its arguments into a payload, then wraps it with
 * packMsgDatastep, adding a value from makeRandom, a direction and a per-request type code.
 * The direction is RequestDirection.YREQUESTH everywhere except the four confirmation messages,
 * which pass RequestDirection.YRESPONDH.
 */
public class ToSendData {

	/**
	 * 0到99之间的随机数
	 * 
	 * @return
	 */
	public static int makeRandom() {
		// Math.random() is in [0,1) and the cast truncates, so the result is 0..99. For example,
		// 0.9999 * 100 = 99.99, which gives 99. Values can repeat across calls.
		return (int) (Math.random() * 100);
	}

	/**
	 * 用户登录
	 * 
	 * @param account
	 *            账号
	 * @param pwd
	 *            密码
	 * @param loginkind
	 *            登录类型
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgusrlogin(String account, String pwd, String loginkind)
			throws IOException {
		// The array order is the field order in the payload: account, password, then login type.
		String[] userinfo = new String[] { account, pwd, loginkind };
		byte[] userpacker = AppPackData.packStrDatastep(userinfo);
		byte[] usermsgpacker = AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH,
				OperationType.LOGIN, userpacker);
		return usermsgpacker;
	}

	/**
	 * 用户注册
	 * 
	 * @param map
	 *            注册所填的信息
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgregister(Map<String, Object> map) throws IOException {
		// The whole map goes to packMapDatastep. Which keys are required is not checked here.
		byte[] rgjson = AppPackData.packMapDatastep(map);
		byte[] rgmsg = AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.REGISTER, rgjson);

		return rgmsg;
	}

	/**
	 * qq和新浪微博登录
	 * 
	 * @param logintype
	 *            登录类型
	 * @param Token
	 *            第三方登录标识
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgQQSinalogin(String logintype, String Token)
			throws IOException {
		String[] userinfo = new String[] { logintype, Token };
		byte[] userpacker = AppPackData.packStrDatastep(userinfo);
		byte[] usermsgpacker = AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH,
				OperationType.QQSINALOGIN, userpacker);
		return usermsgpacker;
	}

	/**
	 * 带验证码登录
	 * 
	 * @param account
	 *            账号
	 * @param code
	 *            验证码
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgcodelogin(String account, String code)
			throws IOException {
		String[] userinfo = new String[] { account, code };
		byte[] userpacker = AppPackData.packStrDatastep(userinfo);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.CODELOGIN, userpacker);
	}
	
	/**
	 * 忘记密码
	 * @param map
	 * @throws IOException
	 */
	public static byte[] msgforgetpass(Map<String, Object> map) throws IOException {
		byte[] fpjson = AppPackData.packMapDatastep(map);
		byte[] fpmsg = AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.FORGETPASS, fpjson);
		return fpmsg;
	}

	/**
	 * 忘记密码后重置密码
	 * @param map
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgresetpass(Map<String, Object> map) throws IOException {
		byte[] resetpjson = AppPackData.packMapDatastep(map);
		byte[] remsg = AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.UPDATEPASSWITHOUTODLPASS, resetpjson);
		return remsg;
	}
	/**
	 * 修改密码
	 * @param map
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgupdatepass(Map<String, Object> map) throws IOException{
		byte[] uppassjson = AppPackData.packMapDatastep(map);
		byte[] uppassmsg = AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.UPDATEPASS, uppassjson);
		return uppassmsg;
	}
	
	/**
	 * 保存用户账号设置项
	 * 
	 * @param map
	 *            用户账号信息
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgaccountmgr(Map<String, Object> map)
			throws IOException {
		byte[] accountjson = AppPackData.packMapDatastep(map);
		byte[] accountmsg = AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH,
				OperationType.ACCOUNTMANAGER, accountjson);
		return accountmsg;
	}

	/**
	 * 添加网关
	 * 
	 * @param map
	 *            网关基本信息
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgaddgw(Map<String, Object> map) throws IOException {
		byte[] addgwjson = AppPackData.packMapDatastep(map);
		byte[] addgwmsg = AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.ADDGATEWAYNOPASS,
				addgwjson);
		return addgwmsg;
	}

	/**
	 * 添加传感器
	 * 
	 * @param map
	 *            传感器基本信息
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgaddterminal(Map<String, Object> map)
			throws IOException {
		byte[] addterjson = AppPackData.packMapDatastep(map);
		byte[] addtermsg = AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.ADDTERMINAL,
				addterjson);
		return addtermsg;
	}

	/**
	 * 取消传感器绑定
	 * 
	 * @param gatewaysn
	 *            网关编号
	 * @param serialno
	 *            传感器编号
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgcancleterminalbind(String gatewaysn, String serialno)
			throws IOException {
		// The gateway number comes before the sensor number, as in every two-field request in this
		// class.
		String[] cancleterminal = new String[] { gatewaysn, serialno };
		byte[] canclebindjson = AppPackData.packStrDatastep(cancleterminal);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.CANCLETERMINALBIND,
				canclebindjson);
	}

	/**
	 * 布防
	 * 
	 * @param gatewaysn
	 *            网关编号
	 * @param mode
	 *            布防模式
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgNewArming(String gatewaysn, int mode)
			throws IOException {
		// This is built as a JSONArray rather than through packStrDatastep, so mode stays a JSON
		// number. For example, ("GW01", 2) gives ["GW01",2]. getBytes() uses the platform default
		// charset.
		JSONArray json = new JSONArray();
		json.put(gatewaysn);
		json.put(mode);
		byte[] tmpjso = json.toString().getBytes();
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.ARMING, tmpjso);
	}

	/**
	 * 撤防
	 * 
	 * @param gatewaysn
	 *            网关编号
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgdisarming(String gatewaysn) throws IOException {
		String[] mdisArming = new String[] { gatewaysn };
		byte[] disarmjson = AppPackData.packStrDatastep(mdisArming);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.DISARMING, disarmjson);
	}

	/**
	 * 查询网关信息
	 * 
	 * @param gatewaysn
	 *            网关编号
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgquerygwinfo(String gatewaysn) throws IOException {
		String[] mgateway = new String[] { gatewaysn };
		byte[] qgwijson = AppPackData.packStrDatastep(mgateway);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.QUERYGATEWAYINFO, qgwijson);
	}

	/**
	 * 查询传感器信息
	 * 
	 * @param gatewaysn
	 *            网关编号
	 * @param serialno
	 *            传感器编号
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgqueryterinfo(String gatewaysn, String serialno)
			throws IOException {
		String[] mterminal = new String[] { gatewaysn, serialno };
		byte[] qtermijson = AppPackData.packStrDatastep(mterminal);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.QUERYTERMINALINFO, qtermijson);
	}

	/**
	 * 编辑网关保存信息
	 * 
	 * @param map
	 *            网关信息
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgupdategwinfo(Map<String, Object> map)
			throws IOException {
		byte[] updgwjson = AppPackData.packMapDatastep(map);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.UPDATEGATEWAYINFO, updgwjson);
	}

	/**
	 * 编辑传感器保存
	 * 
	 * @param map
	 *            传感器信息
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgupdateterinfo(Map<String, Object> map)
			throws IOException {
		byte[] updterjson = AppPackData.packMapDatastep(map);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.UPDATETERMINALINFO, updterjson);
	}

	/**
	 * 删除网关
	 * 
	 * @param gatewaysn
	 *            网关编号
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgdeletegw(String gatewaysn) throws IOException {
		String[] Gateway = new String[] { gatewaysn };
		byte[] delgwjson = AppPackData.packStrDatastep(Gateway);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.DELETEGATEWAY, delgwjson);
	}

	/**
	 * 删除传感器
	 * 
	 * @param gatewaysn
	 *            网关编号
	 * @param termsn
	 *            传感器编号
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgdeleteterminal(String gatewaysn, String termsn)
			throws IOException {
		String[] Terminal = new String[] { gatewaysn, termsn };
		byte[] delterjson = AppPackData.packStrDatastep(Terminal);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.CANCLETERMINALBIND, delterjson);
	}

	/**
	 * 查询用户账号信息
	 * 
	 * @param account
	 *            账号
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgqueryaccountinfo(String account) throws IOException {
		String[] maccount = new String[] { account };
		byte[] accounjson = AppPackData.packStrDatastep(maccount);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.QUERYACCOUNTINFO, accounjson);
	}

	/**
	 * 查询用户下所有网关信息
	 * 
	 * @param query
	 *            account
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgqueryuserallgws(String query) throws IOException {
		String[] mquery = new String[] { query };
		byte[] querygws = AppPackData.packStrDatastep(mquery);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.QUERYUSERALLGATEWAYS, querygws);
	}

	/**
	 * 提交用户反馈
	 * 
	 * @param feedbackstr
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgfeedback(String feedbackstr) throws IOException {
		String[] mfeedback = new String[] { feedbackstr };
		byte[] feedbacks = AppPackData.packStrDatastep(mfeedback);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.FEEDBACK, feedbacks);
	}

	/**
	 * 查询网关日志
	 * 
	 * @param gatewaysn
	 *            网关编号
	 * @param readstate
	 *            报警状态
	 * @param page
	 *            当前页
	 * @param eachpagenum
	 *            一页多少
	 * @return
	 * @throws IOException
	 */
	public static byte[] msggwlog(String gatewaysn, int readstate, int page,
			int eachpagenum) throws IOException {
		// The field order is fixed: gateway, read state, page, page size. For example, ("GW01", 0,
		// 1, 20) gives ["GW01",0,1,20].
		JSONArray json = new JSONArray();
		json.put(gatewaysn);
		json.put(readstate);
		json.put(page);
		json.put(eachpagenum);
		byte[] tmpjso = json.toString().getBytes();
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.QUERYGATEWAYLOG, tmpjso);
	}

	/**
	 * 批量修改日志事件为已读
	 * 
	 * @param selectedeventids
	 *            eventid编号列表
	 * @param status
	 *            status 报警状态
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgsetmanyunreadToread(List<Integer> selectedeventids,
			int status) throws IOException {
		JSONArray json = new JSONArray();
		JSONArray jsonevent = new JSONArray();
		// The payload always has two positions. A null list gives [null,1] for status 1, and an
		// empty list gives [[],1]. Ids 3 and 5 with status 1 give [[3,5],1].
		if (selectedeventids != null) {
			for (int k = 0; k < selectedeventids.size(); k++) {
				jsonevent.put(selectedeventids.get(k));
			}
			json.put(jsonevent);
		} else {
			json.put(null);
		}
		json.put(status);
		byte[] tmpjso = json.toString().getBytes();
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.SETLOGSTATUS, tmpjso);
	}

	/**
	 * 用户确认网关断电
	 * 
	 * @return
	 * @throws IOException
	 */
	public static byte[] msggwoffline() throws IOException {
		// The payload is always the single string "0". These four confirmation messages differ
		// only in their type code.
		String[] mbyte = new String[] { "0" };
		byte[] gwoffline = AppPackData.packStrDatastep(mbyte);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YRESPONDH, OperationType.GATEWAYOFFLINEARM, gwoffline);
	}

	/**
	 * 用户确认传感器断电
	 * 
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgteroffline() throws IOException {
		String[] mbyte = new String[] { "0" };
		byte[] teroffline = AppPackData.packStrDatastep(mbyte);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YRESPONDH, OperationType.TERMINALOFFLINEARM, teroffline);
	}

	/**
	 * 用户确认温度警报
	 * 
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgwarmtip() throws IOException {
		String[] mbyte = new String[] { "0" };
		byte[] warminfotip = AppPackData.packStrDatastep(mbyte);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YRESPONDH, OperationType.ARMINFOTIP, warminfotip);
	}

	/**
	 * 用户确认电量低
	 * 
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgpowerlow() throws IOException {
		String[] mbyte = new String[] { "0" };
		byte[] powerlowarm = AppPackData.packStrDatastep(mbyte);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YRESPONDH, OperationType.POWERLOWARMING, powerlowarm);
	}

	/**
	 * 查询场景模式
	 * 
	 * @param gatewaysn
	 *            网关编号
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgqueryscenes(String gatewaysn) throws IOException {
		String[] mquery = new String[] { gatewaysn };
		byte[] mgw = AppPackData.packStrDatastep(mquery);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.QUERYSCENES, mgw);
	}

	/**
	 * 查询指定的场景模式
	 * 
	 * @param gatewaysn
	 *            网关编号
	 * @param which
	 *            场景模式
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgquerymainscenes(String gatewaysn, int which)
			throws IOException {
		// The scene number goes in as a JSON number after the gateway. For example, ("GW01", 3)
		// gives ["GW01",3].
		JSONArray json = new JSONArray();
		json.put(gatewaysn);
		json.put(which);
		byte[] mjson = json.toString().getBytes();
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.QUERYSCENES, mjson);
	}

	/**
	 * 场景模式设置保存
	 * @param mjson
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgsencemodeset(byte[] mjson) throws IOException {
		// mjson is sent exactly as given, so the caller decides its content and encoding.
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.SETSENCEMODE, mjson);
	}

	/**
	 * 查询网关当前版本
	 * @param gatewaysn
	 * @return
	 * @throws IOException
	 */
	public static byte[] msggwcurrentversion(String gatewaysn)throws IOException {
		String[] mquery = new String[] { gatewaysn };
		byte[] mgw = AppPackData.packStrDatastep(mquery);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.CHECKGATEWAYCURRENT, mgw);
	}

	/**
	 * 网关版本升级-检查是否有最新版本
	 * @param gatewaysn 网关编号
	 * @return
	 * @throws IOException
	 */
	public static byte[] msggwlastestversion(String gatewaysn)throws IOException {
		String[] mquery = new String[] { gatewaysn };
		byte[] mgw = AppPackData.packStrDatastep(mquery);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.CHECKGATEWAYLASTEST, mgw);
	}

	/**
	 * 网关版本升级
	 * @param gatewaysn 网关编号
	 * @return
	 * @throws IOException
	 */
	public static byte[] msggwupdate(String gatewaysn)throws IOException {
		String[] mquery = new String[] { gatewaysn };
		byte[] mgw = AppPackData.packStrDatastep(mquery);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.UPDATEGATEWAYVERSION, mgw);
	}
	
	/**
	 * 向服务器提交手机号
	 * @param phone
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgPhone(String phone) throws IOException {
		String[] mphone = new String[] { phone };
		byte[] mobile = AppPackData.packStrDatastep(mphone);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.GETCODE, mobile);
	}
	
	/**
	 * 仅仅向服务器提交验证码
	 * @param phone
	 * @param code 
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgCodeNoP(String phone,String code)throws IOException{
		String[] mphone = new String[] { phone,code };
		byte[] pac = AppPackData.packStrDatastep(mphone);
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.CHECKCODE, pac);
	}
	
	
	/**
	 * 给服务器发送手机号，创建密码
	 * @param phone 用户手机号
	 * @param code 手机验证码
	 * @return
	 * @throws IOException
	 */
	public static byte[] msgCodeWithP(String phone,String code,Map<String, Object> passMap) throws IOException {
		// The passMap entries are copied into a new object, and a null map throws
		// NullPointerException from putAll. The payload order is phone, code, then that object.
		JSONObject jo = new JSONObject();
		jo.putAll(passMap);
		JSONArray ja = new JSONArray();
		ja.put(phone);
		ja.put(code);
		ja.put(jo);
		byte[] msg = ja.toString().getBytes();
		// This shares type code 0x96 with msgCodeNoP. Here a third element carries the password
		// fields.
		return AppPackData.packMsgDatastep(makeRandom(), RequestDirection.YREQUESTH, OperationType.CHECKCODE, msg);
	}
}
