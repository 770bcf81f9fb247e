/*
 * Declares an empty ListActivity screen with no behaviour of its own.
 */
package my.RalsaLia.com.report_view;

import android.app.ListActivity;

public class reportTimePerDay extends ListActivity
{
}
