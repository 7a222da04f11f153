/*
 * Drives the first registration step: the user enters a phone number, requests an SMS code, and
 * then submits that code for checking before moving on to a password screen. The button handlers
 * validate the input, encode it with ToSendData and start a RegisterUserNet request with this
 * activity as the listener. The listener methods record the outcome in getCodeSuc or checkCodeSuc,
 * keep any error text in failureStr, and signal mhandler with codes 1 to 4; handleMessage runs on
 * the main looper and closes the matching wait dialog. A successful code request starts a
 * 60-second countdown that keeps the request button disabled. phone, code and both flags survive
 * recreation through onSaveInstanceState and onCreate.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmelor.app.AppContext;
import com.garmelor.app.AppManager;
import com.garmelor.common.UIHelper;
import com.garmelor.net.RegisterUserNet;
import com.garmelor.net.RegisterUserNetListener;
import com.garmelor.tools.AppLoadDataDialog;
import com.garmelor.tools.AppNetInfo;
import com.garmelor.tools.AppToast;
import com.garmelor.tools.AppToastContent;
import com.garmelor.tools.CurrentActivity;
import com.garmelor.tools.FastClickUtils;
import com.garmelor.tools.JXCountDownTimer;
import com.garmelor.tools.StringHelper;
import com.garmelor.tools.ToSendData;
import com.zenrario.garmelor.R;

import java.io.IOException;

/**
 * 用户注册  手机号码输入框内键和点击验证码按钮以验证手机号码
 *
 */
