/*
 * Lists staff members so the user can pick one as the subject of a report, reading them from a
 * local database cache or, when that cache is empty or the user pulls to refresh, from a SOAP web
 * service that also refills the cache. onCreate loads server settings and language through
 * get_user_data, then either fills the static parallel arrays from the cursor or starts a worker
 * thread running getClientsData. Both paths rebuild mList and send an empty message to the
 * handler, which on the UI thread installs the adapter and the row click listener and dismisses
 * any progress dialog. A text watcher filters mList against the arrays, and a click opens the
 * report screen chosen by sel_report.
 */
package my.RalsaLia.com;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import my.RalsaLia.com.adapter.ReportListAdapter;
import my.RalsaLia.com.adapter.reportDBAdapter;
import my.RalsaLia.com.report_view.reportLatePerDayStaff;
import my.RalsaLia.com.report_view.reportLeavePerYearStaff;
import my.RalsaLia.com.report_view.reportTimePerDayStaff;
import my.RalsaLia.com.report_view.reportTimePerMonthStaff;
import my.RalsaLia.com.widget.PullToRefreshListView;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class report_activity extends ListActivity
{
	/**
	 * Server host, port and login read from shared preferences by get_user_data; getClientsData
	 * builds the service address and request from them.
	 */
	private String url, urlPort, userId, userPass;
	private Context context;
	private ProgressDialog progressDialog;
	private reportDBAdapter dbAdpater;
	private ReportListAdapter adapter;
	private LinkedList<String> mListItems;
	/**
	 * Language code sent to the service; get_user_data overwrites it from the saved choice or the
	 * device country.
	 */
	private String language = "0";
	/**
	 * Report kind taken from the launching intent; the click listener maps "0" to "3" onto the
	 * four report screens.
	 */
	private String sel_report = "0";
	
	//Soap parameters
	private static final String NAMESPACE = "http://www.itimex.com/";
	private static final String METHOD_GETSTAFFLISTMULTI = "GetStaffListMulti";
	private static final String METHOD_GETPUNCHDATAANDLOCATION = "GetPunchDataAndLocation";
	private static String wsName = "WebService/Service.asmx";
	/**
	 * Rebuilt by every getClientsData call, and static, so all instances of this screen share the
	 * last value.
	 */
	private static String URL = "";
	private static String MemberGetTime_SOAP_ACTION = "";
	private static String GETSTAFFLISTMULTI_SOAP_ACTION = "";
	/**
	 * Left null unless all four settings are non-empty; onCreate contacts the service only when it
	 * is set.
	 */
	private String call_url;
	private int Timeout = 30000;
	
	/**
	 * Parallel static arrays: index i of each holds one staff member's ID, name and department, so
	 * they must always be resized and filled together.
	 */
	private static String[] list_staffID = new String[0]; 
	private static String[] list_staffName = new String[0];
	private static String[] list_departmentName = new String[0];
	
	/**
	 * IDs and names of the rows that match the current search, in display order, so a click on a
	 * filtered row can be mapped back to its staff member.
	 */
	private static ArrayList<String> copy_list_staffID = null; 
	private static ArrayList<String> copy_list_staffName = null;
	
	private EditText et;
	
	/**
	 * Row data shown by ReportListAdapter, with each map holding the keys "staffNameId" and
	 * "departmentName".
	 */
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	
	/**
	 * True while the search box holds text, which makes clicks read the copy lists instead of the
	 * full arrays.
	 */
	private boolean flag_search_data;
	/**
	 * Set only after a list has been loaded; the handler builds the adapter only when it is true.
	 */
	private boolean flag_getData = false;
	private boolean flag_error = false;
	/**
	 * Blocks a second pull-to-refresh while a reload thread is still marked as running.
	 */
	private boolean flag_reload = false;
	
	int textlength=0;
	
	/**
	 * Created on the UI thread during construction, so messages sent from worker threads run this
	 * code on the UI thread, where views may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg)
	    {
			// When no data was loaded, the list is left as it is and only the dialog below is
			// dismissed.
			if(flag_getData)
			{
				adapter = new ReportListAdapter(mList, report_activity.this);
				setListAdapter(adapter);
				flag_reload = false;
				
				getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						Bundle bundle = new Bundle();
						
						// The list reports positions one higher than the array index, so a click
						// on position 1 reads entry 0.
						if(!flag_search_data)
						{
							bundle.putString("staffID", list_staffID[position - 1]);
							bundle.putString("staffNAME", list_staffName[position - 1]);
						}
						else
						{
							// With a filter active, row 1 shows the first match, so it reads entry
							// 0 of the copy lists rather than of the full arrays.
							String[] s_id  = new String[copy_list_staffID.size()];
							String[] s_name  = new String[copy_list_staffName.size()];
							String[] s_id1 = copy_list_staffID.toArray(s_id);
							String[] s_name1 = copy_list_staffName.toArray(s_name);
							
							bundle.putString("staffID", s_id1[position - 1]);
							bundle.putString("staffNAME", s_name1[position - 1]);
						}

						Intent intent = new Intent();
						intent.putExtras(bundle);
						
						// Closes the soft keyboard opened for the search box before the report
						// screen is shown.
						InputMethodManager imm = (InputMethodManager) getSystemService(
								INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

						// "0" opens the monthly time report, "1" the daily time report, "2" the
						// daily late report and "3" the yearly leave report.
						if(sel_report.equals("0"))
						{
							intent.setClass(report_activity.this, reportTimePerMonthStaff.class);		
						}
				
						else if(sel_report.equals("1"))
						{
							intent.setClass(report_activity.this, reportTimePerDayStaff.class);
						}
						else if(sel_report.equals("2"))
						{
							intent.setClass(report_activity.this, reportLatePerDayStaff.class);
						}
						else if(sel_report.equals("3"))
						{
							intent.setClass(report_activity.this, reportLeavePerYearStaff.class);
						}
						else if(sel_report.equals("4"))
						{
						}

						report_activity.this.startActivity(intent);
					}
				});
			}
			
			// The dialog is closed even when loading failed, so the screen is not left blocked.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pull_to_refresh);
		
		et = (EditText)findViewById(R.id.EditText01);
		
		Bundle bundle = this.getIntent().getExtras();
		
		if (bundle.getString("sel_report") != null)
		{
			sel_report = bundle.getString("sel_report");
		}
		
		context = this;
		
		// Must run before the network branch, since it sets call_url, which gates every service
		// call.
		get_user_data();
		
		dbAdpater = new reportDBAdapter(context);
		
		// Both branches first try the cache; only an online start with complete settings and an
		// empty cache goes to the service.
		if(isNetworkOnline())
		{
			if (call_url != null && call_url.length() > 0) 
			{
				dbAdpater.open();
				
				Cursor cursor = dbAdpater.findAll();
				
				// With cached rows, the list is built straight away and no network request is
				// sent.
				if(cursor != null && cursor.getCount() > 0)
				{
					list_staffID = new String[cursor.getCount()];
					list_staffName = new String[cursor.getCount()];
					list_departmentName = new String[cursor.getCount()];
					
					if(mList != null)
						mList = null;

					mList = new ArrayList<HashMap<String, String>>();
					
					int i=0;
					
					while(cursor.moveToNext())
					{
						list_staffID[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.TABLE_NUMBER));
						list_staffName[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.TABLE_NAME));
						list_departmentName[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.TABLE_DESCRIPTION));
						i++;
					}
					
					cursor.close();

					for(i=0 ; i < list_staffID.length ; i++)
					{
						HashMap<String, String> item = new HashMap<String, String>();
					
				        // Each row shows the name followed by the ID in brackets, with the
				        // department on the second line.
				        item.put("staffNameId", list_staffName[i] + "(" + list_staffID[i] + ")");
				        item.put("departmentName", list_departmentName[i]);
				        mList.add(item);
					}
					
					((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() 
					{	
						@Override
						public void onRefresh() 
						{
							if(!flag_reload)
								new GetDataTask().execute();
						}
					});
					
					adapter = new ReportListAdapter(mList, report_activity.this);
					
					flag_getData = true;
					
					handler.sendEmptyMessage(0);
				}
				else
				{
					// The empty-cache case shows a dialog that the handler dismisses after
					// getClientsData returns.
					createCancelProgressDialog("", 
	     					  getResources().getString(R.string.reports_wait), getResources().getString(R.string.cancel));
					
					new Thread(new Runnable()
			        {
			            public void run()
			            {
			                // Gives the worker thread its own Looper before getClientsData runs;
			                // the quitSafely call that follows makes loop() return once nothing is
			                // due, so the thread ends.
			                Looper.prepare();
			               
			                getClientsData();

			                handler.sendEmptyMessage(0);
			               
			                Looper.myLooper().quitSafely();
			                Looper.loop();
			            }
			        }).start();

				}
					
				((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() 
				{
					@Override
					public void onRefresh() 
					{
						if(!flag_reload)
							new GetDataTask().execute();
					}
				});
				
				adapter = new ReportListAdapter(mList, report_activity.this);
			}
			
			dbAdpater.close();
		}
		else
		{
			Toast toast = Toast.makeText(this, getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();
			
			dbAdpater.open();
			
			Cursor cursor = dbAdpater.findAll();
			
			// Offline, only cached staff can be shown, and when the cache is empty the list stays
			// blank.
			if(cursor.getCount() > 0)
			{
				list_staffID = new String[cursor.getCount()];
				list_staffName = new String[cursor.getCount()];
				list_departmentName = new String[cursor.getCount()];
				
				if(mList != null)
					mList = null;

				mList = new ArrayList<HashMap<String, String>>();
				
				int i=0;
				
				while(cursor.moveToNext())
				{
					list_staffID[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.TABLE_NUMBER));
					list_staffName[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.TABLE_NAME));
					list_departmentName[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.TABLE_DESCRIPTION));
					i++;
				}
				
				cursor.close();

				for(i=0 ; i < list_staffID.length ; i++)
				{
					HashMap<String, String> item = new HashMap<String, String>();
					
			        item.put("staffNameId", list_staffName[i] + "(" + list_staffID[i] + ")");
			        item.put("departmentName", list_departmentName[i]);
			        mList.add(item);
				}
				
				// Refreshing is not possible while offline
				((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() 
				{	
					@Override
					public void onRefresh() 
					{
					}
				});
				
				adapter = new ReportListAdapter(mList, report_activity.this);
				
				flag_getData = true;
				
				handler.sendEmptyMessage(0);
			}
			
			dbAdpater.close();
		}
		
		et.addTextChangedListener(new TextWatcher()
		{			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Every keystroke rebuilds mList from the full arrays and replaces both copy
				// lists, so the filter never narrows a list that was already filtered.
				textlength = et.getText().length();
				mList.clear();
							
				if(copy_list_staffID != null)
					copy_list_staffID.clear();
				
				if(copy_list_staffName != null)
					copy_list_staffName.clear();
							
				copy_list_staffID = new ArrayList<String>();
				copy_list_staffName = new ArrayList<String>();
						
				if(et.getText().toString().length() > 0)
				{
					for(int i = 0;i < list_staffName.length; i++)
					{
						// Matching is a case-insensitive substring test over name, ID and
						// department joined together; typing "ab" matches a name such as "Abel".
						String mySearchText = list_staffName[i].toUpperCase() + list_staffID[i].toUpperCase() + list_departmentName[i].toUpperCase(); // 這是要被搜尋的文字
						int index = mySearchText.indexOf(et.getText().toString().toUpperCase());
								    
						if(index >= 0)
						{
							HashMap<String, String> item = new HashMap<String, String>();
					        item.put("staffNameId", list_staffName[i] + "(" + list_staffID[i] + ")");
					        item.put("departmentName", list_departmentName[i]);
					        copy_list_staffID.add(list_staffID[i]);
					        copy_list_staffName.add(list_staffName[i]);
					        mList.add(item);
						}
					}
				}
				else
				{
					if(mList != null)
						mList.clear();
					 
					for(int q = 0 ; q < list_staffID.length ; q++)
					{
						HashMap<String, String> item = new HashMap<String, String>();
					
				        item.put("staffNameId", list_staffName[q] + "(" + list_staffID[q] + ")");
				        item.put("departmentName", list_departmentName[q]);
				        mList.add(item);
					}
				}
				
				// An empty box switches clicks back to the full arrays, which line up with the
				// full list rebuilt above.
				if(textlength <= 0)
					flag_search_data = false;
				else
					flag_search_data = true;
				
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
					
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

	}
	
	/**
	 * The dialog is stored in the field so the handler can dismiss it when loading ends.
	 */
	private void createCancelProgressDialog(String title, String msg, String Cancel)
	{
		progressDialog = new ProgressDialog(this);
		
		progressDialog.setTitle(title);
		progressDialog.setMessage(msg);

		progressDialog.show();
	}
	
	/**
	 * Pull-to-refresh reload that shows a wait dialog and fetches the staff list again on a
	 * separate thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> 
	{
		 protected void onPreExecute() {
			 
			 createCancelProgressDialog("", 
					 getResources().getString(R.string.reports_wait), getResources().getString(R.string.cancel));
		 }
		 
		 /**
		  * The fetch runs on a thread of its own, so this method returns at once, and the handler
		  * then shows the result and dismisses the dialog.
		  */
		 protected Void doInBackground(Void... params)
		 {
			 new Thread(new Runnable()
	         {
	            public void run()
	            {
	                Looper.prepare();
	                
	                // Raised for the length of the fetch so that onRefresh ignores further pulls
	                // until it is cleared.
	                flag_reload = true;
	                
	                getClientsData();

	                handler.sendEmptyMessage(0);
	                
	                Looper.myLooper().quitSafely();
	                Looper.loop();
	                
	                flag_reload = false;
	            }
	         }).start();
	            
	            return null;
	        }
	 
	        /**
	         * Tells the pull-to-refresh list to end its refreshing state.
	         */
	        protected void onPostExecute(Void result) {
	            // Call onRefreshComplete when the list has been refreshed.
	        	try
	        	{
	        		((PullToRefreshListView) getListView()).onRefreshComplete();
	        	}
	        	catch(Exception e)
	        	{
	        		e.printStackTrace();
	        	}
	        }
	    }
	
	private void getClientsData()
	{
		URL = (url.startsWith("https://") ? "" : "http://") + url.replace("http://", "") + ":" + urlPort + "/" + wsName;
    	
    	GETSTAFFLISTMULTI_SOAP_ACTION = URL + "/" + METHOD_GETSTAFFLISTMULTI;
    	MemberGetTime_SOAP_ACTION = URL + "/" + METHOD_GETPUNCHDATAANDLOCATION;
    	
    	SoapObject Request = new SoapObject(NAMESPACE, METHOD_GETSTAFFLISTMULTI);
    	Request.addProperty("userID", userId);
    	Request.addProperty("password", userPass);
		Request.addProperty("langVersion", language);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapSerializationEnvelope.VER11);

		// Marks the envelope for a .NET style service, which affects how ksoap2 encodes the
		// request.
		envelope.dotNet = true;

		envelope.setOutputSoapObject(Request);

		HttpTransportSE aht = new HttpTransportSE(URL, Timeout);

		try {
			aht.debug = true;
			aht.call(METHOD_GETSTAFFLISTMULTI, envelope);

			if (envelope.getResponse() != null) 
			{
				SoapObject result = (SoapObject) envelope.getResponse();
				// The staff rows are read from the second property of the response, then from the
				// first child of that property; its child count sizes the three arrays.
				SoapObject resultData = (SoapObject) result.getProperty(1);
				SoapObject resulItem = (SoapObject) resultData.getProperty(0);

				list_staffID = new String[resulItem.getPropertyCount()];
				list_staffName = new String[resulItem.getPropertyCount()];
				list_departmentName = new String[resulItem.getPropertyCount()];
				
				int i=0;
				
				int q=0;
				
				// Splitting the response text on the table marker gives one chunk per staff
				// record; each chunk is then split on ";" into name=value fields.
				String[] listReturn = resulItem.toString().split("Table=anyType");
				
				if(mList != null)
					mList = null;

				mList = new ArrayList<HashMap<String, String>>();
				
				// a connection of its own: the screen closes its adapter while this thread runs
				reportDBAdapter dbAdpater = new reportDBAdapter(context).open();
				// The cache is emptied before new rows are inserted, so it always mirrors the
				// latest response.
				dbAdpater.deleteAll();
				
				try
				{
					for(String lReturn : listReturn)
					{
						String[] list2 = lReturn.split(";");
					
						for(String lRR : list2)
						{
							// The tests need the field name to start after position 0, so only
							// fields with a leading character are counted.
							if( (lRR.indexOf("staffID") > 0 || lRR.indexOf("staffName") > 0 || lRR.indexOf("departmentName") > 0))
							{
								if(lRR.indexOf("staffID") > 0)
								{
									// The offsets are one leading character plus the field name
									// plus "=": 1+7+1=9 for staffID, 11 for staffName and 16 for
									// departmentName.
									list_staffID[i] = lRR.substring(9, lRR.length());
									q++;
								}
								else if(lRR.indexOf("staffName") > 0)
								{
									list_staffName[i] = lRR.substring(11, lRR.length());
									q++;
								}
								else if(lRR.indexOf("departmentName") > 0)
								{
									list_departmentName[i] = lRR.substring(16, lRR.length());
									q++;
								}
							
								// A staff record is complete once all three fields are read
								if(q == 3)
								{
									dbAdpater.insertData(list_staffName[i], list_staffID[i], list_departmentName[i]);
									i++;
									q=0;
								}
							}
						}						
					}
				}
				catch(IndexOutOfBoundsException e)
				{
					// If the response holds more records than the arrays have slots, the method
					// stops here, leaving flag_getData untouched.
					dbAdpater.close();
					return;
				}
				
				dbAdpater.close();
				
				// mList is rebuilt from the arrays, and those arrays are what the search and click
				// code read afterwards.
				for(i=0 ; i < list_staffID.length ; i++)
				{
					HashMap<String, String> item = new HashMap<String, String>();
				
			        item.put("staffNameId", list_staffName[i] + "(" + list_staffID[i] + ")");
			        item.put("departmentName", list_departmentName[i]);
			        mList.add(item);
				}
				
				// Tells the handler to install the new list; when the call fails or the response
				// is empty, this flag is not set here.
				flag_getData = true;
			}
		} 
	    catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (XmlPullParserException e) 
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		} 
		finally 
		{
			// Releases the transport whether or not the call succeeded.
			if (aht != null) 
			{
				aht.reset();
			}
		}
	}
	
	private void get_user_data()
	{
		// Reads the four server settings from preferences, with an empty string when a setting is
		// missing.
		SharedPreferences spSetting = getSharedPreferences("setxml", MODE_PRIVATE);
	
		url = spSetting.getString("row1", "");
		urlPort = spSetting.getString("row2", "");
		userId = spSetting.getString("row3", "");
		userPass = spSetting.getString("row4", "");
		
		//language default depending on device language
        //預設語言為依據手機語言設置而定
		String lang = getResources().getConfiguration().locale.getCountry();
		String lang_def = "2";
		
		// The device country decides the default code: TW gives "0", CN gives "1" and every other
		// country gives "2".
		if (lang.equals("TW"))
            lang_def = "0";
        else if (lang.equals("CN"))
            lang_def = "1";
        else
        	lang_def = "2";
		
		SharedPreferences mSettings = getSharedPreferences("iTimex_set",MODE_PRIVATE);
	
		if (mSettings != null)
		{
			if (mSettings.getString("language", null)!= null)
			{
            	String lang_sel = mSettings.getString("language", lang_def);
            
                // The stored selection is mapped in reverse order, so "0" becomes "2" and "2"
                // becomes "0", while "1" stays "1".
                if (lang_sel.equals("0"))
                    language = "2"; //EN
                else if (lang_sel.equals("1"))
                	language = "1"; //CN
                else if (lang_sel.equals("2"))
                	language = "0"; //TW
			}
			else
            	language = lang_def;
		}
		
		// call_url is built only when all four settings are non-empty; otherwise it stays null and
		// onCreate skips the service entirely.
		if(url != null && url.length() > 0 && 
				urlPort != null && urlPort.length() > 0 && 
				userId != null && userId.length() > 0 &&
				userPass != null && userPass.length() > 0)
		{
			call_url = (url.startsWith("https://") ? "" : "http://") + url.replace("http://", "") + ":" + urlPort + "/" + wsName + "/" + METHOD_GETSTAFFLISTMULTI;
		}
	}
	
	/**
	 * Reports true when the mobile network is connected or, failing that, Wi-Fi is connected; any
	 * exception gives false.
	 */
	public boolean isNetworkOnline()
	{
		boolean status=false;
		
		try
		{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); 
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
			
			if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) 
	        { 
				status= true; 
	        }
			else
			{ 
	            // Wi-Fi is checked only when mobile data is not connected.
	            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
	            if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED) 
	            	status= true;
	        }
			
			return status;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
