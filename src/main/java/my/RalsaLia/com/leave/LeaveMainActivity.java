/*
 * Home screen of the leave feature: it shows the user's latest leave request and remaining annual
 * leave, and opens the request, approval, deduction and history screens. initData reads the stored
 * login, enables the approval and deduction buttons by stored role, creates the LeaveAuditImpl and
 * starts LoadNearLeave. The refresh button reruns LoadNearLeave, but only once impl exists. Back
 * is handled in onKeyDown: a second press within two seconds broadcasts an exit action and
 * finishes.
 */
package my.RalsaLia.com.leave;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bean.LocalInfo;
import com.mobile.utils.ReadLoaclStore;
import com.mobile.utils.SystemEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.impl.LeaveAuditImpl;
import my.RalsaLia.com.leave.model.LeaveRecord;

public class LeaveMainActivity extends LeaveBaseActivity implements View.OnClickListener {
	private TextView dateTvw,stateTvw,reflushTvw,availableLeaveTxt;
	private LinearLayout middOproRlt,requestLyt,auditLyt,deductLyt,moreLeavesLyt;
	private LeaveAuditImpl impl=null;
	private LocalInfo localInfo;
	private int screemW=0;
	private int screemH=0;
	/**
	 * Time of the last back press that showed the exit prompt; 0 means there has been none yet.
	 */
	private long exitTime=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.leave_main_layout);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		initTop();
		dateTvw=(TextView)findViewById(R.id.leave_main_summary_leave_time_id);
		stateTvw=(TextView)findViewById(R.id.leave_main_summary_audit_status_id);
		requestLyt=(LinearLayout)findViewById(R.id.leave_main_request_leave_id);
		auditLyt=(LinearLayout)findViewById(R.id.leave_main_approval_id);
		deductLyt=(LinearLayout)findViewById(R.id.leave_main_minus_leave_id);
		reflushTvw=(TextView)findViewById(R.id.leave_main_reflush);
		middOproRlt=(LinearLayout)findViewById(R.id.leave_main_opro_btns_lyt);
		availableLeaveTxt=(TextView)findViewById(R.id.leave_main_avilable_id);
		moreLeavesLyt=(LinearLayout)findViewById(R.id.leave_main_more_leaves_lyt);
		// Shows a placeholder of 0.0 days until LoadNearLeave replaces it.
		availableLeaveTxt.setText(getString(R.string.leave_remain_str)+":0.0"+getString(R.string.tian_str));
	}

	@Override
	protected void initListener() {
		requestLyt.setOnClickListener(this);
		reflushTvw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (impl!=null) {
					new LoadNearLeave().execute();
				}
			}
		});
		moreLeavesLyt.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		localInfo=ReadLoaclStore.readDnsPort(LeaveMainActivity.this);
		// Proceeds when either userID or password is non-empty; when both are empty, impl stays
		// null and the refresh button does nothing.
		if (!"".equals(localInfo.userID)||!"".equals(localInfo.password)) {
			String userRole=ReadLoaclStore.readUserRole(this);
			// Role 1 gets both approval and deduction, 2 only deduction, 3 only approval, and any
			// other value neither. A disabled button gets the greyed background and no click
			// listener.
			if (userRole.equals("1")) {
				auditLyt.setOnClickListener(this);
				deductLyt.setOnClickListener(this);
			}else if (userRole.equals("2")) {
				auditLyt.setBackgroundResource(R.drawable.leave_buttom_un_circular_shap);
				deductLyt.setOnClickListener(this);
			}else if (userRole.equals("3")) {
				deductLyt.setBackgroundResource(R.drawable.leave_buttom_un_circular_shap);
				auditLyt.setOnClickListener(this);
			}else {
				auditLyt.setBackgroundResource(R.drawable.leave_buttom_un_circular_shap);
				deductLyt.setBackgroundResource(R.drawable.leave_buttom_un_circular_shap);
			}
			impl=LeaveAuditImpl.getInstance(LeaveMainActivity.this, localInfo.url, localInfo.port, localInfo.launge);
			new LoadNearLeave().execute();
		}
	}
	
	@Override
	protected void initTop() {
		super.initTop();
		middleTxt.setText(getString(R.string.leave_main_title_str));
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.leave_main_request_leave_id:
			Intent intent=new Intent(LeaveMainActivity.this,LeavePermitActivity.class);
			startActivity(intent);
			break;
		case R.id.leave_main_approval_id:
			Intent intentApr=new Intent(LeaveMainActivity.this,AuditMainActivity.class);
			// The same AuditMainActivity serves both approvals and deductions, told apart by the
			// is_deduct extra.
			intentApr.putExtra("is_deduct", false);
			startActivity(intentApr);
			break;
		case R.id.leave_main_minus_leave_id:
			Intent intentDeduct=new Intent(LeaveMainActivity.this,AuditMainActivity.class);
			intentDeduct.putExtra("is_deduct", true);
			startActivity(intentDeduct);
			break;
		case R.id.leave_main_more_leaves_lyt:
			Intent mIntent=new Intent(LeaveMainActivity.this,LeaveHistoryActivity.class);
			startActivity(mIntent);
			break;	
		default:
			break;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Broadcasts the ExitApp action for any receiver registered for it, then finishes this screen.
	 */
	protected void close(){
		Intent intent= new Intent();   
		intent.setAction("ExitApp");   
		this.sendBroadcast(intent); 
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {  
			// Double-press exit: with presses at t and t+1500 ms the gap is 1500, not over 2000,
			// so close runs. A gap of 2500 shows the prompt again and restarts the window. The key
			// is consumed either way, so the base handler never sees it.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.close_app_message),Toast.LENGTH_SHORT).show();            
				exitTime = System.currentTimeMillis();   
			} else {
				close();
			}
			return true;   
		}
		return super.onKeyDown(keyCode, event);
	}
	
	 /**
	  * Loads, off the UI thread, the newest leave request of the current year and the remaining
	  * days of the annual leave type. code is -2 when no request came back and 0 otherwise.
	  */
	 private final class LoadNearLeave extends AsyncTask<Void,Void,Void>{
		private byte code=0;
		private String availableDays="0.0";
		private ArrayList<LeaveRecord> detailArray = null;
		private Dialog dialog=null;
		
		public LoadNearLeave() {
		}

		@Override
		protected void onPreExecute() {
			dialog=createProgressDialog();
			// Cancelable, so the user can close the spinner; the task still runs and updates the
			// views when it finishes.
			dialog.setCancelable(true);
			dialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Asks for the top 1 record of the current year, so at most the first element is used.
			detailArray=impl.getTopNLeaveHistory(localInfo.userID,String.valueOf(Calendar.getInstance().get(Calendar.YEAR)),1);
			if (detailArray==null||detailArray.size()<=0) {
				code=-2;
			}else {
				code=0;
			}
			Calendar cal=Calendar.getInstance();
			HashMap<Integer,String> leaveMaps=ReadLoaclStore.readLeaveType(LeaveMainActivity.this);
			// The annual type is the first stored entry whose name contains 年 or annual, with type
			// 1 as the fallback. HashMap order is unspecified, so with several matches any one of
			// them may be picked.
			int typeID=1;
			if (leaveMaps!=null) {
				Set<Map.Entry<Integer,String>> entries = leaveMaps.entrySet();
			    Iterator<Map.Entry<Integer,String>> iter = entries.iterator();
			    Map.Entry<Integer,String> entry=null;
			    String value="";
			    while (iter.hasNext()) {
				   entry=iter.next();
				   value=entry.getValue();
				   if (value.indexOf("年")!=-1||value.indexOf("annual")!=-1) {
					typeID=entry.getKey();
					break;
				}
			    }
			}
			// The date is built without zero padding: month index 2 plus 1 and day 5 give Y-3-5.
			String restLeaveDate=String.valueOf(cal.get(Calendar.YEAR)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.DAY_OF_MONTH));
			availableDays=impl.getEmployeeSurplusLeaveRecord(localInfo.userID, typeID, restLeaveDate);
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			switch (code) {
			case -2:
				dateTvw.setText("");
				stateTvw.setText(getString(R.string.no_leave_info));
				break;
			case 0:
				// Index 0 exists here because code is 0 only for a non-null, non-empty list.
				LeaveRecord detail=detailArray.get(0);
				dateTvw.setText(SystemEnum.timeFormat(detail.leave.startTime)+"~"+SystemEnum.timeFormat(detail.leave.endTime));
				stateTvw.setText(detail.leave.state);
				break;
			default:
				break;
			}
			// Runs in both cases, so the remaining days are shown even when no request was found.
			availableLeaveTxt.setText(getString(R.string.leave_remain_str)+":"+availableDays+getString(R.string.tian_str));
		}
	}
}
