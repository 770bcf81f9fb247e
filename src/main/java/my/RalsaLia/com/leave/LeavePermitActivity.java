/*
 * Builds a leave request from a start and end date-time, a leave type and a reason, and hands a
 * LeavePermit to the detail list screen when the end is not before the start. initData fills
 * defaults: today from 09:00 to 18:00, plus the first entry of the stored type map. It closes the
 * screen if there are no login details or no type. onResume then replaces each field with any
 * non-empty value saved in the "leave_permit" preferences. onPause writes the form back there, so
 * the draft survives trips to the reason and type screens, whose results arrive through
 * onActivityResult.
 */
package my.RalsaLia.com.leave;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bean.LocalInfo;
import com.mobile.utils.ReadLoaclStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.View.ILinearLayout;
import my.RalsaLia.com.leave.View.LineEditText;
import my.RalsaLia.com.leave.View.TimeSelectorDialog;
import my.RalsaLia.com.leave.View.timeSelector.WheelMain;
import my.RalsaLia.com.leave.model.LeavePermit;
import my.RalsaLia.com.leave.model.LeaveType;

/**
 * 请假许可页面
 */
public class LeavePermitActivity extends LeaveBaseActivity implements
		OnClickListener {

	/**
	 * The ten fields hold the start and end as separate year, month, day, hour and minute strings.
	 * verifyDate, openTimeDialog, the next-step handler and saveNearInfo all rebuild them by
	 * concatenation.
	 */
	public LineEditText fromYear;

	public LineEditText fromMonth;

	public LineEditText fromday;

	public LineEditText fromHour;

	public LineEditText fromMinute;

	public LineEditText toYear;

	public LineEditText toMonth;

	public LineEditText toDay;

	public LineEditText toHour;

	public LineEditText toMinute;

	private ILinearLayout timeFromLyt;

	private ILinearLayout timeToLyt;

	private TextView reasonEdit;

	private RelativeLayout leaveTypeLyt;

	private TextView leaveTypeTvw;

	private TextView nextStepTvw;
	/**
	 * 日期选择的弹框
	 */
	private TimeSelectorDialog timeDialog;

	/**
	 * Stays null until initData or onResume sets it; the type row and the next step both read it.
	 */
	private LeaveType mleaveType = null;

	private LocalInfo localInfo = null;

	/**
	 * Preferences file shared by onResume, onActivityResult and saveNearInfo to hold the draft
	 * form.
	 */
	private final String SHARE_LEAVE_PERMIT_SAVE = "leave_permit";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.leave_permit_layout);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		initTop();
		fromYear = (LineEditText) findViewById(R.id.leave_permit_from_year_id);
		fromMonth = (LineEditText) findViewById(R.id.leave_permit_from_month_id);
		fromday = (LineEditText) findViewById(R.id.leave_permit_from_day_id);
		fromHour = (LineEditText) findViewById(R.id.leave_permit_from_hour_id);
		fromMinute = (LineEditText) findViewById(R.id.leave_permit_from_minute_id);
		toYear = (LineEditText) findViewById(R.id.leave_permit_to_year_id);
		toMonth = (LineEditText) findViewById(R.id.leave_permit_to_month_id);
		toDay = (LineEditText) findViewById(R.id.leave_permit_to_day_id);
		toHour = (LineEditText) findViewById(R.id.leave_permit_to_hour_id);
		toMinute = (LineEditText) findViewById(R.id.leave_permit_to_minute_id);
		timeFromLyt = (ILinearLayout) findViewById(R.id.leave_permit_time_from_lty);
		timeToLyt = (ILinearLayout) findViewById(R.id.leave_permit_time_to_lty);
		timeDialog = new TimeSelectorDialog(this, this);
		reasonEdit = (TextView) findViewById(R.id.leave_permit_reason_edit_id);
		leaveTypeLyt = (RelativeLayout) findViewById(R.id.leave_permit_type_Rlt_id);
		leaveTypeTvw = (TextView) findViewById(R.id.leave_permit_type_tvw_id);
		nextStepTvw = (TextView) findViewById(R.id.leave_permit_next);
	}

	/**
	 * 重写监听器设置
	 */
	@Override
	protected void initListener() {
		// Both time rows open the same dialog; only the type constant differs, and openTimeDialog
		// uses it to choose which five fields seed the dialog.
		timeFromLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimeDialog(TimeSelectorDialog.FROM_TIME_TYPE);
			}
		});
		timeToLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimeDialog(TimeSelectorDialog.TO_TIME_TYPE);
			}
		});
		reasonEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LeavePermitActivity.this,
						LeaveReasonEditActivity.class);
				// The current reason is sent so the editor starts from it. The reply is matched in
				// onActivityResult by result code 20; request code 100 is not checked there.
				intent.putExtra("leave_reason", reasonEdit.getText().toString());
				startActivityForResult(intent, 100);
			}
		});
		leaveTypeLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no type loaded, tapping the row shows a message and closes the screen
				// instead of opening the list.
				if (mleaveType == null) {
					toast(getString(R.string.void_data_str),
							Toast.LENGTH_SHORT);
					finish();
				} else {
					Intent intent = new Intent(LeavePermitActivity.this,
							LeaveTypeListActivity.class);
					// The reply comes back under result code 30 and updates mleaveType in place.
					intent.putExtra("leave_type_str", mleaveType.str);
					intent.putExtra("leave_type_flag", mleaveType.leaveType);
					startActivityForResult(intent, 200);
				}
			}
		});

		nextStepTvw.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verifyDate()) {
					Intent intent = new Intent(LeavePermitActivity.this,
							LeavePermitDetailListActivity.class);
					// Unlike verifyDate's strings, these carry fixed ":00" seconds, giving the
					// form yyyy-MM-dd HH:mm:ss.
					String from = fromYear.getText().toString() + "-"
							+ fromMonth.getText().toString() + "-"
							+ fromday.getText().toString() + " "
							+ fromHour.getText().toString() + ":"
							+ fromMinute.getText().toString() + ":00";
					String to = toYear.getText().toString() + "-"
							+ toMonth.getText().toString() + "-"
							+ toDay.getText().toString() + " "
							+ toHour.getText().toString() + ":"
							+ toMinute.getText().toString() + ":00";
					// localInfo was read in initData, which finishes the screen when it holds no
					// credentials.
					LeavePermit permit = new LeavePermit(localInfo.userID,
							mleaveType.str, mleaveType.leaveType, from, to,
							reasonEdit.getText().toString());
					intent.putExtra("leave_permit", permit);
					startActivity(intent);
				} else {
					toast(getString(R.string.date_failed_str),
							Toast.LENGTH_SHORT);
				}
			}
		});

		// 返回键事件添加
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void initData() {
		// 1.初始化认证信息
		localInfo = ReadLoaclStore.readDnsPort(this);
		// The user counts as unregistered only when both user ID and password are empty; one empty
		// value alone passes.
		if ("".equals(localInfo.userID) && "".equals(localInfo.password)) {
			toast(getResources().getString(R.string.check_even_register_this_phone), Toast.LENGTH_SHORT);
			finish();
		}else{
			// 2.初始化时间信息
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			fromYear.setText(String.valueOf(cal.get(Calendar.YEAR)));
			// Calendar.MONTH is zero-based, so March comes back as 2 and the stored month is 3.
			fromMonth.setText(WheelMain.add0Prefix(cal.get(Calendar.MONTH) + 1));
			fromday.setText(WheelMain.add0Prefix(cal.get(Calendar.DAY_OF_MONTH)));
			// Default span is the working day from 09:00 to 18:00 on the current date.
			fromHour.setText("09");
			fromMinute.setText("00");
			toYear.setText(String.valueOf(cal.get(Calendar.YEAR)));
			toMonth.setText(WheelMain.add0Prefix(cal.get(Calendar.MONTH) + 1));
			toDay.setText(WheelMain.add0Prefix(cal.get(Calendar.DAY_OF_MONTH)));
			toHour.setText("18");
			toMinute.setText("00");

			// 3.初始化请假类型
			try {
				// Only the first entry the HashMap's iterator yields becomes the default type, and
				// that order follows the map's hashing, not insertion. An empty map makes next()
				// throw, and the catch leaves mleaveType null.
				HashMap<Integer, String> typesMap = ReadLoaclStore
						.readLeaveType(this);
				if (typesMap != null) {
					Set<Entry<Integer, String>> entries = typesMap.entrySet();
					if (entries.iterator() != null) {
						Entry<Integer, String> entry = entries.iterator().next();
						if (entry != null) {
							mleaveType = new LeaveType(entry.getKey(),
									entry.getValue());
							leaveTypeTvw.setText(mleaveType.str);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			//如果都是无用数据的话,获取失败
			if (mleaveType == null) {
				toast(getString(R.string.void_data_str), Toast.LENGTH_SHORT);
				finish();
			}
		}
	}

	@Override
	protected void initTop() {
		super.initTop();
		middleTxt.setText(getString(R.string.leave_permit_tips_str));
		left.setText(getString(R.string.back));
		left.setBackgroundResource(R.drawable.leave_top_left_selecotr);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Android calls onResume after initData on first start, so saved non-empty values override
		// the defaults. A saved type is used only when its text is non-empty, and then its id
		// defaults to 0 if missing. The reason is always set, so a missing saved reason clears the
		// field.
		SharedPreferences share = getSharedPreferences(SHARE_LEAVE_PERMIT_SAVE,
				Context.MODE_PRIVATE);
		String type = share.getString("type", "");
		int type_id = share.getInt("type_id", 0);
		String from_year = share.getString("from_year", "");
		String from_month = share.getString("from_month", "");
		String from_day = share.getString("from_day", "");
		String from_hour = share.getString("from_hour", "");
		String from_minu = share.getString("from_minu", "");
		String to_year = share.getString("to_year", "");
		String to_month = share.getString("to_month", "");
		String to_day = share.getString("to_day", "");
		String to_hour = share.getString("to_hour", "");
		String to_minu = share.getString("to_minu", "");
		String reason = share.getString("reason", "");
		if (!"".equals(type)) {
			mleaveType = new LeaveType(type_id, type);
			leaveTypeTvw.setText(mleaveType.str);
		}
		if (!"".equals(from_year))
			fromYear.setText(from_year);
		if (!"".equals(from_month))
			fromMonth.setText(from_month);
		if (!"".equals(from_day))
			fromday.setText(from_day);
		if (!"".equals(from_hour))
			fromHour.setText(from_hour);
		if (!"".equals(from_minu))
			fromMinute.setText(from_minu);
		if (!"".equals(to_year))
			toYear.setText(to_year);
		if (!"".equals(to_month))
			toMonth.setText(to_month);
		if (!"".equals(to_day))
			toDay.setText(to_day);
		if (!"".equals(to_hour))
			toHour.setText(to_hour);
		if (!"".equals(to_minu))
			toMinute.setText(to_minu);
		reasonEdit.setText(reason);
	}

	/**
	 * Both ends are parsed with the same pattern. The result is true when the end equals or
	 * follows the start; for example, 09:00 to 09:00 on one day passes. Any parse failure returns
	 * false. SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year
	 * instead of failing.
	 */
	private boolean verifyDate() {
		boolean flag = false;
		try {
			String fromdateStr = fromYear.getText().toString() + "-"
					+ fromMonth.getText().toString() + "-"
					+ fromday.getText().toString() + " "
					+ fromHour.getText().toString() + ":"
					+ fromMinute.getText().toString();
			String todateStr = toYear.getText().toString() + "-"
					+ toMonth.getText().toString() + "-"
					+ toDay.getText().toString() + " "
					+ toHour.getText().toString() + ":"
					+ toMinute.getText().toString();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
					Locale.getDefault());
			Date fromDate = sdf.parse(fromdateStr);
			Date toDate = sdf.parse(todateStr);
			if (!toDate.before(fromDate))
				flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	private void openTimeDialog(int timeType) {
		if (null != timeDialog) {
			timeDialog.setTimeType(timeType);
			// Fallbacks used when a field is empty: year 1990, month 0 (January in zero-based
			// form), day 1, 00:00.
			int year = 1990, month = 0, day = 1;
			int hour = 0, minute = 0;
			if (timeType == TimeSelectorDialog.FROM_TIME_TYPE) {
				String time = fromYear.getText().toString();
				if (null != time && !"".equals(time))
					year = Integer.parseInt(time);

				time = fromMonth.getText().toString();
				if (null != time && !"".equals(time))
					month = Integer.parseInt(time) - 1;

				time = fromday.getText().toString();
				if (null != time && !"".equals(time))
					day = Integer.parseInt(time);

				time = fromHour.getText().toString();
				if (null != time && !"".equals(time))
					hour = Integer.parseInt(time);

				time = fromMinute.getText().toString();
				if (null != time && !"".equals(time))
					minute = Integer.parseInt(time);
			} else {
				String time = toYear.getText().toString();
				if (null != time && !"".equals(time))
					year = Integer.parseInt(time);

				time = toMonth.getText().toString();
				if (null != time && !"".equals(time))
					month = Integer.parseInt(time) - 1;

				time = toDay.getText().toString();
				if (null != time && !"".equals(time))
					day = Integer.parseInt(time);

				time = toHour.getText().toString();
				if (null != time && !"".equals(time))
					hour = Integer.parseInt(time);

				time = toMinute.getText().toString();
				if (null != time && !"".equals(time))
					minute = Integer.parseInt(time);
			}
			timeDialog.show(year, month, day, hour, minute);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatch is on the result code, not the request code: 20 carries a reason, 30 a leave
		// type. Each result is written to preferences at once. Android calls onResume right after
		// this method, and onResume would otherwise restore the draft saved by onPause before the
		// child screen opened.
		switch (resultCode) {
		case 20:
			// A null intent stores and shows an empty reason, clearing the previous one.
			String reason = "";
			if (null != data)
				reason = data.getStringExtra("leave_reason");
			SharedPreferences shareReason = getSharedPreferences(
					SHARE_LEAVE_PERMIT_SAVE, Context.MODE_PRIVATE);
			Editor editReason = shareReason.edit();
			editReason.putString("reason", reason);
			editReason.commit();
			reasonEdit.setText(reason);
			break;
		case 30:
			if (null != data) {
				String str = data.getStringExtra("leave_type_str");
				int flag = data.getIntExtra("leave_type_flag", 0);
				SharedPreferences share = getSharedPreferences(
						SHARE_LEAVE_PERMIT_SAVE, Context.MODE_PRIVATE);
				Editor edit = share.edit();
				edit.putString("type", str);
				edit.putInt("type_id", flag);
				edit.commit();
				// Mutates the existing object. It is non-null here because the type list only
				// opens when mleaveType is set.
				mleaveType.leaveType = flag;
				mleaveType.str = str;
				leaveTypeTvw.setText(str);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the draft on every pause, including when a child screen opens.
		saveNearInfo();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void saveNearInfo() {
		SharedPreferences share = getSharedPreferences(SHARE_LEAVE_PERMIT_SAVE,
				Context.MODE_PRIVATE);
		// When LeaveSuccess is true, this pause writes no draft; the flag is only reset to false.
		// The earlier draft keys stay, and the next pause saves normally.
		boolean leaveSuccess = share.getBoolean("LeaveSuccess",false);
		if(!leaveSuccess){ // 保存常用数据
			Editor edit = share.edit();
			// The type is written only when one is loaded; the other keys are always written.
			if (null != mleaveType) {
				edit.putString("type", mleaveType.str);
				edit.putInt("type_id", mleaveType.leaveType);
			}
			edit.putString("from_year", fromYear.getText().toString());
			edit.putString("from_month", fromMonth.getText().toString());
			edit.putString("from_day", fromday.getText().toString());
			edit.putString("from_hour", fromHour.getText().toString());
			edit.putString("from_minu", fromMinute.getText().toString());
			edit.putString("to_year", toYear.getText().toString());
			edit.putString("to_month", toMonth.getText().toString());
			edit.putString("to_day", toDay.getText().toString());
			edit.putString("to_hour", toHour.getText().toString());
			edit.putString("to_minu", toMinute.getText().toString());
			edit.putString("reason",reasonEdit.getText().toString());
			edit.commit();
		}else{
			Editor edit = share.edit();
			edit.putBoolean("LeaveSuccess", false);
			edit.commit();
		}
		
	}

}
