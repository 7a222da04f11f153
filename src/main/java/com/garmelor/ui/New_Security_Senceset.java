/*
 * Shows and edits the security scenes of one gateway, whose serial comes from the "gatewaysn"
 * intent extra. startsendData runs getsences, which sends a query through mBinder. receiverHandler
 * takes the reply and starts AnalyzeSenceInfo on a worker thread, which fills modelist; mhandler
 * then lights the current scene's tab and fills the three terminal lists. Tapping a tab swaps the
 * lists through afterclickwhichscene. Save and default build a JSON array from currenmode and the
 * selection maps, send it, and AnalyzeSetSence turns the reply into handler message 3 or 4. Each
 * request starts a one-shot Timer that posts a timeout message, and distimer cancels every pending
 * timer before any result is handled.
 */
package com.garmelor.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.adapter.ListViewSceneModeTerminalListAdapter;
import com.garmelor.app.AppContext;
import com.garmelor.common.SceneModeInfo;
import com.garmelor.common.TerminalInfo;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppPackData;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.FastClickUtils;
import com.garmelor.tools.ToSendData;
import com.zenrario.garmelor.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stops the lint hint that asks for SparseArray in place of the Integer-keyed HashMaps below.
 */
@SuppressLint("UseSparseArrays")
public class New_Security_Senceset extends BaseClassOfActivities {

