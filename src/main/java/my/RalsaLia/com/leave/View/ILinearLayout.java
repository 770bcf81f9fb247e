package my.RalsaLia.com.leave.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A row that keeps every touch for itself, so a tap on the fields inside it reaches the row's
 * click listener (which opens the time selector) instead of focusing a field.
 */
public class ILinearLayout extends LinearLayout {

	public ILinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting every event keeps touches from the child fields, so this row handles them
		// itself.
		return true;
	}
}
