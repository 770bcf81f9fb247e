package my.RalsaLia.com.leave.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A pending-approval entry: the leave itself plus the conclusion of each approval level.
 */
public class AuditLeaveInfo implements Serializable {
	private static final long serialVersionUID = 120410101015544L;
	public int leaveID;// 请假ID
	public String userID;// 请假人ID
	public String userName;// 请假人名字
	public String userdepart;// 请假人单位
	public String startDate;// 开始时间
	public String endDate;// 结束时间
	public String days;// 请假天数
	public String reason;// 请假原因
	public String state;// 请假状态
	/**
	 * This list includes 6 (forced cancel); Leave.stateId does not list it.
	 */
	public int stateId;// 0已提交 待上级审批 1 通过上级审批 待批准 2 通过上级审批 待人力确认 3直接通过 4人工
						// 待审批通过 5人工未通过 6 强制取消

	// 一级审批
	public String approve1Name;// 评论人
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

	public String leaveType;// 假期类型
	/**
	 * The constructor does not set stateId, leaveType or leaveTypeFlg, nor any approver field;
	 * callers fill these in afterwards.
	 */
	public int leaveTypeFlg;

	/**
	 * Never null, so callers can append comment rows without checking.
	 */
	public ArrayList<LeaveInfoChild> recodeChild = new ArrayList<LeaveInfoChild>(
			1);

	public AuditLeaveInfo() {
	}

	public AuditLeaveInfo(int id, String leaApplyID, String leaApplyName,
			String departID, String startDate, String endDate, String days,
			String reason, String state) {
		this.leaveID = id;
		this.userID = leaApplyID;
		this.userName = leaApplyName;
		this.userdepart = departID;
		this.startDate = startDate;
		this.endDate = endDate;
		this.days = days;
		this.reason = reason;
		this.state = state;
	}

}
