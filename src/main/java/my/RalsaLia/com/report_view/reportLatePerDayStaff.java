/*
 * Shows one staff member's late arrivals for one month as a list of date and late-minute pairs,
 * and lets the user step to the previous or next month. onCreate picks the year and month from the
 * launching extras or the current date. It then fills the list from a local cache through
 * reportDBAdapter, or calls a SOAP web service on a worker thread through showReportData. Results
 * pass through the shared mList and the dateForLate and minForLate arrays to the handler, which
 * builds the adapter on the main thread. Month buttons restart this activity with new extras and
 * finish the current one.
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
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
 * 依日計算員工遲到 ByMonth by date & min
 */
public class reportLatePerDayStaff extends ListActivity {
	/**
	 * English month names, indexed by month number minus one in the loading message, so month "3"
	 * gives index 2, "March".
	 */
	public static final String[] MONTHS = { "January", "February", "March",
		"April", "May", "June", "July", "August", "September", "October",
		"November", "December" }; 
	
	private static final String NAMESPACE = "http://www.itimex.com/";
	/**
	 * Used both as the SOAP method name and as the last path segment of the SOAP action.
	 */
	private static final String METHOD_GETLATEPERDAYSBYSTAFF = "GetLatesPerDaysByStaffMulti";
	
	/**
	 * Rebuilt on each fetch from the saved host and port settings.
	 */
	private static String URL = "";
	private static String wsName = "WebService/Service.asmx";
	
	private static String MemberGetTime_SOAP_ACTION = "";
	/**
	 * str_year and str_month hold the month currently shown; showReportData reads them and the
	 * month buttons step from them.
	 */
	private static String str_id, str_pwd, str_year, str_month, str_date;//帳號、密碼
	
	/**
	 * Parallel arrays: entry i of each belongs to the same report row; they are filled either from
	 * the cache cursor or from the parsed service reply.
	 */
	private static String[] dateForLate = null, minForLate = null;
	
	private SimpleAdapter adapter;
	private ProgressDialog progressDialog;//進度條
	
	private String sYear, sMonth, staffID, staffNAME;
	private Context context;
	private reportDBAdapter dbAdpater;
	
	//實例化lists控制元件; 
	private Button back_btn=null;
	private Button back_home=null;
	private TextView txtView=null, txtNView=null; 
	private Button previous_btn=null, next_btn=null;
	
	private String url, urlPort, userId, userPass, errormsg;
	/**
	 * flag_getData tells the handler to bind the list; flag_error tells it to show errormsg and
	 * close the screen.
	 */
	private boolean flag_getData = false, flag_error = false;
	/**
	 * Milliseconds given to HttpTransportSE for each service call.
	 */
	private int Timeout = 30000;
	/**
	 * Code sent to the service as langVersion; get_user_data sets it to "0", "1" or "2".
	 */
	private String language = "0";
	
	/**
	 * Rows for SimpleAdapter, each with the keys "dateForLate" and "minForLate".
	 */
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();	
	private String formattedYear = null, formattedMonth = null;
	/**
	 * flag_click is true when the month buttons opened this screen, which skips the cache;
	 * flag_reload is true while a fetch runs, so pull-to-refresh starts no second fetch.
	 */
	private Boolean flag_click  = false,
	                flag_reload = false;
	
