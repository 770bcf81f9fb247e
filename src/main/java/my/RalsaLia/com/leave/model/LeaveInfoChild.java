/*
 * Holds one reason with the names and conclusions of four approval levels and the HR confirmation,
 * plus a list of suggestions.
 */
package my.RalsaLia.com.leave.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LeaveInfoChild implements Serializable {
	private static final long serialVersionUID = 815651561544L;

	public String reason;
	// 一级审批
	public String approve1Name;// 评论人 姓名
	public String approveS1State;// 结论 1同意请假 6 建议同意请假

	// 二级审批
	public String approve2Name;
	public String approveS2State;
	// 三级审批
	public String approve3Name;
	public String approveS3State;
	// 四级审批
	public String suggest4Name;
	public String suggest4State;
	// 人力确认
	public String suggest5Name;
	public String suggest5State;
	/**
	 * suggestList has no initialiser and is null until assigned.
	 */
	public ArrayList<String> suggestList;
}