public class AppRegisterGetCode extends Activity implements RegisterUserNetListener
{
	/** 提示信息 */
	private final String FIRST  = "获取验证码";
	/**
	 * AGAIN replaces the countdown text when the timer finishes, and FIRST is put back by clean()
	 * after a full reset.
	 */
	private final String AGAIN = "重新获取验证码";
	/** 全局Intent */
	private Intent intent;
	/** 返回 按钮布局 */
	private RelativeLayout rg_reback_layout;
	/** 手机号码 输入框 */
	private EditText rg_phone_et;
	/** 验证码 输入框 */
	private EditText rg_code_et;
	/** 获取验证码 按钮 */
	private Button rg_obtaincode_bt;
	/** 服务条款 复选框 */
	private CheckBox rg_check;
	/** 服务条款 */
	private TextView rg_protocal_tx;
	/** 下一步 按钮 */
	private Button rg_next_bt;
	/** 网络状态 */
	private AppNetInfo appnetinfo;
	/** 手机号码（用户注册的手机号码） */
	private String phone;
	/** 验证码 */
	private String code;
	/** 获取验证码等待对话框 */
	private Dialog  rgCodeDialog;
	/** 计时 */
	private DownTimer mDownTimer;
	/** Handler */
	private Handler  mhandler;
	/** 是否获取验证码成功 */
	private boolean  getCodeSuc;
	/** 是否验证成功 */
	private boolean  checkCodeSuc;
	/** 加载数据动画 */
	private AppLoadDataDialog apploaddialog;
	/** 手机号码 加密编码 */
	private byte msgphone[];
	/** 验证码 加密编码 */
	private byte msgcode[];
	/** 对话框等待 */
	private Dialog rgCkDialog;
	/** 网络返回的错误 */
	private String failureStr;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.app_registergetcode);
    	AppManager.getAppManager().addActivity(this);
    	/** 在主线程处理网络回调结果 */
    	mhandler = new Handler(getMainLooper())
    	{
			@Override
			public void handleMessage(Message msg)
			{
				// Codes 1 and 2 answer the get-code request and close rgCodeDialog, while 3 and 4
				// answer the code check and close rgCkDialog. On success, code 1 also starts the
				// countdown and code 3 opens the set-password screen with the stored phone and
				// code.
				if (msg.what == 1)
				{
					rgCodeDialog.dismiss();
					startTimer();
					AppToast.dialogcenter(AppRegisterGetCode.this, "验证码获取成功,请注意查收短信");
				} 
				else if (msg.what == 2)
				{
					rgCodeDialog.dismiss();
					// failureStr is written by the failure callback before it signals, so here it
					// holds the text from the latest failed request.
					AppToast.dialogcenter(AppRegisterGetCode.this, failureStr);
				}    
				else if (msg.what == 3)
				{
					rgCkDialog.dismiss();
					UIHelper.showAppSetPass(AppRegisterGetCode.this, phone, code);
				}
				else if (msg.what == 4)
				{
					rgCkDialog.dismiss();
					AppToast.dialogcenter(AppRegisterGetCode.this, failureStr);
				}
			}
    	};
    	initWidget();
    	/** 切换手机横竖屏幕重载数据 */
    	if (savedInstanceState != null) 
    	{
    		phone = savedInstanceState.getString("phone");
    		code = savedInstanceState.getString("code");
    		getCodeSuc = savedInstanceState.getBoolean("getCodeSuc");
    		checkCodeSuc = savedInstanceState.getBoolean("checkCodeSuc");
    		// Empty saved values are skipped, so the fields keep whatever the layout gives them.
    		if (!StringHelper.isEmpty(phone)) 
    		{
    			rg_phone_et.setText(phone);
    		}
    		if (!StringHelper.isEmpty(code)) 
    		{
    			rg_code_et.setText(code);
    		}
    	}
    }

	
	
	
	/**
	 * 初始化界面
	 */
	private void initWidget()
	{
		intent = getIntent();
		rg_reback_layout = (RelativeLayout) findViewById(R.id.rg_reback_layout);
		rg_phone_et = (EditText) findViewById(R.id.rg_phone_et);
		rg_code_et  = (EditText) findViewById(R.id.rg_code_et);
		rg_obtaincode_bt = (Button)   findViewById(R.id.rg_obtaincode_bt);
		rg_check = (CheckBox) findViewById(R.id.rg_check);
		rg_protocal_tx  = (TextView) findViewById(R.id.rg_protocal_tx);
		rg_next_bt = (Button)   findViewById(R.id.rg_next_bt);
		appnetinfo = new AppNetInfo();
		apploaddialog = new AppLoadDataDialog();
		rgCodeDialog = apploaddialog.showMyDialog(AppRegisterGetCode.this, "正在获取验证码...");
		rgCkDialog = apploaddialog.showMyDialog(AppRegisterGetCode.this, "正在检验验证码...");
		
		// The countdown lasts 60,000 ms and ticks every 1,000 ms. For example, a tick with 45,300
		// ms left shows 45 seconds on the button.
		mDownTimer = new DownTimer(1000 * 60, 1000);
		/** 返回键点击事件*/
		rg_reback_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				back();
			}
		});
		/** 获取验证码 */
		rg_obtaincode_bt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(appnetinfo.isNetworkAvailable(AppRegisterGetCode.this))
				{
					/** 显示加载符号 */
					rgCodeDialog.show();
					// Both flags and both strings are reset before each request. Without this, a
					// success for an earlier number would let Next pass while the new request is
					// still pending.
					defaultValue();
					/** 清除验证码 */
					rg_code_et.setText(null);
					phone = rg_phone_et.getText().toString().trim();
					/** 是否已同意服务条款 */
					if ( !rg_check.isChecked())
					{
						rgCodeDialog.dismiss();
						AppToast.dialogcenter(AppRegisterGetCode.this,"您要先同意注册服务条款，才能注册");
					}
					/** 判断手机号码是否为空 */
					else if (StringHelper.isEmpty(phone) )
					{
						rgCodeDialog.dismiss();
						rg_phone_et.requestFocus();
						AppToast.dialogcenter(AppRegisterGetCode.this,"请输入手机号码");
					} 
					else 
					{
						// The phone number is encoded first and the request is sent in mode 0
						// through registerUser, with this activity as the RegisterUserNetListener.
						try
						{
							msgphone = ToSendData.msgPhone(phone);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						RegisterUserNet getObject = new RegisterUserNet(msgphone, AppRegisterGetCode.this, 0);
						getObject.registerUser();
					}
				}
				else
				{
					AppToast.dialogcenter(AppRegisterGetCode.this, AppToastContent.neterror);
				}
			}
		});
		/** 服务条款点击事件*/
		rg_protocal_tx.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(!FastClickUtils.isFastClick()) 
					UIHelper.showRegisterProtocal(AppRegisterGetCode.this);
			}
		});
		/** 下一步点击事件*/
		rg_next_bt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// There are three paths. If the code is not yet verified, the input is validated
				// and the code is checked online. If it is verified and phone and code are still
				// set, the set-password screen opens again with no network call. If it is verified
				// but either value is empty, clean() resets the form.
				if(checkCodeSuc != true)
				{
					if(appnetinfo.isNetworkAvailable(AppRegisterGetCode.this))
					{
						rgCkDialog.show();
						if (rg_check.isChecked() != true) 
						{
							rgCkDialog.dismiss();
							AppToast.dialogcenter(AppRegisterGetCode.this,"您要先同意注册服务条款，才能注册");
						} 
						else
						{
							// getCodeSuc is true only after getCodeSuccess for the current
							// request, because defaultValue clears it whenever a new code is
							// requested.
							if (getCodeSuc) 
							{
								code = rg_code_et.getText().toString().trim();
								/** 验证验证码是否正确 */
								if (StringHelper.isEmpty(code)) 
								{
									rgCkDialog.dismiss();
									AppToast.dialogcenter(AppRegisterGetCode.this,"请输入验证码");
								} 
								else 
								{
									/** 联网验证验证码是否正确 */
									try 
									{
										// phone here is the number captured when the code was
										// requested, not the current text of the phone field.
										// Editing the field afterwards therefore does not change
										// what is checked.
										msgcode = ToSendData.msgCodeNoP(phone, code);
									} 
									catch (IOException e) 
									{
										e.printStackTrace();
									}
									RegisterUserNet rf = new RegisterUserNet(msgcode, AppRegisterGetCode.this, 1);
									rf.checkCode();
								}
							} 
							else 
							{
								rgCkDialog.dismiss();
								AppToast.dialogcenter(AppRegisterGetCode.this, "请先获取验证码");
							}
						}
					}
					else
					{
						AppToast.dialogcenter(AppRegisterGetCode.this, AppToastContent.neterror);
					}
				}
				else if(!StringHelper.isEmpty(phone) && !StringHelper.isEmpty(code))
				{
					UIHelper.showAppSetPass(AppRegisterGetCode.this, phone, code);
				}
				else
				{
					clean();
				}
			}
		});
	}
	
	/**
	 * After a code has been sent, Back moves the whole task to the background instead of
	 * finishing, which keeps phone, code and the running countdown. Otherwise it returns result 0
	 * to the caller. The key is consumed in both cases.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_DOWN) 
		{
			if (getCodeSuc) 
			{	
				moveTaskToBack(true);
			} 
			else 
			{				
				setResult(0, intent);
				finish();
			}

		} 
		else 
		{
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	   super.onActivityResult(requestCode, resultCode, data); 
	   switch(requestCode)
	   {
		   /* 设置密码界面返回 */
	   case UIHelper.APPSETPASS:
		   // Result 1 from the set-password screen ends this step. The form is reset, the returned
		   // extras are copied onto this screen's own intent, and they are passed up with result
		   // 1.
		   if (resultCode == 1)
		   {
			   clean();
			   Bundle mBundle = data.getExtras();
			   intent.putExtras(mBundle);
			   setResult(1, intent);
			   finish();
		   }
		   break;
	   default:
		   break;
	   }
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling the countdown stops its onTick and onFinish calls from updating the button of
		// a destroyed activity.
		mDownTimer.cancel();
		AppManager.getAppManager().finishActivity(this);
	}
	
	/* 重写 RegisterUserNetListener 监听器 */
	/* 异步：获取验证码 成功 */
	@Override
	public void getCodeSuccess() 
	{
		// The flag is set before the signal, so it is already true when handleMessage starts the
		// timer and when Next later reads it.
		getCodeSuc = true;
		AppContext.setmessage(mhandler, 1);
	}

	/* 异步：获取验证码 失败 */
	@Override
	public void getCodeFailure(String failure) 
	{
		// The error text is stored before code 2 is signalled, because handleMessage reads
		// failureStr to show the message.
		this.failureStr = failure;
		getCodeSuc = false;
		AppContext.setmessage(mhandler, 2);
	}

	/* 异步：验证验证码 成功 */
	@Override
	public void checkCodeSuccess() 
	{
		// A true checkCodeSuc makes later Next presses skip the network check.
		checkCodeSuc = true;
		AppContext.setmessage(mhandler, 3);
	}

	/* 异步：验证验证码 失败 */
	@Override
	public void checkCodeFailure(String failure)
	{
		this.failureStr = failure;
		checkCodeSuc = false;
		AppContext.setmessage(mhandler, 4);
	}

	
	
	
	/////////////**Method Of Self*********//////////////
	/** 设置返回界面接口 */
	private void back()
	{
		mDownTimer.cancel();
		setResult(0, intent);
		finish();
	}
	/** 清除 */
	private void clean()
	{
		// clean() is the full reset. It stops the countdown, clears the flags, strings and both
		// fields, and restores the request button's first label and enabled state.
		mDownTimer.cancel();
		defaultValue();
		rg_phone_et.setText(null);
		rg_code_et.setText(null);
		rg_obtaincode_bt.setText(FIRST);
		rg_obtaincode_bt.setEnabled(true);
	}
	/** 默认值 */
	private void defaultValue()
	{
		// Only the flags and strings are cleared here; the input fields are left as they are, and
		// callers clear them where needed.
		getCodeSuc = false;
		checkCodeSuc = false;
		phone = null;
		code = null;
	}
	
	/** 开启计时器 */
	private void startTimer() 
	{
		// Disabling the button blocks further requests for 60 seconds. Only stopTimer, when the
		// countdown ends, or clean() enables it again.
		mDownTimer.start();
		rg_obtaincode_bt.setEnabled(false);
	}
	/** 停止计时器 */
	private void stopTimer() 
	{
		mDownTimer.cancel();
		rg_obtaincode_bt.setEnabled(true);
		rg_obtaincode_bt.setText(AGAIN);
	}
	/** 手机横竖屏切换数据保存 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// These keys must match the ones read back in onCreate.
		outState.putString("phone", phone);
		outState.putString("code", code);
		outState.putBoolean("getCodeSuc", getCodeSuc);
		outState.putBoolean("checkCodeSuc", checkCodeSuc);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Each time this screen resumes, it records in the shared AppContext.whichActivity that a
		// not-logged-in screen is in front.
		AppContext.whichActivity = CurrentActivity.NotLogin;
	}
	
	/** 计时器 */
	private class DownTimer extends JXCountDownTimer 
	{
		/**
		 * @param millisInFuture
		 *            The number of millis in the future from the call to
		 *            {@link #start()} until the countdown is done and
		 *            {@link #onFinish()} is called.
		 * @param countDownInterval
		 *            The interval along the way to receive {@link #onTick(long)}
		 *            callbacks.
		 */
		public DownTimer(long millisInFuture, long countDownInterval) 
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) 
		{
			// Integer division drops the remainder, so 9,999 ms left shows 9.
			rg_obtaincode_bt.setText((millisUntilFinished / 1000) + " 秒");

		}

		@Override
		public void onFinish()
		{
			// When the countdown ends, the button is enabled again with the AGAIN label so another
			// code can be requested.
			stopTimer();
		}
	}
}
