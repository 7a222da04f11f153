/*
 * An activity that adds a terminal to the gateway named by the "gatewaysn" intent extra. The add
 * button validates the name and serial, sends the request through mBinder and starts a one-shot
 * timeout timer. A reply broadcast reaching receiverHandler is parsed on an AddterRefreshui worker
 * thread, which posts a code to mhandler. On the main thread, mhandler cancels the timer, closes
 * the progress dialog and shows the outcome; on success it returns result 1 and finishes. Alarm
 * broadcasts post 8888 to show the alarm icon and play a sound.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmelor.app.AppContext;
import com.garmelor.common.UIHelper;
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
import com.zenrario.garmelor.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Suppresses the lint warning for the locale-less toUpperCase() applied to the serial number.
 */
@SuppressLint("DefaultLocale")
public class New_DeviceMgr_AddTerminal extends BaseClassOfActivities
{
	private RelativeLayout addgterminal_reback_layout;
	private EditText addter_tername_et;
	private EditText addter_terserial_et;
	private Button addter_bt;
	private ImageView addterzxing_img;
	/**
	 * Rebuilt on each valid submit with the keys gatewaysn, serialno and name, then read by
	 * sendmsgaddter.
	 */
	private Map<String, Object> addterminalmap;
	private AppLoadDataDialog apploaddialog;
	private Dialog addterDialog;
	/**
	 * Written by receiverHandler on each add reply and read by the AddterRefreshui worker thread.
	 */
	private byte[] innerdata;
	/**
	 * Set by the worker before it posts code 2 or 3, but only the code 2 branch shows it.
	 */
	private String failure;
	/**
	 * Non-null only while a request waits for a reply; distimer cancels it and sets it back to
	 * null.
	 */
	private Timer mTimer;
	private String name;
	private String gatewaysn;
	private String serialno;
	private AppNetInfo appnetinfo;
	private Handler mhandler;
	private ImageView alarmimg;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_devicemgr_addterminal);
		// receiverHandler drops broadcasts unless this value matches, and onResume sets it again
		// after another screen has taken it.
		AppContext.whichActivity = CurrentActivity.Addterminal;
		intent = getIntent();
		// The launching intent must carry extras with a "gatewaysn" string, which goes into every
		// add request.
		gatewaysn = intent.getExtras().getString("gatewaysn");
		initWidget();
		super.onCreate(savedInstanceState);
		// Bound to the main looper so the timer and worker threads can post results here and the
		// UI changes run on the UI thread.
		mhandler = new Handler(getMainLooper())
		{
			@Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                	// terminal added
                	case 1:
                	{
                		distimer();
                		AppToast.dialogcenter(New_DeviceMgr_AddTerminal.this, "添加成功");
						addterDialog.dismiss();
                		// Result 1 tells the caller a terminal was added; both back paths return 0
                		// instead.
                		setResult(1, intent);
                		finish();
						break;
                	}
                	// failed, reason sent by the server
                	case 2:
                	{
                		distimer();
                		addterDialog.dismiss();
                		AppToast.dialogcenter(New_DeviceMgr_AddTerminal.this, failure);
                		break;
                	}
                	// duplicate terminal or no free slot
                	case 3:
                	{
                		distimer();
                		addterDialog.dismiss();
						AppToast.dialogcenter(New_DeviceMgr_AddTerminal.this, "添加失败：重复添加设备或设备已满");
                		break;
                	}
                	// request timed out
                	case 9999:
                	{
                		distimer();
                		// A timeout message queued just before a reply was handled finds the
                		// dialog already dismissed and stays silent.
                		if (addterDialog != null && addterDialog.isShowing())
						{
							addterDialog.dismiss();
							AppToast.dialogcenter(New_DeviceMgr_AddTerminal.this, AppToastContent.timeoutfailure);
						}
                		break;
                	}
                	// alarm received
                	case 8888:
                	{
                		// Records a pending alarm; tapping alarmimg resets the flag to 0 and opens
                		// the alarm list.
                		AppContext.haswarminfo=1;
						AppContext.setalarmvisible(alarmimg);
						AppContext.playmusic(getApplicationContext());
                		break;
                	}
                }
            }
		};
		addgterminal_reback_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(0, intent);
                finish();
			}
		});
		addterzxing_img.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!FastClickUtils.isFastClick())
				{
					UIHelper.showZXing(New_DeviceMgr_AddTerminal.this, 1);
				}
			}
		});
		addter_bt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!FastClickUtils.isFastClick())
				{
					// The progress dialog is shown first, and each validation failure below
					// dismisses it again.
					addterDialog.show();
					name = addter_tername_et.getText().toString().trim();
					if (StringHelper.isEmpty(name))
					{
						// Clears input that trim() reduced to empty, such as spaces only, before
						// returning focus to the field.
						addter_tername_et.setText(null);
						addter_tername_et.requestFocus();
						addterDialog.dismiss();
						AppToast.dialogcenter(New_DeviceMgr_AddTerminal.this, "终端名称不能为空");
					} 
					else
					{
						if (!StringHelper.isdeviceName(name))
						{
							addter_tername_et.requestFocus();
							addterDialog.dismiss();
							AppToast.dialogcenter(New_DeviceMgr_AddTerminal.this, "请输入长度小于10的终端名称");
						} 
						else
						{
							serialno = addter_terserial_et.getText().toString().trim();
							if (StringHelper.isEmpty(serialno))
							{
								addter_terserial_et.setText(null);
								addter_terserial_et.requestFocus();
								addterDialog.dismiss();
								AppToast.dialogcenter(New_DeviceMgr_AddTerminal.this, "请输入终端序列号");
							}
							else
							{
								// Serials are sent uppercase, so "ab12" entered or scanned becomes
								// "AB12".
								serialno = serialno.toUpperCase();
								addterminalmap = new HashMap<String, Object>();
								addterminalmap.put("gatewaysn", gatewaysn);
								addterminalmap.put("serialno", serialno);
								addterminalmap.put("name", name);
								sendmsgaddter();
							}
						}
					}
				}
			}
		});
		alarmimg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppContext.haswarminfo=0;
				AppContext.setalarmgone(alarmimg);
				UIHelper.showArmInfoList(New_DeviceMgr_AddTerminal.this);
			}
		});
	}
	
	public void initWidget()
	{
		addgterminal_reback_layout = (RelativeLayout) findViewById(R.id.addgterminal_reback_layout);
		addter_tername_et = (EditText) findViewById(R.id.addter_tername_et);
		addter_terserial_et = (EditText) findViewById(R.id.addter_terserial_et);
		addter_bt = (Button) findViewById(R.id.addter_bt);
		addterzxing_img = (ImageView) findViewById(R.id.addterzxing_img);
		alarmimg = (ImageView) findViewById(R.id.alarmimg);
		appnetinfo = new AppNetInfo();
		apploaddialog = new AppLoadDataDialog();
		// Created once and reused for every submit in this activity.
		addterDialog = apploaddialog.showMyDialog(this, "正在添加...");
	}
	
	public void sendmsgaddter()
	{
		if (!appnetinfo.isNetworkAvailable(this))
		{
			addterDialog.dismiss();
			AppToast.dialogcenter(this, AppToastContent.neterror);
		} 	
		else
		{
			// 3 means the service is connected
			if(mBinder.getConnectStatus()==3)
			{
				byte[] addtermsg = null;
				try
				{
					addtermsg = ToSendData.msgaddterminal(addterminalmap);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				// A timer is created only when none is pending, so a second submit before a reply
				// keeps the first deadline.
				if (mTimer == null)
				{
					mTimer = new Timer();
					mTimer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							// Fires once, AppContext.dialogtimeout milliseconds after scheduling,
							// unless distimer cancels it first.
							AppContext.setmessage(mhandler, 9999);
						}
					}, AppContext.dialogtimeout);
				}
				mBinder.senddata(addtermsg, 0, addtermsg.length);
			} 
			else
			{
				addterDialog.dismiss();
				AppToast.dialogcenter(this, AppToastContent.serviceerror);
			}
		}
	}
	
	public void disdialog()
	{
		if (addterDialog != null && addterDialog.isShowing())
		{
			addterDialog.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// A scan only fills the serial field; the user still taps add to send the request.
			case UIHelper.ZXING_REQUEST_CODE:
			{
				if (resultCode == RESULT_OK)
				{
					Bundle bundle = data.getExtras();
					String scanResult = bundle.getString("result");
					if (!StringHelper.isEmpty(scanResult))
					{
						addter_terserial_et.setText(scanResult);
					} 
					else
					{
						AppToast.dialogcenter(this, "扫描数据异常,请稍后重试");
					}
	
				}
				break;
			}
			case UIHelper.ARMINFOLIST_REQUEST_CODE :
			{
				AppContext.isdonearminfo=0;
			}
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean flag = false;
        // Back behaves like the back layout: result 0, then finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
        	setResult(0, intent);
            finish();
            flag = true;
        } 
        else
        {
        	flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
		AppContext.whichActivity = CurrentActivity.Addterminal;
		AppContext.fromsubinterface(alarmimg);
	}

	public void distimer()
	{
		// Safe to call repeatedly; nulling the field lets the next send schedule a fresh timer.
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancelling here stops a late 9999 post after the activity is gone, and the dialog is
		// dismissed along with it.
		distimer();
		disdialog();
	}
	
	/**
	 * Parses the reply off the main thread. unpackCode gives the status: 0 posts 1 (added), 1
	 * posts 3 (duplicate or full), and any other value posts 2 with the array's element at index 1
	 * as the message.
	 */
	public class AddterRefreshui extends Thread
	{
		@Override
		public void run()
		{
			String innerdatastr = null;
			int code;
			JSONArray jsonArr;
			try
			{
				innerdatastr = new String(innerdata);
				jsonArr = new JSONArray(innerdatastr);
				code = AppPackData.unpackCode(jsonArr);
				if (code == 0)
				{
					AppContext.setmessage(mhandler, 1);
				} 
				else
				{
					failure = jsonArr.getString(1);
					if (code == 1)
					{
						AppContext.setmessage(mhandler, 3);
					} 
					else
					{
						AppContext.setmessage(mhandler, 2);
					}
				}
			} catch (JSONException e)
			{
				// Malformed JSON posts nothing, so the pending timer later reports a timeout via
				// 9999.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void receiverHandler(Intent intent)
	{
		// Broadcasts that arrive while another screen is current are ignored.
		if(AppContext.whichActivity==CurrentActivity.Addterminal)
		{
			Bundle bundle = intent.getExtras();
			int keyvalue = bundle.getInt("signal");
			switch (keyvalue)
			{
				// reply to the add request
				case OperationType.ADDTERMINAL:
				{
					// Each add reply overwrites innerdata before a new worker thread starts
					// reading it.
					innerdata = bundle.getByteArray("MsgPack");
					AddterRefreshui addterRefreshui = new AddterRefreshui();
					addterRefreshui.start();
					break;
				}
				// alarm signals
				case OperationType.POWERLOWARMING:
				{
					// Each of these alarm signals is handled the same way, by posting 8888 to the
					// handler.
					AppContext.setmessage(mhandler, 8888);
					break;
				}
				case OperationType.ARMINFOTIP:
				{
					AppContext.setmessage(mhandler, 8888);
					break;
				}
				case OperationType.TERMINALOFFLINEARM:
				{
					AppContext.setmessage(mhandler, 8888);
					break;
				}
				case OperationType.GATEWAYOFFLINEARM:
				{
					AppContext.setmessage(mhandler, 8888);
					break;
				}
			}
		}
	}
	
	@Override
	public void startsendData()
	{
	}
}
