/*
 * Moves the app between screens: each static method builds an explicit Intent to one screen class,
 * may pack arguments into a Bundle under fixed string keys, and starts that screen from the passed
 * Activity. Two patterns are used. Methods that call startActivityForResult pass one of the
 * request-code constants, so the result comes back to the caller's onActivityResult tagged with
 * that code. Methods that call startActivity then finish the caller, so the new screen replaces
 * the current one instead of stacking on it. The class keeps no state of its own.
 */
package com.garmelor.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmelor.ui.AppForgetPass;
import com.garmelor.ui.AppRegisterGetCode;
import com.garmelor.ui.AppRegisterSetPassword;
import com.garmelor.ui.New_AreaList;
import com.garmelor.ui.New_CityList;
import com.garmelor.ui.New_Company_Introduce;
import com.garmelor.ui.New_Configuregateway_FirstStep;
import com.garmelor.ui.New_Configuregateway_ForthStep;
import com.garmelor.ui.New_Configuregateway_SecondStep_AirKiss;
import com.garmelor.ui.New_Configuregateway_ThirdStep;
import com.garmelor.ui.New_DeviceMgr_AddTerminal;
import com.garmelor.ui.New_DeviceMgr_CheckGatewayVersion;
import com.garmelor.ui.New_DeviceMgr_GatewayDetail;
import com.garmelor.ui.New_DeviceMgr_Gateway_List;
import com.garmelor.ui.New_DeviceMgr_TerminalDetail;
import com.garmelor.ui.New_DeviceMgr_WifiReset_Airkiss;
import com.garmelor.ui.New_GatewayLogin;
import com.garmelor.ui.New_Login;
import com.garmelor.ui.New_ProvinceList;
import com.garmelor.ui.New_Register_Protocal;
import com.garmelor.ui.New_ResetPassword;
import com.garmelor.ui.New_Security_ArmInfo_Detail;
import com.garmelor.ui.New_Security_Main;
import com.garmelor.ui.New_Security_Senceset;
import com.garmelor.ui.New_Security_Warminfo_List;
import com.garmelor.ui.New_Usercenter_Accountinfo;
import com.garmelor.ui.New_Usercenter_CommonQuestions;
import com.garmelor.ui.New_Usercenter_MessagePrompt;
import com.garmelor.ui.New_Usercenter_MessageSoundList;
import com.garmelor.ui.New_Usercenter_Mian;
import com.garmelor.ui.New_Usercenter_More_AboutUs;
import com.garmelor.ui.New_Usercenter_More_Feedback;
import com.garmelor.ui.New_Usercenter_More_Main;
import com.garmelor.ui.New_Usercenter_UpdatePassword;
import com.zxing.activity.CaptureActivity;

/**
 * Request codes run from 1 to 32 with no value repeated, which lets one onActivityResult tell
 * apart results from different screens; any new code must avoid these values.
 */
public class UIHelper {
	
	//声音列表第一次加载到声音列表的响应码
	public static final int SOUNDLIST_REQUEST_CODE = 5;
	//退出登录或者取消操作的响应码
	public static final int EXITANDCANCLE_REQUEST_CODE = 6;
	//常见问题的响应码
	public static final int QUESTION_REQUEST_CODE = 7;
	//完善网关信息的响应码
	public static final int PERFECTGWINFO_REQUEST_CODE = 8;
	//账户信息页面的相应码
	public static final int ACCOUNTINFO_REQUESTCODE = 9;
	//密码更新页面响应码
	public static final int UPDATEPASS_REQUESTCODE = 10;
	//消息提示页面响应码
	public static final int MESSAGEPROMPT_REQUESTCODE = 11;
	//更多页面的响应码
	public static final int MORE_REQUESTCODE = 12;
	//意见和建议页面的响应码
	public static final int FEEDBACK_REQUESTCODE = 13;
	//关于我们页面的响应码
	public static final int ABOUTUS_REQUESTCODE = 14;
	//网关详情页面响应码
	public static final int GWDETAILINFO_REQUESTCODE = 15;
	//省份页面响应码
	public static final int PROVINCELIST_REQUESTCODE = 16;
	//城市页面的响应码
	public static final int CITYLIST_REQUESTCODE = 17;
	//区域页面的响应码
	public static final int AREA_REQUESTCODE = 18;
	//终端详情页面响应码
	public static final int TERMINALDETAIL_REQUESTCODE = 19;
	//添加终端页面响应码
	public static final int ADDTERMINAL_REQUESTCODE = 20;
	//配置网关第一部响应码
	public static final int FIRSTSTEP_REQUESTCODE = 21;
	//配置网关第二部响应码
	public static final int SECONDSTEP_REQUESTCODE = 22;
	//配置网关第三部响应码
	public static final int THIRDSTEP_REQUESTCODE = 23;
	//配置网关第四部响应码
	public static final int FORTHSTEP_REQUESTCODE = 24;
	//报警详情响应码
	public static final int WARMDETAILINFO_REQUESTCODE = 25;
	//完善网关信息响应码
	public static final int PERFECTGATEWAYINFO_REQUESTCODE = 26;
	//wifi重置响应码
	public static final int WIFIRESET_REQUESTCODE = 27;
	//网关版本更新页面响应码
	public static final int GATEWAYUPDATEVERSION_REQUESTCODE = 28;
	//APP注册响应码
	public static final int APPREGISTER = 29;
	//APP注册页面设置密码响应码
	public static final int APPSETPASS = 30;
	//APP忘记密码页面响应码
	public static final int APPFORGETPASS = 31;
	//APP重新登录页面响应码
	public static final int APPGWLOGIN = 32;

