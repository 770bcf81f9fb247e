package my.RalsaLia.com;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import java.util.Locale;

import my.RalsaLia.com.setting_view.newSettings;

/*********************************************************
 * The launcher: shows the splash in the language chosen on the language screen, then opens the
 * tabs for a registered phone or the registration screen for a new one.
 *********************************************************/

public class ITimex2Activity extends Activity {

	private static final int SPLASH_TIME = 1500;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so the splash is inflated with the chosen locale's strings.
		applyLanguage();
		setContentView(R.layout.sp_screen);
		// After 1.5 s the next screen starts and the splash finishes, so back never returns to it.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivity(nextScreen());
				finish();
			}
		}, SPLASH_TIME);
	}

	/** iTimex_set/language: 0 English, 1 simplified, 2 traditional; unset keeps the system's. */
	private void applyLanguage() {
		String lan = getSharedPreferences("iTimex_set", MODE_PRIVATE).getString("language", "");
		Locale locale = null;
		if (lan.equals("0")) {
			locale = Locale.ENGLISH;
		} else if (lan.equals("1")) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if (lan.equals("2")) {
			locale = Locale.TAIWAN;
		}
		if (locale != null) {
			Resources res = getResources();
			Configuration conf = res.getConfiguration();
			// Changes the locale of these Resources in place. Screens that read them later also
			// see it.
			conf.locale = locale;
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
	}

	/**
	 * The tabs when setxml holds the server, port, account and password, else registration. Coming
	 * back from the location source, flag_from_NewCheckinActivity picks the check-in tab (true) or
	 * the settings tab (false).
	 */
	private Intent nextScreen() {
		SharedPreferences sp = getSharedPreferences("setxml", MODE_PRIVATE);
		// row1 counts as a server only when it is longer than 7 characters. The other three only
		// need to be non-empty.
		if (sp.getString("row1", "").length() > 7 && sp.getString("row2", "").length() > 0
				&& sp.getString("row3", "").length() > 0 && sp.getString("row4", "").length() > 0) {
			Intent intent = new Intent(this, MainNaviActivity.class);
			Bundle bundle = getIntent().getExtras();
			if (bundle != null && bundle.containsKey("flag_from_NewCheckinActivity")) {
				// true opens tab 0 (check-in) and false opens tab 3 (settings). Without the extra,
				// MainNaviActivity opens tab 0.
				intent.putExtra("init_tab", bundle.getBoolean("flag_from_NewCheckinActivity") ? 0 : 3);
			}
			return intent;
		}
		return new Intent(this, newSettings.class);
	}
}
