package my.RalsaLia.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.mobile.utils.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class CheckinJobsTest extends CheckinTestBase {

	@Test
	public void aFixShowsCoordinatesAndAddressAndOpensTheUploadWindow() throws Exception {
		// The fix is shown to six decimals, so 25.0340 reads 25.034000; spaces are stripped before
		// comparing.
		newCheckinActivity a = locate(startCheckinTab(), 25.0340, 121.5645, TAIPEI_101);
		assertEquals("25.034000,121.564500", ((TextView) a.findViewById(R.id.checkin_lon_lat_txt)).getText().toString().replace(" ", ""));
		assertEquals(View.VISIBLE, a.findViewById(R.id.check_in_upload_available_time_lyt).getVisibility());
		assertTrue(a.findViewById(R.id.checkin).isClickable());
	}

	@Test
	public void aScreenClosedBeforeAFixStopsLocating() {
		startCheckin();
		// Removed from the list so tearDown does not destroy the screen a second time.
		controllers.remove(0).pause().stop().destroy();
		// No location listener may stay registered once the screen is destroyed before any fix
		// arrives.
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void checkInSendsThePunchKeepsItAsSentAndShowsTheAddress() throws Exception {
		newCheckinActivity a = locatedAt(25.0340, 121.5645, TAIPEI_101);
		int before = punchCount();
		// Item 0 of the check-in menu sends a punch without a photo.
		checkInMenu(a, TAIPEI_101, 0);
		AlertDialog done = waitForDialog(text(R.string.checkin_success));
		assertTrue(shadowOf(done).getMessage().toString().contains(TAIPEI_101));
		Map<String, String> punch = punchesSince(before).get(0);
		assertEquals("InsertPunchDataLatlngMulti", punch.get("method"));
		assertEquals("A001", punch.get("userID"));
		assertEquals(TAIPEI_101, punch.get("googleLocation"));
		// The punch carries the fix as plain decimals, unlike the six places shown on screen.
		assertEquals("25.034,121.5645", punch.get("latLng"));
		assertEquals("1", punch.get("firstSubmit"));
		assertEquals(Arrays.asList(TAIPEI_101 + "|1|"), rows());
	}

	@Test
	public void aPhotoIsTakenUploadedAndNamedInThePunch() throws Exception {
		// Set before the screen opens; the map test, which leaves it out, gets a map screen from
		// the same menu item.
		app.getSharedPreferences("itimex_cache", Context.MODE_PRIVATE).edit().putString("itimexAPI_Version", "2").commit();
		newCheckinActivity a = locatedAt(25.0340, 121.5645, TAIPEI_101);
		int before = punchCount();
		checkInMenu(a, TAIPEI_101, 1);
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TakePictureActivity.class.getName(), camera.intent.getComponent().getClassName());
		assertEquals(TAIPEI_101, camera.intent.getStringExtra("address"));

		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9 };
		Intent picture = new Intent().putExtra("fileName", "20240506085930.jpg").putExtra("picData", jpeg);
		shadowOf(a).receiveResult(camera.intent, TakePictureActivity.RESULT_PICTURE, picture);
		waitFor(() -> punchCount() > before);
		Map<String, String> punch = punchesSince(before).get(0);
		assertEquals("InsertPunchDataLatlngPicMulti", punch.get("method"));
		// The picture name in the punch is the user ID followed by the camera's file name.
		assertEquals("A00120240506085930.jpg", punch.get("picName"));
		Store store = TestService.server().store;
		// The service's store is filled by its own threads, so reads hold its lock.
		synchronized (store) {
			assertArrayEquals(jpeg, store.photos.get("A00120240506085930.jpg"));
		}
	}

	@Test
	public void aMacBoundToAnotherAccountIsRefusedAndNothingIsKept() throws Exception {
		String mac = "AA:BB:CC:00:00:07";
		Store store = TestService.server().store;
		synchronized (store) {
			// Binds this MAC to another account before the phone reports it.
			store.registrations.put("B001", mac);
		}
		try {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setMacAddress(mac);
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
			// locatedAt needs only part of the address, while the menu below is found by its full
			// address.
			newCheckinActivity a = locatedAt(25.0375, 121.5637, "市府路1號");
			int before = punchCount();
			checkInMenu(a, "110台北市信義區市府路1號", 0);
			// The refusal shows as a toast; no punch reaches the service and no row is kept.
			waitFor(() -> text(R.string.mac_already_used_str).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(before, punchCount());
			assertEquals(0, rows().size());
		} finally {
			// Removed even when an assertion fails, so the binding does not leak into later tests
			// using the same store.
			synchronized (store) {
				store.registrations.remove("B001");
			}
		}
	}

	@Test
	public void withTheServiceDownThePunchIsKeptUnsent() throws Exception {
		newCheckinActivity a = locatedAt(25.0340, 121.5645, TAIPEI_101);
		// Port 0 lets the system pick a free port; closing it at once leaves a port with nothing
		// listening.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int closedPort = s.getLocalPort();
		s.close();
		// row2 of setxml holds the service port the screen connects to.
		app.getSharedPreferences("setxml", Context.MODE_PRIVATE).edit().putString("row2", String.valueOf(closedPort)).commit();
		checkInMenu(a, TAIPEI_101, 0);
		waitForDialog(text(R.string.redo_failed_msg));
		// The punch is kept with checkin 0, to be sent later.
		assertEquals(Arrays.asList(TAIPEI_101 + "|0|"), rows());
	}

	@Test
	public void anHttpsServiceAddressIsCalledOverTls() throws Exception {
		newCheckinActivity a = locatedAt(25.0340, 121.5645, TAIPEI_101);
		try (ServerSocket tls = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// accept gives up after 10 seconds rather than hanging the test if no connection
			// comes.
			tls.setSoTimeout(10000);
			app.getSharedPreferences("setxml", Context.MODE_PRIVATE).edit().putString("row1", "https://127.0.0.1")
					.putString("row2", String.valueOf(tls.getLocalPort())).commit();
			checkInMenu(a, TAIPEI_101, 0);
			try (Socket s = tls.accept()) {
				// 0x16 is the TLS handshake record type, so the first byte shows a TLS client
				// hello rather than plain HTTP.
				assertEquals(0x16, s.getInputStream().read());
			}
		}
		waitForDialog(text(R.string.redo_failed_msg));
	}

	@Test
	public void withNoAddressThePositionCanBeRecordedAsPending() throws Exception {
		// At this spot the address lookup fails and the screen shows the parse-failure text
		// instead.
		newCheckinActivity a = locatedAt(24.5, 123.0, text(R.string.check_parse_address_failed));
		a.findViewById(R.id.checkin).performClick();
		waitForDialog(text(R.string.get_address_failed2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An empty address, checkin 0 and no file name.
		assertEquals(Arrays.asList("|0|null"), rows());
		assertEquals(text(R.string.checkins_un_submit) + "1)", ((Button) a.findViewById(R.id.imageButton1)).getText().toString());
	}

	@Test
	public void pendingPunchesAreCountedAndResentWithTheirStoredTime() throws Exception {
		// Two unsent punches an hour and a half apart; the first gets a photo below.
		addPending("110台北市信義區市府路1號", 25.0375, 121.5637, "2024-05-06 01:00:00");
		addPending("110台北市信義區市府路1號", 25.0375, 121.5637, "2024-05-06 02:30:00");
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 5, 6, (byte) 0xFF, (byte) 0xD9 };
		pendingPhoto(storedPhoto("20240506010000.jpg", jpeg));
		newCheckinActivity a = startCheckin();
		Button pending = (Button) a.findViewById(R.id.imageButton1);
		assertEquals(text(R.string.checkins_un_submit) + "2)", pending.getText().toString());
		int before = punchCount();
		pending.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the resend range sends both pending punches.
		waitForDialog(text(R.string.re_do_range)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog(text(R.string.redo_check_msg));
		List<Map<String, String>> sent = punchesSince(before);
		assertEquals(2, sent.size());
		// Resent punches carry firstSubmit 0, against 1 for a fresh check-in.
		assertEquals("0", sent.get(0).get("firstSubmit"));
		// Each punch is sent with its stored time; the expected values are eight hours past the
		// stored ones.
		assertEquals("2024-05-06 09:00:00", sent.get(0).get("punchTime"));
		assertEquals("2024-05-06 10:30:00", sent.get(1).get("punchTime"));
		// Both rows are marked sent, and the first keeps its photo name.
		assertEquals(Arrays.asList("110台北市信義區市府路1號|1|20240506010000.jpg", "110台北市信義區市府路1號|1|null"), rows());
		assertEquals("A00120240506010000.jpg", sent.get(0).get("picName"));
		Store store = TestService.server().store;
		// The photo upload runs on its own, so the test polls until the service holds it.
		waitFor(() -> { synchronized (store) { return store.photos.containsKey("A00120240506010000.jpg"); } });
		assertEquals(text(R.string.checkins_un_submit) + "0)", pending.getText().toString());
	}

	@Test
	public void resentPhotosAreEachUploadedAndThenRemovedFromThePhone() throws Exception {
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 7, 8, (byte) 0xFF, (byte) 0xD9 };
		File older = storedPhoto("20240506010000.jpg", jpeg), taken = storedPhoto("20240506085930.jpg", jpeg);
		addPending("110台北市信義區市府路1號", 25.0375, 121.5637, "2024-05-06 01:00:00");
		pendingPhoto(older);
		// a photo punch made while the service is down is kept with its photo
		newCheckinActivity a = locatedAt(25.0340, 121.5645, TAIPEI_101);
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The port is written before closing, so the check-in finds nothing listening there.
		app.getSharedPreferences("setxml", Context.MODE_PRIVATE).edit().putString("row2", String.valueOf(s.getLocalPort())).commit();
		s.close();
		checkInMenu(a, TAIPEI_101, 1);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, TakePictureActivity.RESULT_PICTURE,
				new Intent().putExtra("fileName", taken.getName()).putExtra("picData", jpeg));
		waitFor(() -> rows().size() == 2);
		// Registering again points the phone back at the running service.
		TestService.registerPhone(app, "A001", "1234");
		a.findViewById(R.id.imageButton1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitForDialog(text(R.string.re_do_range)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Store store = TestService.server().store;
		waitFor(() -> { synchronized (store) { return store.photos.containsKey("A001" + older.getName())
				&& store.photos.containsKey("A001" + taken.getName()); } });
		// Each photo file is removed from the phone once it is uploaded.
		waitFor(() -> !older.exists() && !taken.exists());
	}

	@Test
	public void theMapShowsTheCurrentPositionForEitherLocationSource() throws Exception {
		newCheckinActivity a = locatedAt(25.0340, 121.5645, TAIPEI_101);
		checkInMenu(a, TAIPEI_101, 1);
		assertMapAt(shadowOf(a).getNextStartedActivity(), MapViewActivity.class, R.id.mapview);

		// Selects location source 2, whose address text and map screen differ from the default's.
		app.getSharedPreferences("LOCATION_SETTING", Context.MODE_PRIVATE).edit().putString("location", "2").commit();
		String baiduAddress = "110台北市信义区信义路五段7号";
		a = locatedAt(25.0340, 121.5645, baiduAddress);
		checkInMenu(a, baiduAddress, 1);
		assertMapAt(shadowOf(a).getNextStartedActivity(), BDMapActivity.class, R.id.my_map_view_id);
	}

	private void assertMapAt(Intent intent, Class<?> screen, int mapViewId) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		MapViewActivity map = start(screen.asSubclass(MapViewActivity.class), intent);
		MapView view = (MapView) map.findViewById(mapViewId);
		// Map centres are in millionths of a degree: 25.0340 gives 25034000, within 1 for
		// rounding.
		assertEquals(25034000, view.getMapCenter().getLatitudeE6(), 1);
		assertEquals(121564500, view.getMapCenter().getLongitudeE6(), 1);
		assertEquals(1, view.getOverlays().size());
	}

	/** A photo where the check-in screen keeps the ones it has not uploaded yet. */
	private static File storedPhoto(String name, byte[] jpeg) throws Exception {
		File photo = new File(C.PCI_STORE_PATH + name);
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), jpeg);
		return photo;
	}

	/** Names the photo in the first unsent punch of todoDB. */
	private void pendingPhoto(File photo) {
		SQLiteDatabase db = new TodoDatabaseHelper(app, "todo.sqlite", null, 1).getWritableDatabase();
		db.execSQL("UPDATE todoDB SET fileName = ? WHERE unid = 1", new Object[] { photo.getName() });
		db.close();
	}
}
