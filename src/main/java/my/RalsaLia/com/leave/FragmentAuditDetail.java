/*
 * Shows the approval entries of one leave record in a list and lets the user edit entries one at a
 * time or change the deduct flag of all of them at once. newInstance packs the layout id, leave
 * record, deduct flag and role into arguments, and onCreate reads them back. The first
 * onCreateView inflates the layout, sets the batch-deduct bar's visibility, starts the
 * InitDetailDate task and wires the listeners. mDataList is shared by the background load, the
 * write-back in onActivityResult and updateDeduct, and the adapter is created only after a load
 * succeeds.
 */
package my.RalsaLia.com.leave;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mobile.bean.LocalInfo;
import com.mobile.utils.C;
import com.mobile.utils.ReadLoaclStore;

import java.util.ArrayList;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.View.DeductDialog;
import my.RalsaLia.com.leave.adapter.AuditDetailTabAdapter;
import my.RalsaLia.com.leave.impl.LeaveAuditImpl;
import my.RalsaLia.com.leave.model.Audit;
import my.RalsaLia.com.leave.model.AuditLeaveInfo;

public class FragmentAuditDetail extends Fragment {

	/** for log print */
	private static final String TAG = "TestFragment";

	/**
	 * Layout to inflate; it is 0 when the fragment has no arguments, and then onCreateView returns
	 * no view.
	 */
	private int resourceId; // Resource id
	/**
	 * Kept after the first inflation so later onCreateView calls reuse the view and do not load
	 * the data again.
	 */
	private View mContentView = null;
	private ListView listView;
	private LinearLayout batchlayout;// for show or hide
	/**
	 * Set in onCreate from the activity and the arguments newInstance stores, so a fragment the
	 * system rebuilds reads the same values.
	 */
	private Context context=null;// current context
	/**
	 * Built in initView with this fragment and shown when the batch-deduct bar is tapped.
	 */
	private DeductDialog dialog;
	// for detail
	private AuditLeaveInfo info;
	private LocalInfo localInfo= null;
	private String role;
	private boolean isDeduct=false;
	/**
	 * Filled by InitDetailDate; each index matches a list row, which onActivityResult uses to
	 * write an edited entry back.
	 */
	public ArrayList<Audit> mDataList = null;
	private LeaveAuditImpl impl=null;
	private AuditDetailTabAdapter mAdapter;
	
