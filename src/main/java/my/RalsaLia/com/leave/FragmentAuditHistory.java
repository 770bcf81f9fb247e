/*
 * Shows the leave history of the user who made a leave record, for the span from January 1 of last
 * year to December 31 of next year. newInstance stores the layout id, the record and the deduct
 * flag as arguments, and onCreate reads them back along with the locally stored server settings.
 * The first onCreateView inflates the layout, finds the list and starts the InitDetailDate task.
 * The task shows a progress dialog, loads the history in the background and then fills the list or
 * shows a toast.
 */
package my.RalsaLia.com.leave;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.mobile.bean.LocalInfo;
import com.mobile.utils.C;
import com.mobile.utils.ReadLoaclStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.adapter.AuditHistoryTabAdapter;
import my.RalsaLia.com.leave.impl.LeaveAuditImpl;
import my.RalsaLia.com.leave.model.AuditHistory;
import my.RalsaLia.com.leave.model.AuditLeaveInfo;

public class FragmentAuditHistory extends Fragment {
	/** for log print */
	private static final String TAG = "TestFragment";

	/**
	 * Layout to inflate; it is 0 without arguments, and onCreateView then returns no view.
	 */
	private int resourceId; // Resource id
	private View mContentView = null;
	/** the listview */
	private ListView listView;
	/**
	 * Set in onCreate from the activity and the arguments newInstance stores, so a fragment the
	 * system rebuilds reads the same values.
	 */
	private Context context=null;// current context
	/**
	 * Written by the background task and handed to the adapter once loading ends.
	 */
	private ArrayList<AuditHistory> mDataList;
	private LeaveAuditImpl impl=null;
	private AuditHistoryTabAdapter mAdapter;
	
	private LocalInfo localInfo = null;
	private boolean isDeduct = false;
	private AuditLeaveInfo leaveInfo = null;
	  /**
     * Create a new instance of this fragment, storing the
     * layout resource id as an argument.
     */
    static FragmentAuditHistory newInstance(int resourceId,Context mcontext,AuditLeaveInfo leaveInfo, final LocalInfo localInfo,boolean isDeduct){
    	final FragmentAuditHistory newFragment = new FragmentAuditHistory();
        // Supply the resource id as an argument.
    	final Bundle bundle = new Bundle();
        // These keys must match the ones onCreate reads.
        bundle.putInt("resource_id", resourceId);
        bundle.putSerializable("info", leaveInfo);
        bundle.putBoolean("is_deduct", isDeduct);
        newFragment.setArguments(bundle);
        return newFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "FragmentAuditHistory-----onCreate");
		final Bundle args = getArguments();
		resourceId = args != null ? args.getInt("resource_id") : 0;
		context = getActivity();
		// Supplies the server url, port and language that initData and the task use.
		localInfo = ReadLoaclStore.readDnsPort(context);
		leaveInfo = (AuditLeaveInfo) args.getSerializable("info");
		isDeduct = args.getBoolean("is_deduct");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
		if (null == mContentView) {
			mContentView = inflater.inflate(resourceId, container, false);
			 // Runs only on the first inflation, so the history is not loaded again when the view
			 // is recreated.
			 initView();
			 initData();
		}
		// Called on every onCreateView, outside the first-inflation check.
		initListener();
		return (resourceId != 0) ? mContentView : null;
    }
	/**
	 * init view
	 */
	private void initView() {
		listView =(ListView)mContentView.findViewById(R.id.audit_history_tab2_lvw);
	}
	/**
	 * init data
	 */
    private void initData(){
    	// Builds the service from the stored server url, port and language.
    	impl = LeaveAuditImpl.getInstance(context, localInfo.url, localInfo.port, localInfo.launge);
    	new InitDetailDate(leaveInfo.leaveID).execute();
    }
    /**
     * init listeners
     */
    private void initListener(){

    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.d(TAG, "FragmentAuditHistory-----onDestroy");
    }
    
	/**
	 * Creates a progress dialog to display during network operations.
	 */
	protected Dialog createProgressDialog() {
		return C.createProgressDialog(context);
	}

	/*
	 * This task loads the leave history from the start of last year
	 * to the end of next year
	 */
private final class InitDetailDate extends AsyncTask<Void,Void,Void>{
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
			if(C.isNetworkAvailable(context)){
				// Dates are sent to the server as year-month-day.
				SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
				final Calendar currFrom = Calendar.getInstance();
				// If the current year is N, the range starts on (N-1)-01-01.
				currFrom.set(Calendar.YEAR, currFrom.get(Calendar.YEAR) - 1);
				currFrom.set(Calendar.MONTH, Calendar.JANUARY);
				currFrom.set(Calendar.DATE, 1);
				final Date fromdate = currFrom.getTime();

				final Calendar currTo = Calendar.getInstance();
				// The range then ends on (N+1)-12-31; December always has 31 days, so this date is
				// always valid.
				currTo.set(Calendar.YEAR, currTo.get(Calendar.YEAR) + 1);
				currTo.set(Calendar.MONTH, Calendar.DECEMBER);
				currTo.set(Calendar.DATE, 31);
				final Date todate = currTo.getTime();
				// The query uses the record's userID, not the leaveID the task holds, so it
				// returns that user's history rather than this record alone.
				mDataList=impl.getLeaveHistory(leaveInfo.userID,
				formatDate.format(fromdate),
				formatDate.format(todate), localInfo.launge);
			}else{
				code=-2;
			}
		
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(dialog!=null)
				dialog.dismiss();
			// On no network, shows the offline message and leaves the list without an adapter.
			if(code==-2){
				Toast.makeText(context, context.getString(R.string.error_no_internet),Toast.LENGTH_SHORT).show();
			}else if(mDataList!=null){
					// The adapter is created only after a load that returns a list.
					mAdapter =new AuditHistoryTabAdapter(mDataList, context);
					listView.setAdapter(mAdapter);
			}else{
				Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
			}

		}

	
	}
}
