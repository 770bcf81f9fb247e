/*
 * Shows the signed-in user's leave requests in an expandable list and lets the user cancel a
 * request or email its approver. initData reads the stored login and either closes the screen or
 * gets a LeaveAuditImpl and starts InitData. Each network call runs in an AsyncTask: onPreExecute
 * shows a progress dialog, and onPostExecute dismisses it and updates the UI. InitData fills mData
 * and rebuilds mAdapter. Expanding a group starts LoadChildrenTask, which pushes that record's
 * audit steps into the current mAdapter. A successful cancel reruns InitData so the list reflects
 * the change.
 */
package my.RalsaLia.com.leave;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.mobile.bean.LocalInfo;
import com.mobile.utils.C;
import com.mobile.utils.ReadLoaclStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.adapter.LeaveHistoryAdapter;
import my.RalsaLia.com.leave.impl.LeaveAuditImpl;
import my.RalsaLia.com.leave.model.Audit;
import my.RalsaLia.com.leave.model.AuditHistory;
import my.RalsaLia.com.leave.model.LeaveRecodDetail;
import my.RalsaLia.com.leave.model.LeaveRecord;
import my.RalsaLia.com.leave.model.RequestLeaveRes;

public class LeaveHistoryActivity extends LeaveBaseActivity {
	private ExpandableListView listView;
	private LeaveAuditImpl impl;
	private LeaveHistoryAdapter mAdapter;
	/**
	 * Stored login and server settings; every task reads userID or launge from it, so initData
	 * must set it before any task runs.
	 */
	private LocalInfo info ;
	/**
	 * Group data for the list; only InitData assigns it, replacing the whole list on each
	 * successful reload.
	 */
	private ArrayList<LeaveRecord> mData;
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		this.setContentView(R.layout.leave_history_layout);
		super.onCreate(savedInstanceState);
	};
	@Override
	protected void initView() {
		initTop();
		listView=(ExpandableListView)findViewById(R.id.leave_history_expandList_id);
	}

	@Override
	protected void initListener() {
		left.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				LeaveHistoryActivity.this.onBackPressed();
			}
		});
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// Each expansion fetches the group's details again, even if the group was expanded
				// before; a null group is ignored.
				LeaveRecord recode=(LeaveRecord)mAdapter.getGroup(groupPosition);
				if (recode!=null) {
					new LoadChildrenTask(groupPosition,recode.leave.leaveID).execute();
				}else {
					return;
				}
			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new InitData().execute();
				
			}
		});
	}

	/**
	 * Builds the options dialog for one record: the first item of leave_history_long_press_array
	 * sends the approver email, and any other item cancels the request. leaveRecordID is final so
	 * the click listener can capture it.
	 */
	private Dialog createLongPress(final int leaveRecordID){
		Dialog dialog=new AlertDialog.Builder(LeaveHistoryActivity.this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(getString(R.string.oper_str))
		.setItems(R.array.leave_history_long_press_array, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
					new SendEmailTask(leaveRecordID).execute();
				}else{
					new CancelLeaveTask(leaveRecordID).execute();
				}
				
			}
		}).create();
		return dialog;
	}
	
	@Override
	protected void initData() {
		info  = ReadLoaclStore.readDnsPort(LeaveHistoryActivity.this);
		// The screen closes only when both userID and password are empty; if just one is empty,
		// the history still loads.
		if ("".equals(info.userID)&&"".equals(info.password)) {
			toast(getResources().getString(R.string.check_even_register_this_phone), Toast.LENGTH_SHORT);
			finish();
		}else {
			impl=LeaveAuditImpl.getInstance(LeaveHistoryActivity.this, info.url, info.port, info.launge);
			new InitData().execute();
		}
		
	}
	
	@Override
	protected void initTop() {
		super.initTop();
		left.setText(getString(R.string.back));
		left.setBackgroundResource(R.drawable.leave_top_left_selecotr);
		middleTxt.setText(getString(R.string.leave_history_str));
		right.setText(getString(R.string.refresh_str));
		right.setBackgroundResource(R.drawable.leave_top_right_selecotr);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Cancels one request in the background. 0 shows failure, 1 reloads the list through InitData
	 * and shows success, and -1 shows an error. res starts at -1, so a reply of -1 gets the same
	 * message as the default, and any other value shows nothing.
	 */
	private final class CancelLeaveTask extends AsyncTask<Void, Void, Void>{
		private Dialog prog;
		private int res=-1;
		private int leaveID;
		public CancelLeaveTask(int leaveID) {
			this.leaveID=leaveID;
		}
		@Override
		protected void onPreExecute() {
			prog=createProgressDialog();
			prog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			res=impl.cancelRequestLeave(leaveID);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if (prog!=null) {
				prog.dismiss();
			}
			if(res==0){
				toast(getString(R.string.cancel_request_failed_str), Toast.LENGTH_SHORT);
			}else if(res==1){
				new InitData().execute();
				toast(getString(R.string.cancel_request_succ_str), Toast.LENGTH_SHORT);
			}else if(res==-1){
				toast(getString(R.string.oper_exception_str), Toast.LENGTH_SHORT);
			}
		}
	}
	
	private final class InitData extends AsyncTask<Void,Void,Void>{
		private Dialog pro;
		private int code=0;
		private Context context=LeaveHistoryActivity.this;
		public InitData() {
			
		}
		@Override
		protected void onPreExecute() {
			pro=createProgressDialog();
			pro.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (C.isNetworkAvailable(LeaveHistoryActivity.this)) {
				SimpleDateFormat formatDate=new SimpleDateFormat( "yyyy-MM-dd" );  
				Calendar currFrom = Calendar.getInstance();
				currFrom.set(Calendar.YEAR, currFrom.get(Calendar.YEAR)-1);
				currFrom.set(Calendar.MONTH, Calendar.JANUARY); 
				currFrom.set(Calendar.DATE, 1);
				Date fromdate=currFrom.getTime();//前一年的1月1日
				Calendar currTo=Calendar.getInstance();
				currTo.set(Calendar.YEAR,  currTo.get(Calendar.YEAR)+1);
				currTo.set(Calendar.MONTH, Calendar.DECEMBER); 
				currTo.set(Calendar.DATE, 31);
				Date todate=currTo.getTime();//后一年的12月31日
				// Both bounds are sent as yyyy-MM-dd, so for current year Y the window is
				// Y-1-01-01 to Y+1-12-31, three whole calendar years.
				ArrayList<AuditHistory> hist=impl.getLeaveHistory(info.userID, formatDate.format(fromdate), formatDate.format(todate), info.launge);
				// mData is replaced before the null check, so a null reply still leaves an empty
				// list, and onPostExecute then rebuilds the adapter with no groups.
				mData=new ArrayList<LeaveRecord>();
				if (hist!=null) {
					// Only the leave part of each history entry is kept; a record's child rows are
					// fetched later, when its group is expanded.
					for (AuditHistory auditHistory : hist) {
						LeaveRecord model=new LeaveRecord();
						model.leave=auditHistory.leave;
						mData.add(model);
					}
				}else {
					return null;
				}
			}else {
				// -2 marks "no network" for onPostExecute; mData is left as it was, so the old
				// list stays on screen.
				code=-2;
				return null;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if (pro!=null) {
				pro.dismiss();
			}
			if (code==-2) {
				toast(getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
				return;
			}else {
				if (mData==null) {
					return;
				}else {
					// A new adapter is built on every reload, so child rows loaded into the
					// previous adapter are not carried over.
					mAdapter= new LeaveHistoryAdapter(context, mData);
					listView.setAdapter(mAdapter);
					if(mAdapter!=null){
						mAdapter.setOnItemBtnClickListener(new LeaveHistoryAdapter.OnItimBtnClickListener() {
							@Override
							public void onClick(int leaveID, int state) {
								// Only records whose state the adapter reports as 1 open the
								// send-email/cancel dialog; for other states the button does
								// nothing.
								if(state==1)
									createLongPress(leaveID).show();
								
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Fetches the audit steps of one leave record and turns each Audit into a LeaveRecodDetail for
	 * group groupID. recodeArray stays null when there is no record ID or the reply is null, and
	 * onPostExecute then leaves that group's children unchanged.
	 */
	private final class LoadChildrenTask extends AsyncTask<Void,Void,Void>{
		private Dialog pro;
		private ArrayList<Audit> detailArray = null;
		int leaveRecordID= -1;
		private ArrayList<LeaveRecodDetail> recodeArray;
		private int code=0;
		int groupID;
		public LoadChildrenTask(int groupID, int leaveRecordID) {
			this.leaveRecordID = leaveRecordID;
			this.groupID=groupID;
		}
		@Override
		protected void onPreExecute() {
			pro=createProgressDialog();
			pro.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (C.isNetworkAvailable(LeaveHistoryActivity.this)) {
				if (leaveRecordID!=-1) {
					detailArray=impl.getEmployeeLeaveRecordDetails(leaveRecordID, info.launge);
					if (detailArray==null) {
						return null;
					}else {
						recodeArray=new ArrayList<LeaveRecodDetail>();
						for (Audit audit : detailArray) {
							LeaveRecodDetail detail=new LeaveRecodDetail(audit.position, audit.date, audit.paiban, audit.day, audit.typeStr, audit.typeFlag);
							recodeArray.add(detail);
						}
					}
				}else {
					return null;
				}
			}else {
				code=-2;
				return null;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (pro!=null) {
				pro.dismiss();
			}
			if (code==-2) {
				toast(getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
				return;
			}else {
				if (recodeArray==null) {
					return;
				}else {
					// Writes into whichever adapter is current when the task finishes; groupID is
					// the position captured when the group was expanded.
					mAdapter.resetChildData(groupID, recodeArray);
				}
			}
		}
	}
	
	/**
	 * Asks the server to email the approver of one request and turns the reply codes into a toast.
	 */
	private final class SendEmailTask extends AsyncTask<Void,Void,Void>{

		private Dialog prog;
		private RequestLeaveRes reqRes=null;
		private int LeaveID;
		public SendEmailTask(int leaveID) {
			LeaveID=leaveID;
		}

		@Override
		protected void onPreExecute() {
			prog=createProgressDialog();
			prog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			reqRes=impl.sendEmailToApprover(LeaveID,info.userID,info.launge);		
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (prog!=null) {
				prog.dismiss();
			}
			if (reqRes!=null) {
				// sendEmail takes precedence: when it is non-zero, otherMes is not read. Codes 1
				// to 5 map to messages; an unlisted code leaves resStr empty, and an empty toast
				// is shown.
				if(reqRes.sendEmail!=0){
					StringBuilder resStr=new StringBuilder("");
					switch (reqRes.sendEmail) {
					case 1:
						resStr.append(getString(R.string.request_illegal_email));
						break;
					case 2:
						resStr.append(getString(R.string.request_void_audit_email));
						break;
					case 3:
						resStr.append(getString(R.string.request_send_email_failed));
						break;
					case 4:
						resStr.append(getString(R.string.request_send_email_succ));
						break;
					case 5:
						resStr.append(getString(R.string.request_void_deduct_email));
						break;
					default:
						break;
					}
					toast(resStr.toString(), Toast.LENGTH_SHORT);
				}else{
					// When sendEmail is 0, a non-zero otherMes (1 to 3) gives the reason nothing
					// was sent; when both are 0, the send is reported as a success.
					if(reqRes.otherMes!=0){
						StringBuilder resStr=new StringBuilder("");
						switch (reqRes.otherMes) {
						case 1:
							resStr.append(getString(R.string.request_exist_leave));
							break;
						case 2:
							resStr.append(getString(R.string.request_no_decide));
							break;
						case 3:
							resStr.append(getString(R.string.request_error_param));
							break;
						default:
							break;
						}
						toast(resStr.toString(), Toast.LENGTH_SHORT);
					}else{
						toast(getString(R.string.request_send_email_succ), Toast.LENGTH_SHORT);
					}
				}
			}else {
				// A null reply is reported as a failed send.
				toast(getString(R.string.request_send_email_failed), Toast.LENGTH_SHORT);
			}
		}
	}
}
