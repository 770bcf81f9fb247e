package com.mobile.utils;

import android.content.Context;

/**
 * Stores local state of the app: whether the account's last registration or login succeeded.
 */
public class LoaclStore {

	public static void setUserStatus(Context context, boolean status) {
		// commit writes synchronously. These are the same itimex_cache prefs that ReadLoaclStore
		// reads.
		context.getSharedPreferences("itimex_cache", Context.MODE_PRIVATE).edit().putBoolean("user_status", status).commit();
	}
}
