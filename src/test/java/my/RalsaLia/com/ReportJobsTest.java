/*
 * Drives each report screen under Robolectric against the local test service, whose store setUp
 * seeds once with two punches and two leaves. The screens load on their own threads, so await runs
 * the main looper until a condition yields a non-null value, and start, startNext and follow chain
 * each screen to the intent the previous one started. rows and texts read one TextView from every
 * list row, header rows skipped. Tests re-register the phone, switch network state or point the
 * server preference elsewhere to reach the offline, error and HTTPS paths. Several end by
 * asserting TestService.threadsEnd for the screens they opened.
 */
package my.RalsaLia.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import my.RalsaLia.com.adapter.reportDBAdapter;
import my.RalsaLia.com.report_view.reportDailyCheckin;
import my.RalsaLia.com.report_view.reportDailyQue;
import my.RalsaLia.com.report_view.reportLatePerDayStaff;
import my.RalsaLia.com.report_view.reportLeavePerYearStaff;
import my.RalsaLia.com.report_view.reportTimePerDayStaff;
import my.RalsaLia.com.report_view.reportTimePerMonthStaff;
import standin.Store;

/**
 * The report jobs, each started as the app starts it, against the service stand-in after punches were
 * sent to it: B001 punched in late on this month's first Monday (with a photo) and out that night, and has a day
 * of leave the day after; A002 is on leave today. The phone is registered to B002 (HR, sees every staff member).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {
	/**
	 * Format of day cells in the lateness and leave reports, such as a year, month and day joined
	 * by slashes.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
	/**
	 * First Monday on or after the 1st of this month. If the 1st is a Wednesday it is the 6th, and
	 * if the 1st is a Monday it is the 1st itself, so the day always lies in the current month.
	 */
	private static final LocalDate MONDAY = LocalDate.now().withDayOfMonth(1)
			.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
	/**
	 * Static, so the shared store gets the seed once while setUp runs before every test.
	 */
	private static boolean seeded;

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Every test starts registered as B002, who can see all staff. Tests that need B001's own
		// view register again.
		TestService.registerPhone(context, "B002", "1234");
		Store store = TestService.server().store;
		// The store is locked while written, since the service reads it on its own threads.
		synchronized (store) {
			if (!seeded) {
				seeded = true;
				// The 13:25 punch comes with a photo name and a position. The 22:05 punch has
				// "null,null" as its position and no photo.
				store.punches.add(punch("B001", MONDAY + " 13:25:00", "No. 1, City Hall Rd., Xinyi Dist., Taipei",
						"25.0375,121.5637", "B001pic.jpg"));
				store.punches.add(punch("B001", MONDAY + " 22:05:00", "No. 7, Sec. 5, Xinyi Rd., Xinyi Dist., Taipei",
						"null,null", null));
				// Type 1 leave for B001 falls on the day after MONDAY with a reason. Type 2 leave
				// for A002 falls today with none.
				store.leaves.add(leave("B001", MONDAY.plusDays(1), 1, "Family"));
				store.leaves.add(leave("A002", LocalDate.now(), 2, ""));
			}
		}
	}

	@Test
	public void reportsMenuOpensEachReportKind() {
		// init_tab 1 selects the "report" tab.
		MainNaviActivity tabs = Robolectric.buildActivity(MainNaviActivity.class,
				new Intent().putExtra("init_tab", 1)).setup().get();
		assertEquals("report", tabs.getTabHost().getCurrentTabTag());
		// The tab's content intent is built by hand with the tab host set as its parent, as a tab
		// child expects.
		Intent content = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("report")).getContentAsIntent();
		ActivityController<ReportMainActivity> tab = Robolectric.buildActivity(ReportMainActivity.class, content);
		shadowOf(tab.get()).setParent(tabs);
		ReportMainActivity menu = tab.setup().get();
		ListView kinds = (ListView) menu.findViewById(R.id.report_main_list);
		assertEquals(5, kinds.getAdapter().getCount());
		// Items 0 to 3 open report_activity with their index as a string in sel_report. Item 4
		// opens reportDailyQue instead.
		for (int i = 0; i < 5; i++) {
			kinds.performItemClick(null, i, i);
			Intent next = shadowOf(menu).getNextStartedActivity();
			if (i < 4) {
				assertEquals(report_activity.class.getName(), next.getComponent().getClassName());
				assertEquals(String.valueOf(i), next.getStringExtra("sel_report"));
			} else {
				assertEquals(reportDailyQue.class.getName(), next.getComponent().getClassName());
			}
		}
	}

	@Test
	public void staffListIsCachedFilteredRefreshedAndOpensTheChosenReport() {
		// The staff list shows all five staff members and also writes them to reportDBAdapter,
		// which then holds five rows.
		report_activity staffList = start(report_activity.class, new Intent().putExtra("sel_report", "1"));
		List<String> names = rows(staffList, R.id.textView1);
		assertEquals(5, names.size());
		assertTrue(names.contains("Lin Zhiming(B001)"));
		reportDBAdapter db = new reportDBAdapter(context);
		db.open();
		assertEquals(5, db.findAll().getCount());
		db.close();

		((EditText) staffList.findViewById(R.id.EditText01)).setText("chen");
		assertEquals(list("Chen Meiling(A003)"), rows(staffList, R.id.textView1));
		((EditText) staffList.findViewById(R.id.EditText01)).setText("");

		// A pull replaces the adapter, so the test waits for a different adapter object and then
		// expects the same names.
		ListAdapter before = staffList.getListAdapter();
		pull(staffList.getListView());
		await(() -> staffList.getListAdapter() != before ? staffList : null);
		assertEquals(names, rows(staffList, R.id.textView1));
		assertTrue(TestService.threadsEnd(report_activity.class));

		// One is added because position 0 of the list is the header row that rows leaves out.
		int b001 = names.indexOf("Lin Zhiming(B001)") + 1;
		staffList.getListView().performItemClick(null, b001, b001);
		Intent next = shadowOf(staffList).getNextStartedActivity();
		assertEquals(reportTimePerDayStaff.class.getName(), next.getComponent().getClassName());
		assertEquals("B001", next.getStringExtra("staffID"));
	}

	@Test
	public void punchCountsOpenTheDayWithItsPlacesMapAndPhoto() {
		// API version 2 is cached, and the server is stored with its scheme, to check that the
		// photo URL below is built without a second scheme.
		context.getSharedPreferences("itimex_cache", Context.MODE_PRIVATE).edit().putString("itimexAPI_Version", "2").commit();
		// the server as typed with its scheme
		context.getSharedPreferences("setxml", Context.MODE_PRIVATE).edit().putString("row1", "http://127.0.0.1").commit();
		reportTimePerDayStaff month = start(reportTimePerDayStaff.class, staff("B001"));
		List<String> counts = rows(month, R.id.textView2);
		// There is one row per day of the month, and index day - 1 is that day, for example the
		// 6th is index 5. The click uses position day because of the header row.
		assertEquals(LocalDate.now().lengthOfMonth(), counts.size());
		int day = MONDAY.getDayOfMonth();
		assertEquals("2", counts.get(day - 1));
		month.getListView().performItemClick(null, day, day);

		reportDailyCheckin punches = startNext(month, reportDailyCheckin.class);
		ListView list = punches.getListView();
		assertEquals(list(MONDAY + " 13:25:00", MONDAY + " 22:05:00"), rows(punches, R.id.textView1));
		// Position 1 is the first punch after the header. Its textView3 is visible for that punch.
		View first = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, first.findViewById(R.id.textView3).getVisibility());

		// Tapping a punch opens an item dialog. Item 1 starts the map with the punch's latitude,
		// and item 2 starts the photo viewer with the photo's URL under /WebService/upfiles on the
		// service port.
		list.performItemClick(first, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent map = shadowOf(punches).getNextStartedActivity();
		assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(25.0375, map.getDoubleExtra("lat", 0), 1e-9);

		list.performItemClick(first, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent photo = shadowOf(punches).getNextStartedActivity();
		assertEquals(TakePicPreviewActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + TestService.port() + "/WebService/upfiles/B001pic.jpg",
				photo.getStringExtra("pic_url"));

		// each pull reloads the day
		for (int i = 0; i < 2; i++) {
			ListAdapter before = punches.getListAdapter();
			pull(list);
			await(() -> punches.getListAdapter() != before ? punches : null);
		}
		assertTrue(TestService.threadsEnd(reportDailyCheckin.class, reportTimePerDayStaff.class));
	}

	@Test
	public void olderMonthScreenOpensTheDayAndTheYear() {
		// The older screens are run as B001 seeing their own punches.
		TestService.registerPhone(context, "B001", "1234");
		TestService.wifiOnly(context);
		reportByThisMonth4 month = Robolectric.buildActivity(reportByThisMonth4.class,
				new Intent().putExtra("highlight", true)).setup().get();
		ListView days = await(() -> listWithRows((ListView) month.findViewById(R.id.listview)));
		assertEquals(LocalDate.now().lengthOfMonth(), days.getAdapter().getCount());
		// This list has no header, so the day of the month minus one is the row index.
		int d = MONDAY.getDayOfMonth() - 1;
		assertEquals("2", texts(days, R.id.textView2).get(d));
		int today = LocalDate.now().getDayOfMonth() - 1;
		// Only today's row has a background. The row after it, wrapping to the first when today is
		// the last day, has none.
		assertTrue(days.getAdapter().getView(today, null, days).getBackground() != null);
		assertTrue(days.getAdapter().getView((today + 1) % days.getAdapter().getCount(), null, days).getBackground() == null);
		days.performItemClick(null, d, d);
		Intent dayIntent = shadowOf(month).getNextStartedActivity();
		// The day tap passes the day's punch count as totals.
		assertEquals(2, dayIntent.getIntExtra("totals", 0));
		// a count above the records the day's reply holds shows only those
		reportByDays2 day = Robolectric.buildActivity(reportByDays2.class, dayIntent.putExtra("totals", 3)).setup().get();
		ListView punches = await(() -> listWithRows((ListView) day.findViewById(R.id.listview)));
		assertEquals(list(MONDAY + " 13:25:00", MONDAY + " 22:05:00"), texts(punches, R.id.textView1));

		// In December there is no next month, so the previous button is used. selMonth must be the
		// current month plus or minus one, as a string.
		View next = month.findViewById(LocalDate.now().getMonthValue() < 12 ? R.id.next_btn : R.id.previous_btn);
		next.performClick();
		assertEquals(String.valueOf(LocalDate.now().getMonthValue() + (next.getId() == R.id.next_btn ? 1 : -1)),
				shadowOf(month).getNextStartedActivity().getStringExtra("selMonth"));
		// The back button leads to reportByYear2, where the row of MONDAY's month counts its 2
		// punches.
		month.findViewById(R.id.back_btn).performClick();
		reportByYear2 year = follow(month, reportByYear2.class);
		ListView months = await(() -> listWithRows((ListView) year.findViewById(R.id.listview)));
		assertEquals("2", texts(months, R.id.textView2).get(MONDAY.getMonthValue() - 1));
		assertTrue(TestService.threadsEnd(reportByThisMonth4.class, reportByDays2.class, reportByYear2.class));
	}

	@Test
	public void olderScreensKeepTheirOwnMonthAndYearWhenAnotherIsOpened() {
		TestService.registerPhone(context, "B001", "1234");
		boolean december = LocalDate.now().getMonthValue() == 12;
		reportByThisMonth4 month = Robolectric.buildActivity(reportByThisMonth4.class,
				new Intent().putExtra("highlight", true)).setup().get();
		ListView days = await(() -> listWithRows((ListView) month.findViewById(R.id.listview)));
		// Opens the neighbouring month, then checks that the first screen's rows and its day tap
		// still belong to the current month, with selMonth as an int here.
		month.findViewById(december ? R.id.previous_btn : R.id.next_btn).performClick();
		reportByThisMonth4 other = follow(month, reportByThisMonth4.class);
		await(() -> listWithRows((ListView) other.findViewById(R.id.listview)));
		int d = MONDAY.getDayOfMonth() - 1;
		assertEquals("2", texts(days, R.id.textView2).get(d));
		days.performItemClick(null, d, d);
		assertEquals(LocalDate.now().getMonthValue(), shadowOf(month).getNextStartedActivity().getIntExtra("selMonth", 0));
		// back to this month from the other one's button: today is marked
		other.findViewById(december ? R.id.next_btn : R.id.previous_btn).performClick();
		reportByThisMonth4 again = follow(other, reportByThisMonth4.class);
		ListView againDays = await(() -> listWithRows((ListView) again.findViewById(R.id.listview)));
		int today = LocalDate.now().getDayOfMonth() - 1;
		assertTrue(againDays.getAdapter().getView(today, null, againDays).getBackground() != null);

		String thisYear = String.valueOf(LocalDate.now().getYear());
		int m = MONDAY.getMonthValue() - 1;
		reportByYear2 year = Robolectric.buildActivity(reportByYear2.class, new Intent().putExtra("selYear", thisYear))
				.setup().get();
		ListView months = await(() -> listWithRows((ListView) year.findViewById(R.id.listview)));
		// Loading last year must leave this year's screen showing its own count, and the same
		// check is then made with the older report screen.
		year.findViewById(R.id.previous_btn).performClick();
		reportByYear2 lastYear = follow(year, reportByYear2.class);
		await(() -> listWithRows((ListView) lastYear.findViewById(R.id.listview)));
		assertEquals("2", texts(months, R.id.textView2).get(m));

		report older = Robolectric.buildActivity(report.class, new Intent().putExtra("selYear", thisYear)).setup().get();
		ListView olderMonths = await(() -> listWithRows((ListView) older.findViewById(R.id.listview)));
		report olderLastYear = Robolectric.buildActivity(report.class,
				new Intent().putExtra("selYear", String.valueOf(LocalDate.now().getYear() - 1))).setup().get();
		await(() -> listWithRows((ListView) olderLastYear.findViewById(R.id.listview)));
		assertEquals("2", texts(olderMonths, R.id.textView2).get(m));
	}

	@Test
	public void monthlyAttendanceShowsShiftsPunchesAndLeaveAndMovesMonths() {
		// The row for MONDAY shows the date and shift name, the 13:00 shift start and both punch
		// times. The next day ends with the name of leave type 1.
		reportTimePerMonthStaff a = start(reportTimePerMonthStaff.class, staff("B001"));
		List<String> days = rows(a, R.id.textView1);
		assertEquals(LocalDate.now().lengthOfMonth(), days.size());
		int i = MONDAY.getDayOfMonth() - 1;
		assertEquals(MONDAY.format(DateTimeFormatter.ofPattern("MM/dd")) + " Evening shift", days.get(i));
		assertEquals("13:00", rows(a, R.id.txt_duty_on).get(i));
		assertEquals("13:25", rows(a, R.id.txt_rp_on).get(i));
		assertEquals("22:05", rows(a, R.id.txt_rp_off).get(i));
		assertTrue(days.get(i + 1).endsWith("Annual leave"));

		assertTrue(TestService.threadsEnd(reportTimePerMonthStaff.class));
		// next_btn_1 passes next month as two digits, for example "05". The started screen has as
		// many rows as that month has days.
		a.findViewById(R.id.next_btn_1).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LocalDate.now().plusMonths(1).format(DateTimeFormatter.ofPattern("MM")), next.getStringExtra("selMonth"));
		assertEquals(LocalDate.now().plusMonths(1).lengthOfMonth(), rows(start(reportTimePerMonthStaff.class, next),
				R.id.textView1).size());
	}

	@Test
	public void latenessLeaveAndDailyCue() {
		// The only late day is MONDAY, at 25 minutes, the gap from the 13:00 start to the 13:25
		// punch.
		reportLatePerDayStaff late = start(reportLatePerDayStaff.class, staff("B001"));
		assertEquals(list(MONDAY.format(DAY)), rows(late, R.id.textView1));
		assertEquals(list("25"), rows(late, R.id.textView2));

		reportLeavePerYearStaff leave = start(reportLeavePerYearStaff.class, staff("B001"));
		// the leave tests may have added leaves of B001 to the shared service
		int row = rows(leave, R.id.textView_time).indexOf(MONDAY.plusDays(1).format(DAY) + " 09:00~18:00");
		assertTrue(row >= 0);
		assertEquals("Annual leave", rows(leave, R.id.textView_title).get(row));
		assertEquals("Family", rows(leave, R.id.textView_subject).get(row));

		// A002's entry in the daily cue starts with "On leave" and carries the staff member's
		// phone number.
		reportDailyQue cue = start(reportDailyQue.class, new Intent());
		int i = rows(cue, R.id.textView1_tt).indexOf("Li Dahua(A002)");
		assertTrue(rows(cue, R.id.textView2_ss).get(i).startsWith("On leave"));
		assertEquals("0912-345-002", rows(cue, R.id.textView3_tel).get(i));
		assertTrue(TestService.threadsEnd(reportLatePerDayStaff.class, reportLeavePerYearStaff.class, reportDailyQue.class));
	}

	@Test
	public void olderYearChainOpensMonthThenDayOfPunches() {
		TestService.registerPhone(context, "B001", "1234");
		TestService.wifiOnly(context);
		reportByYear years = Robolectric.buildActivity(reportByYear.class).setup().get();
		ListView yearList = (ListView) years.findViewById(R.id.list);
		// The position is the year's offset from the constant the year list starts at.
		int y = LocalDate.now().getYear() - 2012;
		yearList.performItemClick(null, y, y);

		report year = follow(years, report.class);
		ListView months = await(() -> listWithRows((ListView) year.findViewById(R.id.listview)));
		int m = MONDAY.getMonthValue() - 1;
		assertEquals("2", texts(months, R.id.textView2).get(m));
		months.performItemClick(null, m, m);

		reportByMonth month = follow(year, reportByMonth.class);
		// These older screens swap their layout for a bare ListView once loaded, so contentList
		// reads the content view's first child.
		ListView days = await(() -> contentList(month));
		int d = MONDAY.getDayOfMonth() - 1;
		assertEquals("2", texts(days, R.id.textView2).get(d));
		days.performItemClick(null, d, d);

		reportByDays day = follow(month, reportByDays.class);
		ListView punches = await(() -> contentList(day));
		assertEquals(list(MONDAY + " 13:25:00", MONDAY + " 22:05:00"), texts(punches, R.id.textView1));
		assertEquals("No. 1, City Hall Rd., Xinyi Dist., Taipei", texts(punches, R.id.textView2).get(0));
		assertTrue(TestService.threadsEnd(report.class, reportByMonth.class, reportByDays.class));
	}

	@Test
	public void errorsAndAServiceDownCloseTheScreenWithTheirMessage() {
		// The service's error text is shown as a toast and the screen closes, first for an unknown
		// staff ID and then for a wrong password.
		reportLeavePerYearStaff unknown = start(reportLeavePerYearStaff.class, staff("Z999"));
		assertTrue(unknown.isFinishing());
		assertEquals("No such staff member", ShadowToast.getTextOfLatestToast());

		TestService.registerPhone(context, "B002", "wrong");
		reportDailyQue cue = start(reportDailyQue.class, new Intent());
		assertTrue(cue.isFinishing());
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

		// The port is pointed at one that was just freed, so connecting fails. The setting stays
		// for the rest of this test, so the leave screen then fails the same way.
		context.getSharedPreferences("setxml", Context.MODE_PRIVATE).edit().putString("row2", String.valueOf(closedPort())).commit();
		reportByThisMonth4 down = Robolectric.buildActivity(reportByThisMonth4.class,
				new Intent().putExtra("highlight", true)).setup().get();
		await(() -> down.isFinishing() ? down : null);
		assertEquals(context.getString(R.string.error_no_server_connect), ShadowToast.getTextOfLatestToast());
		assertTrue(start(reportLeavePerYearStaff.class, staff("B001")).isFinishing());
		assertEquals(context.getString(R.string.error_no_server_connect), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineScreensShowTheirCachedRows() {
		// The first pass, made online, leaves each screen's rows in its cache.
		List<String> staffRows = rows(start(report_activity.class, new Intent().putExtra("sel_report", "0")), R.id.textView1);
		List<String> countRows = rows(start(reportTimePerDayStaff.class, staff("B001")), R.id.textView2);
		reportTimePerMonthStaff month = start(reportTimePerMonthStaff.class, staff("B001"));
		List<String> monthRows = rows(month, R.id.txt_rp_on);
		reportLatePerDayStaff late = start(reportLatePerDayStaff.class, staff("B001"));
		List<String> lateRows = rows(late, R.id.textView2);
		reportLeavePerYearStaff leave = start(reportLeavePerYearStaff.class, staff("B001"));
		List<String> leaveRows = rows(leave, R.id.textView_time);
		List<String> cueRows = rows(start(reportDailyQue.class, new Intent()), R.id.textView1_tt);

		// With both networks down, every screen shows the same rows as before, and the latest
		// toast is error_no_internet.
		setOnline(false);
		assertEquals(staffRows, rows(start(report_activity.class, new Intent().putExtra("sel_report", "0")), R.id.textView1));
		assertEquals(countRows, rows(start(reportTimePerDayStaff.class, staff("B001")), R.id.textView2));
		assertEquals(monthRows, rows(start(reportTimePerMonthStaff.class, staff("B001")), R.id.txt_rp_on));
		assertEquals(lateRows, rows(start(reportLatePerDayStaff.class, staff("B001")), R.id.textView2));
		assertEquals(leaveRows, rows(start(reportLeavePerYearStaff.class, staff("B001")), R.id.textView_time));
		assertEquals(cueRows, rows(start(reportDailyQue.class, new Intent()), R.id.textView1_tt));
		assertEquals(context.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void staffSearchOfflineWithNothingCachedShowsNoRows() {
		// Offline with nothing cached, filtering must give an empty list rather than fail.
		setOnline(false);
		report_activity staffList = Robolectric.buildActivity(report_activity.class,
				new Intent().putExtra("sel_report", "0")).setup().get();
		((EditText) staffList.findViewById(R.id.EditText01)).setText("chen");
		assertEquals(0, rows(staffList, R.id.textView1).size());
	}

	@Test
	public void reportScreensUseAnHttpsServerAddressAsGiven() throws Exception {
		String thisYear = String.valueOf(LocalDate.now().getYear());
		// The day extras are ints here, while some screens above are given strings.
		Intent day = new Intent().putExtra("selYear", MONDAY.getYear()).putExtra("selMonth", MONDAY.getMonthValue())
				.putExtra("selDate", MONDAY.getDayOfMonth()).putExtra("totals", 2);
		Map<Class<? extends Activity>, Intent> screens = new LinkedHashMap<Class<? extends Activity>, Intent>();
		screens.put(reportByThisMonth4.class, new Intent());
		screens.put(reportByYear2.class, new Intent().putExtra("selYear", thisYear));
		screens.put(report.class, new Intent().putExtra("selYear", thisYear));
		screens.put(reportByMonth.class, new Intent().putExtra("selMonth", 1).putExtra("years", thisYear));
		screens.put(reportByDays.class, day);
		screens.put(reportByDays2.class, day);
		screens.put(report_activity.class, new Intent().putExtra("sel_report", "0"));
		screens.put(reportDailyCheckin.class, new Intent(day).putExtra("staffID", "B001"));
		screens.put(reportLatePerDayStaff.class, staff("B001"));
		screens.put(reportDailyQue.class, new Intent());
		screens.put(reportTimePerDayStaff.class, staff("B001"));
		screens.put(reportTimePerMonthStaff.class, staff("B001"));
		screens.put(reportLeavePerYearStaff.class, staff("B001"));
		// Each screen is built inside TestService.sendsTls, which must return true. The screen's
		// simple name is the failure message.
		for (Map.Entry<Class<? extends Activity>, Intent> screen : screens.entrySet())
			assertTrue(screen.getKey().getSimpleName(), TestService.sendsTls(context, screen.getKey(),
					() -> Robolectric.buildActivity(screen.getKey(), screen.getValue()).setup()));
	}

	// ---- helpers

	private static Map<String, String> punch(String user, String time, String address, String latLng, String pic) {
		// Fields in the order a check-in sends them, with method InsertPunchDataLatlngPicMulti.
		// picName is added only when there is a photo.
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("userID", user);
		p.put("punchTime", time);
		p.put("langVersion", "2");
		p.put("googleLocation", address);
		p.put("macAddress", "");
		p.put("phoneType", "0");
		p.put("firstSubmit", "1");
		if (pic != null)
			p.put("picName", pic);
		p.put("latLng", latLng);
		p.put("method", "InsertPunchDataLatlngPicMulti");
		return p;
	}

	private static Map<String, Object> leave(String user, LocalDate day, int type, String reason) {
		Map<String, Object> l = new LinkedHashMap<String, Object>();
		// leaveID is 900 plus the type, so the two seeded leaves get different IDs.
		l.put("leaveID", 900 + type);
		l.put("userID", user);
		l.put("begin", day + " 09:00:00");
		l.put("end", day + " 18:00:00");
		l.put("type", type);
		l.put("reason", reason);
		l.put("stateId", 3);
		l.put("rows", new ArrayList<Map<String, Object>>());
		l.put("verdicts", new ArrayList<String[]>());
		return l;
	}

	private static int closedPort() {
		// Binds any free port and returns its number once the socket has closed, so nothing in
		// this test listens there. An IOException fails the test.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static Intent staff(String id) {
		// staffNAME is made from the ID, since these tests only check the ID.
		return new Intent().putExtra("staffID", id).putExtra("staffNAME", "Name of " + id);
	}

	private static List<String> list(String... items) {
		List<String> l = new ArrayList<String>();
		for (String s : items)
			l.add(s);
		return l;
	}

	/**
	 * Both mobile and Wi-Fi are marked connected or disconnected together, so neither one alone
	 * keeps the app online.
	 */
	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, online ? NetworkInfo.State.CONNECTED
					: NetworkInfo.State.DISCONNECTED));
	}

	/** Starts the screen and waits until its rows are shown or it has closed. */
	private static <T extends ListActivity> T start(Class<T> screen, Intent intent) {
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		// Stops waiting when the screen has closed, as error paths do, or once it has set a list
		// adapter.
		await(() -> a.isFinishing() || a.getListAdapter() != null ? a : null);
		return a;
	}

	/** The next screen the activity started, checked and started, once its rows are shown or it has closed. */
	private static <T extends ListActivity> T startNext(Activity from, Class<T> screen) {
		// Takes the intent the screen started, checks its class and starts it, waiting like start.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return start(screen, next);
	}

	/** Drags the list down by 400 pixels from its top and lets go. */
	private static void pull(ListView list) {
		// Presses at y 10, moves in 20-pixel steps from y 30 to y 410, with times rising by the
		// same amounts, and releases at y 410 after 500 ms.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 410; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 410, 0));
	}

	/** The next screen the activity started, checked to be of the given class, started with its intent. */
	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// Like startNext, but for any Activity and with no wait for rows.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** The list the older screens put in place of their layout once their rows are in. */
	private static ListView contentList(Activity a) {
		View v = ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// Gives null until that child is a ListView with rows, so await keeps waiting.
		return v instanceof ListView ? listWithRows((ListView) v) : null;
	}

	private static ListView listWithRows(ListView list) {
		// Null means the list is not loaded yet, either because it has no adapter or because the
		// adapter is empty.
		return list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null;
	}

	/** One text view's text in each row of the screen's list, the header row left out. */
	private static List<String> rows(ListActivity a, int textViewId) {
		return texts(a.getListView(), textViewId);
	}

	private static List<String> texts(ListView list, int textViewId) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Starts after the header rows. A null adapter gives an empty list.
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			texts.add(((TextView) row.findViewById(textViewId)).getText().toString());
		}
		return texts;
	}

	/** Runs the main looper until the condition gives a value (the screens load on their own threads), up to 20 s. */
	static <T> T await(Callable<T> condition) {
		// The deadline is 20000 ms, checked only after each try, so the condition gets one last
		// chance past it.
		long deadline = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				// Idling the main looper runs results that the loader threads posted back before
				// the condition is checked again.
				shadowOf(Looper.getMainLooper()).idle();
				T value = condition.call();
				if (value != null)
					return value;
				if (System.currentTimeMillis() > deadline)
					throw new AssertionError("timed out waiting");
				// Sleeps 20 ms between tries so that the loader threads can progress.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Any exception thrown by the condition or the sleep fails the test at once.
			throw new AssertionError(e);
		}
	}
}
