package my.RalsaLia.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class CheckinJobsTest {

	private static final String TAIPEI_101 = "110台北市信義區信義路五段7號";

	private Application app;
	private ActivityController<newCheckinActivity> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestService.registerPhone(app, "A001", "1234");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(TestService.port()));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private newCheckinActivity startCheckin() {
		controller = Robolectric.buildActivity(newCheckinActivity.class, new Intent(app, newCheckinActivity.class)).setup();
		return controller.get();
	}

	private void fix(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}


	private String text(int id) {
		return app.getString(id);
	}

	/** The newest showing alert dialog whose title is, or message holds, the text. */
	private static AlertDialog waitForDialog(final String text) throws Exception {
		final AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0 && found[0] == null; i--) {
				Dialog d = ShadowDialog.getShownDialogs().get(i);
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
	private newCheckinActivity locatedAt(double lat, double lon, String addressPart) throws Exception {
		final newCheckinActivity a = startCheckin();
		fix(lat, lon);
		final TextView address = (TextView) a.findViewById(R.id.checkin_address_txt);
		waitFor(() -> address.getText().toString().contains(addressPart) && !locating());
		return a;
	}

	/**
	 * Whether the screen still looks an address up: Robolectric hands a fix to every listener, also to those the first
	 * one removed, so each starts a lookup (threads that end, unlike the screen's Looper threads).
	 */
	private static boolean locating() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			boolean screen = false, looper = false;
			for (StackTraceElement e : stack) {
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
	private void checkInMenu(newCheckinActivity a, String address, int item) throws Exception {
		a.findViewById(R.id.checkin).performClick();
		shadowOf(waitForDialog(address)).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Map<String, String>> punchesSince(int from) {
		Store store = TestService.server().store;
		synchronized (store) {
			return new ArrayList<Map<String, String>>(store.punches.subList(from, store.punches.size()));
		}
	}

	private static int punchCount() {
		return punchesSince(0).size();
	}

	/** The todoDB rows as "address|checkin|fileName". */
	private List<String> rows() {
		SQLiteDatabase db = new TodoDatabaseHelper(app, "todo.sqlite", null, 1).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT address, checkin, fileName FROM todoDB ORDER BY unid", null);
		List<String> r = new ArrayList<String>();
		while (c.moveToNext()) {
			r.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getString(2));
		}
		c.close();
		db.close();
		return r;
	}

	@Test
	public void aFixShowsCoordinatesAndAddressAndOpensTheUploadWindow() throws Exception {
		newCheckinActivity a = locatedAt(25.0340, 121.5645, TAIPEI_101);
		assertEquals("25.034000,121.564500", ((TextView) a.findViewById(R.id.checkin_lon_lat_txt)).getText().toString().replace(" ", ""));
		assertEquals(View.VISIBLE, a.findViewById(R.id.check_in_upload_available_time_lyt).getVisibility());
		assertTrue(a.findViewById(R.id.checkin).isClickable());
	}

	@Test
	public void checkInSendsThePunchKeepsItAsSentAndShowsTheAddress() throws Exception {
		newCheckinActivity a = locatedAt(25.0340, 121.5645, TAIPEI_101);
		int before = punchCount();
		checkInMenu(a, TAIPEI_101, 0);
		AlertDialog done = waitForDialog(text(R.string.checkin_success));
		assertTrue(shadowOf(done).getMessage().toString().contains(TAIPEI_101));
		Map<String, String> punch = punchesSince(before).get(0);
		assertEquals("InsertPunchDataLatlngMulti", punch.get("method"));
		assertEquals("A001", punch.get("userID"));
		assertEquals(TAIPEI_101, punch.get("googleLocation"));
		assertEquals("25.034,121.5645", punch.get("latLng"));
		assertEquals("1", punch.get("firstSubmit"));
		assertEquals(Arrays.asList(TAIPEI_101 + "|1|"), rows());
	}

	@Test
	public void aPhotoIsTakenUploadedAndNamedInThePunch() throws Exception {
		app.getSharedPreferences("itimex_cache", 0).edit().putString("itimexAPI_Version", "2").commit();
		newCheckinActivity a = locatedAt(25.0340, 121.5645, TAIPEI_101);
		int before = punchCount();
		checkInMenu(a, TAIPEI_101, 1);
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TakePictureActivity.class.getName(), camera.intent.getComponent().getClassName());
		assertEquals(TAIPEI_101, camera.intent.getStringExtra("address"));

		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9 };
		Intent picture = new Intent().putExtra("fileName", "20240506085930.jpg").putExtra("picData", jpeg);
		shadowOf(a).receiveResult(camera.intent, 10, picture);
		waitFor(() -> punchCount() > before);
		Map<String, String> punch = punchesSince(before).get(0);
		assertEquals("InsertPunchDataLatlngPicMulti", punch.get("method"));
		assertEquals("A00120240506085930.jpg", punch.get("picName"));
		Store store = TestService.server().store;
		synchronized (store) {
			assertArrayEquals(jpeg, store.photos.get("A00120240506085930.jpg"));
		}
	}

	@Test
	public void aMacBoundToAnotherAccountIsRefusedAndNothingIsKept() throws Exception {
		String mac = "AA:BB:CC:00:00:07";
		Store store = TestService.server().store;
		synchronized (store) {
			store.registrations.put("B001", mac);
		}
		try {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setMacAddress(mac);
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
			newCheckinActivity a = locatedAt(25.0375, 121.5637, "市府路1號");
			int before = punchCount();
			checkInMenu(a, "110台北市信義區市府路1號", 0);
			waitFor(() -> text(R.string.mac_already_used_str).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(before, punchCount());
			assertEquals(0, rows().size());
		} finally {
			synchronized (store) {
				store.registrations.remove("B001");
			}
		}
	}

	@Test
	public void withTheServiceDownThePunchIsKeptUnsent() throws Exception {
		newCheckinActivity a = locatedAt(25.0340, 121.5645, TAIPEI_101);
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int closedPort = s.getLocalPort();
		s.close();
		app.getSharedPreferences("setxml", 0).edit().putString("row2", String.valueOf(closedPort)).commit();
		checkInMenu(a, TAIPEI_101, 0);
		waitForDialog(text(R.string.redo_failed_msg));
		assertEquals(Arrays.asList(TAIPEI_101 + "|0|"), rows());
	}

	@Test
	public void withNoAddressThePositionCanBeRecordedAsPending() throws Exception {
		newCheckinActivity a = locatedAt(24.5, 123.0, text(R.string.check_parse_address_failed));
		a.findViewById(R.id.checkin).performClick();
		waitForDialog(text(R.string.get_address_failed2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("|0|null"), rows());
		assertEquals(text(R.string.checkins_un_submit) + "1)", ((Button) a.findViewById(R.id.imageButton1)).getText().toString());
	}

	@Test
	public void pendingPunchesAreCountedAndResentWithTheirStoredTime() throws Exception {
		SQLiteDatabase db = new TodoDatabaseHelper(app, "todo.sqlite", null, 1).getWritableDatabase();
		for (String time : new String[] { "2024-05-06 01:00:00", "2024-05-06 02:30:00" }) {
			ContentValues cv = new ContentValues();
			cv.put("userid", "A001");
			cv.put("longitude", (int) (121.5637 * 360000));
			cv.put("latitude", (int) (25.0375 * 360000));
			cv.put("address", "110台北市信義區市府路1號");
			cv.put("checkin", false);
			cv.put("checkinTime", time);
			db.insert("todoDB", null, cv);
		}
		db.close();
		newCheckinActivity a = startCheckin();
		Button pending = (Button) a.findViewById(R.id.imageButton1);
		assertEquals(text(R.string.checkins_un_submit) + "2)", pending.getText().toString());
		int before = punchCount();
		pending.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitForDialog(text(R.string.re_do_range)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog(text(R.string.redo_check_msg));
		List<Map<String, String>> sent = punchesSince(before);
		assertEquals(2, sent.size());
		assertEquals("0", sent.get(0).get("firstSubmit"));
		assertEquals("2024-05-06 09:00:00", sent.get(0).get("punchTime"));
		assertEquals("2024-05-06 10:30:00", sent.get(1).get("punchTime"));
		assertEquals(Arrays.asList("110台北市信義區市府路1號|1|null", "110台北市信義區市府路1號|1|null"), rows());
		assertEquals(text(R.string.checkins_un_submit) + "0)", pending.getText().toString());
	}

	@Test
	public void theMapShowsTheCurrentPositionForEitherLocationSource() throws Exception {
		newCheckinActivity a = locatedAt(25.0340, 121.5645, TAIPEI_101);
		checkInMenu(a, TAIPEI_101, 1);
		assertMapAt(shadowOf(a).getNextStartedActivity(), MapViewActivity.class, R.id.mapview);
		controller.pause().stop().destroy();

		app.getSharedPreferences("LOCATION_SETTING", 0).edit().putString("location", "2").commit();
		String baiduAddress = "110台北市信义区信义路五段7号";
		a = locatedAt(25.0340, 121.5645, baiduAddress);
		checkInMenu(a, baiduAddress, 1);
		assertMapAt(shadowOf(a).getNextStartedActivity(), BDMapActivity.class, R.id.my_map_view_id);
	}

	private void assertMapAt(Intent intent, Class<?> screen, int mapViewId) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		MapViewActivity map = (MapViewActivity) Robolectric.buildActivity(screen.asSubclass(MapViewActivity.class), intent).setup().get();
		MapView view = (MapView) map.findViewById(mapViewId);
		assertEquals(25034000, view.getMapCenter().getLatitudeE6(), 1);
		assertEquals(121564500, view.getMapCenter().getLongitudeE6(), 1);
		assertEquals(1, view.getOverlays().size());
	}
}
