/*
 * Carries the input of a leave application: applicant, leave type name and id, begin and end
 * times, and reason.
 */
package my.RalsaLia.com.leave.model;

import java.io.Serializable;

public class LeavePermit implements Serializable{
	private static final long serialVersionUID = 151545654414L;
	
	public String userID;
	public String leaveType;
	public int leaveTypeID;
	//yyyy-MM-dd HH-mm开始
	public String beginTime;
	//yyyy-MM-dd HH-mm结束
	public String endTime;
	public String reason;
	
	/**
	 * Stores the arguments as given without parsing, so beginTime and endTime keep whatever format
	 * the caller passes.
	 */
	public LeavePermit(String userID, String leaveType, 
			int leaveTypeID, String beginTime , String endTime , String reason){
		this.userID = userID;
		this.leaveType = leaveType;
		this.leaveTypeID = leaveTypeID;
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.reason = reason;
	}
	
	/**
	 * Leaves every field null or 0, to be filled one by one.
	 */
	public LeavePermit(){
	}
	
}
