// Stands in for the protected process of the native library ProtectedApp: it listens on the order and
// communication UNIX sockets (where ShadowLocalSocket puts those names), logs in to the cloud server
// with the 0x61 frame that ToSendData.msgusrlogin builds, answers orders (ok / status / lasterr / stop)
// and relays frames both ways between the communication socket and the server.
// Status: 0 failed or stopped, 1 connecting, 2 logging in, 3 logged in. Lasterr: 0 none, 1 cannot
// reach the server, 2 wrong account or password (or gateway code), 3 other.
package com.garmelor.host;

import com.garmelor.host.shadows.ShadowLocalSocket;
import com.garmelor.tools.InnerPacker;
import com.garmelor.tools.ToSendData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Relay {
	public static final String ORDER = "com.xd-ship.android.app.protect.order_localsocket";
	public static final String COMM = "com.xd-ship.android.app.protect.communication_localsocket";
	private static Relay relay;

	private volatile int status, lasterr;
	private Link link;
	private final List<SocketChannel> orders = new ArrayList<SocketChannel>();
	private final List<SocketChannel> comms = new ArrayList<SocketChannel>();

	public static synchronized Relay get() {
		if (relay == null) {
			relay = new Relay();
			relay.listen(ORDER, true);
			relay.listen(COMM, false);
		}
		return relay;
	}

	public int status() {
		return status;
	}

	public int lasterr() {
		return lasterr;
	}

	/** Starts a login as the native start does; a new start replaces the old session. */
	public synchronized void start(String host, int port, String account, String password, String mod) {
		end();
		status = 1;
		lasterr = 0;
		link = new Link(host, port, account, password, mod);
		new Thread(link, "relay-link").start();
	}

	/** The connection string is a login reply [0, account, one-time key] from the cloud server. */
	public void start(String constr) {
		String account = null, key = null;
		try {
			JSONArray a = new JSONArray(constr);
			account = a.getString(1);
			key = a.getString(2);
		} catch (Exception e) {
		}
		start("cloud.example", 8002, account, key, "ky");
	}

	/** Logs out: ends the session and closes the order connections. */
	public synchronized void stop() {
		end();
		status = 0;
		closeAll(orders);
	}

	/** For tests: a fresh process, with no session and no connections from an earlier test. */
	public synchronized void reset() {
		stop();
		lasterr = 0;
		closeAll(comms);
	}

	private void end() {
		Link l = link;
		link = null;
		if (l != null) {
			l.close();
		}
	}

	private void closeAll(List<SocketChannel> list) {
		List<SocketChannel> all;
		synchronized (list) {
			all = new ArrayList<SocketChannel>(list);
			list.clear();
		}
		for (SocketChannel c : all) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	private synchronized void dropped(Link l, int err) {
		if (link != l) {
			return;
		}
		link = null;
		boolean wasIn = status == 3;
		status = 0;
		lasterr = err;
		if (wasIn) {
			// the server link dropped: closing the order connection makes the app log in again
			closeAll(orders);
		}
	}

	private void listen(String name, final boolean order) {
		try {
			Path p = ShadowLocalSocket.pathOf(name);
			Files.deleteIfExists(p);
			final ServerSocketChannel srv = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
			srv.bind(UnixDomainSocketAddress.of(p));
			p.toFile().deleteOnExit();
			Thread t = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							final SocketChannel c = srv.accept();
							List<SocketChannel> list = order ? orders : comms;
							synchronized (list) {
								list.add(c);
							}
							Thread r = new Thread(new Runnable() {
								public void run() {
									if (order) {
										serveOrders(c);
									} else {
										serveComm(c);
									}
								}
							}, order ? "relay-order" : "relay-comm");
							r.setDaemon(true);
							r.start();
						} catch (IOException e) {
							return;
						}
					}
				}
			}, "relay-listen");
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void serveOrders(SocketChannel c) {
		try {
			InputStream in = Channels.newInputStream(c);
			StringBuilder line = new StringBuilder();
			int b;
			while ((b = in.read()) != -1) {
				if (b != '\n') {
					line.append((char) b);
					continue;
				}
				String order = line.toString().trim();
				line.setLength(0);
				String reply;
				if (order.equals("status")) {
					reply = "ok," + status + "\n";
				} else if (order.equals("lasterr")) {
					reply = "ok," + lasterr + "\n";
				} else {
					reply = order.equals("ok") || order.equals("stop") ? "ok\n" : "err\n";
				}
				c.write(ByteBuffer.wrap(reply.getBytes()));
				if (order.equals("stop")) {
					stop();
					return;
				}
			}
		} catch (IOException e) {
		} finally {
			synchronized (orders) {
				orders.remove(c);
			}
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/** App to server: bytes from a communication connection go to the logged-in session. */
	private void serveComm(SocketChannel c) {
		try {
			InputStream in = Channels.newInputStream(c);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				Link l = link;
				if (l != null && status == 3) {
					l.send(buf, n);
				}
			}
		} catch (IOException e) {
		} finally {
			synchronized (comms) {
				comms.remove(c);
			}
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/** Server to app: a whole frame goes to the newest communication connection. */
	private void toApp(byte[] frame) {
		while (true) {
			SocketChannel c;
			synchronized (comms) {
				if (comms.isEmpty()) {
					return;
				}
				c = comms.get(comms.size() - 1);
			}
			try {
				ByteBuffer bb = ByteBuffer.wrap(frame);
				while (bb.hasRemaining()) {
					c.write(bb);
				}
				return;
			} catch (IOException e) {
				synchronized (comms) {
					comms.remove(c);
				}
			}
		}
	}

	static byte[] readFrame(DataInputStream in) throws IOException {
		int first = in.read();
		if (first == -1) {
			return null;
		}
		byte[] len = new byte[4];
		in.readFully(len);
		int n = (len[3] & 0xff) << 24 | (len[2] & 0xff) << 16 | (len[1] & 0xff) << 8 | (len[0] & 0xff);
		byte[] body = new byte[n];
		in.readFully(body);
		in.read();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(first);
		out.write(len);
		out.write(body);
		out.write(0xff);
		return out.toByteArray();
	}

	static byte[] body(byte[] frame) {
		byte[] b = new byte[frame.length - 6];
		System.arraycopy(frame, 5, b, 0, b.length);
		return b;
	}

	private class Link implements Runnable {
		final String host, account, password, mod;
		final int port;
		volatile Socket sock;
		volatile boolean closed;

		Link(String host, int port, String account, String password, String mod) {
			this.host = host;
			this.port = port;
			this.account = account;
			this.password = password;
			this.mod = mod;
		}

		public void run() {
			DataInputStream in;
			try {
				Socket s = new Socket();
				sock = s;
				if (closed) {
					s.close();
					return;
				}
				s.connect(new InetSocketAddress(host, port), 5000);
				in = new DataInputStream(s.getInputStream());
			} catch (IOException e) {
				System.out.println("Relay: cannot reach " + host + ":" + port + ": " + e);
				dropped(this, 1);
				return;
			}
			byte[] frame;
			try {
				synchronized (Relay.this) {
					if (link != this) {
						return;
					}
					status = 2;
				}
				send(ToSendData.msgusrlogin(account, password, mod), -1);
				frame = readFrame(in);
				if (frame == null) {
					dropped(this, 1);
					return;
				}
				JSONArray reply = new JSONArray(new String(InnerPacker.unpack(body(frame)).getInnerdata(), "UTF-8"));
				int code = reply.getInt(0);
				synchronized (Relay.this) {
					if (link != this) {
						return;
					}
					if (code == 0) {
						status = 3;
					}
				}
				if (code != 0) {
					dropped(this, code >= 1 && code <= 3 ? code : 3);
					close();
					return;
				}
				while ((frame = readFrame(in)) != null) {
					toApp(frame);
				}
				dropped(this, 1);
			} catch (Exception e) {
				if (!closed) {
					e.printStackTrace();
				}
				dropped(this, closed ? 0 : 1);
			}
		}

		void send(byte[] b, int n) {
			try {
				OutputStream out = sock.getOutputStream();
				synchronized (this) {
					out.write(b, 0, n < 0 ? b.length : n);
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			closed = true;
			try {
				if (sock != null) {
					sock.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
