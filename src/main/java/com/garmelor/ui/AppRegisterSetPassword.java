/*
 * Handles the password step of registration. The user enters a password twice, it is validated,
 * and it is submitted together with the phone number and SMS code taken from the starting intent.
 * The submit handler checks both entries with StringHelper.isPassword and for equality, stores the
 * password in rgmap, encodes everything with ToSendData.msgCodeWithP and starts a RegisterUserNet
 * checkCode call with this activity as the listener. Only the check-code callbacks act: they
 * signal mhandler, which on success returns result 1 with account and pass extras. Back, from
 * either the layout button or the key, returns result 0.
 */
package com.garmelor.ui;

import android.app.Activity;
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
import android.widget.RelativeLayout;

import com.garmelor.app.AppContext;
import com.garmelor.app.AppManager;
import com.garmelor.net.RegisterUserNet;
import com.garmelor.net.RegisterUserNetListener;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.StringHelper;
import com.garmelor.tools.ToSendData;
import com.zenrario.garmelor.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户注册  填写密码
 *
 */
public class AppRegisterSetPassword extends Activity implements RegisterUserNetListener
{
	/** Intent */
	private Intent intent;
	/** 填写密码界面 返回键 */
	private RelativeLayout pw_reback_layout;
	/** 填写密码界面 填写密码 */
	private EditText setpass_et;
	/** 填写密码界面 确认密码 */
	private EditText subpass_et;
	/** 填写密码界面 确定按钮 */
	private Button setpass_bt;
	/** 填写密码界面 用户注册 手机号码 */
	private String phone;
	/** 填写密码界面 用户注册验证码 */
	private String code;
	/** 填写密码界面 填写密码 */
	private String setpass;
	/** 填写密码界面 确认密码 */
	private String subpass;
	/** 加载数据动画 */
	private AppLoadDataDialog apploaddialog;
	/** 注册数据 */
	private Map<String, Object> rgmap;
	/** 加密编码 */
	private byte[] msgRg;
	/** 等待 */
	private Dialog setDialog;
	/** Android 网络连接 */
	private AppNetInfo appnetinfo;
	/** Handler */
	private Handler mhandler;
	/** 错误信息 */
	private String failure;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_registersetpass);
		initWidget();
		initEvent();
		// This runs after initWidget, so saved values replace the phone and code read from the
		// intent.
		if (savedInstanceState != null) 
		{
			phone = savedInstanceState.getString("phone");
			code = savedInstanceState.getString("code");
		}
	}
	
	//////////////**MethodWidget*************/////////////
	/**  加载控件和数据 */
	private void initWidget()
	{
		AppManager.getAppManager().addActivity(this);
		pw_reback_layout = (RelativeLayout) findViewById(R.id.pw_reback_layout);
		setpass_et = (EditText) findViewById(R.id.setpass_et);
		subpass_et = (EditText) findViewById(R.id.subpass_et);
		setpass_bt = (Button)  findViewById(R.id.setpass_bt);
		/** 获取上一界面传来的手机号码和验证码 */
		intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) 
		{
			phone = bundle.getString("phone");
			code = bundle.getString("code");
		}
		mhandler = new Handler(getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Code 2 shows the stored error text, and code 1 ends the screen with the new
				// credentials.
				if (msg.what == 2) 
				{
					setDialog.dismiss();
					AppToast.dialogcenter(AppRegisterSetPassword.this, failure);
				}  
				else if (msg.what == 1)
				{
					setDialog.dismiss();
					Bundle mbundle = new Bundle();
					// account carries the phone number this screen was started with, and pass
					// carries the trimmed password the user entered.
					mbundle.putString("account", phone);
					mbundle.putString("pass", setpass);
					intent.putExtras(mbundle);
					setResult(1, intent);
					finish();
				}						
			}
		};
		appnetinfo = new AppNetInfo();
		apploaddialog = new AppLoadDataDialog();
		setDialog = apploaddialog.showMyDialog(AppRegisterSetPassword.this, "正在注册...");
	}
	/**  控件点击事件 */
	private void initEvent()
	{
		pw_reback_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				back();
			}
		});
		setpass_bt.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{
				if(appnetinfo.isNetworkAvailable(AppRegisterSetPassword.this))
				{
					// The wait dialog is shown before validation, so each failing branch below
					// must dismiss it itself.
					setDialog.show();
					// Both entries are trimmed, so leading or trailing spaces never become part of
					// the password.
					setpass = setpass_et.getText().toString().trim();
					subpass = subpass_et.getText().toString().trim();
					/** 设置密码验证 密码不能为中文*/
					if(!StringHelper.isPassword(setpass))
					{
						setDialog.dismiss();
						setpass_et.setText(null);
						setpass_et.requestFocus();
						AppToast.dialogcenter(AppRegisterSetPassword.this, "请输入6-20位非中文密码");
					}
					else if(!StringHelper.isPassword(subpass))
					{
						setDialog.dismiss();
						subpass_et.setText(null);
						subpass_et.requestFocus();
						AppToast.dialogcenter(AppRegisterSetPassword.this, "请再次输入密码");
					}
					else if(!setpass.equals(subpass))
					{
						// The equality check runs only after both entries pass isPassword. On a
						// mismatch neither field is cleared.
						setDialog.dismiss();
						AppToast.dialogcenter(AppRegisterSetPassword.this, "密码输入不一致");
					}
					else 
					{
						// mapDate must run before msgCodeWithP, which reads rgmap.
						mapDate();
						/** 密码验证成功 对指定信息加密 */
						try 
						{
							msgRg = ToSendData.msgCodeWithP(phone, code, rgmap);
							System.out.println("注册信息："+msgRg);
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
						/** 相应的数据写入已经加密的信息  */
						RegisterUserNet rf = new RegisterUserNet(msgRg, AppRegisterSetPassword.this, 1);
						// The registration is sent through checkCode in mode 1, and the result is
						// handled by checkCodeSuccess or checkCodeFailure below.
						rf.checkCode();
					}
				}
				else
				{
					AppToast.dialogcenter(AppRegisterSetPassword.this, AppToastContent.neterror);
				}
			}	
		});	
	}
	/** 注册信息 */
	private void mapDate()
	{
		// A new map is built on each submit, so it holds only the current password.
		rgmap = new HashMap<String, Object>();
		rgmap.put("password", setpass);
	}
	
	/* 重写 RegisterUserNetListener 监听器 */
	/* 异步：获取验证码 成功 */
	@Override
	public void getCodeSuccess() {}
	/* 异步：获取验证码 失败 */
	@Override
	public void getCodeFailure(String failure) {}
	/* 异步：验证验证码 成功 */
	@Override
	public void checkCodeSuccess() 
	{
		AppContext.setmessage(mhandler, 1);
	}
	/* 异步：验证验证码 失败 */
	@Override
	public void checkCodeFailure(String failure) 
	{
		// The error text is stored before code 2 is signalled, because handleMessage reads failure
		// to show the message.
		this.failure = failure;
		AppContext.setmessage(mhandler, 2);
	}

	
	////////////***Method Of Self*//////////////
	/** 设置返回界面接口 */
	private void back()
	{
		setResult(0, intent);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = true;
		// Back is consumed and handled like the layout's back button, which returns result 0 and
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_DOWN) 
		{	
			back();

		} 
		else 
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}
	
	/** 手机横竖屏切换数据保存 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Only phone and code are saved; the passwords typed into the fields are not stored here.
		outState.putString("phone", phone);
		outState.putString("code", code);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		AppContext.whichActivity = CurrentActivity.NotLogin;
	}
}
