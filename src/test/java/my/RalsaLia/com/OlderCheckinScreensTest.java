/*
 * Runs the older check-in screens under Robolectric against the local test service and checks what
 * reaches the service, the local records, the dialogs and the started intents. The screens covered
 * are the location-source setting, Main2 with its location listener, check-in, pending-punch
 * resend, tabs and exit, the map screen that marks a check-in point, and the photo viewer that
 * loads a photo by URL and saves it to the gallery. Screen starting, location fixes, dialog waits
 * and punch reading come from CheckinTestBase. exitSent and saveShownPhoto are the shared steps
 * defined here.
 */
package my.RalsaLia.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import javax.imageio.ImageIO;

import standin.Store;

/** The location source screen, the older check-in screen Main2 and its map, and the viewer of check-in photos. */
@RunWith(RobolectricTestRunner.class)
public class OlderCheckinScreensTest extends CheckinTestBase {

	/**
	 * Address the service returns for the fix used in the Main2 check-in. The test expects it in
	 * the confirm dialog, the success message, the sent punch and the local row.
	 */
	private static final String CITY_HALL = "110台北市信義區市府路1號";
	/**
	 * Address of the punch queued as pending before Main2 starts, and of the point the map screen
	 * marks.
	 */
	private static final String STATION = "100台北市中正區北平西路3號";

