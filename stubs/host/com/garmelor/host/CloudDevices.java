// Stands in for the cloud server's device-management requests (part of CloudServer): delete a gateway
// from the account 0x78, update its info 0x76, add a sensor 0x68, unbind one 0x6a, rename one 0x77.
// Replies are computed from CloudServer's devices, for a gateway of the session's account or the gateway
// the session logged in as (CloudSecurity.mine). Sensors exist before anyone adds them, as they ship:
// the test puts their serial and type in sensors; sensor commands to an offline gateway fail.
package com.garmelor.host;

import com.garmelor.host.CloudServer.Device;
import com.garmelor.host.CloudServer.Session;
import com.garmelor.host.CloudServer.Terminal;
import com.garmelor.net.OperationType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudDevices {
	/** Sensors as they ship: serial -> type (1 remote, 2/5 door, 3 infrared, 4 smoke). */
	public static final Map<String, Integer> sensors = new HashMap<String, Integer>();

	static Device mine(Session s, JSONObject o) {
		return CloudSecurity.mine(s, new JSONArray().put(o.optString("gatewaysn")));
	}

	/** A JSON null (a region part the user did not pick) is stored as empty. */
	static String str(JSONObject o, String key) {
		return o.isNull(key) ? "" : o.optString(key);
	}

	public static void register() {
		// 0x78 [sn] -> [0]: the gateway is no longer linked to an account
		CloudServer.on(OperationType.DELETEGATEWAY, (s, body) -> {
			Device d = CloudSecurity.mine(s, body);
			if (d == null) {
				return CloudServer.err(2, "安盒不存在");
			}
			d.owner = null;
			return "[0]";
		});
		// 0x76 {"gatewaysn","gatewayname","urgentphone","wuye1","wuye2","province","city","area","address"
		// [,"provincecode","citycode","areacode"]} -> [0]
		CloudServer.on(OperationType.UPDATEGATEWAYINFO, (s, body) -> {
			JSONObject o = (JSONObject) body;
			Device d = mine(s, o);
			if (d == null) {
				return CloudServer.err(2, "安盒不存在");
			}
			d.name = str(o, "gatewayname");
			d.urgentphone = str(o, "urgentphone");
			d.wuye1 = str(o, "wuye1");
			d.wuye2 = str(o, "wuye2");
			d.province = str(o, "province");
			d.city = str(o, "city");
			d.area = str(o, "area");
			d.address = str(o, "address");
			if (o.has("provincecode")) {
				d.provincecode = o.optInt("provincecode");
				d.citycode = o.optInt("citycode");
				d.areacode = o.optInt("areacode");
			}
			return "[0]";
		});
		// 0x68 {"gatewaysn","serialno","name"} -> [0] | [1,"..."] already bound | [3,"..."] no such sensor
		CloudServer.on(OperationType.ADDTERMINAL, (s, body) -> {
			JSONObject o = (JSONObject) body;
			Device d = mine(s, o);
			if (d == null) {
				return CloudServer.err(2, "安盒不存在");
			}
			String sn = o.optString("serialno");
			for (Device g : CloudServer.get().devices.values()) {
				if (g.terminal(sn) != null) {
					return CloudServer.err(1, "终端已绑定");
				}
			}
			if (!sensors.containsKey(sn)) {
				return CloudServer.err(3, "终端序列号无效");
			}
			if (d.online == 0) {
				return CloudServer.err(-12, "安盒不在线");
			}
			CloudServer.get().addTerminal(d, sn, o.optString("name"), sensors.get(sn));
			return "[0]";
		});
		// 0x6a [sn,termsn] -> [0]: the sensor leaves the gateway (and its scene flags)
		CloudServer.on(OperationType.CANCLETERMINALBIND, (s, body) -> {
			Device d = CloudSecurity.mine(s, body);
			if (d == null) {
				return CloudServer.err(2, "安盒不存在");
			}
			Terminal t = d.terminal(((JSONArray) body).optString(1));
			if (t == null) {
				return CloudServer.err(4, "终端不存在");
			}
			if (d.online == 0) {
				return CloudServer.err(-12, "安盒不在线");
			}
			d.terminals.remove(t);
			for (Map<String, Integer> m : d.scenes.values()) {
				m.remove(t.serial);
			}
			return "[0]";
		});
		// 0x77 {"gatewaysn","termsn","termtype","termname"} -> [0]
		CloudServer.on(OperationType.UPDATETERMINALINFO, (s, body) -> {
			JSONObject o = (JSONObject) body;
			Device d = mine(s, o);
			if (d == null) {
				return CloudServer.err(2, "安盒不存在");
			}
			Terminal t = d.terminal(o.optString("termsn"));
			if (t == null) {
				return CloudServer.err(4, "终端不存在");
			}
			t.name = o.optString("termname");
			return "[0]";
		});
	}
}
