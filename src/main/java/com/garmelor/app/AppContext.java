/*
 * Application subclass that installs the default uncaught-exception handler at start-up and
 * otherwise holds process-wide static flags and helpers shared by the screens. The static alarm
 * flags carry state between activities; for example, haswarminfo decides through fromsubinterface
 * whether the animated bell shows, and setGlobalVadefaule resets the flags at launch. The helpers
 * read AppConfig preferences for alert sound and vibration, size a ListView to its rows, clear the
 * alarm notification and test foreground state.
 */
package com.garmelor.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garmelor.common.ProvinceInfo;
import com.zenrario.garmelor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局应用程序类：保存各界面共用的状态与公共方法
 */
public class AppContext extends Application {

	/** 当前显示的界面(CurrentActivity中的值) */
	public static int whichActivity = 0;
	/** 1-有未查看的报警信息 */
	public static int haswarminfo = 0;
	/** 1-报警信息已被标为已读，首页需刷新 */
	public static int isdonearminfo = 0;
	/** 通知栏中累计的报警条数 */
	public static int lastcount = 0;
	/** 请求超时时间(毫秒) */
	public static long dialogtimeout = 10000;
	public static byte[] innerdata;
	/** 首页最后选中的安盒序列号 */
	public static String clickedGwSerial;
	/** 已解析的省份列表，未解析时为null */
	public static List<ProvinceInfo> listprovince;

	/** 本次运行中已检测过版本的安盒 */
	private static List<String> ckVersionList = new ArrayList<String>();
	private static MediaPlayer mediaPlayer;

	@Override
	public void onCreate() {
		// The handler applies to any thread that has no handler of its own, including threads
		// started later.
		super.onCreate();
		// 注册全局异常处理
		Thread.setDefaultUncaughtExceptionHandler(AppException.getAppException());
	}

	/**
	 * 获取本应用的版本信息
	 */
	public PackageInfo getPackageInfo() {
		// Returns null if the package manager cannot find this app's own package, so callers must
		// check the result.
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	/** 可在任意线程中调用 */
	public static void setmessage(Handler handler, int what) {
		// Only queues the message, and the handler runs it on its own looper, which is how Timer
		// and parser threads reach the UI.
		handler.sendEmptyMessage(what);
	}

	/** 显示报警铃铛 */
	public static void setalarmvisible(ImageView img) {
		img.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(img.getContext(), R.anim.alarmanimation);
		img.startAnimation(anim);
	}

	/** 隐藏报警铃铛 */
	public static void setalarmgone(ImageView img) {
		img.clearAnimation();
		img.setVisibility(View.GONE);
	}

	/** 从子界面返回时按报警标志同步铃铛 */
	public static void fromsubinterface(ImageView img) {
		if (haswarminfo == 1) {
			setalarmvisible(img);
		} else {
			setalarmgone(img);
		}
	}

	/** 前台收到报警：按设置播放提示音和/或震动 */
	public static void playmusic(Context context) {
		AppConfig appconfig = new AppConfig();
		SharedPreferences sp = appconfig.getSharedPreferences(context);
		if (appconfig.getvoiceflag(sp) == 1) {
			// Releasing the previous player first keeps only one alive, so back-to-back alarms
			// restart the sound rather than overlap.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			int position = appconfig.getselectsoundposition(sp);
			// 0-跟随系统，其余为程序自带的声音
			if (position == 0) {
				mediaPlayer = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			} else {
				mediaPlayer = MediaPlayer.create(context, appconfig.getsoundresid(position));
			}
			if (mediaPlayer != null) {
				mediaPlayer.start();
			}
		}
		// Sound and vibration are checked independently, so either, both or neither may fire.
		if (appconfig.getshakeflag(sp) == 1) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(1000);
		}
	}

	/** 使ListView在滚动布局中显示全部条目 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// Lets a ListView inside a scrolling layout show every row: each row is built and measured
		// at its natural height, and the heights plus dividers become the list height. Example: 3
		// rows of 50 px with a 1 px divider give 150 + 2 = 152 px.
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// A measure spec of 0 is UNSPECIFIED with size 0, so each row reports its natural
			// size.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int count = adapter.getCount();
		params.height = totalHeight + (count > 0 ? listView.getDividerHeight() * (count - 1) : 0);
		listView.setLayoutParams(params);
	}

	/** 清除通知栏中的报警通知 */
	public static void cleanNotification(Context context) {
		NotificationManager notificationmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification with tag "garmelor" and id 0, and restarts the alarm count from
		// zero.
		notificationmgr.cancel("garmelor", 0);
		lastcount = 0;
	}

	/** 程序是否处于后台 */
	public static boolean isbackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(context.getPackageName())) {
					// Any importance other than IMPORTANCE_FOREGROUND counts as background; a
					// process missing from the list is reported as foreground.
					return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/** 是否保存了服务可自行登录的账号(CoreService启动时会用它登录) */
	public static boolean getflag(Context context) {
		AppConfig appconfig = new AppConfig();
		SharedPreferences sp = appconfig.getSharedPreferences(context);
		int type = appconfig.getlogintype(sp);
		// Type 1 needs both the gateway account and password, type 0 needs the regular account and
		// password, and any other type gives false.
		if (type == 1) {
			return appconfig.getgwaccount(sp) != null && appconfig.getgwpassword(sp) != null;
		}
		return type == 0 && appconfig.getaccount(sp) != null && appconfig.getpassword(sp) != null;
	}

	public static int judgeApi() {
		return Build.VERSION.SDK_INT;
	}

	/** 程序启动时还原全局变量 */
	public static void setGlobalVadefaule() {
		whichActivity = 0;
		haswarminfo = 0;
		isdonearminfo = 0;
		lastcount = 0;
		clickedGwSerial = null;
		ckVersionList.clear();
	}

	/**
	 * Each serial is stored once, so repeated checks do not grow the list.
	 */
	public static void addckVersionList(String serial) {
		if (!ckVersionList.contains(serial))
			ckVersionList.add(serial);
	}

	public static boolean getckVersionList(String serial) {
		return ckVersionList.contains(serial);
	}

	public static void delckVersionList(String serial) {
		ckVersionList.remove(serial);
	}
}
