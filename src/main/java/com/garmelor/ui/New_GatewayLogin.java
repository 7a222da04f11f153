/*
 * Gateway login screen: it binds to CoreService, fills in a saved gateway account and password
 * when the stored login type is 1, and sends the entered credentials through the service binder.
 * After a login request, a worker thread polls the binder's connection status and posts a code to
 * mhandler on the main looper. Code 1 saves the user and opens the main screen; codes 0 and 3 show
 * an error. If a login is already under way, the running process is closed first, and a second
 * thread waits for the status to drop below zero before retrying with code 2. A QR scan can fill
 * both fields.
 */
package com.garmelor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmelor.app.AppConfig;
import com.garmelor.app.AppContext;
import com.garmelor.app.AppManager;
import com.garmelor.common.UIHelper;
import com.garmelor.net.ApiClient;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.BottomProcessHelper;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.FastClickUtils;
import com.garmelor.tools.ServiceHelper;
import com.garmelor.tools.SetNormalExitUnit;
import com.garmelor.tools.StringHelper;
import com.zenrario.garmelor.R;

@SuppressLint("DefaultLocale")
public class New_GatewayLogin extends Activity {

	private EditText gwlogin_account_et;//账号
	private EditText gwlogin_pass_et;//密码
	private ImageButton gwdelaccount_imgbt;//删除账号按钮
	private ImageButton gwdelpass_imgbt;//删除密码按钮
	private Button gwlogin_bt;//登录按钮
	private Intent intent;
	private ImageView gwloginzxing_img;
	private AppConfig appconfig;
	private SharedPreferences app_preference;

	private RelativeLayout gwlogin_reback_layout;//返回

	private AppLoadDataDialog apploaddialog;
	private Dialog logindialog;
	private String maccount,mpass;//账号,密码
	private CoreService.MyBinder mBinder;
	private Handler mhandler;
	/**
	 * Written by GetConnectstatus on its worker thread and read by mhandler when it handles code
	 * 0.
	 */
	private int error;//错误代码
	private  int logintype_flag;//登陆方式
	/**
	 * Starts at -1 and is overwritten on each GetConnectstatus poll.
	 */
	private int connectstatus=-1;
	private AppNetInfo appnetinfo;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// mBinder is assigned only here, yet the login click and both polling threads call
			// through it.
			mBinder = (CoreService.MyBinder) service;

			appconfig = new AppConfig();
			app_preference = appconfig.getSharedPreferences(New_GatewayLogin.this);