	/**
	 * Reads the day of month from a Calendar in the default time zone and locale.
	 */
	public static int getDayOfMonth(Date aDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(aDate);
		return cal.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Replaces the progressDialog field with a new dialog that is shown at once; the handler later
	 * dismisses whichever dialog the field holds.
	 */
	private void createCancelProgressDialog(String strTitle, String strMsg,
		String strBtn) {
		progressDialog = new ProgressDialog(reportLatePerDayStaff.this);
		progressDialog.setTitle(strTitle);
		progressDialog.setMessage(strMsg);
		progressDialog.show();	
	}
	
	/**
	 * Four-digit year of the current date, compared against str_year to decide whether results are
	 * cached.
	 */
	private String getCurrentYear() {		 
		Calendar c = Calendar.getInstance(); 
		SimpleDateFormat df = new SimpleDateFormat("yyyy");
		return df.format(c.getTime());
	}
	/**
	 * Two-digit month, such as "03", of the current date.
	 */
	private String getCurrentMonth() {		 
		Calendar c = Calendar.getInstance(); 
		SimpleDateFormat df2 = new SimpleDateFormat("MM");
		return df2.format(c.getTime());
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.pull_to_refresh_with_footer);
		
		/*取得實例(包含控制項實例化)*/
		previous_btn = (Button) this.findViewById(R.id.previous_btn_1);
		next_btn = (Button) this.findViewById(R.id.next_btn_1);
		txtView = (TextView) this.findViewById(R.id.textView_1);
		txtNView = (TextView) this.findViewById(R.id.textView_2);
		
		context = this;
		dbAdpater = new reportDBAdapter(context);
		
		// Extras come from the month buttons below or from the calling screen; staffID and
		// staffNAME are only overwritten when present.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			sYear = bundle.getString("selYear");
			sMonth = bundle.getString("selMonth");
			if (bundle.getString("staffID") != null)
			   staffID = bundle.getString("staffID");
			if (bundle.getString("staffNAME") != null)
			   staffNAME = bundle.getString("staffNAME");
			flag_click = bundle.getBoolean("flag_click");
		}
		
		
		// With no year and month in the extras, the current year and zero-padded month are used.
		if (sYear != null && sMonth != null) {
			formattedYear = sYear; 
			formattedMonth = sMonth;
		}
		else
		{
			Calendar c = Calendar.getInstance();  
			SimpleDateFormat df = new SimpleDateFormat("yyyy");
			SimpleDateFormat df2 = new SimpleDateFormat("MM");
			SimpleDateFormat df3 = new SimpleDateFormat("dd");
			formattedYear = df.format(c.getTime());
			formattedMonth = df2.format(c.getTime());
			str_date = df3.format(c.getTime()); 
		}
		
		str_year = formattedYear;
		str_month = formattedMonth;
		// Header shows year/month, for example a year followed by "/03".
		txtView.setText(formattedYear+"/"+formattedMonth);
		txtNView.setText(staffNAME);
		// Month number used to pick the month name or number in the loading message.
		int iMonth = Integer.valueOf(str_month);
		
		//確認網路
		get_user_data();	
		if (isNetworkOnline() == true)
		{
			dbAdpater.open();
			
			// Looks up cached rows for this staff member, year and month.
			Cursor cursor = dbAdpater.find_RLPDS_BY_ID(staffID, str_year, str_month);
			
			// Cached rows are used only on first entry; a button click always goes to the server.
			if (cursor.getCount() > 0 && flag_click == false)//from db
			{
				// Arrays are sized from the cursor count, so each row fills exactly one slot.
				dateForLate = new String[cursor.getCount()];
				minForLate = new String[cursor.getCount()];
					
				if (mList != null)
				   mList = null;
			    mList = new ArrayList<HashMap<String, String>>();
				int i = 0;
	
			    while (cursor.moveToNext()) {	     
			    	dateForLate[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.dateForLate));
				    minForLate[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.minForLate));
			    	i++;
			    }
				cursor.close();
				
