// Stands in for the cloud server's user-centre requests (part of CloudServer): account info 0x74 and its
// update 0x66, password change 0x65, feedback 0x7f. Replies are computed from CloudServer's accounts;
// feedback texts are kept in feedbacks, as the server receives them.
package com.garmelor.host;

import com.garmelor.host.CloudServer.Account;
import com.garmelor.net.OperationType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudUser {
	public static final List<String> feedbacks = new ArrayList<String>();

	public static void register() {
		// 0x74 ["nm:<id>"|"qq:<openid>"|"sn:<uid>"] -> [0,{"email","mobile","qq"}]
		CloudServer.on(OperationType.QUERYACCOUNTINFO, (s, body) -> {
			if (s.account == null) {
				return CloudServer.err(3, "未登录");
			}
			String[] who = ((JSONArray) body).optString(0).split(":", 2);
			for (Account a : CloudServer.get().accounts.values()) {
				if (who.length == 2 && who[1].equals(who[0].equals("qq") ? a.qqOpenid : who[0].equals("sn") ? a.sinaUid : a.id)) {
					return new JSONArray().put(0).put(new JSONObject().put("email", a.email).put("mobile", a.mobile).put("qq", a.qq)).toString();
				}
			}
			return CloudServer.err(1, "用户不存在");
		});
		// 0x66 {"email","mobile","qq"} for the session's account -> [0]
		CloudServer.on(OperationType.ACCOUNTMANAGER, (s, body) -> {
			if (s.account == null) {
				return CloudServer.err(3, "未登录");
			}
			JSONObject o = (JSONObject) body;
			s.account.email = o.optString("email");
			s.account.mobile = o.optString("mobile");
			s.account.qq = o.optString("qq");
			return "[0]";
		});
		// 0x65 {"oldpassword","newpassword"} -> [0] | [1,"旧密码错误"]
		CloudServer.on(OperationType.UPDATEPASS, (s, body) -> {
			if (s.account == null) {
				return CloudServer.err(3, "未登录");
			}
			JSONObject o = (JSONObject) body;
			if (!o.optString("oldpassword").equals(s.account.password)) {
				return CloudServer.err(1, "旧密码错误");
			}
			s.account.password = o.optString("newpassword");
			return "[0]";
		});
		// 0x7f ["text"] -> [0]
		CloudServer.on(OperationType.FEEDBACK, (s, body) -> {
			feedbacks.add(((JSONArray) body).optString(0));
			return "[0]";
		});
	}
}
