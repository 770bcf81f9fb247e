/*
 * Builds the TabHost by adding one intent-backed tab per screen, then selects the starting tab
 * from the launching intent, so the order of the addTab calls fixes each tab's index.
 */
package my.RalsaLia.com;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import my.RalsaLia.com.leave.LeaveMainActivity;
import my.RalsaLia.com.setting_view.newSettings;

/*********************************************************
 * The main screen: tabs 0 check-in, 1 reports, 2 leave, 3 settings. Extra init_tab picks the
 * open tab; ShowMessage is handed to the check-in tab.
 *********************************************************/

@SuppressWarnings("deprecation")
public class MainNaviActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_navi);
		// one line a tab, in tab order
		addTab("checkin", R.string.checkin, R.drawable.tab_home, newCheckinActivity.class);
		addTab("report", R.string.reports_report, R.drawable.tab_search, ReportMainActivity.class);
		addTab("leave", R.string.leave_main_title_str, R.drawable.leave_leaving, LeaveMainActivity.class);
		addTab("setting", R.string.setting, R.drawable.tab_setting, newSettings.class);
		// Runs after all four addTab calls, because the index refers to tabs already added;
		// ITimex2Activity sends 0 or 3 here, and with no extra the check-in tab opens.
		getTabHost().setCurrentTab(getIntent().getIntExtra("init_tab", 0));
	}

	private void addTab(String tag, int label, int icon, Class<?> screen) {
		Intent intent = new Intent(this, screen);
		// Only the check-in tab gets ShowMessage, copied from this activity's intent and false
		// when it is absent.
		if (tag.equals("checkin")) {
			intent.putExtra("ShowMessage", getIntent().getBooleanExtra("ShowMessage", false));
		}
		TabHost host = getTabHost();
		host.addTab(host.newTabSpec(tag).setIndicator(getString(label), getResources().getDrawable(icon))
				.setContent(intent));
	}
}
