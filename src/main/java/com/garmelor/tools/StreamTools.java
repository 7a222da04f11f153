/*
 * Reads and writes 4-byte little-endian ints for packet length fields, plus a raw byte-array
 * write.
 */
package com.garmelor.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 数据包长度字段的读写，整数为小端字节序(与New_RecData一致)
 */
public class StreamTools {

	/** 读取4字节小端整数，流结束时返回-1 */
	public static int readInt(InputStream in) throws IOException {
		int len = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			// A stream that ends part-way returns -1 and drops the bytes already read.
			if (b == -1) {
				return -1;
			}
			// Byte i fills bits 8*i upward, so the bytes 01 02 00 00 read as 0x0201, which is 513.
			len |= (b & 0xFF) << (8 * i);
		}
		return len;
	}

	/** 写入4字节小端整数 */
	public static void writeInt(OutputStream out, int value) throws IOException {
		out.write(value & 0xFF);
		out.write((value >> 8) & 0xFF);
		out.write((value >> 16) & 0xFF);
		out.write((value >> 24) & 0xFF);
	}

	public static void writeBytes(OutputStream out, byte[] data) throws IOException {
		out.write(data);
	}
}
