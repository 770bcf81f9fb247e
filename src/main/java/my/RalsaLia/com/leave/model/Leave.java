/*
 * Describes one leave request: applicant, state text and numeric state, time span, day count,
 * approver and HR confirmer names, reason, department and leave type name. All are public fields,
 * set either by the full constructor or one by one after the no-argument constructor.
 */
package my.RalsaLia.com.leave.model;

import java.io.Serializable;

public class Leave implements Serializable{
	private static final long serialVersionUID = 1645154474414L;
	
	public String userID;
	public String userName;
	/**
	 * state is the display text, while stateId holds the numeric code listed below.
	 */
	public String state;
	//0已提交 待上级审批    1 通过上级审批 待批准  2 通过上级审批 待人力确认   3直接通过    4人工待审批通过    5人工未通过
	public int stateId;
	public int leaveID;
	//yyyy-MM-dd HH-mm
	public String startTime;
	/**
	 * Uses the same yyyy-MM-dd HH-mm format as startTime.
	 */
	public String endTime;
	//请假天数
	public String days;
	//审批人
	public String auditUserName;
	//确认人
	public String deductUserName;
	//全部审批时间 HR审批时间
	public String auditTime;
	public String reason;
	public String userDepart;
	//假期类型
	public String leaveTypeName;
	
	public Leave(){}
	
	/**
	 * Arguments map one to one onto the fields in declaration order, and most are Strings, so
	 * swapping two of them still compiles.
	 */
	public Leave(String userID, String userName, String state,
			int stateId, int leaveID, String startTime, String endTime, String days,
			String auditUserName, String deductUserName,String auditTime, String reason, String userDepart, String leaveTypeName){
		this.userID = userID;
		this.userName = userName;
		this.state = state;
		this.stateId = stateId;
		this.leaveID = leaveID;
		this.startTime = startTime;
		this.endTime = endTime;
		this.days = days;
		this.auditUserName = auditUserName;
		this.deductUserName = deductUserName;
		this.auditTime = auditTime;
		this.reason = reason;
		this.userDepart = userDepart;
		this.leaveTypeName = leaveTypeName;
	}
	
}
