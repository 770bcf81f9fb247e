package my.RalsaLia.com.leave.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

/**
 * Multi-line edit box: the text starts at the top left and wraps over several lines.
 */
public class MuiltEdit extends EditText {

	public MuiltEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(false);
		// An EditText centres its text vertically by default; this starts it at the top left.
		setGravity(Gravity.TOP | Gravity.LEFT);
	}
}
