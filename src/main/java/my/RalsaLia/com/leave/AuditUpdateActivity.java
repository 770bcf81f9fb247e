/*
 * The audit arrives as a serializable extra, and the role decides editable, which gates the deduct
 * box, the day field, the type picker and save. Picking a type opens LeaveTypeListActivity and
 * shows the name it returns. Save checks the days, copies the fields back into the same audit
 * object and returns it.
 */
package my.RalsaLia.com.leave;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.model.Audit;

/**
 * Edits one shift row of a leave under review: the days to deduct, whether to deduct, and the
 * leave type. Save returns result 50 with the audit, keeping its position; back returns nothing.
 * A role of "0" (or none) may only look.
 */
public class AuditUpdateActivity extends LeaveBaseActivity {
	private TextView dateTvw, paibanTvw, deductTvw, typeTvw;
	private CheckBox deductCbx;
	private EditText dayEdt;
	private LinearLayout typeLyt;
	private Audit audit;
	private boolean editable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.audit_update_layout);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		initTop();
		dateTvw = (TextView) findViewById(R.id.audit_update_date_id);
		paibanTvw = (TextView) findViewById(R.id.audit_update_paiban_id);
		deductTvw = (TextView) findViewById(R.id.audit_update_text);
		deductCbx = (CheckBox) findViewById(R.id.audit_update_deduct);
		dayEdt = (EditText) findViewById(R.id.audit_update_day);
		typeLyt = (LinearLayout) findViewById(R.id.audit_update_type_lty_id);
		typeTvw = (TextView) findViewById(R.id.audit_update_type_id);
	}

	@Override
	protected void initTop() {
		super.initTop();
		middleTxt.setText(getString(R.string.audit_update_leave_str));
		left.setText(getString(R.string.back));
		left.setBackgroundResource(R.drawable.leave_top_left_selecotr);
	}

	@Override
	protected void initListener() {
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Without edit rights the right button gets no text or background, and save returns at
		// once anyway.
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		deductCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Keeps the label in step with the box; save copies this label into audit.deduct,
				// so the two must agree.
				deductTvw.setText(getString(isChecked ? R.string.deduct_str : R.string.dis_deduct_str));
			}
		});
		typeLyt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!editable)
					return;
				Intent intent = new Intent(AuditUpdateActivity.this, LeaveTypeListActivity.class);
				// Sends the current type name; on return only the result code 30 is checked, not
				// the request code.
				intent.putExtra("leave_type_str", audit.typeStr);
				startActivityForResult(intent, 30);
			}
		});
	}

	@Override
	protected void initData() {
		audit = (Audit) getIntent().getSerializableExtra("audit");
		String role = getIntent().getStringExtra("role");
		// Without an audit there is nothing to edit, so the screen closes, and the return skips
		// the field setup that reads it.
		if (audit == null) {
			finish();
			return;
		}
		editable = role != null && !"".equals(role) && !"0".equals(role);
		dateTvw.setText(audit.date);
		paibanTvw.setText(audit.paiban);
		deductCbx.setChecked(audit.deductFlag);
		deductTvw.setText(getString(audit.deductFlag ? R.string.deduct_str : R.string.dis_deduct_str));
		dayEdt.setText(audit.day);
		typeTvw.setText(audit.typeStr);
		deductCbx.setEnabled(editable);
		dayEdt.setEnabled(editable);
		if (editable) {
			right.setText(getString(R.string.settings_save));
			right.setBackgroundResource(R.drawable.leave_top_right_selecotr);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// LeaveTypeListActivity answers 30 with the type's name.
		if (resultCode == 30 && data != null) {
			String str = data.getStringExtra("leave_type_str");
			// A blank answer keeps the previous type and shows a warning.
			if (str == null || "".equals(str))
				toast(getString(R.string.audit_update_type_error), Toast.LENGTH_SHORT);
			else
				typeTvw.setText(str);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The days must be a number from 0 up to the shift's own days.
	 */
	private void save() {
		if (!editable)
			return;
		String days = dayEdt.getText().toString().trim();
		if ("".equals(days)) {
			toast(getString(R.string.input_days_tip_str), Toast.LENGTH_SHORT);
			return;
		}
		double value;
		try {
			// Unparseable text such as "abc" becomes -1, so it fails the same check as "-0.5".
			value = Double.parseDouble(days);
		} catch (NumberFormatException e) {
			value = -1;
		}
		if (value < 0) {
			toast(getString(R.string.day_num_error_tip_str), Toast.LENGTH_SHORT);
			return;
		}
		try {
			// The limit is the audit's own day value: with 1, the values 0, 0.5 and 1 pass but 1.5
			// does not. A null or non-numeric audit.day throws here and the limit is skipped.
			if (value > Double.parseDouble(audit.day)) {
				toast(getString(R.string.day_num_over_error_tip_str), Toast.LENGTH_SHORT);
				return;
			}
		} catch (Exception e) {
			// a shift without days of its own sets no upper limit
		}
		// Stores the trimmed text as typed, so "0.50" stays "0.50" and is not normalised.
		audit.day = days;
		audit.deductFlag = deductCbx.isChecked();
		audit.deduct = deductTvw.getText().toString();
		audit.typeStr = typeTvw.getText().toString();
		// Result 50 is the only sign of a change; leaving by back sets no result.
		setResult(50, new Intent().putExtra("audit", audit));
		finish();
	}
}
