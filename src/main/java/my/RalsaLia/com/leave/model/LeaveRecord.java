/*
 * Groups one Leave with the LeaveRecodDetail rows it covers.
 */
package my.RalsaLia.com.leave.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LeaveRecord implements Serializable{
	private static final long serialVersionUID = 3456546456L;
	
	public Leave leave;

	/**
	 * Both constructors start children as an empty list, so rows can be added at once.
	 */
	public ArrayList<LeaveRecodDetail> children = new ArrayList<LeaveRecodDetail>();
	
	public LeaveRecord(){}
	
	public LeaveRecord(Leave leave){
		this.leave = leave;
	}
}
