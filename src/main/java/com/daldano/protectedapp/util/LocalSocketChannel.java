/*
 * Keeps a background thread connected to a named local socket. The thread sends an "ok\n"
 * handshake, then appends each received chunk to a bounded buffer and signals any waiting caller.
 * A caller writes a command with sendOrderAndWaitResp, which blocks until bytes arrive or the
 * timeout passes, then reads the latest line with getLastResp, which also empties the buffer.
 * start launches the thread only while stopped, and stop closes the socket and joins the thread
 * for up to five seconds. After a lost connection the thread reconnects and runs the callback.
 */
package com.daldano.protectedapp.util;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class LocalSocketChannel implements Runnable {
	/**
	 * Static, so every channel instance shares this lock and the conditions made from it; it
	 * guards sb between the reader thread and callers.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	private ByteArrayOutputStream sb = new ByteArrayOutputStream();
	/**
	 * True means no reader thread should run; it starts true so that the first start() launches
	 * one.
	 */
	private volatile boolean stop = true;
	private LocalSocket orderSocket = null;
	private LocalSocketAddress orderSocketAddr = null;
	private Runnable callback = null;
	private Thread ChannelThread = null;
	private Condition waitRespCondition = lock.newCondition();

	LocalSocketChannel(String orderpath, Runnable r) {
		orderSocketAddr = new LocalSocketAddress(orderpath);
		this.callback = r;
	}

	public void setCallback(Runnable callback) {
		this.callback = callback;
	}

	public boolean getStopStatus() {
		return stop;
	}

	public void stop() {
		stop = true;
		try {
			orderSocket.close();
			if (ChannelThread != null) {
				ChannelThread.join(5000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		orderSocket = null;
	}

	public void start() {
		if (stop) {
			stop = false;
			ChannelThread = new Thread(this);
			ChannelThread.start();
		}
	}

	/**
	 * Returns -1 when not connected or stopped, -2 if the write fails, -3 if nothing arrives
	 * within timeout milliseconds, else 0; await releases the lock so the reader can append and
	 * signal, and any chunk wakes it, not only a full line.
	 */
	public int sendOrderAndWaitResp(byte[] order, int byteOffset, int byteCount,
			int timeout) {
		if (orderSocket == null || stop) {
			return -1;
		}
		try {
			lock.lock();
			OutputStream os = orderSocket.getOutputStream();
			os.write(order, byteOffset, byteCount);
			os.flush();
			if (!waitRespCondition.await(timeout, TimeUnit.MILLISECONDS)) {
				return -3;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return -2;
		} finally {
			lock.unlock();
		}
		return 0;
	}

	/**
	 * Returns the last newline-terminated line with its newline: for "a\nok,2\n" the first scan
	 * stops at index 6 and the second stops at 1 and steps to 2, giving "ok,2\n"; with no newline
	 * the result is empty, and the buffer is cleared in both cases.
	 */
	public String getLastResp() {
		String ret = "";
		if (sb.size() > 0) {
			try {
				lock.lock();
				byte b[] = sb.toByteArray();
				int i = b.length - 1;
				for (; i >= 0; --i) {
					if (b[i] == '\n') {
						break;
					}
				}

				int j = i - 1;
				for (; j >= 0; j--) {
					if (b[j] == '\n') {
						j++;
						break;
					}
				}

				if (j < 0) {
					j = 0;
				}

				if (i >= j) {
					ret = new String(b, j, i - j + 1);
				}

				sb.reset();
			} finally {
				lock.unlock();
			}

		}
		return ret;
	}

	public void run() {
		final byte[] rbbuff = new byte[512];

		while (!stop) {
			// 连接服务器
			try {
				orderSocket = new LocalSocket();
				orderSocket.connect(this.orderSocketAddr);
				OutputStream os = orderSocket.getOutputStream();
				os.write("ok\n".getBytes());
				os.flush();
				InputStream is = orderSocket.getInputStream();
				int ret = is.read(rbbuff);
				// The handshake must get a reply before the read loop starts; any failure closes
				// the socket and retries after 300 ms.
				if (ret <= 0) {
					throw new IOException("recv error when test heartbeat!");
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				try {
					orderSocket.close();
				} catch (Throwable e) {
				}
				orderSocket = null;
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			InputStream is = null;
			int rcvbytes = -1;
			try {
				is = orderSocket.getInputStream();
				while (!stop) {
					rcvbytes = is.read(rbbuff);
					if (rcvbytes > 0) {
						try {
							lock.lock();
							// Once more than 10240 bytes are held, the buffer is cleared before
							// appending, so unread replies stay bounded.
							if (sb.size() > 10240) {
								sb.reset();
							}
							sb.write(rbbuff, 0, rcvbytes);
							waitRespCondition.signal();
						} finally {
							lock.unlock();
						}
					} else {
						if (!stop) {
							throw new IOException("recv error!");
						} else {
							return;
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();

				if (orderSocket != null) {
					try {
						orderSocket.close();
					} catch (Throwable e2) {

					}
					orderSocket = null;
				}

				if (callback != null && !stop) {
					try {
						callback.run();
					} catch (Throwable ex) {

					}
				}

				continue;
			}
		}
	}

}
