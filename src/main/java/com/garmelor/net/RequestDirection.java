/*
 * Marker byte values for the request and respond directions, each within one byte.
 */
package com.garmelor.net;

public class RequestDirection {
	public static final int HREQUESTY = 0xc1;
	public static final int HRESPONDY = 0xd2;
	
	public static final int YREQUESTH = 0xd1;
	public static final int YRESPONDH = 0xc2;
}
