/*
 * Shows a flat list of AuditHistory records, one row each with start and end time, leave type, day
 * count and reason. Rows are reused through an AuditHistroyGroupH holder kept as the view tag. An
 * empty reason is replaced with the reason_no_str resource text, both in the row and in the child
 * entries that initData builds. When the leave type holds a comma-separated list, it is shortened
 * to its first name.
 */
package my.RalsaLia.com.leave.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.model.AuditHistory;
import my.RalsaLia.com.leave.model.AuditHistoryChild;

public class AuditHistoryTabAdapter extends BaseAdapter {
	private ArrayList<AuditHistory> mData=null;
	private LayoutInflater flater=null;
	private Context context;
	public AuditHistoryTabAdapter(ArrayList<AuditHistory> data,Context context){
		this.mData=data;
		this.context=context;
		flater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Appends one AuditHistoryChild to each record's child list, carrying the reason, or the
	 * placeholder text when the reason is null or empty. Each run adds one more child per record.
	 */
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
	public int getCount() {
		return (mData!=null)?mData.size():0;
	}

	@Override
	public Object getItem(int id) {
		// Returns null for a null or empty list; an index past the end of a non-empty list still
		// throws.
		return (mData!=null&&mData.size()>0)?mData.get(id):null;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		AuditHistroyGroupH group=null;
		if(view==null){
			view= flater.inflate(R.layout.audit_history_group_item, parent,false);
			group=new AuditHistroyGroupH();
			group.beginDate=(TextView)view.findViewById(R.id.audit_history_group_bengin_time);
			group.endDate=(TextView)view.findViewById(R.id.audit_history_group_end_time);
			//请假类型
			group.leaveTypeStr=(TextView)view.findViewById(R.id.audit_history_leave_type);
			group.days=(TextView)view.findViewById(R.id.audit_history_group_day);
			//理由
			group.reason=(TextView)view.findViewById(R.id.audit_history_group_reason);
			view.setTag(group);
		}else{
			group = (AuditHistroyGroupH)view.getTag();
		}
		AuditHistory gHistory = mData.get(position);
		if(gHistory!=null){
			// Both times are parsed and then re-formatted with this full date-time pattern, so the
			// shown text always follows it.
			SimpleDateFormat formate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// One try covers both times and the leave type. If either time fails to parse, none of
			// the three views is updated for this row, and a recycled row keeps its old text.
			try{
				Date begin = formate.parse(gHistory.leave.startTime);
				Date end = formate.parse(gHistory.leave.endTime);
				group.beginDate.setText(formate.format(begin));
				group.endDate.setText(formate.format(end));
				String leaveTypeName =gHistory.leave.leaveTypeName;
				if(leaveTypeName!=null&&!"".equals(leaveTypeName)){
					// Several names are cut at the first comma with "..." added; a single name
					// shows whole.
					if(leaveTypeName.indexOf(",")>0){
						// The test is greater than zero, so "Sick,Annual" shows "Sick...", while
						// ",Sick", whose comma sits at index zero, shows whole.
						group.leaveTypeStr.setText(leaveTypeName.substring(0,leaveTypeName.indexOf(","))+"...");
					}else{
						group.leaveTypeStr.setText(leaveTypeName);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Days and reason are set outside the try, so they are filled even when a time fails
			// to parse.
			group.days.setText(gHistory.leave.days);
			String reason = gHistory.leave.reason;
			if(reason!=null&&!"".equals(reason)){
				group.reason.setText(reason);
			}else{
				group.reason.setText(context.getString(R.string.reason_no_str));
			}
		}
		return view;
	}
	
	public class AuditHistroyGroupH{
		public TextView beginDate;
		public TextView endDate;
		public TextView leaveTypeStr;
		public TextView days;
		public TextView reason;
	}
}
