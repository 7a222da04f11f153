/*
 * Controls a process started by native code, using two local sockets. Raw data goes through send
 * and recv on a communication socket that opens on first use and reopens once after an I/O error.
 * Text commands go through the shared order channel: each writes a newline-terminated word, waits
 * for the reader thread's signal, and parses the last reply line, where "ok,<n>" gives n. Starting
 * a monitor runs the native launcher first and then the order thread.
 */
package com.daldano.protectedapp.util;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class ProtectedAppControler {
	static String COMMUNICATION_PATH = "com.xd-ship.android.app.protect.communication_localsocket";
	static String ORDER_PATH = "com.xd-ship.android.app.protect.order_localsocket";
	LocalSocket commSocket = null;
	LocalSocket orderSocket = null;
	/**
	 * Static, so every controller shares one order channel, and the latest setRestartProcCallback
	 * call replaces the callback for all of them.
	 */
	static LocalSocketChannel lsocketch = new LocalSocketChannel(ORDER_PATH,
			null);

	static {
		System.loadLibrary("ProtectedApp");
	}

	/**
	 * Closes any previous socket before opening a new one; returns -1 if connect fails, while
	 * buffer-size errors are only logged and still give 0.
	 */
	private int connectComm() {
		if (commSocket != null) {
			try {
				commSocket.close();
			} catch (IOException ex) {
			}
		}

		commSocket = new LocalSocket();
		LocalSocketAddress commSocketAddr = new LocalSocketAddress(
				COMMUNICATION_PATH);
		try {
			commSocket.connect(commSocketAddr);
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}

		try {
			commSocket.setReceiveBufferSize(100 * 1024);
			commSocket.setSendBufferSize(10 * 1024);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	public void setRestartProcCallback(Runnable rb) {
		lsocketch.setCallback(rb);
	}

	public void startMonitorProcess(String svraddr, int svrport,
			String account, String password, String mod, int lident,
			String protectedappname) {
		startProctectedProcess(svraddr, svrport, account, password, mod,
				lident, protectedappname);
		lsocketch.start();
	}

	public void startMonitorProcess(String constr, int lident,
			String protectedappname) {
		startProctectedProcessByConnStr(constr, lident, protectedappname);
		lsocketch.start();
	}

	public void startOrderThread() {
		lsocketch.start();
	}

	/**
	 * Returns 0 once the bytes are written and flushed; a failed write reconnects and retries
	 * once, and a failed retry or flush gives -1.
	 */
	public int send(byte[] data, int start, int len) {
		int r = 0;

		synchronized (this) {
			if (commSocket == null) {
				r = connectComm();
				if (r != 0) {
					return r;
				}
			}
		}

		OutputStream os;
		try {
			os = commSocket.getOutputStream();
			os.write(data, start, len);
		} catch (IOException ex) {
			synchronized (this) {
				r = connectComm();
				if (r != 0) {
					return r;
				}
			}
			try {
				os = commSocket.getOutputStream();
				os.write(data, start, len);
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}

		try {
			os.flush();
			r = 0;
		} catch (IOException e) {
			e.printStackTrace();
			r = -1;
		}

		return r;
	}

	/**
	 * Returns the byte count read, 0 on timeout, -1 at end of stream as InputStream.read reports,
	 * or a reconnect failure code; an I/O error reconnects and reads once more.
	 */
	public int recv(byte[] data, int byteoffset, int len, int timeout) {
		int r = 0;
		if (commSocket == null) {
			synchronized (this) {
				r = connectComm();
				if (r != 0) {
					return r;
				}
			}
		}

		try {
			commSocket.setSoTimeout(timeout);
			InputStream is = commSocket.getInputStream();
			r = is.read(data, byteoffset, len);
		} catch (SocketTimeoutException e) {
			r = 0;
		} catch (IOException ex) {
			synchronized (this) {
				r = connectComm();
				if (r != 0) {
					return r;
				}
			}

			try {
				commSocket.setSoTimeout(timeout);
				InputStream is = commSocket.getInputStream();
				r = is.read(data, byteoffset, len);
			} catch (SocketTimeoutException e) {
				r = 0;
			} catch (IOException e) {
				r = -1;
				e.printStackTrace();

			}

		}
		return r;
	}

	/**
	 * Returns the number after "ok,", so "ok,3\n" gives 3 after trim; any other reply gives -4,
	 * and a channel failure passes its negative code through.
	 */
	public synchronized int getProcessStatus() {
		int r;
		byte[] sdata = "status\n".getBytes();
		r = lsocketch.sendOrderAndWaitResp(sdata, 0, sdata.length, 500);
		if (r == 0) {
			String ret = lsocketch.getLastResp();
			if (ret.startsWith("ok,")) {
				r = Integer.parseInt(ret.substring(3).trim());
			} else {
				r = -4;
			}
		}
		return r;
	}

	public synchronized int getLastErr() {
		int r;
		byte[] sdata = "lasterr\n".getBytes();
		r = lsocketch.sendOrderAndWaitResp(sdata, 0, sdata.length, 500);
		if (r == 0) {
			String ret = lsocketch.getLastResp();
			if (ret.startsWith("ok,")) {
				r = Integer.parseInt(ret.substring(3).trim());
			} else {
				r = -4;
			}
		}
		return r;
	}

	/**
	 * The channel is stopped even when the reply times out, so later orders return -1 until
	 * startOrderThread runs again.
	 */
	public synchronized int stopProcess() {
		int r;
		byte[] sdata = "stop\n".getBytes();
		r = lsocketch.sendOrderAndWaitResp(sdata, 0, sdata.length, 300);
		lsocketch.stop();
		return r;
	}

	/**
	 * Any reply starting with "ok" counts as alive and gives 0; another reply gives -1.
	 */
	public synchronized int heartBeat() {
		int r = 0;
		byte[] sdata = "ok\n".getBytes();
		r = lsocketch.sendOrderAndWaitResp(sdata, 0, sdata.length, 500);
		if (r == 0) {
			if (lsocketch.getLastResp().startsWith("ok")) {
				r = 0;
			} else {
				r = -1;
			}
		}
		return r;
	}

	// ///////////native method///////////////////////////////
	private native void startProctectedProcess(String svraddr, int svrport,
			String account, String password, String mod, int lident,
			String protectedappname);

	private native void startProctectedProcessByConnStr(String constr,
			int lident, String protectedappname);

}
