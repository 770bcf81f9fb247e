/*
 * Reads the pixel height of the default display of the activity's window manager, filling a new
 * DisplayMetrics on every call.
 */
package my.RalsaLia.com.leave.View.timeSelector;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Size of the activity's display, in pixels.
 */
public class ScreenInfo {
	private Activity activity;

	public ScreenInfo(Activity activity) {
		this.activity = activity;
	}

	public int getHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
}
