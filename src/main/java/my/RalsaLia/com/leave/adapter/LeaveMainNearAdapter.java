/*
 * Backs a flat list of leave records, one row each showing start time, end time, day count and
 * state. Rows are inflated once and then reused through a holder kept as the view's tag. Both
 * times pass through SystemEnum.timeFormat before display. reSetData swaps the list without
 * notifying, so the caller must call notifyDataSetChanged for the list to redraw.
 */
package my.RalsaLia.com.leave.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobile.utils.SystemEnum;

import java.util.ArrayList;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.model.LeaveRecord;

public class LeaveMainNearAdapter extends BaseAdapter {
	private ArrayList<LeaveRecord> mData = null;
	private LayoutInflater fla = null;
	
	public LeaveMainNearAdapter(Context context,ArrayList<LeaveRecord> mData) {
		fla = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = mData;
	}
	public class LeaveNearH{
		public TextView startTime = null;
		public TextView endTime = null;
		public TextView days = null;
		public TextView stateStr = null;
	}
	

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mData!=null?mData.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null or empty list; on a non-empty list, an out-of-range position
		// still throws.
		return (mData!=null&&mData.size()>0?mData.get(position):null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public void reSetData(ArrayList<LeaveRecord> data){
		// A null argument is ignored and the current list is kept.
		if(data!=null){
			this.mData = data;
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LeaveNearH h = null;
		if(view == null){
			h = new LeaveNearH();
			view = fla.inflate(R.layout.leave_main_near_item, parent,false);
			h.startTime = (TextView) view.findViewById(R.id.leave_main_near_item_start_time);
			h.endTime = (TextView) view.findViewById(R.id.leave_main_near_item_end_time);
			h.days = (TextView) view.findViewById(R.id.leave_main_near_item_days);
			h.stateStr = (TextView) view.findViewById(R.id.leave_main_near_item_state);
			view.setTag(h);
		}else{
			h = (LeaveNearH) view.getTag();
		}
		LeaveRecord recode = (LeaveRecord) getItem(position);
		// A null record leaves the reused row's previous text in place.
		if(recode != null){
			h.startTime.setText(SystemEnum.timeFormat(recode.leave.startTime));
			h.endTime.setText(SystemEnum.timeFormat(recode.leave.endTime));
			h.days.setText(recode.leave.days);
			h.stateStr.setText(recode.leave.state);
		}
		
		return view;
	}

}
