// Stands in for the cloud server's account requests (part of CloudServer): registration code 0x95 and
// its check / the new account's password 0x96, forgotten-password code 0x72 and code login 0x73, password
// reset 0x7c, QQ/Weibo login 0x85. SMS codes go through CloudServer.sendSms (logged, readable with
// smsCode, as the phone receives them); logins by code or token answer with CloudServer.connReply.
package com.garmelor.host;

import com.garmelor.host.CloudServer.Account;
import com.garmelor.net.OperationType;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudAccounts {

	public static void register() {
		// 0x95 ["phone"] -> [0] (an SMS code goes to the phone) | [1,"该手机号已注册"]
		CloudServer.on(OperationType.GETCODE, (s, body) -> {
			String phone = ((JSONArray) body).optString(0);
			if (byPhone(phone) != null) {
				return CloudServer.err(1, "该手机号已注册");
			}
			CloudServer.get().sendSms(phone);
			return "[0]";
		});
		// 0x96 [phone, code] checks the code; [phone, code, {"password"}] (or that object as text) also
		// makes the account -> [0] | [1,"验证码错误"]
		CloudServer.on(OperationType.CHECKCODE, (s, body) -> {
			JSONArray a = (JSONArray) body;
			CloudServer c = CloudServer.get();
			String phone = a.optString(0);
			if (!a.optString(1).equals(c.smsCode(phone))) {
				return CloudServer.err(1, "验证码错误");
			}
			if (a.length() < 3) {
				return "[0]";
			}
			if (byPhone(phone) != null) {
				return CloudServer.err(1, "该手机号已注册");
			}
			Object p = a.get(2);
			JSONObject o = p instanceof JSONObject ? (JSONObject) p : new JSONObject(p.toString());
			c.createAccount(phone, o.getString("password"));
			c.smsCodes.remove(phone);
			return "[0]";
		});
		// 0x72 {"mobile","ifmobilesend"} -> [0,"<phone>:<account>"] (an SMS code goes to the phone) | [1,"该手机号未注册"]
		CloudServer.on(OperationType.FORGETPASS, (s, body) -> {
			Account acc = byPhone(((JSONObject) body).optString("mobile"));
			if (acc == null) {
				return CloudServer.err(1, "该手机号未注册");
			}
			CloudServer.get().sendSms(acc.phone);
			return new JSONArray().put(0).put(acc.phone + ":" + acc.id).toString();
		});
		// 0x73 ["<phone>:<account>", code] -> [0, account, one-time key] | [1,"验证码错误"]
		CloudServer.on(OperationType.CODELOGIN, (s, body) -> {
			JSONArray a = (JSONArray) body;
			CloudServer c = CloudServer.get();
			String[] who = a.optString(0).split(":", 2);
			Account acc = who.length == 2 ? c.account(who[1]) : null;
			if (acc == null || !a.optString(1).equals(c.smsCode(acc.phone))) {
				return CloudServer.err(1, "验证码错误");
			}
			c.smsCodes.remove(acc.phone);
			return c.connReply(acc);
		});
		// 0x7c {"newpassword"} for the session's account -> [0]
		CloudServer.on(OperationType.UPDATEPASSWITHOUTODLPASS, (s, body) -> {
			if (s.account == null) {
				return CloudServer.err(3, "未登录");
			}
			s.account.password = ((JSONObject) body).getString("newpassword");
			return "[0]";
		});
		// 0x85 ["qq"|"sn", token] -> the account of the QQ/Weibo user the sign-in service says the token is
		// of (made at its first login): [0, account, one-time key]
		CloudServer.on(OperationType.QQSINALOGIN, (s, body) -> {
			JSONArray a = (JSONArray) body;
			CloudServer c = CloudServer.get();
			String kind = a.optString(0), token = a.optString(1);
			String user = kind.equals("qq") ? Tencent.openidOf(token) : kind.equals("sn") ? SsoHandler.uidOf(token) : null;
			if (user == null) {
				return CloudServer.err(1, "授权信息无效");
			}
			for (Account acc : c.accounts.values()) {
				if (user.equals(kind.equals("qq") ? acc.qqOpenid : acc.sinaUid)) {
					return c.connReply(acc);
				}
			}
			Account acc = new Account();
			acc.id = kind + "_" + user;
			if (kind.equals("qq")) {
				acc.qqOpenid = user;
			} else {
				acc.sinaUid = user;
			}
			c.accounts.put(acc.id, acc);
			return c.connReply(acc);
		});
	}

	private static Account byPhone(String phone) {
		for (Account a : CloudServer.get().accounts.values()) {
			if (phone.equals(a.phone)) {
				return a;
			}
		}
		return null;
	}
}
