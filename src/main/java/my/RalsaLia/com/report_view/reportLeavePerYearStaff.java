/*
 * Shows one staff member's leave entries for a single year as a pull-to-refresh list, loading them
 * from the local report database or from a SOAP web service. onCreate takes the year from the
 * launching intent or the clock and reads server settings and language through get_user_data. It
 * then either binds cached rows or starts a worker thread that runs showReportData. That thread
 * fills the shared arrays and mList, sets flag_getData or flag_error, and posts to handler, which
 * on the UI thread binds the list or shows the error and closes the screen. The previous and next
 * buttons restart this screen for an adjacent year with flag_click set, which forces a network
 * load.
 */
package my.RalsaLia.com.report_view;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import my.RalsaLia.com.R;
import my.RalsaLia.com.adapter.reportDBAdapter;
import my.RalsaLia.com.widget.PullToRefreshListView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Screen state is split between instance fields and static fields; the static year, credentials
 * and leave arrays are shared by every instance of this screen and by the worker thread.
 */
public class reportLeavePerYearStaff extends ListActivity{
	 
	public final static String[] MONTHS = {"January","February","March","April","May","June","July","August","September","October","November","December"};
	private Button back_btn = null;
	private Button back_home = null;
	private TextView txtView = null;
	private TextView txtNView = null;
	private Button previous_btn = null;
	private Button next_btn = null;
	
	private reportDBAdapter dbAdpater;
	private Context context;
	
	/**
	 * Set by whichever path has rows ready; handler reads it to decide whether to bind the list.
	 */
	private boolean flag_getData = false;
	/**
	 * Set when the service reports ErrorMsg or the connection fails; handler then shows errormsg
	 * and finishes the screen.
	 */
	private boolean flag_error = false;
	/**
	 * Milliseconds passed to HttpTransportSE as the call timeout.
	 */
	private int Timeout = 30000;
	
	private SimpleAdapter adapter;
	
	/**
	 * Backing rows for the SimpleAdapter, one map per leave entry with keys timeForLeave,
	 * typeForLeave and remarkForLeave; replaced wholesale on each load rather than cleared.
	 */
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

	private final static String NAMESPACE = "http://www.itimex.com/";
	private final static String METHOD_GETLEAVEPERYEARBYSTAFF = "GetLeavePerYearByStaffMulti";
	
	/**
	 * Rebuilt from the saved settings on each call to showReportData.
	 */
	private static String URL = "";	
	private static String wsName = "WebService/Service.asmx";
	private static String MemberGetTime_SOAP_ACTION="";
	private static String str_id;
	private static String str_pwd;
	private static String str_year;	
	private String sYear;
	private String staffID;
	private String staffNAME;
	private String language = "0";
	private String url;
	private String urlPort;
	private String userId;
	private String userPass;
	private String errormsg;
	/**
	 * Parallel arrays indexed by row; entry i of all three together forms one list item.
	 */
	private static String[] timeForLeave = null;
	private static String[] typeForLeave = null;
	private static String[] remarkForLeave = null;
	
	private Boolean flag_click = false;
	/**
	 * True while a worker thread is fetching, so a pull-to-refresh gesture during that time starts
	 * no second fetch.
	 */
	private Boolean flag_reload = false;
	
