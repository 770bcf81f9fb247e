package my.RalsaLia.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The README's start command: opens the app as a tap on its icon does (the manifest's launcher
 * activity), follows the screens it opens by itself, prints the texts of each and writes a PNG of it
 * to target/screens/. Not a test: left out of the plain test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// a phone that has Wi-Fi, whose MAC address registration sends
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("AA:BB:CC:00:00:99");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// The manifest's launcher activity, as a tap on the icon starts it.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		// At most five screens; the loop ends once no further screen is started.
		for (int n = 0; intent != null && intent.getComponent() != null && n < 5; n++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() runs the screen through resume and makes it visible, so its views are laid
			// out and have a size.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			// Runs work posted to the main thread, so texts set after start-up are printed too.
			shadowOf(Looper.getMainLooper()).idle();
			View root = activity.getWindow().getDecorView();
			System.out.println("== " + cls.getSimpleName() + " ==");
			printTexts(root);
			// The number prefix keeps the PNGs in the order the screens opened.
			File png = new File(dir, n + "-" + cls.getSimpleName() + ".png");
			writePng(root, png);
			System.out.println("-> " + png.getPath());
			// the splash moves on by itself after a while
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// Null when no screen was started, which ends the loop; each started intent is taken
			// only once.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
	}

	private static void printTexts(View view) {
		// A hidden view and all of its children are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void writePng(View root, File file) throws Exception {
		// The root must be laid out: a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
