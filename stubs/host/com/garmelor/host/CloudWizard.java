// Stands in for the cloud server's add-gateway request (part of CloudServer): 0x8c links a shipped
// gateway (CloudServer.createDevice) to the session's account with what was typed in the wizard.
package com.garmelor.host;

import com.garmelor.host.CloudServer.Device;
import com.garmelor.net.OperationType;

import org.json.JSONObject;

public class CloudWizard {

	public static void register() {
		// 0x8c {"gatewaysn","gatewayname","urgentphone","wuye1","wuye2","province","city","area","address",
		// "provincecode","citycode","areacode"} -> [0] | [-12,"..."] while the gateway is offline
		CloudServer.on(OperationType.ADDGATEWAYNOPASS, (s, body) -> {
			if (s.account == null) {
				return CloudServer.err(3, "未登录");
			}
			JSONObject o = (JSONObject) body;
			Device d = CloudServer.get().device(o.optString("gatewaysn"));
			if (d == null) {
				return CloudServer.err(1, "安盒不存在");
			}
			if (d.owner != null && d.owner != s.account) {
				return CloudServer.err(2, "该安盒已被其他用户添加");
			}
			if (d.online == 0) {
				return CloudServer.err(-12, "安盒不在线，请检查安盒网络");
			}
			d.name = o.optString("gatewayname");
			d.urgentphone = o.optString("urgentphone");
			d.wuye1 = o.optString("wuye1");
			d.wuye2 = o.optString("wuye2");
			d.province = o.optString("province");
			d.city = o.optString("city");
			d.area = o.optString("area");
			d.address = o.optString("address");
			d.provincecode = o.optInt("provincecode");
			d.citycode = o.optInt("citycode");
			d.areacode = o.optInt("areacode");
			CloudServer.get().link(d, s.account);
			return "[0]";
		});
	}
}
