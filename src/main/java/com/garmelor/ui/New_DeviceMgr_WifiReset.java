/*
 * Configures a Wi-Fi gateway box by sending the entered Wi-Fi password through EasySdk, then polls
 * the SDK on the main-thread handler until the box replies with its serial. onStart shows the
 * connected SSID and prepares the multicast lock. The start button acquires that lock, starts the
 * SDK and posts recv, which polls every 50 ms while advancing the progress bar. A 42-byte reply is
 * decoded into an uppercase hex serial and compared with the serial passed in by the previous
 * screen; a match opens a tip dialog whose confirm returns result 1. The progress value and the
 * button label double as the "configuration running" state that Close, closesdk and onKeyDown
 * consult.
 */
package com.garmelor.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.app.AppContext;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.FastClickUtils;
import com.garmelor.tools.StringHelper;
import com.zenrario.garmelor.R;
import com.daldano.airkiss;

import yhq.jad.easysdk.EasySdk;

/**
 * 
 * @ClassNmae New_DeviceMgr_WifiReset.java
 * @Description wifi安盒复位
 */
@SuppressLint("DefaultLocale")
public class New_DeviceMgr_WifiReset extends BaseClassOfActivities {

    private RelativeLayout secondstep_reback_layout;//返回
    private Button start_bt;//配置键
    private TextView sidd_et;//wifi名称
    private CheckBox showpass_ck;//显示密码复选框
    private EditText siddpass_et;//wifi密码
    private ImageView alarmimg;//报警提示键
    private AlertDialog myDialog;
    private AlertDialog mywifitipDialog;
    /**
     * One SDK instance per activity; Start and Stop are always paired through the start button and
     * Close.
     */
    private EasySdk sdk = new EasySdk();
    /**
     * Static, so it is shared by every instance of this activity; it is acquired when a
     * configuration starts and released in Close.
     */
    private static WifiManager.MulticastLock lock;//多播锁
    private Intent intent;//上一级传递过来的
    private Handler mhandler;
    private ProgressBar progress;//进度条
    /**
     * The button label is the start/stop state: the click handler compares the label with this
     * text to decide whether to start or stop.
     */
    private String BUTN_STAR = "确定";//button开始
    private String BUTN_STOP = "停止";//button停止
    /**
     * Also the poll limit: recv gives up once the progress reaches this value.
     */
    private int Maxtime = 1000;//进度条最大数值
    /**
     * Filled by recv with the 12-character uppercase hex serial decoded from a reply.
     */
    private String gatewaysn = null;//设备网关sn码
    /**
     * Set only by handleRecData, in colon-separated form.
     */
    private String newgatewaysn = null;//新配置的安盒网关sn
    /**
     * Compared exactly with the uppercased decoded serial, so it must be uppercase hex to match;
     * the launching intent must carry extras or getExtras() returns null here.
     */
    private String fathergatewaysn;//传入的上一个界面安盒sn
    private AppNetInfo appnetinfo;//网络信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_wifireset);
        // receiverHandler acts only while this value names this screen; onResume sets it again
        // after other screens change it.
        AppContext.whichActivity = CurrentActivity.WifiReset;
        intent = getIntent();
        fathergatewaysn = intent.getExtras().getString("fathergatewaysn");
        initWidget();
        // Bound to the main looper so recv and the alarm message both run on the UI thread and may
        // touch views.
        mhandler = new Handler(getMainLooper()) {
            public void handleMessage(Message msg) {
                //更新UI的代码(例如：ImagView的显示，TextView的显示)
                switch (msg.what) {
                // Code sent through receiverHandler for every alarm signal.
                case 8888:
                    // 有报警信息
                    AppContext.haswarminfo = 1;
                    AppContext.setalarmvisible(alarmimg);
                    AppContext.playmusic(getApplicationContext());
                    break;
                default:
                    break;
                }
            }
        };

