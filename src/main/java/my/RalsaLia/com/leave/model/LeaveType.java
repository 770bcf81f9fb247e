/*
 * Pairs a numeric leave type id with its display text. The constructor stores its typeStr argument
 * in str.
 */
package my.RalsaLia.com.leave.model;

import java.io.Serializable;

public class LeaveType implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public int leaveType;
	public String str;
	
	public LeaveType(int leaveType, String typeStr){
		this.leaveType = leaveType;
		this.str = typeStr;
	}
	
}
