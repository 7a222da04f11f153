/*
 * Lets the user send a written feedback message to the service and waits for its reply behind a
 * progress dialog. The send button builds a packet with ToSendData.msgfeedback, arms a one-shot
 * timeout Timer and passes the bytes to mBinder. The reply comes back through receiverHandler as a
 * FEEDBACK signal. A worker thread parses its payload as a JSON array and posts 1 for success or 2
 * for failure to mhandler. mhandler runs on the main looper and handles the dialog, timer, toasts
 * and finish, so the worker thread never touches views; it also handles alarm message 8888 and
 * timeout message 9999.
 */
package com.garmelor.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmelor.app.AppContext;
import com.garmelor.common.UIHelper;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppPackData;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.FastClickUtils;
import com.garmelor.tools.FileIO;
import com.garmelor.tools.StringHelper;
import com.garmelor.tools.ToSendData;
import com.zenrario.garmelor.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class New_Usercenter_More_Feedback extends BaseClassOfActivities {
    private ImageView           alarmimg;
    private RelativeLayout      feedback_reback_layout;
    private Button              send_bt;
    private EditText            advice_et;
    /**
     * Shown on each send tap and dismissed by whichever of success, failure, timeout or a local
     * check ends the attempt.
     */
    private Dialog              feadbakcdialog;
    private Handler             mhandler;
    private Intent              intent;
    /**
     * Last reply payload, written by receiverHandler and read by the worker thread it starts.
     */
    private byte[]              innerdata;
    /**
     * Server error text, written by the worker thread before it posts message 2 and read by the
     * handler to show it.
     */
    private String              failure;
    /**
     * Null means no timeout is pending; distimer cancels it and sets it back to null so the next
     * send can arm a fresh one.
     */
    private Timer               mTimer;
    private AppLoadDataDialog    apploaddialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.new_usercenter_more_feedback);
        AppContext.whichActivity = CurrentActivity.Feedback;

        intent = getIntent();
        initWidget();


        mhandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // Cancelling first stops a pending 9999 from firing after the result has
                        // already been handled.
                        distimer();
                        advice_et.setText(null);
                        feadbakcdialog.dismiss();
                        AppToast.dialogcenter(New_Usercenter_More_Feedback.this, "反馈成功");
                        // Even after success the screen reports RESULT_CANCELED, the same as both
                        // back exits.
                        setResult(RESULT_CANCELED, intent);
                        finish();
                        break;
                    case 2:
                        distimer();
                        feadbakcdialog.dismiss();
                        AppToast.dialogcenter(New_Usercenter_More_Feedback.this, failure);
                        break;
                    case 8888:
                        AppContext.haswarminfo = 1;
                        AppContext.setalarmvisible(alarmimg);
                        AppContext.playmusic(getApplicationContext());
                        break;
                    case 9999:
                        distimer();
                        // The dialog check makes a late timeout harmless: if a reply already
                        // closed the dialog, no timeout toast appears.
                        if (feadbakcdialog!=null&&feadbakcdialog.isShowing()){
                            feadbakcdialog.dismiss();
                            AppToast.dialogcenter(New_Usercenter_More_Feedback.this, AppToastContent.timeoutfailure);
                        }
                        break;
                    default:
                        break;
                }
            }
        };


        feedback_reback_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });


        send_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that FastClickUtils reports as fast are ignored, so a burst of clicks gives
                // a single send.
                if (!FastClickUtils.isFastClick()){
                    // The dialog is shown before validation, so the empty-text branch must dismiss
                    // it again.
                    feadbakcdialog.show();
                    String content = advice_et.getText().toString();
                    if (StringHelper.isEmpty(content)) {
                        feadbakcdialog.dismiss();
                        advice_et.setText(null);
                        advice_et.requestFocus();
                        AppToast.dialogcenter(New_Usercenter_More_Feedback.this, "反馈信息不能为空");
                    } else {
                        int connstatus = mBinder.getConnectStatus();
                        // The packet is built and sent only when getConnectStatus returns 3; any
                        // other status closes the dialog and shows the service error toast.
                        if (connstatus == 3) {
                            byte[] mfeedback = null;
                            String errorlog = FileIO.getErrorLog();
                            try {
                                if (StringHelper.isEmpty(errorlog)) {
                                    mfeedback = ToSendData.msgfeedback(content);
                                } else {
                                    // Any stored error log is put in front of the user's text, and
                                    // the result is cut once it passes 800 characters. For
                                    // example, a 500-character log plus 400 characters of text
                                    // gives 900, so only its first 799 characters are sent.
                                    content = errorlog + content;
                                    if (content.length() > 800) {
                                        mfeedback = ToSendData.msgfeedback(content.substring(0, 799));
                                    } else {
                                        mfeedback = ToSendData.msgfeedback(content);
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            //创建超时定时器
                            if (mTimer == null) {
                                mTimer = new Timer();
                                mTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        AppContext.setmessage(mhandler, 9999);
                                    }
                                }, AppContext.dialogtimeout);
                            }
                            // The timer is armed before the send so its deadline covers the whole
                            // wait for the reply.
                            mBinder.senddata(mfeedback, 0, mfeedback.length);
                        } else {
                            feadbakcdialog.dismiss();
                            AppToast.dialogcenter(New_Usercenter_More_Feedback.this, AppToastContent.serviceerror);
                        }
                    }
                }
            }
        });


        alarmimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContext.haswarminfo = 0;
                AppContext.setalarmgone(alarmimg);
                UIHelper.showArmInfoList(New_Usercenter_More_Feedback.this);
            }
        });
    }


    /**
     * 初始化控件
     */
    public void initWidget() {
        feedback_reback_layout = (RelativeLayout) findViewById(R.id.feedback_reback_layout);
        send_bt                = (Button) findViewById(R.id.send_bt);
        advice_et              = (EditText) findViewById(R.id.advice_et);
        alarmimg               = (ImageView) findViewById(R.id.alarmimg);
        apploaddialog           = new AppLoadDataDialog();
        feadbakcdialog         = apploaddialog.showMyDialog(this, "正在提交...");
    }


    /**
     * 销毁对话框
     */
    public void disdialog() {
        // Relies on initWidget having created the dialog; onDestroy uses this to close it if an
        // attempt is still open.
        if (feadbakcdialog.isShowing()) {
            feadbakcdialog.dismiss();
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
            case UIHelper.ARMINFOLIST_REQUEST_CODE:
                AppContext.isdonearminfo = 0;
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        AppContext.whichActivity = CurrentActivity.Feedback;
        AppContext.fromsubinterface(alarmimg);
    }


    /**
     * 当页面暂停的时候
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * 禁止倒计时
     */
    public void distimer(){
        if (mTimer!=null){
            mTimer.cancel();
            mTimer = null;
        }
    }


    /**
     * 释放资源
     */
    @Override
    public void onDestroy() {
        // Cancelling the timer stops a 9999 from reaching a handler whose screen is gone, and
        // closing the dialog keeps it from outliving the activity.
        super.onDestroy();
        distimer();
        disdialog();
    }


    /**
     * 接收Service的广播
     */
    @Override
    public void receiverHandler(Intent intent) {
        // Signals that arrive while another screen holds whichActivity are dropped, feedback
        // replies included.
        if (AppContext.whichActivity == CurrentActivity.Feedback) {
            Bundle bundle = intent.getExtras();
            int keyvalue  = bundle.getInt("signal");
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
                case OperationType.FEEDBACK:
                    // The payload is handed to the new thread through the innerdata field rather
                    // than as a parameter.
                    innerdata = bundle.getByteArray("MsgPack");
                    FeedbackThreadRefreshui feedbackthreadrefreshui = new FeedbackThreadRefreshui();
                    feedbackthreadrefreshui.start();
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * Parses the reply held in innerdata, decoding the bytes with the platform default charset.
     * The code from AppPackData.unpackCode decides the outcome: 0 means success, and any other
     * code makes element 1 of the array the error text shown by message 2. Malformed JSON is only
     * logged, so neither message is posted and the dialog stays up until the 9999 timeout closes
     * it.
     */
    public class FeedbackThreadRefreshui extends Thread {
        @Override
        public void run() {
            String thisfeedback = new String(innerdata);
            try {
                JSONArray connectjsonArr = new JSONArray(thisfeedback);
                int code = AppPackData.unpackCode(connectjsonArr);
                if (code == 0) {
                    // The FileIO cleanup runs only on success, before the success message is
                    // posted.
                    FileIO.delFileByDirect();
                    AppContext.setmessage(mhandler, 1);
                } else {
                    failure = connectjsonArr.getString(1);
                    AppContext.setmessage(mhandler, 2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }



    /**
     * Left empty; sending happens from the send button handler instead.
     */
    @Override
    public void startsendData() {

    }

}
