/*
 * Binds a list of string maps to rows that show the "staffNameId" value in one text view and
 * "departmentName" in another. A recycled row view is reused, but both text views are looked up
 * again on every getView call. reSetData swaps in a new list without refreshing the view itself.
 */
package my.RalsaLia.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import my.RalsaLia.com.R;

public class ReportListAdapter extends BaseAdapter{
	private LayoutInflater infl = null;
	private ArrayList<HashMap<String, String>> mList = null;
	public ReportListAdapter(ArrayList<HashMap<String, String>> mList, Context mContext){
		infl = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mList = mList;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList != null && mList.size() > 0 ? mList.get(position)  : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		// Inflates with no parent only when there is no recycled view; otherwise the old row is
		// rebound with new values.
		if(view == null)
			view=infl.inflate(R.layout.clients_list, null);
		HashMap<String, String> mapValue = mList.get(position);
		String staffName = mapValue.get("staffNameId");
		String department = mapValue.get("departmentName");
		TextView staffTvw = (TextView) view.findViewById(R.id.textView1);
		TextView departmentTvw = (TextView) view.findViewById(R.id.textView2);
		staffTvw.setText(staffName);
		departmentTvw.setText(department);
		return view;
	}
	
	/**
	 * A null list is ignored and the current list is kept; notifyDataSetChanged is not called
	 * here, so the caller must trigger the redraw.
	 */
	public void reSetData(ArrayList<HashMap<String, String>> mList){
		if(mList != null){
			this.mList = mList;
		}
	}
}