			logintype_flag = appconfig.getlogintype(app_preference);
			if (logintype_flag == 1) {
				//获取保存的网关账号和密码并在初始化时赋值
				String gwString = appconfig.getgwaccount(app_preference);
				String gwpString = appconfig.getgwpassword(app_preference);
				if (!StringHelper.isEmpty(gwString)) {
					// Looks the view up here if initWidget has not yet assigned the field.
					if (gwlogin_account_et ==null) {
						gwlogin_account_et = (EditText) findViewById(R.id.gwlogin_account_et);
					}
					gwlogin_account_et.setText(gwString);
				}
				if (!StringHelper.isEmpty(gwpString)) {
					if (gwlogin_pass_et ==null) {
						gwlogin_pass_et = (EditText) findViewById(R.id.gwlogin_pass_et);
					}
					gwlogin_pass_et.setText(gwpString);
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除Title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_gatewaylogin);
		AppManager.getAppManager().addActivity(this);
		intent = getIntent();
		ServiceHelper.onlyBindService(getApplicationContext(), CoreService.class, connection);
		// Runs on the main looper, so the polling threads reach the UI only through the message
		// codes 0 to 3.
		mhandler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// Only error 2 gets its own message; every other value, including 0 after a
					// plain timeout, shows the server-connection message.
					if (error == 2) {
						AppToast.dialogcenter(New_GatewayLogin.this, "安盒账号编码有误，请稍后重试"+"[error:"+error+"]");
						logindialog.dismiss();
					}else {
						logindialog.dismiss();
						AppToast.dialogcenter(New_GatewayLogin.this, "连接服务器失败，请检查网络"+"[error:"+error+"]");
					}
				} else if (msg.what == 1) {
					// Saves the credentials as type-1 login before notifying the service, then
					// clears every tracked activity so the main screen opens alone.
					ApiClient.saveuserinfo(1, maccount, mpass, getApplicationContext());
					mBinder.afterLoginSuc();
					logindialog.dismiss();
					SetNormalExitUnit.setIsNormalExit(New_GatewayLogin.this,false);
					AppManager.getAppManager().finishAllActivity();// 清除全部Activity
					UIHelper.showSecurityMain(New_GatewayLogin.this);
				}else if (msg.what == 2) {
					// 调用登录方法
					maccount = maccount.toUpperCase();
					mpass = mpass.toUpperCase();
					mBinder.login(maccount, mpass, "gw");
					new GetConnectstatus().start();
				}else if (msg.what == 3) {//进程未能关闭
					logindialog.dismiss();
					AppToast.dialogcenter(New_GatewayLogin.this, "安盒登录：进程关闭异常，请稍后重试");
				}
			}
		};
		initWidget();
		// 返回
		gwlogin_reback_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				back();
			}
		});
		//设置账号输入框文字变化监听
		gwlogin_account_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				//如果输入框有文本就显示辅助删除功能按钮，否则隐藏
				if (s.toString().length()>0) {
					gwdelaccount_imgbt.setVisibility(View.VISIBLE);
				} else {
					gwdelaccount_imgbt.setVisibility(View.INVISIBLE);
				}
			}
		});
		//设置密码输入框文字改变监听
		gwlogin_pass_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				//如果输入框有文本就显示辅助删除功能按钮，否则隐藏
				if (s.toString().length()>0) {
					gwdelpass_imgbt.setVisibility(View.VISIBLE);
				} else {
					gwdelpass_imgbt.setVisibility(View.INVISIBLE);
				}
			}
		});
		//设置辅助按钮删除功能监听，点击时清空编辑框
		//删除账号
		gwdelaccount_imgbt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gwlogin_account_et.setText(null);
			}
		});
		//删除密码
		gwdelpass_imgbt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gwlogin_pass_et.setText(null);
			}
		});
		//网关登录按钮监听
		gwlogin_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//防止多次触发按钮事件，过滤双击效果
				if (!FastClickUtils.isFastClick()) {
					// The dialog is shown before validation, so each early exit below must dismiss
					// it.
					logindialog.show();
					maccount = gwlogin_account_et.getText().toString();//获取输入的账号和密码
					mpass = gwlogin_pass_et.getText().toString();
					if (StringHelper.isEmpty(maccount)) {
						gwlogin_account_et.setText(null);
						gwlogin_account_et.requestFocus();
						logindialog.dismiss();
						AppToast.dialogcenter(New_GatewayLogin.this, "请输入安盒账号");
					} else if (StringHelper.isEmpty(mpass)) {
						gwlogin_pass_et.setText(null);
						gwlogin_pass_et.requestFocus();
						logindialog.dismiss();
						AppToast.dialogcenter(New_GatewayLogin.this, "请输入安盒编码");
					} else {
						if (appnetinfo.isNetworkAvailable(New_GatewayLogin.this)) {
							//判断是否已经在登录过程中，如果是就先关闭进程再重新登录
							if (mBinder.getConnectStatus() <= 0) {
								// Account and code are stored uppercased, so a successful login
								// saves what was sent.
								maccount = maccount.toUpperCase();
								mpass = mpass.toUpperCase();
								mBinder.login(maccount.toUpperCase(), mpass.toUpperCase(), "gw");
								new GetConnectstatus().start();
							}else {
								// Judgelogin then polls up to 20 times at 500 ms, about 10
								// seconds, and posts code 2 to retry or code 3 to give up.
								BottomProcessHelper.closeProcess(mBinder, getApplicationContext());//关闭进程
								new Judgelogin().start();//已在登录中,重置登录进程
							}
						} else {
							logindialog.dismiss();
							AppToast.dialogcenter(New_GatewayLogin.this, AppToastContent.neterror);
						}						
					}
				}
			}
		});
		//二维码扫描功能，用于读取账号和密码，可扫描任意二维码，当扫描的是所需数据格式就自动完成赋值
		gwloginzxing_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//防止多次触发按钮事件，过滤双击
				if (!FastClickUtils.isFastClick()) {
					// The scan result comes back through onActivityResult.
					UIHelper.showZXing(New_GatewayLogin.this, 0);	
				}				
			}
		});
	}
	//初始化控件
	public void initWidget() {
		gwlogin_account_et = (EditText) findViewById(R.id.gwlogin_account_et);
		gwlogin_pass_et = (EditText) findViewById(R.id.gwlogin_pass_et);
		gwdelaccount_imgbt = (ImageButton) findViewById(R.id.gwdelaccount_imgbt);
		gwdelpass_imgbt = (ImageButton) findViewById(R.id.gwdelpass_imgbt);
		gwlogin_bt = (Button) findViewById(R.id.gwlogin_bt);
		gwloginzxing_img = (ImageView) findViewById(R.id.gwloginzxing_img);
		gwlogin_reback_layout = (RelativeLayout) findViewById(R.id.gwlogin_reback_layout);

		appnetinfo = new AppNetInfo();
		apploaddialog = new AppLoadDataDialog();
		logindialog = apploaddialog.showMyDialog(New_GatewayLogin.this, "正在登录...");//登录对话框
	}
	/* 
	 * 处理扫描结果：前12位为账号，其余为密码
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case UIHelper.ZXING_REQUEST_CODE:
			// A 16-character result "ABCDEFGHIJKL1234" sets the account to "ABCDEFGHIJKL" and the
			// password to "1234". Exactly 12 characters sets only the account and leaves the
			// password field as it was. Fewer than 12 characters shows the error toast.
			if (resultCode==RESULT_OK) {//扫描成功
				String result = data.getExtras().getString("result");
				if (result!=null) {
					if (result.length()>=12) {
						gwlogin_account_et.setText(result.subSequence(0, 12));//设置账号
						if (result.length()>=13) {
							gwlogin_pass_et.setText(result.subSequence(12, result.length()));//设置密码
						}
					}else {
						AppToast.dialogcenter(New_GatewayLogin.this, "扫描数据异常，请稍后重试");	
					}
				}else {
					AppToast.dialogcenter(New_GatewayLogin.this, "扫描数据异常，请稍后重试");	
				}
			}
			break;
		default:
			break;
		}
	}

	// 返回判断
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back key-down is consumed here (true) and routed to back(); every other key falls
		// through to the default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			back();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	// 控制退出
	private void back() {
		// Returns the launching intent with RESULT_CANCELED, so the caller can tell the user left
		// without logging in.
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds through the helper with the same connection used in onCreate, and removes this
		// activity from AppManager's list.
		ServiceHelper.onlyUnbindService(getApplicationContext(), mBinder, connection);
		AppManager.getAppManager().finishActivity(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Marks in the shared AppContext that the foreground screen is the not-logged-in one.
		AppContext.whichActivity = CurrentActivity.NotLogin;
	}
	//获取服务器登录成功状态
	public class GetConnectstatus extends Thread{
		private boolean flag=false;//是否已登录成功
		@Override
		public void run() {
			// Reset before polling, so a timeout with no error reported reaches the handler as 0.
			error = 0;
			// Polls up to 40 times at 500 ms, about 20 seconds. A status of 3 counts as success.
			// From the 14th pass (i > 12, about 6.5 seconds in), the service's login error is also
			// read, and a value from 1 to 3 ends the wait early. For example, error 2 at i = 15
			// breaks out, flag stays false, and code 0 shows the account-code message.
			for (int i = 0; i < 40; i++) {
				connectstatus = mBinder.getConnectStatus();
				if (connectstatus==3) {
					flag = true;
					break;
				}
				if (i>12) {
					error = mBinder.getloginError();
					if (error>=1 && error <= 3) {//如果错误值正常可以直接退出登录
						break;
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Any exit without status 3, whether by timeout or by an early error, posts code 0.
			if (!flag) {
				AppContext.setmessage(mhandler, 0);//超时，连接失败
			}else{
				AppContext.setmessage(mhandler, 1);//连接成功
			}
		}
	}
	//判断服务已经关闭
	public class Judgelogin extends Thread{
		private boolean flag=false;//进程是否已关闭
		@Override
		public void run() {
			// Waits for the status to fall below zero, which this code treats as the old process
			// having closed. Code 2 is posted from inside the loop, so at most one of codes 2 and
			// 3 is sent.
			for (int i = 0; i < 20; i++) {
				if (mBinder.getConnectStatus()<0) {
					flag = true;
					AppContext.setmessage(mhandler, 2);//进程已关闭，重新登录
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!flag) {
				// Reached only after all 20 polls ran without the status dropping below zero.
				AppContext.setmessage(mhandler, 3);//进程未能关闭
			}
		}
	}
}
