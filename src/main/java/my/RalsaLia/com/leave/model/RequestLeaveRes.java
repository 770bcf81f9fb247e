package my.RalsaLia.com.leave.model;

/**
 * Result of a request or email send. Read res first; sendEmail only matters once an email is
 * attempted.
 */
public class RequestLeaveRes{
	//返回编号  0请假成功 1请假申请参数前台不合格 2请假申请参数后台不合格 3不为请假假期类型 4请假失败，工号除了以0开始还有其他非数字字符 5当前请假假期余额不足5当前无班次，请假失败 6与当前排班冲突，请假失败 9用户在当前时段无班次，请假失败 10其他情况导致的请假失败
	public int res;
	//发送邮件 0成功  1因编号不存在 发送失败  2因学校ID为空 发送失败   3因发送失败  4返回异常 
	public int sendEmail;
	//其他参数情况错误
	public int otherMes;
	
	public RequestLeaveRes(){}
	
	public RequestLeaveRes(int res, int send, int other){
		this.res = res;
		this.sendEmail = send;
		this.otherMes = other;
	}
	
}
