/*
 * Shows the leave list in one expandable list. LoadListTask fetches it through LeaveAuditImpl off
 * the main thread, using the stored registration, and then replaces the adapter. The refresh
 * button and a result of 60 from AuditDetailActivity run the same task again. isDeduct is read
 * from the intent and may be changed by the detail screen's result; it selects the list fetched,
 * the title and the empty message, and it is passed on to each detail screen.
 */
package my.RalsaLia.com.leave;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.mobile.bean.LocalInfo;
import com.mobile.utils.C;
import com.mobile.utils.ReadLoaclStore;

import java.util.ArrayList;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.adapter.AuditMainAdapter;
import my.RalsaLia.com.leave.impl.LeaveAuditImpl;
import my.RalsaLia.com.leave.model.AuditLeaveInfo;

/**
 * The leaves awaiting my approval, or with is_deduct the approved leaves awaiting my HR
 * deduction. A leave opens AuditDetailActivity; its result 60 reloads the list.
 */
public class AuditMainActivity extends LeaveBaseActivity {
	private ExpandableListView listView;
	private AuditMainAdapter mAdapter;
	private LeaveAuditImpl impl;
	private LocalInfo localInfo;
	private boolean isDeduct = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.audit_main_layout);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		// Read before initTop, because the title depends on it.
		isDeduct = getIntent().getBooleanExtra("is_deduct", false);
		initTop();
		listView = (ExpandableListView) findViewById(R.id.audit_main_expand_list_id);
	}

	@Override
	protected void initTop() {
		super.initTop();
		middleTxt.setText(getString(isDeduct ? R.string.deduct_title_str : R.string.audit_title_str));
		left.setText(getString(R.string.back));
		left.setBackgroundResource(R.drawable.leave_top_left_selecotr);
		right.setText(getString(R.string.refresh_str));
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
				new LoadListTask().execute();
			}
		});
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Opens the detail from the holder tagged on the row view; returning true consumes
				// the click, so groups don't collapse and stay expanded.
				openDetail(((AuditMainAdapter.AuditMainGroupH) v.getTag()).info);
				return true;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// A child row opens the detail of the leave it belongs to.
				openDetail((AuditLeaveInfo) mAdapter.getGroup(groupPosition));
				return true;
			}
		});
	}

	private void openDetail(AuditLeaveInfo info) {
		Intent intent = new Intent(this, AuditDetailActivity.class);
		intent.putExtra("audit_leave_info", info);
		intent.putExtra("is_deduct", isDeduct);
		startActivityForResult(intent, 60);
	}

	@Override
	protected void initData() {
		localInfo = ReadLoaclStore.readDnsPort(this);
		// The phone counts as unregistered only when both account and password are empty; either
		// one alone lets loading go on.
		if ("".equals(localInfo.userID) && "".equals(localInfo.password)) {
			toast(getString(R.string.check_even_register_this_phone), Toast.LENGTH_SHORT);
			finish();
		} else {
			impl = LeaveAuditImpl.getInstance(this, localInfo.url, localInfo.port, localInfo.launge);
			new LoadListTask().execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 60) {
			// The detail screen may send is_deduct back; without it the current mode is kept.
			if (data != null)
				isDeduct = data.getBooleanExtra("is_deduct", isDeduct);
			new LoadListTask().execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private final class LoadListTask extends AsyncTask<Void, Void, Void> {
		private Dialog dialog;
		private ArrayList<AuditLeaveInfo> list = null;
		private boolean noNetwork = false;

		@Override
		protected void onPreExecute() {
			dialog = createProgressDialog();
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// When offline the service call is skipped, and onPostExecute returns before touching
			// the adapter, so the old rows stay.
			if (C.isNetworkAvailable(AuditMainActivity.this))
				list = impl.getPendingApprovalList(localInfo.userID, isDeduct);
			else
				noNetwork = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			if (noNetwork) {
				toast(getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
				return;
			}
			// A null list means the call failed: the error is shown and an empty list replaces the
			// old rows. An empty but non-null list is the normal nothing-pending case.
			if (list == null) {
				toast(getString(R.string.oper_exception_str), Toast.LENGTH_SHORT);
				list = new ArrayList<AuditLeaveInfo>();
			} else if (list.isEmpty()) {
				toast(getString(isDeduct ? R.string.void_deduct_str : R.string.void_audit_str), Toast.LENGTH_SHORT);
			}
			mAdapter = new AuditMainAdapter(AuditMainActivity.this, list, isDeduct);
			listView.setAdapter(mAdapter);
			// Each leave shows its reason and the approvers' verdicts below it.
			for (int i = 0; i < list.size(); i++)
				listView.expandGroup(i);
		}
	}
}
