// Stands in for the cloud server's security requests (part of CloudServer): gateway detail 0x6e, scenes
// 0x87 and their terminal flags 0x84, arm 0x6c, disarm 0x6d, firmware versions 0x90/0x91 and upgrade
// 0x92. Replies are computed from CloudServer's devices, for a gateway of the session's account or the
// gateway the session logged in as; commands to an offline gateway fail.
package com.garmelor.host;

import com.garmelor.host.CloudServer.Device;
import com.garmelor.host.CloudServer.Session;
import com.garmelor.host.CloudServer.Terminal;
import com.garmelor.net.OperationType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSecurity {

	/** The gateway named by element 0 of the request, if the session may use it. */
	static Device mine(Session s, Object body) {
		Device d = CloudServer.get().device(((JSONArray) body).optString(0));
		return d != null && (s.account != null && d.owner == s.account || s.gateway == d) ? d : null;
	}

	/** 1 if the terminal guards in that scene: as last set by 0x84, else the gateway's default
	 * (scene 1 all; 2 all but infrared; 3 smoke and remote only). */
	public static int flag(Device d, int scene, Terminal t) {
		Map<String, Integer> m = d.scenes.get(scene);
		if (m != null && m.containsKey(t.serial)) {
			return m.get(t.serial);
		}
		if (t.type == 3) {
			return scene == 1 ? 1 : 0;
		}
		return (t.type == 2 || t.type == 5) && scene == 3 ? 0 : 1;
	}

	public static void register() {
		// 0x6e [sn] -> [0,{"gatewayname","gatewaysn","status","urgentphone","wuye1","wuye2","province",
		// "city","area","address","terminals":[{"name","serialno","type","status","alertstatus"},...]}]
		CloudServer.on(OperationType.QUERYGATEWAYINFO, (s, body) -> {
			Device d = mine(s, body);
			if (d == null) {
				return CloudServer.err(1, "安盒不存在");
			}
			JSONArray ts = new JSONArray();
			for (Terminal t : d.terminals) {
				ts.put(new JSONObject().put("name", t.name).put("serialno", t.serial).put("type", t.type)
						.put("status", t.online).put("alertstatus", t.alert));
			}
			return new JSONArray().put(0).put(new JSONObject().put("gatewayname", d.name).put("gatewaysn", d.serial)
					.put("status", d.online).put("urgentphone", d.urgentphone).put("wuye1", d.wuye1).put("wuye2", d.wuye2)
					.put("province", d.province).put("city", d.city).put("area", d.area).put("address", d.address)
					.put("terminals", ts)).toString();
		});
		// 0x87 [sn] or [sn,which] -> [0,{"scene":1..4,"iscurrent","terminals":[{"termsn","termname",
		// "termtype","saftystatus"},...]},...]; scene 4 (disarm) has no terminals
		CloudServer.on(OperationType.QUERYSCENES, (s, body) -> {
			Device d = mine(s, body);
			if (d == null) {
				return CloudServer.err(1, "安盒不存在");
			}
			JSONArray r = new JSONArray().put(0);
			for (int scene = 1; scene <= 4; scene++) {
				JSONArray ts = new JSONArray();
				for (Terminal t : d.terminals) {
					if (scene < 4) {
						ts.put(new JSONObject().put("termsn", t.serial).put("termname", t.name).put("termtype", t.type)
								.put("saftystatus", flag(d, scene, t)));
					}
				}
				r.put(new JSONObject().put("scene", scene).put("iscurrent", d.mode == scene ? 1 : 0).put("terminals", ts));
			}
			return r.toString();
		});
		// 0x84 [sn,scene,[termsn,0|1],...] -> [0]
		CloudServer.on(OperationType.SETSENCEMODE, (s, body) -> {
			Device d = mine(s, body);
			if (d == null) {
				return CloudServer.err(1, "安盒不存在");
			}
			if (d.online == 0) {
				return CloudServer.err(-12, "安盒不在线");
			}
			JSONArray a = (JSONArray) body;
			Map<String, Integer> m = d.scenes.get(a.optInt(1));
			if (m == null) {
				m = new HashMap<String, Integer>();
				d.scenes.put(a.optInt(1), m);
			}
			for (int i = 2; i < a.length(); i++) {
				m.put(a.getJSONArray(i).getString(0), a.getJSONArray(i).getInt(1));
			}
			return "[0]";
		});
		// 0x6c [sn,mode 1..3] -> [0]; 0x6d [sn] -> [0] (mode 4)
		CloudServer.on(OperationType.ARMING, (s, body) -> mode(s, body, ((JSONArray) body).optInt(1)));
		CloudServer.on(OperationType.DISARMING, (s, body) -> mode(s, body, 4));
		// 0x90 [sn] -> [0,"current"]; 0x91 [sn] -> [0,"latest"]
		CloudServer.on(OperationType.CHECKGATEWAYCURRENT, (s, body) -> {
			Device d = mine(s, body);
			return d == null ? CloudServer.err(1, "安盒不存在") : new JSONArray().put(0).put(d.version).toString();
		});
		CloudServer.on(OperationType.CHECKGATEWAYLASTEST, (s, body) -> {
			Device d = mine(s, body);
			return d == null ? CloudServer.err(1, "安盒不存在") : new JSONArray().put(0).put(d.latest).toString();
		});
		// 0x92 [sn] -> [0]: the gateway takes the latest firmware
		CloudServer.on(OperationType.UPDATEGATEWAYVERSION, (s, body) -> {
			Device d = mine(s, body);
			if (d == null) {
				return CloudServer.err(1, "安盒不存在");
			}
			if (d.online == 0) {
				return CloudServer.err(-12, "安盒不在线");
			}
			d.version = d.latest;
			return "[0]";
		});
	}

	static String mode(Session s, Object body, int mode) {
		Device d = mine(s, body);
		if (d == null) {
			return CloudServer.err(1, "安盒不存在");
		}
		if (d.online == 0) {
			return CloudServer.err(-12, "安盒不在线");
		}
		d.mode = mode;
		return "[0]";
	}
}
