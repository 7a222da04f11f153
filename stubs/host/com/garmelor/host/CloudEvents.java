// Stands in for the cloud server's event log requests (part of CloudServer): 0x70 a page of the
// unread or read events of one gateway or of all the session's gateways, 0x7e mark events read.
// Computed from CloudServer's events (CloudServer.trigger records them), newest first, for gateways
// of the session's account or the gateway the session logged in as.
package com.garmelor.host;

import com.garmelor.host.CloudServer.Device;
import com.garmelor.host.CloudServer.Event;
import com.garmelor.host.CloudServer.Session;
import com.garmelor.net.OperationType;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudEvents {

	static boolean mine(Session s, String serial) {
		Device d = CloudServer.get().device(serial);
		return d != null && (s.account != null && d.owner == s.account || s.gateway == d);
	}

	public static void register() {
		// 0x70 [sn or "", readstate 0|1, page from 0, page size] -> [0,{"eventid","time","gatewaysn",
		// "gatewayname","termsn","eventtype","desc","status"},...]
		CloudServer.on(OperationType.QUERYGATEWAYLOG, (s, body) -> {
			JSONArray a = (JSONArray) body;
			String sn = a.optString(0);
			int size = a.optInt(3), skip = a.optInt(2) * size;
			if (s.account == null && s.gateway == null) {
				return CloudServer.err(3, "未登录");
			}
			if (!sn.isEmpty() && !mine(s, sn)) {
				return CloudServer.err(1, "安盒不存在");
			}
			CloudServer c = CloudServer.get();
			JSONArray r = new JSONArray().put(0);
			for (int i = c.events.size() - 1; i >= 0 && r.length() <= size; i--) {
				Event e = c.events.get(i);
				if ((sn.isEmpty() ? mine(s, e.gateway) : sn.equals(e.gateway)) && e.read == (a.optInt(1) == 1) && skip-- <= 0) {
					r.put(new JSONObject(c.eventJson(e)));
				}
			}
			return r.toString();
		});
		// 0x7e [[eventid,...], status] -> [0]; status 1 marks them read
		CloudServer.on(OperationType.SETLOGSTATUS, (s, body) -> {
			JSONArray a = (JSONArray) body, ids = a.optJSONArray(0);
			if (ids == null) {
				return CloudServer.err(1, "参数错误");
			}
			for (Event e : CloudServer.get().events) {
				for (int i = 0; i < ids.length(); i++) {
					if (ids.optInt(i) == e.id && mine(s, e.gateway)) {
						e.read = a.optInt(1) == 1;
					}
				}
			}
			return "[0]";
		});
	}
}
