/*
 * Holds one scheduled-shift row of a leave request as listed for review, with a flag saying
 * whether its day count may be changed.
 */
package my.RalsaLia.com.leave.model;

import java.io.Serializable;

public class Audit implements Serializable{
	private static final long serialVersionUID = 486215615414L;
	
	/**
	 * The constructor does not set position, so it stays 0 until assigned.
	 */
	public int position;
	//排班ID
	public String detailID;
	//排班日期
	public String date;
	//排班名称
	public String paiban;
	//排班天数
	public String day;
	//是否修改排班天数
	public boolean deductFlag;
	//类型名称
	public String typeStr;
	//类型标记  1请假  2出差  3外出  4加班
	public int  typeFlag;
	
	public String deduct;
	
	public Audit(String detailID, String date,
			String paiban, String day, String deduct, boolean shouldDeduct, String typeStr,int typeFlag){
		this.detailID = detailID;
		this.date = date;
		this.paiban = paiban;
		this.day = day;
		// deductFlag is filled from the shouldDeduct argument, separately from the deduct string.
		this.deductFlag = shouldDeduct;
		this.deduct = deduct;
		this.typeStr = typeStr;
		this.typeFlag = typeFlag;
	}
	
	
	
}
