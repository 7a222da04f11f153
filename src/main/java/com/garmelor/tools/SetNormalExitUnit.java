/*
 * Stores and reads the normal-exit flag in the SharedPreferences given by AppConfig, creating a
 * new AppConfig on each call.
 */
package com.garmelor.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmelor.app.AppConfig;

/**
 * 该类主要是设置和读取程序是否正常退出的标志
 */
public class SetNormalExitUnit {
	
	/**
	 * 设置是否正常退出的标志
	 * @param context
	 * @param isNormal true - 正常退出;false-异常退出
	 */
	public static void setIsNormalExit(Context context,boolean isNormal){
		AppConfig appConfig = new AppConfig();
		SharedPreferences sp = appConfig.getSharedPreferences(context); 
		SharedPreferences.Editor editor = sp.edit();
		appConfig.setNormalExit(editor, isNormal);
		// commit writes synchronously, so the flag is saved before this method returns.
		editor.commit();
	}
	
	/**
	 * 获取是否正常退出的标志
	 * @param context
	 * @return true - 正常退出;false - 异常退出
	 */
	public static boolean getIsNormalExit(Context context){
		AppConfig appConfig = new AppConfig();
		SharedPreferences sp = appConfig.getSharedPreferences(context); 
		// Reads back the value that setIsNormalExit committed.
		return appConfig.getNormalEixt(sp);
	}
}
