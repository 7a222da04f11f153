/*
 * Foreground service that logs a static ProtectedAppControler, shared by all instances, into a
 * server with credentials from shared preferences. It relays what it receives to the UI as
 * package-limited broadcasts. onCreate calls afterLoginSuc right after its login call, which
 * clears the static stoped flag and starts a heartbeat loop, a restart callback and a receive
 * loop; setfalse raises the flag so both loops end. Alarm-type packets go to the background action
 * when the app is in the background and to the in-app action otherwise. Activities reach the
 * controller through MyBinder.
 */
package com.garmelor.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.garmelor.app.AppConfig;
import com.garmelor.app.AppContext;
import com.garmelor.net.New_RecData;
import com.garmelor.net.OperationType;
import com.garmelor.tools.AnalyzeDataPacker;
import com.garmelor.tools.InnerPacker;
import com.garmelor.tools.SetNormalExitUnit;
import com.zenrario.garmelor.R;
import com.daldano.protectedapp.util.ProtectedAppControler;

import java.io.IOException;

/*
 * 服务交互网络,网络耦合
 * 受监控进程的哨声也在该处产生
 * */
public class CoreService extends Service {

	/**
	 * Created with the service. onBind recreates it only if null, so every bound client gets the
	 * same instance.
	 */
	private MyBinder myBinder = new MyBinder();
	public static ProtectedAppControler pac = new ProtectedAppControler();
	/**
	 * Starts true so no loop runs until afterLoginSuc clears it. It is volatile so worker threads
	 * see the write made by setfalse.
	 */
	public static volatile boolean stoped = true;

	@Override
	public IBinder onBind(Intent arg0) {
		if (myBinder==null) {
			myBinder = new MyBinder();
		}
		return myBinder;
	}

