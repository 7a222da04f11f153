/*
 * Shows the app's version name and a back control, and keeps an alarm icon in step with alarm
 * broadcasts while this screen is the current one. onCreate and onResume both record Aboutus in
 * the shared AppContext.whichActivity. receiverHandler checks that value and turns four alarm
 * signal types into message 8888. mhandler, on the main looper, then marks an alarm as pending,
 * shows the icon and plays a sound. Tapping the icon clears the flag and opens the alarm list, and
 * coming back from that list resets AppContext.isdonearminfo.
 */
package com.garmelor.ui;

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
import com.garmelor.tools.CurrentActivity;
import com.zenrario.garmelor.R;

public class New_Usercenter_More_AboutUs extends BaseClassOfActivities {
    private RelativeLayout              aboutus_reback_layout;
    private ImageView                   alarmimg;
    private TextView                    aboutus_version_tx;
    private Intent                      intent;
    private Handler                     mhandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_usercenter_more_aboutus);
        // Set before any broadcast can reach receiverHandler, which drops every signal unless this
        // value names this screen.
        AppContext.whichActivity = CurrentActivity.Aboutus;

        intent = getIntent();
        initwidget();


        // Bound to the main looper so the icon and sound changes run on the UI thread, whatever
        // thread posts the message.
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


        aboutus_reback_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_CANCELED with the launching intent, the same result the back key
                // gives, so the caller sees no difference between the two exits.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });


        alarmimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing haswarminfo as the icon is hidden keeps the shared flag in step with
                // what the screen shows.
                AppContext.haswarminfo = 0;
                AppContext.setalarmgone(alarmimg);
                UIHelper.showArmInfoList(New_Usercenter_More_AboutUs.this);
            }
        });
    }


    /**
     * 初始化控件
     */
    public void initwidget() {
        aboutus_reback_layout = (RelativeLayout) findViewById(R.id.aboutus_reback_layout);
        aboutus_version_tx    = (TextView)findViewById(R.id.aboutus_version_tx);
        alarmimg = (ImageView) findViewById(R.id.alarmimg);
        try {
            // Flag 0 asks for no extra package details; only versionName is read. If the lookup
            // fails, the label keeps its layout text.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            aboutus_version_tx.setText("版本：" + info.versionName);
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
        // Only the key-down of the back key is consumed; every other key, and the back key's up
        // event, goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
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
            // Coming back from the alarm list opened by the icon tap resets the shared
            // isdonearminfo flag; other request codes are ignored.
            case UIHelper.ARMINFOLIST_REQUEST_CODE:
                AppContext.isdonearminfo = 0;
                break;
            default:
                break;
        }
    }


    /**
     * 每次进入关于我们界面时都重置标志位
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Claimed again on every resume because child screens overwrite whichActivity while they
        // are open.
        AppContext.whichActivity = CurrentActivity.Aboutus;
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
     * 接收Service的广播
     */
    @Override
    public void receiverHandler(Intent intent) {
        // Broadcasts that arrive while another screen holds whichActivity are dropped here, so
        // only the current screen reacts. The four alarm signals share one outcome, message 8888,
        // and any other signal is ignored.
        if (AppContext.whichActivity == CurrentActivity.Aboutus) {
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
     * Left empty: this screen sends nothing to the service.
     */
    @Override
    public void startsendData() {

    }

}
