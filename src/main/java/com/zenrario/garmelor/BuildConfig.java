package com.zenrario.garmelor;

/**
 * 自动生的编译配置文件
 * 警告：不要编辑这个文件
 */
public final class BuildConfig {

    /***DEBUG开关，true-开，false-关 */
    public final static boolean DEBUG = true;

}
