package com.mobile.utils;

import android.content.Context;

import my.RalsaLia.com.R;

/**
 * Display forms of the service's values.
 */
public class SystemEnum {

	/** "yyyy-MM-dd HH:mm:ss" (or with a T) as "yyyy-MM-dd HH:mm"; other texts as they are, null as "". */
	public static String timeFormat(String time) {
		if (time == null) {
			return "";
		}
		// Only the separators at positions 10 and 13 are checked. Characters 11 to 15 keep the
		// hour and minutes, and the seconds are dropped.
		if (time.length() >= 16 && time.charAt(13) == ':' && (time.charAt(10) == ' ' || time.charAt(10) == 'T')) {
			return time.substring(0, 10) + " " + time.substring(11, 16);
		}
		return time;
	}

	/** The text of an approval state code (0..6, as AuditLeaveInfo.stateId lists them). */
	public static String getApproveStateStr(Context context, int state) {
		String[] states = context.getResources().getStringArray(R.array.leave_state_array);
		// A code outside the array gives "" instead of throwing an index error.
		if (state < 0 || state >= states.length) {
			return "";
		}
		return states[state];
	}
}
