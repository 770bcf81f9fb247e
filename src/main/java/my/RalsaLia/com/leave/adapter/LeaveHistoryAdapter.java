/*
 * Feeds an expandable list in which each group is one LeaveRecord and its children are that
 * record's detail rows. Group and child rows are inflated only when no view is offered for reuse.
 * Their view holders are stored as each view's tag, so reused rows only rebind text. Group rows
 * show start and end times, day count and state, and show a cancel button only for state 1. That
 * button reports the record's leave ID and state ID to the listener given to
 * setOnItemBtnClickListener, and resetChildData swaps one group's children and redraws.
 */
package my.RalsaLia.com.leave.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.model.LeavePermitDetailH;
import my.RalsaLia.com.leave.model.LeaveRecodDetail;
import my.RalsaLia.com.leave.model.LeaveRecord;

public class LeaveHistoryAdapter extends BaseExpandableListAdapter {
	private ArrayList<LeaveRecord> mData = null;
	private LayoutInflater inflater = null;
	/**
	 * Stays null until setOnItemBtnClickListener is called; button clicks do nothing while it is
	 * null.
	 */
	private OnItimBtnClickListener listen = null;
	/**
	 * Holds one group row's views plus the record last bound to it, kept as the row view's tag.
	 */
	public class LeaveHistoryGroupH{
		public TextView dateTvwFrom = null;
		public TextView dateTvwTo = null;
		public TextView dayTvw = null;
		public TextView state = null;
		public Button sendCancelbtn = null;
		public LeaveRecord record = null;
	}
	public LeaveHistoryAdapter(Context context,ArrayList<LeaveRecord> data) {
		inflater = (LayoutInflater) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = data;
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Expects a valid group position and a non-null children list for that group; otherwise
		// the list lookup throws.
		return mData.get(groupPosition).children.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child IDs are just positions within the group; hasStableIds returns false, so the list
		// does not rely on them staying tied to an item.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LeavePermitDetailH h = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.leave_history_children_item, parent, false);
			h = new LeavePermitDetailH();
			h.dateTvw = (TextView) convertView.findViewById(R.id.leave_history_children_date);
			h.dayTvw = (TextView) convertView.findViewById(R.id.leave_history_children_day);
			h.typeTvw = (TextView) convertView.findViewById(R.id.leave_history_children_type);
			h.paibanTvw = (TextView) convertView.findViewById(R.id.leave_history_children_paiban);
			convertView.setTag(h);
		} else {
			h = (LeavePermitDetailH) convertView.getTag();
		}
		// If the child entry is null, nothing is rebound and a reused row keeps the text it last
		// showed.
		LeaveRecodDetail d = (LeaveRecodDetail) getChild(groupPosition, childPosition);
		if (d != null) {
			h.model = d;
			h.dateTvw.setText(d.date);
			h.dayTvw.setText(d.day);
			h.typeTvw.setText(d.type);
			h.paibanTvw.setText(d.paiban);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group's children list must be non-null here, since a null list would throw on
		// size().
		return mData.get(groupPosition).children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LeaveHistoryGroupH h = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.leave_history_group_item, parent, false);
			h = new LeaveHistoryGroupH();
			h.dateTvwFrom = (TextView) convertView.findViewById(R.id.leave_histroy_group_item_date_from);
			h.dateTvwTo = (TextView) convertView.findViewById(R.id.leave_histroy_group_item_date_to);
			h.dayTvw = (TextView) convertView.findViewById(R.id.leave_histroy_group_item_day);
			h.state = (TextView) convertView.findViewById(R.id.leave_histroy_group_item_state);
			h.sendCancelbtn = (Button) convertView.findViewById(R.id.leave_history_group_item_more);
			convertView.setTag(h);
		} else {
			h = (LeaveHistoryGroupH) convertView.getTag();
		}
		// Group IDs are positions too, so this is the record at that position in mData.
		final LeaveRecord record = (LeaveRecord) getGroup(groupPosition);
		String s_startTime = "";
		String s_endTime = "";
		
		if (record != null) {
			
			h.record = record;
			try {
				// Both times are trimmed before the length test, so surrounding spaces do not stop
				// the padding; a 10-character value such as yyyy-MM-dd becomes "yyyy-MM-dd 00:00",
				// while any other length is shown as trimmed.
				s_startTime = record.leave.startTime.trim();
				s_endTime = record.leave.endTime.trim();
				// date-only values get a midnight time appended
				if (s_startTime.length() == 10) s_startTime = s_startTime + " 00:00";
				if (s_endTime.length() == 10) s_endTime = s_endTime + " 00:00";
				// If either time or leave is null, the exception is caught and printed; the date
				// views are then left without new text for this bind.
				h.dateTvwFrom.setText(s_startTime);
				
				h.dateTvwTo.setText(s_endTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			h.dayTvw.setText(record.leave.days);
			h.state.setText(record.leave.state);
			// State 1 shows an enabled cancel button; any other state hides and disables it.
			switch (record.leave.stateId) {
			case 1:
				h.sendCancelbtn.setVisibility(View.VISIBLE);
				h.sendCancelbtn.setEnabled(true);
				h.sendCancelbtn.setClickable(true);
				h.sendCancelbtn.setBackgroundResource(R.drawable.sendcancel);
				break;
			case 2:;
			case 3:
			case 5:
			default:
				// Disabling as well as hiding matters because holders are reused: a row that last
				// showed a state-1 record must not keep an enabled button.
				h.sendCancelbtn.setEnabled(false);
				h.sendCancelbtn.setClickable(false);
				h.sendCancelbtn.setVisibility(View.GONE);
				break;
			}
		}
		
		// A new listener is attached on each bind, replacing the one from the row's earlier use,
		// so a click reports the record bound last. The field is read at click time, so a listener
		// set after the rows exist still receives clicks.
		h.sendCancelbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listen !=null){
				    listen.onClick(record.leave.leaveID,record.leave.stateId);
				}
			}
		});
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	public void resetChildData(int groupID,ArrayList<LeaveRecodDetail> data){
		// groupID is a group position, not an ID; an out-of-range value throws. Notifying makes
		// the list ask getChildrenCount and getChildView again for the new children.
		LeaveRecord re = (LeaveRecord) getGroup(groupID);
		re.children = data;
		this.notifyDataSetChanged();
	}
	public void setOnItemBtnClickListener(OnItimBtnClickListener listen){
		this.listen = listen;
	}
	public interface OnItimBtnClickListener{
		/**
		 * Receives the leave ID and state ID of the group whose cancel button was pressed.
		 */
		public void onClick(int leaveID,int stateID);
	}
}
