package com.daldano;

public class airkiss {

	static {
		// Loads the native library once per class load, before any native method here can be
		// called.
		System.loadLibrary("airkiss");
	}

	/**
	 * 初始化，使用startAirKiss之前首先调用这个函数
	 */
	public static native void initAirKiss();

	/**
	 * 开始监听配网数据
	 * 
	 * @param password
	 *            WiFi的密码
	 * @param ssid
	 *            WiFi的名称
	 * @param listerner
	 *            监听器对象
	 */
	public static native void startAirKiss(String password, String ssid,
			Object listerner);

	/**
	 * 停止监听配网数据
	 */
	public static native void stopAirKiss();
	
}
