/*
 * Stops the service process through its binder after saving the normal-exit flag; any exception,
 * including one from a null binder, is silently ignored.
 */
package com.garmelor.tools;

import android.content.Context;

import com.garmelor.ui.CoreService;

public class BottomProcessHelper {
	/**
	 * 底层关闭服务进程
	 * @param mBinder
	 */
	public static void closeProcess(CoreService.MyBinder mBinder,Context context) {
		try {
			// 正常退出标志
			SetNormalExitUnit.setIsNormalExit(context, true);
			mBinder.setfalse();
			mBinder.stopProcess();
		} catch (Exception e) {

		}
	}
}
