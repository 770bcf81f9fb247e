/*
 * Stands in for the registration and account methods of the company's attendance web service (see ServiceStandIn).
 * Success is "OK", the two-character reply the callers test for; any other reply is the reason, in the language
 * langVersion asks for. A phone is registered by its MAC address, one phone per account and one account per phone.
 */
package standin;

import static standin.ServiceStandIn.say;

import java.util.Map;

class AccountMethods {
	static String answer(Store s, String method, Map<String, String> p) {
		switch (method) {
		case "Login":
		case "LoginMulti":
			return okUnless(refusal(s, p));
		case "RegisterCellPhone":
		case "RegisterCellPhoneMulti":
			return okUnless(register(s, p));
		case "UnRegisterCellPhone":
		case "UnRegisterCellPhoneMulti":
			return okUnless(unregister(s, p));
		case "CheckServiceVersionMulti":
			String refused = refusal(s, p);
			return refused != null ? refused : s.version;
		case "GetName":
			Store.Staff st = s.staff.get(p.get("userID"));
			return st != null ? Store.name(st.name, p.get("langVersion")) : say(p, "查無此帳號", "查无此帐号", "Account not found");
		default:
			return null;
		}
	}

	/** Why the call's userID and password are refused, or null when they are a staff member's. */
	static String refusal(Store s, Map<String, String> p) {
		Store.Staff st = s.staff.get(p.get("userID"));
		if (st == null)
			return say(p, "查無此帳號", "查无此帐号", "Account not found");
		if (!st.password.equals(p.get("password")))
			return say(p, "密碼錯誤", "密码错误", "Wrong password");
		return null;
	}

	private static String register(Store s, Map<String, String> p) {
		String id = p.get("userID"), mac = mac(p), had = s.registrations.get(id), refused = refusal(s, p);
		if (refused != null)
			return refused;
		if (mac.isEmpty())
			return say(p, "沒有收到手機的MAC位址", "没有收到手机的MAC地址", "The phone's MAC address is missing");
		if (had != null && !had.equals(mac))
			return say(p, "此帳號已註冊在另一支手機", "此帐号已注册在另一部手机", "This account is registered on another phone");
		for (Map.Entry<String, String> r : s.registrations.entrySet())
			if (r.getValue().equals(mac) && !r.getKey().equals(id))
				return say(p, "這支手機已註冊給帳號 ", "这部手机已注册给帐号 ", "This phone is registered to account ") + r.getKey();
		s.registrations.put(id, mac);
		return null;
	}

	private static String unregister(Store s, Map<String, String> p) {
		String had = s.registrations.get(p.get("userID")), refused = refusal(s, p);
		if (refused != null)
			return refused;
		if (had == null)
			return say(p, "此帳號沒有註冊的手機", "此帐号没有注册的手机", "This account has no registered phone");
		if (!had.equals(mac(p)))
			return say(p, "這支手機不是此帳號註冊的手機", "这部手机不是此帐号注册的手机", "This is not the account's registered phone");
		s.registrations.remove(p.get("userID"));
		return null;
	}

	private static String mac(Map<String, String> p) {
		return p.get("macAddress") == null ? "" : p.get("macAddress").trim().toUpperCase();
	}

	private static String okUnless(String reason) {
		return reason == null ? "OK" : reason;
	}
}
