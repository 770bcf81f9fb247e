/*
 * Lists leave types, with each row showing the type's text. The holder keeps the bound type's text
 * and type flag beside its view, so both can be read back from the row's tag. Rows are inflated
 * once and then reused.
 */
package my.RalsaLia.com.leave.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.model.LeaveType;

public class LeaveTypeAdapter extends BaseAdapter {
	private LayoutInflater infla = null;
	private ArrayList<LeaveType> mData = new ArrayList<LeaveType>();

	public LeaveTypeAdapter(ArrayList<LeaveType> mData, Context context) {
		this.mData = mData;
		infla = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null or empty list; on a non-empty list, an out-of-range position
		// still throws.
		return (mData != null && mData.size() > 0 ? mData.get(position) : null);
	}

	@Override
	public long getItemId(int id) {
		// The ID is simply the position.
		return id;
	}

	@Override
	public View getView(int positon, View view, ViewGroup parent) {
		LeaveTypeH holder = null;
		if (view == null) {
			view = infla.inflate(R.layout.leave_type_item_layout, parent, false);
			holder = new LeaveTypeH();
			holder.tView = (TextView) view.findViewById(R.id.leave_type_item_txt_id);
			view.setTag(holder);
		}else{
			holder = (LeaveTypeH) view.getTag();
		}
		// Reads mData directly rather than through getItem; a null type leaves the reused row's
		// previous text and flag.
		LeaveType type = mData.get(positon);
		if(type!=null){
			holder.leaveStr = type.str;
			holder.leaveTypeFlag = type.leaveType;
			holder.tView.setText(holder.leaveStr);
		}

		return view;
	}

	/**
	 * Holds the row's text view plus the text and type flag last bound to it.
	 */
	public class LeaveTypeH {
		public int leaveTypeFlag;
		public String leaveStr = null;
		public TextView tView = null;
	}
}