        secondstep_reback_layout.setOnClickListener(new View.OnClickListener() {
            //返回键的监听
            @Override
            public void onClick(View v) {
                if (!FastClickUtils.isFastClick()) {
                    // Stops a running configuration first so the SDK and multicast lock are not
                    // left active.
                    closesdk();//关闭sdk
                    setResult(RESULT_CANCELED, intent);//返回上一级
                    finish();//结束
                }
            }
        });
        //显示隐藏密码
        showpass_ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    siddpass_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    siddpass_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        //配置监听
        start_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FastClickUtils.isFastClick()) {
                    // A label equal to BUTN_STAR means idle, so start; any other label means a run
                    // is active, so stop.
                    if (start_bt.getText().toString().equals(BUTN_STAR)) {
                        if (StringHelper.isEmpty(siddpass_et.getText().toString())) {
                            //WIFI密码还是为空
                            AppToast.dialogcenter(New_DeviceMgr_WifiReset.this, "请输入WIFI密码");
                        } else {
                            if (appnetinfo.getNetworkType(New_DeviceMgr_WifiReset.this) == 3) {//当前网络wifi
                                // Cleared so a serial from an earlier run is never reused.
                                gatewaysn = null;
                                // Lets the device receive multicast packets while the SDK runs;
                                // Close releases it.
                                lock.acquire();//多播锁定
                                // Length is in bytes of the default charset encoding, not
                                // characters: "abcd" gives 4, while non-ASCII characters give
                                // more.
                                int len = siddpass_et.getText().toString().getBytes().length;
                                byte[] psk_data = siddpass_et.getText().toString().getBytes();
                                sdk.Start(psk_data, len);
                                // Runs the first poll right away on the main thread; later polls
                                // are rescheduled by recv itself.
                                mhandler.post(recv);
                                start_bt.setText(BUTN_STOP);
                            } else {
                                AppToast.dialogcenter(New_DeviceMgr_WifiReset.this, "请在WIFI环境下进行安盒配置");
                            }
                        }
                    } else {
                        Close();//关闭sdk
                    }
                }
            }
        });
        //安盒报警提示键
        alarmimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any run before leaving for the alarm list.
                closesdk();
                AppContext.haswarminfo = 0;
                AppContext.setalarmgone(alarmimg);
                UIHelper.showArmInfoList(New_DeviceMgr_WifiReset.this);
            }
        });
    }

    @SuppressLint("DefaultLocale")
    public void initWidget() {
        secondstep_reback_layout = (RelativeLayout) findViewById(R.id.secondstep_reback_layout);
        sidd_et = (TextView) findViewById(R.id.sidd_et);//wifi名称
        siddpass_et = (EditText) findViewById(R.id.siddpass_et);//wifi密码
        // The password is masked until the checkbox is ticked.
        siddpass_et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        showpass_ck = (CheckBox) findViewById(R.id.showpass_ck);//显示密码复选框
        start_bt = (Button) findViewById(R.id.start_bt);//配置键
        progress = (ProgressBar) findViewById(R.id.progress);//进度条控件
        alarmimg = (ImageView) findViewById(R.id.alarmimg);//报警按键
        progress.setMax(Maxtime);//设置水平进度条的最大值
        appnetinfo = new AppNetInfo();
        // Restores the alarm icon when an alarm was flagged earlier.
        if (AppContext.haswarminfo == 1) {
            AppContext.setalarmvisible(alarmimg);
        }
        if (showpass_ck.isChecked()) {
            siddpass_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A lock held by a running configuration is kept, so Close releases the lock it acquired.
        if (lock == null || !lock.isHeld()) lock = mWifi.createMulticastLock("UDPwifi");
        if (mWifi.isWifiEnabled()) {// 获取wifi数据
            WifiInfo wifiInfo = mWifi.getConnectionInfo();
            String ssidString = wifiInfo.getSSID();
            // getSSID returns the name in double quotes when it is valid UTF-8; the quotes are cut
            // off, e.g. "\"Home\"" becomes Home, and an unquoted value is shown unchanged.
            int quoteIndex = ssidString.indexOf('"');
            if (quoteIndex >= 0) {
                ssidString = ssidString.substring(quoteIndex + 1, ssidString.length() - 1);
            }
            sidd_et.setText(ssidString);//设置wifi名称
        } else {
            AppToast.dialogcenter(this, "获取WIFI信息失败，请稍后重试");
            setResult(RESULT_CANCELED, intent);//返回上一级
            finish();
        }
    }

    //将十进制转换成十六进制字符串
    public String convertDecimalToHex(int value) {
        // No zero padding: 10 gives "a" and 255 gives "ff"; callers pad single digits.
        return Integer.toHexString(value);
    }

    @SuppressLint("DefaultLocale")
    private void Close() {
        // Reached only after a start has acquired the lock; releasing an unheld reference-counted
        // MulticastLock throws.
        lock.release();
        sdk.Stop();
        progress.setProgress(0);
        // Cancels the pending poll so recv does not run again after stopping.
        mhandler.removeCallbacks(recv);
        start_bt.setText(BUTN_STAR);
    }

    /* 轮询接收安盒数据并更新进度条 */
    @SuppressLint("DefaultLocale")
    public Runnable recv = new Runnable() {
        @Override
        public void run() {
            // Returns null while nothing has been received.
            byte[] recv_data = sdk.chek_data();
            // Only a reply of exactly 42 bytes is taken as the box's answer.
            if (recv_data != null && recv_data.length == 42) {
                // 拼接安盒sn
                String StrHead = "";
                // Bytes 36 to 41 give six bytes, so 12 hex characters, e.g. 0x0A and -1 become
                // "0a" and "ff".
                for (int j = 36; j < 42; j++) {
                    int temp;
                    // Java bytes are signed; adding 256 maps -1 to 255 so the hex value has no
                    // sign.
                    if (recv_data[j] < 0) {
                        temp = 256 + recv_data[j];

                    } else {
                        temp = recv_data[j];
                    }
                    String strtemp = convertDecimalToHex(temp) + "";
                    if (strtemp.length() == 1) {
                        strtemp = "0" + strtemp;
                    }
                    StrHead += strtemp;
                }
                gatewaysn = StrHead;
                // Stopping first ensures no further poll runs whichever branch follows.
                Close();
                if (gatewaysn != null) {
                    // Uppercasing makes "0aff…" become "0AFF…" before the exact comparison.
                    gatewaysn = gatewaysn.toUpperCase();//全部转化为大写
                    if (gatewaysn.equals(fathergatewaysn)) {
                        wifidilog();
                    } else {
                        //传入安盒sn与配置的不一致
                        AppToast.dialogcenter(New_DeviceMgr_WifiReset.this, "无法配置其他安盒设备,请稍后重试");
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                } else {// 获取的安盒sn为空
                    AppToast.dialogcenter(New_DeviceMgr_WifiReset.this, "获取安盒参数长度异常,请稍后重试");
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            } else {
                // Each empty poll adds 1 to the progress bar and polls again 50 ms later. With
                // Maxtime 1000 the run gives up after at least about 50 seconds (1000 × 50 ms). A
                // reply that is not 42 bytes long gives up at once.
                int time = recv_data == null ? progress.getProgress() : Maxtime;
                if (time < Maxtime) {
                    time = time + 1;
                    progress.setProgress(time);
                    mhandler.postDelayed(recv, 50);
                } else {
                    // Timeout or a reply of the wrong length: the run stops and an error dialog is
                    // shown.
                    Close();
                    // Created once and reused by later timeouts.
                    if (myDialog == null) myDialog = new AlertDialog.Builder(New_DeviceMgr_WifiReset.this).create();
                    myDialog.setCancelable(false);
                    myDialog.show();
                    // The custom layout is set after show() so it replaces the content that show()
                    // installs.
                    myDialog.getWindow().setContentView(R.layout.new_configureerror_dialog);
                    TextView title = (TextView) myDialog.getWindow().findViewById(R.id.title);
                    title.setText("配置异常");
                    TextView content = (TextView) myDialog.getWindow().findViewById(R.id.content);
                    content.setText("配置超时或者失败" + "，请重新配置" + "\n" + "或者检查WIFI密码是否正确");
                    View confirm_bt = myDialog.getWindow().findViewById(R.id.confirm_bt);
                    confirm_bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            myDialog.dismiss();
                        }
                    });
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here; the screen closes only through the branches below.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!FastClickUtils.isFastClick()) {//判断是否按了几次
                // Progress 0 means no run is active; while a run is active, back does not leave
                // the screen.
                if (progress.getProgress() == 0) {
                    if (mywifitipDialog == null) {
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    } else {
                        if (mywifitipDialog.isShowing()) {
                            mywifitipDialog.dismiss();
                        }
                        // Result 1 is the same result the tip dialog's confirm returns after a
                        // successful match.
                        setResult(1, intent);
                        finish();
                    }
                }
                if (myDialog != null && myDialog.isShowing()) {
                    myDialog.dismiss();//关闭对话框
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case UIHelper.ARMINFOLIST_REQUEST_CODE:
            // Cleared when the alarm list screen returns.
            AppContext.isdonearminfo = 0;
            break;
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppContext.whichActivity = CurrentActivity.WifiReset;
        AppContext.fromsubinterface(alarmimg);
    }

    /**
     * A progress above zero is taken as a running configuration; only then is the lock known to be
     * held, so Close is safe to call.
     */
    public void closesdk() {
        if (progress != null) {
            if (progress.getProgress() > 0) {
                Close();
            }
        }
    }

    /**
     * Dismisses whichever dialogs are showing so none outlives the activity's window.
     */
    public void disdialog() {
        if (myDialog != null) {
            if (myDialog.isShowing()) {
                myDialog.dismiss();
            }
        }
        if (mywifitipDialog != null) {
            if (mywifitipDialog.isShowing()) {
                mywifitipDialog.dismiss();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any run before the dialogs are dismissed, so neither the SDK nor the lock stays
        // active after destruction.
        closesdk();
        disdialog();
    }

    @Override
    public void receiverHandler(Intent intent) {
        // Broadcasts that arrive while another screen is current are ignored.
        if (AppContext.whichActivity == CurrentActivity.WifiReset) {
            int keyvalue = intent.getExtras().getInt("signal");
            switch (keyvalue) {
            case OperationType.POWERLOWARMING:// 有报警信息
                // All four alarm signals make the same call with code 8888, the code mhandler's
                // switch handles.
                AppContext.setmessage(mhandler, 8888);
                break;
            case OperationType.ARMINFOTIP:// 有报警信息
                AppContext.setmessage(mhandler, 8888);
                break;
            case OperationType.TERMINALOFFLINEARM:// 有报警信息
                AppContext.setmessage(mhandler, 8888);
                break;
            case OperationType.GATEWAYOFFLINEARM:// 有报警信息
                AppContext.setmessage(mhandler, 8888);
                break;
            }
        }
    }

    @Override
    public void startsendData() {
    }

    /**
     * Stops AirKiss and resets the button and progress; unlike Close it releases no lock and
     * removes no posted poll.
     */
    @SuppressLint("DefaultLocale")
    private void newClose() {
        airkiss.stopAirKiss();
        start_bt.setText(BUTN_STAR);
        progress.setProgress(0);
    }

    /**
     * Decodes bytes 36 to 41 like recv but joins them with colons, e.g. "0A:FF:…", 17 characters;
     * the comparison with fathergatewaysn uses that form. On a match nothing further happens, and
     * replies of any other length are ignored.
     */
    void handleRecData(byte[] recv_data) {
        int len = recv_data.length;
        String StrHead = "";
        if (len == 42) {// 接收到安盒sn
            for (int j = 36; j < 42; j++) {
                int temp;
                if (recv_data[j] < 0) {
                    temp = 256 + recv_data[j];

                } else {
                    temp = recv_data[j];
                }
                String strtemp = convertDecimalToHex(temp) + "";
                if (strtemp.length() == 1) {
                    strtemp = "0" + strtemp;
                }
                StrHead += strtemp;
                // len - 1 is 41, so no colon follows the last byte.
                if (j != len - 1) {
                    StrHead += ":";
                }
            }
            newgatewaysn = StrHead;
            newClose();
            if (newgatewaysn != null) {
                newgatewaysn = newgatewaysn.toUpperCase();
                if (!newgatewaysn.equals(fathergatewaysn)) {
                    AppToast.dialogcenter(New_DeviceMgr_WifiReset.this, "无法配置其他安盒设备,请稍后重试");
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            } else {
                AppToast.dialogcenter(New_DeviceMgr_WifiReset.this, "获取安盒参数长度异常,请稍后重试");
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }
    }

    /**
     * Wraps the reply under the key "data" and sends it to mhandler, so the handling runs on the
     * main looper even when this is called from another thread.
     */
    void callback(byte[] recv_data) {
        Message msg = new Message();
        msg.what = 0x00;
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", recv_data);
        msg.setData(bundle);
        mhandler.sendMessage(msg);
    }

    /**
     * The dialog is created once and reused; touching outside does not close it, and its confirm
     * returns result 1 and finishes the screen.
     */
    public void wifidilog() {
        if (mywifitipDialog == null) {
            mywifitipDialog = new AlertDialog.Builder(this).create();
        }
        mywifitipDialog.setCanceledOnTouchOutside(false);
        mywifitipDialog.show();
        // Set after show() so the custom layout replaces the default dialog content.
        mywifitipDialog.setContentView(R.layout.wifi_tipdialog);
        View submit_tx = mywifitipDialog.findViewById(R.id.submit_tx);
        submit_tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mywifitipDialog.dismiss();
                setResult(1, intent);//返回上一级
                finish();//结束
            }
        });
    }
}
