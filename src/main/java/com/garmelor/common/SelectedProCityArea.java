/*
 * Keeps the chosen province, city and area names and codes in static fields shared across the app;
 * setnull resets all six to null.
 */
package com.garmelor.common;

public class SelectedProCityArea {
	public static String province = null;
	public static String city = null;
	public static String area = null;
	public static String provincecode = null;
	public static String citycode = null;
	public static String areacode = null;
	
	public static void setnull(){
		province = null;
		city = null;
		area = null;
		provincecode = null;
		citycode = null;
		areacode = null;
	}

}
