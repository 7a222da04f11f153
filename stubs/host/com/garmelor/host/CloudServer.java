// Stands in for the cloud server that holds accounts and commands gateways: an in-memory server on
// 127.0.0.1:8002, started once per JVM (CloudServer.get()). Frames as AppPackData builds them: 0xfa,
// little-endian int length, msgpack (reqid, direction, type, raw payload), 0xff. A reply carries the
// request's reqid and type with direction HRESPONDY; pushes carry HREQUESTY. Element 0 of every reply
// is a JSON int; failures are [code,"reason"]. Connections need no login (ApiClient, ThirdLoginNet,
// ForgetPassNet and RegisterUserNet talk to it directly); the relay's connection logs in with 0x61.
//
// Handlers of one area live in their own file stubs/host/com/garmelor/host/Cloud<Area>.java with
//     public static void register() { CloudServer.on(OperationType.FEEDBACK, (s, body) -> ...); ... }
// CloudServer calls the register() of every Cloud<Area> class beside it when it starts (see areas()),
// and its public static void clear(), if it has one, whenever the server's state is cleared.
// A handler gets the session (s.account / s.gateway, null when not logged in) and the request body,
// parsed: an org.json JSONArray for array payloads, a JSONObject for map payloads. It returns the reply
// text (e.g. "[0]", err(2, "...")) or null for no reply. Handlers run one at a time (locked on the
// server), so they may read and change the state below freely.
package com.garmelor.host;

