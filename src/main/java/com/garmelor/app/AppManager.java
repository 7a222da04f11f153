/*
 * Keeps a process-wide stack of open activities so the app can finish the newest one, a given one
 * or all of them, and exit by killing its own process. Activities must register through
 * addActivity, and finishing one removes it from the stack. The stack is static, so every caller
 * of the singleton shares it.
 */
package com.garmelor.app;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class AppManager {

	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	/** 单一实例 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/** 添加Activity到堆栈 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** 获取当前Activity（堆栈中最后一个压入的），堆栈为空时返回null */
	public Activity currentActivity() {
		if (activityStack.isEmpty()) {
			return null;
		}
		return activityStack.lastElement();
	}

	public int getStackSize() {
		return activityStack.size();
	}

	/** 结束当前Activity（堆栈中最后一个压入的） */
	public void finishActivity() {
		if (!activityStack.isEmpty()) {
			finishActivity(activityStack.lastElement());
		}
	}

	/** 结束指定的Activity */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			// Removing before finish drops the entry even when the activity was already finishing;
			// isFinishing prevents finishing it twice.
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/** 结束所有Activity */
	public void finishAllActivity() {
		for (int i = 0; i < activityStack.size(); i++) {
			if (!activityStack.get(i).isFinishing()) {
				activityStack.get(i).finish();
			}
		}
		activityStack.clear();
	}

	/** 退出应用程序 */
	public void AppExit(Context context) {
		finishAllActivity();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
