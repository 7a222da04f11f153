/*
 * Debounces taps with one shared timestamp, so a tap accepted by either method also restarts the
 * window for the other.
 */
package com.garmelor.tools;

public class FastClickUtils {

    public static long lastclicktime;

    // 判断是否是快速点击
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long subtime = time - lastclicktime;
        boolean isfastclick = false;
        // Example: with the last accepted tap at 1000 ms, a tap at 1400 ms is fast and leaves the
        // timestamp alone; a tap at 1700 ms, or a gap of zero or less, is accepted and recorded.
        if (0 < subtime && subtime < 600) {
            isfastclick = true;
        } else {
            lastclicktime = time;
        }
        return isfastclick;
    }
    
 // 判断是否是快速点击的版本更新按钮
    public static boolean versionFastClick() {
        long time = System.currentTimeMillis();
        long subtime = time - lastclicktime;
        boolean isfastclick = false;
        if (0 < subtime && subtime < 1500) {
            isfastclick = true;
        } else {
            lastclicktime = time;
        }
        return isfastclick;
    }

}