	   /**
     * Create a new instance of this fragment, storing the
     * layout resource id as an argument.
     */
    static FragmentAuditDetail newInstance(int resourceId,Context mcontext,AuditLeaveInfo info,final LocalInfo localInfo,boolean isDeduct,final String groupRole){
    	final FragmentAuditDetail newFragment = new FragmentAuditDetail();
        // Supply the resource id as an argument.
    	final Bundle bundle = new Bundle();
        // These keys must match the ones onCreate reads.
        bundle.putInt("resource_id", resourceId);
        bundle.putSerializable("info", info);
        bundle.putBoolean("is_deduct", isDeduct);
        bundle.putString("role", groupRole);
        newFragment.setArguments(bundle);
        return newFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "FragmentAuditDetail-----onCreate");
		final Bundle args = getArguments();
		resourceId = args != null ? args.getInt("resource_id") : 0;
		context = getActivity();
		// Supplies the server url, port and language that initData and the task use.
		localInfo = ReadLoaclStore.readDnsPort(context);
		info = (AuditLeaveInfo) args.getSerializable("info");
		isDeduct = args.getBoolean("is_deduct");
		role = args.getString("role");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
		if (null == mContentView) {
			mContentView = inflater.inflate(resourceId, container, false);
			// initView must run before initListener, which attaches to listView and batchlayout,
			// and initData relies on info and localInfo from onCreate.
			initView();
			initData();
			initListener();
		}
		return (resourceId != 0) ? mContentView : null;
    }
    
	/**
	 * init view
	 */
	private void initView() {
		listView =(ListView)mContentView.findViewById(R.id.audtit_detail_tab1_listview);
		
		batchlayout =(LinearLayout)mContentView.findViewById(R.id.audit_detail_bach_deduct_lyt);
		/*
		 * check the batch deduct button are show or hide
		 */
		if(role!=null&&!"".equals(role)){
			if(role.equals("1")||role.equals("1,3")){
				batchlayout.setVisibility(View.VISIBLE);
			}else if(role.equals("2")||role.equals("2,3")){
				if(isDeduct)
					batchlayout.setVisibility(View.VISIBLE);
				else
					batchlayout.setVisibility(View.GONE);
			}else if(role.equals("3")&&!isDeduct){
				batchlayout.setVisibility(View.GONE);
			}else if(role.equals("3")&&isDeduct){
				batchlayout.setVisibility(View.VISIBLE);
			}else if(role.equals("0")){
				batchlayout.setVisibility(View.GONE);
			}else{
				batchlayout.setVisibility(View.GONE);
			}
		}
		
		dialog =new DeductDialog(context,this);
	}
    private void initData(){
    	// Builds the service from the stored server url, port and language.
    	impl = LeaveAuditImpl.getInstance(context, localInfo.url,localInfo.port,localInfo.launge);
    	// Starts the load for this leave record.
    	new InitDetailDate(info.leaveID).execute();
    }
    private void initListener(){
    	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The holder comes from the row view's tag; if the tag is null, the tap does
				// nothing.
				AuditDetailTabAdapter.AuditH holder =(AuditDetailTabAdapter.AuditH)view.getTag();
				if(holder!=null){
					final Intent intent =new Intent(context,AuditUpdateActivity.class);
					// Records the row index so the edited entry can be put back in the same slot.
					holder.audit.position=position;
					intent.putExtra("audit", holder.audit);
					intent.putExtra("role", role);
					// Request code 20; onActivityResult checks only the result code, not this
					// value.
					startActivityForResult(intent, 20);
				}
			}
		});
		/*
		 * batch deduct event
		 */
		batchlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (dialog != null) {
					dialog.show();
				}

			}
		});
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    /*
     * receives the updated audit from the update activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only result code 50 with extras is handled; any other result leaves the list unchanged.
    	if(resultCode ==50&&data!=null){
    			Audit audit=(Audit)data.getSerializableExtra("audit");
    			if(audit!=null){
    				// Replaces the entry at the index set by the click listener, then redraws.
    				mDataList.set(audit.position, audit);
    				updateList();
    			}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    public void updateList(){
    	// Does nothing until the load has created the adapter.
    	if(mAdapter!=null)
    		mAdapter.resetData(mDataList);
    }
	/**
	 * Creates a progress dialog to display during network operations.
	 */
	protected Dialog createProgressDialog() {
		return C.createProgressDialog(context);
	}
	/*
	 * This task loads the leave record details
	 */
private final class InitDetailDate extends AsyncTask<Void,Void,Void>{
		/**
		 * Progress dialog for this load; it hides the fragment's DeductDialog field inside the
		 * task.
		 */
		private Dialog dialog;
		private int leaveID;
		/**
		 * Set to -2 when there is no network, so that onPostExecute shows the offline message.
		 */
		private int code=0;
		public InitDetailDate(int leaveID){
			this.leaveID=leaveID;
		}
		@Override
		protected void onPreExecute() {
			dialog = createProgressDialog();
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Without a network, mDataList is left as it was and only the code changes.
			if(C.isNetworkAvailable(context))
				mDataList=impl.getEmployeeLeaveRecordDetails(leaveID,localInfo.launge);
			else
				code=-2;
		
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(dialog!=null)
				dialog.dismiss();
			// If the network was available but the load returned null, no message is shown and the
			// list stays empty.
			if(code==-2){
				Toast.makeText(context, context.getString(R.string.error_no_internet),Toast.LENGTH_SHORT).show();
			}else if(mDataList!=null){
					mAdapter =new AuditDetailTabAdapter(mDataList, context);
					listView.setAdapter(mAdapter);
			}
		}}
	
/**
 * Sets the flag and matching label on every entry. For example, passing true gives every row
 * deduct_str. Before the adapter exists, nothing changes.
 */
public void updateDeduct(boolean deduct){
	if(mAdapter!=null){
		for(Audit au:mDataList){
			au.deductFlag=deduct;
			au.deduct=(deduct)?context.getString(R.string.deduct_str):context.getString(R.string.dis_deduct_str);
		}
		mAdapter.resetData(mDataList);
	}
}
}