	//报警列表第一次加载到详细响应的code
	public static final int ARMINFOLIST_REQUEST_CODE = 2;
	/**
	 * 扫描二维码的响应code
	 */
	public static final int ZXING_REQUEST_CODE = 1;
	//场景设置响应码
	public static final int SCENESET_REQUEST_CODE = 3;
	//协议响应码
	public static final int REGISTERPROTOCAL_REQUEST_CODE = 4;
	
	//跳转到手机登录界面
	public static void showLogin(Activity context){
		// FLAG_ACTIVITY_CLEAR_TOP means that if a login screen already sits lower in the task, the
		// activities above it are cleared instead of a second copy being stacked. finish then also
		// ends the caller, so Back does not return to it.
		Intent intent = new Intent(context,New_Login.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		context.finish();
	}
	
	//跳转到App重新登录页面
	public static void showAppGwLogin(Activity context){
		// Opened for a result under APPGWLOGIN, so the calling screen stays alive and receives the
		// outcome with code 32.
		Intent intent = new Intent(context,New_GatewayLogin.class);
		context.startActivityForResult(intent, APPGWLOGIN);
	}
	
	//跳转到忘记密码页面
	public static void showAppForgetPass(Activity context){
		// Started without a result, and the caller is finished, so this screen replaces the
		// current one rather than returning to it.
		Intent intent = new Intent(context,AppForgetPass.class);
		context.startActivity(intent);
		context.finish();
	}
	
	//跳转到App注册页面
	public static void showAppRegister(Activity context){
		// The result arrives under APPREGISTER (29), and the caller stays on the back stack.
		Intent intent = new Intent(context,AppRegisterGetCode.class);
		context.startActivityForResult(intent, APPREGISTER);
	}
	
	//跳转到App密码设置页面
	public static void showAppSetPass(Activity context,String phone,String code){
		// Phone and code travel under the keys "phone" and "code". Bundle lookups match exact
		// strings, so renaming a key here breaks the handoff unless the reading screen changes
		// too. The result comes back under APPSETPASS (30).
		Intent intent = new Intent(context,AppRegisterSetPassword.class);
		Bundle bundle=new Bundle();
		bundle.putString("phone", phone);
		bundle.putString("code", code);
		intent.putExtras(bundle);
		context.startActivityForResult(intent, APPSETPASS);
	}
	
	//跳转到重置密码页面
	public static void showResetPassword(Activity context) {
		// Replaces the caller like the other startActivity-plus-finish jumps; nothing is passed to
		// the new screen.
		Intent intent = new Intent(context,New_ResetPassword.class);
		context.startActivity(intent);
		context.finish();
	}
	
	//跳转到注册协议页面
	public static void showRegisterProtocal(Activity context){
		// The returned result is tagged REGISTERPROTOCAL_REQUEST_CODE, which is 4.
		Intent intent = new Intent(context,New_Register_Protocal.class);
		context.startActivityForResult(intent, REGISTERPROTOCAL_REQUEST_CODE);
	}
	
	//跳转到系统声音列表界面
	public static void showSysSoundList(Activity context) {
		// The result arrives with SOUNDLIST_REQUEST_CODE (5); no current selection is passed in.
		Intent intent = new Intent(context,New_Usercenter_MessageSoundList.class);
		context.startActivityForResult(intent, SOUNDLIST_REQUEST_CODE);
	}
	
	//跳转到账户信息界面
	public static void showAccountInfo(Activity context) {
		// Like the neighbouring user-center jumps, no extras are sent, so the caller tells
		// returning screens apart only by request code, here 9.
		Intent intent = new Intent(context,New_Usercenter_Accountinfo.class);
		context.startActivityForResult(intent, ACCOUNTINFO_REQUESTCODE);
	}

	//跳转到密码更新界面
	public static void showUpdatePass(Activity context) {
		// The result returns under UPDATEPASS_REQUESTCODE (10), and the caller stays below this
		// screen.
		Intent intent = new Intent(context,New_Usercenter_UpdatePassword.class);
		context.startActivityForResult(intent, UPDATEPASS_REQUESTCODE);
	}
	
	//跳转到消息提示界面
	public static void showMessagePrompt(Activity context) {
		// Tagged MESSAGEPROMPT_REQUESTCODE (11) on return.
		Intent intent = new Intent(context,New_Usercenter_MessagePrompt.class);
		context.startActivityForResult(intent, MESSAGEPROMPT_REQUESTCODE);
	}
	
	//跳转到更多界面
	public static void showMore(Activity context) {
		// Tagged MORE_REQUESTCODE (12) on return.
		Intent intent = new Intent(context,New_Usercenter_More_Main.class);
		context.startActivityForResult(intent, MORE_REQUESTCODE);
	}
	
	//跳转到意见和建议界面
	public static void showFeedback(Activity context) {
		// Tagged FEEDBACK_REQUESTCODE (13) on return.
		Intent intent = new Intent(context,New_Usercenter_More_Feedback.class);
		context.startActivityForResult(intent, FEEDBACK_REQUESTCODE);
	}
	
	//跳转到关于我们界面
	public static void showAboutus(Activity context) {
		// Tagged ABOUTUS_REQUESTCODE (14) on return.
		Intent intent = new Intent(context,New_Usercenter_More_AboutUs.class);
		context.startActivityForResult(intent, ABOUTUS_REQUESTCODE);
	}
	
	//跳转到网关详情界面
	public static void showNewDevicemgrGwDetail(Activity context,String gatewaySerial){
		// The serial goes under the key "gatewaySerial", the same key showgwUpdateversion uses, so
		// both screens are handed the gateway the same way. The result comes back under 15.
		Intent intent = new Intent(context,New_DeviceMgr_GatewayDetail.class);
		Bundle bundle=new Bundle();
    	bundle.putString("gatewaySerial", gatewaySerial);
    	intent.putExtras(bundle);
		context.startActivityForResult(intent, GWDETAILINFO_REQUESTCODE);
	}
	
	//跳转到省份界面
	public static void showProvinceList(Activity context){
		// Opens with no extras; the result returns under PROVINCELIST_REQUESTCODE (16).
		Intent intent = new Intent(context,New_ProvinceList.class);
		context.startActivityForResult(intent, PROVINCELIST_REQUESTCODE);
	}
	
	
	//跳转到城市界面
	public static void showCityList(Activity context,String provinceid){
		// The province id is stored under the key spelled "SeletctePrivince_ID", and that exact
		// spelling must be kept for the lookup to match. The result code is 17.
		Intent intent = new Intent(context,New_CityList.class);
		Bundle bundle=new Bundle();
        bundle.putString("SeletctePrivince_ID", provinceid);
        intent.putExtras(bundle);
		context.startActivityForResult(intent, CITYLIST_REQUESTCODE);
	}
	
	
	//跳转到区域界面
	public static void showAreaList(Activity context,String cityid){
		Intent intent = new Intent(context,New_AreaList.class);
		Bundle bundle=new Bundle();
        // Unlike showCityList, the id goes in through putCharSequence under the key
        // "SeletcteCity_ID"; the result returns under 18.
        bundle.putCharSequence("SeletcteCity_ID", cityid);
        intent.putExtras(bundle);
		context.startActivityForResult(intent, AREA_REQUESTCODE);
	}
	
	
	
	//跳转到终端详情界面
	public static void showTerDetail(Activity context,String gatewayserial,String terminalso,String selectname,int selecttype){
		// Four extras describe the chosen terminal: gateway serial "gatewaysn", terminal serial
		// "termsn", name "termname" and int type "termtype". The result returns under 19.
		Intent intent = new Intent(context,New_DeviceMgr_TerminalDetail.class);
	    Bundle bundle=new Bundle();
    	bundle.putString("gatewaysn", gatewayserial);
    	bundle.putString("termsn", terminalso);
    	bundle.putString("termname", selectname);
    	bundle.putInt("termtype", selecttype);
    	intent.putExtras(bundle);
		context.startActivityForResult(intent, TERMINALDETAIL_REQUESTCODE);
	}
	
	//打开自定的二维码扫描界面，which 表示发起扫描的界面
	public static void showZXing(Activity context,int which){
		// The int which is stored under the key "which", and the request code is always
		// ZXING_REQUEST_CODE (1), whatever value of which is passed.
		Intent intent = new Intent(context,CaptureActivity.class);
		Bundle bundle=new Bundle();
    	bundle.putInt("which", which);
    	intent.putExtras(bundle);
		context.startActivityForResult(intent, ZXING_REQUEST_CODE);
	}
	
	//添加终端界面
	public static void showAddterminal(Activity context,String gatewayserial){
		// Only the parent gateway serial is passed, under "gatewaysn"; the result returns under
		// 20.
		Intent intent = new Intent(context,New_DeviceMgr_AddTerminal.class);
		Bundle bundle=new Bundle();
    	bundle.putString("gatewaysn", gatewayserial);
    	intent.putExtras(bundle);
		context.startActivityForResult(intent, ADDTERMINAL_REQUESTCODE);
	}
	
	
	//配置网关第一部
	public static void showConfigfirstpage(Activity context,int who){
		// Each of the four configuration steps carries the int who under the key "who" and uses
		// its own request code from 21 to 24, so the caller can tell which step returned.
		Intent intent = new Intent(context,New_Configuregateway_FirstStep.class);
		Bundle bundle=new Bundle();
    	bundle.putInt("who", who);
    	intent.putExtras(bundle);
		context.startActivityForResult(intent, FIRSTSTEP_REQUESTCODE);
	}
	
	//配置网关第二部
	public static void showConfigsecondpage(Activity context,int who){
		// Same who extra as step one; returns under 22.
		Intent intent = new Intent(context,New_Configuregateway_SecondStep_AirKiss.class);
		Bundle bundle=new Bundle();
    	bundle.putInt("who", who);
    	intent.putExtras(bundle);
		context.startActivityForResult(intent, SECONDSTEP_REQUESTCODE);
	}
	
	//配置网关第三部
	public static void showConfigthirdpage(Activity context,String gatewaysn,int who){
		// Adds the gateway serial under "gatewaysn" alongside who; returns under 23.
		Intent intent = new Intent(context,New_Configuregateway_ThirdStep.class);
		Bundle bundle=new Bundle();
    	bundle.putString("gatewaysn", gatewaysn);
    	bundle.putInt("who", who);
    	intent.putExtras(bundle);
		context.startActivityForResult(intent, THIRDSTEP_REQUESTCODE);
	}
	
	//配置网关第四部
	public static void showConfigforthpage(Activity context,String[] configure,int who){
		// The array is put as given under "configure", with who alongside; returns under 24.
		Intent intent = new Intent(context,New_Configuregateway_ForthStep.class);
		Bundle bundle=new Bundle();
    	bundle.putStringArray("configure", configure);
    	bundle.putInt("who", who);
    	intent.putExtras(bundle);
		context.startActivityForResult(intent, FORTHSTEP_REQUESTCODE);
	}
	
	
	/**
	 * 报警信息列表界面
	 */
	public static void showArmInfoList(Activity context) {
		// who is fixed to 0 here, whereas showArmDetailInfo takes who from its caller; the result
		// returns under ARMINFOLIST_REQUEST_CODE (2).
		Intent intent = new Intent(context,New_Security_Warminfo_List.class);
		Bundle bundle=new Bundle();
    	bundle.putInt("who", 0);
    	intent.putExtras(bundle);
		context.startActivityForResult(intent, ARMINFOLIST_REQUEST_CODE);
	}
	
	//报警详细界面
	public static void showArmDetailInfo(Activity context, int eventid,String gatewaysn,String date,String gatewayname,String desc,int who) {
		// Packs the event id and who as ints, and the serial, date, gateway name and description
		// as strings, each under a key matching its parameter name; returns under 25.
		Intent intent = new Intent(context,New_Security_ArmInfo_Detail.class);
		Bundle bundle=new Bundle();
		bundle.putInt("who", who);
    	bundle.putInt("eventid", eventid);
    	bundle.putString("gatewaysn", gatewaysn);
    	bundle.putString("date", date);
    	bundle.putString("gatewayname", gatewayname);
    	bundle.putString("desc", desc);
    	intent.putExtras(bundle);
		context.startActivityForResult(intent, WARMDETAILINFO_REQUESTCODE);
	}
	
	//安全主页面的场景设置界面
	public static void showSceneSet(Activity context, String gatewaysn) {
		// The gateway serial goes under "gatewaysn"; the result returns under
		// SCENESET_REQUEST_CODE (3).
		Intent intent = new Intent(context,New_Security_Senceset.class);
		Bundle bundle=new Bundle();
    	bundle.putString("gatewaysn", gatewaysn);
    	intent.putExtras(bundle);
		context.startActivityForResult(intent, SCENESET_REQUEST_CODE);
	}
	
	/**
	 * 跳转到常见问题界面
	 */
	public static void showCommonQuestion(Activity context) {
		// No extras; the result returns under QUESTION_REQUEST_CODE (7).
		Intent intent = new Intent(context,New_Usercenter_CommonQuestions.class);
		context.startActivityForResult(intent, QUESTION_REQUEST_CODE);
	}
	
	//跳转到公司介绍界面
	public static void showCompanyIntroduce(Activity context){
		// Replaces the current screen: startActivity followed by finish, with no result expected.
		Intent intent = new Intent(context,New_Company_Introduce.class);
		context.startActivity(intent);
		context.finish();
	}
	
	
	//跳转到新的个人中心
	public static void showUserCenter(Activity context){
		// Same replace pattern as showDeviceMgr and showSecurityMain, so switching among these
		// top-level screens does not pile them up on the back stack.
		Intent intent = new Intent(context,New_Usercenter_Mian.class);
		context.startActivity(intent);
		context.finish();
	}
	
	//跳转到新的设备管理
	public static void showDeviceMgr(Activity context){
		// Finishes the caller after starting the gateway list, so Back from the list does not
		// return to it.
		Intent intent = new Intent(context,New_DeviceMgr_Gateway_List.class);
		context.startActivity(intent);
		context.finish();
	}
	
	//跳转到新的安全主页面
	public static void showSecurityMain(Activity context){
		// Also finishes the caller; nothing is passed in.
		Intent intent = new Intent(context,New_Security_Main.class);
		context.startActivity(intent);
		context.finish();
	}
	
	//跳转到wifi重置页面
	public static void showWifireset(Activity context,String fathergatewaysn) {
		// The serial goes under "fathergatewaysn", a different key from the "gatewaysn" used by
		// the other gateway jumps; returns under 27.
		Intent intent = new Intent(context,New_DeviceMgr_WifiReset_Airkiss.class);
		Bundle bundle=new Bundle();
		bundle.putString("fathergatewaysn", fathergatewaysn);
		intent.putExtras(bundle);
		context.startActivityForResult(intent, WIFIRESET_REQUESTCODE);
	}
	
	//跳转到网关版本更新界面
	public static void showgwUpdateversion(Activity context, String gatewaySerial){
		// Uses the key "gatewaySerial", as showNewDevicemgrGwDetail does; the result returns under
		// GATEWAYUPDATEVERSION_REQUESTCODE (28).
		Intent intent = new Intent(context,New_DeviceMgr_CheckGatewayVersion.class);
		Bundle bundle=new Bundle();
		bundle.putString("gatewaySerial", gatewaySerial);
		intent.putExtras(bundle);
		context.startActivityForResult(intent, GATEWAYUPDATEVERSION_REQUESTCODE);
	}
	
}
