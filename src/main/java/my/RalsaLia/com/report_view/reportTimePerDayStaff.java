/*
 * Shows one staff member's per-day time counts for a single month as a list, with previous and
 * next buttons that reopen the same screen for the adjacent month. onCreate reads the year, month
 * and staff from the intent extras, falling back to the current month. It then shows rows cached
 * in reportDBAdapter, or starts a background SOAP fetch (showReportData) that fills mList, sDays
 * and sTimes. The fetch posts an empty message to handler, which builds the list adapter on the UI
 * thread, or toasts the error and closes the screen. Pull-to-refresh reruns the fetch through
 * GetDataTask unless a fetch is already running.
 */
package my.RalsaLia.com.report_view;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import java.util.Locale;

import my.RalsaLia.com.R;
import my.RalsaLia.com.adapter.reportDBAdapter;
import my.RalsaLia.com.widget.PullToRefreshListView;
import my.RalsaLia.com.widget.PullToRefreshListView.OnRefreshListener;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;


public class reportTimePerDayStaff extends ListActivity {
	   /**
	    * English month names indexed by month number minus one; the loading title uses them only
	    * when language is "2".
	    */
	   public static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
	   
	   private static final String NAMESPACE = "http://www.timeclock.example/";
	   /**
	    * Rebuilt from the stored host, port and wsName on every fetch that has complete settings.
	    */
	   private static String URL = "";
	   private static String wsName = "WebService/Service.asmx";
	   private static final String METHOD_GETTIMESPERDAYSBYSTAFF = "GetTimesPerDaysByStaffMulti";
	   private static String MemberGetTime_SOAP_ACTION = "";

	   private static String str_date;
	   
	   /**
	    * Parallel arrays: index i holds one day label and its count. They are static, so every
	    * instance of this screen shares them, and the item click handler reads counts from sTimes.
	    */
	   private static String[] sDays = null;
	   private static String[] sTimes = null;
	   
	   private boolean showHighlight   = false;
	   private Button back_btn         = null;
	   private Button back_home        = null;
	   
	   private TextView txtView        = null;
	   private TextView txtNView       = null;
	   private Button previous_btn     = null;
	   private Button next_btn         = null;
	   
	   /**
	    * Year and month on screen. The month may be zero-padded ("03") when it comes from the
	    * clock, or unpadded ("3") when it comes from the previous and next buttons.
	    */
	   private static String str_year;
       private static String str_month;
	   private static String str_id;
	   private static String str_pwd;
	   private static int yValue         = 0;
	   private static int mValue         = 0;
		
	   /**
	    * Set once mList holds data; handler uses it to choose between showing the list and
	    * reporting errormsg.
	    */
	   private boolean flag_getData    = false;
	   private boolean flag_error      = false;
	   /**
	    * Socket timeout in milliseconds passed to HttpTransportSE.
	    */
	   private int   Timeout       = 30000;
	   /**
	    * Code sent to the service as langVersion; "2" also selects English month names in the
	    * loading title.
	    */
	   private String language     = "0";
	   
	   private String errormsg;
	   private String staffID;
	   private String staffNAME;
	   
	   private SimpleAdapter adapter;
	   ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	   
	   private String formattedYear      = null;
       private String formattedMonth     = null;
       
       private Context context;
       private reportDBAdapter  dbAdpater;
       /**
        * True when the screen was opened by the previous or next button; in that case cached rows
        * are skipped and the service is always queried.
        */
       private Boolean flag_click = false;
       /**
        * True while a background fetch runs, so pull-to-refresh ignores new pulls; handler clears
        * it after posting results.
        */
       private Boolean flag_reload= false;
       
       private String url,urlPort,userId,userPass,sYear,sMonth;
       private ProgressDialog progressDialog;
       
       @Override
       protected void onResume() {
          super.onResume();
          IntentFilter filter = new IntentFilter();
          filter.addAction("ExitApp");
       }
	   
       /**
        * Returns the day of the month (1 to 31) of the given date, using the default time zone and
        * calendar.
        */
       public static int getDayOfMonth(Date aDate) {
           Calendar cal = Calendar.getInstance();
           cal.setTime(aDate);
           return cal.get(Calendar.DAY_OF_MONTH);
       }
       
