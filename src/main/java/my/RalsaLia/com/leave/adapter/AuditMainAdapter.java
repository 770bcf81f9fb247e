/*
 * Drives an expandable list of leave requests. Each AuditLeaveInfo is a group row with applicant
 * and department, date range and approval state. Each group has one child row with the reason and
 * a line of approver verdicts. initData copies the reason and the five name/state pairs of each
 * AuditLeaveInfo into a LeaveInfoChild appended to its recodeChild list, and the child count is
 * read from that list. The constructor and reSetData both run initData before the list draws, and
 * both views reuse inflated rows through holder objects kept as view tags.
 */
package my.RalsaLia.com.leave.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.mobile.utils.SystemEnum;

import java.util.ArrayList;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.model.AuditLeaveInfo;
import my.RalsaLia.com.leave.model.LeaveInfoChild;

public class AuditMainAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflat = null;
	private ArrayList<AuditLeaveInfo> leaveInfoArray = null;
	private boolean isDeduct=false;
	private Context context;
	public AuditMainAdapter(Context context, ArrayList<AuditLeaveInfo> leaveInfos,boolean isDeduct) {
		this.leaveInfoArray = leaveInfos;
		this.isDeduct=isDeduct;
		this.context = context;
		// initData runs before the inflater is set and loops over the list directly, so the list
		// passed in must not be null.
		initData();
		inflat = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * Takes a freshly loaded list (not null, as in the constructor), builds its children and
	 * notifies the list.
	 */
	public void reSetData(ArrayList<AuditLeaveInfo> leaveInfos){
		this.leaveInfoArray=leaveInfos;
		initData();
		notifyDataSetChanged();
	}
	
	/**
	 * Each call appends one more LeaveInfoChild to every record, so a record passed in twice ends
	 * with two children, and getChildrenCount grows to match.
	 */
	private void initData(){
		for(AuditLeaveInfo leaveInfo: leaveInfoArray){
			LeaveInfoChild chiled = new LeaveInfoChild();
			chiled.reason=leaveInfo.reason;
			chiled.approve1Name=leaveInfo.approve1Name;
			chiled.approveS1State=leaveInfo.approveS1State;
			chiled.approve2Name=leaveInfo.approve2Name;
			chiled.approveS2State=leaveInfo.approveS2State;
			chiled.approve3Name=leaveInfo.approve3Name;
			chiled.approveS3State=leaveInfo.approveS3State;
			chiled.suggest4Name=leaveInfo.suggest4Name;
			chiled.suggest4State=leaveInfo.suggest4State;
			chiled.suggest5Name=leaveInfo.suggest5Name;
			chiled.suggest5State=leaveInfo.suggest5State;
			leaveInfo.recodeChild.add(chiled);
		}	
	}


	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Child positions index straight into recodeChild, the list that initData filled.
		return leaveInfoArray.get(groupPosition).recodeChild.get(childPosition);
	}
	@Override
	public long getChildId(int groupPositon, int childPosition) {
		return childPosition;
	}
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		AuditMainChildrenH auditMainChildH=null;
		if (convertView == null) {
			convertView = inflat.inflate(R.layout.audit_main_children_layout,
					parent, false);
			auditMainChildH = new AuditMainChildrenH();
			// 理由
			auditMainChildH.reasonTvw = (TextView) convertView
					.findViewById(R.id.audit_main_children_reason);
			// 审批建议
			auditMainChildH.suggestTvw = (TextView) convertView
					.findViewById(R.id.audit_main_children_suggest);
			convertView.setTag(auditMainChildH);
		} else {
			auditMainChildH = (AuditMainChildrenH) convertView.getTag();
		}
		LeaveInfoChild child = (LeaveInfoChild) getChild(groupPosition,
				childPosition);
		if(child!=null){
			// A null or empty reason shows the reason_no_str placeholder instead.
			if(child.reason==null||"".equals(child.reason)){
				auditMainChildH.reasonTvw.setText(context.getString(R.string.reason_no_str));
			}else{
				auditMainChildH.reasonTvw.setText(child.reason);
			}
			// Builds one line of name:verdict pairs. For example, name "A" with state "TRUE" and
			// name "B" with state "false" give "A:" plus audit_yes_str, a space, then "B:" plus
			// audit_no_str and a trailing space.
			StringBuffer sb = new StringBuffer("");
			// A pair is shown only when both the name and its state are non-empty. The state is
			// compared to "true" ignoring case, and any other value shows the audit_no_str text.
			if (child.approve1Name != null&&!"".equals(child.approve1Name)&&child.approveS1State!=null&&!"".equals(child.approveS1State)) {
				if(child.approveS1State.toLowerCase().equals("true")){
					sb.append(child.approve1Name+":"+context.getString(R.string.audit_yes_str));
				}else{
					sb.append(child.approve1Name+":"+context.getString(R.string.audit_no_str));
				}
				sb.append(" ");
			}
			if(child.approve2Name!=null&&!"".equals(child.approve2Name)&&child.approveS2State!=null&&!"".equals(child.approveS2State)){
				if(child.approveS2State.toLowerCase().equals("true")){
					sb.append(child.approve2Name+":"+context.getString(R.string.audit_yes_str));
				}else{
					sb.append(child.approve2Name+":"+context.getString(R.string.audit_no_str));
				}
				sb.append(" ");
			}
			if(child.approve3Name!=null&&!"".equals(child.approve3Name)&&child.approveS3State!=null&&!"".equals(child.approveS3State)){
				if(child.approveS3State.toLowerCase().equals("true")){
					sb.append(child.approve3Name+":"+context.getString(R.string.audit_yes_str));
				}else{
					sb.append(child.approve3Name+":"+context.getString(R.string.audit_no_str));
				}
				sb.append(" ");
			}
			if(child.suggest4Name!=null&&!"".equals(child.suggest4Name)&&child.suggest4State!=null&&!"".equals(child.suggest4State)){
				if(child.suggest4State.toLowerCase().equals("true")){
					sb.append(child.suggest4Name+":"+context.getString(R.string.audit_yes_str));
				}else{
					sb.append(child.suggest4Name+":"+context.getString(R.string.audit_no_str));
				}
				sb.append(" ");
			}
			// The fifth pair adds no trailing space, unlike the four before it.
			if(child.suggest5Name!=null&&!"".equals(child.suggest5Name)&&child.suggest5State!=null&&!"".equals(child.suggest5State)){
				if(child.suggest5State.toLowerCase().equals("true")){
					sb.append(child.suggest5Name+":"+context.getString(R.string.audit_yes_str));
				}else{
					sb.append(child.suggest5Name+":"+context.getString(R.string.audit_no_str));
				}
			}
			auditMainChildH.suggestTvw.setText(sb.toString());
		}
		return convertView;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		return leaveInfoArray.get(groupPosition).recodeChild.size();
		
	}
	@Override
	public Object getGroup(int groupPosition) {
		return leaveInfoArray.get(groupPosition);
	}
	@Override
	public int getGroupCount() {
		return leaveInfoArray.size();
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	@Override
	public View getGroupView(int groupPositon, boolean isExpanded,
			View convertView, ViewGroup parent) {
		AuditMainGroupH auditMainGroupH=null;
		if(convertView==null){
			convertView = inflat.inflate(R.layout.audit_main_group_layout,parent,false);
			auditMainGroupH= new AuditMainGroupH();
			//请假人 和部门
			auditMainGroupH.empTypeDepartTvw=(TextView)convertView.findViewById(R.id.audit_main_group_day_emp_type);
			auditMainGroupH.dateTvw=(TextView)convertView.findViewById(R.id.audit_main_group_date);
			auditMainGroupH.stateTvw = (TextView)convertView.findViewById(R.id.audit_main_group_state);
			convertView.setTag(auditMainGroupH);
		}else{
			auditMainGroupH=(AuditMainGroupH)convertView.getTag();
		}
		AuditLeaveInfo info = (AuditLeaveInfo)getGroup(groupPositon);
		if(info!=null){
			auditMainGroupH.info=info;
			auditMainGroupH.empTypeDepartTvw.setText(info.userName+" "+info.userdepart);
			// state must parse as an integer; a non-numeric value throws NumberFormatException out
			// of getGroupView.
			auditMainGroupH.stateTvw.setText(SystemEnum.getApproveStateStr(context,Integer.parseInt(info.state)));
			// Both dates pass through SystemEnum.timeFormat and are joined with "~".
			auditMainGroupH.dateTvw.setText(SystemEnum.timeFormat(info.startDate)+"~"+SystemEnum.timeFormat(info.endDate));
			
		}
		return convertView;
	}
	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which shift when reSetData replaces the list, so they are
		// reported as unstable.
		return false;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	
	public class AuditMainChildrenH {
		public TextView reasonTvw;
		public TextView suggestTvw;
	}

	public class AuditMainGroupH {
		public AuditLeaveInfo info;
		public TextView empTypeDepartTvw;
		public TextView dateTvw;
		public TextView stateTvw;
	}

	
}
