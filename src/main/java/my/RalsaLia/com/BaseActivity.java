package my.RalsaLia.com;

import android.app.Activity;
import android.content.Intent;

/**
 * Base of the check-in and registration screens.
 */
public class BaseActivity extends Activity {

	/** Sends the "ExitApp" broadcast action, then finishes. */
	public void close() {
		Intent intent = new Intent();
		intent.setAction("ExitApp");
		// Sent before finishing. Delivery to receivers is asynchronous.
		sendBroadcast(intent);
		super.finish();
	}
}
