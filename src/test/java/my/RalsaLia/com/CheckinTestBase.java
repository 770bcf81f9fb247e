package my.RalsaLia.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;

/**
 * What the check-in screens' tests share: a registered phone pointed at the stand-in (also as the proxy of the fixed
 * outside addresses), location on, the screens they start, fixes, waits for background work and dialogs, the punches the
 * stand-in received and the todoDB rows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CheckinTestBase {

	static final String TAIPEI_101 = "110台北市信義區信義路五段7號";

	Application app;
	final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every test starts as phone user A001.
		TestService.registerPhone(app, "A001", "1234");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		// Both providers are on, so the screen may listen to either.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void tearDown() {
		// In reverse order: a tab is destroyed before the main screen that hosts it.
		for (int i = controllers.size() - 1; i >= 0; i--) {
			controllers.get(i).pause().stop().destroy();
		}
	}

	<T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() runs create, start and resume, and makes the screen visible.
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		controllers.add(c);
		return c.get();
	}

	newCheckinActivity startCheckin() {
		return start(newCheckinActivity.class, new Intent(app, newCheckinActivity.class));
	}

	/** The check-in tab (tab 0) of the main screen, hosted in it, as a registered phone's start opens it. */
	newCheckinActivity startCheckinTab() {
		MainNaviActivity main = start(MainNaviActivity.class, new Intent(app, MainNaviActivity.class));
		// A registered phone opens on the check-in tab.
		assertEquals(0, main.getTabHost().getCurrentTab());
		Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("checkin")).getContentAsIntent();
		ActivityController<newCheckinActivity> tab = Robolectric.buildActivity(newCheckinActivity.class, content);
		// The parent must be set before setup, so the tab is created as hosted in the main screen.
		shadowOf(tab.get()).setParent(main);
		// Added before setup, so tearDown destroys it even if setup throws.
		controllers.add(tab);
		return tab.setup().get();
	}

	void fix(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The fix goes to the registered listeners; idling runs what they post.
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each round idles the main looper, so results posted from background threads are handled
		// before the check.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Fails the test once 20 s have passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Leaves time for background threads to go on.
			Thread.sleep(50);
		}
	}

	String text(int id) {
		return app.getString(id);
	}

	/** The newest showing alert dialog whose title is, or message holds, the text. */
	static AlertDialog waitForDialog(final String text) throws Exception {
		final AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			// Searched from the newest dialog back; the first match ends the search.
			for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0 && found[0] == null; i--) {
				Dialog d = ShadowDialog.getShownDialogs().get(i);
				// The title must be equal; the message only has to contain the text.
				if (d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
						|| String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text))) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Opens the screen, gives it a fix and waits for the address of the fix. */
	newCheckinActivity locatedAt(double lat, double lon, String addressPart) throws Exception {
		return locate(startCheckin(), lat, lon, addressPart);
	}

	newCheckinActivity locate(final newCheckinActivity a, double lat, double lon, String addressPart) throws Exception {
		fix(lat, lon);
		final TextView address = (TextView) a.findViewById(R.id.checkin_address_txt);
		// Also waits for every lookup to end, so a late one cannot change the screen during the
		// test.
		waitFor(() -> address.getText().toString().contains(addressPart) && !locating());
		return a;
	}

	/**
	 * Whether the screen still looks an address up: Robolectric hands a fix to every listener, also to those the first
	 * one removed, so each starts a lookup (threads that end, unlike the screen's Looper threads).
	 */
	static boolean locating() {
		// Any thread that runs the screen's code and is not a Looper thread counts as a lookup.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			boolean screen = false, looper = false;
			for (StackTraceElement e : stack) {
				// startsWith also matches the screen's inner and anonymous classes.
				screen |= e.getClassName().startsWith(newCheckinActivity.class.getName());
				looper |= e.getClassName().equals(Looper.class.getName());
			}
			if (screen && !looper) {
				return true;
			}
		}
		return false;
	}

	/** Clicks the check-in button and picks an item of the menu it opens (titled with the address). */
	void checkInMenu(newCheckinActivity a, String address, int item) throws Exception {
		a.findViewById(R.id.checkin).performClick();
		// The menu is found by its address title; item is the index of the entry to pick.
		shadowOf(waitForDialog(address)).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<Map<String, String>> punchesSince(int from) {
		Store store = TestService.server().store;
		synchronized (store) {
			// A copy taken under the lock, so callers can read it while the service goes on adding
			// punches.
			return new ArrayList<Map<String, String>>(store.punches.subList(from, store.punches.size()));
		}
	}

	static int punchCount() {
		return punchesSince(0).size();
	}

	/** The todoDB rows as "address|checkin|fileName". */
	List<String> rows() {
		// The same file name and version the app uses.
		SQLiteDatabase db = new TodoDatabaseHelper(app, "todo.sqlite", null, 1).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT address, checkin, fileName FROM todoDB ORDER BY unid", null);
		List<String> r = new ArrayList<String>();
		while (c.moveToNext()) {
			// A NULL file name shows as "null" and an empty one as nothing; checkin shows as 0 or
			// 1.
			r.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getString(2));
		}
		c.close();
		db.close();
		return r;
	}

	/** Adds an unsent punch to todoDB as the screens keep one, at a place given in 1/360000 degrees. */
	void addPending(String address, double lat, double lon, String time) {
		SQLiteDatabase db = new TodoDatabaseHelper(app, "todo.sqlite", null, 1).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("userid", "A001");
		// The cast drops the fraction: 25.0375 becomes about 9013500.
		cv.put("longitude", (int) (lon * 360000));
		cv.put("latitude", (int) (lat * 360000));
		cv.put("address", address);
		// Stored as 0, which marks the punch unsent.
		cv.put("checkin", false);
		// Text in the form "2024-05-06 01:00:00".
		cv.put("checkinTime", time);
		db.insert("todoDB", null, cv);
		db.close();
	}
}
