/*
 * Builds one list row per report kind by pairing NAMES and ICONS by index into a SimpleAdapter on
 * the platform's icon-and-text row layout. A click picks the target from the row's position: the
 * first four rows open report_activity with the position as a string, and any later row opens
 * reportDailyQue.
 */
package my.RalsaLia.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import my.RalsaLia.com.report_view.reportDailyQue;

/**
 * The reports tab of MainNaviActivity: lists the report kinds. Monthly attendance, punch counts,
 * lateness and leave pick a staff in report_activity (sel_report "0".."3"); the daily cue opens
 * reportDailyQue.
 */
public class ReportMainActivity extends Activity {

	/**
	 * NAMES and ICONS must keep the same length and order, and their first four entries must line
	 * up with the sel_report codes 0..3; a row inserted before the daily cue shifts every code
	 * after it.
	 */
	private static final int[] NAMES = { R.string.reports_month, R.string.reports_checkin,
			R.string.reports_late, R.string.reports_leave, R.string.reports_daily };
	private static final int[] ICONS = { R.drawable.monthly_report, R.drawable.punch_report,
			R.drawable.late_report, R.drawable.leave_report, R.drawable.cue_report };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_main);

		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < NAMES.length; i++) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("icon", ICONS[i]);
			row.put("name", getString(NAMES[i]));
			rows.add(row);
		}
		ListView list = (ListView) findViewById(R.id.report_main_list);
		list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.activity_list_item,
				new String[] { "icon", "name" }, new int[] { android.R.id.icon, android.R.id.text1 }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Lateness, at position 2, sends sel_report "2"; position 4 and any later one go
				// to the daily cue.
				if (position < 4) {
					intent.setClass(ReportMainActivity.this, report_activity.class);
					intent.putExtra("sel_report", String.valueOf(position));
				} else {
					intent.setClass(ReportMainActivity.this, reportDailyQue.class);
				}
				startActivity(intent);
			}
		});
	}
}