	private ProgressDialog progressDialog;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_to_refresh_with_footer);
		previous_btn = (Button) findViewById(R.id.previous_btn_1);
		previous_btn.setText(this.getResources().getString(R.string.previous_year));
		next_btn = (Button) findViewById(R.id.next_btn_1);
		next_btn.setText(this.getResources().getString(R.string.next_year));
		
		txtView = (TextView) findViewById(R.id.textView_1);
		txtNView = (TextView) findViewById(R.id.textView_2);
		
		context = this;
		dbAdpater = new reportDBAdapter(context);
		
		
		Bundle mBundle = this.getIntent().getExtras();
		if ( mBundle != null ) {
			if (mBundle.getString("selYear")!=null) {
				sYear = mBundle.getString("selYear");
			}
			if (mBundle.getString("staffID")!=null) {
				staffID = mBundle.getString("staffID");
			}
			if (mBundle.getString("staffNAME")!=null) {
				staffNAME = mBundle.getString("staffNAME");
			}
			// getBoolean yields false when the key is absent, so only launches from the previous
			// or next buttons carry true.
			flag_click = mBundle.getBoolean("flag_click");
		}
		String _year;
		// Without a selYear extra, the current year from the device clock is used, formatted with
		// the yyyy pattern.
		if (sYear != null) {
			_year = sYear;
		}
		else {
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy");
			_year = df.format(c.getTime());
		}
		
		// Stored in the static field so showReportData and the button handlers read the same year.
		str_year = _year;
		txtView.setText(_year);
		txtNView.setText(staffNAME);
		
		
		// Must run before any fetch, since showReportData reads url, urlPort, userId, userPass and
		// language set here.
		get_user_data();
		
		if (isNetworkOnline()) {
			dbAdpater.open();
			Cursor cursor = dbAdpater.find_RPLYS_BY_ID(staffID, str_year);
			
			// When online, cached rows are used only if the screen was not reached through the
			// year buttons; a button press always goes to the service even if rows exist.
			if (cursor.getCount() > 0 && flag_click != true) {
				timeForLeave = new String[cursor.getCount()];
				typeForLeave = new String[cursor.getCount()];
				remarkForLeave = new String[cursor.getCount()];
				
				if (mList != null) {
			        mList = null;
				}
				
				mList = new ArrayList<HashMap<String, String>>();
				int i = 0;
				// Cursor rows are copied in order; i ends equal to getCount, so the arrays are
				// filled exactly.
				while (cursor.moveToNext()) {
					timeForLeave[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.timeForLeave));
					typeForLeave[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.typeForLeave));
					remarkForLeave[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.remarkForLeave));
					i++;
				}
				cursor.close();
				
				for (i = 0; i < timeForLeave.length; i++) {
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("timeForLeave", timeForLeave[i]);
					item.put("typeForLeave", typeForLeave[i]);
					item.put("remarkForLeave", remarkForLeave[i]);
					mList.add(item);
				}
				((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					
					@Override
					public void onRefresh() {
						if (flag_reload == false)
							new GetDataTask().execute();
					}
				});
		        // This adapter is not attached here; handler builds and sets its own adapter on
		        // mList when it runs.
		        adapter = new SimpleAdapter(this, mList, R.layout.leave_listview,
		                new String[] { "timeForLeave", "typeForLeave", "remarkForLeave" },
		                new int[] { R.id.textView_time, R.id.textView_title, R.id.textView_subject });
		        
		        flag_getData = true;
				// Binding goes through handler so both the cached and network paths end in the
				// same handleMessage code, which also dismisses any progress dialog.
				handler.sendEmptyMessage(0);
			}
			else {
				createCancelProgressDialog("", this.getResources().getString(R.string.now_get_data)+" "+String.valueOf(str_year)+" "+this.getResources().getString(R.string.get_data_year),this.getResources().getString(R.string.cancel));
				// The SOAP call runs off the UI thread; it posts message 0 when done, whether it
				// succeeded, failed or skipped the call.
				new Thread(new Runnable() {
					public void run() {
						Looper.prepare();
						flag_reload = true;
						showReportData();
						handler.sendEmptyMessage(0);
						// quitSafely before loop means loop handles only messages already due and
						// then returns, so the thread carries on to clear flag_reload.
						Looper.myLooper().quitSafely();
						Looper.loop();
						flag_reload = false;
					}
				}).start();
				((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					
					@Override
					public void onRefresh() {
						if (flag_reload == false)
							new GetDataTask().execute();
					}
				});
		        adapter = new SimpleAdapter(this, mList, R.layout.leave_listview,
		                new String[] { "timeForLeave", "typeForLeave", "remarkForLeave" },
		                new int[] { R.id.textView_time, R.id.textView_title, R.id.textView_subject });
			}
			dbAdpater.close();
		}
		else {
			
			Toast toast = Toast.makeText(this, this.getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();
			
			dbAdpater.open();
			Cursor cursor = dbAdpater.find_RPLYS_BY_ID(staffID, str_year);
			// Offline, the cache is used whatever flag_click says; with no cached rows nothing is
			// bound and the list stays empty.
			if (cursor.getCount() > 0) {
				timeForLeave = new String[cursor.getCount()];
				typeForLeave = new String[cursor.getCount()];
				remarkForLeave = new String[cursor.getCount()];
				if (mList != null) {
			        mList = null;
				}
				
				mList = new ArrayList<HashMap<String, String>>();
				int i = 0;
				while (cursor.moveToNext()) {
					timeForLeave[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.timeForLeave));
					typeForLeave[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.typeForLeave));
					remarkForLeave[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.remarkForLeave));
					i++;
				}
				cursor.close();
				
				for (i = 0; i < timeForLeave.length; i++) {
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("timeForLeave", timeForLeave[i]);
					item.put("typeForLeave", typeForLeave[i]);
					item.put("remarkForLeave", remarkForLeave[i]);
					mList.add(item);
				}
				
				((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					
					// The listener is left empty, so pulling to refresh while offline triggers no
					// load.
					@Override
					public void onRefresh() {
					}
				});
		        adapter = new SimpleAdapter(this, mList, R.layout.leave_listview,
		                new String[] { "timeForLeave", "typeForLeave", "remarkForLeave" },
		                new int[] { R.id.textView_time, R.id.textView_title, R.id.textView_subject });
		        
		        flag_getData = true;
				handler.sendEmptyMessage(0);
			}
			dbAdpater.close();
		}

		previous_btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// The year is parsed from str_year, so it must hold digits; the screen is
				// restarted for the previous year and this instance is finished so year screens do
				// not pile up.
				int pre_year = Integer.valueOf(str_year) - 1;
				
				Intent intent = new Intent();
				intent.setClass(reportLeavePerYearStaff.this, reportLeavePerYearStaff.class);
				Bundle bundle = new Bundle();
				bundle.putString("selYear", String.valueOf(pre_year));
				bundle.putString("staffID", staffID);
				bundle.putString("staffNAME", staffNAME);
				bundle.putBoolean("flag_click", true);
				
				Calendar _c = Calendar.getInstance();
				SimpleDateFormat _df2 = new SimpleDateFormat("MM");
				_df2.format(_c.getTime());
				
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				
			}
		});
		
		next_btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Same restart as the previous button, one year later; flag_click forces the new
				// instance to fetch from the service.
				int next_year = Integer.valueOf(str_year) + 1;
		
				Intent intent = new Intent();
				intent.setClass(reportLeavePerYearStaff.this, reportLeavePerYearStaff.class);
				Bundle bundle = new Bundle();
				bundle.putString("selYear", String.valueOf(next_year));
				bundle.putString("staffID", staffID);
				bundle.putString("staffNAME", staffNAME);
				bundle.putBoolean("flag_click", true);
								
				Calendar _c = Calendar.getInstance();
				SimpleDateFormat _df2 = new SimpleDateFormat("MM");
				_df2.format(_c.getTime());
				
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				
			}
		});
		
	}

	/**
	 * Created on the UI thread, so handleMessage runs there even when the message is sent from a
	 * worker thread, which lets it touch views.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// With neither flag set, for example when the settings are incomplete or the response
			// is null, only the dialog is dismissed.
			if (flag_getData == true) {
				// mList may have been replaced by a reload, so bind a fresh adapter
		        adapter = new SimpleAdapter(reportLeavePerYearStaff.this, mList, R.layout.leave_listview,
		                new String[] { "timeForLeave", "typeForLeave", "remarkForLeave" },
		                new int[] { R.id.textView_time, R.id.textView_title, R.id.textView_subject });
		        setListAdapter(adapter);
		        // Clears the reload guard here too, so refreshing is allowed again once the list
		        // is shown.
		        flag_reload = false;
		        
		        ListView lv = getListView();
		        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.i("click item", String.valueOf(position));
					}
		        
		        });
			} else if (flag_error == true) {

				Toast toast = Toast.makeText(reportLeavePerYearStaff.this, errormsg, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				toast.show();
				// An error closes the screen entirely rather than leaving an empty list.
				reportLeavePerYearStaff.this.finish();
			}
			// Runs for every message, so a dialog from onCreate or GetDataTask is closed whatever
			// the outcome.
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
	};
	
	/**
	 * Pull-to-refresh task: it shows a wait dialog, hands the fetch to a plain thread that reports
	 * through handler, and then ends the refresh animation.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			createCancelProgressDialog("", reportLeavePerYearStaff.this.getResources().getString(R.string.reports_wait),reportLeavePerYearStaff.this.getResources().getString(R.string.cancel));
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// doInBackground returns as soon as the thread is started; the list itself is rebound
			// later through handler.
			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					flag_reload = true;
					showReportData();
					handler.sendEmptyMessage(0);
					Looper.myLooper().quitSafely();
					Looper.loop();
					flag_reload = false;
				}
			}).start();
			

			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			((PullToRefreshListView) getListView()).onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Stores the dialog in progressDialog so handler can dismiss it; only the title and message
	 * are applied.
	 */
	private void createCancelProgressDialog(String title,String message,String button)
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	/**
	 * Calls GetLeavePerYearByStaffMulti for staffID and str_year, parses the returned table into
	 * the three arrays and mList, and, for the current year, rewrites the local cache with the
	 * fetched rows. Runs on a worker thread and reports only through flags and fields.
	 */
	private void showReportData() {

		// If any saved setting is empty, no request is made and no flag changes.
		if (url.length() > 0 && urlPort.length() > 0 && userId.length() > 0 && userPass.length() > 0) {
			URL = (url.startsWith("https://") ? "" : "http://")+ url.replace("http://", "") +":"+ urlPort +"/"+ wsName;
			str_id = userId;
			str_pwd = userPass;
			MemberGetTime_SOAP_ACTION = URL + "/" + METHOD_GETLEAVEPERYEARBYSTAFF;

			boolean flag_currentYear = false;
			
			// Only the current year's rows are written to the local cache; other years are shown
			// but not stored.
			if (str_year.equals(getCurrentYear()))
				flag_currentYear = true;
			
			SoapObject request = new SoapObject(NAMESPACE, METHOD_GETLEAVEPERYEARBYSTAFF);
			request.addProperty("userID", str_id);
			request.addProperty("password", str_pwd);
			request.addProperty("searchYear", str_year);
			request.addProperty("langVersion",language);
			request.addProperty("staffID", staffID);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
			// dotNet mode is set because the endpoint is an ASP.NET .asmx service.
			envelope.dotNet = true; 
			envelope.setOutputSoapObject(request);  

			HttpTransportSE se = new HttpTransportSE(URL,Timeout); 

			try {
				se.call(METHOD_GETLEAVEPERYEARBYSTAFF, envelope); 
				
				
				if(envelope.getResponse() != null){
					SoapObject soapObject = (SoapObject) envelope.getResponse(); 
					// The response is walked by position: property 1 holds the diffgram and its
					// property 0 the table rows, one property per row, which sizes the arrays.
					SoapObject diffgram = (SoapObject) soapObject.getProperty(1);
		            SoapObject dataSet = (SoapObject) diffgram.getProperty(0);

		            timeForLeave = new String[dataSet.getPropertyCount()];
		            typeForLeave = new String[dataSet.getPropertyCount()];
		            remarkForLeave = new String[dataSet.getPropertyCount()];
		            
		            // x counts the fields found for the current row and i is the row index; a row
		            // is complete when x reaches 3.
		            int x = 0, i = 0;
		            
		            // Rows are read from the textual dump of the result table
		            String[] listReturn = dataSet.toString().split("Table=anyType");
					
					if (mList != null) {
				        mList = null;
					}
					mList = new ArrayList<HashMap<String, String>>();
					
					// a connection of its own: the screen closes its adapter while this thread runs
					reportDBAdapter dbAdpater = new reportDBAdapter(context).open();
					if (flag_currentYear == true){
						dbAdpater.delete_RLPYS();
					}
					
					for (String lReturn : listReturn) {
						// Field strings keep one leading character, a brace or a space, which the
						// fixed offsets below account for.
						String[] list2 = lReturn.split(";");
						for (String lRR : list2) {
							// indexOf greater than zero requires the name to follow that leading
							// character rather than start the string.
							if (lRR.indexOf("timeForLeave") > 0 || lRR.indexOf("typeForLeave") > 0 || lRR.indexOf("remarkForLeave") > 0) {
								if (lRR.substring(0, lRR.indexOf("=")).replace("{", "").replace(" ", "").equals("timeForLeave")) {
									// Offset 14 skips the leading character plus the 13 characters
									// of timeForLeave=; for example {timeForLeave=X yields X.
									timeForLeave[i] = lRR.substring(14, lRR.length());
									x++;
								}
								if (lRR.substring(0, lRR.indexOf("=")).replace("{", "").replace(" ", "").equals("typeForLeave")) {
									// typeForLeave= is also 13 characters, so the same offset of
									// 14 applies.
									typeForLeave[i] = lRR.substring(14, lRR.length());
									x++;
								}
								if (lRR.substring(0, lRR.indexOf("=")).replace("{", "").replace(" ", "").equals("remarkForLeave")) {
									// remarkForLeave= is 15 characters, so the value starts at 16;
									// an empty remark appears as anyType{} and is stored as an
									// empty string.
									if (!lRR.substring(16, lRR.length()).equals("anyType{}"))
										remarkForLeave[i] = lRR.substring(16, lRR.length());
									else
										remarkForLeave[i] = "";
									x++;
								}
								// After the third field of a row, the row is cached when
								// applicable and the index moves on to the next row.
								if (x == 3) {
									if (flag_currentYear == true) {
										dbAdpater.insert_RPLYS(staffID, str_year, timeForLeave[i], typeForLeave[i], remarkForLeave[i]);
									}
									
									i++;
									x = 0;
								}
							}
							else if (lRR.indexOf("ErrorMsg") > 0) {
								// Keeps the text after {ErrorMsg=, which is 10 characters long;
								// the break leaves only the inner loop, so later chunks are still
								// scanned.
								errormsg = lRR.substring(lRR.indexOf("{ErrorMsg=")+10, lRR.length());
								flag_error = true;
								break;
	
							}
						}
					}
						dbAdpater.close();
					// On an error mList stays empty and flag_getData is not set, so handler shows
					// the message instead.
					if (flag_error == false) {
						// Rows are built over the full array length taken from the property count.
						for (i = 0; i < timeForLeave.length; i++) {
							HashMap<String, String> item = new HashMap<String, String>();
							item.put("timeForLeave", timeForLeave[i]);
							item.put("typeForLeave", typeForLeave[i]);
							item.put("remarkForLeave", remarkForLeave[i]);
							mList.add(item);
						}
						flag_getData = true;
					}

				}				
			} catch (IOException e) {
				e.printStackTrace();
				// A transport failure is reported like a service error, closing the screen with a
				// connection message.
				errormsg = getResources().getString(R.string.error_no_server_connect);
				flag_error = true;
			} catch (XmlPullParserException e) {
				// A parse failure sets no flag, so handler only dismisses the dialog.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the device year as four digits, the form compared against str_year.
	 */
	private String getCurrentYear() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy");
        
        return df.format(c.getTime());
    }
	
	private String getCurrentMonth() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df2 = new SimpleDateFormat("MM");
        
        return df2.format(c.getTime());
	}
	
	/**
	 * Reads server address, port and credentials from the setxml preferences, empty when unset,
	 * and picks the language code sent with requests.
	 */
	private void get_user_data() {
		SharedPreferences spSetting = getSharedPreferences("setxml", Context.MODE_PRIVATE);
		url = spSetting.getString("row1", "");
		urlPort = spSetting.getString("row2", "");
		userId = spSetting.getString("row3", "");
		userPass = spSetting.getString("row4", "");

		String _defaultlan;
		// Locale default: TW gives 0, CN gives 1, anything else 2.
		String country = this.getResources().getConfiguration().locale.getCountry();
		if(country.equals("TW")) {
			_defaultlan = "0";
		} else if(country.equals("CN")){
			_defaultlan = "1";
		}else {
			_defaultlan = "2";
		}
		SharedPreferences mySettings = getSharedPreferences("iTimex_set", Context.MODE_PRIVATE);
		if (mySettings != null) {
			// A stored language is remapped before sending, 0 to 2, 1 to 1 and 2 to 0, while the
			// locale default is sent as is; any other stored value leaves language at its initial
			// 0.
			if (mySettings.getString("language", null) != null) {
				String _lan = mySettings.getString("language", _defaultlan);
				
				if (_lan.equals("0")) { // TW
					language = "2";
					
				}
				else if (_lan.equals("1")) {
					language = "1";
				}
				else if (_lan.equals("2")) {
					language = "0";
				}
			} else {
				language = _defaultlan;
			}
		}
	}

	/**
	 * Returns true only when the mobile or Wi-Fi network is in the CONNECTED state; any exception
	 * while checking gives false.
	 */
	public boolean isNetworkOnline() {
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
					status = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;

	}
}
