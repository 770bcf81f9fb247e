/*
 * Lets the user edit a leave reason passed in under "leave_reason" and hands the text back to the
 * caller. The save button sets flag_needs_to_save_data and then goes through onBackPressed, which
 * builds the result with code 20. The back button clears the flag first, so it sets no result. The
 * soft keyboard is forced up in initData and hidden again in onPause.
 */
package my.RalsaLia.com.leave;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.View.MuiltEdit;

/**
 * 请假原因编辑界面
 * 
 *
 */
public class LeaveReasonEditActivity extends LeaveBaseActivity {
	private MuiltEdit edit;
	/**
	 * Only when this is true does onBackPressed set a result. A hardware back press keeps whatever
	 * value was last set, which starts as false.
	 */
	private boolean flag_needs_to_save_data;
	private InputMethodManager imm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.leave_reason_edit);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		initTop();
		edit = (MuiltEdit) findViewById(R.id.leave_reson_edit_muledt_id);
	}

	@Override
	protected void initListener() {
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				flag_needs_to_save_data = true;
				onBackPressed();
			}
		});
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning false leaves every editor action to the widget's default handling.
				return false;
			}
		});
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				flag_needs_to_save_data = false;
				onBackPressed();
			}
		});
	}

	@Override
	protected void initTop() {
		super.initTop();
		middleTxt.setText(getString(R.string.leave_reason_edit_str));
		right.setText(getString(R.string.settings_save));
		right.setBackgroundResource(R.drawable.leave_top_right_selecotr);
		left.setText(getString(R.string.back));
		left.setBackgroundResource(R.drawable.leave_top_left_selecotr);
	}

	@Override
	protected void initData() {

		imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));

		String t = getIntent().getStringExtra("leave_reason");
		// A missing or empty extra leaves the editor blank.
		if (t != null && !"".equals(t)) {
			edit.setText(t);
			edit.setSelectAllOnFocus(true);
			// Puts the cursor after the last character of the passed-in text.
			edit.setSelection(t.length());
		}

		imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// imm is assigned in initData, so this depends on initData having run before the first
		// pause.
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	@Override
	public void onBackPressed() {
		if (flag_needs_to_save_data) {
			Intent data = new Intent();
			String reason = edit.getText().toString();
			// A whitespace-only reason, such as "  ", still returns code 20 but with no
			// "leave_reason" extra, so the caller gets no text.
			if (null != reason && !"".equals(reason.trim())) {
				data.putExtra("leave_reason", reason);
				setResult(20, data);
			} else {
				setResult(20);
			}

		}
		super.onBackPressed();
	}

}
