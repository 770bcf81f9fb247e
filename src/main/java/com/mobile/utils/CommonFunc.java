package com.mobile.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import android.os.Environment;

/**
 * The app's log files, the Wi-Fi MAC address and the service version level.
 */
public class CommonFunc {

	/** The account that the error log lines are tagged with, set after a successful registration or login. */
	public static String UserIdForLog = "";

	private static final String LOG_PATH = Environment.getExternalStorageDirectory().getPath() + "/my.RalsaLia.com/log/";

	/** Appends "time|user|msg" to the app log; false when it can't be written. */
	public static boolean AddAppLog2(String user, String msg) {
		return appendLine("AppLog.txt", user + "|" + msg);
	}

	public static void writeErrorLog2(String msg) {
		appendLine("ErrorLog.txt", UserIdForLog + "|" + msg);
	}

	/**
	 * Creates the log folder if needed and appends one timestamped line. Any IOException gives
	 * false and is never thrown.
	 */
	private static boolean appendLine(String fileName, String line) {
		try {
			File dir = new File(LOG_PATH);
			dir.mkdirs();
			FileWriter writer = new FileWriter(new File(dir, fileName), true);
			try {
				// A new formatter on each call keeps concurrent callers apart, because
				// SimpleDateFormat is not thread-safe.
				writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + "|" + line + "\n");
			} finally {
				// Closed even when the write fails.
				writer.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The MAC of the wlan0 interface as "AA:BB:CC:DD:EE:FF", null when it can't be read. */
	public static String getWifiMacAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Only wlan0 counts. With no such interface the loop ends and null is returned.
				if (!nif.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				byte[] mac = nif.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					return null;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					// Each byte becomes two upper-case hex digits plus a colon, so 10 gives "0A:"
					// and -1 gives "FF:".
					sb.append(String.format("%02X:", b));
				}
				// Drops the trailing colon.
				sb.deleteCharAt(sb.length() - 1);
				return sb.toString();
			}
		} catch (Exception e) {
			// Failures are written to the error log and give null.
			writeErrorLog2("getWifiMacAddress:" + e.getMessage());
		}
		return null;
	}

	/** The API level of the service's version text ("2", "2.1"): its leading number, 0 when it has none. */
	public static int ConvertToWebServiceVersion(String serverVersion) {
		if (serverVersion == null) {
			return 0;
		}
		// Keeps the leading digits only: "2.1" gives "2". Text that doesn't start with a digit
		// stays as it is. Such text, an empty string or a number too large for an int then fails
		// to parse, which gives 0.
		String digits = serverVersion.trim().replaceAll("^(\\d+).*$", "$1");
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
