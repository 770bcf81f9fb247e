/*
 * Stands in for the report methods of the company's attendance web service (see ServiceStandIn). Each answer is
 * computed from the Store: its staff, their schedules (seed lines "schedule|staff id|shift id|weekdays worked") and
 * phones (seed lines "phone|staff id|number"), the shifts, the leave requests and the punches it has been sent. The
 * answer is a DataSet of Table rows with every column present; a refused call answers the one ErrorMsg row.
 * HR staff (role 1 or 2) see every staff member's reports, a manager (role 3) those of the own department, anyone
 * else only the own.
 */
package standin;

import static standin.ServiceStandIn.dataSet;
import static standin.ServiceStandIn.errorRow;
import static standin.ServiceStandIn.say;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ReportMethods {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** The report screens send their times unpadded: "2024-3-5 00:00:00". */
	private static final DateTimeFormatter ASKED = DateTimeFormatter.ofPattern("yyyy-M-d H:mm:ss");
	private static final DateTimeFormatter ASKED_DAY = DateTimeFormatter.ofPattern("yyyy-M-d");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
	private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");

	static String answer(Store s, String method, Map<String, String> p) {
		switch (method) {
		case "GetStaffListMulti":
		case "GetReportPerMonthsMulti":
		case "GetTimesPerDaysByStaffMulti":
		case "GetLatesPerDaysByStaffMulti":
		case "GetLeavePerYearByStaffMulti":
		case "GetDailyCueMulti":
		case "GetPunchDataAndLocationMulti":
		case "GetPunchDataAndLocationPicMulti":
		case "GetTimesPerMonths":
		case "GetTimesPerDays":
		case "GetPunchDataAndLocation":
			break;
		default:
			return null;
		}
		String refusal = AccountMethods.refusal(s, p);
		if (refusal != null)
			return errorRow(refusal);
		// the older methods report on the caller's own punches
		Store.Staff user = s.staff.get(p.get("userID")), staff = user;
		if (p.containsKey("staffID")) {
			staff = s.staff.get(p.get("staffID"));
			if (staff == null)
				return errorRow(say(p, "查無此員工", "查无此员工", "No such staff member"));
			if (!sees(user, staff))
				return errorRow(say(p, "無權查看此員工", "无权查看此员工", "Not allowed to see this staff member"));
		}
		try {
			switch (method) {
			case "GetStaffListMulti":
				return dataSet(staffList(s, p, user));
			case "GetDailyCueMulti":
				return dataSet(dailyCue(s, p, user, LocalDate.parse(p.get("searchDate").trim(), ASKED_DAY)));
			case "GetReportPerMonthsMulti":
				return dataSet(dutyPerDay(s, p, staff, month(p)));
			case "GetTimesPerDaysByStaffMulti":
			case "GetTimesPerDays":
				return dataSet(countPerDay(s, staff, month(p)));
			case "GetLatesPerDaysByStaffMulti":
				return dataSet(latePerDay(s, staff, month(p)));
			case "GetLeavePerYearByStaffMulti":
				return dataSet(leavePerYear(s, p, staff, Integer.parseInt(p.get("searchYear").trim())));
			case "GetTimesPerMonths":
				return dataSet(countPerMonth(s, staff, Integer.parseInt(p.get("searchYear").trim())));
			default:
				return dataSet(punchRows(s, p, staff, method));
			}
		} catch (DateTimeException | NumberFormatException | NullPointerException e) {
			return errorRow(say(p, "查詢條件有誤", "查询条件有误", "Invalid search parameters"));
		}
	}

	/** HR sees everyone, a manager the own department, anyone else only the own. */
	private static boolean sees(Store.Staff user, Store.Staff staff) {
		return user.role.equals("1") || user.role.equals("2") || user.id.equals(staff.id)
				|| user.role.equals("3") && user.dept.equals(staff.dept);
	}

	private static List<Map<String, String>> staffList(Store s, Map<String, String> p, Store.Staff user) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Store.Staff st : s.staff.values())
			if (sees(user, st))
				rows.add(row("staffID", st.id, "staffName", Store.name(st.name, p.get("langVersion")), "departmentName",
						Store.name(s.depts.get(st.dept).name, p.get("langVersion"))));
		return rows;
	}

	/** Per day of the month: the shift (or rest day) and leave, the shift's times and the first and last punch. */
	private static List<Map<String, String>> dutyPerDay(Store s, Map<String, String> p, Store.Staff staff,
			LocalDate month) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (LocalDate d = month; d.getMonth() == month.getMonth(); d = d.plusDays(1)) {
			Store.Shift shift = shiftOn(s, staff, d);
			Map<String, Object> leave = leaveOn(s, staff, d.atStartOfDay(), d.plusDays(1).atStartOfDay());
			List<LocalDateTime> punches = punchTimes(s, staff, d);
			String name = d.format(DateTimeFormatter.ofPattern("MM/dd ")) + (shift == null
					? say(p, "休息日", "休息日", "Rest day") : Store.name(shift.name, p.get("langVersion")));
			if (leave != null)
				name += " " + leaveTypeName(s, p, leave);
			rows.add(row("dutyNameAndLeave", name, "dutyTimeIn", shift == null ? "" : shift.start, "dutyTimeInA",
					punches.isEmpty() ? "" : punches.get(0).format(HOUR), "dutyTimeOut", shift == null ? "" : shift.end,
					"dutyTimeOutA", punches.size() < 2 ? "" : punches.get(punches.size() - 1).format(HOUR)));
		}
		return rows;
	}

	/** One row per day of the month, day 1 first. */
	private static List<Map<String, String>> countPerDay(Store s, Store.Staff staff, LocalDate month) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (LocalDate d = month; d.getMonth() == month.getMonth(); d = d.plusDays(1))
			rows.add(row("days", d.format(DAY), "times", String.valueOf(punchTimes(s, staff, d).size())));
		return rows;
	}

	/** Twelve rows, January first. */
	private static List<Map<String, String>> countPerMonth(Store s, Store.Staff staff, int year) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int m = 1; m <= 12; m++) {
			int n = 0;
			for (LocalDate d = LocalDate.of(year, m, 1); d.getMonthValue() == m; d = d.plusDays(1))
				n += punchTimes(s, staff, d).size();
			rows.add(row("months", String.valueOf(m), "times", String.valueOf(n)));
		}
		return rows;
	}

	/** The days of the month whose first punch came after the shift's start, not on leave then. */
	private static List<Map<String, String>> latePerDay(Store s, Store.Staff staff, LocalDate month) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (LocalDate d = month; d.getMonth() == month.getMonth(); d = d.plusDays(1)) {
			long late = minutesLate(s, staff, d);
			if (late > 0)
				rows.add(row("dateForLate", d.format(DAY), "minForLate", String.valueOf(late)));
		}
		return rows;
	}

	private static long minutesLate(Store s, Store.Staff staff, LocalDate d) {
		Store.Shift shift = shiftOn(s, staff, d);
		List<LocalDateTime> punches = punchTimes(s, staff, d);
		if (shift == null || punches.isEmpty())
			return 0;
		LocalDateTime start = d.atTime(LocalTime.parse(shift.start));
		if (leaveOn(s, staff, start, start.plusMinutes(1)) != null)
			return 0;
		return Math.max(0, ChronoUnit.MINUTES.between(start, punches.get(0).withSecond(0)));
	}

	private static List<Map<String, String>> leavePerYear(Store s, Map<String, String> p, Store.Staff staff, int year) {
		List<Map<String, Object>> leaves = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> l : s.leaves)
			if (counts(l) && l.get("userID").equals(staff.id) && time(l.get("begin")).getYear() <= year
					&& time(l.get("end")).getYear() >= year)
				leaves.add(l);
		Collections.sort(leaves, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return time(a.get("begin")).compareTo(time(b.get("begin")));
			}
		});
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, Object> l : leaves) {
			LocalDateTime from = time(l.get("begin")), to = time(l.get("end"));
			rows.add(row("timeForLeave", from.format(DAY) + " " + from.format(HOUR) + "~"
					+ (to.toLocalDate().equals(from.toLocalDate()) ? "" : to.format(DAY) + " ") + to.format(HOUR),
					"typeForLeave", leaveTypeName(s, p, l), "remarkForLeave", String.valueOf(l.get("reason"))));
		}
		return rows;
	}

	/** The day's cue for the staff the caller sees: who is on leave, who came late, who has not punched yet. */
	private static List<Map<String, String>> dailyCue(Store s, Map<String, String> p, Store.Staff user, LocalDate d) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Store.Staff st : s.staff.values()) {
			if (!sees(user, st))
				continue;
			Store.Shift shift = shiftOn(s, st, d);
			Map<String, Object> leave = leaveOn(s, st, d.atStartOfDay(), d.plusDays(1).atStartOfDay());
			String cue = null;
			if (leave != null)
				cue = say(p, "請假", "请假", "On leave") + " " + leaveTypeName(s, p, leave);
			else if (minutesLate(s, st, d) > 0)
				cue = say(p, "遲到", "迟到", "Late") + " " + minutesLate(s, st, d) + say(p, "分鐘", "分钟", " min");
			else if (shift != null && punchTimes(s, st, d).isEmpty()
					&& LocalDateTime.now().isAfter(d.atTime(LocalTime.parse(shift.start))))
				cue = say(p, "未打卡", "未打卡", "Not punched in");
			if (cue != null)
				rows.add(row("typeForDailyCue", cue, "staffForDailyCue", Store.name(st.name, p.get("langVersion")) + "("
						+ st.id + ")", "telForDailyCue", phone(s, st)));
		}
		return rows;
	}

	/** The punches between beginTime and endTime with their places; the Multi methods add the photo's path. */
	private static List<Map<String, String>> punchRows(Store s, Map<String, String> p, Store.Staff staff, String method) {
		LocalDateTime from = LocalDateTime.parse(p.get("beginTime").trim(), ASKED);
		LocalDateTime to = LocalDateTime.parse(p.get("endTime").trim(), ASKED);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> punch : punches(s, staff)) {
			LocalDateTime t = time(punch.get("punchTime"));
			if (t.isBefore(from) || t.isAfter(to))
				continue;
			String address = punch.get("googleLocation"), latLng = punch.get("latLng"), pic = punch.get("picName");
			Map<String, String> r = row("punchTime", t.format(TIME), "location", address == null || address.trim().isEmpty()
					? say(p, "無地址", "无地址", "No address") : address, "latLng",
					latLng != null && latLng.matches("\\s*-?[0-9.]+\\s*,\\s*-?[0-9.]+\\s*") ? latLng.replace(" ", "") : "NoLatLng");
			if (method.endsWith("Multi"))
				r.put("picLocation", method.equals("GetPunchDataAndLocationPicMulti") && pic != null && !pic.isEmpty()
						? PunchMethods.PIC_PATH + pic : "");
			rows.add(r);
		}
		return rows;
	}

	/** The staff member's punches, oldest first. */
	private static List<Map<String, String>> punches(Store s, Store.Staff staff) {
		List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
		for (Map<String, String> punch : s.punches)
			if (staff.id.equals(punch.get("userID")) && punch.get("punchTime") != null)
				mine.add(punch);
		Collections.sort(mine, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				return time(a.get("punchTime")).compareTo(time(b.get("punchTime")));
			}
		});
		return mine;
	}

	private static List<LocalDateTime> punchTimes(Store s, Store.Staff staff, LocalDate d) {
		List<LocalDateTime> times = new ArrayList<LocalDateTime>();
		for (Map<String, String> punch : punches(s, staff))
			if (time(punch.get("punchTime")).toLocalDate().equals(d))
				times.add(time(punch.get("punchTime")));
		return times;
	}

	/** The staff member's shift on the day, or null on a day not worked. */
	private static Store.Shift shiftOn(Store s, Store.Staff staff, LocalDate d) {
		for (String[] f : s.records("schedule"))
			if (f[1].equals(staff.id) && f[3].contains(String.valueOf(d.getDayOfWeek().getValue())))
				return s.shifts.get(f[2]);
		return null;
	}

	/** A leave request (not rejected) of the staff member overlapping from..to, or null. */
	private static Map<String, Object> leaveOn(Store s, Store.Staff staff, LocalDateTime from, LocalDateTime to) {
		for (Map<String, Object> l : s.leaves)
			if (counts(l) && l.get("userID").equals(staff.id) && time(l.get("begin")).isBefore(to)
					&& from.isBefore(time(l.get("end"))))
				return l;
		return null;
	}

	/** Leave states 5 (rejected) and 6 don't count. */
	private static boolean counts(Map<String, Object> l) {
		Object state = l.get("stateId");
		return !Integer.valueOf(5).equals(state) && !Integer.valueOf(6).equals(state);
	}

	private static String leaveTypeName(Store s, Map<String, String> p, Map<String, Object> l) {
		Store.LeaveType type = s.leaveTypes.get(l.get("type"));
		return type == null ? String.valueOf(l.get("type")) : Store.name(type.name, p.get("langVersion"));
	}

	private static String phone(Store s, Store.Staff st) {
		for (String[] f : s.records("phone"))
			if (f[1].equals(st.id))
				return f[2];
		return "-";
	}

	/** The first day of the month asked for; searchMonth may be "03", "3" or an int. */
	private static LocalDate month(Map<String, String> p) {
		return LocalDate.of(Integer.parseInt(p.get("searchYear").trim()), Integer.parseInt(p.get("searchMonth").trim()), 1);
	}

	private static LocalDateTime time(Object text) {
		return LocalDateTime.parse(String.valueOf(text).trim(), TIME);
	}

	private static Map<String, String> row(String... columnsAndValues) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		for (int i = 0; i < columnsAndValues.length; i += 2)
			r.put(columnsAndValues[i], columnsAndValues[i + 1]);
		return r;
	}
}
