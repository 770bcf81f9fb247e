/*
 * Stands in for the data of the company's attendance web service (see ServiceStandIn): the seed file's staff,
 * departments, roles, leave types, shifts, leave balances and places, and what the service is sent while it runs
 * (phone registrations, punches, photos, leave requests). The server locks the Store while an area answers.
 *
 * Seed file (stubs/standin/seed.txt): one record a line, fields separated by "|", "#" starts a comment line. A name
 * written "Traditional/Simplified/English" is read with name(text, langVersion). Lines of a kind not read here are
 * kept in records(kind).
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
	public static class Staff {
		public final String id, password, name, dept, role;

		Staff(String[] f) {
			id = f[1];
			password = f[2];
			name = f[3];
			dept = f[4];
			role = f[5];
		}
	}

	public static class Dept {
		public final String id, name, approver;

		Dept(String[] f) {
			id = f[1];
			name = f[2];
			approver = f[3];
		}
	}

	public static class LeaveType {
		public final int id;
		public final String code, name;

		LeaveType(String[] f) {
			id = Integer.parseInt(f[1]);
			code = f[2];
			name = f[3];
		}
	}

	public static class Shift {
		public final String id, name, start, end;

		Shift(String[] f) {
			id = f[1];
			name = f[2];
			start = f[3];
			end = f[4];
		}
	}

	public static class Place {
		public final String name, address;
		public final double lat, lng;

		Place(String[] f) {
			name = f[1];
			address = f[2];
			lat = Double.parseDouble(f[3]);
			lng = Double.parseDouble(f[4]);
		}
	}

	/** The service's version text, as CheckServiceVersionMulti answers it. */
	public String version = "";
	public final Map<String, Staff> staff = new LinkedHashMap<String, Staff>();
	public final Map<String, Dept> depts = new LinkedHashMap<String, Dept>();
	/** Role names by role code. */
	public final Map<String, String> roles = new LinkedHashMap<String, String>();
	public final Map<Integer, LeaveType> leaveTypes = new LinkedHashMap<Integer, LeaveType>();
	public final Map<String, Shift> shifts = new LinkedHashMap<String, Shift>();
	/** Leave days left, by staff id and leave type id written "A001|1". */
	public final Map<String, Double> balances = new HashMap<String, Double>();
	public final List<Place> places = new ArrayList<Place>();
	private final Map<String, List<String[]>> records = new HashMap<String, List<String[]>>();

	/** The registered phone's MAC address by staff id. */
	public final Map<String, String> registrations = new HashMap<String, String>();
	/** The punches received, each the parameters of its call. */
	public final List<Map<String, String>> punches = new ArrayList<Map<String, String>>();
	/** Uploaded photos by name. */
	public final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	/** The leave requests received, each a map of its fields; nextLeaveId numbers them. */
	public final List<Map<String, Object>> leaves = new ArrayList<Map<String, Object>>();
	public int nextLeaveId = 1;

	static Store load(String path) throws IOException {
		Store s = new Store();
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("version"))
				s.version = f[1];
			else if (f[0].equals("dept"))
				s.depts.put(f[1], new Dept(f));
			else if (f[0].equals("role"))
				s.roles.put(f[1], f[2]);
			else if (f[0].equals("staff"))
				s.staff.put(f[1], new Staff(f));
			else if (f[0].equals("leavetype"))
				s.leaveTypes.put(Integer.valueOf(f[1]), new LeaveType(f));
			else if (f[0].equals("shift"))
				s.shifts.put(f[1], new Shift(f));
			else if (f[0].equals("balance"))
				s.balances.put(f[1] + "|" + f[2], Double.valueOf(f[3]));
			else if (f[0].equals("place"))
				s.places.add(new Place(f));
			else {
				if (!s.records.containsKey(f[0]))
					s.records.put(f[0], new ArrayList<String[]>());
				s.records.get(f[0]).add(f);
			}
		}
		return s;
	}

	/** The seed lines of a kind this class doesn't read, each split at "|". */
	public List<String[]> records(String kind) {
		List<String[]> r = records.get(kind);
		return r == null ? Collections.<String[]>emptyList() : r;
	}

	/** The part of a "Traditional/Simplified/English" name for langVersion "0", "1" or "2" (else the first). */
	public static String name(String text, String langVersion) {
		String[] parts = text.split("/");
		int i = "1".equals(langVersion) ? 1 : "2".equals(langVersion) ? 2 : 0;
		return parts[i < parts.length ? i : 0];
	}
}