    private RelativeLayout sceneset_reback_layout;
    private RelativeLayout sceneset_save_img_layout;
    private ImageView alarmimg;
    private RelativeLayout out_layout;
    private RelativeLayout home_layout;
    private RelativeLayout night_layout;
    private ImageView out_img;
    private ImageView home_img;
    private ImageView night_img;
    private TextView out_tx;
    private TextView home_tx;
    private TextView night_tx;
    private View out_view;
    private View home_view;
    private View night_view;
    private ListView hongwai_list;
    private ListView yanwu_list;
    private ListView menci_list;
    private Button default_bt;
    private Intent intent;
    private String gatewaysn;
    /**
     * Raw payload of the latest reply. receiverHandler writes it just before it starts a parser
     * thread, and that thread reads it when it runs, so it is state shared across threads.
     */
    private byte[] innerdata;
    /**
     * Error text from element 1 of a reply whose code is not zero. A parser thread sets it before
     * posting message 2 or 4, and the handler shows it on the main thread.
     */
    private String failure;
    /**
     * Bound to the main looper so that parser threads and Timer threads change widgets only
     * through these messages.
     */
    private Handler mhandler;
    /**
     * One-shot timeout timers, one per request path; null means no timeout is pending. distimer
     * sets them back to null, and each sender creates a timer only when its field is null.
     */
    private Timer querysencesDialogmTimer;
    private Timer setDialogmTimer;
    private Timer setdefaultDialogmTimer;
    private AppLoadDataDialog apploaddialog;
    /**
     * Both loading dialogs are built once in initWidget and then reused with show and dismiss.
     */
    private Dialog querysencesDialog;
    private Dialog setDialog;
    private AppNetInfo appnetinfo;
    /**
     * Scenes parsed from the query reply. It stays empty until a query succeeds, and every tab,
     * save and default handler checks for that first.
     */
    private List<SceneModeInfo> modelist;
    private ListViewSceneModeTerminalListAdapter hongwaiadapter;
    private ListViewSceneModeTerminalListAdapter yanwuadapter;
    private ListViewSceneModeTerminalListAdapter menciadapter;
    /**
     * Row selection flags keyed by row position within the matching terminal list. They are passed
     * to the adapters, and the send code reads entry m for terminal m.
     */
    private HashMap<Integer, Boolean> isSelectedhongwai;
    private HashMap<Integer, Boolean> isSelectedyanwu;
    private HashMap<Integer, Boolean> isSelectedmenci;
    /**
     * Scene number of the selected tab: 1 out, 2 night, 3 home. It starts at 4, which no tab uses,
     * so 4 means no current scene has been found; save and default refuse to send while it is 4.
     */
    private int currenmode = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android needs requestWindowFeature before setContentView, so this order must stay.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.new_security_sceneset);
        // receiverHandler drops broadcasts unless whichActivity still equals Sceneset; onResume
        // sets it again after another screen changes it.
        AppContext.whichActivity = CurrentActivity.Sceneset;
        intent = getIntent();
        // getExtras() is used with no null check, so the starting intent must carry the
        // "gatewaysn" extra.
        gatewaysn = intent.getExtras().getString("gatewaysn");

        // Widgets, dialogs, lists and maps are created before super.onCreate and before any
        // listener is attached below.
        initWidget();
        super.onCreate(savedInstanceState);
        mhandler = new Handler(this.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Parsing succeeded: stop the timeout first so it cannot fire, then light the
                    // current scene and close the loading dialog.
                    case 1:
                        distimer();
                        setWhichSceneWidgetState();
                        querysencesDialog.dismiss();
                        break;

                    // The query came back with a non-zero code; the failure text taken from the
                    // reply is shown.
                    case 2:
                        distimer();
                        querysencesDialog.dismiss();
                        AppToast.dialogcenter(New_Security_Senceset.this,
                                failure);
                        break;
                    // The set succeeded: after the toast, the screen closes with RESULT_CANCELED
                    // and hands back the intent it was started with.
                    case 3:
                        distimer();
                        AppToast.dialogcenter(New_Security_Senceset.this, "\u64cd\u4f5c\u6210\u529f");
                        setDialog.dismiss();
                        setResult(RESULT_CANCELED, intent);
                        finish();
                        break;
                    // The set failed; the screen stays open with the same selections so the user
                    // can try again.
                    case 4:
                        distimer();
                        AppToast.dialogcenter(New_Security_Senceset.this,
                                failure);
                        setDialog.dismiss();
                        break;
                    // Shared by the four alarm signals in receiverHandler. It raises the global
                    // alarm flag, shows the alarm icon and plays the alarm sound.
                    case 8888:
                        AppContext.haswarminfo = 1;
                        AppContext.setalarmvisible(alarmimg);
                        // 开始报警
                        AppContext.playmusic(getApplicationContext());
                        break;
                    // Query timeout. The toast appears only while the loading dialog is still
                    // showing, so a timeout message that arrives after the reply was handled does
                    // nothing visible.
                    case 9999:
                        distimer();
                        if (querysencesDialog != null
                                && querysencesDialog.isShowing()) {
                            querysencesDialog.dismiss();
                            AppToast.dialogcenter(New_Security_Senceset.this,
                                    AppToastContent.timeoutfailure);
                        }
                        // 请求超时
                        break;
                    // Timeout for both send paths; setGatewayScene and setdefaultmode both post
                    // 9998.
                    case 9998:
                        distimer();
                        if (setDialog != null && setDialog.isShowing()) {
                            setDialog.dismiss();
                            AppToast.dialogcenter(New_Security_Senceset.this,
                                    AppToastContent.timeoutfailure);
                        }
                        // 请求超时
                        break;
                    default:
                        break;
                }
            }
        };

        // The back arrow closes the screen the same way the hardware back key does, but without
        // the fast-click guard.
        sceneset_reback_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        // Tab mapping used by all three tabs: out is scene 1, home is scene 3 and night is scene
        // 2. Clicks that come too fast are ignored, and tapping the tab already selected does
        // nothing.
        out_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!FastClickUtils.isFastClick()) {
                    // An empty modelist means no query has succeeded yet, so a toast is shown
                    // instead of switching scenes.
                    if (!modelist.isEmpty()) {
                        if (currenmode != 1) {
                            afterclickwhichscene(1);
                        }
                    } else {
                        AppToast.dialogcenter(New_Security_Senceset.this,
                                "\u60c5\u666f\u6a21\u5f0f\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u52a0\u8f7d");
                    }
                }
            }
        });
        // Home tab selects scene 3.
        home_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!FastClickUtils.isFastClick()) {
                    if (!modelist.isEmpty()) {
                        if (currenmode != 3) {
                            afterclickwhichscene(3);
                        }
                    } else {
                        AppToast.dialogcenter(New_Security_Senceset.this,
                                "\u60c5\u666f\u6a21\u5f0f\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u52a0\u8f7d");
                    }
                }
            }
        });
        // Night tab selects scene 2.
        night_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!FastClickUtils.isFastClick()) {
                    if (!modelist.isEmpty()) {
                        if (currenmode != 2) {
                            afterclickwhichscene(2);
                        }
                    } else {
                        AppToast.dialogcenter(New_Security_Senceset.this,
                                "\u60c5\u666f\u6a21\u5f0f\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u52a0\u8f7d");
                    }
                }
            }
        });
        // Save sends the current rows and selection flags of the selected scene; while currenmode
        // is 4 it only shows a toast.
        sceneset_save_img_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!FastClickUtils.isFastClick()) {
                    if (!modelist.isEmpty()) {
                        if (currenmode != 4) {
                            setGatewayScene();
                        } else {
                            AppToast.dialogcenter(New_Security_Senceset.this,
                                    "\u64a4\u9632\u6a21\u5f0f\u65e0\u6cd5\u64cd\u4f5c");
                        }
                    } else {
                        AppToast.dialogcenter(New_Security_Senceset.this,
                                "\u60c5\u666f\u6a21\u5f0f\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u52a0\u8f7d");
                    }

                }
            }
        });
        // Default ignores the row selections and sends fixed flags for each sensor group of the
        // selected scene.
        default_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!FastClickUtils.isFastClick()) {
                    if (!modelist.isEmpty()) {
                        if (currenmode != 4) {
                            setdefaultmode();
                        } else {
                            AppToast.dialogcenter(New_Security_Senceset.this,
                                    "\u64a4\u9632\u6a21\u5f0f\u65e0\u6cd5\u64cd\u4f5c");
                        }
                    } else {
                        AppToast.dialogcenter(New_Security_Senceset.this,
                                "\u60c5\u666f\u6a21\u5f0f\u4fe1\u606f\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u52a0\u8f7d");
                    }

                }
            }
        });

        // Tapping the alarm icon clears the global alarm flag, hides the icon and opens the alarm
        // list screen.
        alarmimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppContext.haswarminfo = 0;
                AppContext.setalarmgone(alarmimg);
                UIHelper.showArmInfoList(New_Security_Senceset.this);
            }
        });
    }

    public void initWidget() {
        sceneset_reback_layout = (RelativeLayout) findViewById(R.id.sceneset_reback_layout);
        sceneset_save_img_layout = (RelativeLayout) findViewById(R.id.sceneset_save_img_layout);
        alarmimg = (ImageView) findViewById(R.id.alarmimg);
        out_layout = (RelativeLayout) findViewById(R.id.out_layout);
        home_layout = (RelativeLayout) findViewById(R.id.home_layout);
        night_layout = (RelativeLayout) findViewById(R.id.night_layout);
        out_img = (ImageView) findViewById(R.id.out_img);
        home_img = (ImageView) findViewById(R.id.home_img);
        night_img = (ImageView) findViewById(R.id.night_img);
        out_tx = (TextView) findViewById(R.id.out_tx);
        home_tx = (TextView) findViewById(R.id.home_tx);
        night_tx = (TextView) findViewById(R.id.night_tx);
        out_view = findViewById(R.id.out_view);
        home_view = findViewById(R.id.home_view);
        night_view = findViewById(R.id.night_view);
        hongwai_list = (ListView) findViewById(R.id.hongwai_list);
        yanwu_list = (ListView) findViewById(R.id.yanwu_list);
        menci_list = (ListView) findViewById(R.id.menci_list);
        default_bt = (Button) findViewById(R.id.default_bt);

        // The dialogs are kept in fields so that getsences, the send paths and the handler can
        // show and dismiss the same instances.
        appnetinfo = new AppNetInfo();
        apploaddialog = new AppLoadDataDialog();
        querysencesDialog = apploaddialog.showMyDialog(New_Security_Senceset.this,
                "\u6b63\u5728\u52a0\u8f7d...");
        setDialog = apploaddialog.showMyDialog(New_Security_Senceset.this,
                "\u6b63\u5728\u8bbe\u7f6e...");
        modelist = new ArrayList<SceneModeInfo>();
        isSelectedhongwai = new HashMap<Integer, Boolean>();
        isSelectedyanwu = new HashMap<Integer, Boolean>();
        isSelectedmenci = new HashMap<Integer, Boolean>();
        // Brings back the alarm icon when another screen raised the global alarm flag earlier.
        if (AppContext.haswarminfo == 1) {
            AppContext.setalarmvisible(alarmimg);
        }
    }

    /**
     * Bright state for a tab: marker image visible, yellow label and yellow underline view. The
     * dark methods reverse all three, using the text and activity background colours.
     */
    public void setoutWidgetbright() {
        out_img.setVisibility(View.VISIBLE);
        out_tx.setTextColor(getResources().getColor(R.color.appyellow));
        out_view.setBackgroundResource(R.color.appyellow);
    }

    /**
     * Dark state for the out tab.
     */
    public void setoutWidgetdark() {
        out_img.setVisibility(View.INVISIBLE);
        out_tx.setTextColor(getResources().getColor(R.color.apptextfont));
        out_view.setBackgroundResource(R.color.appactivitybg);
    }

    /**
     * Bright state for the home tab.
     */
    public void sethomeWidgetbright() {
        home_img.setVisibility(View.VISIBLE);
        home_tx.setTextColor(getResources().getColor(R.color.appyellow));
        home_view.setBackgroundResource(R.color.appyellow);
    }

    /**
     * Dark state for the home tab.
     */
    public void sethomeWidgetdark() {
        home_img.setVisibility(View.INVISIBLE);
        home_tx.setTextColor(getResources().getColor(R.color.apptextfont));
        home_view.setBackgroundResource(R.color.appactivitybg);
    }

    /**
     * Bright state for the night tab.
     */
    public void setnightWidgetbright() {
        night_img.setVisibility(View.VISIBLE);
        night_tx.setTextColor(getResources().getColor(R.color.appyellow));
        night_view.setBackgroundResource(R.color.appyellow);
    }

    /**
     * Dark state for the night tab.
     */
    public void setnightWidgetdark() {
        night_img.setVisibility(View.INVISIBLE);
        night_tx.setTextColor(getResources().getColor(R.color.apptextfont));
        night_view.setBackgroundResource(R.color.appactivitybg);
    }

    /**
     * Sends the scene query. The loading dialog opens first and is closed here when there is no
     * network or the service connection is not in status 3. Otherwise the dialog stays open until
     * message 1, 2 or 9999 arrives.
     */
    public void getsences() {
        querysencesDialog.show();
        // With no network the loading dialog is closed again at once.
        if (!appnetinfo.isNetworkAvailable(New_Security_Senceset.this)) {
            querysencesDialog.dismiss();
            AppToast.dialogcenter(New_Security_Senceset.this,
                    AppToastContent.neterror);
        } else {
            // Only connection status 3 lets the query be sent; any other status closes the dialog
            // and shows a service error.
            if (mBinder.getConnectStatus() == 3) {
                byte[] querysences = null;
                try {
                    querysences = ToSendData
                            .msgqueryscenes(gatewaysn);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The timeout is scheduled before the send, so a reply cannot be handled before
                // its timer exists. After AppContext.dialogtimeout it posts 9999.
                if (querysencesDialogmTimer == null) {
                    querysencesDialogmTimer = new Timer();
                    querysencesDialogmTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            AppContext
                                    .setmessage(
                                            mhandler,
                                            9999);
                        }
                    }, AppContext.dialogtimeout);
                }
                mBinder.senddata(querysences, 0, querysences.length);
            } else {
                querysencesDialog.dismiss();
                AppToast.dialogcenter(New_Security_Senceset.this,
                        AppToastContent.serviceerror);
            }
        }
    }

    /**
     * Finds the first scene whose iscurrent is 1 and whose scene is 1, 2 or 3, then sets
     * currenmode, lights that tab and fills the lists from it. Example: entries {scene 1,
     * iscurrent 0} and {scene 2, iscurrent 1} give currenmode 2, a bright night tab, and lists
     * from the second entry. Other tabs are not darkened here.
     */
    public void setWhichSceneWidgetState() {
        if (!modelist.isEmpty()) {
            for (int i = 0; i < modelist.size(); i++) {
                if (modelist.get(i).getiscurrent() == 1) {
                    // 当前模式
                    if (modelist.get(i).getscene() == 1) {
                        currenmode = 1;
                        setoutWidgetbright();
                        setTerminalliststate(modelist.get(i));
                        break;
                    } else if (modelist.get(i).getscene() == 2) {
                        currenmode = 2;
                        setnightWidgetbright();
                        setTerminalliststate(modelist.get(i));
                        break;
                    } else if (modelist.get(i).getscene() == 3) {
                        currenmode = 3;
                        sethomeWidgetbright();
                        setTerminalliststate(modelist.get(i));
                        break;
                    }
                }
            }
            // No entry matched, so currenmode keeps its starting 4 and a toast reports that state;
            // an empty modelist skips even this.
            if (currenmode == 4) {
                AppToast.dialogcenter(New_Security_Senceset.this, "\u5f53\u524d\u6a21\u5f0f\u4e3a\u64a4\u9632\u6a21\u5f0f");
            }
        }
    }

    /**
     * Puts a new adapter on each list whose terminal list is not empty, sharing the matching
     * selection map. A list that is empty keeps whatever adapter it had, which is why
     * afterclickwhichscene clears the lists first.
     */
    public void setTerminalliststate(SceneModeInfo scenemodeinfo) {
        List<TerminalInfo> hongwailist = scenemodeinfo.gethongwailist();
        List<TerminalInfo> yanwulist = scenemodeinfo.getyanwulist();
        List<TerminalInfo> mencilist = scenemodeinfo.getmencilist();
        // The height helper runs after each adapter swap.
        if (!hongwailist.isEmpty()) {
            hongwaiadapter = new ListViewSceneModeTerminalListAdapter(
                    New_Security_Senceset.this, hongwailist,
                    R.layout.new_sceneset_list_item, isSelectedhongwai);
            hongwai_list.setAdapter(hongwaiadapter);
            AppContext.setListViewHeightBasedOnChildren(hongwai_list);
        }
        if (!yanwulist.isEmpty()) {
            yanwuadapter = new ListViewSceneModeTerminalListAdapter(
                    New_Security_Senceset.this, yanwulist,
                    R.layout.new_sceneset_list_item, isSelectedyanwu);
            yanwu_list.setAdapter(yanwuadapter);
            AppContext.setListViewHeightBasedOnChildren(yanwu_list);
        }
        if (!mencilist.isEmpty()) {
            menciadapter = new ListViewSceneModeTerminalListAdapter(
                    New_Security_Senceset.this, mencilist,
                    R.layout.new_sceneset_list_item, isSelectedmenci);
            menci_list.setAdapter(menciadapter);
            AppContext.setListViewHeightBasedOnChildren(menci_list);
        }
    }

    /**
     * Switches the shown scene only when modelist has an entry for the clicked scene number.
     * Example: with currenmode 1, tapping night looks for scene 2, clears the maps and lists,
     * fills the lists from that entry, lights night, darkens out and home, and sets currenmode to
     * 2. With no matching entry nothing changes, not even currenmode.
     */
    public void afterclickwhichscene(int currenMode) {
        for (int i = 0; i < modelist.size(); i++) {
            if (modelist.get(i).getscene() == currenMode) {
                // Clearing must come before filling, or rows and flags from the previous scene
                // would stay in lists the new scene leaves empty.
                afterclickclearlistview();
                setTerminalliststate(modelist.get(i));
                switch (currenMode) {
                    case 1:
                        setoutWidgetbright();
                        sethomeWidgetdark();
                        setnightWidgetdark();
                        break;
                    case 2:
                        setoutWidgetdark();
                        sethomeWidgetdark();
                        setnightWidgetbright();
                        break;
                    case 3:
                        setoutWidgetdark();
                        sethomeWidgetbright();
                        setnightWidgetdark();
                        break;
                    default:
                        break;
                }
                currenmode = currenMode;
                break;
            }
        }
    }

    /**
     * Selection flags are keyed by row position, so they are cleared to stop one scene's choices
     * applying to another scene's rows. Only lists that already have an adapter get an empty one;
     * the others have never shown rows.
     */
    public void afterclickclearlistview() {
        isSelectedhongwai.clear();
        isSelectedyanwu.clear();
        isSelectedmenci.clear();
        List<TerminalInfo> nulllist = new ArrayList<TerminalInfo>();
        if (hongwaiadapter != null) {
            hongwaiadapter = new ListViewSceneModeTerminalListAdapter(
                    New_Security_Senceset.this, nulllist,
                    R.layout.new_sceneset_list_item, isSelectedhongwai);
            hongwai_list.setAdapter(hongwaiadapter);
        }
        if (yanwuadapter != null) {
            yanwuadapter = new ListViewSceneModeTerminalListAdapter(New_Security_Senceset.this, nulllist,
                    R.layout.new_sceneset_list_item, isSelectedyanwu);
            yanwu_list.setAdapter(yanwuadapter);
        }
        if (menciadapter != null) {
            menciadapter = new ListViewSceneModeTerminalListAdapter(
                    New_Security_Senceset.this, nulllist,
                    R.layout.new_sceneset_list_item, isSelectedmenci);
            menci_list.setAdapter(menciadapter);
        }
    }

    /**
     * Request layout: [gatewaysn, currenmode, [serial, flag], ...], with infrared rows, then smoke
     * rows, then door-sensor rows, and flag 1 when the row's map entry is true. Example: gateway
     * "G", scene 3, infrared row "A" selected and door row "B" not gives ["G",3,["A",1],["B",0]].
     * Only the modelist entry whose scene equals currenmode is used.
     */
    public void setGatewayScene() {
        setDialog.show();
        JSONArray sceneJsonArray = new JSONArray();
        sceneJsonArray.put(gatewaysn);
        sceneJsonArray.put(currenmode);
        for (int k = 0; k < modelist.size(); k++) {
            if (currenmode == modelist.get(k).getscene()) {
                // The -1 starting values mean the list was null; they are replaced by the real
                // size when the list exists.
                int hongwaitersize = -1;
                int yanwutersize = -1;
                int mencitersize = -1;
                if (modelist.get(k).gethongwailist() != null) {
                    hongwaitersize = modelist.get(k).gethongwailist().size();
                    if (hongwaitersize > 0) {
                        for (int m = 0; m < hongwaitersize; m++) {
                            JSONArray tmpjson = new JSONArray();
                            tmpjson.put(modelist.get(k).gethongwailist().get(m)
                                    .getterminalSerial());
                            // Flag m is looked up by row position m, the same index the adapter
                            // for this list received.
                            if (isSelectedhongwai.get(m) == true) {
                                tmpjson.put(1);
                            } else {
                                tmpjson.put(0);
                            }
                            sceneJsonArray.put(tmpjson);
                        }
                    }
                }
                if (modelist.get(k).getyanwulist() != null) {
                    yanwutersize = modelist.get(k).getyanwulist().size();
                    if (yanwutersize > 0) {
                        for (int m = 0; m < yanwutersize; m++) {
                            JSONArray tmpjson = new JSONArray();
                            tmpjson.put(modelist.get(k).getyanwulist().get(m)
                                    .getterminalSerial());
                            if (isSelectedyanwu.get(m) == true) {
                                tmpjson.put(1);
                            } else {
                                tmpjson.put(0);
                            }
                            sceneJsonArray.put(tmpjson);
                        }
                    }
                }
                if (modelist.get(k).getmencilist() != null) {
                    mencitersize = modelist.get(k).getmencilist().size();
                    if (mencitersize > 0) {
                        for (int m = 0; m < mencitersize; m++) {
                            JSONArray tmpjson = new JSONArray();
                            tmpjson.put(modelist.get(k).getmencilist().get(m)
                                    .getterminalSerial());
                            if (isSelectedmenci.get(m) == true) {
                                tmpjson.put(1);
                            } else {
                                tmpjson.put(0);
                            }
                            sceneJsonArray.put(tmpjson);
                        }
                    }
                }
                // The network and connection checks come after the array is built; either failure
                // closes the dialog and nothing is sent.
                if (!appnetinfo.isNetworkAvailable(New_Security_Senceset.this)) {
                    setDialog.dismiss();
                    AppToast.dialogcenter(New_Security_Senceset.this,
                            AppToastContent.neterror);
                } else {
                    if (mBinder.getConnectStatus() == 3) {
                        byte[] msgsceneset = null;
                        try {
                            msgsceneset = ToSendData
                                    .msgsencemodeset(sceneJsonArray
                                            .toString().getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Same timeout pattern as the query, but it posts 9998 so the handler
                        // closes setDialog instead.
                        if (setDialogmTimer == null) {
                            setDialogmTimer = new Timer();
                            setDialogmTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    AppContext
                                            .setmessage(
                                                    mhandler,
                                                    9998);
                                }
                            }, AppContext.dialogtimeout);
                        }
                        mBinder.senddata(msgsceneset, 0, msgsceneset.length);
                    } else {
                        setDialog.dismiss();
                        AppToast.dialogcenter(New_Security_Senceset.this,
                                AppToastContent.serviceerror);
                    }
                }
                // Only the first entry matching currenmode is sent.
                break;
            }
        }
    }

    /**
     * Sends the same layout as setGatewayScene but with a fixed flag for each group: scene 1 sets
     * all three groups to 1, scene 2 sets door and smoke to 1 and infrared to 0, scene 3 sets only
     * smoke to 1. Example: scene 2 with one infrared row "A" and one door row "B" sends
     * [sn,2,["A",0],["B",1]].
     */
    public void setdefaultmode() {
        setDialog.show();
        int defaultmenci = 0;
        int defaulthongwai = 0;
        int defaultyanwu = 0;
        JSONArray sceneJsonArray = new JSONArray();
        sceneJsonArray.put(gatewaysn);
        sceneJsonArray.put(currenmode);
        switch (currenmode) {
            case 1:
                defaultmenci = 1;
                defaulthongwai = 1;
                defaultyanwu = 1;
                break;
            case 2:
                defaultmenci = 1;
                defaulthongwai = 0;
                defaultyanwu = 1;
                break;
            case 3:
                defaultmenci = 0;
                defaulthongwai = 0;
                defaultyanwu = 1;
                break;
            // currenmode 4 never reaches here because the default button checks it first; the
            // flags would stay 0.
            default:
                break;
        }
        for (int k = 0; k < modelist.size(); k++) {
            if (currenmode == modelist.get(k).getscene()) {
                if (modelist.get(k).gethongwailist() != null) {
                    for (int m = 0; m < modelist.get(k).gethongwailist()
                            .size(); m++) {
                        JSONArray tmpjson = new JSONArray();
                        tmpjson.put(modelist.get(k).gethongwailist().get(m)
                                .getterminalSerial());
                        tmpjson.put(defaulthongwai);
                        sceneJsonArray.put(tmpjson);
                    }
                }
                if (modelist.get(k).getyanwulist() != null) {
                    for (int m = 0; m < modelist.get(k).getyanwulist().size(); m++) {
                        JSONArray tmpjson = new JSONArray();
                        tmpjson.put(modelist.get(k).getyanwulist().get(m)
                                .getterminalSerial());
                        tmpjson.put(defaultyanwu);
                        sceneJsonArray.put(tmpjson);
                    }
                }
                if (modelist.get(k).getmencilist() != null) {
                    for (int m = 0; m < modelist.get(k).getmencilist().size(); m++) {
                        JSONArray tmpjson = new JSONArray();
                        tmpjson.put(modelist.get(k).getmencilist().get(m)
                                .getterminalSerial());
                        tmpjson.put(defaultmenci);
                        sceneJsonArray.put(tmpjson);
                    }
                }
                if (!appnetinfo.isNetworkAvailable(New_Security_Senceset.this)) {
                    setDialog.dismiss();
                    AppToast.dialogcenter(New_Security_Senceset.this,
                            AppToastContent.neterror);
                } else {
                    if (mBinder.getConnectStatus() == 3) {
                        byte[] msgsceneset = null;
                        try {
                            msgsceneset = ToSendData
                                    .msgsencemodeset(sceneJsonArray
                                            .toString().getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Uses its own timer field, but on timeout it posts 9998 like the save
                        // path.
                        if (setdefaultDialogmTimer == null) {
                            setdefaultDialogmTimer = new Timer();
                            setdefaultDialogmTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    AppContext
                                            .setmessage(
                                                    mhandler,
                                                    9998);
                                }
                            }, AppContext.dialogtimeout);
                        }
                        mBinder.senddata(msgsceneset, 0, msgsceneset.length);
                    } else {
                        setDialog.dismiss();
                        AppToast.dialogcenter(New_Security_Senceset.this,
                                AppToastContent.serviceerror);
                    }
                }
                break;
            }
        }

    }

    /**
     * Dismisses only dialogs that are showing.
     */
    public void disdialog() {
        if (querysencesDialog != null && querysencesDialog.isShowing()) {
            querysencesDialog.dismiss();
        }
        if (setDialog != null && setDialog.isShowing()) {
            setDialog.dismiss();
        }
    }

    /**
     * Takes back the active-screen marker that receiverHandler checks, since another screen may
     * have changed it while this one was paused.
     */
    protected void onResume() {
        super.onResume();
        AppContext.whichActivity = CurrentActivity.Sceneset;
        AppContext.fromsubinterface(alarmimg);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancels all three timeout timers and sets them to null. A cancelled java.util.Timer cannot
     * be scheduled again, and the null checks in the senders rely on the field being cleared
     * before they create a new one.
     */
    public void distimer() {
        if (querysencesDialogmTimer != null) {
            querysencesDialogmTimer.cancel();
            querysencesDialogmTimer = null;
        }

        if (setDialogmTimer != null) {
            setDialogmTimer.cancel();
            setDialogmTimer = null;
        }

        if (setdefaultDialogmTimer != null) {
            setdefaultDialogmTimer.cancel();
            setdefaultDialogmTimer = null;
        }
    }

    /**
     * Stops pending timeouts so no timer posts to mhandler after the screen is gone, then closes
     * any open dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        distimer();
        disdialog();
    }

    /**
     * Parses the query reply on a worker thread. AppPackData.unpackCode reads the result code from
     * the array; when it is 0, elements 1 and up are scene objects that are appended to modelist
     * before message 1 is posted. On JSONException nothing is posted, so the dialog waits for
     * timeout 9999.
     */
    public class AnalyzeSenceInfo extends Thread {
        @Override
        public void run() {
            // The bytes are decoded with the platform default charset.
            String innerdatastr = new String(innerdata);
            try {
                JSONArray jsonArr = new JSONArray(innerdatastr);
                int code = AppPackData.unpackCode(jsonArr);
                if (code == 0) {
                    for (int i = 1; i < jsonArr.length(); i++) {
                        SceneModeInfo scenemode_info = new SceneModeInfo();
                        JSONObject json = new JSONObject();
                        json = (JSONObject) jsonArr.get(i);
                        // Missing keys leave the SceneModeInfo defaults in place.
                        if (json.has("scene")) {
                            scenemode_info.setscene(json.getInt("scene"));
                        }
                        if (json.has("iscurrent")) {
                            scenemode_info
                                    .setiscurrent(json.getInt("iscurrent"));
                        }
                        if (json.has("terminals")) {
                            // getString turns a nested array into its JSON text, so this works
                            // whether "terminals" is sent as an array or as a string holding one.
                            String terliststr = json.getString("terminals");
                            JSONArray jsonArrlist = new JSONArray(terliststr);
                            List<TerminalInfo> mhongwailist = new ArrayList<TerminalInfo>();
                            List<TerminalInfo> myanwulist = new ArrayList<TerminalInfo>();
                            List<TerminalInfo> mmencilist = new ArrayList<TerminalInfo>();
                            for (int j = 0; j < jsonArrlist.length(); j++) {
                                JSONObject jsontmp = new JSONObject();
                                jsontmp = (JSONObject) jsonArrlist.get(j);
                                TerminalInfo terinfo = new TerminalInfo();
                                if (jsontmp.has("termsn")) {
                                    terinfo.setterminalSerial(jsontmp
                                            .getString("termsn"));
                                }
                                if (jsontmp.has("termname")) {
                                    terinfo.setterminalName(jsontmp
                                            .getString("termname"));
                                }
                                if (jsontmp.has("saftystatus")) {
                                    terinfo.setsafestatus(jsontmp
                                            .getInt("saftystatus"));
                                }
                                if (jsontmp.has("termtype")) {
                                    int type = jsontmp.getInt("termtype");
                                    terinfo.setterminalType(type);
                                    // Types 2 and 5 both go to the door-sensor list, 3 to infrared
                                    // and 4 to smoke. Other types, and terminals with no
                                    // "termtype", are parsed but not kept.
                                    switch (type) {
                                        case 2:
                                            mmencilist.add(terinfo);
                                            break;
                                        case 3:
                                            mhongwailist.add(terinfo);
                                            break;
                                        case 4:
                                            myanwulist.add(terinfo);
                                            break;
                                        case 5:
                                            mmencilist.add(terinfo);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // The three lists are attached only when "terminals" was present.
                            scenemode_info.sethongwailist(mhongwailist);
                            scenemode_info.setmencilist(mmencilist);
                            scenemode_info.setyanwulist(myanwulist);
                        }
                        modelist.add(scenemode_info);
                    }
                    AppContext
                            .setmessage(
                                    mhandler,
                                    1);
                } else {
                    // A non-zero code carries its error text at index 1.
                    failure = jsonArr.getString(1);
                    AppContext
                            .setmessage(
                                    mhandler,
                                    2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses a set reply the same way: code 0 posts 3, anything else stores the text at index 1
     * and posts 4. A JSONException posts nothing, which leaves setDialog for timeout 9998 to
     * close.
     */
    public class AnalyzeSetSence extends Thread {
        @Override
        public void run() {
            String innerdatastr = new String(innerdata);
            try {
                JSONArray jsonArr = new JSONArray(innerdatastr);
                int code = AppPackData.unpackCode(jsonArr);
                if (code == 0) {
                    AppContext
                            .setmessage(
                                    mhandler,
                                    3);
                } else {
                    failure = jsonArr.getString(1);
                    AppContext
                            .setmessage(
                                    mhandler,
                                    4);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles broadcasts only while this screen is marked active. The "signal" extra picks the
     * action: scene and set replies store "MsgPack" in innerdata and start their parser, and the
     * four alarm signals all post 8888.
     */
    public void receiverHandler(Intent msgintent) {
        if (AppContext.whichActivity != CurrentActivity.Sceneset) {
            return;
        }
        Bundle bundle = msgintent.getExtras();
        int keyvalue = bundle.getInt("signal");
        switch (keyvalue) {
            case OperationType.QUERYSCENES:
                // 场景信息
                innerdata = bundle.getByteArray("MsgPack");
                new AnalyzeSenceInfo().start();
                break;
            case OperationType.SETSENCEMODE:
                // 设置场景的结果
                innerdata = bundle.getByteArray("MsgPack");
                new AnalyzeSetSence().start();
                break;
            case OperationType.POWERLOWARMING:
                AppContext
                        .setmessage(
                                mhandler,
                                8888);
                break;
            case OperationType.ARMINFOTIP:
                AppContext
                        .setmessage(
                                mhandler,
                                8888);
                break;
            case OperationType.TERMINALOFFLINEARM:
                AppContext
                        .setmessage(
                                mhandler,
                                8888);
                break;
            case OperationType.GATEWAYOFFLINEARM:
                AppContext
                        .setmessage(
                                mhandler,
                                8888);
                break;
            default:
                break;
        }

    }

    /**
     * No request code is handled; the call only passes through to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            default:
                break;
        }

    }

    /**
     * The back key is consumed on ACTION_DOWN even when the fast-click guard stops it from
     * finishing, so a quick second press does not fall through to the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!FastClickUtils.isFastClick()) {
                setResult(RESULT_CANCELED, intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only starts the scene query.
     */
    @Override
    public void startsendData() {
        getsences();
    }
}
