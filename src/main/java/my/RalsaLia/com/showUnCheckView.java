/*
 * Declares an activity with no members, so it keeps Activity's default behaviour.
 */
package my.RalsaLia.com;

import android.app.Activity;

public class showUnCheckView extends Activity {
}
