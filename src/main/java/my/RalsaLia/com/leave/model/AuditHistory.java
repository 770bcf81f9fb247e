/*
 * Pairs one Leave with a list of AuditHistoryChild entries that hold reasons.
 */
package my.RalsaLia.com.leave.model;

import java.io.Serializable;
import java.util.ArrayList;

public class AuditHistory implements Serializable{
	private static final long serialVersionUID = 454145155335878L;
	
	public Leave leave;
	/**
	 * Both constructors start child as an empty list, so it is not null after construction.
	 */
	public ArrayList<AuditHistoryChild> child = new ArrayList<AuditHistoryChild>(1);
	
	public AuditHistory(){}
	
	public AuditHistory(Leave leave){
		this.leave = leave;
	}
	
}
