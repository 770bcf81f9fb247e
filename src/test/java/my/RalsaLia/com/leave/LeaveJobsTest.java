/*
 * Runs the leave screens under Robolectric against the shared local test service. Leaves are also
 * set up, approved or listed by calling LeaveAuditImpl directly, and the service's Store is read
 * to check what the screens sent. register writes the prefs a registered phone has; home hosts the
 * leave tab in the main screen and waits for its balance; next builds whatever screen was started
 * last; giveResult passes results back; waitFor polls the main looper. After each test the
 * AsyncTask serial queue is drained, so loads started by one test finish before the next one
 * starts.
 */
package my.RalsaLia.com.leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import my.RalsaLia.com.MainNaviActivity;
import my.RalsaLia.com.R;
import my.RalsaLia.com.TestService;
import my.RalsaLia.com.leave.View.timeSelector.WheelView;
import my.RalsaLia.com.leave.adapter.AuditMainAdapter;
import my.RalsaLia.com.leave.impl.LeaveAuditImpl;
import my.RalsaLia.com.leave.model.Audit;
import my.RalsaLia.com.leave.model.AuditLeaveInfo;
import my.RalsaLia.com.leave.model.LeavePermit;
import my.RalsaLia.com.leave.model.LeaveRecodDetail;
import my.RalsaLia.com.leave.model.LeaveRecord;
import standin.Store;

