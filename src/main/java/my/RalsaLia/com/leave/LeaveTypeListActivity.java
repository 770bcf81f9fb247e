/*
 * Lists the leave types read from ReadLoaclStore and returns the chosen one to the caller with
 * result code 30, under "leave_type_str" and "leave_type_flag". The incoming values are kept as
 * defaultType. Going back returns those values unchanged, so the caller gets a result with code 30
 * both on a pick and on back. Picking a row reads its values from the view's tag holder rather
 * than from mData.
 */
package my.RalsaLia.com.leave;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobile.utils.ReadLoaclStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.adapter.LeaveTypeAdapter;
import my.RalsaLia.com.leave.model.LeaveType;

public class LeaveTypeListActivity extends LeaveBaseActivity{
	
	private ListView typeListView;
	/**
	 * Filled once in initData, in the map's own iteration order, and shared with the adapter.
	 */
	private ArrayList<LeaveType> mData = new ArrayList<LeaveType>();
	private LeaveTypeAdapter mAdapter = null;
	/**
	 * The caller's current choice, returned as-is when the user leaves without picking.
	 */
	private LeaveType defaultType = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.leave_type_list_layout);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		initTop();
		typeListView = (ListView) findViewById(R.id.leave_type_listview_id);
	}

	@Override
	protected void initListener() {
		typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				LeaveTypeAdapter.LeaveTypeH holder = (LeaveTypeAdapter.LeaveTypeH) view.getTag();
				// A row whose tag is not set yields a null holder, and the click is then ignored.
				if(null!= holder){
					backIntent(holder.leaveStr, holder.leaveTypeFlag);
					finish();
				}
			}
			
		});
		
		left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void initData() {
		Set<Map.Entry<Integer, String>> entries = ReadLoaclStore.readLeaveType(this).entrySet();
		Iterator<Map.Entry<Integer, String>> iter = entries.iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, String> entry = iter.next();
			LeaveType type = new LeaveType(entry.getKey(), entry.getValue());
			mData.add(type);
		}
		
		mAdapter = new LeaveTypeAdapter(mData, this);
		typeListView.setAdapter(mAdapter);
		
		Intent intent = getIntent();
		String str = intent.getStringExtra("leave_type_str");
		// A missing flag becomes 0 and a missing string stays null.
		int leaveType = intent.getIntExtra("leave_type_flag", 0);
		defaultType = new LeaveType(leaveType, str);
	}
	
	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or it would not
		// reach the caller.
		backIntent(defaultType.str, defaultType.leaveType);
		super.onBackPressed();
		finish();
	}

	/**
	 * Each call replaces the pending result, so the last call before finishing wins.
	 */
	private void backIntent(String str, int flag){
		Intent data = new Intent();
		data.putExtra("leave_type_str", str);
		data.putExtra("leave_type_flag", flag);
		setResult(30, data);
	}
	
	@Override
	protected void initTop() {
		super.initTop();
		middleTxt.setText(getString(R.string.leave_types_choose));
		left.setText(getString(R.string.back));
		left.setBackgroundResource(R.drawable.leave_top_left_selecotr);
	}

}