       /**
        * Each call builds and shows a new dialog stored in progressDialog, replacing the
        * reference; handler dismisses whichever dialog is stored at that time.
        */
       private void createCancelProgressDialog(String title,String message,String btnLabel){
  	      progressDialog = new ProgressDialog(this);
  	      progressDialog.setTitle(title);
  	      progressDialog.setMessage(message);
  	      progressDialog.show();
        }
       
       /**
        * Four-digit current year, compared string-wise with str_year to decide whether results are
        * cached.
        */
       private String getCurrentYear(){
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy");
			return df.format(c.getTime());
		}
		
		/**
		 * Two-digit current month such as "03"; since the comparison is by string, an unpadded "3"
		 * never equals it.
		 */
		private String getCurrentMonth(){
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("MM");
			return df.format(c.getTime());
		}
	   
	   @Override
	   public void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   setContentView(R.layout.pull_to_refresh_with_footer);
		   
		   previous_btn = (Button)findViewById(R.id.previous_btn_1);
		   next_btn = (Button)findViewById(R.id.next_btn_1);
		   txtView  = (TextView)findViewById(R.id.textView_1);
		   txtNView = (TextView)findViewById(R.id.textView_2);
		   
		   context = this;
		   dbAdpater = new reportDBAdapter(context);
	        
		   //getData from previous Activity
		   
		   Bundle bundle = this.getIntent().getExtras();
		   // Year, month and staff come from the launching screen or from this screen's own
		   // previous and next buttons.
		   if (bundle != null){
			     sYear = bundle.getString("selYear");
			     sMonth = bundle.getString("selMonth");
			   if (bundle.getString("staffID")!=null){
	          	   staffID = bundle.getString("staffID");
			   }
			   if (bundle.getString("staffNAME")!=null){
	          	   staffNAME = bundle.getString("staffNAME");
			   }
			   flag_click = bundle.getBoolean("flag_click");
		   }

		   // Without a year and month in the extras, the current year and zero-padded month are
		   // used.
		   if ( sYear!=null && sMonth!=null ){
		       formattedYear =sYear;
		       formattedMonth=sMonth;
		   }else{
		       Calendar c = Calendar.getInstance();
		       SimpleDateFormat df  = new SimpleDateFormat("yyyy");
		       SimpleDateFormat df2 = new SimpleDateFormat("MM");
		       SimpleDateFormat df3 = new SimpleDateFormat("dd");
		       formattedYear = df.format(c.getTime());
		       formattedMonth = df2.format(c.getTime());
			   str_date = df3.format(c.getTime());
		   }          
	       str_year=formattedYear;
	       str_month=formattedMonth;
	       txtView.setText(formattedYear+"/"+formattedMonth);
	       txtNView.setText(staffNAME);
		   
	       // Parses the month for the loading title; for example "03" becomes 3, which selects
	       // MONTHS[2], "March".
	       int iMonth = Integer.valueOf(str_month);
		   