/**
 * The leave jobs against the service stand-in: home, request, history, approval and HR deduction, with the error
 * paths the screens check. Each test uses its own staff and weeks of this year, as the stand-in is shared.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveJobsTest {
	/**
	 * The Robolectric application, whose prefs are fresh in each test.
	 */
	private Context context;
	/**
	 * The service's data, shared by every test in the JVM; only the leaves and weeks a test
	 * creates for its own staff are checked.
	 */
	private Store store;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Starts the service on first use.
		store = TestService.server().store;
	}

	/** Lets the screens' last loads (such as the list reload after an approval) finish within their own test. */
	@After
	public void finishLoads() throws Exception {
		// A no-op placed behind every earlier task on the serial executor, which runs tasks one at
		// a time in order, so when this one completes, all earlier loads have run.
		FutureTask<Void> last = new FutureTask<Void>(new Callable<Void>() {
			public Void call() {
				return null;
			}
		});
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		// A 20 s limit; a stuck load fails the test with a TimeoutException. The idle that follows
		// delivers the tasks' main-thread results.
		last.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The prefs registration leaves: setxml, and itimex_cache's leave types and role. */
	private void register(String userId) {
		TestService.registerPhone(context, userId, "1234");
		// The same four types, numbered 1 to 4, that the requests in these tests use. The role is
		// copied from the service's staff record, so the home screen enables the buttons for that
		// role.
		context.getSharedPreferences("itimex_cache", Context.MODE_PRIVATE).edit()
				.putString("leave_types", "1:Annual leave;2:Sick leave;3:Personal leave;4:Marriage leave")
				.putString("user_role", store.staff.get(userId).role).commit();
	}

	private LeaveAuditImpl impl() {
		return LeaveAuditImpl.getInstance(context, "127.0.0.1", String.valueOf(TestService.port()), "2");
	}

	/** The day (0 Monday .. 6 Sunday) of the given week of this year, "yyyy-MM-dd". */
	private static String day(int week, int weekday) {
		Calendar c = Calendar.getInstance();
		// Moves forward from 1 January to the first Monday, then adds whole weeks and days. For
		// example, if 1 January is a Thursday, the first Monday is 5 January and day(2, 0) is 19
		// January.
		c.set(Calendar.DAY_OF_YEAR, 1);
		while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			c.add(Calendar.DATE, 1);
		c.add(Calendar.DATE, 7 * week + weekday);
		// Locale.US keeps the digits and format in the form the service and the screens compare.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	/** Requests a leave through the service and gives its id. */
	private int request(String userId, String begin, String end, int type) {
		// res 0 means the request was accepted. The id is taken as the value just below the
		// service's counter, so no other request may run in between.
		assertEquals(0, impl().requestLeave(userId, "", begin, end, String.valueOf(type), "family matters").res);
		return store.nextLeaveId - 1;
	}

	private Map<String, Object> leave(int id) {
		for (Map<String, Object> l : store.leaves)
			if (l.get("leaveID").equals(id))
				return l;
		return null;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idles before each check, so results already posted are delivered first; fails after
			// 20 s of real time.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen the activity started last. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from) {
		// Fails if nothing was started; otherwise loads the class named by the intent and builds
		// it through resume.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands a finished screen's result back to the one that started it for that result. */
	private static void giveResult(Activity from, Activity finished) {
		// The finished screen's intent is the key that Robolectric uses to find the request code
		// of the matching startActivityForResult.
		shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The leave tab of the main screen, hosted in it, once loaded. */
	private LeaveMainActivity home(String userId) throws Exception {
		register(userId);
		MainNaviActivity main = Robolectric.buildActivity(MainNaviActivity.class).setup().get();
		// The leave tab is made current before its page is built, as it would be when a user taps
		// it.
		main.getTabHost().setCurrentTabByTag("leave");
		Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("leave")).getContentAsIntent();
		ActivityController<LeaveMainActivity> tab = Robolectric.buildActivity(LeaveMainActivity.class, content);
		shadowOf(tab.get()).setParent(main);
		final LeaveMainActivity home = tab.setup().get();
		// Text with ":0.0" in it means the balance has not loaded yet.
		waitFor(() -> text(home, R.id.leave_main_avilable_id).indexOf(":0.0") < 0);
		return home;
	}

	/** Drags the wheel until target is its current item. */
	private static void turn(WheelView wheel, int target) {
		// One fifth of the wheel's height is taken as one item. Dragging down by dy moves toward
		// lower items; for example, from item 3 to item 1 on a 250 px wheel, step is 50 and the
		// finger moves from 100 to 200. The final assert checks where the wheel stopped.
		int step = wheel.getHeight() / 5, dy = (wheel.getCurrentItem() - target) * step;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
		assertEquals(target, wheel.getCurrentItem());
	}

	@Test
	public void homeShowsTheLatestLeaveTheBalanceAndTheRoleButtons() throws Exception {
		final LeaveMainActivity home = home("A001");
		// Balances are keyed "user|type"; type 1 is annual leave.
		assertEquals("Annual leave left:" + store.balances.get("A001|1") + " days", text(home, R.id.leave_main_avilable_id));
		// A request made through the service is shown only after the refresh button reloads the
		// screen, with seconds dropped from the times.
		request("A001", day(2, 0) + " 09:00:00", day(2, 0) + " 18:00:00", 3);
		click(home, R.id.leave_main_reflush);
		final String time = day(2, 0) + " 09:00~" + day(2, 0) + " 18:00";
		waitFor(() -> time.equals(text(home, R.id.leave_main_summary_leave_time_id)));
		assertEquals("Awaiting approval", text(home, R.id.leave_main_summary_audit_status_id));
		// staff (role 0): neither approval nor deduction opens
		click(home, R.id.leave_main_approval_id);
		click(home, R.id.leave_main_minus_leave_id);
		// Null here means that neither button opened a screen.
		assertNull(shadowOf(home).getNextStartedActivity());
		click(home, R.id.leave_main_more_leaves_lyt);
		assertEquals(LeaveHistoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// a server saved with https is called so
		assertTrue(TestService.sendsTls(context, LeaveMainActivity.class,
				() -> Robolectric.buildActivity(LeaveMainActivity.class).setup()));
	}

	@Test
	public void requestPicksTypeTimeAndReasonPreviewsTheShiftsAndSubmits() throws Exception {
		// The Monday of week 5; this test has those days to itself.
		String day = day(5, 0);
		LeaveMainActivity home = home("B001");
		click(home, R.id.leave_main_request_leave_id);
		LeavePermitActivity permit = next(home);

		click(permit, R.id.leave_permit_type_Rlt_id);
		LeaveTypeListActivity types = next(permit);
		ListView typeList = (ListView) types.findViewById(R.id.leave_type_listview_id);
		View row = typeList.getAdapter().getView(2, null, typeList);
		// Position 2 is the third type in the prefs, "Personal leave", which is type 3 in the
		// request.
		typeList.performItemClick(row, 2, 2);
		giveResult(permit, types);
		assertEquals("Personal leave", text(permit, R.id.leave_permit_type_tvw_id));

		click(permit, R.id.leave_permit_time_from_lty);
		Dialog wheels = ShadowDialog.getLatestDialog();
		// Both wheels count from zero, so month and day are one less than in the date; for
		// example, a date in February on the 3rd turns the wheels to items 1 and 2.
		turn((WheelView) wheels.findViewById(R.id.month), Integer.parseInt(day.substring(5, 7)) - 1);
		turn((WheelView) wheels.findViewById(R.id.day), Integer.parseInt(day.substring(8)) - 1);
		// The start hour is left where the dialog puts it; the submitted begin is expected to be
		// 09:00.
		wheels.findViewById(R.id.time_select_confim_btn_id).performClick();
		assertFalse(wheels.isShowing());
		// an end before the start is refused and the dialog stays
		click(permit, R.id.leave_permit_time_to_lty);
		// The same dialog is reused for the end time. Hour 8 on the same day is before the 09:00
		// start.
		turn((WheelView) wheels.findViewById(R.id.hour), 8);
		wheels.findViewById(R.id.time_select_confim_btn_id).performClick();
		assertEquals("The end time must not be before the start time", toast());
		assertTrue(wheels.isShowing());
		turn((WheelView) wheels.findViewById(R.id.hour), 18);
		wheels.findViewById(R.id.time_select_confim_btn_id).performClick();
		assertFalse(wheels.isShowing());

		click(permit, R.id.leave_permit_reason_edit_id);
		LeaveReasonEditActivity reason = next(permit);
		((TextView) reason.findViewById(R.id.leave_reson_edit_muledt_id)).setText("moving house");
		click(reason, R.id.leave_top_right_id);
		giveResult(permit, reason);
		assertEquals("moving house", text(permit, R.id.leave_permit_reason_edit_id));

		click(permit, R.id.leave_permit_next);
		final LeavePermitDetailListActivity detail = next(permit);
		final ListView shifts = (ListView) detail.findViewById(R.id.leave_detail_list_id);
		waitFor(() -> shifts.getAdapter().getCount() > 0);
		// The day yields one shift.
		assertEquals(1, shifts.getAdapter().getCount());
		// The new request is expected at the end of store.leaves, at the index equal to the size
		// counted here.
		int before = store.leaves.size();
		click(detail, R.id.leave_top_right_id);
		waitFor(() -> detail.isFinishing());
		assertEquals("Leave requested", toast());
		Map<String, Object> sent = store.leaves.get(before);
		assertEquals(day + " 09:00:00", sent.get("begin"));
		assertEquals(day + " 18:00:00", sent.get("end"));
		// The type is stored as an int.
		assertEquals(3, sent.get("type"));
		assertEquals("moving house", sent.get("reason"));
		// the draft is cleared and not saved again when the request screen pauses
		Robolectric.buildActivity(LeavePermitActivity.class).get();
		assertFalse(context.getSharedPreferences("leave_permit", Context.MODE_PRIVATE).contains("reason"));
	}

	@Test
	public void historyListsExpandsEmailsAndCancels() throws Exception {
		// Requested before the home screen loads, so the history list includes it and is expected
		// to show it as group 0.
		final int id = request("A003", day(8, 0) + " 09:00:00", day(8, 0) + " 13:00:00", 3);
		LeaveMainActivity home = home("A003");
		click(home, R.id.leave_main_more_leaves_lyt);
		final LeaveHistoryActivity history = next(home);
		final ExpandableListView list = (ExpandableListView) history.findViewById(R.id.leave_history_expandList_id);
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
		final int g = 0;
		assertEquals(id, ((LeaveRecord) list.getExpandableListAdapter().getGroup(g)).leave.leaveID);
		list.expandGroup(g);
		waitFor(() -> list.getExpandableListAdapter().getChildrenCount(g) > 0);
		// A morning from 09:00 to 13:00 counts as 0.5 day.
		assertEquals("0.5", ((LeaveRecodDetail) list.getExpandableListAdapter().getChild(g, 0)).day);

		// The group view is built from the adapter to reach its "more" button, which opens a menu:
		// item 0 emails the approver and item 1 cancels the leave.
		View groupView = list.getExpandableListAdapter().getGroupView(g, true, null, list);
		groupView.findViewById(R.id.leave_history_group_item_more).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		waitFor(() -> "Email sent to the approver".equals(toast()));
		// The service's email count for this leave reaches 2.
		assertEquals(2, leave(id).get("emails"));

		groupView.findViewById(R.id.leave_history_group_item_more).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> "Leave cancelled".equals(toast()));
		assertNull(leave(id));
	}

	/** Opens the leave from the approval or deduction list. */
	private static AuditDetailActivity openDetail(AuditMainActivity main, final int id) throws Exception {
		final ExpandableListView list = (ExpandableListView) main.findViewById(R.id.audit_main_expand_list_id);
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
		int g = 0;
		// Scans the groups for the leave; it must be in the list.
		while (((AuditLeaveInfo) list.getExpandableListAdapter().getGroup(g)).leaveID != id)
			g++;
		View row = list.getExpandableListAdapter().getGroupView(g, true, null, list);
		// The list click needs the flat position of the group, not its index.
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
		final AuditDetailActivity detail = next(main);
		// The detail screen is ready once its first tab holds the shift rows.
		waitFor(() -> detailTab(detail) != null && detailTab(detail).mDataList != null);
		return detail;
	}

	private static FragmentAuditDetail detailTab(AuditDetailActivity detail) {
		return (FragmentAuditDetail) tab(detail, 0);
	}

	private static Fragment tab(AuditDetailActivity detail, int page) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>".
		return detail.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.audit_detail_main_viewPager + ":" + page);
	}

	/** Presses an action of the detail screen, waits for its message and hands the result to the list. */
	private static String act(AuditMainActivity main, final AuditDetailActivity detail, int button) throws Exception {
		// Cleared first, so the wait below sees only this action's message.
		ShadowToast.reset();
		click(detail, button);
		waitFor(() -> toast() != null);
		String message = toast();
		assertTrue(detail.isFinishing());
		// The finished screen's result goes back to the list, which reloads; the drain after each
		// test waits for that reload.
		giveResult(main, detail);
		return message;
	}

	@Test
	public void approverEditsShiftsThenApprovesForwardsOrRejects() throws Exception {
		// Three leaves of A001 in separate weeks, so each can be handled in a different way by
		// A002, who can approve but has no deduction access.
		int approved = request("A001", day(11, 0) + " 09:00:00", day(11, 1) + " 18:00:00", 3);
		int forwarded = request("A001", day(12, 0) + " 09:00:00", day(12, 0) + " 18:00:00", 3);
		int rejected = request("A001", day(13, 0) + " 09:00:00", day(13, 0) + " 18:00:00", 3);
		LeaveMainActivity home = home("A002");
		click(home, R.id.leave_main_minus_leave_id);
		assertNull(shadowOf(home).getNextStartedActivity());
		click(home, R.id.leave_main_approval_id);
		AuditMainActivity main = next(home);

		AuditDetailActivity detail = openDetail(main, approved);
		View tab = detailTab(detail).getView();
		ListView rows = (ListView) tab.findViewById(R.id.audtit_detail_tab1_listview);
		// The approved leave runs from Monday to Tuesday, so it has two shift rows.
		assertEquals(2, rows.getAdapter().getCount());
		tab.findViewById(R.id.audit_detail_bach_deduct_lyt).performClick();
		// The batch choice sets every row to no deduction; row 0 is then edited back to a 0.5-day
		// deduction.
		ShadowDialog.getLatestDialog().findViewById(R.id.audit_batch_disdeduct).performClick();
		assertEquals("No deduction", ((Audit) rows.getAdapter().getItem(1)).deduct);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		AuditUpdateActivity update = next(detail);
		((CheckBox) update.findViewById(R.id.audit_update_deduct)).setChecked(true);
		((TextView) update.findViewById(R.id.audit_update_day)).setText("0.5");
		click(update, R.id.leave_top_right_id);
		giveResult(detail, update);
		assertEquals("0.5", ((Audit) rows.getAdapter().getItem(0)).day);
		// The left button approves, the middle one forwards to the next approver, and the right
		// one rejects.
		assertEquals("Approved; waiting for HR to deduct the leave", act(main, detail, R.id.audit_detai_main_left_do));
		assertEquals(2, leave(approved).get("stateId"));
		// The service receives each row's deduct and flag in order, so only row 0 keeps a
		// deduction.
		assertEquals("[0.5, true, 1.0, false]", rowsAtService(approved));

		detail = openDetail(main, forwarded);
		assertEquals("Approved and forwarded to the next approver", act(main, detail, R.id.audit_detai_main_middle_do));
		assertEquals("B002", leave(forwarded).get("approver"));
		detail = openDetail(main, rejected);
		assertEquals("Rejected", act(main, detail, R.id.audit_detai_main_right_do));
		assertEquals(5, leave(rejected).get("stateId"));
	}

	@Test
	public void approvalListTakesAFreshlyLoadedList() {
		request("A001", day(27, 0) + " 09:00:00", day(27, 0) + " 18:00:00", 3);
		AuditMainAdapter adapter = new AuditMainAdapter(context, new ArrayList<AuditLeaveInfo>(), false);
		final int[] changes = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		// Loading a new list must notify observers exactly once, and each group must have one
		// child.
		adapter.reSetData(impl().getPendingApprovalList("A002", false));
		assertEquals(1, changes[0]);
		assertTrue(adapter.getGroupCount() > 0);
		for (int g = 0; g < adapter.getGroupCount(); g++)
			assertEquals(1, adapter.getChildrenCount(g));
	}

	/** The detail screen as A002's approval list opens it for the given leave. */
	private Intent detailIntent(int id) {
		register("A002");
		// If the leave is not in A002's pending list, the intent has no extra.
		Intent intent = new Intent(context, AuditDetailActivity.class);
		for (AuditLeaveInfo l : impl().getPendingApprovalList("A002", false))
			if (l.leaveID == id)
				intent.putExtra("audit_leave_info", l);
		return intent;
	}

	private static boolean tabsLoaded(AuditDetailActivity detail) {
		// Both tabs must be built: the first with its rows, the second with its list's adapter.
		return detailTab(detail) != null && detailTab(detail).mDataList != null && tab(detail, 1).getView() != null
				&& ((ListView) tab(detail, 1).getView().findViewById(R.id.audit_history_tab2_lvw)).getAdapter() != null;
	}

	@Test
	public void detailTabsLoadAgainWhenTheScreenIsRestoredInANewProcessOrRotated() throws Exception {
		Intent intent = detailIntent(request("A001", day(25, 0) + " 09:00:00", day(25, 0) + " 18:00:00", 3));
		ActivityController<AuditDetailActivity> first = Robolectric.buildActivity(AuditDetailActivity.class, intent).setup();
		waitFor(() -> tabsLoaded(first.get()));
		Bundle state = new Bundle();
		// The saved state keeps the fragments, which come back when the screen is built again from
		// the bundle.
		first.saveInstanceState(state).pause().stop().destroy();
		// a new process has the fragments' static fields unset
		for (Class<?> c : new Class<?>[] { FragmentAuditDetail.class, FragmentAuditHistory.class })
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, f.getType() == boolean.class ? (Object) false : null);
				}
		final ActivityController<AuditDetailActivity> screen = Robolectric.buildActivity(AuditDetailActivity.class, intent)
				.setup(state);
		waitFor(() -> tabsLoaded(screen.get()));
		// recreate rebuilds the screen as a rotation does, and the tabs must load again.
		screen.recreate();
		waitFor(() -> tabsLoaded(screen.get()));
		// the rebuilt history tab shows its progress on the rebuilt screen, not on the destroyed one
		assertSame(screen.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		// and the rebuilt screen acts on the rows its tab shows
		ShadowToast.reset();
		click(screen.get(), R.id.audit_detai_main_right_do);
		waitFor(() -> toast() != null);
		// The rejection applies to the leave shown by the rebuilt tabs.
		assertEquals("Rejected", toast());
	}

	@Test
	public void detailScreenActedOnEarlyOrLeftWhileLoadingOffline() throws Exception {
		Intent intent = detailIntent(request("A001", day(26, 0) + " 09:00:00", day(26, 0) + " 18:00:00", 3));
		// AsyncTasks now wait in this executor until runAll, so the test decides when the screen's
		// loads run.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// an action before the role reply has built the tabs
		AuditDetailActivity early = Robolectric.buildActivity(AuditDetailActivity.class, intent).create().get();
		early.findViewById(R.id.audit_detai_main_left_do).performClick();
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The leave's shifts are not loaded", toast());
		// the screen is left while its tabs load with no network
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final ActivityController<AuditDetailActivity> screen = Robolectric.buildActivity(AuditDetailActivity.class, intent)
				.setup();
		// Wait only until tab 1 exists; its loads are still queued, and they run after the screen
		// is destroyed.
		waitFor(() -> tab(screen.get(), 1) != null && tab(screen.get(), 1).getView() != null);
		screen.pause().stop().destroy();
		ShadowToast.reset();
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// The queued load still reports the missing network after the screen has gone.
		assertEquals("No network connection.", toast());
	}

	@SuppressWarnings("unchecked")
	private String rowsAtService(int id) {
		// Builds "[deduct, flag, deduct, flag]" from the rows in order, with a comma between rows.
		StringBuilder b = new StringBuilder();
		for (Map<String, Object> r : (java.util.List<Map<String, Object>>) leave(id).get("rows"))
			b.append(b.length() > 0 ? ", " : "").append(r.get("deduct")).append(", ").append(r.get("flag"));
		return "[" + b + "]";
	}

	@Test
	public void hrConfirmsTheDeductionOfAnApprovedLeave() throws Exception {
		int id = request("B001", day(15, 0) + " 13:00:00", day(15, 0) + " 22:00:00", 1);
		// The leave is approved by B002 directly through the service, so it waits for HR
		// deduction.
		assertEquals("1", impl().doApproval("B002", String.valueOf(id), "[]", "2", 2));
		double before = store.balances.get("B001|1");
		LeaveMainActivity home = home("A003");
		click(home, R.id.leave_main_approval_id);
		// A003 has deduction access but no approval access.
		assertNull(shadowOf(home).getNextStartedActivity());
		click(home, R.id.leave_main_minus_leave_id);
		AuditMainActivity main = next(home);
		AuditDetailActivity detail = openDetail(main, id);
		// For HR the left button reads "Confirm".
		assertEquals("Confirm", text(detail, R.id.audit_detai_main_left_do));
		assertEquals("Leave deducted", act(main, detail, R.id.audit_detai_main_left_do));
		// Confirming takes the day from B001's annual balance.
		assertEquals(before - 1, store.balances.get("B001|1"), 0.001);
		assertEquals(3, leave(id).get("stateId"));
	}

	@Test
	public void homeAndRequestScreenOnAnUnregisteredPhoneOrWithoutLeaveTypes() throws Exception {
		// Clearing setxml makes the phone unregistered.
		context.getSharedPreferences("setxml", Context.MODE_PRIVATE).edit().clear().commit();
		// the home's refresh loads nothing, as its start does
		click(Robolectric.buildActivity(LeaveMainActivity.class).setup().get(), R.id.leave_main_reflush);
		// Drained here rather than only after the test, so the dialog check below sees the
		// refresh's outcome.
		finishLoads();
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		// The request screen closes at once with a message when the phone is not registered, and
		// again when registration left no leave types.
		assertTrue(Robolectric.buildActivity(LeavePermitActivity.class).setup().get().isFinishing());
		assertEquals("This phone is not registered yet.", toast());
		register("B001");
		context.getSharedPreferences("itimex_cache", Context.MODE_PRIVATE).edit().remove("leave_types").commit();
		assertTrue(Robolectric.buildActivity(LeavePermitActivity.class).setup().get().isFinishing());
		assertEquals("No leave types; please register the phone again", toast());
	}

	/** Submits a request on the shift preview screen, as the request screen hands it over. */
	private String submit(String userId, String begin, String end, int type) throws Exception {
		// The request is handed over as the request screen does, with the user id, type, times and
		// reason.
		Intent intent = new Intent(context, LeavePermitDetailListActivity.class)
				.putExtra("leave_permit", new LeavePermit(userId, "", type, begin, end, "x"));
		ShadowToast.reset();
		final LeavePermitDetailListActivity detail = Robolectric.buildActivity(LeavePermitDetailListActivity.class, intent)
				.setup().get();
		final ListView shifts = (ListView) detail.findViewById(R.id.leave_detail_list_id);
		// Either an error toast or the loaded shifts; a period with no shift may show only a
		// toast.
		waitFor(() -> toast() != null || shifts.getAdapter().getCount() > 0);
		ShadowToast.reset();
		click(detail, R.id.leave_top_right_id);
		waitFor(() -> toast() != null);
		// A refused request leaves the screen open and returns the message.
		assertFalse(detail.isFinishing());
		return toast();
	}

	@Test
	public void refusedRequestsShowWhyAndStay() throws Exception {
		register("B001");
		// A leave from 13:00 to 22:00, so a request from 15:00 to 16:00 on the same day overlaps
		// it.
		request("B001", day(20, 0) + " 13:00:00", day(20, 0) + " 22:00:00", 3);
		int count = store.leaves.size();
		assertEquals("Leave failed: it overlaps a leave already requested",
				submit("B001", day(20, 0) + " 15:00:00", day(20, 0) + " 16:00:00", 3));
		// Day 6 is Sunday, on which B001 has no shift.
		assertEquals("No shift in this period", submit("B001", day(23, 6) + " 13:00:00", day(23, 6) + " 22:00:00", 3));
		register("A001");
		// A001's request across two weeks is refused by the service, and the screen shows the code
		// it was given.
		assertEquals("The leave request failed (5)",
				submit("A001", day(21, 0) + " 09:00:00", day(22, 4) + " 18:00:00", 1));
		// None of the refused requests were stored.
		assertEquals(count, store.leaves.size());
	}
}
