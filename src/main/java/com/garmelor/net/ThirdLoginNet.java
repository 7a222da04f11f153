/*
 * Performs one login request over a raw TCP connection on a worker thread and reports the outcome
 * to a listener. The worker runs stepOne to stepFour in sequence: connect with a timeout, write
 * the preset message bytes, read one reply frame into servicePackage, then decode its JSON array.
 * The steps pass data to each other only through instance fields (socket, streams, servicePackage,
 * sinaQqStr, failture), so they must run in this order, and one instance should not run two logins
 * at once. Every path closes the connection except a failed connect, and at most one listener
 * callback is made.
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

public class ThirdLoginNet {
	private Socket mSocket;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private AnalyzeDataPacker servicePackage;
	private String failture = null;
	private String sinaQqStr = null;
	private ThirdLoginNetListener listener;
	private byte[] msg = null;

	public ThirdLoginNet(byte[] msg, ThirdLoginNetListener listener) {
		this.msg = msg;
		this.listener = listener;
	}

	public void thirdLogin() {
		ThirdLogin thirdlogin = new ThirdLogin();
		// Each call starts a new thread, so the listener callbacks run on that thread rather than
		// on the caller's.
		new Thread(thirdlogin).start();
	}

	private class ThirdLogin implements Runnable {

		@Override
		public void run() {
			// A later step runs only if the earlier one succeeded; a failed connect skips
			// disconnect because the streams may not exist yet.
			if (!stepOne("cloud.service.example", 8002))
				listener.thirdLoginFial("服务器连接失败，请稍后重试");
			else if (!stepTwo()) {
				ApiClient.disconnect(ThirdLoginNet.this.mSocket,
						ThirdLoginNet.this.mOutputStream,
						ThirdLoginNet.this.mInputStream);
				listener.thirdLoginFial("服务器连接失败，请稍后重试");
			}
			else if (!stepThree()) {
				ApiClient.disconnect(ThirdLoginNet.this.mSocket,
						ThirdLoginNet.this.mOutputStream,
						ThirdLoginNet.this.mInputStream);
				listener.thirdLoginFial("服务器连接失败，请稍后重试");
			}
			else {
				// Closed before parsing because stepFour works only on the reply already held in
				// servicePackage.
				ApiClient.disconnect(ThirdLoginNet.this.mSocket,
						ThirdLoginNet.this.mOutputStream,
						ThirdLoginNet.this.mInputStream);
				// 0: 解析失败, 1: 登录成功, 2: 服务器返回失败原因
				int backcode = stepFour();
				switch (backcode) {
				case 1:
					listener.thirdLoginSuc(sinaQqStr);
					break;
				case 0:
					listener.thirdLoginFial("第三方登录失败，请稍后重试");
					break;
				case 2:
					listener.thirdLoginFial(failture);
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Milliseconds, used both as the connect timeout and as the socket read timeout, so each
	 * blocking wait lasts at most 10 seconds.
	 */
	private int timeOut = 10000;

	/**
	 * 与服务器建立连接
	 * 
	 * @return 标志有没有连接成功
	 */
	private boolean stepOne(String Host, int port) {
		// 查找服务器
		boolean connect = false;
		SocketAddress mEndpoint = new InetSocketAddress(Host, port);
		mSocket = new Socket();
		try {
			mSocket.connect(mEndpoint, timeOut);
			mOutputStream = mSocket.getOutputStream();
			mInputStream = mSocket.getInputStream();
			mSocket.setSoTimeout(timeOut);
			connect = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return connect;
	}

	/**
	 * 给服务器发送消息
	 * 
	 * @return 标志有没有发送成功
	 */
	private boolean stepTwo() {
		// 发送请求服务器
		boolean sendok = false;
		try {
			mOutputStream.write(msg);
			mOutputStream.flush();
			sendok = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sendok;
	}

	/**
	 * 读取服务器返回的消息
	 * 
	 * @return 标志有没有读取成功
	 */
	private boolean stepThree() {
		// 处理服务器返回的消息
		boolean finishread = false;
		try {
			servicePackage = ApiClient.readData(mInputStream);
			if (servicePackage != null) {
				finishread = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return finishread;
	}

	/**
	 * 解析返回的消息
	 * 
	 * @return 0 解析失败, 1 登录成功, 2 登录失败并带有原因
	 */
	private int stepFour() {
		int backcode = 0;
		String receive;
		try {
			receive = AppPackData.unpackMsgdatastep(servicePackage
					.getdata());
			sinaQqStr = receive;
			JSONArray jsonArray = new JSONArray(receive);

			int code = AppPackData.unpackCode(jsonArray);
			// Element 0 is the result code: [0, ...] gives 1 and success, while [3, "reason"]
			// gives 2 with failture set to "reason".
			if (code == 0) {
				backcode = 1;
			} else {
				failture = AppPackData.unpackfailreason(jsonArray);
				backcode = 2;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// An IOException or JSONException leaves backcode at 0, which run reports as a generic
		// failure.
		return backcode;
	}
}
