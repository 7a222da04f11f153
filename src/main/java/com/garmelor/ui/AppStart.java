/*
 * Splash screen that fades the layout in and, when the fade ends, routes the user. Devices below
 * API 14 get a tip dialog that can only be closed by exiting the app. Other devices go to the
 * login screen, or straight to the security main screen when a saved flag is set and the bound
 * core service reports status 3. The service is started and bound when the fade starts, and the
 * binder is read only when it ends, so a bind that has not connected by then leads to login.
 */
package com.garmelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.garmelor.app.AppContext;
import com.garmelor.app.AppManager;
import com.garmelor.common.UIHelper;
import com.garmelor.tools.BottomProcessHelper;
import com.garmelor.tools.ServiceHelper;
import com.garmelor.tools.SetNormalExitUnit;
import com.zenrario.garmelor.R;

//欢迎界面//
public class AppStart extends Activity {

	/**
	 * Set only by the connection callback and null until the bind connects. It is still passed to
	 * the unbind helper in onDestroy even if it never arrived.
	 */
	private CoreService.MyBinder mBinder;
	/**
	 * API level from AppContext.judgeApi(). 14 is the threshold for starting the service and for
	 * the routing branch.
	 */
	private int appVersion;
	private AlertDialog tipDialog;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (CoreService.MyBinder) service;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Raising this static flag ends MonitorService's network wait loop. That service then
		// stops itself without starting CoreService.
		MonitorService.stop = true;
		AppManager.getAppManager().addActivity(this);
		final View view = View.inflate(getApplicationContext(),
				R.layout.appstart, null);
		this.setContentView(view);
		// must behind setContentView()
		AppContext.setGlobalVadefaule();
		AppContext.cleanNotification(this);
		// The saved flag sets the fade length (8000 ms when set, 3000 ms otherwise) and decides
		// whether the binder is consulted at the end.
		final boolean flag = AppContext.getflag(this);
		appVersion = AppContext.judgeApi();
		AlphaAnimation aa = new AlphaAnimation(0.8f, 1.0f);
		aa.setFillAfter(true);
		if (flag) {
			// 已经互动设置过，无需再设置，充分利用欢迎界面的时间，
			// 在8000毫秒的欢迎界面中服务在后台处理登陆
			aa.setDuration(8000);
		} else {
			aa.setDuration(3000);
		}

		view.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if(appVersion>=14){
					ServiceHelper.startAndBindService(getApplicationContext(),
						CoreService.class, connection);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				view.clearAnimation();
				if (appVersion >= 14) {
					if (!flag) {
						UIHelper.showLogin(AppStart.this);
					} else {
						// A null binder means the bind did not connect during the fade, so login
						// is the fallback.
						if (mBinder != null) {
							// Only status 3 reuses the existing session, after the exit flag is
							// reset to false. Any other status closes the bottom process through
							// the binder and falls back to login.
							if (mBinder.getConnectStatus() == 3) {
								//有可能曾经非正常退出的标志是未还原的
								SetNormalExitUnit.setIsNormalExit(AppStart.this, false);
								UIHelper.showSecurityMain(AppStart.this);
							} else {
								BottomProcessHelper.closeProcess(mBinder,
										AppStart.this);
								UIHelper.showLogin(AppStart.this);
							}
						} else {
							UIHelper.showLogin(AppStart.this);
						}
					}
				}else{
					//低于4.0系统不予支持
					if(tipDialog == null){
						tipDialog = new AlertDialog.Builder(AppStart.this).create();
					}
					tipDialog.show();
					tipDialog.setCancelable(false);
					tipDialog.setContentView(R.layout.appstart_tipdialog);
					((TextView)tipDialog.findViewById(R.id.tiptitle)).setText("温馨提示");
					((TextView)tipDialog.findViewById(R.id.tipcontent)).setText("当前设备系统版本较低\n为了能更好的为您服务，请使用Android4.0及以上设备");
					tipDialog.findViewById(R.id.tipconfirm_bt).
					setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tipDialog.dismiss();
							AppManager.getAppManager().AppExit(AppStart.this);
						}
					});
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses are swallowed so the splash cannot be left before routing runs. Other keys
		// get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)// 按下返回键
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds through the same connection and then drops this activity from AppManager's
		// stack.
		ServiceHelper.onlyUnbindService(getApplicationContext(), 
				mBinder, connection);
		AppManager.getAppManager().finishActivity(this);
	}
}
