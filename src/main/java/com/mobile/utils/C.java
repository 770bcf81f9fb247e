/*
 * Shared helpers: an untitled progress dialog from the progres_bar layout that can't be cancelled,
 * a connectivity check, and the external-storage folder where check-in pictures are written.
 */
package com.mobile.utils;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Window;

import my.RalsaLia.com.R;

/**
 * Common dialog, network check and the folder of photos waiting to upload.
 */
public class C {

	public static final String PCI_STORE_PATH = Environment.getExternalStorageDirectory().getPath() + "/my.RalsaLia.com/pic/";

	public static Dialog createProgressDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progres_bar);
		dialog.setCancelable(false);
		return dialog;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
