package com.mobile.utils;

import java.util.HashMap;

import android.content.Context;
import android.content.SharedPreferences;

import com.mobile.bean.LocalInfo;

/**
 * Reads what registration stored: prefs setxml (server, port, account, password), iTimex_set (language) and
 * itimex_cache (service version, role, leave types).
 */
public class ReadLoaclStore {

	public static LocalInfo readDnsPort(Context context) {
		SharedPreferences spSetting = context.getSharedPreferences("setxml", Context.MODE_PRIVATE);
		LocalInfo info = new LocalInfo();
		// Missing keys read as "".
		info.url = spSetting.getString("row1", "");
		info.port = spSetting.getString("row2", "");
		info.userID = spSetting.getString("row3", "");
		info.password = spSetting.getString("row4", "");

		// Default from the device country: TW gives "0", CN gives "1" and any other country gives
		// "2".
		String country = context.getResources().getConfiguration().locale.getCountry();
		String _defaultlan;
		if (country.equals("TW")) {
			_defaultlan = "0";
		} else if (country.equals("CN")) {
			_defaultlan = "1";
		} else {
			_defaultlan = "2";
		}
		info.launge = _defaultlan;
		// A language chosen in the app overrides the country, with its codes reversed. A chosen 0
		// (English) sends "2", a chosen 2 (traditional) sends "0", and 1 stays "1". Any other
		// value keeps the country default.
		String _lan = context.getSharedPreferences("iTimex_set", Context.MODE_PRIVATE).getString("language", null);
		if ("0".equals(_lan)) {
			info.launge = "2";
		} else if ("1".equals(_lan)) {
			info.launge = "1";
		} else if ("2".equals(_lan)) {
			info.launge = "0";
		}
		return info;
	}

	/** The API level of the service version cached at the last registration or version check. */
	public static int getWebServiceVersion(Context context) {
		SharedPreferences cache = context.getSharedPreferences("itimex_cache", Context.MODE_PRIVATE);
		// A missing or empty version gives 0.
		return CommonFunc.ConvertToWebServiceVersion(cache.getString("itimexAPI_Version", ""));
	}

	public static String readUserRole(Context context) {
		SharedPreferences cache = context.getSharedPreferences("itimex_cache", Context.MODE_PRIVATE);
		String role = cache.getString("user_role", "");
		return role == null ? "" : role;
	}

	/** The leave types cached as "id:name;id:name", by id; empty when none are cached. */
	public static HashMap<Integer, String> readLeaveType(Context context) {
		SharedPreferences cache = context.getSharedPreferences("itimex_cache", Context.MODE_PRIVATE);
		HashMap<Integer, String> types = new HashMap<Integer, String>();
		// An empty cache splits into one empty item, which has no colon and is skipped.
		for (String item : cache.getString("leave_types", "").split(";")) {
			int sep = item.indexOf(":");
			// sep > 0 also skips items that start with a colon. Example: "3:Sick" maps 3 to
			// "Sick". A repeated id keeps its last name.
			if (sep > 0) {
				try {
					types.put(Integer.parseInt(item.substring(0, sep).trim()), item.substring(sep + 1));
				} catch (NumberFormatException e) {
					// A non-numeric id skips only that item.
					e.printStackTrace();
				}
			}
		}
		return types;
	}
}
