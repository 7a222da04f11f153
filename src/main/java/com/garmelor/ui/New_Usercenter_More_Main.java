/*
 * Serves as a menu screen that opens the feedback, common-question and about screens, shows the
 * app version, and checks for an app update on request. The update check runs through
 * UmengUpdateAgent with its automatic popup turned off and a listener set in onCreate. A tap shows
 * the progress dialog; the listener closes it and reacts only while whichActivity still names this
 * screen. The listener is cleared on both exits so update results no longer call back into this
 * activity. Alarm broadcasts become message 8888 and are handled on the main looper, as on the
 * other screens.
 */
package com.garmelor.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.app.AppContext;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.FastClickUtils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.zenrario.garmelor.R;

public class New_Usercenter_More_Main extends BaseClassOfActivities {
    private RelativeLayout              usercentermore_reback_layout;
    private RelativeLayout              checkversion_layout;
    private RelativeLayout              feedback_layout;
    private RelativeLayout              aboutus_layout;
    private RelativeLayout              question_layout;
    private TextView                    version_tx;
    private ImageView                   alarmimg;
    /**
     * Progress dialog for the update check; the update listener closes it through disdialog.
     */
    private Dialog                      checkDialog;
    private Intent                      intent;
    private Handler                     mhandler;
    private AppNetInfo                  appnetinfo;
    private AppLoadDataDialog            apploaddialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_usercenter_more_main);
        AppContext.whichActivity = CurrentActivity.Moremain;

        intent = getIntent();
        initWidget();


        // Main-looper handler so the alarm icon and sound changes run on the UI thread.
        mhandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 8888) {
                    AppContext.haswarminfo = 1;
                    AppContext.setalarmvisible(alarmimg);
                    AppContext.playmusic(getApplicationContext());
                }
            }
        };

        // With the automatic popup off, the listener below decides what to show for each update
        // result.
        UmengUpdateAgent.setUpdateAutoPopup(false);

        usercentermore_reback_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the listener before finishing stops a later update result from showing
                // dialogs or toasts for a closed screen; the back key path does the same.
                UmengUpdateAgent.setUpdateListener(null);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });


        checkversion_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that FastClickUtils.versionFastClick reports as fast are ignored, so a
                // burst of taps starts one check.
                if (!FastClickUtils.versionFastClick()) {
                    // Without a network only a toast is shown, and the dialog is never opened.
                    if (!appnetinfo.isNetworkAvailable(New_Usercenter_More_Main.this)) {
                        AppToast.dialogcenter(New_Usercenter_More_Main.this, AppToastContent.neterror);
                    } else {
                        checkDialog.show();
                        // The result arrives later in the listener set below, which is what closes
                        // checkDialog.
                        UmengUpdateAgent.forceUpdate(New_Usercenter_More_Main.this);
                    }
                }
            }
        });


        feedback_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               UIHelper.showFeedback(New_Usercenter_More_Main.this);
            }
        });


        question_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showCommonQuestion(New_Usercenter_More_Main.this);
            }
        });


        aboutus_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showAboutus(New_Usercenter_More_Main.this);
            }
        });



        // Each handled status closes the dialog first, then shows its dialog or toast only if this
        // screen is still current. For example, if the user opened Feedback before a timeout came
        // back, the dialog still closes but no toast appears. Statuses other than 0, 1 and 3 leave
        // the dialog open.
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                switch (updateStatus) {
                    case 0: // has update
                        disdialog();
                        if (AppContext.whichActivity == CurrentActivity.Moremain) {
                            UmengUpdateAgent.showUpdateDialog(New_Usercenter_More_Main.this, updateInfo);
                        }
                        break;
                    case 1: // has no update
                        disdialog();
                        if (AppContext.whichActivity == CurrentActivity.Moremain) {
                            AppToast.dialogcenter(New_Usercenter_More_Main.this, "当前已是最新版本");
                        }
                        break;
                    case 3: // time out
                        disdialog();
                        if (AppContext.whichActivity == CurrentActivity.Moremain) {
                            AppToast.dialogcenter(New_Usercenter_More_Main.this, "连接超时，请稍后重试");
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        alarmimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContext.haswarminfo = 0;
                AppContext.setalarmgone(alarmimg);
                UIHelper.showArmInfoList(New_Usercenter_More_Main.this);
            }
        });
    }


    /**
     * 初始化控件
     */
    public void initWidget() {
        usercentermore_reback_layout = (RelativeLayout) findViewById(
                R.id.usercentermore_reback_layout);
        checkversion_layout = (RelativeLayout) findViewById(R.id.checkversion_layout);
        feedback_layout = (RelativeLayout) findViewById(R.id.feedback_layout);
        aboutus_layout = (RelativeLayout) findViewById(R.id.aboutus_layout);
        question_layout = (RelativeLayout)findViewById(R.id.question_layout);
        version_tx = (TextView) findViewById(R.id.version_tx);
        alarmimg = (ImageView) findViewById(R.id.alarmimg);
        appnetinfo = new AppNetInfo();
        apploaddialog = new AppLoadDataDialog();
        // Built once here with the checking message and reused for every check.
        checkDialog = apploaddialog.showMyDialog(New_Usercenter_More_Main.this, "正在检测...");
        try {
            // Flag 0 requests no extra package data; a failed lookup leaves the version label with
            // its layout text.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version_tx.setText("版本：" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
    }


    /**
     * 物理返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rtn = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Same listener cleanup as the on-screen back control.
            UmengUpdateAgent.setUpdateListener(null);
            setResult(RESULT_CANCELED, intent);
            finish();
            rtn = true;
        } else {
            rtn = super.onKeyDown(keyCode, event);
        }
        return rtn;
    }


    /**
     * 得到返回的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Coming back from the alarm list resets the shared isdonearminfo flag; other request
            // codes are ignored.
            case UIHelper.ARMINFOLIST_REQUEST_CODE:
                AppContext.isdonearminfo = 0;
                break;
            default:
                break;
        }
    }



    /**
     * 每次进入更多界面时都重置标志位
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Child screens such as Feedback or About set their own value, so resuming here takes back
        // the broadcasts and update results.
        AppContext.whichActivity = CurrentActivity.Moremain;
        AppContext.fromsubinterface(alarmimg);
    }


    /**
     * 当页面暂停的时候
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * 销毁对话框
     */
    public void disdialog() {
        // Null-safe, so the update listener can call it at any point after initWidget.
        if (checkDialog != null && checkDialog.isShowing()) {
            checkDialog.dismiss();
        }
    }


    /**
     * 接收Service的广播
     */
    @Override
    public void receiverHandler(Intent intent) {
        // Dropped unless this screen is current; all four alarm signals lead to message 8888.
        if (AppContext.whichActivity == CurrentActivity.Moremain) {
            Bundle bundle = intent.getExtras();
            int keyvalue = bundle.getInt("signal");
            switch (keyvalue) {
                case OperationType.POWERLOWARMING:
                    AppContext.setmessage(mhandler, 8888);
                    break;
                case OperationType.ARMINFOTIP:
                    AppContext.setmessage(mhandler, 8888);
                    break;
                case OperationType.TERMINALOFFLINEARM:
                    AppContext.setmessage(mhandler, 8888);
                    break;
                case OperationType.GATEWAYOFFLINEARM:
                    AppContext.setmessage(mhandler, 8888);
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * Empty; this screen sends no data to the service.
     */
    @Override
    public void startsendData() {

    }

}
