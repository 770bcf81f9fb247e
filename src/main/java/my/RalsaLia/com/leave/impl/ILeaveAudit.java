/*
 * Declares the package-private operations for leave handling: listing leave types and staff roles,
 * requesting and cancelling leave, approving it, HR deduction, shift lookups and history queries.
 * Results come back as the model classes, or as plain Strings and ints that callers must read
 * themselves.
 */
package my.RalsaLia.com.leave.impl;

import java.util.ArrayList;
import java.util.HashMap;

import my.RalsaLia.com.leave.model.Audit;
import my.RalsaLia.com.leave.model.AuditHistory;
import my.RalsaLia.com.leave.model.AuditLeaveInfo;
import my.RalsaLia.com.leave.model.LeaveRecodDetail;
import my.RalsaLia.com.leave.model.LeaveRecord;
import my.RalsaLia.com.leave.model.RequestLeaveRes;

interface ILeaveAudit
{
	HashMap<Integer, String> getLeaveTypes();

	String getStaffLevel(String userID);

	/**
	 * Takes the times and the leave type id as Strings, while getEmployeeSurplusLeaveRecord takes
	 * the leave type id as an int.
	 */
	RequestLeaveRes requestLeave(String userID, String userDepart, String startTimeStr, String endTimeStr, String leaveTypeId,String reason);

	/**
	 * Takes the leave id as a String; cancelRequestLeave and getEmployeeLeaveRecordDetails take it
	 * as an int.
	 */
	String doApproval(String userID,String leaveID, String details, String langVersion, int action);

	String humanAffairsDeduct(String userID, String leaveID, String details, String langVersion);

	String getEmployeeSurplusLeaveRecord(String userID, int leaveTypeId, String searchDate);

	String getEmployeeRole2(String userID);

	String getEmployeeRole(String userID, String applicantID);

	ArrayList<LeaveRecodDetail> getPaibanList(String userID,String start, String end,String paibanID,int startHour,String type);

	ArrayList<AuditLeaveInfo> getPendingApprovalList(String userID, boolean isPass);

	int cancelRequestLeave(int leaveId);

	ArrayList<Audit> getEmployeeLeaveRecordDetails(int leaveId, String langVersion);

	ArrayList<AuditHistory> getLeaveHistory(String userID, String beginTime, String endTime, String langVersion);
	/**
	 * Returns LeaveRecord items, while getLeaveHistory returns AuditHistory items for the same
	 * user.
	 */
	ArrayList<LeaveRecord> getTopNLeaveHistory(String userID, String year, int topN);
	
	ArrayList<AuditHistory> getDeductHistory(String userID, String beginTime, String endTime, String langVersion);

	RequestLeaveRes sendEmailToApprover(int leaveId, String userID, String langVersion);
}
