/*
 * Presents AuditHistory records as an expandable list. Each record is a group row with start and
 * end time, shortened leave type and day count, and it expands to a single child row holding the
 * leave reason. initData runs once in the constructor and appends an AuditHistoryChild to each
 * record's child list; the child holds the reason, or the reason_no_str placeholder when the
 * reason is empty. getChild reads from that list, and rows are reused through holder objects
 * stored as view tags.
 */
package my.RalsaLia.com.leave.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.model.AuditHistory;
import my.RalsaLia.com.leave.model.AuditHistoryChild;

public class BackUpAuditHistoryTabAdapter extends BaseExpandableListAdapter {
	private ArrayList<AuditHistory> mData=null;
	private LayoutInflater flater=null;
	private Context context;
	public BackUpAuditHistoryTabAdapter(ArrayList<AuditHistory> data,Context context){
		this.mData=data;
		this.context=context;
		flater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// initData reads strings through context, so it runs only after context is set.
		initData();
	}
	
	private void initData(){
		if(mData!=null){
			for(AuditHistory histroy: mData){
				AuditHistoryChild childH = new AuditHistoryChild();
				if(histroy.leave.reason!=null&&!"".equals(histroy.leave.reason)){
					childH.reason=histroy.leave.reason;
				}else{
					childH.reason=context.getString(R.string.reason_no_str);
				}
				histroy.child.add(childH);
			}
			
		}
	}

	@Override
	public Object getChild(int group, int child) {
		// Reads the child built by initData; with getChildrenCount fixed at one, only index zero
		// is asked for.
		return mData.get(group).child.get(child);
	}

	@Override
	public long getChildId(int group, int child) {
		return child;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		AuditHistroyChildH childh=null;
		if(view==null){
			childh = new AuditHistroyChildH();
			view = flater.inflate(R.layout.audit_history_child_item, parent, false);
			childh.reason = (TextView)view.findViewById(R.id.audit_history_child_reason);
			view.setTag(childh);
		}else{
			childh = (AuditHistroyChildH)view.getTag();
		}
		AuditHistoryChild ch = (AuditHistoryChild)getChild(groupPosition, childPosition);
		if(ch!=null){
			childh.reason.setText(ch.reason);
		}
		return view;
	}

	@Override
	public int getChildrenCount(int id) {
		// Always one child per group, whatever the child list holds, matching the single child
		// that initData adds.
		return 1;
	}

	@Override
	public Object getGroup(int id) {
		return mData.get(id);
	}

	@Override
	public int getGroupCount() {
		// No null guard here, so a null list fails as soon as the list view asks for its size.
		return mData.size();
	}

	@Override
	public long getGroupId(int id) {
		return id;
	}

	@Override
	public View getGroupView(int position, boolean isExpanded, View view,
			ViewGroup parent) {
		AuditHistroyGroupH group=null;
		if(view==null){
			view = flater.inflate(R.layout.audit_history_group_item, parent,false);
			group=new AuditHistroyGroupH();
			group.beginDate=(TextView)view.findViewById(R.id.audit_history_group_bengin_time);
			group.endDate=(TextView)view.findViewById(R.id.audit_history_group_end_time);
			group.leaveTypeStr=(TextView)view.findViewById(R.id.audit_history_leave_type);
			group.days=(TextView)view.findViewById(R.id.audit_history_group_day);
			view.setTag(group);
		}else{
			group = (AuditHistroyGroupH)view.getTag();
		}
		AuditHistory gHistory =(AuditHistory) getGroup(position);
		if(gHistory!=null){
			SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try{
				Date begin = formate.parse(gHistory.leave.startTime);
				Date end = formate.parse(gHistory.leave.endTime);
				group.beginDate.setText(formate.format(begin));
				group.endDate.setText(formate.format(end));
				String leaveTypeName =gHistory.leave.leaveTypeName;
				if(leaveTypeName!=null&&!"".equals(leaveTypeName)){
					// A name over two characters is cut to its first two characters plus "...", so
					// a five-character name shows two characters and "...", while a two-character
					// name shows whole.
					if(leaveTypeName.length()>2){
						group.leaveTypeStr.setText(leaveTypeName.substring(0,2)+"...");
					}else{
						group.leaveTypeStr.setText(leaveTypeName);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Set outside the try, so the day count still shows when a time fails to parse and the
			// times and type are left unset.
			group.days.setText(gHistory.leave.days);
		}
		// The listener returns false, so a long press is not consumed and passes on to the list's
		// own long-click handling.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				return false;
			}
		});
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int group, int child) {
		// Children are not selectable, so tapping the reason row fires no child click.
		return false;
	}
	
	public class AuditHistroyChildH{
		public TextView reason;
	}
	public class AuditHistroyGroupH{
		public TextView beginDate;
		public TextView endDate;
		public TextView leaveTypeStr;
		public TextView days;
	}

}
