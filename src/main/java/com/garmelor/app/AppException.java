/*
 * Catches uncaught exceptions, tells the user the app is closing, appends a crash report to a file
 * on external storage and shuts the app down. uncaughtException passes the throwable to
 * handleException, which builds the report, shows a toast from a separate looper thread, waits
 * briefly and calls saveUNErrorlog, whose finally block performs the shutdown. When
 * handleException returns false, uncaughtException finishes all activities and ends the process
 * itself.
 */
package com.garmelor.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.garmelor.tools.ServiceHelper;
import com.garmelor.tools.SetNormalExitUnit;
import com.garmelor.ui.CoreService;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class AppException implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private Context mContext;

	private Toast toast;

	private AppException() {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Returns a new instance on each call, each capturing the default handler installed at that
	 * moment.
	 */
	public static AppException getAppException() {
		return new AppException();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// False means nothing was handled, so the app closes here: every activity is finished and
		// the process exits with status 0.
		if (!handleException(ex)) {
			AppManager.getAppManager().finishAllActivity();
			System.exit(0);
		}
	}

	/**
	 * 处理异常
	 * 
	 * @param ex
	 */
	private boolean handleException(Throwable ex) {

		if (ex == null) {
			return false;
		}
		// Without a current activity there is no context for the toast or report, so handling is
		// declined and uncaughtException exits directly.
		Context context = AppManager.getAppManager().currentActivity();
		if (context == null) {
			return false;
		}
		mContext = context.getApplicationContext();
		final String exReport = getCrashReport(mContext, ex);

		// Toast needs a thread with a Looper, and the crashing thread is busy in this handler, so
		// a new thread prepares its own Looper to show the message.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				toast = Toast.makeText(mContext, "抱歉,程序即将退出", Toast.LENGTH_SHORT);
				toast.show();
				Looper.loop();
			}
		}.start();

		// 短暂睡眠 让提示显示出来
		try {
			Thread.sleep(800);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 保存异常日志
		saveUNErrorlog(exReport, mContext);
		return true;
	}

	// 获取APP异常崩溃信息
	private String getCrashReport(Context context, Throwable ex) {
		PackageInfo pinfo = ((AppContext) context.getApplicationContext()).getPackageInfo();
		StringBuffer exceptionStr = new StringBuffer();
		exceptionStr.append("Version: " + pinfo.versionName + "(" + pinfo.versionCode + ")\n");
		exceptionStr.append("Android: " + android.os.Build.VERSION.RELEASE + "(" + android.os.Build.MODEL + ")\n");
		exceptionStr.append("Exception: " + ex.getMessage() + "\n");
		// Only the frames of the top-level throwable are listed, one per line; causes are not
		// included.
		StackTraceElement[] elements = ex.getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			exceptionStr.append(elements[i].toString() + "\n");
		}
		return exceptionStr.toString();
	}

	// 保存异常日志
	public void saveUNErrorlog(String excp, Context context) {
		String crashReportFileName = "errorlog.txt";
		String logFileName = "";
		FileWriter fw = null;
		boolean fRet = false;
		PrintWriter pw = null;
		try {
			// The log is written only when external storage is mounted; otherwise logFileName
			// stays empty and the write block is skipped.
			boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				StringBuilder sbr = new StringBuilder();
				sbr.append(Environment.getExternalStorageDirectory().getAbsolutePath());
				sbr.append("/XiZhouSecurity/Log/");
				File destDir = new File(sbr.toString());
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				sbr.append(crashReportFileName);
				logFileName = sbr.toString();
			}
			if (logFileName != "") {
				File logfile = new File(logFileName);
				if (!logfile.exists()) {
					logfile.createNewFile();
				}
				// Append mode: each crash adds a date line and its report after earlier entries.
				fw = new FileWriter(logfile, true);
				// fRet marks that the writer opened, so finally closes it; the shutdown there runs
				// either way.
				fRet = true;
				pw = new PrintWriter(fw);
				pw.println(new Date().toLocaleString());
				pw.println(excp);
				pw.close();
				fw.close();
				mDefaultHandler = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (toast != null) {
				toast.cancel();
			}
			if (pw != null)
				pw.close();
			try {
				if (fw != null && fRet) {
					fw.close();
				}
				// Marks the exit as normal, stops the service work and notification, then
				// exits the app, also when no log could be written.
				SetNormalExitUnit.setIsNormalExit(context, true);
				CoreService.stoped = true;
				CoreService.pac.stopProcess();
				ServiceHelper.onlyStopServiceWithPack(context);
				AppContext.cleanNotification(context);
				AppManager.getAppManager().AppExit(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