	public void startheartbeat() {
		new Thread(new Runnable() {
			public void run() {
				// Polls once a second. A non-zero heartbeat result triggers a relogin from saved
				// preferences unless the normal-exit flag is set.
				while (!stoped) {
					if (pac.heartBeat() != 0) {
						if (!SetNormalExitUnit.getIsNormalExit(CoreService.this)) {// 在重连的时候用到
							afterCallBackStartService();
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public void startcallback() {
		// The controller runs this Runnable when it asks for a restart. The same normal-exit check
		// guards the relogin.
		pac.setRestartProcCallback(new Runnable() {

			@Override
			public void run() {
				if (!SetNormalExitUnit.getIsNormalExit(CoreService.this)) {
					afterCallBackStartService();
				}
			}
		});
		pac.startOrderThread();
	}

	/**
	 * Also checks AppConfig's own normal-exit value. Credentials are reread each time: type 0 uses
	 * the account and password, type 1 the gw account and password. Any other type, or a null
	 * value, skips login.
	 */
	public void afterCallBackStartService() {
		AppConfig appconfig = new AppConfig();
		SharedPreferences app_preference = appconfig
				.getSharedPreferences(getApplicationContext());
		boolean isNorExit = appconfig.getNormalEixt(app_preference);
		if (!isNorExit) {
			String maccount, mpass, mloginType = null;
			int type = appconfig.getlogintype(app_preference);
			switch (type) {
			case 0:
				mloginType = "nm";
				break;
			case 1:
				mloginType = "gw";
				break;
			}
			if (type == 0 || type == 1) {
				maccount = type == 0 ? appconfig.getaccount(app_preference) : appconfig.getgwaccount(app_preference);
				mpass = type == 0 ? appconfig.getpassword(app_preference) : appconfig.getgwpassword(app_preference);
				if (maccount != null && mpass != null) {
					paclogin(maccount,mpass,mloginType);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Notification notification = new Notification(R.drawable.ic_launcher,"明川安防",System.currentTimeMillis());

		Intent intent = new Intent();
		intent.setClass(this, Notification_SkipActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pintent = PendingIntent.getActivity(this, 0, intent, 0);

		notification.setLatestEventInfo(this, "明川安防",
				"智能安防科技领导品牌", pintent);
		// Id 2 differs from MonitorService's foreground id 1, so the two notifications do not
		// replace each other.
		startForeground(2, notification);// 正常情况下服务不会消失,

		// 服务起来之后设计继续的登录,登录延长,为下对activity的传输批量设置了时间
		AppConfig appconfig = new AppConfig();
		SharedPreferences app_preference = appconfig
				.getSharedPreferences(getApplicationContext());
		// Same credential choice as afterCallBackStartService. Here afterLoginSuc follows the
		// login call directly, so the workers start whatever the login result.
		String maccount, mpass, mloginType = null;
		int type = appconfig.getlogintype(app_preference);
		switch (type) {
		case 0:
			mloginType = "nm";
			break;
		case 1:
			mloginType = "gw";
			break;
		}
		if (type == 0 || type == 1) {
			maccount = type == 0 ? appconfig.getaccount(app_preference) : appconfig.getgwaccount(app_preference);
			mpass = type == 0 ? appconfig.getpassword(app_preference) : appconfig.getgwpassword(app_preference);
			if (maccount != null && mpass != null) {
				paclogin(maccount,mpass,mloginType);
				myBinder.afterLoginSuc();
			}
		}
	}

	public void recdata() {
		new Thread(new Runnable() {
			public void run() {
				while (!stoped) {
					// Packets are read only while the controller reports status 3, the same value
					// AppStart requires before reusing a session.
					if (pac.getProcessStatus() == 3) {// 防止权限拒绝却进入此处
						AnalyzeDataPacker backpack = New_RecData.recData(pac);
						// Only packets whose first field is 250 carry an inner packet. It is
						// unpacked into a type and payload, and an IOException while unpacking
						// drops that packet.
						if (backpack != null && backpack.getfirst() == 250) {
							try {
								InnerPacker innerPacker = InnerPacker.unpack(backpack.getdata());
								int datatype = innerPacker.getInnertype();
								byte[] data = innerPacker.getInnerdata();
								switch (datatype) {
								case OperationType.POWERLOWARMING:
								case OperationType.ARMINFOTIP:
								case OperationType.TERMINALOFFLINEARM:
								case OperationType.GATEWAYOFFLINEARM:// 需要广播知道当前应用在前台还是后台
									mBundlePack("signal", datatype, data, true, AppContext.isbackground(CoreService.this.getApplicationContext()));
									break;
								default:
									mBundlePack("signal", datatype, data, false, false);
								}
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			}
		}).start();
	}

	// 可在Activity和work中使用
	public void mBundlePack(String key, int type, byte[] MsgPack, boolean isArm,
			boolean isBackground) {
		// The type goes under the given key and the payload under "MsgPack". Non-alarm messages
		// use the in-app action. Alarm messages use it only in the foreground and otherwise use
		// the background action that ArminfoRecBroadCast turns into a notification.
		Bundle mbundle = new Bundle();
		mbundle.putInt(key, type);
		mbundle.putByteArray("MsgPack", MsgPack);
		Intent mIntent = null;
		if (!isArm) {
			mIntent = new Intent("garmelor.action.mapp");
		} else {
			// 该级别的警报信息
			if (!isBackground) {
				mIntent = new Intent("garmelor.action.mapp");
			} else {
				mIntent = new Intent("com.garmelor.ui.BroadCast");
			}
		}
		mIntent.putExtras(mbundle);
		mIntent.setPackage(getPackageName());
		sendBroadcast(mIntent);
	}

	public void paclogin(String account, String pass, String loginType) {
		// Passes the server host, port 8002, this app's uid and the service's component name along
		// with the credentials.
		pac.startMonitorProcess("cloud.example", 8002, account, pass,
				loginType, android.os.Process.myUid(),
				"com.zenrario.garmelor/com.garmelor.ui.CoreService");
	}

	public void pacSpecialLogin(String constr) {
		// Connection-string form of the login. Unlike MyBinder.login, spelogin runs it on the
		// caller's thread.
		pac.startMonitorProcess(constr, android.os.Process.myUid(),
				"com.zenrario.garmelor/com.garmelor.ui.CoreService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Binder handed to bound activities. Most methods forward to the static controller.
	 */
	public class MyBinder extends Binder {

		public int getConnectStatus() {
			return pac.getProcessStatus();
		}

		public void stopProcess() {
			pac.stopProcess();
		}

		public void setfalse() {
			stoped = true;
		}

		/**
		 * Starts the login on a new thread and returns at once. Callers learn the result later
		 * through getConnectStatus or getloginError.
		 */
		public void login(final String account, final String pass,
				final String loginType) {
			new Thread(new Runnable() {
				public void run() {
					paclogin(account,pass,loginType);
				}
			}).start();
		}
		
		public void spelogin(String constr){
			pacSpecialLogin(constr);
		}

		public int getloginError() {
			return pac.getLastErr();
		}

		// 登陆成功后的操作
		public void afterLoginSuc() {
			// stoped must be cleared before the threads start, or their while loops would exit at
			// once.
			stoped = false;
			startheartbeat();
			startcallback();
			recdata();
		}

		// 网络操作 交给Service负责(给activity方法提供相应)
		public void senddata(byte[] data, int start, int len) {
			pac.send(data, start, len);
		}
	}
	
}
