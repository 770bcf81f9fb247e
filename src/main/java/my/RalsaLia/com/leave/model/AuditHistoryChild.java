/*
 * Carries one reason string for an AuditHistory entry and has only the default constructor.
 */
package my.RalsaLia.com.leave.model;

import java.io.Serializable;

public class AuditHistoryChild implements Serializable{
	private static final long serialVersionUID = 1687456747L;

	public String reason;

}