		   // Must run before any fetch: showReportData needs the URL and credentials, and the
		   // title needs language.
		   get_user_data();
		   boolean connectionFlag = isNetworkOnline();
		   if (connectionFlag){
			   dbAdpater.open();
			   Cursor cursor = dbAdpater.find_RTPD_BY_ID(staffID, str_year, str_month);
				
			   // Cached rows are shown only when opened from outside this screen; a button-driven
			   // open always goes to the network.
			   if (cursor.getCount() >0 && !flag_click){
				   sDays = new String[cursor.getCount()];
				   sTimes = new String[cursor.getCount()];
				   if(mList!=null){mList =null;}
				   mList = new ArrayList<HashMap<String, String>>();
				   
				   int i =0;
				   // Copies the cached rows into the arrays in cursor order, so list position and
				   // array index line up.
				   while (cursor.moveToNext()) {
					   sDays[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.days));
					   sTimes[i]= cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.times));
					   i++;
				   }
				   cursor.close();
					   
				   for (i = 0; i < sDays.length; i++) {
					   HashMap<String, String> item = new HashMap<String, String>();                    
					   // The keys "month" and "count" are bound to textView1 and textView2 by
					   // every SimpleAdapter built here.
					   item.put("month", sDays[i]);
					   item.put("count", sTimes[i]);
					   mList.add(item);
				   }
				   ((PullToRefreshListView) getListView()).setOnRefreshListener(new OnRefreshListener() {
						@Override
						public void onRefresh() {
							if (!flag_reload ){
								new GetDataTask().execute();
							}
						}
				   });
				   this.adapter = new SimpleAdapter(this, mList, R.layout.item_listview,
					    			   new String[] { "month","count"},
					   				   new int[] { R.id.textView1, R.id.textView2 });
				   
				   flag_getData=true;
				   // handler builds the visible adapter itself; this message makes it show mList
				   // and attach the click listener.
				   handler.sendEmptyMessage(0);
			   }else{
				   if (language.equals("2")){
					   createCancelProgressDialog("",getResources().getString(R.string.now_get_data)+" "+MONTHS[iMonth-1]+" "+getResources().getString(R.string.get_data_month),getResources().getString(R.string.cancel));
				   }else{
					   createCancelProgressDialog("",getResources().getString(R.string.now_get_data)+" "+String.valueOf(iMonth)+" "+getResources().getString(R.string.get_data_month),getResources().getString(R.string.cancel));
				   }
				   // The SOAP call blocks, so it runs off the UI thread; handler then carries the
				   // results back to the UI thread.
				   new Thread(new Runnable() {				
						@Override
						public void run() {
							Looper.prepare();
							// Set before the call so a pull during the fetch does not start a
							// second GetDataTask.
							flag_reload = true;
					        showReportData();
					        handler.sendEmptyMessage(0);
					        Looper.myLooper().quitSafely();
					        Looper.loop();
					        flag_reload = false;
						}
				   }).start();
				   
				   ((PullToRefreshListView) getListView()).setOnRefreshListener(new OnRefreshListener() {
						@Override
						public void onRefresh() {
							if (!flag_reload){
								new GetDataTask().execute();
							}
						}
				   });
				   this.adapter = new SimpleAdapter(this, mList, R.layout.item_listview,
	    			   new String[] { "month","count"},
	   				   new int[] { R.id.textView1, R.id.textView2 });
			   }
			   dbAdpater.close();
		   }else{
			   String nowMessage = this.getResources().getString(R.string.error_no_internet);
			   Toast toast = Toast.makeText(this, nowMessage, Toast.LENGTH_SHORT);
   			   toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
               toast.show();
              
               // Offline, only cached rows can be shown. With no cached row the list stays unset
               // and only the toast appears.
               dbAdpater.open();
               Cursor cursor = dbAdpater.find_RTPD_BY_ID(staffID, str_year, str_month);
				  
				if (cursor.getCount() >0){
				   sDays = new String[cursor.getCount()];
				   sTimes = new String[cursor.getCount()];
				   if(mList!=null){mList =null;}
				   mList = new ArrayList<HashMap<String, String>>();
				   
				   int i =0;
				   while (cursor.moveToNext()) {
					   sDays[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.days));
					   sTimes[i]= cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.times));
					   i++;
				   }
				   cursor.close();
					   
				   for (i = 0; i < sDays.length; i++) {
					   HashMap<String, String> item = new HashMap<String, String>();                    
					   item.put("month", sDays[i]);
					   item.put("count", sTimes[i]);
					   mList.add(item);
				   }
				   // offline: pull-to-refresh does nothing
				   ((PullToRefreshListView) getListView()).setOnRefreshListener(new OnRefreshListener() {
						@Override
						public void onRefresh() {
						}
				   });
				   this.adapter = new SimpleAdapter(this, mList, R.layout.item_listview,
					    			   new String[] { "month","count"},
					   				   new int[] { R.id.textView1, R.id.textView2 });
				   
				   flag_getData=true;
				   handler.sendEmptyMessage(0);
				}
			   dbAdpater.close();
		   }
		   
		   // Opens the previous month as a new instance of this screen and finishes the current
		   // one.
		   previous_btn.setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick(View v) {
		    	   int pre_month = Integer.valueOf(str_month);
		    	   pre_month=pre_month-1;
					// Wraps January to December of the prior year; for example "2024" and "01"
					// give selYear "2023" and selMonth "12". Otherwise the month is simply reduced
					// by one.
					if (formattedMonth.equals("1")||formattedMonth.equals("01"))
					{
						pre_month=12;
						formattedYear  = String.valueOf(Integer.valueOf(formattedYear)-1);
						str_year = formattedYear;
					}
					Intent intent = new Intent();
					intent.setClass(reportTimePerDayStaff.this, reportTimePerDayStaff.class);
					Bundle bundle = new Bundle();
					bundle.putString("selYear", str_year);
					bundle.putString("selMonth", String.valueOf(pre_month));
					bundle.putString("staffID", staffID);
					bundle.putString("staffNAME", staffNAME);
					// Marks the new instance as button-driven so it fetches from the service
					// instead of the cache.
					bundle.putBoolean("flag_click", true);
					Calendar _c  = Calendar.getInstance();
	                SimpleDateFormat _df2 = new SimpleDateFormat("MM");
	                String nowMonth = _df2.format(_c.getTime());
	                
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
		       }
		   });
		   next_btn.setOnClickListener(new View.OnClickListener() {
		       @Override
		       public void onClick(View v) {
			    	   int next_month = Integer.valueOf(str_month);
			    	   next_month=next_month+1;
					// Wraps past December; for example 2024 and month 12 give 13, which becomes
					// month 1 of 2025.
					if (next_month>12)
					{
						next_month=1;
						formattedYear  = String.valueOf(Integer.valueOf(formattedYear)+1);
						str_year = formattedYear;
					}
					//下個月
					Intent intent = new Intent();
					intent.setClass(reportTimePerDayStaff.this, reportTimePerDayStaff.class);
					Bundle bundle = new Bundle();
					bundle.putString("selYear", str_year);
					bundle.putString("selMonth", String.valueOf(next_month));
					bundle.putString("staffID", staffID);
					bundle.putString("staffNAME", staffNAME);
					bundle.putBoolean("flag_click", true);
					Calendar _c  = Calendar.getInstance();
	                SimpleDateFormat _df2 = new SimpleDateFormat("MM");
	                String nowMonth = _df2.format(_c.getTime());
					
					// Adds a highlight extra when the month being opened equals the current
					// calendar month number.
					if (Integer.valueOf(nowMonth).equals(next_month)){
						bundle.putBoolean("highlight", true);
					}
					
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
		       }
		   });

	   }
	   
		/**
		 * Reads server settings and the display language from two preference files.
		 */
		private void get_user_data(){
			SharedPreferences spSetting =getSharedPreferences("setxml", MODE_PRIVATE);
	        // Missing keys default to "", which makes showReportData skip the request.
	        url     = spSetting.getString("row1","");
	        urlPort = spSetting.getString("row2","");
	        userId  = spSetting.getString("row3","");
	        userPass= spSetting.getString("row4","");
	        Locale locale = getResources().getConfiguration().locale;
	        final String country = locale.getCountry();
            // Default code by locale country: TW gives "0", CN gives "1", and any other country
            // gives "2".
            String _defaultlan= "";
            if (country.equals("TW")){_defaultlan = "0";}else
            if (country.equals("CN")){_defaultlan = "1";}else{_defaultlan = "2";}
		   SharedPreferences mySettings = getSharedPreferences("iTimex_set",MODE_PRIVATE);
	       if (mySettings!=null){
	    	   // A stored language choice is remapped to the service codes; when none is stored,
	    	   // the locale default is used as is.
	    	   if (mySettings.getString("language", null)!=null){
	    		   String _lan = mySettings.getString("language",_defaultlan);
	    		   if (_lan.equals("0")){language = "2";}else   //Default english
	    		   if (_lan.equals("1")){language = "1";}else	//zh-CN
	    		   if (_lan.equals("2")){language = "0";}		//zh-TW
	    	   }else{
	        	language = _defaultlan;
	    	   }
	    	   
	       }
		}
	   
	   
	   
	   /**
	    * Calls the web service for this staff member and month, parses the result into sDays,
	    * sTimes and mList, and caches the rows when the month is the current one. Errors are
	    * reported through errormsg and flag_error.
	    */
	   private void showReportData(){
		   // With any setting empty, nothing runs and neither flag changes, so handler shows no
		   // list and no error.
		   if (url.length()>0 && urlPort.length()>0 && userId.length()>0 && userPass.length()>0 ){
				boolean isCurrentYearMonth = false;
				if (str_year.equals(getCurrentYear()) && str_month.equals(getCurrentMonth())){
					isCurrentYearMonth = true;
				}
		   
		    	URL = (url.startsWith("https://") ? "" : "http://")+url.replace("http://", "")+":"+urlPort+"/"+wsName;
		    	str_id = userId;
		    	str_pwd = userPass;
			    MemberGetTime_SOAP_ACTION = URL + "/" + METHOD_GETTIMESPERDAYSBYSTAFF;
			    SoapObject request = new SoapObject(NAMESPACE, METHOD_GETTIMESPERDAYSBYSTAFF);
			    request.addProperty("userID", str_id);
			   	request.addProperty("password", str_pwd);
			    request.addProperty("searchYear", str_year);
			    request.addProperty("searchMonth", str_month);
			    request.addProperty("langVersion", language);
			    request.addProperty("staffID", staffID);
			    
			    // SOAP 1.1 envelope with ksoap2's dotNet flag, the form ASMX services expect.
			    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			    envelope.dotNet = true;
			    envelope.setOutputSoapObject(request);
			
			    HttpTransportSE httpTransport = new HttpTransportSE(URL,Timeout);
			    try{
			    	httpTransport.call(METHOD_GETTIMESPERDAYSBYSTAFF, envelope);
			    	if (envelope.getResponse() != null) {
			    		SoapObject soapObject = (SoapObject) envelope.getResponse();
			    		// The response's second property is the diffgram, and its first child is
			    		// the data set whose properties are the table rows.
			    		SoapObject diffgram = (SoapObject) soapObject.getProperty(1);
			    		SoapObject dataSet = (SoapObject) diffgram.getProperty(0);
			    		
			    		// Sized by the row count; a row missing days or times leaves later slots
			    		// null.
			    		sDays = new String[dataSet.getPropertyCount()];
						sTimes = new String[dataSet.getPropertyCount()];
				        // The data set's text form is split into one chunk per table row.
				        String[] listReturn = dataSet.toString().split("Table=anyType");
				        
						if(mList!=null){
							mList =null;
						}
						mList = new ArrayList<HashMap<String, String>>();
					
						int i =0;   
				        int x = 0;
				        // a connection of its own: the screen closes its adapter while this thread runs
				        reportDBAdapter dbAdpater = new reportDBAdapter(context).open();
				        // For the current month, old cached rows are deleted before the fresh rows
				        // are inserted; other months are never written to the cache.
				        if (isCurrentYearMonth)
				        dbAdpater.delete_RTPD();
				        for (String lReturn: listReturn) {
					         // Example: the chunk "{days=3; times=2; }" splits into "{days=3", "
					         // times=2" and " }".
					         String[] list2 = lReturn.split(";");
					         for (String lRR: list2) {
						          // The key must sit after at least one character (the "{" or a
						          // space), because an index of 0 is rejected.
						          if (lRR.indexOf("days") >0 || lRR.indexOf("times") >0){
						        	  if (lRR.substring(0, lRR.indexOf("=")).replace("{", "").replace(" ", "").equals("days")){
						        		  // Skips the six characters of "{days=" or " days=", so
						        		  // "{days=3" yields "3".
						        		  sDays[i] = lRR.substring(6, lRR.length());
						        		  x++;
						        	  }
						        	  if (lRR.substring(0, lRR.indexOf("=")).replace("{", "").replace(" ", "").equals("times")){
						        		  // Skips the seven characters of "{times=" or " times=",
						        		  // so " times=2" yields "2".
						        		  sTimes[i] = lRR.substring(7, lRR.length());
						        		  x++;
						        	  }
						        	  // a row is complete once both days and times were read
						        	  if (x==2){
						        		  if (isCurrentYearMonth)
						        		  dbAdpater.insert_RTPD(staffID,str_year,str_month,
							        			  sDays[i],sTimes[i]);
						        		  i++; x=0;
						        	  }
						          }else{
						        	  if (lRR.indexOf("ErrorMsg")>0){
						        		  // Takes the text after "{ErrorMsg=" (ten characters).
						        		  // The break leaves only the token loop, so later chunks
						        		  // are still scanned.
						        		  errormsg = lRR.substring(lRR.indexOf("{ErrorMsg=")+10, lRR.length());
						        		  flag_error = true;
						        		  break;
						        	  }
						          }
					         }//lRR
				        }//lReturn
				        
						// When the service reported an error, mList stays empty and flag_getData
						// stays false, so handler shows the error.
						if (!flag_error){
							//creat dataSource
							for (i = 0; i < sDays.length; i++) {
                                HashMap<String, String> item = new HashMap<String, String>();                    
                                item.put("month", sDays[i]);
                                item.put("count", sTimes[i]);
                                mList.add(item);
	                        }    
							flag_getData=true;
						}
					dbAdpater.close();
			    	}//getResponse
			    }
			    catch (IOException e) {
			    		e.printStackTrace();
			    		// A transport failure is turned into the localized no-server message shown
			    		// by handler.
			    		errormsg = getResources().getString(R.string.error_no_server_connect);
			    		flag_error = true;
			    }catch (XmlPullParserException e) {
			    	 e.printStackTrace();
			    }
		   }
	   }
	   
	   /**
	    * Created on the thread that builds the activity, so handleMessage runs there. The
	    * background fetches post here and never touch views directly.
	    */
	   private Handler handler = new Handler(){
		    @Override
		    public void handleMessage(Message msg) {
		    	if (flag_getData){
		    		adapter = new SimpleAdapter(reportTimePerDayStaff.this, mList, R.layout.item_listview,
	    			    			   new String[] { "month","count"},
	    					           new int[] { R.id.textView1, R.id.textView2 });
		    		 setListAdapter(adapter);
		    		 flag_reload = false;
		    		 reportTimePerDayStaff.this.getListView().setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							
							try {
								// Row position p reads sTimes[p-1]; a count of zero or less only
								// shows a toast.
								if (Integer.valueOf(sTimes[position-1].toString()) <=0){
									String nowMsg = getResources().getString(R.string.no_checkin_data);
				                    Toast toast = Toast.makeText(reportTimePerDayStaff.this, nowMsg, Toast.LENGTH_SHORT);
				            		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				            		toast.show();
				            		
								}else{
									// The row position is passed on as selDate and the parsed
									// count as totals.
									int iDays = position;
							        int iTotals = Integer.valueOf(sTimes[position-1].toString());
						            Intent intent = new Intent();
					        		intent.setClass(reportTimePerDayStaff.this, reportDailyCheckin.class);
					        		Bundle bundle = new Bundle();
					        		
					        		// Year and month are parsed from the shown strings, so "03"
					        		// becomes the integer 3.
					        		yValue = Integer.valueOf(str_year);
			        			    mValue = Integer.valueOf(str_month);
			        			    bundle.putInt("selYear", yValue);
			    		            bundle.putInt("selMonth", mValue);
			    		            bundle.putString("staffID", staffID);
			    		            bundle.putString("staffNAME", staffNAME);
			    		            bundle.putInt("selDate", iDays);
			    		            bundle.putInt("totals", iTotals);
			    		            intent.putExtras(bundle);
			    		            startActivity(intent);
								}
							}
							catch (Exception e) {
		        				e.printStackTrace();
							}
						}
				   	  });
		    	}else{
		    		if(flag_error){
		    		 Toast toast = Toast.makeText(reportTimePerDayStaff.this, errormsg, Toast.LENGTH_LONG);
	   				 toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
	                 toast.show();
	                 // On a service or connection error the screen closes after showing the
	                 // message.
	                 finish();
		    		}
		    	}
		    	
		    	// Runs after every message, whether the list was shown or an error was reported.
		    	if (progressDialog!=null && progressDialog.isShowing()){
		    		progressDialog.dismiss();
		    	}
		    	
		    }
       };
       
       
	   /**
	    * Returns true when the mobile or the Wi-Fi network is CONNECTED, checking mobile first;
	    * any exception gives false.
	    */
	   public boolean isNetworkOnline() {
		   boolean status=false;
		   try{
			   ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			   NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			   if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
				   status= true;
			   }else {
				   netInfo= cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				   if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
				   return true;
			   else
				   return false;
			   	}
		   }catch(Exception e){
			   e.printStackTrace();
		   }
		   return status;
	   }
	   
	   
	   /**
	    * Pull-to-refresh task: it shows the wait dialog, starts the fetch thread, and then ends
	    * the refresh animation.
	    */
	   private class GetDataTask extends AsyncTask<Void, Void, Void> {

	        @Override
	        protected void onPreExecute() {
	        	
	        	createCancelProgressDialog("",getResources().getString(R.string.reports_wait),getResources().getString(R.string.cancel));
	        }

	        @Override
	        protected Void doInBackground(Void... params) {
	        	
	        	// doInBackground returns right after starting this thread; the list is filled
	        	// later, when the thread posts to handler.
	        	new Thread(new Runnable() {
					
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
				}).start();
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