import com.garmelor.net.OperationType;
import com.garmelor.net.RequestDirection;
import com.garmelor.tools.InnerPacker;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CloudServer {
	public interface Handler {
		String handle(Session s, Object body) throws Exception;
	}

	public static class Account {
		public String id, phone, password, email = "", mobile = "", qq = "", qqOpenid, sinaUid;
	}

	public static class Terminal {
		public String serial, name = "";
		public int type, online = 1, alert;
	}

	public static class Device {
		public String serial, code, name = "", urgentphone = "", wuye1 = "", wuye2 = "";
		public String province = "", city = "", area = "", address = "", version = "1.0", latest = "1.0";
		public int provincecode, citycode, areacode, online = 1, mode = 4;
		public Account owner;
		public final List<Terminal> terminals = new ArrayList<Terminal>();
		/** scene 1..3 -> terminal serial -> flag (1 = the terminal guards in that scene) */
		public final Map<Integer, Map<String, Integer>> scenes = new HashMap<Integer, Map<String, Integer>>();

		public Terminal terminal(String sn) {
			for (Terminal t : terminals) {
				if (t.serial.equals(sn)) {
					return t;
				}
			}
			return null;
		}
	}

	public static class Event {
		public int id, type;
		public String time, gateway, terminal, text;
		public boolean read;
	}

	public class Session {
		public Account account;
		public Device gateway;
		final Socket sock;

		Session(Socket sock) {
			this.sock = sock;
		}

		/** Sends a push (direction HREQUESTY) of this type with this JSON text. */
		public void push(int type, String json) {
			send(0, RequestDirection.HREQUESTY, type, json);
		}

		void send(long reqid, int dir, int type, String json) {
			try {
				byte[] inner = new InnerPacker(reqid, dir, type, json.getBytes("UTF-8")).pack();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(0xfa);
				for (int i = 0; i < 4; i++) {
					out.write(inner.length >> (8 * i));
				}
				out.write(inner);
				out.write(0xff);
				OutputStream os = sock.getOutputStream();
				synchronized (this) {
					os.write(out.toByteArray());
					os.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		/** Closes the connection, as the server does when it drops a session. */
		public void close() {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}

	private static CloudServer server;
	private static final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();

	// The state (outside handlers, read or change it locked on the server, or use the methods below).
	/** id (the phone for phone accounts) -> account */
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	public final List<Event> events = new ArrayList<Event>();
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** every open connection, logged in or not */
	public final List<Session> sessions = new ArrayList<Session>();
	private final Map<String, Account> keys = new HashMap<String, Account>();
	private final Random random = new Random();
	private int lastEventId;

	public static synchronized CloudServer get() {
		if (server == null) {
			server = new CloudServer();
			server.begin();
		}
		return server;
	}

	public static void on(int type, Handler h) {
		handlers.put(type, h);
	}

	public static String err(int code, String reason) {
		return new JSONArray().put(code).put(reason).toString();
	}

	/** Forgets all state and drops every connection (a test starts from an empty server). */
	public synchronized void clear() {
		for (Session s : new ArrayList<Session>(sessions)) {
			s.close();
		}
		sessions.clear();
		accounts.clear();
		devices.clear();
		events.clear();
		smsCodes.clear();
		keys.clear();
		for (Class<?> c : areas) {
			try {
				c.getMethod("clear").invoke(null);
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public synchronized Account createAccount(String phone, String password) {
		Account a = new Account();
		a.id = phone;
		a.phone = phone;
		a.mobile = phone;
		a.password = password;
		accounts.put(a.id, a);
		return a;
	}

	public synchronized Account account(String id) {
		return accounts.get(id);
	}

	/** A gateway as it ships: its serial and the gateway code printed on it, online, owned by nobody. */
	public synchronized Device createDevice(String serial, String code) {
		Device d = new Device();
		d.serial = serial;
		d.code = code;
		devices.put(serial, d);
		return d;
	}

	public synchronized Device device(String serial) {
		return devices.get(serial);
	}

	public synchronized void link(Device d, Account a) {
		d.owner = a;
	}

	public synchronized Terminal addTerminal(Device d, String serial, String name, int type) {
		Terminal t = new Terminal();
		t.serial = serial;
		t.name = name;
		t.type = type;
		d.terminals.add(t);
		return t;
	}

	/** The logged-in sessions of this account, or of gateway logins to its devices. */
	public synchronized List<Session> sessionsOf(Account a) {
		List<Session> r = new ArrayList<Session>();
		for (Session s : sessions) {
			if (a != null && (s.account == a || s.gateway != null && s.gateway.owner == a)) {
				r.add(s);
			}
		}
		return r;
	}

	/** The sessions logged in as this gateway (gateway login). */
	public synchronized List<Session> sessionsOf(Device d) {
		List<Session> r = new ArrayList<Session>();
		for (Session s : sessions) {
			if (s.gateway == d) {
				r.add(s);
			}
		}
		return r;
	}

	/** Makes and logs an SMS code for this phone, as the phone would receive it. */
	public synchronized String sendSms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("CloudServer SMS to " + phone + ": " + code);
		return code;
	}

	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The reply to a QQ/Weibo or code login: what the relay logs in with (account id and a one-time key). */
	public synchronized String connReply(Account a) {
		String key = Long.toHexString(random.nextLong());
		keys.put(key, a);
		return new JSONArray().put(0).put(a.id).put(key).toString();
	}

	/** A terminal (or the gateway, terminal null) raises push type 107/113/128/129: an unread event goes
	 * to the log and the push to the owner's sessions. */
	public synchronized Event trigger(Device d, Terminal t, int type) {
		Event e = new Event();
		e.id = ++lastEventId;
		e.type = type;
		e.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		e.gateway = d.serial;
		e.terminal = t == null ? "" : t.serial;
		String who = t == null ? d.name : t.name;
		switch (type) {
		case OperationType.POWERLOWARMING:
			e.text = who + "电量低";
			break;
		case OperationType.ARMINFOTIP:
			e.text = who + "报警";
			if (t != null) {
				t.alert = 1;
			}
			break;
		case OperationType.TERMINALOFFLINEARM:
			e.text = who + "离线";
			if (t != null) {
				t.online = 0;
			}
			break;
		default:
			e.text = who + "离线";
			d.online = 0;
		}
		events.add(e);
		String push = new JSONArray().put(0).put(new JSONObject(eventJson(e))).toString();
		for (Session s : sessionsOf(d.owner)) {
			s.push(type, push);
		}
		return e;
	}

	public synchronized Map<String, Object> eventJson(Event e) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		Device d = devices.get(e.gateway);
		m.put("eventid", e.id);
		m.put("time", e.time);
		m.put("gatewaysn", e.gateway);
		m.put("gatewayname", d == null ? "" : d.name);
		m.put("termsn", e.terminal);
		m.put("eventtype", e.type);
		m.put("desc", e.text);
		m.put("status", e.read ? 1 : 0);
		return m;
	}

	// ---------------------------------------------------------------- the core handlers

	static {
		// 0x61 login: [account, password, "nm"] | [gateway serial, gateway code, "gw"] | [id, key, "ky"]
		on(OperationType.LOGIN, (s, body) -> {
			JSONArray a = (JSONArray) body;
			String id = a.optString(0), pw = a.optString(1), mod = a.optString(2);
			CloudServer c = get();
			if (mod.equals("gw")) {
				Device d = c.devices.get(id);
				if (d == null || !d.code.equals(pw)) {
					return err(2, "安盒序列号或验证码错误");
				}
				s.gateway = d;
				return "[0]";
			}
			Account acc = mod.equals("ky") ? c.keys.remove(pw) : c.accounts.get(id);
			if (acc == null || !acc.id.equals(id) || !mod.equals("ky") && !pw.equals(acc.password)) {
				return err(2, "账号或密码错误");
			}
			s.account = acc;
			return "[0]";
		});
		// 0x7d the account's gateways: [0] or [0,{"gatewayname","gatewaysn","status"},...]
		on(OperationType.QUERYUSERALLGATEWAYS, (s, body) -> {
			if (s.account == null) {
				return err(3, "未登录");
			}
			JSONArray r = new JSONArray().put(0);
			for (Device d : get().devices.values()) {
				if (d.owner == s.account) {
					r.put(new JSONObject().put("gatewayname", d.name).put("gatewaysn", d.serial).put("status", d.online));
				}
			}
			return r.toString();
		});
	}

	private static final List<Class<?>> areas = new ArrayList<Class<?>>();

	/** Calls register() of every Cloud<Area> class in this package (the area handler files). */
	private static void areas() {
		File dir = new File(CloudServer.class.getResource("CloudServer.class").getPath()).getParentFile();
		String[] names = dir.list();
		if (names == null) {
			return;
		}
		for (String n : names) {
			if (n.matches("Cloud[A-Za-z0-9]+\\.class") && !n.equals("CloudServer.class")) {
				try {
					Class<?> c = Class.forName("com.garmelor.host." + n.substring(0, n.length() - 6), true, CloudServer.class.getClassLoader());
					c.getMethod("register").invoke(null);
					areas.add(c);
				} catch (NoSuchMethodException e) {
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	// ---------------------------------------------------------------- connections

	private void begin() {
		areas();
		try {
			final ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8002));
			Thread t = new Thread(() -> {
				while (true) {
					try {
						Socket sock = ss.accept();
						Thread c = new Thread(() -> serve(sock), "cloud-conn");
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						return;
					}
				}
			}, "cloud-accept");
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void serve(Socket sock) {
		Session s = new Session(sock);
		synchronized (this) {
			sessions.add(s);
		}
		try {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			byte[] frame;
			while ((frame = Relay.readFrame(in)) != null) {
				InnerPacker p = InnerPacker.unpack(Relay.body(frame));
				String text = new String(p.getInnerdata(), "UTF-8");
				String reply;
				synchronized (this) {
					Handler h = handlers.get(p.getInnertype());
					if (h == null) {
						System.out.println("CloudServer: no handler for type 0x" + Integer.toHexString(p.getInnertype()) + " " + text);
						continue;
					}
					try {
						reply = h.handle(s, new JSONTokener(text).nextValue());
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}
				if (reply != null) {
					s.send(p.getInnerreqid(), RequestDirection.HRESPONDY, p.getInnertype(), reply);
				}
			}
		} catch (Exception e) {
			if (!sock.isClosed()) {
				e.printStackTrace();
			}
		} finally {
			synchronized (this) {
				sessions.remove(s);
			}
			s.close();
		}
	}
}
