/*
 * Holds one received reply frame as plain fields that the getters return unchanged. ThirdLoginNet
 * uses only the data bytes, which AppPackData.unpackMsgdatastep decodes into text.
 */
package com.garmelor.tools;

/**
 * 定义一个用于保存解析消息的类,存储解析后的各个值
 */

public class AnalyzeDataPacker {
	private int first;
	private int last;

	private int datelen;
	private byte[] data;

	public void setfirst(int first) {
		this.first = first;
	}

	public int getfirst() {
		return first;
	}

	public void setlast(int last) {
		this.last = last;
	}

	public int getlast() {
		return last;
	}

	public void setdatelen(int datelen) {
		this.datelen = datelen;
	}

	public int getdatelen() {
		return datelen;
	}

	public void setdata(byte[] data) {
		this.data = data;
	}

	public byte[] getdata() {
		return data;
	}
}