				for (i = 0; i < dateForLate.length; i++)
				{     
					HashMap<String, String> item = new HashMap<String, String>();       
					item.put("dateForLate", dateForLate[i]);  
					item.put("minForLate", minForLate[i]); 
					mList.add(item);
				} 
				
				
				((PullToRefreshListView) this.getListView())
			    .setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			        // Refresh is ignored while a fetch is still marked as running.
			        @Override
			        public void onRefresh() {
			        	if (flag_reload == false)
			        	{
			        	     // Do work to refresh the list here.
			    	         new GetDataTask().execute();
			        	}
			        }
			    });
				this.adapter = new SimpleAdapter( reportLatePerDayStaff.this, mList, R.layout.item_listview,
						new String[] {"dateForLate", "minForLate"}, 
						new int[] {R.id.textView1, R.id.textView2 } 
				);   
				// The handler binds mList to the list view and dismisses any dialog.
				flag_getData = true;
			    handler.sendEmptyMessage(0);
				
			}
			else
			{   
				// Language code "2" shows the month name, others show the month number.
				if (language.equals("2"))       
					createCancelProgressDialog("",getResources().getString(R.string.now_get_data)+" "+MONTHS[iMonth-1]+" "+getResources().getString(R.string.get_data_month), getResources().getString(R.string.cancel));
				else
					createCancelProgressDialog("",getResources().getString(R.string.now_get_data)+String.valueOf(iMonth)+getResources().getString(R.string.get_data_month), getResources().getString(R.string.cancel));
		
				//從host取資料
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
								Looper.prepare();
								// Blocks pull-to-refresh until the handler or this thread clears
								// the flag.
								flag_reload = true;
				       		    
								showReportData();
								   
								// Always posted, even when nothing was fetched, so the progress
								// dialog is dismissed.
								handler.sendEmptyMessage(0);
								
								Looper.myLooper().quitSafely();
								Looper.loop();
								flag_reload = false;	
					    }
				});
				t.start();
				
				((PullToRefreshListView) this.getListView())
			    .setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			        @Override
			        public void onRefresh() {
			        	if (flag_reload == false)
			        	{
			        	     // Do work to refresh the list here.
			    	         new GetDataTask().execute();
			        	}
			        }
			    });
				
				// Placeholder adapter; the handler builds the one actually set once data arrives.
				this.adapter = new SimpleAdapter( reportLatePerDayStaff.this, mList, R.layout.item_listview,
						new String[] {"dateForLate", "minForLate"}, 
						new int[] {R.id.textView1, R.id.textView2 } 
				); 
			}
			// The worker thread opens its own adapter, so closing this one does not affect it.
			dbAdpater.close();
		}			
		else
		{
			// Offline: the user is told, and cached rows for the month are shown if any exist.
			Toast toast = Toast.makeText(reportLatePerDayStaff.this, getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50); 
			toast.show();
			
			dbAdpater.open();
			
    		Cursor cursor = dbAdpater.find_RLPDS_BY_ID(staffID, str_year, str_month);
    		
	    	if (cursor.getCount() > 0)
			{
				dateForLate = new String[cursor.getCount()];
				minForLate = new String[cursor.getCount()];
					
				if (mList != null)
				   mList = null;
			    mList = new ArrayList<HashMap<String, String>>();
				int i = 0;
			    while (cursor.moveToNext()) {	     
			    	dateForLate[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.dateForLate));
				    minForLate[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.minForLate));
			    	i++;
			    }
				cursor.close();
				
				for (i = 0; i < dateForLate.length; i++)
				{     
					HashMap<String, String> item = new HashMap<String, String>();       
					item.put("dateForLate", dateForLate[i]);  
					item.put("minForLate", minForLate[i]); 
					mList.add(item);
				}   
				
				((PullToRefreshListView) this.getListView())
			    .setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			        // No network, so refreshing does nothing.
			        @Override
			        public void onRefresh() {
			        	//doNothing
			        }
			    });
				this.adapter = new SimpleAdapter( reportLatePerDayStaff.this, mList, R.layout.item_listview,
						new String[] {"dateForLate", "minForLate"}, 
						new int[] {R.id.textView1, R.id.textView2 } 
				);   
				// With no cached rows nothing is bound and the list stays empty.
				flag_getData = true;
				handler.sendEmptyMessage(0);
			}
	    	dbAdpater.close();
		}
			
			/**
			 * previous month
			 */
			previous_btn.setOnClickListener(new Button.OnClickListener(){	
				@Override
				public void onClick(View arg0) {
					// Steps back from the month shown, for example "05" becomes 4.
					int pre_month = Integer.valueOf(str_month)-1;
					// January wraps to December of the year before, so the month goes from 1 to 12
					// and the year drops by one.
					if (formattedMonth.equals("1") || formattedMonth.equals("01"))
					{
					   pre_month = 12;
					   formattedYear = String.valueOf(Integer.valueOf(formattedYear)-1);
					   str_year = formattedYear;
					}
					
					// Relaunches this activity for the new month and finishes the current one, so
					// the back stack never grows with each step.
					Intent intent = new Intent();
					intent.setClass(reportLatePerDayStaff.this, reportLatePerDayStaff.class); 
					Bundle bundle = new Bundle();
					bundle.putString("selYear",  str_year);
					bundle.putString("selMonth", String.valueOf(pre_month));
					bundle.putString("staffID", staffID);
					bundle.putString("staffNAME", staffNAME);
					// Forces a server fetch for the new month instead of the cache.
					bundle.putBoolean("flag_click", true);
					
					Calendar c = Calendar.getInstance(); 
					SimpleDateFormat df2 = new SimpleDateFormat("MM");
					String get_month = df2.format(c.getTime());
					
					intent.putExtras(bundle);
					startActivity(intent);
					reportLatePerDayStaff.this.finish();
				}
			});
		
			/**
			 * next month
			 */
			next_btn.setOnClickListener(new Button.OnClickListener(){	
				@Override
				public void onClick(View arg0) {
					// Steps forward, so December gives 13, which the check below wraps to 1 of the
					// next year.
					int next_month = Integer.valueOf(str_month)+1;
					if (next_month > 12)
					{
					   next_month = 1;
					   formattedYear = String.valueOf(Integer.valueOf(formattedYear)+1);
					   str_year = formattedYear;
					}
					
					Intent intent = new Intent();
					intent.setClass(reportLatePerDayStaff.this, reportLatePerDayStaff.class); 
					Bundle bundle = new Bundle();
					bundle.putString("selYear",  str_year);
					bundle.putString("selMonth", String.valueOf(next_month));
					bundle.putString("staffID", staffID);
					bundle.putString("staffNAME", staffNAME);
					bundle.putBoolean("flag_click", true);
					
					Calendar c = Calendar.getInstance();  
					SimpleDateFormat df2 = new SimpleDateFormat("MM");
					String get_month = df2.format(c.getTime());
					// Sets "highlight" when the target month equals the current month as a number,
					// so "3" and "03" both count.
					if (Integer.valueOf(get_month).equals(next_month))
					   bundle.putBoolean("highlight", true);
					 
					intent.putExtras(bundle);
					startActivity(intent);
					reportLatePerDayStaff.this.finish();
				}
			});
	}
	
    /**
     * Loads server settings from "setxml" and the language code from "iTimex_set" into fields.
     */
    private void get_user_data()
    {
    	// 讀出目前的設定值 
		SharedPreferences STSetting = getSharedPreferences("setxml", MODE_PRIVATE);
		// Missing keys become "", which makes showReportData skip the call.
		url = STSetting.getString("row1", "");
		urlPort = STSetting.getString("row2", "");
		userId = STSetting.getString("row3", "");
		userPass = STSetting.getString("row4", "");
		
		// The locale country gives the default: TW gives "0", CN gives "1", any other gives "2".
		String localname = getResources().getConfiguration().locale.getCountry();
		String default_lang = "0";
		if (localname.equals("TW"))//TW
			default_lang = "0";
		else if (localname.equals("CN"))//CN
			default_lang = "1";
		else
			default_lang = "2";//EN
		
		SharedPreferences setPs = getSharedPreferences("iTimex_set", MODE_PRIVATE); 
   		if (setPs != null) {
   			// A saved language setting replaces the locale default, remapped so stored "0" sends
   			// "2", "1" sends "1" and "2" sends "0".
   			if (setPs.getString("language", null) != null)
   			{
   				String lang_now = setPs.getString("language", default_lang);
   				if (lang_now.equals("0")) //English
   					language = "2";
   				else if (lang_now.equals("1")) //Chinese
   					language = "1";
   				else if (lang_now.equals("2")) //Traditional Chinese
					language = "0";
    			}
   			else
   				language = default_lang;
   	    }
    }
	
	//取資料
    private void showReportData()
	{
    	// Without all four settings nothing is fetched and both flags stay as they were, so the
    	// handler only dismisses the dialog.
    	if (url.length() > 0 && urlPort.length() > 0 && userId.length() > 0 && userPass.length() > 0)
    	{
			// Only the current month's rows are written to the cache below.
			boolean isCurrentMonth = str_year.equals(getCurrentYear())&&str_month.equals(getCurrentMonth())?true:false;
			
	    	URL = (url.startsWith("https://") ? "" : "http://")+url.replace("http://","")+":"+urlPort+"/"+wsName;
	        str_id = userId.toString();
	        str_pwd = userPass.toString();
	        	
			MemberGetTime_SOAP_ACTION = URL+"/"+METHOD_GETLATEPERDAYSBYSTAFF;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_GETLATEPERDAYSBYSTAFF);
			request.addProperty("userID", str_id); 
			request.addProperty("password", str_pwd);
			request.addProperty("searchYear", str_year);
			request.addProperty("searchMonth", str_month);
			request.addProperty("langVersion", language);
			request.addProperty("staffID", staffID);
			
			//SOAP封裝
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Serializes the request in the form .NET ASMX services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE se = new HttpTransportSE(URL, Timeout);
			
			SoapObject soapObject = null, detail = null;
			
			try {
			se.call(METHOD_GETLATEPERDAYSBYSTAFF, envelope);
			if (envelope.getResponse() != null)
			{
				soapObject = (SoapObject) envelope.getResponse(); 
				// Property 1 of the reply wraps the data table; property 0 inside it holds the
				// rows, and its count sizes the arrays.
				detail = (SoapObject) soapObject.getProperty(1);//Data,error msg
				SoapObject soap_property = (SoapObject)detail.getProperty(0);
				
				dateForLate = new String[soap_property.getPropertyCount()];
				minForLate = new String[soap_property.getPropertyCount()];
				
				//取出有幾筆資料
				int i = 0, iGET_XMLCOUNT = 0;
				// Rows are found by splitting the object's text form on each "Table=anyType"
				// marker, so each block holds one row's fields.
				String[] strBLOCK = soap_property.toString().split("Table=anyType");
				
			    if (mList != null)
					   mList = null;
				mList = new ArrayList<HashMap<String, String>>();
				
				// a connection of its own: the screen closes its adapter while this thread runs
				reportDBAdapter dbAdpater = new reportDBAdapter(context).open();
				// For the current month the cache is cleared before new rows are inserted.
				if (isCurrentMonth)
					dbAdpater.delete_RLPDS();
				for (String lReturn : strBLOCK)
                {
		    		// Fields in a block are separated by ";", and each field reads name=value.
		    		String[] list2= lReturn.split(";");
	                for (String lRR : list2) 
                    {
		    			// A position above zero requires a leading character, such as "{" or a
		    			// space, before the field name.
		    			if (lRR.indexOf("dateForLate") > 0 || lRR.indexOf("minForLate") > 0)
                        {
		    				String getTITLE = lRR.substring(0, lRR.indexOf("="));
                           	if (getTITLE.replace("{","").replace(" ", "").equals("dateForLate"))
                            {
                           		// Skips 13 characters, the leading character plus "dateForLate=",
                           		// so " dateForLate=2" yields "2".
                           		dateForLate[i] = lRR.substring(13, lRR.length());
                            	iGET_XMLCOUNT++;
                            }
                           	if (getTITLE.replace("{","").replace(" ", "").equals("minForLate"))
                            {
                           		// Skips 12 characters, the leading character plus "minForLate=".
                           		minForLate[i] = lRR.substring(12, lRR.length());
                            	iGET_XMLCOUNT++;
                            }
                           	// Both fields of a row have been read, so the row is complete: it is
                           	// cached if current and the row index advances.
                           	if (iGET_XMLCOUNT == 2)
						    {		
                           		if (isCurrentMonth)
                           		   dbAdpater.insert_RLPDS(staffID, str_year, str_month, dateForLate[i], minForLate[i]);
								i++;
								iGET_XMLCOUNT = 0;
						    }
                        }
		    			else if (lRR.indexOf("ErrorMsg") > 0)//{ErrorMsg=nothing.
                        {
		    				// Takes the text after "{ErrorMsg=", whose 10 characters are skipped,
		    				// as the message the handler shows.
		    				errormsg = lRR.substring((lRR.indexOf("{ErrorMsg=")+10), lRR.length());
		    				flag_error = true;
		    				break;
                        }
                    }
                }
				// Closed before the list is built, on both the success and the error path.
				dbAdpater.close();
				
				// On an error reply mList stays empty and the handler closes the screen.
				if (flag_error == false)
				{				
					for (i = 0; i < dateForLate.length; i++)
					{     
						HashMap<String, String> item = new HashMap<String, String>();       
						item.put("dateForLate", dateForLate[i]);  
						item.put("minForLate", minForLate[i]); 
						mList.add(item);
					} 	
					flag_getData = true; 
				}	
			}
			} catch (IOException e) {
			e.printStackTrace();
			// Connection failure is reported through the handler's error path.
			errormsg = getResources().getString(R.string.error_no_server_connect);
			flag_error = true;
			}
			catch (XmlPullParserException e) {
				// A parse failure is only logged; flags stay unchanged, so the handler just
				// dismisses the dialog.
				e.printStackTrace();
			}
    	}
	}
	
	//確認是否網路連接中
	public boolean isNetworkOnline() {
		// Online means the mobile or Wi-Fi network reports CONNECTED; mobile is checked first.
		boolean status=false;
		try{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
				status= true;
			}
			else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED) 
					status= true;
			}
		}catch(Exception e){
			// Any failure while querying the connection service counts as offline.
			e.printStackTrace();
			return false;
		}
		return status;
	}
	    
	/**
	 * Created on the main thread, so messages sent from worker threads are handled there, where
	 * views may be touched.
	 */
	private Handler handler = new Handler() {      
     	@Override    
     	public void handleMessage(Message msg) {      
	         // process incoming messages here      
	         //SET ADAPTER   
	         if (flag_getData) { 
		    	 // A new adapter over the current mList, since showReportData may have replaced
		    	 // the list object.
		    	 adapter = new SimpleAdapter( reportLatePerDayStaff.this, mList, R.layout.item_listview,  
		    			 new String[] {"dateForLate", "minForLate"},   
		    			 		           new int[] {R.id.textView1, R.id.textView2 }  
		    	 );   
	        	
    			 setListAdapter(adapter);  
    			 
    			 // Lets pull-to-refresh start another fetch.
    			 flag_reload = false;
    			 
    			 getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    	 @Override
			    	 public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long id) {
			    		 Log.i("click item",String.valueOf(pos));
			    	 }       
		    	 });   
    		 
	         } else if (flag_error) {
	        	 Toast toast = Toast.makeText(reportLatePerDayStaff.this, errormsg, Toast.LENGTH_LONG);
	        	 toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50); 
	        	 toast.show();
	        	 // Any reported error closes the report screen after the toast.
	        	 reportLatePerDayStaff.this.finish();
	 	     }
	 	     // Runs after either path, and also when neither flag is set.
	 	     if (progressDialog != null)
	 	    	 if(progressDialog.isShowing())
	 	    		 progressDialog.dismiss();
     	}      
	};    
	
	/**
	 * Pull-to-refresh fetch: shows a wait dialog, then runs showReportData on a separate thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		 @Override
		 protected void onPreExecute() {
			 createCancelProgressDialog("",getResources().getString(R.string.reports_wait), getResources().getString(R.string.cancel));
		 }
		 
	     @Override
	     protected Void doInBackground(Void... params) {
	    	 
	    	 // doInBackground only starts this thread and returns, so onPostExecute can run before
	    	 // the fetch ends; the list itself is updated later by the handler.
	    	 Thread t = new Thread(new Runnable(){
					@Override
					public void run() {
							Looper.prepare();
							flag_reload = true;
		       		    
							showReportData();
							   
							handler.sendEmptyMessage(0);
							
							Looper.myLooper().quitSafely();
							Looper.loop();
							flag_reload = false;
				    }
			});
		    t.start();
			//doInBackground update data (handler)
	     	return null; 
	     }
	     
	     @Override
	     protected void onPostExecute(Void result) {
	         // Call onRefreshComplete when the list has been refreshed.
	    	 ((PullToRefreshListView) getListView()).onRefreshComplete(); 
	         super.onPostExecute(result);
	     }	
	}
}
