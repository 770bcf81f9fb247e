/*
 * Runs the app's start, registration, connection test, unregistering, language and about screens
 * under Robolectric, each built from the intent the screen before it started, against the shared
 * local test service from TestService. Helpers give the phone a Wi-Fi MAC address and the prefs of
 * a registered phone, run the splash screen and return what it opens, and host the settings page
 * inside the main tab screen. A click's worker runs on a real thread, so the tests poll the main
 * looper until that click's progress dialog closes before they check the results. The service's
 * Store is also read by the service's threads, so changes to its registrations or version are made
 * while holding its lock.
 */
package my.RalsaLia.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import com.mobile.utils.CommonFunc;
import com.mobile.utils.ReadLoaclStore;

import my.RalsaLia.com.setting_view.newSettings;
import standin.Store;

/** Start, tabs, registration, language and about, each started as the app starts it, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * The Robolectric application, with fresh prefs for each test; the helpers read and write the
	 * app's prefs and system services through it.
	 */
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** The phone's Wi-Fi MAC address, which the service binds the account to. */
	private void wifiMac(String mac) {
		// The shadow WifiManager returns this info from getConnectionInfo, so the app reads the
		// MAC set here.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** A phone registered to the account on the stand-in, as registration leaves it. */
	private void registered(String user, String mac) {
		// The MAC is set first, so a screen built afterwards reads the same address that the
		// service binds to the user.
		wifiMac(mac);
		TestService.registerPhone(app, user, "1234");
		Store store = TestService.server().store;
		// The service's threads read registrations, so the change is made while holding the
		// store's lock.
		synchronized (store) {
			store.registrations.put(user, mac);
		}
		// Caching the service's current version means the app sees no version change at start; the
		// about test changes it on purpose.
		app.getSharedPreferences("itimex_cache", Context.MODE_PRIVATE).edit().putString("itimexAPI_Version", store.version).commit();
	}

	/** Taps the launcher icon and waits out the splash: the intent of the screen it opens. */
	private Intent launch() {
		Intent icon = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent must name the splash screen; a manifest change to the launcher fails
		// here first.
		assertEquals(ITimex2Activity.class.getName(), icon.getComponent().getClassName());
		return afterSplash(icon);
	}

	private Intent afterSplash(Intent intent) {
		Activity splash = Robolectric.buildActivity(ITimex2Activity.class, intent).setup().get();
		// Advances the paused main looper by 2 s, so whatever the splash schedules in that time
		// runs before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		return nextStarted();
	}

	private Intent nextStarted() {
		// getNextStartedActivity removes the intent it returns, so repeated calls give later
		// starts and then null; the registration test relies on this to prove that only one screen
		// was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// A check that the app opened the expected screen before that screen is built.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The settings tab of the main screen, hosted in it. */
	private newSettings settingsTab(MainNaviActivity main) {
		// The tab spec tagged "setting" carries the intent the TabHost would start for that page.
		Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("setting")).getContentAsIntent();
		ActivityController<newSettings> tab = Robolectric.buildActivity(newSettings.class, content);
		// The parent is set before setup, so getParent() already returns the main screen during
		// onCreate, as it would inside the TabHost.
		shadowOf(tab.get()).setParent(main);
		return tab.setup().get();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Real time, not looper time, because the workers run on real threads; 20 s is the limit.
		long end = System.currentTimeMillis() + 20000;
		// Idles once before the first check, so results the workers have already posted are
		// delivered.
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the click's progress dialog is gone, i.e. its worker thread has answered. */
	private static void waitForWorker() throws Exception {
		// Must be called right after the click that shows the progress dialog, because the latest
		// dialog is taken as that click's dialog.
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
	}

	private static void setVersion(Store store, String version) {
		// Held while writing, because the service's threads read the version.
		synchronized (store) {
			store.version = version;
		}
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void newPhoneStartsOnRegistration() {
		newSettings reg = start(newSettings.class, launch());
		assertEquals("Register", text(reg, R.id.btn_login));
		assertEquals(View.GONE, reg.findViewById(R.id.btn_cancel).getVisibility());
		assertEquals(View.GONE, reg.findViewById(R.id.btn_version).getVisibility());
	}

	@Test
	public void registeredPhoneStartsOnTabsAndComesBackToTheTabItLeft() {
		// A registered phone opens the tab screen, and its settings page offers a connection test
		// instead of registration.
		registered("A002", "AA:BB:CC:00:00:02");
		MainNaviActivity main = start(MainNaviActivity.class, launch());
		assertEquals("Test connection", text(settingsTab(main), R.id.btn_login));

		// Without the flag, or with it false, the splash asks for tab 3; coming from check-in it
		// asks for tab 0. The default -1 tells a missing extra apart from a real tab.
		Intent fromSettings = new Intent(app, ITimex2Activity.class).putExtra("flag_from_NewCheckinActivity", false);
		assertEquals(3, afterSplash(fromSettings).getIntExtra("init_tab", -1));
		Intent fromCheckin = new Intent(app, ITimex2Activity.class).putExtra("flag_from_NewCheckinActivity", true);
		assertEquals(0, afterSplash(fromCheckin).getIntExtra("init_tab", -1));
	}

	@Test
	public void registrationStoresTheAccountAndOpensTheTabsOnce() throws Exception {
		wifiMac("AA:BB:CC:00:00:01");
		// The service lives for the whole JVM, so any binding of A001 left by another test is
		// removed first.
		Store store = TestService.server().store;
		synchronized (store) {
			store.registrations.remove("A001");
		}
		newSettings reg = start(newSettings.class, launch());
		type(reg, R.id.stURL, "127.0.0.1");
		type(reg, R.id.stPORT, String.valueOf(TestService.port()));
		type(reg, R.id.stUserid, "A001");
		type(reg, R.id.stPassword, "1234");
		reg.findViewById(R.id.btn_login).performClick();
		// the worker's last step before it hands over to the screen
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "A001".equals(CommonFunc.UserIdForLog);
			}
		});
		waitForWorker();

		// setxml rows 1 to 5 hold server, port, user, password and the registered flag: "1" after
		// registering, "0" after unregistering.
		SharedPreferences setxml = app.getSharedPreferences("setxml", Context.MODE_PRIVATE);
		assertEquals("127.0.0.1", setxml.getString("row1", ""));
		assertEquals(String.valueOf(TestService.port()), setxml.getString("row2", ""));
		assertEquals("A001", setxml.getString("row3", ""));
		assertEquals("1234", setxml.getString("row4", ""));
		assertEquals("1", setxml.getString("row5", ""));
		assertEquals(store.version, app.getSharedPreferences("itimex_cache", Context.MODE_PRIVATE).getString("itimexAPI_Version", ""));
		assertTrue(ShadowToast.showedToast("This phone is registered."));
		// Registration also stores the service's leave types (four, index 2 being "Sick leave")
		// and the user's role.
		assertEquals(4, ReadLoaclStore.readLeaveType(app).size());
		assertEquals("Sick leave", ReadLoaclStore.readLeaveType(app).get(2));
		assertEquals("0", ReadLoaclStore.readUserRole(app));
		Intent tabs = nextStarted();
		assertEquals(MainNaviActivity.class.getName(), tabs.getComponent().getClassName());
		assertTrue(tabs.getBooleanExtra("ShowMessage", false));
		// Exactly one screen is started, and the registration screen closes.
		assertNull(nextStarted());
		assertTrue(reg.isFinishing());
		MainNaviActivity main = start(MainNaviActivity.class, tabs);
		// The tab screen opens on tab 0 and passes ShowMessage on to the check-in page's intent.
		assertEquals(0, main.getTabHost().getCurrentTab());
		Intent checkin = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("checkin")).getContentAsIntent();
		assertTrue(checkin.getBooleanExtra("ShowMessage", false));
	}

	@Test
	public void registrationRefusedOrIncompleteSendsNoRegistration() throws Exception {
		wifiMac("AA:BB:CC:00:00:04");
		newSettings reg = start(newSettings.class, launch());
		// a server typed with its port and no scheme is still this host (reached here with no proxy)
		type(reg, R.id.stURL, "127.0.0.1:" + TestService.port());
		type(reg, R.id.stPORT, String.valueOf(TestService.port()));
		type(reg, R.id.stUserid, "A004");
		reg.findViewById(R.id.btn_login).performClick();
		waitForWorker();
		assertEquals(0, ShadowToast.shownToastCount());

		type(reg, R.id.stUserid, "B001");
		type(reg, R.id.stPassword, "9999");
		// With the proxy cleared, this attempt connects directly to the address typed; the finally
		// block restores it so that later tests' fixed addresses still go through the proxy to the
		// test service.
		String proxy = System.clearProperty("http.proxyHost");
		try {
			reg.findViewById(R.id.btn_login).performClick();
			waitForWorker();
		} finally {
			System.setProperty("http.proxyHost", proxy);
		}
		// The service's refusal text is shown together with the screen's own failure message;
		// nothing is saved and no screen opens.
		assertTrue(ShadowToast.showedToast("Wrong password"));
		assertTrue(ShadowToast.showedToast("Registration failed."));
		assertEquals("", app.getSharedPreferences("setxml", Context.MODE_PRIVATE).getString("row3", ""));
		assertNull(nextStarted());
	}

	@Test
	public void registeredPhoneTestsItsConnectionThenUnregisters() throws Exception {
		registered("B002", "AA:BB:CC:00:00:03");
		newSettings settings = settingsTab(start(MainNaviActivity.class, launch()));
		// On a registered phone the login button runs the connection test; it opens no screen.
		settings.findViewById(R.id.btn_login).performClick();
		waitForWorker();
		assertTrue(ShadowToast.showedToast("Connection test succeeded."));
		assertNull(nextStarted());

		settings.findViewById(R.id.btn_cancel).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unregister this phone?", shadowOf(confirm).getTitle());
		// The positive button's work is posted, so the looper is idled before waitForWorker takes
		// the latest dialog.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitForWorker();
		assertTrue(ShadowToast.showedToast("This phone is unregistered."));
		assertFalse(TestService.server().store.registrations.containsKey("B002"));
		SharedPreferences setxml = app.getSharedPreferences("setxml", Context.MODE_PRIVATE);
		// With "x" as the default, the empty concatenation shows that all three keys exist and are
		// empty, not missing.
		assertEquals("", setxml.getString("row1", "x") + setxml.getString("row3", "x") + setxml.getString("row4", "x"));
		assertEquals("0", setxml.getString("row5", ""));
		assertEquals("Register", text(settings, R.id.btn_login));
		assertEquals(View.GONE, settings.findViewById(R.id.btn_cancel).getVisibility());
		// The page switches back to registration mode in place, and its worker threads end.
		assertTrue(TestService.threadsEnd(newSettings.class));
	}

	@Test
	public void settingsScreensUseAnHttpsServerAddressAsGiven() throws Exception {
		registered("A002", "AA:BB:CC:00:00:02");
		assertTrue(TestService.sendsTls(app, newSettings.class, () -> settingsTab(start(MainNaviActivity.class,
				new Intent(app, MainNaviActivity.class))).findViewById(R.id.btn_login).performClick()));
		assertTrue(TestService.sendsTls(app, aboutus.class, () -> start(aboutus.class, new Intent(app, aboutus.class))
				.findViewById(R.id.btn_check).performClick()));
		assertTrue(TestService.sendsTls(app, setting2.class, () -> start(setting2.class, new Intent(app, setting2.class))
				.findViewById(R.id.btn_login).performClick()));
	}

	@Test
	public void languageChoiceRestartsTheAppInThatLanguage() throws Exception {
		registered("A003", "AA:BB:CC:00:00:05");
		newSettings settings = settingsTab(start(MainNaviActivity.class, launch()));
		// The language button closes the settings page and opens the language screen, which marks
		// English (the only flag with a background).
		settings.findViewById(R.id.btn_language).performClick();
		assertTrue(settings.isFinishing());
		setting_language_activity lang = start(setting_language_activity.class, nextStarted());
		assertNotNull(lang.findViewById(R.id.more_laun_en_flag_id).getBackground());
		lang.findViewById(R.id.more_laun_zh_btn_id).performClick();
		// Choosing Chinese stores "1" in iTimex_set and starts the splash again, which then opens
		// the tabs in Chinese.
		assertEquals("1", app.getSharedPreferences("iTimex_set", Context.MODE_PRIVATE).getString("language", ""));

		settings = settingsTab(start(MainNaviActivity.class, afterSplash(nextStarted())));
		assertEquals("语言", text(settings, R.id.btn_language));
		assertEquals("测试连接", text(settings, R.id.btn_login));
		settings.findViewById(R.id.btn_language).performClick();
		lang = start(setting_language_activity.class, nextStarted());
		// Only the chosen language's flag has a background.
		assertNotNull(lang.findViewById(R.id.more_laun_zh_flag_id).getBackground());
		assertNull(lang.findViewById(R.id.more_laun_en_flag_id).getBackground());
		assertNull(lang.findViewById(R.id.more_laun_hk_flag_id).getBackground());

		// a later start, in a new process on a phone set to English
		RuntimeEnvironment.setQualifiers("en-rUS");
		// The saved language choice overrides the device's English locale.
		assertEquals("语言", text(settingsTab(start(MainNaviActivity.class, launch())), R.id.btn_language));
	}

	@Test
	public void aboutChecksTheServiceVersionAndReopensTheTabsWhenItChanged() throws Exception {
		registered("A002", "AA:BB:CC:00:00:02");
		// A phone with Wi-Fi only and no mobile network; the about screen's check must still run.
		TestService.wifiOnly(app);
		newSettings settings = settingsTab(start(MainNaviActivity.class, launch()));
		settings.findViewById(R.id.btn_version).performClick();
		aboutus about = start(aboutus.class, nextStarted());
		// The about screen shows "1.0" in textView2.
		assertEquals("1.0", text(about, R.id.textView2));

		about.findViewById(R.id.btn_check).performClick();
		waitForWorker();
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Service version", shadowOf(answer).getTitle());
		// When the service reports the version already cached, the check only shows it in a dialog
		// titled "Service version" and opens no screen.
		assertEquals(TestService.server().store.version, shadowOf(answer).getMessage());
		assertNull(nextStarted());
		// OK, tapped on the thread that shows the dialog, closes it, and that thread then ends
		final View ok = answer.getButton(DialogInterface.BUTTON_POSITIVE);
		ok.post(ok::performClick);
		waitFor(() -> !answer.isShowing());
		assertTrue(TestService.threadsEnd(aboutus.class));

		Store store = TestService.server().store;
		String version = store.version;
		// Changed while holding the lock, and restored in finally, because every test shares the
		// same service.
		setVersion(store, "3");
		try {
			about.findViewById(R.id.btn_check).performClick();
			waitForWorker();
		} finally {
			setVersion(store, version);
		}
		// A new version is cached, the tab screen is reopened with ShowMessage, and the about
		// screen closes.
		assertEquals("3", app.getSharedPreferences("itimex_cache", Context.MODE_PRIVATE).getString("itimexAPI_Version", ""));
		Intent tabs = nextStarted();
		assertEquals(MainNaviActivity.class.getName(), tabs.getComponent().getClassName());
		assertTrue(tabs.getBooleanExtra("ShowMessage", false));
		assertTrue(about.isFinishing());
		assertTrue(TestService.threadsEnd(aboutus.class));
	}

	@Test
	public void olderSettingsScreenRegistersTestsAndUnregisters() throws Exception {
		wifiMac("AA:BB:CC:00:00:06");
		TestService.wifiOnly(app);
		Store store = TestService.server().store;
		synchronized (store) {
			store.registrations.remove("A003");
		}
		// a first start of the older main screen sends a new phone to register
		Main2 older = start(Main2.class, new Intent(app, Main2.class));
		// On a new phone the older main screen closes at once and opens setting2 in registration
		// mode, with a "Register" title and no back button.
		assertTrue(older.isFinishing());
		setting2 reg = start(setting2.class, nextStarted());
		assertEquals("Register", text(reg, R.id.title_txt));
		assertEquals(View.GONE, reg.findViewById(R.id.back_home_btn).getVisibility());
		type(reg, R.id.stURL, "127.0.0.1");
		type(reg, R.id.stPORT, String.valueOf(TestService.port()));
		type(reg, R.id.stUserid, "A003");
		type(reg, R.id.stPassword, "1234");
		reg.findViewById(R.id.btn_login).performClick();
		waitForWorker();
		assertTrue(ShadowToast.showedToast("This phone is registered."));
		// The service binds A003 to this phone's MAC, and row5 marks the phone as registered.
		assertEquals("AA:BB:CC:00:00:06", store.registrations.get("A003"));
		assertEquals("1", app.getSharedPreferences("setxml", Context.MODE_PRIVATE).getString("row5", ""));
		Intent checkin = nextStarted();
		// The older flow opens the check-in screen directly, not the tabs.
		assertEquals(newCheckinActivity.class.getName(), checkin.getComponent().getClassName());
		assertTrue(checkin.getBooleanExtra("ShowMessage", false));

		// later, from the older main screen's settings tab
		setting2 settings = start(setting2.class, new Intent(app, setting2.class));
		assertEquals("Settings", text(settings, R.id.title_txt));
		assertEquals("Test connection", text(settings, R.id.btn_login));
		settings.findViewById(R.id.btn_login).performClick();
		waitForWorker();
		assertTrue(ShadowToast.showedToast("Connection test succeeded."));

		settings.findViewById(R.id.btn_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the title to switch back to Register instead of waiting on the progress
		// dialog.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Register".equals(text(settings, R.id.title_txt));
			}
		});
		assertTrue(ShadowToast.showedToast("This phone is unregistered."));
		assertNull(store.registrations.get("A003"));
		assertEquals("", app.getSharedPreferences("setxml", Context.MODE_PRIVATE).getString("row3", "x"));
		assertTrue(TestService.threadsEnd(setting2.class));
	}

	@Test
	public void olderSettingsPageOpensInsideATabHost() {
		MainNaviActivity host = start(MainNaviActivity.class, new Intent(app, MainNaviActivity.class));
		ActivityController<newSettingActivity> page = Robolectric.buildActivity(newSettingActivity.class,
				new Intent(app, newSettingActivity.class));
		shadowOf(page.get()).setParent(host);
		// With the fresh prefs of a new test the phone is unregistered, so the page built under a
		// tab screen shows the registration button.
		assertEquals("Register", text(page.setup().get(), R.id.btn_login));
	}
}
