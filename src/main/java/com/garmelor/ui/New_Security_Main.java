/*
 * Runs the security home screen: it loads the user's gateways, or for a gateway login the single
 * gateway named by the stored account, and shows the selected gateway's scene mode, terminal
 * status icons and recent log entries. It also sends arm, disarm and gateway upgrade commands. A
 * request is sent through mBinder.senddata only when getConnectStatus() returns 3; it shows a
 * loading Dialog and schedules a one-shot Timer that posts a 99xx timeout code. Replies reach
 * receiverHandler, a worker Thread parses them into shared fields, and a numbered message to
 * mhandler applies the result on the main thread, cancels the matching timer and dismisses the
 * dialog.
 */
package com.garmelor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.adapter.ListViewSecurityGatewaysListAdapter;
import com.garmelor.adapter.ListViewSecurityMainArmInfoListAdapter;
import com.garmelor.app.AppConfig;
import com.garmelor.app.AppContext;
import com.garmelor.common.GatewaylogInfo;
import com.garmelor.common.SceneModeInfo;
import com.garmelor.common.UIHelper;
import com.garmelor.common.UserAllGatewaiesInfo;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppPackData;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.FastClickUtils;
import com.garmelor.tools.StringHelper;
import com.garmelor.tools.ToSendData;
import com.umeng.update.UmengUpdateAgent;
import com.zenrario.garmelor.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class New_Security_Main extends BaseClassOfActivities {
	private ImageView security_alarm_img;
	private RelativeLayout bottomsecurity_layout;
	private RelativeLayout bottomdevice_layout;
	private RelativeLayout bottomusercenter_layout;
	private RelativeLayout bottomhelpful_layout;
	//select gw list
	private RelativeLayout top_gw_layout;
	/**
	 * Arrow beside the top gateway name: the "up" image while the gateway list is hidden and
	 * "down" while it is open.
	 */
	private ImageView top_gw_updown_img;
	private RelativeLayout top_set_img_layout;
	private TextView top_gwname_tx;
	private TextView top_gw_state;
	private ListView gw_listview;
	/**
	 * Rebuilt from scratch each time list is replaced, in message 1 and in the gateway-login
	 * branch of message 7.
	 */
	private ListViewSecurityGatewaysListAdapter gwadapter;
	//arm and disarm
	private ImageView armanddisarm_img;
	private ImageView disarmmode_img;
	private ImageView disarmmode_spot_img;
	private ImageView nightmode_img;
	private ImageView nightmode_spot_img;
	private ImageView outmode_img;
	private ImageView outmode_spot_img;
	private ImageView homemode_img;
	private ImageView homemode_spot_img;
	/**
	 * One summary icon per terminal group, coloured by setTerminalImgStateMethod from the matching
	 * alert and status lists; setgetgwdetailfailImgstate resets all four to the default image.
	 */
	private ImageView yaokongterstate_img;
    private ImageView yanwuterstate_img;
    private ImageView hongwaiterstate_img;
    private ImageView menciterstate_img;
    //arm info tips
    private TextView arminfotip2;
	private ListView arminfo_list;
	/**
	 * Created only in message 3, when the first log entries arrive, so it exists whenever
	 * arminfolist is non-empty; displayRefresh and onActivityShared depend on that before calling
	 * notifyDataSetChanged.
	 */
	private ListViewSecurityMainArmInfoListAdapter arminfoadapter;
    private SharedPreferences app_preference;
	private AppConfig appconfig;
	/**
	 * Read once in initWidget; 1 selects the gateway-login path, where login_account serves as the
	 * gateway serial, and any other value selects the account path that lists all gateways.
	 */
	private int logintype_flag;
    private AppLoadDataDialog apploaddialog;
	private AppNetInfo appnetinfo;
	/**
	 * Gateways shown in the drop-down list; after a load, index 0 is the gateway shown at the top.
	 * AnalyzeAllGWS replaces the whole object on a worker thread, while the gateway-login branch
	 * of message 7 refills it in place.
	 */
	private List<UserAllGatewaiesInfo> list=null;//用于保存网关
	/**
	 * Holds the one gateway parsed from a detail reply during a gateway login; message 7 copies it
	 * into list on the main thread.
	 */
	private List<UserAllGatewaiesInfo> gwlogintemplist=null;
	/**
	 * Single object that AnalyzeGwdetailInfo refills on every gateway-login detail reply;
	 * onActivityResult swaps in a fresh instance before reloading.
	 */
	private UserAllGatewaiesInfo gwlogintopgateway;
	private String login_account;
	/**
	 * Scene entries from the last successful scene reply; setSceneImgstate picks the current mode
	 * out of it.
	 */
	private List<SceneModeInfo> modelist=null;
	/**
	 * arminfolist backs the visible log list; arminfotemplist is filled by AnalyzeGwlog off the
	 * main thread, and message 3 copies it across so the adapter's list only changes on the main
	 * thread.
	 */
	private List<GatewaylogInfo> arminfolist=null;
	private List<GatewaylogInfo> arminfotemplist=null;
	
	/**
	 * Alert-status values, one per terminal of each group, taken from the "terminals" array of a
	 * detail reply; index i lines up with index i of the matching *statelist field.
	 */
	private List<Integer> yaokongterlist;
    private List<Integer> menciterlist;
    private List<Integer> hongwaiterlist;
    private List<Integer> yanwuterlist;
	
	//normal send timer
    private Timer mTimerquerygwsDialog;
    private Timer mTimerquerygwterDialog;
	private Timer mTimerquerysceneDialog;
	private Timer mTimerqueryarminfoDialog;
	private Timer mTimerarmDialog;
    private Timer mTimerdisarmDialog;
    //upgrade
    private Timer querygcurrentTimer;
    private Timer queryglastestTimer;
    private Timer updateTimer;
	//top gateway
	private UserAllGatewaiesInfo currenttopgateway;
	/**
	 * Only its parity matters: gwslistvisible opens the list when the value is even and closes it
	 * when it is odd, and every path that hides the list also increments it. Message 7 treats any
	 * value above 0 as proof that the user has used the list.
	 */
	private int top_gw=0;
	//selected gateway index
	private int selectquerywhich=-1;
	//信息加载对话框
	private Dialog querygwsDialog;
	private Dialog querygwterDialog;
	private Dialog querysceneDialog;
	private Dialog queryarminfoDialog;
    private Dialog querygcurrentDialog;//升级版本
    private Dialog queryglastestDialog;
	private Dialog armDialog;
    private Dialog disarmDialog;
    private Dialog updateDialog;
	//布防撤防命令状态
	private int currentmode=0;//当前模式
    /**
     * Mode sent by the last arm request; message 9 copies it into currentmode only once the
     * gateway has confirmed the change.
     */
    private int clickwhichmode=0;//即将改变的模式
	//retmsg
	private List<Integer> yaokongterstatelist;
    private List<Integer> menciterstatelist;
    private List<Integer> hongwaiterstatelist;
    private List<Integer> yanwuterstatelist;
	/**
	 * Set when a gateway-login detail reply has no gateway name; the check after the switch then
	 * shows the configure prompt once all loading dialogs have closed.
	 */
	private boolean isperfectinfo=false;
	/**
	 * Chooses how a gateway-detail reply is reported: false gives messages 7/8, which also update
	 * the top gateway, and true gives 13/14, which only repaint the terminal icons.
	 */
	private boolean isRefreshGwTerinfo=false;
	/**
	 * Keeps the upgrade prompt to at most one per version check; getGwVersion clears it and the
	 * post-switch check sets it.
	 */
	private boolean isCheckVersion=false;
    private AlertDialog mygwloginDialog;
    private AlertDialog upGwVersiondialog;
	private AlertDialog mydisarmDialog;
	//消息通道
    private Handler mhandler;
    //msgrcv
    private byte[] innerdata;
    private byte[] armanddisarminnerdata;
    private byte[] arminfoinnerdata;
    private byte[] sceneinnerdata;
    private byte[] gwdetailinnerdata;
    private byte[] innerdataC;
    private byte[] innerdataL;
    private byte[] innerdataS;
    //failure flag
    private String allgwfailure;
    private String armanddisarmfailure;
    private String scenefailure;
    private String gwdetailfailure;
    /**
     * Current and latest firmware versions of the top gateway. They are compared after every
     * message, and the failure and timeout cases reset both to null so no comparison can fire.
     */
    private String versionC;
    private String versionL;
    private String failureS;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    // The no-title feature has to be requested before setContentView, or the window rejects
	    // it.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_security_main);
        // receiverHandler ignores broadcasts unless this value marks the security screen as
        // current.
        AppContext.whichActivity=CurrentActivity.SecurityMain;
        //检测版本更新提醒
        UmengUpdateAgent.update(this);
		// Looks up views and creates the dialogs and lists that the handler and the listeners
		// below dereference, so it has to run before they do.
		initWidget();
		super.onCreate(savedInstanceState);
		mhandler=new Handler(getMainLooper()) {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
                // Gateways loaded. AnalyzeGwdetailInfo does not run here; the first entry, which
                // AnalyzeAllGWS may have swapped in as the last clicked gateway, becomes the top
                // one. An offline gateway only gets its name and state shown; an online one also
                // has its detail and scenes fetched. An empty result opens the add-gateway prompt.
                case 1:
                    distimerqwg();
                    if (!list.isEmpty()) {
                        gwadapter = new ListViewSecurityGatewaysListAdapter(New_Security_Main.this, list,
                                R.layout.new_securitygateway_list_item);
                        gw_listview.setAdapter(gwadapter);
                        AppContext.setListViewHeightBasedOnChildren(gw_listview);
                        if (list.get(0).getonlineFlag() == 0) {
                            currenttopgateway = list.get(0);
                            setGwOfflineTxstate();
                            querygwsDialog.dismiss();
                        } else {
                            selectquerywhich = 0;
                            currenttopgateway = list.get(selectquerywhich);
                            setGwOnlineTxstate();
                            querygwsDialog.dismiss();
                            getGwDetailandSceneinfo(currenttopgateway);
                        }
                    } else {
                        querygwsDialog.dismiss();
                        addgwtip();
                    }
                    break;
                // The gateway query failed; only the server's message is shown, and the screen
                // keeps its previous state.
                case 2:
                    distimerqwg();
                    querygwsDialog.dismiss();
                    AppToast.dialogcenter(New_Security_Main.this, allgwfailure);
                    break;
                // Log entries arrived. They are copied into the shown list, the list is resized to
                // fit its rows, and display() sounds the alarm and shows the alarm icon.
                // isdonearminfo goes back to 0 both with and without entries.
                case 3:
                    distimerqarminfo();
                    if (!arminfotemplist.isEmpty()) {
                        arminfolist.clear();
                        for (int i = 0; i < arminfotemplist.size(); i++) {
                            arminfolist.add(arminfotemplist.get(i));
                        }
                        arminfoadapter = new ListViewSecurityMainArmInfoListAdapter(New_Security_Main.this, arminfolist, R.layout.new_securitymain_arminfolist_item);
                        arminfo_list.setAdapter(arminfoadapter);
                        AppContext.setListViewHeightBasedOnChildren(arminfo_list);
                        AppContext.isdonearminfo=0;
                        display();
                        queryarminfoDialog.dismiss();
                    } else {
                        AppContext.isdonearminfo=0;
                        queryarminfoDialog.dismiss();
                    }
                    break;
                // A failed log query clears nothing; it only stops the spinner and resets
                // isdonearminfo.
                case 4:
                    distimerqarminfo();
                    AppContext.isdonearminfo=0;
                    queryarminfoDialog.dismiss();
                    break;
                // Scenes loaded; setSceneImgstate sets currentmode from modelist and lights the
                // matching button.
                case 5:
                    distimerqscene();
                    setSceneImgstate();
                    querysceneDialog.dismiss();
                    break;
                // Scene query failed: every mode button goes dark and currentmode becomes 0, so
                // arm and disarm clicks ask for a reload until a scene query succeeds.
                case 6:
                    distimerqscene();
                    setgetscenefailImgstate();
                    currentmode = 0;
                    querysceneDialog.dismiss();
                    AppToast.dialogcenter(New_Security_Main.this, scenefailure);
                    break;
                // Detail loaded on the account path. A top_gw above 0 means the list was opened or
                // an item picked, so the gateway at selectquerywhich becomes the top one and its
                // serial goes to clickedGwSerial, which AnalyzeAllGWS uses to move it first on the
                // next load. A version check then follows.
                case 7:
                    distimerqter();
                    if (logintype_flag != 1) {
                        if (top_gw > 0) {
                            currenttopgateway = list.get(selectquerywhich);
                            AppContext.clickedGwSerial = currenttopgateway.getgatewaySerial();
                            setGwOnlineTxstate();
                        }
                        setTerminalImgState();
                        getGwVersion(currenttopgateway.getgatewaySerial());
                        querygwterDialog.dismiss();
                    } else {
                        if (!gwlogintemplist.isEmpty()) {
                            list.clear();
                            for (int i = 0; i < gwlogintemplist.size(); i++) {
                                list.add(gwlogintemplist.get(i));
                            }
                            gwadapter = new ListViewSecurityGatewaysListAdapter(New_Security_Main.this,
                                    list, R.layout.new_securitygateway_list_item);
                            gw_listview.setAdapter(gwadapter);
                            AppContext.setListViewHeightBasedOnChildren(gw_listview);
                            setTerminalImgState();
                            // A named gateway is shown at once; scenes, logs and the version check
                            // are fetched only while it is online.
                            if (!StringHelper.isEmpty(list.get(0).getgatewayName())) {
                                currenttopgateway = list.get(0);
                                if (list.get(0).getonlineFlag() == 1) {
                                    setGwOnlineTxstate();
                                    querygwterDialog.dismiss();
                                    gwlogingetscene(currenttopgateway);
                                    getGwVersion(currenttopgateway.getgatewaySerial());
                                } else {
                                    setGwOfflineTxstate();
                                    querygwterDialog.dismiss();
                                }
                            } else {
                                // No name: the serial, which AnalyzeGwdetailInfo set to
                                // login_account, stands in as the name. That is why the click
                                // handlers treat a name equal to login_account as an unconfigured
                                // gateway, and isperfectinfo defers the configure prompt.
                                isperfectinfo=true;
                                list.get(0).setgatewayName(list.get(0).getgatewaySerial());
                                currenttopgateway = list.get(0);
                                if (list.get(0).getonlineFlag() == 1) {
                                    setGwOnlineTxstate();
                                } else {
                                    setGwOfflineTxstate();
                                }
                                querygwterDialog.dismiss();
                            }
                        }
                    }
                    break;
                case 8:
                    // Detail query failed. In gateway login the account is shown as the name with
                    // the offline text, because no gateway object is trusted at this point.
                    distimerqter();
                    setgetgwdetailfailImgstate();
                    if (logintype_flag == 1) {
                        top_gwname_tx.setText(login_account);
                        top_gw_state.setText("状态离线");
                        top_gw_state.setTextColor(getResources().getColor(R.color.apptextfont));
                    }
                    querygwterDialog.dismiss();
                    AppToast.dialogcenter(New_Security_Main.this, gwdetailfailure);
                    break;
                case 9:
                    // Arm confirmed: currentmode takes the mode that was requested, and
                    // armSucsetImgstate repaints it.
                    distimerarm();
                    currentmode = clickwhichmode;
                    armSucsetImgstate();
                    armDialog.dismiss();
                    break;
                case 10:
                    distimerarm();
                    armDialog.dismiss();
                    AppToast.dialogcenter(New_Security_Main.this, armanddisarmfailure);
                    break;
                case 11:
                    // Disarm confirmed; 4 is the disarmed mode, which both disarm buttons then
                    // refuse to send again.
                    distimerdisarm();
                    currentmode = 4;
                    disarmSucsetImgstate();
                    disarmDialog.dismiss();
                    break;
                case 12:
                    distimerdisarm();
                    disarmDialog.dismiss();
                    AppToast.dialogcenter(New_Security_Main.this, armanddisarmfailure);
                    break;
                case 13:
                    // 13 and 14 answer the background terminal refresh from
                    // dispalyrefreshTeminalInfo, so the top gateway and its text are left as they
                    // are.
                    distimerqter();
                    setTerminalImgState();
                    querygwterDialog.dismiss();
                    break;
                case 14:
                    distimerqter();
                    setgetgwdetailfailImgstate();
                    querygwterDialog.dismiss();
                    break;
                case 8888:
                    // An alarm-type push. The alarm is signalled every time, but the logs and
                    // terminals are only re-queried when no log or terminal query is still in
                    // flight, judged by their dialogs being hidden.
                    display();
                    if (!queryarminfoDialog.isShowing() && !querygwterDialog.isShowing()) {
                        aftertouchSetlistgone();
                        displayRefresh();
                        dispalyrefreshTeminalInfo();
                    }
                    break;
                case 9983:
                    // The upgrade command got no reply within AppContext.dialogtimeout.
                    distimerUpdateVersion();
                    updateDialog.dismiss();
                    AppToast.dialogcenter(New_Security_Main.this,AppToastContent.timeoutfailure);
                    break;
                case 9984:
                    // A timeout or failure of either version query clears both strings, so a
                    // half-finished pair can never trigger the upgrade prompt; 9989 and 9991 keep
                    // the string their parser stored.
                    distimerVersionL();
                    versionC=null;
                    versionL=null;
                    queryglastestDialog.dismiss();
                    break;
                case 9985:
                    distimerVersionC();
                    versionC=null;
                    versionL=null;
                    querygcurrentDialog.dismiss();
                    break;
                case 9986:
                    distimerUpdateVersion();
                    updateDialog.dismiss();
                    AppToast.dialogcenter(New_Security_Main.this,failureS);
                    break;
                case 9987:
                    distimerUpdateVersion();
                    updateDialog.dismiss();
                    AppToast.dialogcenter(New_Security_Main.this,"安盒升级命令发送成功");
                    break;
                case 9988:
                    distimerVersionL();
                    versionC=null;
                    versionL=null;
                    queryglastestDialog.dismiss();
                    break;
                case 9989:
                    distimerVersionL();
                    queryglastestDialog.dismiss();
                    break;
                case 9990:
                    distimerVersionC();
                    versionC=null;
                    versionL=null;
                    querygcurrentDialog.dismiss();
                    break;
                case 9991:
                    distimerVersionC();
                    querygcurrentDialog.dismiss();
                    break;
                case 9992:
                    // Timeouts of the background terminal and log refreshes (9992, 9993) close
                    // their dialogs without a toast.
                    distimerqter();
                    setgetgwdetailfailImgstate();
                    if(querygwterDialog!=null&&querygwterDialog.isShowing()){
                        querygwterDialog.dismiss();
                    }
                    break;
                case 9993:
                    distimerqarminfo();
                    if(queryarminfoDialog!=null&&queryarminfoDialog.isShowing()){
                        queryarminfoDialog.dismiss();
                    }
                    break;
                case 9994:
                    // For the remaining timeouts the toast appears only when the dialog is still
                    // showing, meaning the real reply has not been handled yet.
                    distimerdisarm();
                    if(disarmDialog!=null&&disarmDialog.isShowing()) {
                        disarmDialog.dismiss();
                        AppToast.dialogcenter(New_Security_Main.this,AppToastContent.timeoutfailure);
                    }
                    break;
                case 9995:
                    distimerarm();
                    if(armDialog!=null&&armDialog.isShowing()) {
                        armDialog.dismiss();
                        AppToast.dialogcenter(New_Security_Main.this,AppToastContent.timeoutfailure);
                    }
                    break;
                case 9996:
                    distimerqter();
                    setgetgwdetailfailImgstate();
                    if(querygwterDialog!=null&&querygwterDialog.isShowing()){
                        querygwterDialog.dismiss();
                        AppToast.dialogcenter(New_Security_Main.this,AppToastContent.timeoutfailure);
                    }
                    break;
                case 9997:
                    // A scene timeout is handled like a scene failure: currentmode drops to 0, and
                    // arm and disarm stay locked until a reload.
                    distimerqscene();
                    setgetscenefailImgstate();
                    currentmode = 0;
                    if(querysceneDialog!=null&&querysceneDialog.isShowing()){
                        querysceneDialog.dismiss();
                        AppToast.dialogcenter(New_Security_Main.this,AppToastContent.timeoutfailure);
                    }
                    break;
                case 9998:
                    distimerqarminfo();
                    if(queryarminfoDialog!=null&&queryarminfoDialog.isShowing()){
                        queryarminfoDialog.dismiss();
                        AppToast.dialogcenter(New_Security_Main.this,AppToastContent.timeoutfailure);
                    }
                    break;
                case 9999:
                    distimerqwg();
                    if(querygwsDialog!=null&&querygwsDialog.isShowing()) {
                        querygwsDialog.dismiss();
                        AppToast.dialogcenter(New_Security_Main.this,AppToastContent.timeoutfailure);
                    }
                    break;
            }
            // Runs after every message. With isperfectinfo it waits until the terminal, scene and
            // log dialogs are all closed before showing the configure prompt once. Otherwise it
            // offers an upgrade when both version replies are in and differ; for example "1.0" and
            // "1.1" with both version dialogs closed prompt once, and isCheckVersion blocks a
            // repeat.
            if(isperfectinfo){
                if (!querygwterDialog.isShowing() && !querysceneDialog.isShowing() && !queryarminfoDialog.isShowing()) {
                    isperfectinfo=false;
                    addgwtip();
                }
            }else{
                if(!isCheckVersion&&!querygcurrentDialog.isShowing()&&!queryglastestDialog.isShowing()&& !StringHelper.isEmpty(versionC)&&!StringHelper.isEmpty(versionL)&&!versionC.equals(versionL)){
                    isCheckVersion=true;
                    updateGwVersion(currenttopgateway.getgatewaySerial());
                }
            }
          }
		};
		//顶部网关单击弹框
		top_gw_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(logintype_flag!=1){
                    if (currenttopgateway != null) {
                        gwslistvisible();
                    }
                }else{
                    if(currenttopgateway!=null&&!login_account.equals(currenttopgateway.getgatewayName())){
                        gwslistvisible();
                    }
                }
            }
        });
		gw_listview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // FastClickUtils filters rapid repeat taps so that one selection sends only one
                // set of queries.
                if(!FastClickUtils.isFastClick()){
                    top_gw_layout.setBackgroundColor(getResources().getColor(R.color.appactivitybg));
                    top_gw_updown_img.setBackgroundResource(R.drawable.up);
                    gw_listview.setVisibility(View.GONE);
                    // The list is hidden here directly, so top_gw is advanced to keep its parity
                    // in step with the hidden state.
                    top_gw++;
                    // An offline choice becomes the top gateway at once with every icon dark and
                    // currentmode 0; nothing is sent.
                    if (list.get(position).getonlineFlag() == 0) {
                        currenttopgateway = list.get(position);
                        setGwOfflineTxstate();
                        setGwOfflineImgstate();
                        currentmode = 0;
                        AppToast.dialogcenter(New_Security_Main.this, "安盒离线无法操作");
                    } else {
                        if (!appnetinfo.isNetworkAvailable(New_Security_Main.this)) {
                            AppToast.dialogcenter(New_Security_Main.this, AppToastContent.neterror);
                        } else if (mBinder.getConnectStatus() != 3) {
                            AppToast.dialogcenter(New_Security_Main.this, AppToastContent.serviceerror);
                        } else {
                            // Cleared so the detail reply arrives as message 7, which moves this
                            // gateway to the top; on the account path selectquerywhich tells
                            // message 7 which entry was picked.
                            isRefreshGwTerinfo = false;
                            if (logintype_flag != 1) {
                                selectquerywhich = position;
                                getGwDetailandSceneinfo(list.get(position));
                            } else {
                                gwlogingetgwdetail();
                            }
                        }
                    }
                }
            }
        });
		//点击进入设置,取消弹框
		top_set_img_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens scene settings for the top gateway. In gateway login an unconfigured
                // gateway (name equal to login_account) gets the configure prompt instead.
                if(!FastClickUtils.isFastClick()){
                    aftertouchSetlistgone();
                    if(logintype_flag!=1){
                        if (currenttopgateway != null) {
                            scenesetisskip();
                        }
                    }else{
                        if(currenttopgateway!=null) {
                            if (!login_account.equals(currenttopgateway.getgatewayName())) {
                                scenesetisskip();
                            } else {
                                addgwtip();
                            }
                        }
                    }
                }
            }
        });
		//外出模式
		outmode_img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Out mode is 1; night (2) and home (3) below follow the same pattern. The
                // gateway-login variant differs only in also refusing an unconfigured gateway.
                if(!FastClickUtils.isFastClick()){
                    aftertouchSetlistgone();
                    if(logintype_flag!=1){
                        armOperation(1);
                    }else{
                            gwloginarmOperation(1);
                    }
                }
            }
        });
		//夜晚模式
		nightmode_img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!FastClickUtils.isFastClick()){
                    aftertouchSetlistgone();
                    if(logintype_flag!=1){
                        armOperation(2);
                    }else{
                            gwloginarmOperation(2);
                    }
                }
            }
        });
		//在家模式
		homemode_img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!FastClickUtils.isFastClick()){
                    aftertouchSetlistgone();
                    if(logintype_flag!=1){
                        armOperation(3);
                    }else{
                            gwloginarmOperation(3);
                    }
                }
            }
        });
		//撤防
		disarmmode_img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disarm needs an online gateway and a known mode; 4 means already disarmed, 0
                // means the scene query failed. Every other value opens the confirmation dialog
                // before anything is sent.
                if(!FastClickUtils.isFastClick()){
                    aftertouchSetlistgone();
                    if(logintype_flag!=1){
                        if (currenttopgateway != null) {
                            if (currenttopgateway.getonlineFlag() == 1) {
                                if (currentmode != 0) {
                                    if (currentmode == 4) {
                                        AppToast.dialogcenter(New_Security_Main.this, "当前已是撤防模式");
                                    } else {
                                        disarmDialog();
                                    }
                                } else {
                                    AppToast.dialogcenter(New_Security_Main.this, "情景模式获取失败,请重新加载");
                                }
                            } else {
                                AppToast.dialogcenter(New_Security_Main.this, "安盒离线无法操作");
                            }
                        }
                    }else{
                        if(currenttopgateway!=null&&!login_account.equals(currenttopgateway.getgatewayName())){
                            if (currenttopgateway.getonlineFlag() == 1) {
                                if (currentmode != 0) {
                                    if (currentmode == 4) {
                                        AppToast.dialogcenter(New_Security_Main.this, "当前已是撤防模式");
                                    } else {
                                        disarmDialog();
                                    }
                                } else {
                                    AppToast.dialogcenter(New_Security_Main.this, "情景模式获取失败,请重新加载");
                                }
                            } else {
                                AppToast.dialogcenter(New_Security_Main.this, "安盒离线无法操作");
                            }
                        }
                    }
                }
            }
        });
		//布防撤防状态图标,点击撤防
		armanddisarm_img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arm-state icon disarms in the same way as the disarm button, with identical
                // checks.
                if(!FastClickUtils.isFastClick()){
                    aftertouchSetlistgone();
                    if(logintype_flag!=1){
                        if (currenttopgateway != null) {
                            if (currenttopgateway.getonlineFlag() == 1) {
                                if (currentmode != 0) {
                                    if (currentmode == 4) {
                                        AppToast.dialogcenter(New_Security_Main.this, "当前已是撤防模式");
                                    } else {
                                        disarmDialog();
                                    }
                                } else {
                                    AppToast.dialogcenter(New_Security_Main.this, "情景模式获取失败,请重新加载");
                                }
                            } else {
                                AppToast.dialogcenter(New_Security_Main.this, "安盒离线无法操作");
                            }
                        }
                    }else {
                        if(currenttopgateway!=null&&!login_account.equals(currenttopgateway.getgatewayName())) {
                            if (currenttopgateway.getonlineFlag() == 1) {
                                if (currentmode != 0) {
                                    if (currentmode == 4) {
                                        AppToast.dialogcenter(New_Security_Main.this, "当前已是撤防模式");
                                    } else {
                                        disarmDialog();
                                    }
                                } else {
                                    AppToast.dialogcenter(New_Security_Main.this, "情景模式获取失败请重新加载");
                                }
                            } else {
                                AppToast.dialogcenter(New_Security_Main.this, "安盒离线无法操作");
                            }
                        }
                    }
                }
            }
        });
		//arm information
		arminfotip2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the log list clears the unread flag and hides the alarm icon before the
                // new screen starts.
                if(!FastClickUtils.isFastClick()){
                    aftertouchSetlistgone();
                    if(logintype_flag!=1){
                        if (currenttopgateway != null) {
                            AppContext.haswarminfo=0;
                            AppContext.setalarmgone(security_alarm_img);
                            UIHelper.showArmInfoList(New_Security_Main.this);
                        }
                    }else{
                        if(currenttopgateway!=null&&!login_account.equals(currenttopgateway.getgatewayName())) {
                            AppContext.haswarminfo=0;
                            AppContext.setalarmgone(security_alarm_img);
                            UIHelper.showArmInfoList(New_Security_Main.this);
                        }
                    }
                }
            }
        });
		//arm info to detail
		arminfo_list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped entry's event id, serial, time, gateway name and description
                // to the detail screen; position indexes arminfolist, the same list the adapter
                // shows.
                if(!FastClickUtils.isFastClick()){
                    aftertouchSetlistgone();
                    int tmpeventid=arminfolist.get(position).geteventid();
                    String tmpgatewaysn=arminfolist.get(position).getgatewaySerial();
                    String tmpdate=arminfolist.get(position).gettime();
                    String tmpgatewayname=arminfolist.get(position).getgatewayName();
                    String tmpdesc=arminfolist.get(position).getdesc();
                    UIHelper.showArmDetailInfo(New_Security_Main.this,tmpeventid,tmpgatewaysn,tmpdate,tmpgatewayname,tmpdesc,0);
                }
            }
        });
		//底部导航
        bottomsecurity_layout.setOnClickListener(new OnClickListener() {
          // This tab is the current screen, so the click is left empty.
          @Override
          public void onClick(View v) {
          }
        });
        bottomdevice_layout.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View arg0) {
            UIHelper.showDeviceMgr(New_Security_Main.this);
          }
        });
        bottomusercenter_layout.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View arg0) {
            UIHelper.showUserCenter(New_Security_Main.this);
          }
        });
        bottomhelpful_layout.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View arg0) {
            UIHelper.showCompanyIntroduce(New_Security_Main.this);
          }
        });
        security_alarm_img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alarm icon opens the log list with no gateway check, unlike arminfotip2,
                // after clearing the unread state.
                if(!FastClickUtils.isFastClick()){
                    aftertouchSetlistgone();
                    AppContext.haswarminfo=0;
                    AppContext.setalarmgone(security_alarm_img);
                    UIHelper.showArmInfoList(New_Security_Main.this);
                }
            }
        });
	}
	public void initWidget() {
		// Looks up every view and creates the lists and loading dialogs before the handler or any
		// listener can use them.
		security_alarm_img=(ImageView)findViewById(R.id.security_alarm_img);
        bottomsecurity_layout=(RelativeLayout)findViewById(R.id.bottomsecurity_layout);
        bottomdevice_layout=(RelativeLayout)findViewById(R.id.bottomdevice_layout);
        bottomusercenter_layout=(RelativeLayout)findViewById(R.id.bottomusercenter_layout);
        bottomhelpful_layout=(RelativeLayout)findViewById(R.id.bottomhelpful_layout);
        //list gw
        top_gw_layout=(RelativeLayout)findViewById(R.id.top_gw_layout);
        top_gw_updown_img=(ImageView)findViewById(R.id.top_gw_updown_img);
        top_set_img_layout=(RelativeLayout)findViewById(R.id.top_set_img_layout);
        top_gwname_tx=(TextView)findViewById(R.id.top_gwname_tx);
        top_gw_state=(TextView)findViewById(R.id.top_gw_state);
        gw_listview=(ListView)findViewById(R.id.gw_listview);
        list=new ArrayList<UserAllGatewaiesInfo>();
        gwlogintemplist=new ArrayList<UserAllGatewaiesInfo>();
        //arm disarm
        armanddisarm_img=(ImageView)findViewById(R.id.armanddisarm_img);
        disarmmode_img=(ImageView)findViewById(R.id.disarmmode_img);
        disarmmode_spot_img=(ImageView)findViewById(R.id.disarmmode_spot_img);
        nightmode_img=(ImageView)findViewById(R.id.nightmode_img);
        nightmode_spot_img=(ImageView)findViewById(R.id.nightmode_spot_img);
        outmode_img=(ImageView)findViewById(R.id.outmode_img);
        outmode_spot_img=(ImageView)findViewById(R.id.outmode_spot_img);
        homemode_img=(ImageView)findViewById(R.id.homemode_img);
        homemode_spot_img=(ImageView)findViewById(R.id.homemode_spot_img);
        yaokongterstate_img=(ImageView)findViewById(R.id.yaokongterstate_img);
        yanwuterstate_img=(ImageView)findViewById(R.id.yanwuterstate_img);
        hongwaiterstate_img=(ImageView)findViewById(R.id.hongwaiterstate_img);
        menciterstate_img=(ImageView)findViewById(R.id.menciterstate_img);
        arminfotip2=(TextView)findViewById(R.id.arminfotip2);
        arminfo_list=(ListView)findViewById(R.id.arminfo_list);
        arminfolist=new LinkedList<GatewaylogInfo>();
        arminfotemplist=new LinkedList<GatewaylogInfo>();
        appnetinfo=new AppNetInfo();
        apploaddialog=new AppLoadDataDialog();
        // Each request kind gets its own dialog instance, because isShowing() on it tells the
        // handler which request is still pending.
        querygwsDialog=apploaddialog.showMyDialog(this, "正在加载...");
        querygwterDialog=apploaddialog.showMyDialog(this, "正在加载...");
        querysceneDialog=apploaddialog.showMyDialog(this, "正在加载...");
        queryarminfoDialog=apploaddialog.showMyDialog(this, "正在加载...");
        armDialog=apploaddialog.showMyDialog(this, "正在布防...");
        disarmDialog=apploaddialog.showMyDialog(this, "正在撤防...");
        querygcurrentDialog=apploaddialog.showMyDialog(this, "正在加载...");
        queryglastestDialog=apploaddialog.showMyDialog(this, "正在加载...");
        updateDialog=apploaddialog.showMyDialog(this, "正在发送...");
        //login type
        appconfig=new AppConfig();
        app_preference=appconfig.getSharedPreferences(this);
        // login_account is only set here, and only for type 1; every place that reads it sits
        // behind a logintype_flag == 1 check.
        logintype_flag=appconfig.getlogintype(app_preference);
        if(logintype_flag==1){
				gwlogintopgateway=new UserAllGatewaiesInfo();
				login_account=appconfig.getgwaccount(app_preference);
        }
    }
	public void getallgws() {
		// Both dialogs are shown before the connection check, so a failed check dismisses both
		// again.
		querygwsDialog.show();
        queryarminfoDialog.show();
    	 if(mBinder.getConnectStatus()!=3){
    		 querygwsDialog.dismiss();
             queryarminfoDialog.dismiss();
             AppToast.dialogcenter(New_Security_Main.this, AppToastContent.serviceerror);
    	 }else{
    		 byte[] querygws=null;
             byte[] queryunreadgwlog=null;
                 try {
                     // Timers go in before the sends: 9999 for the gateway list and 9998 for the
                     // unread-log query, each after AppContext.dialogtimeout.
                     if(mTimerquerygwsDialog==null){
                         mTimerquerygwsDialog=new Timer();
                         mTimerquerygwsDialog.schedule(new TimerTask() {
                             @Override
                             public void run() {
                                 AppContext.setmessage(mhandler,9999);
                             }
                         }, AppContext.dialogtimeout);
                     }
                     querygws =ToSendData.msgqueryuserallgws("[]");
                     if(mTimerqueryarminfoDialog==null){
                         mTimerqueryarminfoDialog=new Timer();
                         mTimerqueryarminfoDialog.schedule(new TimerTask() {
                             @Override
                             public void run() {
                                 AppContext.setmessage(mhandler,9998);
                             }
                         }, AppContext.dialogtimeout);
                     }
                     queryunreadgwlog=ToSendData.msggwlog("",0,0,2);
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
             // Two requests go out together; their replies return separately as
             // QUERYUSERALLGATEWAYS and QUERYGATEWAYLOG.
             mBinder.senddata(querygws,0,querygws.length);
             mBinder.senddata(queryunreadgwlog,0,queryunreadgwlog.length);
    	 }
	}
	public void getGwDetailandSceneinfo(UserAllGatewaiesInfo gateway) {
		// Reset so that the detail reply is routed to messages 7/8 and updates the top gateway.
		isRefreshGwTerinfo=false;
		querygwterDialog.show();
		querysceneDialog.show();
		 if(mBinder.getConnectStatus()!=3){
    		 querygwterDialog.dismiss();
    		 querysceneDialog.dismiss();
             AppToast.dialogcenter(New_Security_Main.this, AppToastContent.serviceerror);
    	 }else{
    		 String tmpgwserialno=gateway.getgatewaySerial();
    		 byte[] querygwdetail=null;
             byte[] querysences=null;
        	 try {
                 // The scene query (timeout 9997) and the detail query (timeout 9996) both use the
                 // serial of the gateway passed in, not currenttopgateway.
                 if(mTimerquerysceneDialog==null){
                     mTimerquerysceneDialog=new Timer();
                     mTimerquerysceneDialog.schedule(new TimerTask() {
                         @Override
                         public void run() {
                             AppContext.setmessage(mhandler,9997);
                         }
                     }, AppContext.dialogtimeout);
                 }
                 querysences =ToSendData.msgquerymainscenes(tmpgwserialno,0);
                 if(mTimerquerygwterDialog==null){
                     mTimerquerygwterDialog=new Timer();
                     mTimerquerygwterDialog.schedule(new TimerTask() {
                         @Override
                         public void run() {
                             AppContext.setmessage(mhandler,9996);
                         }
                     }, AppContext.dialogtimeout);
                 }
        		 querygwdetail=ToSendData.msgquerygwinfo(tmpgwserialno);
             } catch (IOException e) {
                 e.printStackTrace();
             }
            mBinder.senddata(querysences,0,querysences.length);
            mBinder.senddata(querygwdetail,0,querygwdetail.length);
    	 }
	}
	public void setGwOnlineTxstate() {
		// Shows the top gateway's name with the online text in the app's yellow.
		top_gwname_tx.setText(currenttopgateway.getgatewayName());
 		top_gw_state.setText("状态在线");
 		top_gw_state.setTextColor(getResources().getColor(R.color.appyellow));
	}
	public void setGwOfflineTxstate() {
		// Same as the online version but with the offline text in the normal text colour.
		top_gwname_tx.setText(currenttopgateway.getgatewayName());
 		top_gw_state.setText("状态离线");
 		top_gw_state.setTextColor(getResources().getColor(R.color.apptextfont));
	}
	public void setSceneImgstate() {
		// Clears currentmode so the fallback below can tell whether any entry matched.
		currentmode=0;
		// The first entry with iscurrent 1 and a scene from 1 to 4 decides the display. For
		// example, [{scene 1, iscurrent 0}, {scene 3, iscurrent 1}] lights home and sets
		// currentmode to 3, while an iscurrent entry with scene 7 is skipped and the loop moves
		// on.
		for(int j=0;j<modelist.size();j++){
			if(modelist.get(j).getiscurrent()==1){
				if(modelist.get(j).getscene()==1){
					setoutmodebright();
					setarmanddisarmbright();
					setnightmodedark();
					sethomemodedark();
					setdisarmmodedark();
					currentmode=1;
					break;
				}
                else if(modelist.get(j).getscene()==2){
                    setnightmodebright();
                    setarmanddisarmbright();
                    setoutmodedark();
                    sethomemodedark();
                    setdisarmmodedark();
                    currentmode=2;
                    break;
                }
                else if(modelist.get(j).getscene()==3){
					sethomemodebright();
					setarmanddisarmbright();
					setoutmodedark();
					setnightmodedark();
					setdisarmmodedark();
					currentmode=3;
					break;
				}
                else if(modelist.get(j).getscene()==4){
                	setdisarmmodebright();
                    setarmanddisarmdark();
                    setnightmodedark();
        			setoutmodedark();
        			sethomemodedark();
        			currentmode=4;
                    break;
                }
			}
		}
		// No current scene matched, so the screen shows disarmed and currentmode becomes 4, which
		// lets arming go ahead.
		if(currentmode==0){
			setdisarmmodebright();
			setarmanddisarmdark();
			setnightmodedark();
			setoutmodedark();
			sethomemodedark();
			currentmode=4;
		}
	}
	/**
	 * Darkens all four mode buttons and the arm icon; currentmode is left for the caller to set.
	 */
	public void setgetscenefailImgstate() {
		setarmanddisarmdark();
		setdisarmmodedark();
		setnightmodedark();
		setoutmodedark();
		sethomemodedark();
	}
	public void setTerminalImgState() {
		// Resets all four icons first, so a group with no terminals at all keeps the default
		// image.
		setgetgwdetailfailImgstate();
		setTerminalImgStateMethod(yaokongterstate_img,yaokongterlist,yaokongterstatelist);
		setTerminalImgStateMethod(menciterstate_img,menciterlist,menciterstatelist);
		setTerminalImgStateMethod(hongwaiterstate_img,hongwaiterlist,hongwaiterstatelist);
		setTerminalImgStateMethod(yanwuterstate_img,yanwuterlist,yanwuterstatelist);
	}
    /**
     * Alerts are OR-ed and statuses AND-ed. For example, alerts [0,1,0] give 1 and the "off"
     * image. With no such alert, statuses [1,1] give the "on" image and [1,0] the yellow one.
     * Empty or null lists leave the image unchanged.
     */
    public void setTerminalImgStateMethod(ImageView img,List<Integer> alertlist,List<Integer> statelist) {
    	if(alertlist!=null&&alertlist.size()>0) {
            int alert = 0;
                for (int m = 0; m < alertlist.size(); m++) {
                    alert = alert | alertlist.get(m);
                }
            // Only an OR result of exactly 1 selects the alert image; any other result moves on to
            // the status check.
            if (alert == 1) {
                img.setBackgroundResource(R.drawable.terstateoff_img);
                return;
            }
        }
                if(statelist!=null&&statelist.size()>0 ) {
                    int allonline=1;
                    for (int m = 0; m < statelist.size(); m++) {
                        allonline=allonline & statelist.get(m);
                    }
                    if(allonline==1){
                        img.setBackgroundResource(R.drawable.terstateon_img);
                        return;
                    }
                    img.setBackgroundResource(R.drawable.terstateyellow_img);
                }
    }
    public void setgetgwdetailfailImgstate() {
    	// Default image for all four terminal groups; used on detail failure, on timeout and as
    	// the first step of every repaint.
    	yaokongterstate_img.setBackgroundResource(R.drawable.terstatedefault_img);
        yanwuterstate_img.setBackgroundResource(R.drawable.terstatedefault_img);
        hongwaiterstate_img.setBackgroundResource(R.drawable.terstatedefault_img);
        menciterstate_img.setBackgroundResource(R.drawable.terstatedefault_img);
	}
    public void setGwOfflineImgstate() {
    	// An offline gateway shows neither a mode nor terminal states.
    	setgetscenefailImgstate();
    	setgetgwdetailfailImgstate();
	}
	public void setoutmodebright() {
		// Each mode has a pair of images, the button and a dot under it; the bright and dark
		// helpers below set both so they never disagree.
		outmode_img.setBackgroundResource(R.drawable.outmode_yes_img1);
		outmode_spot_img.setBackgroundResource(R.drawable.brightspot_img);
	}
	public void setoutmodedark() {
		outmode_img.setBackgroundResource(R.drawable.outmode_no_img1);
		outmode_spot_img.setBackgroundResource(R.drawable.darkspot_img);
	}
	public void setnightmodebright() {
		nightmode_img.setBackgroundResource(R.drawable.nightmode_yes_img);
		nightmode_spot_img.setBackgroundResource(R.drawable.brightspot_img);
	}
	public void setnightmodedark() {
		nightmode_img.setBackgroundResource(R.drawable.nightmode_no_img);
		nightmode_spot_img.setBackgroundResource(R.drawable.darkspot_img);
	}
	public void sethomemodebright() {
		homemode_img.setBackgroundResource(R.drawable.homemode_yes_img);
		homemode_spot_img.setBackgroundResource(R.drawable.brightspot_img);
	}
	public void sethomemodedark() {
		homemode_img.setBackgroundResource(R.drawable.homemode_no_img);
		homemode_spot_img.setBackgroundResource(R.drawable.darkspot_img);
	}
	public void setdisarmmodebright() {
		disarmmode_img.setBackgroundResource(R.drawable.disarmmode_yes_img1);
		disarmmode_spot_img.setBackgroundResource(R.drawable.brightspot_img);
	}
	public void setdisarmmodedark() {
		disarmmode_img.setBackgroundResource(R.drawable.disarmmode_no_img1);
		disarmmode_spot_img.setBackgroundResource(R.drawable.darkspot_img);
	}
	public void setarmanddisarmbright() {
		// The arm-state icon shows "arming" for modes 1 to 3 and "disarming" for mode 4.
		armanddisarm_img.setBackgroundResource(R.drawable.arming_img);
	}
	public void setarmanddisarmdark() {
		armanddisarm_img.setBackgroundResource(R.drawable.disarming_img);
	}
	public void armOperation(int armmode) {
		// Checks run in order: a gateway is present, it is online, the mode is known, the mode
		// differs, the network is up, the connection is 3. Each failure ends the call with its own
		// toast; a null gateway or an unchanged mode ends it silently.
		if(currenttopgateway!=null){
			if (currenttopgateway.getonlineFlag() == 1) {
                if (currentmode != 0) {
                    if (currentmode != armmode) {
                        if (!appnetinfo.isNetworkAvailable(New_Security_Main.this)) {
                            AppToast.dialogcenter(New_Security_Main.this, AppToastContent.neterror);
                        } else {
                            if (mBinder.getConnectStatus() == 3) {
                                armDialog.show();
                                byte[] marmmsg = null;
                                try {
                                    marmmsg = ToSendData.msgNewArming(currenttopgateway.getgatewaySerial(), armmode);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Stored before sending so that message 9 can apply the requested
                                // mode once the gateway confirms it.
                                clickwhichmode = armmode;
                                if (mTimerarmDialog == null) {
                                    mTimerarmDialog = new Timer();
                                    // A missing reply turns into 9995, which closes armDialog and
                                    // shows the timeout toast.
                                    mTimerarmDialog.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            AppContext.setmessage(mhandler, 9995);
                                        }
                                    }, AppContext.dialogtimeout);
                                }
                                mBinder.senddata(marmmsg, 0, marmmsg.length);
                            } else {
                                AppToast.dialogcenter(New_Security_Main.this, AppToastContent.serviceerror);
                            }
                        }
                    }
                } else {
                    AppToast.dialogcenter(New_Security_Main.this, "情景模式获取失败，请重新加载");
                }
            } else {
                AppToast.dialogcenter(New_Security_Main.this, "安盒离线无法操作");
            }
		}
	}
	public void gwloginarmOperation(int armmode) {
		// Same as armOperation, except that a gateway named after login_account, which marks one
		// not yet configured, is ignored.
		if(currenttopgateway!=null&&!login_account.equals(currenttopgateway.getgatewayName())){
			if (currenttopgateway.getonlineFlag() == 1) {
                if (currentmode != 0) {
                    if (currentmode != armmode) {
                        if (!appnetinfo.isNetworkAvailable(New_Security_Main.this)) {
                            AppToast.dialogcenter(New_Security_Main.this, AppToastContent.neterror);
                        } else {
                            if (mBinder.getConnectStatus() == 3) {
                                armDialog.show();
                                byte[] marmmsg = null;
                                try {
                                    marmmsg = ToSendData.msgNewArming(currenttopgateway.getgatewaySerial(), armmode);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                clickwhichmode = armmode;
                                if (mTimerarmDialog == null) {
                                    mTimerarmDialog = new Timer();
                                    mTimerarmDialog.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            AppContext.setmessage(mhandler, 9995);
                                        }
                                    }, AppContext.dialogtimeout);
                                }
                                mBinder.senddata(marmmsg, 0, marmmsg.length);
                            } else {
                                AppToast.dialogcenter(New_Security_Main.this, AppToastContent.serviceerror);
                            }
                        }
                    }
                } else {
                    AppToast.dialogcenter(New_Security_Main.this, "情景模式获取失败，请重新加载");
                }
            } else {
                AppToast.dialogcenter(New_Security_Main.this, "安盒离线无法操作");
            }
		}
	}

    public void armSucsetImgstate() {
		// Only modes 1 to 3 are repainted here, each with its own toast; any other value leaves
		// the screen unchanged.
		switch(currentmode){
		case 1:
			setoutmodebright();
			setarmanddisarmbright();
			setnightmodedark();
			sethomemodedark();
			setdisarmmodedark();
            AppToast.dialogcenter(New_Security_Main.this, "外出模式一分钟后启动");
			break;
		case 2:
			setnightmodebright();
			setarmanddisarmbright();
			setoutmodedark();
			sethomemodedark();
			setdisarmmodedark();
            AppToast.dialogcenter(New_Security_Main.this, "夜晚模式启动");
			break;
		case 3:
			sethomemodebright();
			setarmanddisarmbright();
			setoutmodedark();
			setnightmodedark();
			setdisarmmodedark();
			AppToast.dialogcenter(New_Security_Main.this, "在家模式启动");
			break;
		}
	}
    public void disarmDialog(){
        // The AlertDialog is built once and reused; its layout and button listeners are applied
        // again on every show.
        if(mydisarmDialog==null){
            mydisarmDialog=new AlertDialog.Builder(New_Security_Main.this).create();
        }
        mydisarmDialog.setCanceledOnTouchOutside(false);
        mydisarmDialog.show();
        // The layout is set after show() because AlertDialog installs its own content when it is
        // first shown, which would replace a layout set earlier.
        mydisarmDialog.setContentView(R.layout.new_shared_dialog);
        TextView title=(TextView) mydisarmDialog.findViewById(R.id.title);
        TextView content=(TextView) mydisarmDialog.findViewById(R.id.content);
        title.setText("撤防");
        content.setText("确定对安盒进行撤防操作？");
        //cancal confirm
        mydisarmDialog.findViewById(R.id.cancle_bt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mydisarmDialog.dismiss();
            }
        });
        mydisarmDialog.findViewById(R.id.confirm_bt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the confirmation first and then sends, so that the disarm loading dialog
                // is the only one visible.
                mydisarmDialog.dismiss();
                disarmOperation();
            }
        });
    }
	public void disarmOperation() {
		    // Every caller reaches this only through the confirmation dialog, which opens after
		    // currenttopgateway has been checked for null and for being online.
		    disarmDialog.show();
			if(!appnetinfo.isNetworkAvailable(New_Security_Main.this)){
				disarmDialog.dismiss();
				 AppToast.dialogcenter(New_Security_Main.this, AppToastContent.neterror);	
			}else{
					if(mBinder.getConnectStatus()==3){
						byte[] mdisarmmsg=null;
							try {
								mdisarmmsg = ToSendData.msgdisarming(currenttopgateway.getgatewaySerial());
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Timeout 9994 closes disarmDialog with a toast if no DISARMING reply
							// has been handled by then.
							if(mTimerdisarmDialog==null){
                                mTimerdisarmDialog=new Timer();
                                mTimerdisarmDialog.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        AppContext.setmessage(mhandler,9994);
                                    }
                                }, AppContext.dialogtimeout);
							}
				             mBinder.senddata(mdisarmmsg,0,mdisarmmsg.length);
			}else{
						disarmDialog.dismiss();
						AppToast.dialogcenter(New_Security_Main.this, AppToastContent.serviceerror);
			          }
			    }
	}
	public void disarmSucsetImgstate() {
		// Darkens the three arm modes, lights disarm and switches the arm icon to "disarming";
		// currentmode was already set to 4 by message 11.
		setoutmodedark();
		setnightmodedark();
		sethomemodedark();
		setdisarmmodebright();
		setarmanddisarmdark();
		AppToast.dialogcenter(New_Security_Main.this, "撤防模式启动");
	}
	public void refreshArminfo() {
		// Checks only the connection, not the network. When the check fails, isdonearminfo is
		// reset to 0, the same value a finished log reply leaves.
		if(mBinder.getConnectStatus()==3){
			 queryarminfoDialog.show();
            byte[] queryunreadgwlog=null;
             try {
                    // The account path queries logs with an empty first argument; gateway login
                    // passes login_account instead.
                    if(logintype_flag!=1){
                        queryunreadgwlog=ToSendData.msggwlog("",0,0,2);
                    }else{
                        queryunreadgwlog=ToSendData.msggwlog(login_account,0,0,2);
			          }
                     } catch (IOException e) {
                         e.printStackTrace();
                     }
             if(mTimerqueryarminfoDialog==null){
                 mTimerqueryarminfoDialog=new Timer();
                 mTimerqueryarminfoDialog.schedule(new TimerTask() {
                     @Override
                     public void run() {
                         AppContext.setmessage(mhandler,9993);
                     }
                 }, AppContext.dialogtimeout);
             }
             mBinder.senddata(queryunreadgwlog,0,queryunreadgwlog.length);
		}else{
			AppContext.isdonearminfo=0;
		}
	}
	/**
	 * Gateway login uses login_account as the gateway serial for the detail query. The reply goes
	 * to 7/8.
	 */
	public void gwlogingetgwdetail() {
		isRefreshGwTerinfo=false;
		querygwterDialog.show();
		if(!appnetinfo.isNetworkAvailable(New_Security_Main.this)||mBinder.getConnectStatus()!=3){
			querygwterDialog.dismiss();
			AppToast.dialogcenter(New_Security_Main.this, AppToastContent.serviceerror);
		}else{
			byte[] querygwdetail=null;
			try {
				querygwdetail=ToSendData.msgquerygwinfo(login_account);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(mTimerquerygwterDialog==null){
                mTimerquerygwterDialog=new Timer();
                mTimerquerygwterDialog.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        AppContext.setmessage(mhandler,9996);
                    }
                }, AppContext.dialogtimeout);
			}
		    mBinder.senddata(querygwdetail,0,querygwdetail.length);
		}
	}
	public void gwlogingetscene(UserAllGatewaiesInfo gateway) {
		// Scenes (timeout 9997) and unread logs (timeout 9998) for a gateway login; called from
		// message 7 once the gateway is known to be named and online.
		querysceneDialog.show();
        queryarminfoDialog.show();
		if(!appnetinfo.isNetworkAvailable(New_Security_Main.this)||mBinder.getConnectStatus()!=3){
			querysceneDialog.dismiss();
            queryarminfoDialog.dismiss();
			AppToast.dialogcenter(New_Security_Main.this, AppToastContent.serviceerror);
		}else{
			byte[] querysences=null;
            byte[] queryunreadgwlog=null;
			try {
				querysences=ToSendData.msgquerymainscenes(gateway.getgatewaySerial(),0);
                queryunreadgwlog=ToSendData.msggwlog(login_account,0,0,2);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(mTimerquerysceneDialog==null){
                mTimerquerysceneDialog=new Timer();
                mTimerquerysceneDialog.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        AppContext.setmessage(mhandler,9997);
                    }
                }, AppContext.dialogtimeout);
			}
		    mBinder.senddata(querysences,0,querysences.length);
            if(mTimerqueryarminfoDialog==null){
                mTimerqueryarminfoDialog=new Timer();
                mTimerqueryarminfoDialog.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        AppContext.setmessage(mhandler,9998);
                    }
                }, AppContext.dialogtimeout);
            }
            mBinder.senddata(queryunreadgwlog,0,queryunreadgwlog.length);
		}
	}
	public void gwslistvisible() {
		// Alternates on parity. top_gw 0 opens the list and becomes 1, the next tap closes it and
		// makes it 2.
		if(top_gw%2==0){
				top_gw_layout.setBackgroundColor(getResources().getColor(R.color.appdark));
		        top_gw_updown_img.setBackgroundResource(R.drawable.down);
		        gw_listview.setVisibility(View.VISIBLE);
		}else{
				top_gw_layout.setBackgroundColor(getResources().getColor(R.color.appactivitybg));
                top_gw_updown_img.setBackgroundResource(R.drawable.up);
                gw_listview.setVisibility(View.GONE);
		}
		top_gw++;
	}
	public void scenesetisskip() {
			 // isSkipto returns 0 for no network, 1 for a connection that is not 3 and 2 when
			 // ready; only 2 opens the scene settings for the top gateway.
			 if (currenttopgateway.getonlineFlag() == 0) {
					AppToast.dialogcenter(New_Security_Main.this, "安盒离线无法操作");
				} else {
					if (isSkipto() == 0) {
						AppToast.dialogcenter(New_Security_Main.this, AppToastContent.neterror);
					} else {
						if (isSkipto() == 1) {
							AppToast.dialogcenter(New_Security_Main.this, AppToastContent.serviceerror);
						} else {
							UIHelper.showSceneSet(New_Security_Main.this, currenttopgateway.getgatewaySerial());
						}
					}
				}
	}
	public void addgwtip() {
		// Text and target depend on the login type: the account path opens the first config page
		// with 1, gateway login with 2.
		if(mygwloginDialog==null){
        	mygwloginDialog=new AlertDialog.Builder(New_Security_Main.this).create();
        }
        mygwloginDialog.setCanceledOnTouchOutside(false);
        mygwloginDialog.show();
        mygwloginDialog.setContentView(R.layout.new_shared_dialog);
        TextView title=(TextView) mygwloginDialog.findViewById(R.id.title);
        TextView content=(TextView) mygwloginDialog.findViewById(R.id.content);
        if(logintype_flag!=1){
			title.setText("添加安盒");
			content.setText("您即将在您的账号下添加新的\n安盒设备，继续吗？");
		}else{
			title.setText("配置安盒");
			content.setText("您即将配置安盒设备，继续吗？");
		}
        //cancal confirm
        mygwloginDialog.findViewById(R.id.cancle_bt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mygwloginDialog.dismiss();
            }
        });
        mygwloginDialog.findViewById(R.id.confirm_bt).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mygwloginDialog.dismiss();
                if(logintype_flag==1){
                    UIHelper.showConfigfirstpage(New_Security_Main.this,2);
                }else {
                    UIHelper.showConfigfirstpage(New_Security_Main.this,1);
                }
            }
        });
	}
    private void updateGwVersion(String gwSerial) {
        // The serial is recorded before the prompt, so getGwVersion skips this gateway from then
        // on whether or not the user confirms.
        if(gwSerial!=null) {
            AppContext.addckVersionList(gwSerial);
            if (upGwVersiondialog == null) {
                upGwVersiondialog = new AlertDialog.Builder(New_Security_Main.this).create();
            }
            upGwVersiondialog.setCanceledOnTouchOutside(false);
            upGwVersiondialog.show();
            upGwVersiondialog.setContentView(R.layout.new_shared_dialog);
            TextView title = (TextView) upGwVersiondialog.findViewById(R.id.title);
            TextView content = (TextView) upGwVersiondialog.findViewById(R.id.content);
            title.setText("温馨提示");
            content.setText("检测到当前安盒有新版本程序，确定升级？");
            //cancal confirm
            upGwVersiondialog.findViewById(R.id.cancle_bt).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    upGwVersiondialog.dismiss();
                }
            });
            upGwVersiondialog.findViewById(R.id.confirm_bt).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    upGwVersiondialog.dismiss();
                    if(currenttopgateway!=null) {
                        // Sends to whichever gateway is at the top when the user confirms, which
                        // can differ from gwSerial if the selection changed in between.
                        sendUpdateGwVerson(currenttopgateway.getgatewaySerial());
                    }else{
                        AppToast.dialogLcenter(New_Security_Main.this, "发送失败，请稍后重试");
                    }
                }
            });
        }
    }
    private void sendUpdateGwVerson(String gatewayserial){
		// Sends the upgrade command with timeout 9983; the UPDATEGATEWAYVERSION reply comes back
		// as 9987 or 9986 through AnalyzeSendV.
		if (mBinder.getConnectStatus() == 3) {
			byte[] msgupdate = null;
			try {
				msgupdate = ToSendData.msggwupdate(gatewayserial);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (updateTimer == null) {
				updateTimer = new Timer();
				updateTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						AppContext.setmessage(mhandler, 9983);
					}
				}, AppContext.dialogtimeout);
			}
			mBinder.senddata(msgupdate, 0, msgupdate.length);
		} else {
			updateDialog.dismiss();
			AppToast.dialogcenter(New_Security_Main.this, AppToastContent.serviceerror);
		}
	}
	public void display() {
		// Marks unread alarm info, shows the alarm icon and plays the alert sound; message 3 and
		// message 8888 both call it.
		AppContext.haswarminfo=1;
		AppContext.setalarmvisible(security_alarm_img);
		AppContext.playmusic(getApplicationContext());	
	}
	public void displayRefresh() {
			  // The shown entries are cleared before the re-query; since the list is non-empty,
			  // arminfoadapter exists because message 3 created it.
			  if(arminfolist.size()>0){
						arminfolist.clear();
						arminfoadapter.notifyDataSetChanged();
			  }
		    refreshArminfo();
	}
	public void dispalyrefreshTeminalInfo() {
		// Refreshes terminal icons in the background only when the account has exactly one
		// gateway, the connection is 3 and that top gateway is online.
		if(list.size()==1&&mBinder.getConnectStatus()==3&&currenttopgateway!=null&&currenttopgateway.getonlineFlag()==1){
			String tmpgwSerial=currenttopgateway.getgatewaySerial();
			 if(tmpgwSerial!=null){
				 querygwterDialog.show();
				 byte[] querygwdetail=null;
				 try {
					querygwdetail=ToSendData.msgquerygwinfo(tmpgwSerial);
				} catch (IOException e) {
					e.printStackTrace();
				}
				 if(mTimerquerygwterDialog==null){
                     mTimerquerygwterDialog=new Timer();
                     mTimerquerygwterDialog.schedule(new TimerTask() {
                         @Override
                         public void run() {
                             AppContext.setmessage(mhandler,9992);
                         }
                     }, AppContext.dialogtimeout);
				 }
                // Set before sending, so AnalyzeGwdetailInfo routes the reply to 13/14 and the top
                // gateway stays unchanged.
                isRefreshGwTerinfo=true;
				 mBinder.senddata(querygwdetail,0,querygwdetail.length);
			 }
		}
	}
	/**
	 * Shared readiness check for screen changes: 0 for no network, 1 when the connection is not 3,
	 * 2 when both are fine.
	 */
	public int isSkipto() {
    	if (!appnetinfo.isNetworkAvailable(New_Security_Main.this)) {
            return 0;
        } else if (mBinder.getConnectStatus() != 3) {
            return 1;
        } else {
            return 2;
        }
	}
	public void disdialog() {
		// Closes every dialog that is still open, so none stays attached to the window of an
		// activity being destroyed.
		if(queryarminfoDialog!=null&&queryarminfoDialog.isShowing()){
			queryarminfoDialog.dismiss();
		}
		if(querygwsDialog!=null&&querygwsDialog.isShowing()){
			querygwsDialog.dismiss();
		}
		if(querysceneDialog!=null&&querysceneDialog.isShowing()){
			querysceneDialog.dismiss();
		}
		if(querygwterDialog!=null&&querygwterDialog.isShowing()){
			querygwterDialog.dismiss();
		}
		if(armDialog!=null&&armDialog.isShowing()){
			armDialog.dismiss();
		}
		if(disarmDialog!=null&&disarmDialog.isShowing()){
			disarmDialog.dismiss();
		}
		if(mygwloginDialog!=null&&mygwloginDialog.isShowing()){
			mygwloginDialog.dismiss();
		}
        if(upGwVersiondialog!=null&&upGwVersiondialog.isShowing()){
            upGwVersiondialog.dismiss();
        }
        if(querygcurrentDialog!=null&&querygcurrentDialog.isShowing()){
            querygcurrentDialog.dismiss();
        }
        if(queryglastestDialog!=null&&queryglastestDialog.isShowing()){
            queryglastestDialog.dismiss();
        }
        if(updateDialog!=null&&updateDialog.isShowing()){
            updateDialog.dismiss();
        }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// The configuration flow returned with result 1, so the gateways are loaded again for the
		// current login type.
		case UIHelper.FIRSTSTEP_REQUESTCODE:
			if(resultCode==1){
                if(logintype_flag==1){
                // AnalyzeGwdetailInfo fills gwlogintopgateway in place; a new instance stops the
                // next reply from changing the entry that list already holds.
                gwlogintopgateway=null;
                gwlogintopgateway=new UserAllGatewaiesInfo();
				    gwlogingetgwdetail();
                }else{
				getallgws();
				}
			}
			break;
		}
	}
	public void distimer() {
    	// Cancels all nine timeout timers so that no delayed code reaches mhandler.
    	distimerqwg();
		distimerqscene();
        distimerqter();
        distimerqarminfo();
        distimerarm();
        distimerdisarm();
        distimerVersionC();
        distimerVersionL();
        distimerUpdateVersion();
    }
    public void distimerqwg(){
    	// Cancelling and then nulling lets the next request of this kind schedule a fresh timer,
    	// since the schedulers only create one while the field is null.
    	if(mTimerquerygwsDialog!=null){
   		 	mTimerquerygwsDialog.cancel();
   		 	mTimerquerygwsDialog=null;
   	 	}
    }
    public void distimerqter(){
        if (mTimerquerygwterDialog != null) {
            mTimerquerygwterDialog.cancel();
            mTimerquerygwterDialog = null;
        }
    }
    public void distimerqscene(){
    	if(mTimerquerysceneDialog!=null){
      	  	mTimerquerysceneDialog.cancel();
      	  	mTimerquerysceneDialog=null;
    	}
    }
    public void distimerqarminfo(){
    	if(mTimerqueryarminfoDialog!=null){
    		mTimerqueryarminfoDialog.cancel();
    		mTimerqueryarminfoDialog=null;
        }
    }
    public void distimerarm(){
    	if(mTimerarmDialog!=null){
      	  	mTimerarmDialog.cancel();
      	  	mTimerarmDialog=null;
    	}
    }
    public void distimerdisarm(){
    	if(mTimerdisarmDialog!=null){
      	  	mTimerdisarmDialog.cancel();
      	  	mTimerdisarmDialog=null;
    	}
    }
    public void distimerVersionC(){
        if(querygcurrentTimer!=null){
            querygcurrentTimer.cancel();
            querygcurrentTimer=null;
        }
    }
    public void distimerVersionL(){
        if(queryglastestTimer!=null){
            queryglastestTimer.cancel();
            queryglastestTimer=null;
        }
    }
    public void distimerUpdateVersion(){
        if(updateTimer!=null){
            updateTimer.cancel();
            updateTimer=null;
        }
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the task to the background instead of finishing, so this screen and its state
		// survive.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			moveTaskToBack(true);
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	@Override
    protected void onResume() {
		super.onResume();
        // Marks the screen as current again after a sub-screen, so receiverHandler accepts
        // replies.
        AppContext.whichActivity=CurrentActivity.SecurityMain;
        AppContext.fromsubinterface(security_alarm_img);
    }
	@Override
    protected void onRestart() {
        super.onRestart();
        // Re-queries logs and terminals after a sub-screen when it finished log work or
        // AppContext.lastcount is above 0, after clearing the unread alarm state.
        if(AppContext.isdonearminfo==1||AppContext.lastcount>0){
        	aftertouchSetlistgone();
        	AppContext.haswarminfo=0;
        	AppContext.setalarmgone(security_alarm_img);
        	AppContext.isdonearminfo=0;
        	displayRefresh();
        	dispalyrefreshTeminalInfo();
        }
    }
    @Override
    public void onDestroy() {
        // Timers are cancelled first so that none posts to mhandler after teardown; the open
        // dialogs are then closed.
        super.onDestroy();
        distimer();
        disdialog();    
    }
	@Override
	public void receiverHandler(Intent intent) {
		// Broadcasts that arrive while another screen is current are dropped here.
		if(AppContext.whichActivity==CurrentActivity.SecurityMain){
			Bundle bundle = intent.getExtras();
			// "signal" holds the reply type and "MsgPack" the JSON bytes; each reply is stored in
			// its own field and a new parser thread is started for it.
			int value = bundle.getInt("signal");
			switch (value) {
			// Low power, arm info, terminal offline and gateway offline pushes all share message
			// 8888.
			case OperationType.POWERLOWARMING:
				AppContext.setmessage(mhandler,8888);
			    break;
			case OperationType.ARMING:
				armanddisarminnerdata = bundle.getByteArray("MsgPack");
				new AnalyzeArm().start();
				break;
			case OperationType.DISARMING:
				armanddisarminnerdata = bundle.getByteArray("MsgPack");
				new AnalyzeDisarm().start();
				break;
			case OperationType.QUERYGATEWAYINFO:
				gwdetailinnerdata = bundle.getByteArray("MsgPack");
				new AnalyzeGwdetailInfo().start();
				break;
			case OperationType.QUERYGATEWAYLOG:
				arminfoinnerdata = bundle.getByteArray("MsgPack");
				new AnalyzeGwlog().start();
				break;
			case OperationType.ARMINFOTIP:
				AppContext.setmessage(mhandler,8888);
			    break;
			case OperationType.QUERYUSERALLGATEWAYS:
				innerdata = bundle.getByteArray("MsgPack");
				new AnalyzeAllGWS().start();
				break;
			case OperationType.TERMINALOFFLINEARM:
				AppContext.setmessage(mhandler,8888);
			    break;
			case OperationType.GATEWAYOFFLINEARM:
				AppContext.setmessage(mhandler,8888);
			    break;
			case OperationType.QUERYSCENES:
				sceneinnerdata = bundle.getByteArray("MsgPack");
				new AnalyzeSenceInfo().start();
				break;
			case OperationType.CHECKGATEWAYCURRENT:
                innerdataC = bundle.getByteArray("MsgPack");
                new AnalyzeCurrentV().start();
                break;
            case OperationType.CHECKGATEWAYLASTEST:
                innerdataL= bundle.getByteArray("MsgPack");
                new AnalyzeLastestV().start();
                break;
            case OperationType.UPDATEGATEWAYVERSION:
                innerdataS= bundle.getByteArray("MsgPack");
                new AnalyzeSendV().start();
                break;
			default:
				break;
			}
		}
	}
	//收起网关下拉列表
	public void aftertouchSetlistgone(){
		// Collapses the gateway list if it is open and advances top_gw so its parity still reads
		// as closed; most taps elsewhere on the screen call it first.
		if(gw_listview!=null&&gw_listview.getVisibility()==View.VISIBLE){
			top_gw_layout.setBackgroundColor(getResources().getColor(R.color.appactivitybg));
			top_gw_updown_img.setBackgroundResource(R.drawable.up);
			gw_listview.setVisibility(View.GONE);
			top_gw++;
		}
	}
	/**
	 * Re-queries the log list when isdonearminfo is 1, after clearing the shown entries.
	 */
	public void onActivityShared() {
		aftertouchSetlistgone();
		if(AppContext.isdonearminfo==1){
    	  	 if(arminfolist.size()>0){
    					arminfolist.clear();
    					arminfoadapter.notifyDataSetChanged();
    		  }
    	  	refreshArminfo();
		}
	}
	@Override
	public void startsendData() {
		// Starts the first load: the account path fetches all gateways, gateway login fetches the
		// detail for login_account.
		if(logintype_flag!=1){
            getallgws();
		}else{
            gwlogingetgwdetail();
		}
	}
	public class AnalyzeAllGWS extends Thread {
		@Override
		public void run() {
			// Parses the gateway list reply. A code of 0 means entries follow from index 1, one
			// per gateway; any other code means element 1 holds the failure text.
			String str=new String(innerdata);
			try {
				JSONArray jsonArr=new JSONArray(str);
				int code=AppPackData.unpackCode(jsonArr);
				if(code==0){
					// A new list object is assigned before message 1 is posted, so the handler
					// reads the complete result; a missing key leaves that field unset on the
					// entry.
					list=new ArrayList<UserAllGatewaiesInfo>();
					for(int i=1;i<jsonArr.length();i++){
						UserAllGatewaiesInfo quserallgwesinfo=new UserAllGatewaiesInfo();
						JSONObject json=new JSONObject();
						json=(JSONObject)jsonArr.get(i);
						if(json.has("gatewayname")){
							quserallgwesinfo.setgatewayName(json.getString("gatewayname"));
						}
						if(json.has("gatewaysn")){
							quserallgwesinfo.setgatewaySerial(json.getString("gatewaysn"));
						}
						if(json.has("status")){
							quserallgwesinfo.setonlineFlag(json.getInt("status"));
						}
						list.add(quserallgwesinfo);
					}
                    // Moves the last clicked gateway to the front by swapping it with the first.
                    // For example, [A, B, C] with clickedGwSerial C becomes [C, B, A]. With a
                    // single gateway, or no serial recorded, the order is kept.
                    if(list.size()>1&&AppContext.clickedGwSerial!=null) {
                        if (!list.get(0).getgatewaySerial().equals(AppContext.clickedGwSerial)) {
                            int size=list.size();
                            UserAllGatewaiesInfo tempUserAllGws=list.get(0);
                            for (int j = 1; j < size; j++) {
                                if (list.get(j).getgatewaySerial().equals(AppContext.clickedGwSerial)) {
                                    list.set(0, list.get(j));
                                    list.set(j, tempUserAllGws);
                                    break;
                                }
                            }
                        }
                    }
					AppContext.setmessage(mhandler,1);
				}else{
                    allgwfailure=jsonArr.getString(1);
					AppContext.setmessage(mhandler,2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public class AnalyzeArm extends Thread {
		@Override
		public void run() {
			// Arm and disarm replies share armanddisarminnerdata; code 0 becomes message 9,
			// anything else becomes message 10 with the failure text.
			String str = new String(armanddisarminnerdata);
			try {
				JSONArray jsonArr = new JSONArray(str);
				int code = AppPackData.unpackCode(jsonArr);
				if (code == 0) {
					AppContext.setmessage(mhandler, 9);
				} else {
					armanddisarmfailure =jsonArr.getString(1);
					AppContext.setmessage(mhandler, 10);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public class AnalyzeDisarm extends Thread {
		@Override
		public void run() {
			// Same as AnalyzeArm, with message 11 for success and 12 for failure.
			String str = new String(armanddisarminnerdata);
			try {
				JSONArray jsonArr = new JSONArray(str);
				int code = AppPackData.unpackCode(jsonArr);
				if (code == 0) {
					AppContext.setmessage(mhandler, 11);
				} else {
				armanddisarmfailure = jsonArr.getString(1);
					AppContext.setmessage(mhandler, 12);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public class AnalyzeSenceInfo extends Thread {
		@Override
		public void run() {
			// Builds a fresh modelist from the entries after index 0. A missing "scene" or
			// "iscurrent" key leaves that field unset, and setSceneImgstate then skips the entry.
			String str = new String(sceneinnerdata);
			try {
				JSONArray jsonArr = new JSONArray(str);
				int code = AppPackData.unpackCode(jsonArr);
				if (code == 0) {
					  if(modelist != null){
						  modelist = null;
					  }
					modelist = new ArrayList<SceneModeInfo>();
					for (int i = 1; i < jsonArr.length(); i++) {
						SceneModeInfo scenemode_info = new SceneModeInfo();
						JSONObject json = new JSONObject();
						json = (JSONObject) jsonArr.get(i);
						if (json.has("scene")) {
							scenemode_info.setscene(json.getInt("scene"));
						}
						if (json.has("iscurrent")) {
							scenemode_info.setiscurrent(json.getInt("iscurrent"));
						}
						modelist.add(scenemode_info);
					}
					AppContext.setmessage(mhandler, 5);
				} else {
					scenefailure = jsonArr.getString(1);
					AppContext.setmessage(mhandler, 6);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public class AnalyzeGwlog extends Thread {
		@Override
		public void run() {
			// Refills arminfotemplist from the entries after index 0; message 3 copies it to the
			// shown list. A failure code gives message 4 and no text is stored.
			String str = new String(arminfoinnerdata);
			try {
				JSONArray jsonArr = new JSONArray(str);
				int code = AppPackData.unpackCode(jsonArr);
				if (code == 0) {
						if (arminfotemplist.size() > 0) {
                            arminfotemplist.clear();
                        }
					for (int i = 1; i < jsonArr.length(); i++) {
						GatewaylogInfo tmplog = new GatewaylogInfo();
						JSONObject json = new JSONObject();
						json = (JSONObject) jsonArr.get(i);
						if (json.has("eventid")) {
							tmplog.seteventid(json.getInt("eventid"));
						}
						if (json.has("time")) {
							tmplog.settime(json.getString("time"));
						}
						if (json.has("gatewaysn")) {
							tmplog.setgatewaySerial(json.getString("gatewaysn"));
						}
						if (json.has("gatewayname")) {
							tmplog.setgatewayName(json.getString("gatewayname"));
						}
						if (json.has("desc")) {
							tmplog.setdesc(json.getString("desc"));
						}
                        arminfotemplist.add(tmplog);
					}
					AppContext.setmessage(mhandler, 3);
				} else {
					AppContext.setmessage(mhandler, 4);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public class AnalyzeGwdetailInfo extends Thread {
		@Override
		public void run() {
			// Element 1 of a successful reply is one JSON object with the gateway fields and a
			// "terminals" array in string form.
			String str = new String(gwdetailinnerdata);
			try {
				JSONArray jsonArr = new JSONArray(str);
				int code = AppPackData.unpackCode(jsonArr);
				if (code == 0) {
					JSONObject json = new JSONObject();
					json = (JSONObject) jsonArr.get(1);
                    // Only gateway login builds a gateway entry from this reply; its serial is set
                    // to login_account, and the template list always ends up holding one entry.
                    if(logintype_flag==1){
                        if(gwlogintemplist.size()>0){
                        	gwlogintemplist.clear();
                        }
                        if (json.has("gatewayname")) {
                        	gwlogintopgateway.setgatewayName(json.getString("gatewayname"));
                        }
                        if (json.has("status")) {
                        	gwlogintopgateway.setonlineFlag(json.getInt("status"));
                        }
                        gwlogintopgateway.setgatewaySerial(login_account);
                        gwlogintemplist.add(gwlogintopgateway);
                    }
					// Without a "terminals" key the eight terminal lists keep what the last reply
					// put in them.
					if (json.has("terminals")) {
						String terlist = json.getString("terminals");
						JSONArray jsonArrlist = new JSONArray(terlist);

						// Each list is created on first use and cleared afterwards, so the handler
						// keeps reading the same list objects.
						if(yaokongterstatelist==null){
							yaokongterstatelist=new ArrayList<Integer>();
						}else{
							yaokongterstatelist.clear();
						}
						if(yaokongterlist==null){
                            yaokongterlist=new ArrayList<Integer>();
                        }else{
                            yaokongterlist.clear();
                        }
						if(menciterstatelist==null){
                            menciterstatelist=new ArrayList<Integer>();
                        }else{
                            menciterstatelist.clear();
                        }
						if(menciterlist==null){
                            menciterlist=new ArrayList<Integer>();
                        }else{
                            menciterlist.clear();
                        }
						if(hongwaiterstatelist==null){
                            hongwaiterstatelist=new ArrayList<Integer>();
                        }else{
                            hongwaiterstatelist.clear();
                        }
						if(hongwaiterlist==null){
                            hongwaiterlist=new ArrayList<Integer>();
                        }else{
                            hongwaiterlist.clear();
                        }
						if(yanwuterstatelist==null){
                            yanwuterstatelist=new ArrayList<Integer>();
                        }else{
                            yanwuterstatelist.clear();
                        }
						if(yanwuterlist==null){
                            yanwuterlist=new ArrayList<Integer>();
                        }else{
                            yanwuterlist.clear();
                        }
						for (int i = 0; i < jsonArrlist.length(); i++) {
							JSONObject jsontmp = new JSONObject();
							jsontmp = (JSONObject) jsonArrlist.get(i);
							// Missing "status" or "alertstatus" counts as 0, which reads as
							// offline and as no alert.
							int tmpstatus = 0;
							int tmpalertstatus=0;
							if(jsontmp.has("status")){
								tmpstatus = jsontmp.getInt("status");
							}
							if(jsontmp.has("alertstatus")){
                                tmpalertstatus = jsontmp.getInt("alertstatus");
                            }
							if (jsontmp.has("type")) {
								int tmptype = jsontmp.getInt("type");
								// Type 1 goes to yaokong, types 2 and 5 to menci, 3 to hongwai and
								// 4 to yanwu; other types are left out of every icon.
								switch (tmptype) {
								case 1:
									yaokongterstatelist.add(tmpstatus);
                                    yaokongterlist.add(tmpalertstatus);
									break;
								case 2:
                                    menciterstatelist.add(tmpstatus);
                                    menciterlist.add(tmpalertstatus);
                                    break;
                                case 5:
                                    menciterstatelist.add(tmpstatus);
                                    menciterlist.add(tmpalertstatus);
                                    break;
								case 3:
                                    hongwaiterstatelist.add(tmpstatus);
                                    hongwaiterlist.add(tmpalertstatus);
                                    break;
								case 4:
									yanwuterstatelist.add(tmpstatus);
                                    yanwuterlist.add(tmpalertstatus);
									break;
								}
							}
						}
					}
					// The refresh flag chooses the message: 7/13 for success and 8/14 for failure,
					// the failure text coming from element 1.
					if(!isRefreshGwTerinfo) {
                        AppContext.setmessage(mhandler, 7);
                    }else {
                        AppContext.setmessage(mhandler,13);
                    }
				} else {
					gwdetailfailure = jsonArr.getString(1);
					if(!isRefreshGwTerinfo) {
                        AppContext.setmessage(mhandler, 8);
                    }else{
                        AppContext.setmessage(mhandler,14);
                    }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
    private class AnalyzeCurrentV extends Thread{
        @Override
        @SuppressLint("NewApi")
        public void run() {
            try{
            	// Code 0 stores element 1 as versionC and posts 9991; otherwise 9990, which clears
            	// both version strings.
            	String strC=new String(innerdataC);
                JSONArray jsonArr=new JSONArray(strC);
                int code=AppPackData.unpackCode(jsonArr);
                if(code==0){
                    versionC=jsonArr.getString(1);
                    AppContext.setmessage(mhandler,9991);
                }else{
                    AppContext.setmessage(mhandler,9990);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    private class AnalyzeLastestV extends Thread {
        @Override
        @SuppressLint("NewApi")
        public void run() {
            try{
                // Code 0 stores element 1 as versionL and posts 9989; otherwise 9988, which clears
                // both version strings.
                String strL=new String(innerdataL);
                JSONArray jsonArr=new JSONArray(strL);
                int code=AppPackData.unpackCode(jsonArr);
                if(code==0){
                    versionL=jsonArr.getString(1);
                    AppContext.setmessage(mhandler,9989);
                }else{
                    AppContext.setmessage(mhandler,9988);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public class AnalyzeSendV extends Thread{
        @Override
        @SuppressLint("NewApi")
        public void run() {
            try{
                // Reply to the upgrade command: 9987 reports that it was sent, otherwise the
                // failure text goes to failureS and 9986 shows it.
                String strS=new String(innerdataS);
                JSONArray jsonArr=new JSONArray(strS);
                int code=AppPackData.unpackCode(jsonArr);
                if(code==0){
                    AppContext.setmessage(mhandler,9987);
                }else{
                    failureS=jsonArr.getString(1);
                    AppContext.setmessage(mhandler,9986);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    private void getGwVersion(String gwSerial) {
        if(gwSerial!=null) {
        	// A gateway whose serial is already in the version-check list, because updateGwVersion
        	// recorded it, is never queried again.
        	if(!AppContext.getckVersionList(gwSerial)){
        		// Clears the old pair and the prompt guard so that only the two replies to this
        		// query can trigger a prompt.
        		versionC=null;
        		versionL=null;
        		isCheckVersion=false;
                if (mBinder.getConnectStatus() == 3) {
                	querygcurrentDialog.show();
                	queryglastestDialog.show();
                    byte[] queryC = null;
                    byte [] queryL=null;
                    try {
                    	queryC = ToSendData.msggwcurrentversion(gwSerial);
                        queryL= ToSendData.msggwlastestversion(gwSerial);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The current-version query (timeout 9985) and the latest-version query
                    // (timeout 9984) each have their own dialog, so the post-switch check waits
                    // until both have closed.
                    if (querygcurrentTimer == null) {
                        querygcurrentTimer = new Timer();
                        querygcurrentTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                AppContext.setmessage(mhandler, 9985);
                            }
                        }, AppContext.dialogtimeout);
                    }
                    mBinder.senddata(queryC, 0, queryC.length);
                    if (queryglastestTimer == null) {
                    	queryglastestTimer = new Timer();
                    	queryglastestTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                AppContext.setmessage(mhandler, 9984);
                            }
                        }, AppContext.dialogtimeout);
                    }
                    mBinder.senddata(queryL, 0, queryL.length);
                }
        	}
        }
    }
}
