/*
 * Stands in for the leave methods of the company's attendance web service (see ServiceStandIn), as
 * my.RalsaLia.com.leave.impl.LeaveAuditImpl calls them: replies are JSON text. A request becomes a leave awaiting
 * its approver (the approver of the applicant's department); an approver approves it for HR deduction, forwards it
 * to the next approver or rejects it; HR deducts its days from the balance. Shifts come from the seed's schedule
 * lines (staff id, shift id, weekdays worked 1 Monday .. 7 Sunday).
 *
 * Leave states (Leave.stateId): 1 awaiting approval, 2 approved awaiting HR deduction, 3 passed, 5 rejected.
 */
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LeaveMethods {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String[][] STATES = { { "待上級審批", "待上级审批", "Awaiting the superior" },
			{ "待批准", "待批准", "Awaiting approval" }, { "待人事扣假", "待人事扣假", "Awaiting HR deduction" },
			{ "已通過", "已通过", "Approved" }, { "待人工審批", "待人工审批", "Awaiting manual approval" },
			{ "未通過", "未通过", "Rejected" }, { "已強制取消", "已强制取消", "Cancelled by force" } };

	static String answer(Store s, String method, Map<String, String> p) {
		String user = p.get("userID");
		switch (method) {
		case "GetLeaveTypes":
			List<Map<String, Object>> types = new ArrayList<Map<String, Object>>();
			for (Store.LeaveType t : s.leaveTypes.values())
				types.add(obj("id", t.id, "name", Store.name(t.name, p.get("langVersion"))));
			return json(types);
		case "GetStaffLevel":
			return s.staff.containsKey(user) ? Store.name(s.roles.get(s.staff.get(user).role), p.get("langVersion")) : "";
		case "GetEmployeeRole2":
			return s.staff.containsKey(user) ? s.staff.get(user).role : "0";
		case "GetEmployeeRole":
			return reviewRole(s, user, p.get("applicantID"));
		case "GetEmployeeSurplusLeaveRecord":
			Double left = s.balances.get(user + "|" + p.get("leaveTypeID"));
			return String.valueOf(left == null ? 0.0 : left);
		case "GetPaibanList":
			return json(shiftRows(s, p, user, time(p.get("beginTime")), time(p.get("endTime")), typeName(s, p)));
		case "RequestLeave":
			return request(s, p);
		case "GetTopNLeaveHistory":
			List<Map<String, Object>> year = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> l : s.leaves)
				if (l.get("userID").equals(user) && l.get("begin").toString().startsWith(p.get("searchYear") + "-"))
					year.add(0, l);
			return json(leaves(s, p, year.subList(0, Math.min(year.size(), Integer.parseInt(p.get("topN"))))));
		case "GetLeaveHistory":
			List<Map<String, Object>> range = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> l : s.leaves) {
				String begin = l.get("begin").toString();
				if (l.get("userID").equals(user) && begin.compareTo(p.get("beginTime")) >= 0
						&& begin.compareTo(p.get("endTime") + " 23:59:59") <= 0)
					range.add(l);
			}
			range.sort(Comparator.comparing((Map<String, Object> l) -> l.get("begin").toString()).reversed());
			return json(leaves(s, p, range));
		case "GetEmployeeLeaveRecordDetails":
			return json(details(s, p, leave(s, p)));
		case "GetPendingApprovalList":
			return json(pending(s, p, user, Boolean.parseBoolean(p.get("isPass"))));
		case "DoApproval":
			return approve(s, p);
		case "HumanAffairsDeduct":
			return deduct(s, p);
		case "CancelRequestLeave":
			Map<String, Object> mine = leave(s, p);
			if (mine == null || !mine.get("userID").equals(user) || (Integer) mine.get("stateId") != 1)
				return "0";
			s.leaves.remove(mine);
			return "1";
		case "SendEmailToApprover":
			return email(s, p);
		default:
			return null;
		}
	}

	/** Codes of AuditDetailActivity: "1" approve, forward, reject; "2" approve, reject; ",3" or "3" HR deduction. */
	private static String reviewRole(Store s, String user, String applicant) {
		Store.Staff st = s.staff.get(user);
		if (st == null)
			return "0";
		boolean deducts = st.role.equals("1") || st.role.equals("2");
		if (!approves(st))
			return deducts ? "3" : "0";
		String code = nextApprover(s, applicant, user, new ArrayList<String[]>()) != null ? "1" : "2";
		return deducts ? code + ",3" : code;
	}

	private static boolean approves(Store.Staff st) {
		return st.role.equals("1") || st.role.equals("3");
	}

	private static boolean deducts(Store s, String user) {
		Store.Staff st = s.staff.get(user);
		return st != null && (st.role.equals("1") || st.role.equals("2"));
	}

	/** The first approving staff other than the applicant, the current approver and those who already approved. */
	private static String nextApprover(Store s, String applicant, String current, List<String[]> verdicts) {
		next: for (Store.Staff st : s.staff.values()) {
			if (!approves(st) || st.id.equals(applicant) || st.id.equals(current))
				continue;
			for (String[] v : verdicts)
				if (v[0].equals(st.id))
					continue next;
			return st.id;
		}
		return null;
	}

	private static String request(Store s, Map<String, String> p) {
		String user = p.get("userID");
		LocalDateTime from = time(p.get("beginTime")), to = time(p.get("endTime"));
		int res = 0;
		Integer type = null;
		try {
			type = Integer.valueOf(p.get("leaveTypeID"));
		} catch (NumberFormatException e) {
			// left null: not a leave type
		}
		List<Map<String, Object>> rows = null;
		if (from == null || to == null || to.isBefore(from))
			res = 1;
		else if (!s.staff.containsKey(user))
			res = 4;
		else if (type == null || !s.leaveTypes.containsKey(type))
			res = 3;
		else if ((rows = shiftRows(s, p, user, from, to, typeName(s, p))).isEmpty())
			res = 9;
		else if (overlaps(s, user, from, to))
			res = 6;
		else if (s.balances.containsKey(user + "|" + type)
				&& sum(rows, "day") > s.balances.get(user + "|" + type) - openDays(s, user, type))
			res = 5;
		if (res != 0)
			return json(obj("res", res, "sendEmail", 0, "otherMes", 0));
		Map<String, Object> l = new LinkedHashMap<String, Object>();
		l.put("leaveID", s.nextLeaveId++);
		l.put("userID", user);
		l.put("approver", s.depts.get(s.staff.get(user).dept).approver);
		l.put("begin", TIME.format(from));
		l.put("end", TIME.format(to));
		l.put("type", type);
		l.put("reason", p.get("reason") == null ? "" : p.get("reason"));
		l.put("stateId", 1);
		l.put("rows", rows);
		l.put("verdicts", new ArrayList<String[]>());
		l.put("emails", 1);
		s.leaves.add(l);
		return json(obj("res", 0, "sendEmail", 0, "otherMes", 0));
	}

	private static boolean overlaps(Store s, String user, LocalDateTime from, LocalDateTime to) {
		for (Map<String, Object> l : s.leaves) {
			int state = (Integer) l.get("stateId");
			if (l.get("userID").equals(user) && state != 5 && state != 6
					&& time(l.get("begin").toString()).isBefore(to) && from.isBefore(time(l.get("end").toString())))
				return true;
		}
		return false;
	}

	/** Days of the user's leaves of this type that are requested or approved but not yet deducted. */
	private static double openDays(Store s, String user, int type) {
		double days = 0;
		for (Map<String, Object> l : s.leaves) {
			int state = (Integer) l.get("stateId");
			if (l.get("userID").equals(user) && l.get("type").equals(type) && (state == 1 || state == 2))
				days += sum(rows(l), "day");
		}
		return days;
	}

	/** The user's shifts between from and to, each with the part of it (in half days) that the leave covers. */
	private static List<Map<String, Object>> shiftRows(Store s, Map<String, String> p, String user, LocalDateTime from,
			LocalDateTime to, String type) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (from == null || to == null)
			return rows;
		for (LocalDate d = from.toLocalDate(); !d.isAfter(to.toLocalDate()); d = d.plusDays(1)) {
			for (String[] f : s.records("schedule")) {
				Store.Shift shift = s.shifts.get(f[2]);
				if (!f[1].equals(user) || shift == null || !f[3].contains(String.valueOf(d.getDayOfWeek().getValue())))
					continue;
				LocalDateTime start = d.atTime(LocalTime.parse(shift.start)), end = d.atTime(LocalTime.parse(shift.end));
				LocalDateTime a = from.isAfter(start) ? from : start, b = to.isBefore(end) ? to : end;
				long covered = a.until(b, ChronoUnit.MINUTES), length = start.until(end, ChronoUnit.MINUTES);
				if (covered > 0)
					rows.add(obj("date", d.toString(), "shift", shift.name, "paiban", Store.name(shift.name, p.get("langVersion")),
							"day", Math.ceil(covered * 2.0 / length) / 2, "type", type, "typeFlag", 1));
			}
		}
		return rows;
	}

	private static List<Map<String, Object>> leaves(Store s, Map<String, String> p, List<Map<String, Object>> list) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		String lang = p.get("langVersion");
		for (Map<String, Object> l : list) {
			Store.Staff st = s.staff.get(l.get("userID"));
			int state = (Integer) l.get("stateId");
			out.add(obj("leaveID", l.get("leaveID"), "userID", st.id, "userName", Store.name(st.name, lang), "state",
					Store.name(String.join("/", STATES[state]), lang), "stateId", state, "startTime", l.get("begin"),
					"endTime", l.get("end"), "days", sum(rows(l), "day"), "reason", l.get("reason"), "leaveTypeName",
					Store.name(s.leaveTypes.get(l.get("type")).name, lang), "userDepart",
					Store.name(s.depts.get(st.dept).name, lang)));
		}
		return out;
	}

	private static List<Map<String, Object>> details(Store s, Map<String, String> p, Map<String, Object> l) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if (l == null)
			return out;
		String lang = p.get("langVersion"), type = Store.name(s.leaveTypes.get(l.get("type")).name, lang);
		List<Map<String, Object>> rows = rows(l);
		for (int i = 0; i < rows.size(); i++) {
			Map<String, Object> r = rows.get(i);
			out.add(obj("detailID", l.get("leaveID") + "-" + i, "date", r.get("date"), "paiban",
					Store.name(r.get("shift").toString(), lang), "day", r.containsKey("deduct") ? r.get("deduct") : r.get("day"),
					"deductFlag", !Boolean.FALSE.equals(r.get("flag")), "typeStr", type, "typeFlag", 1));
		}
		return out;
	}

	/** Leaves awaiting the user's approval, or (isPass) approved leaves awaiting deduction by HR staff. */
	private static List<Map<String, Object>> pending(Store s, Map<String, String> p, String user, boolean isPass) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		String lang = p.get("langVersion");
		for (Map<String, Object> l : s.leaves) {
			int state = (Integer) l.get("stateId");
			if (isPass ? state != 2 || !deducts(s, user) : state != 1 || !user.equals(l.get("approver")))
				continue;
			Store.Staff st = s.staff.get(l.get("userID"));
			Map<String, Object> o = obj("leaveID", l.get("leaveID"), "userID", st.id, "userName",
					Store.name(st.name, lang), "userdepart", Store.name(s.depts.get(st.dept).name, lang), "startDate",
					l.get("begin"), "endDate", l.get("end"), "days", sum(rows(l), "day"), "reason", l.get("reason"),
					"state", String.valueOf(state), "stateId", state, "leaveType",
					Store.name(s.leaveTypes.get(l.get("type")).name, lang), "leaveTypeFlg", l.get("type"));
			List<String[]> verdicts = verdicts(l);
			for (int i = 0; i < verdicts.size() && i < 3; i++) {
				o.put("approve" + (i + 1) + "Name", Store.name(s.staff.get(verdicts.get(i)[0]).name, lang));
				o.put("approveS" + (i + 1) + "State", verdicts.get(i)[1]);
			}
			out.add(o);
		}
		return out;
	}

	/** Result codes (audit_res_N): 1 approved for deduction, 2 forwarded, 3 rejected, 4 already handled, 5 no such
	 * leave, 6 not its approver, 7 wrong days, 8 nobody to forward to, 9 approved with nothing to deduct, 16 unknown. */
	private static String approve(Store s, Map<String, String> p) {
		Map<String, Object> l = leave(s, p);
		String user = p.get("userID");
		if (l == null)
			return "5";
		if ((Integer) l.get("stateId") != 1)
			return "4";
		if (!user.equals(l.get("approver")))
			return "6";
		if (!applyRows(l, p.get("details")))
			return "7";
		switch (p.get("action")) {
		case "2":
			verdicts(l).add(new String[] { user, "true" });
			boolean deduct = false;
			for (Map<String, Object> r : rows(l))
				deduct |= Boolean.TRUE.equals(r.get("flag")) && ((Double) r.get("deduct")) > 0;
			l.put("stateId", deduct ? 2 : 3);
			return deduct ? "1" : "9";
		case "5":
			String next = nextApprover(s, l.get("userID").toString(), user, verdicts(l));
			if (next == null)
				return "8";
			verdicts(l).add(new String[] { user, "true" });
			l.put("approver", next);
			return "2";
		case "3":
			verdicts(l).add(new String[] { user, "false" });
			l.put("stateId", 5);
			return "3";
		default:
			return "16";
		}
	}

	/** "1" when an HR staff deducted the days of an approved leave from the applicant's balance, else "0". */
	private static String deduct(Store s, Map<String, String> p) {
		Map<String, Object> l = leave(s, p);
		if (l == null || (Integer) l.get("stateId") != 2 || !deducts(s, p.get("userID")) || !applyRows(l, p.get("details")))
			return "0";
		double days = 0;
		for (Map<String, Object> r : rows(l))
			if (Boolean.TRUE.equals(r.get("flag")))
				days += (Double) r.get("deduct");
		String key = l.get("userID") + "|" + l.get("type");
		if (s.balances.containsKey(key))
			s.balances.put(key, s.balances.get(key) - days);
		l.put("stateId", 3);
		return "1";
	}

	/** Takes the days to deduct and the deduct flag of each row the details JSON names; false when one is wrong. */
	private static boolean applyRows(Map<String, Object> l, String details) {
		List<Map<String, Object>> rows = rows(l);
		Map<String, Object[]> edits = new LinkedHashMap<String, Object[]>();
		Matcher m = Pattern.compile("\\{([^}]*)\\}").matcher(details == null ? "" : details);
		while (m.find()) {
			Map<String, String> f = new LinkedHashMap<String, String>();
			Matcher kv = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"([^\"]*)\"|[-\\w.]+)").matcher(m.group(1));
			while (kv.find())
				f.put(kv.group(1), kv.group(3) != null ? kv.group(3) : kv.group(2));
			String id = String.valueOf(f.get("Col_ID"));
			int i = id.lastIndexOf('-');
			try {
				int row = Integer.parseInt(id.substring(i + 1));
				double days = Double.parseDouble(f.get("Col_DeductionDays"));
				if (!id.substring(0, i).equals(l.get("leaveID").toString()) || row >= rows.size() || days < 0
						|| days > (Double) rows.get(row).get("day"))
					return false;
				edits.put(String.valueOf(row), new Object[] { days, "1".equals(f.get("Col_Deduct")) });
			} catch (RuntimeException e) {
				return false;
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			Object[] e = edits.get(String.valueOf(i));
			rows.get(i).put("deduct", e == null ? rows.get(i).get("day") : e[0]);
			rows.get(i).put("flag", e == null || (Boolean) e[1]);
		}
		return true;
	}

	/** RequestLeaveRes: sendEmail 1 no such leave, 5 no HR staff; otherMes 2 not awaiting anyone, 3 not the user's. */
	private static String email(Store s, Map<String, String> p) {
		Map<String, Object> l = leave(s, p);
		int send = 0, other = 0;
		if (l == null)
			send = 1;
		else if (!l.get("userID").equals(p.get("userID")))
			other = 3;
		else if ((Integer) l.get("stateId") == 1)
			l.put("emails", (Integer) l.get("emails") + 1);
		else if ((Integer) l.get("stateId") != 2)
			other = 2;
		else {
			send = 5;
			for (Store.Staff st : s.staff.values())
				if (deducts(s, st.id))
					send = 0;
			if (send == 0)
				l.put("emails", (Integer) l.get("emails") + 1);
		}
		return json(obj("res", 0, "sendEmail", send, "otherMes", other));
	}

	private static Map<String, Object> leave(Store s, Map<String, String> p) {
		for (Map<String, Object> l : s.leaves)
			if (l.get("leaveID").toString().equals(p.get("leaveID")))
				return l;
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(Map<String, Object> l) {
		return (List<Map<String, Object>>) l.get("rows");
	}

	@SuppressWarnings("unchecked")
	private static List<String[]> verdicts(Map<String, Object> l) {
		return (List<String[]>) l.get("verdicts");
	}

	private static double sum(List<Map<String, Object>> rows, String key) {
		double days = 0;
		for (Map<String, Object> r : rows)
			days += (Double) r.get(key);
		return days;
	}

	private static String typeName(Store s, Map<String, String> p) {
		try {
			return Store.name(s.leaveTypes.get(Integer.valueOf(p.get("leaveTypeID") != null ? p.get("leaveTypeID")
					: p.get("type"))).name, p.get("langVersion"));
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** "yyyy-MM-dd HH:mm:ss" (single-digit fields allowed), or null. */
	private static LocalDateTime time(String text) {
		try {
			return LocalDateTime.parse(text.trim(), DateTimeFormatter.ofPattern("yyyy-M-d H:m:s"));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	/** JSON text of maps, lists, numbers, booleans and strings. */
	private static String json(Object v) {
		if (v instanceof Map) {
			StringBuilder b = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				b.append(b.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return b.append('}').toString();
		}
		if (v instanceof List) {
			StringBuilder b = new StringBuilder("[");
			for (Object o : (List<?>) v)
				b.append(b.length() > 1 ? "," : "").append(json(o));
			return b.append(']').toString();
		}
		if (v instanceof Number || v instanceof Boolean)
			return String.valueOf(v);
		StringBuilder b = new StringBuilder("\"");
		for (char c : String.valueOf(v).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}
}
