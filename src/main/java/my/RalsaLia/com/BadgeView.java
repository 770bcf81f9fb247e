package my.RalsaLia.com;

import android.content.Context;
import android.widget.TextView;

/**
 * A count badge (declared by the check-in screens).
 */
public class BadgeView extends TextView {

	/**
	 * There is no AttributeSet constructor, so this view can't be inflated from layout XML.
	 */
	public BadgeView(Context context) {
		super(context);
	}
}
