/*
 * Describes one scheduled day of a leave record: its date, shift name, day count, type text and
 * numeric type flag.
 */
package my.RalsaLia.com.leave.model;

import java.io.Serializable;

public class LeaveRecodDetail implements Serializable {
	private static final long serialVersionUID = 3456546457L;

	public int leavePosition;
	// 排班日期
	public String date;
	// 排班名称
	public String paiban;
	// 排班天数
	public String day;
	// 类型名称
	public String type;
	// 类型标记 1请假 2出差 3外出 4加班
	public int typeFlag;

	/**
	 * Unlike Audit, it has no detail id or deduction data, and it sets its position in the
	 * constructor.
	 */
	public LeaveRecodDetail(int position, String date, String paiban,
			String day, String type, int typeFlag) {
		this.leavePosition = position;
		this.date = date;
		this.paiban = paiban;
		this.day = day;
		this.type = type;
		this.typeFlag = typeFlag;
	}
}
