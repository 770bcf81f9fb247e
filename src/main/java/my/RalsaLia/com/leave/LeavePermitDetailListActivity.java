/*
 * Loads the shifts that a leave request spans from the leave service, and lets the user submit the
 * request. initData reads the request from the intent, builds the shared service client from the
 * stored server settings, and starts LoadShiftsTask. The right-hand button starts RequestTask.
 * Both tasks show a progress dialog, run one blocking service call on a background thread, and
 * handle the reply on the main thread. They share the permit and impl fields that initData sets.
 */
package my.RalsaLia.com.leave;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bean.LocalInfo;
import com.mobile.utils.ReadLoaclStore;

import java.util.ArrayList;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.adapter.LeavePermitDetailAdapter;
import my.RalsaLia.com.leave.impl.LeaveAuditImpl;
import my.RalsaLia.com.leave.model.LeavePermit;
import my.RalsaLia.com.leave.model.LeaveRecodDetail;
import my.RalsaLia.com.leave.model.RequestLeaveRes;

/**
 * Shows the shifts a leave request (extra "leave_permit") covers and submits it. On success the
 * draft of the request screen is cleared and leave_permit/LeaveSuccess set, so that screen does
 * not save it again.
 */
public class LeavePermitDetailListActivity extends LeaveBaseActivity {
	private ListView listView;
	private TextView typeTvw;
	private LeavePermitDetailAdapter mAdapter;
	private LeavePermit permit;
	private LocalInfo localInfo;
	private LeaveAuditImpl impl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.leave_detail_layout);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		initTop();
		listView = (ListView) findViewById(R.id.leave_detail_list_id);
		typeTvw = (TextView) findViewById(R.id.leave_detail_type_list_id);
	}

	@Override
	protected void initTop() {
		super.initTop();
		middleTxt.setText(getString(R.string.leave_detail_str));
		left.setText(getString(R.string.back));
		left.setBackgroundResource(R.drawable.leave_top_left_selecotr);
		right.setText(getString(R.string.leave_request_str));
		right.setBackgroundResource(R.drawable.leave_top_right_selecotr);
	}

	@Override
	protected void initListener() {
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new task that sends the same permit fields.
				new RequestTask().execute();
			}
		});
	}

	@Override
	protected void initData() {
		permit = (LeavePermit) getIntent().getSerializableExtra("leave_permit");
		localInfo = ReadLoaclStore.readDnsPort(this);
		// Without a request there is nothing to show or submit, so the screen closes before any
		// view or task reads permit.
		if (permit == null) {
			finish();
			return;
		}
		// The header reads as the leave type, two spaces, then "begin ~ end", with the times
		// exactly as they came in the extra.
		typeTvw.setText(permit.leaveType + "  " + permit.beginTime + " ~ " + permit.endTime);
		mAdapter = new LeavePermitDetailAdapter(new ArrayList<LeaveRecodDetail>(), this);
		listView.setAdapter(mAdapter);
		// The client is one shared instance, so this call also points every other holder of it at
		// this server, port and language.
		impl = LeaveAuditImpl.getInstance(this, localInfo.url, localInfo.port, localInfo.launge);
		new LoadShiftsTask().execute();
	}

	private final class LoadShiftsTask extends AsyncTask<Void, Void, ArrayList<LeaveRecodDetail>> {
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = createProgressDialog();
			dialog.show();
		}

		@Override
		protected ArrayList<LeaveRecodDetail> doInBackground(Void... params) {
			// The start hour is the one of "yyyy-MM-dd HH:mm:00".
			int startHour = Integer.parseInt(permit.beginTime.substring(11, 13));
			// An empty paibanID is sent. The leave type id travels as text. The reply is null when
			// the call or its parsing fails, and an empty list when there are no shifts.
			return impl.getPaibanList(permit.userID, permit.beginTime, permit.endTime, "", startHour,
					String.valueOf(permit.leaveTypeID));
		}

		@Override
		protected void onPostExecute(ArrayList<LeaveRecodDetail> result) {
			dialog.dismiss();
			// A null result means the call failed and an empty one means there were no shifts;
			// each gets its own toast. The adapter is given the result in every case.
			if (result == null)
				toast(getString(R.string.oper_exception_str), Toast.LENGTH_SHORT);
			else if (result.isEmpty())
				toast(getString(R.string.void_request_data), Toast.LENGTH_SHORT);
			mAdapter.resetData(result);
		}
	}

	private final class RequestTask extends AsyncTask<Void, Void, RequestLeaveRes> {
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = createProgressDialog();
			dialog.show();
		}

		@Override
		protected RequestLeaveRes doInBackground(Void... params) {
			// The service knows each staff's department, so none is sent.
			return impl.requestLeave(permit.userID, "", permit.beginTime, permit.endTime,
					String.valueOf(permit.leaveTypeID), permit.reason);
		}

		@Override
		protected void onPostExecute(RequestLeaveRes res) {
			dialog.dismiss();
			// The service answers with a numeric code. Only 0 counts as success. 6 and 9 get their
			// own messages, and any other code is shown after the failure text, so code 3 reads as
			// "<failure text> (3)".
			if (res == null) {
				toast(getString(R.string.leave_failed_str), Toast.LENGTH_SHORT);
			} else if (res.res == 0) {
				// SharedPreferences.Editor applies clear() before any put in the same commit, so
				// LeaveSuccess survives even though it is written after clear.
				getSharedPreferences("leave_permit", Context.MODE_PRIVATE).edit().clear()
						.putBoolean("LeaveSuccess", true).commit();
				toast(getString(R.string.leave_succ_str), Toast.LENGTH_SHORT);
				finish();
			} else if (res.res == 6) {
				toast(getString(R.string.request_exist_leave_with_title), Toast.LENGTH_SHORT);
			} else if (res.res == 9) {
				toast(getString(R.string.void_request_data), Toast.LENGTH_SHORT);
			} else {
				toast(getString(R.string.leave_failed_str) + " (" + res.res + ")", Toast.LENGTH_SHORT);
			}
		}
	}
}