	/**
	 * Looks through every broadcast the application has sent so far. Returns true as soon as one
	 * carries the "ExitApp" action, and false if none does.
	 */
	private boolean exitSent() {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("ExitApp".equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theLocationSourceIsStoredAndBackRestartsTheApp() throws Exception {
		newCheckinActivity a = startCheckin();
		// Tapping the location link finishes the check-in screen, and the setting screen is
		// started from the intent it left behind.
		a.findViewById(R.id.location_to_setting).performClick();
		assertTrue(a.isFinishing());
		SettingLocationActivity s = start(SettingLocationActivity.class, shadowOf(a).getNextStartedActivity());
		// With nothing stored yet, the Android source is the checked option.
		assertTrue(((RadioButton) s.findViewById(R.id.setting_location_android)).isChecked());
		s.findViewById(R.id.setting_location_BD).performClick();
		// Choosing the other option writes "2" under "location" in the LOCATION_SETTING
		// preferences at once, with no save step.
		assertEquals("2", app.getSharedPreferences("LOCATION_SETTING", Context.MODE_PRIVATE).getString("location", null));

		// Back does not simply close the screen. It starts ITimex2Activity flagged as coming from
		// the check-in screen, finishes itself and broadcasts ExitApp.
		s.findViewById(R.id.setting_location_back_btn).performClick();
		Intent restart = shadowOf(s).getNextStartedActivity();
		assertEquals(ITimex2Activity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("flag_from_NewCheckinActivity", false));
		assertTrue(s.isFinishing());
		assertTrue(exitSent());
	}

	@Test
	public void main2ChecksInWithTheMapAddressAndItsTabsAndBackLeadOn() throws Exception {
		TestService.wifiOnly(app);
		Main2 m = start(Main2.class, new Intent(app, Main2.class).putExtra("back", true));
		fix(25.0375, 121.5637);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Pausing must drop Main2 from the LocationManager's listeners and resuming must add it
		// again, so fixes only reach it while it is in front.
		controllers.get(0).pause();
		assertTrue(!shadowOf(lm).getLocationUpdateListeners().contains(m));
		controllers.get(0).resume();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(m));
		// Counts the punches already on the service so that punchesSince returns only the one this
		// check-in sends.
		int before = punchCount();
		m.findViewById(R.id.checkin).performClick();
		// The confirm dialog shows the address found for the fix, and its positive button sends
		// the punch.
		waitForDialog(CITY_HALL).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog done = waitForDialog(text(R.string.checkin_success));
		assertTrue(shadowOf(done).getMessage().toString().contains(CITY_HALL));
		Map<String, String> punch = punchesSince(before).get(0);
		assertEquals("InsertPunchDataLatlng", punch.get("method"));
		assertEquals(CITY_HALL, punch.get("googleLocation"));
		// The position is sent as "lat,lng" built from the fix, for example 25.0375 and 121.5637
		// become "25.0375,121.5637".
		assertEquals("25.0375,121.5637", punch.get("latLng"));
		// The local record keeps the address with 1 in its second field after a successful send.
		assertEquals(Arrays.asList(CITY_HALL + "|1|null"), rows());

		// Switching to tab 1 starts the month report with highlight set, and tab 2 starts
		// setting2. The test only checks the started intents.
		TabHost host = (TabHost) m.findViewById(R.id.tabhost);
		host.setCurrentTab(1);
		Intent search = shadowOf(m).getNextStartedActivity();
		assertEquals(reportByThisMonth4.class.getName(), search.getComponent().getClassName());
		assertTrue(search.getBooleanExtra("highlight", false));
		host.setCurrentTab(2);
		assertEquals(setting2.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		// The first back shows the close_app_message toast and keeps Main2 open. The second back
		// finishes it and broadcasts ExitApp.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(text(R.string.close_app_message), ShadowToast.getTextOfLatestToast());
		assertTrue(!m.isFinishing());
		m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(m.isFinishing());
		assertTrue(exitSent());
	}

	@Test
	public void main2RecordsAPositionWithNoAddressAndResendsThePendingOnes() throws Exception {
		// Queues one unsent punch before Main2 starts, so the pending button's label counts it
		// from the start.
		addPending(STATION, 25.0478, 121.5170, "2024-05-06 01:00:00");
		Main2 m = start(Main2.class, new Intent(app, Main2.class).putExtra("back", true));
		final Button pending = (Button) m.findViewById(R.id.imageButton1);
		assertEquals("未傳送(1)", pending.getText().toString());
		// The service has no address for this fix, so check-in shows get_address_failed2.
		// Confirming it stores the punch unsent and the label's count rises to 2.
		fix(24.5, 123.0);
		m.findViewById(R.id.checkin).performClick();
		waitForDialog(text(R.string.get_address_failed2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "未傳送(2)".equals(pending.getText().toString()));

		int before = punchCount();
		// The pending button asks re_do_range first. Confirming it resends, and redo_check_msg
		// shows when that is done.
		pending.performClick();
		waitForDialog(text(R.string.re_do_range)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog(text(R.string.redo_check_msg));
		List<Map<String, String>> sent = punchesSince(before);
		// Only the punch with an address is sent. It goes with firstSubmit "0", and its stored
		// time arrives eight hours later in punchTime.
		assertEquals(1, sent.size());
		assertEquals(STATION, sent.get(0).get("googleLocation"));
		assertEquals("0", sent.get(0).get("firstSubmit"));
		assertEquals("2024-05-06 09:00:00", sent.get(0).get("punchTime"));
		// The resent row now has 1 in its second field, while the row with no address stays at 0,
		// so the label drops back to a count of 1.
		assertEquals(Arrays.asList(STATION + "|1|null", "null|0|null"), rows());
		assertEquals("未傳送(1)", pending.getText().toString());
	}

	@Test
	public void showCheckinMapMarksThePointWithItsAddressAndBackReturnsToMain2() {
		// LAT and LON are passed as integer microdegrees, and the map centres on exactly those
		// values.
		Intent intent = new Intent(app, showCheckinMap.class).putExtra("LAT", 25047800).putExtra("LON", 121517000)
				.putExtra("ADDRESS", STATION);
		showCheckinMap map = start(showCheckinMap.class, intent);
		MapView view = (MapView) map.findViewById(R.id.mapview);
		assertEquals(25047800, view.getMapCenter().getLatitudeE6());
		assertEquals(121517000, view.getMapCenter().getLongitudeE6());
		// A touch released at the view's centre hits the marker, which opens a dialog titled
		// map_view_title with the address as its message.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		AlertDialog marker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.map_view_title), shadowOf(marker).getTitle().toString());
		assertEquals(STATION, shadowOf(marker).getMessage().toString());

		// Back starts Main2 with BACK_FROM_MAP and LAT and LON extras whose values differ from the
		// ones the map was given. The test pins them as they are.
		map.onBackPressed();
		Intent back = shadowOf(map).getNextStartedActivity();
		assertEquals(Main2.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("BACK_FROM_MAP", false));
		assertEquals(9017208, back.getIntExtra("LAT", 0));
		assertEquals(43746120, back.getIntExtra("LON", 0));
		assertTrue(map.isFinishing());
		// Main2 started from that intent shows a dialog holding the address.
		start(Main2.class, back);
		assertEquals(STATION, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aCheckInPhotoIsShownFromItsUrlAndSavedToTheGallery() throws Exception {
		// Collects whatever the viewer writes to the gallery image, so the test can tell bytes
		// were written.
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		saveShownPhoto(() -> gallery);
		waitFor(() -> text(R.string.pic_show_succ_pic).equals(ShadowToast.getTextOfLatestToast()));
		boolean inGallery = false;
		// The save counts as reaching the gallery if any content-resolver insert went under the
		// external images URI.
		for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
			inGallery |= insert.getUri().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
		}
		assertTrue(inGallery);
		assertTrue(gallery.size() > 0);
	}

	@Test
	public void aPhotoTheGalleryRefusesIsNotShownAsSaved() throws Exception {
		// The gallery stream cannot be opened here, so the save fails.
		saveShownPhoto(() -> {
			throw new SecurityException("no storage permission");
		});
		// The test waits for the progress dialog to close and then expects no toast at all, so the
		// success toast must not show.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Opens the viewer on a photo the service keeps, waits until it shows and taps save; the gallery's new image goes to the stream. */
	private void saveShownPhoto(Supplier<OutputStream> gallery) throws Exception {
		// A blank 64 by 48 JPEG is stored under the same file name the URL below ends with, so the
		// service serves it for that path.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		Store store = TestService.server().store;
		// The store is locked while written, since the service reads it on its own threads.
		synchronized (store) {
			store.photos.put("A00120240506085930.jpg", jpeg.toByteArray());
		}
		Intent intent = new Intent(app, TakePicPreviewActivity.class).putExtra("title_txt", CITY_HALL)
				.putExtra("pic_url", "http://127.0.0.1:" + TestService.port() + "/WebService/upfiles/A00120240506085930.jpg");
		TakePicPreviewActivity preview = start(TakePicPreviewActivity.class, intent);
		assertEquals(CITY_HALL, ((TextView) preview.findViewById(R.id.show_pic_title_txt)).getText().toString());
		final ImageView photo = (ImageView) preview.findViewById(R.id.show_pic_show_view);
		// The photo is fetched in the background, so the test waits until the ImageView has a
		// drawable before tapping save.
		waitFor(() -> photo.getDrawable() != null);

		// The stream for the image row ending in "/1" is served by the given supplier, so the
		// viewer's write goes to the test's stream or throws.
		shadowOf(app.getContentResolver()).registerOutputStreamSupplier(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
		preview.findViewById(R.id.show_pic_save_btn).performClick();
	}
}
