/*
 * Holds the shared server endpoint and login-type tags, reads one framed reply from a socket
 * stream, tears a socket down, and stores login credentials in SharedPreferences. readData expects
 * a start byte 250, a length read by StreamTools.readInt, that many payload bytes and an end byte
 * 255, and returns null if any part is missing or wrong. The request classes call readData after
 * sending, then call disconnect once the reply is in memory.
 */
package com.garmelor.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmelor.app.AppConfig;
import com.garmelor.tools.AnalyzeDataPacker;
import com.garmelor.tools.StreamTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ApiClient {
	
	public static final String SERVICEIP = "cloud.server.example";
	public static final int SERVICEPORT = 8002;
	
	/*
	 * 请求登录方式
	 */
	public static final String COMMONLOGIN = "nm";//常规登录
	public static final String GATEWAYLOGIN = "gw";//网关登录
	public static final String QQLOGIN = "qq";//qq登录
	public static final String SINALOGIN = "sn";//新浪微博登录
	
	/**
	 * Any mismatch or early end of stream yields null rather than a partly filled packer, so
	 * callers need only a null check; IOExceptions such as a read timeout still propagate.
	 */
	public static AnalyzeDataPacker readData(InputStream inputStream)
			throws IOException {
		
		AnalyzeDataPacker loginbackpack = new AnalyzeDataPacker();
		
		int first = inputStream.read();
		
		if(first != -1) {
			if(first == 250) {
				loginbackpack.setfirst(first);
				// A -1 here is treated as failure; any other negative length reaches
				// readLengthBytes, which also returns null.
				int datalen = StreamTools.readInt(inputStream);
				if(datalen == -1) {
					loginbackpack = null;
				}else{
					loginbackpack.setdatelen(datalen);
					byte[] data = readLengthBytes(inputStream, datalen);
					if(data == null) {
						loginbackpack = null;
					}else{
						loginbackpack.setdata(data);
						int last = inputStream.read();
						if(last != -1) {
							if(last == 255) {
								loginbackpack.setlast(last);
							}else{
								loginbackpack = null;
							}
						}else{
							loginbackpack = null;
						}
					}
				}
			}else{
				loginbackpack = null;
			}
		}else{
			loginbackpack = null;
		}
		
		return loginbackpack;
	}
	
	/*
	 * 按实际到达的数据逐块读取datalen个byte
	 */
	private static byte[] readLengthBytes(InputStream inputStream, int datalen)
			throws IOException {
		if(datalen < 0) {
			return null;
		}
		// Buffers are capped at 8192 bytes so a large declared length is not allocated all at
		// once; for 20000 bytes the loop reads at least 8192, 8192, then 3616. A length of 0 skips
		// the loop and returns an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(datalen, 8192));
		byte[] chunk = new byte[Math.min(datalen, 8192)];
		int remaining = datalen;
		while(remaining > 0) {
			int n = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
			if(n == -1) {
				return null;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/*
	 * 断开连接
	 */
	public static void disconnect(Socket mSocket, OutputStream mOutputStream,InputStream mInputStream) {
		try {
			if(mSocket != null) {
				// Each direction is shut down only if it is still open; any IOException stops the
				// remaining steps and is only printed.
				if(!mSocket.isInputShutdown()) {
					mSocket.shutdownInput();
				}
				if(!mSocket.isOutputShutdown()) {
					mSocket.shutdownOutput();
				}
				if (mOutputStream != null) {
					mOutputStream.close();
				}
				if (mInputStream != null) {
					mInputStream.close();
				}
				mSocket.close();
			}
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public static void saveuserinfo(int loginmethod, String loginstring,
			String psss, Context context) {
		AppConfig appconfig = new AppConfig();
		SharedPreferences share = appconfig.getSharedPreferences(context);
		SharedPreferences.Editor editor = share.edit();
		appconfig.setlogintype(editor, loginmethod);
		// Each login type writes its own pair of keys; only type 0 keeps the stored password when
		// psss is null.
		switch (loginmethod){
		case 0:
			appconfig.setaccount(editor, loginstring);
			if(psss != null){
				appconfig.setpsss(editor, psss);
			}
			editor.commit();
			break;
		case 1:
			appconfig.setgwaccount(editor, loginstring);
			appconfig.setgwpsss(editor, psss);
			editor.commit();
			break;
		case 2:
			appconfig.setQQTOKEN(editor, loginstring);
			appconfig.setQQOPENID(editor, psss);
			editor.commit();
			break;
		case 3:
			appconfig.setsinatoken(editor, loginstring);
			appconfig.setsinauid(editor, psss);
			editor.commit();
			break;
		}
	}
}
