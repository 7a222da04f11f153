/*
 * Runs one request and reply exchange with the server on a background thread, for one of two flows
 * chosen by who: 0 expects the verified account back, and any other value treats the reply as a
 * code login. run chains stepOne (connect), stepTwo (send msg), stepThree (read a frame into
 * servicePackage) and a step-four parser, stopping at the first failure. The socket, its streams
 * and the parse results live in fields shared by these steps. Listener callbacks fire on that
 * worker thread, not on the caller's.
 */
package com.garmelor.net;

import com.garmelor.tools.AnalyzeDataPacker;
import com.garmelor.tools.AppPackData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.json.JSONArray;
import org.json.JSONException;

public class ForgetPassNet {
	
	/**
	 * Milliseconds, used both as the connect timeout and as the read timeout set in stepOne.
	 */
	private final int TIME_OUT = 10000;
	
	private byte[] msg;
	private ForgetPassNetListener listener;
	private int who = 0;
	private String failture;
	private String originalaccount;
	private String codeStr;
	
	private Socket mSocket;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private AnalyzeDataPacker servicePackage;
	
	public ForgetPassNet(byte[] msg, ForgetPassNetListener listener,int who) {
		this.msg = msg;
		this.listener = listener;
		this.who = who;
	}
	
	/**
	 * Each call starts a new thread that reuses this instance's socket and result fields.
	 */
	public void forgetPass(){
		new Thread(new MyRunnable()).start();
	}
	
	private class MyRunnable implements Runnable{

		public void run() {
			if(!stepOne(ApiClient.SERVICEIP, ApiClient.SERVICEPORT)){
				if(who == 0){
					listener.getCodeFailure("服务器连接失败，请稍后重试");
				}else{
					listener.codeLoginFailure("服务器连接失败，请稍后重试");
				}
			}else if(!stepTwo()){
				ApiClient.disconnect(mSocket, mOutputStream, mInputStream);
				if(who == 0){
					listener.getCodeFailure("服务器连接失败，请稍后重试");
				}else{
					listener.codeLoginFailure("服务器连接失败，请稍后重试");
				}
			}else if(!stepThree()){
				ApiClient.disconnect(mSocket, mOutputStream, mInputStream);
				if(who == 0){
					listener.getCodeFailure("服务器连接失败，请稍后重试");
				}else{
					listener.codeLoginFailure("服务器连接失败，请稍后重试");
				}
			}else{
				// The whole reply is already in servicePackage, so the socket is closed before
				// parsing.
				ApiClient.disconnect(mSocket, mOutputStream, mInputStream);
				int back = 0;
				if(who == 0){
					back = stepFourGetRealAccount();
				}else{
					back = stepFourCodelogin();
				}
				// Step four returns 0 for an I/O or JSON error, 1 for a zero server code, and 2
				// when the server reported a failure, with its reason in failture.
				switch (back) {
				case 0:
					if(who == 0){
						listener.getCodeFailure("服务器连接失败，请稍后重试");
					}else{
						listener.codeLoginFailure("服务器连接失败，请稍后重试");
					}
					break;
				case 1:
					if(who == 0){
						listener.getCodeSuccess(originalaccount);
					}else{
						listener.codeLoginSuccess(codeStr);
					}
					break;
				case 2:
					if(who == 0){
						listener.getCodeFailure(failture);
					}else{
						listener.codeLoginFailure(failture);
					}
					break;
				}
			}
		}
		
	}
	
	/*
	 * 连接服务器
	 */
	private boolean stepOne(String host, int port) {
		boolean connect = true;
		
		SocketAddress socAddr = new InetSocketAddress(host, port);
		mSocket = new Socket();
		
		try {
			mSocket.connect(socAddr, TIME_OUT);
			mOutputStream = mSocket.getOutputStream();
			mInputStream = mSocket.getInputStream();
			// With this set, a stalled read in stepThree throws after 10 seconds and is reported
			// as a failed step.
			mSocket.setSoTimeout(TIME_OUT);
		} catch (IOException e) {
			e.printStackTrace();
			connect = false;
		}
		return connect;
	}
	
	/*
	 * 发送数据
	 */
	private boolean stepTwo() {
		boolean setdata = true;
		try {
			mOutputStream.write(msg);
			mOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			setdata = false;
		}
		return setdata;
	}

	/*
	 * 获取数据
	 */
	private boolean stepThree() {
		boolean recdata = true;
		try {
			servicePackage = ApiClient.readData(mInputStream);
			if(servicePackage != null){
				recdata = true;
			}else{
				recdata = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			recdata = false;
		}
		return recdata;
	}
	
	/*
	 * 解析数据
	 */
	private int stepFourGetRealAccount() {
		int codemeanning = 0;
		try {
			String datastr = AppPackData.unpackMsgdatastep(servicePackage.getdata());
			JSONArray jsonarray = new JSONArray(datastr);
			int backcode = AppPackData.unpackCode(jsonarray);
			if( backcode == 0){
				//验证码校验成功
				originalaccount = jsonarray.getString(1);
				codemeanning = 1;
			}else{
				//验证码校验失败
				failture = AppPackData.unpackfailreason(jsonarray);
				codemeanning = 2;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return codemeanning;
	}
	
	/*
	 * 解析数据
	 */
	private int stepFourCodelogin() {
		int codemeanning = 0;
		try {
			String datastr = AppPackData.unpackMsgdatastep(servicePackage.getdata());
			// Stored before parsing, so codeStr holds the decoded text even when the JSON parse
			// then fails and 0 is returned.
			codeStr = datastr;
			JSONArray jsonarray = new JSONArray(datastr);
			int backcode = AppPackData.unpackCode(jsonarray);
			if( backcode == 0){
				//校验成功
				codemeanning = 1;
			}else{
				//校验失败
				failture = AppPackData.unpackfailreason(jsonarray);
				codemeanning = 2;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return codemeanning;
	}

}
