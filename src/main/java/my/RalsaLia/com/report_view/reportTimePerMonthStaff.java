/*
 * Shows one staff member's monthly duty report as a pull-to-refresh list. Each row holds a duty
 * name or leave and the in and out times in two forms, read from a local SQLite cache through
 * reportDBAdapter or from a SOAP web service. onCreate reads the staff and year/month from the
 * intent, defaulting to the current month, loads the connection settings and language, then fills
 * mList from cached rows or starts a worker thread that runs get_months_data. Both paths end by
 * sending an empty message to handler, which binds mList to the list on the UI thread and
 * dismisses the progress dialog. The previous and next buttons relaunch this activity for the
 * adjacent month and finish the current one.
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
import java.util.HashMap;
import java.util.Locale;

import my.RalsaLia.com.R;
import my.RalsaLia.com.adapter.reportDBAdapter;
import my.RalsaLia.com.widget.PullToRefreshListView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance shows one month for one staff member; moving to another month always starts a new
 * instance rather than reloading this one.
 */
public class reportTimePerMonthStaff extends ListActivity {
	
	private static final String NAMESPACE = "http://www.itimex.com/";	
    /**
     * Used both as the SOAP request name and as the action passed to HttpTransportSE.call.
     */
    private static final String METHOD_REPORTPERMOTHSMULTI = "GetReportPerMonthsMulti";  
    
    /**
     * Indexed by month number minus one, so a selected month of "11" gives index 10, "November".
     */
    public static final String[] MONTHS = new String[]{
        "January", "February", "March", "April", "May", "June", "July", 
        "August", "September", "October", "November", "December"};
	
	/**
	 * Rebuilt from url, urlPort and wsName at the start of every get_months_data call; it is
	 * static, so all instances share the last value.
	 */
	private static String URL = "";  
	private static String wsName = "WebService/Service.asmx";
    private static String SOAP_ACTION = "";
    
    private String url;
	private String urlPort;
	private String userId;
	private String userPass;
	/**
	 * Sent to the service as langVersion; it stays "0" only if get_user_data finds a saved
	 * language value outside "0" to "2".
	 */
	private String language = "0";
	/**
	 * Milliseconds, passed to HttpTransportSE as the connection timeout.
	 */
	private int Timeout = 30000;
    private ProgressDialog progressDialog;   
    
    //report rows: web service / sqlite -> list
    private static String[] list_dutyNameAndLeave = null;
    /**
     * The five arrays are parallel: index i of each forms report row i. They are sized from the
     * cursor row count or the SOAP property count, and are static, so every instance and the
     * worker threads write the same arrays.
     */
    private static String[] list_dutyTimeIn = null;
    private static String[] list_dutyTimeInA = null;
    private static String[] list_dutyTimeOut = null;
    private static String[] list_dutyTimeOutA = null;
    
    private String staffID;
    private String staffNAME;
    
    /**
     * Replaced with a new list on each load instead of being cleared; handler binds whichever list
     * the field holds when the message arrives.
     */
    ArrayList<HashMap<String, String>> mList= new ArrayList<HashMap<String, String>>();
    
    private SimpleAdapter adapter;
    
    /**
     * Set to true once mList holds a full load, and never set back to false in this class; handler
     * only rebuilds the adapter while it is true.
     */
    private boolean flag_getData = false;
    private boolean flag_error = false;
    
    private Context context;
    private reportDBAdapter dbAdpater;
    
    private TextView txtView;//year/month
    private TextView txtNView;//staff name
    
    //第一次進入年月
    private String sYear;
    private String sMonth;
    
    private Button previous_btn;
    private Button next_btn;
    
    /**
     * Start equal to sYear/sMonth; the previous and next handlers change formattedYear when the
     * month wraps, just before the activity is relaunched.
     */
    private String formattedYear = null;
	private String formattedMonth = null; 
	
	/**
	 * flag_click is true only when the activity was launched by the previous or next button, which
	 * forces a network fetch even when cached rows exist. flag_reload is true while a worker
	 * thread is fetching, so a pull-to-refresh started during a fetch is ignored.
	 */
	private Boolean flag_click = false;
	private Boolean flag_reload = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pull_to_refresh_with_footer);
        
        previous_btn = (Button)findViewById(R.id.previous_btn_1);
        next_btn = (Button)findViewById(R.id.next_btn_1);
        
        txtView = (TextView) findViewById(R.id.textView_1);
        txtNView = (TextView) findViewById(R.id.textView_2);   
        
        context = this;
        dbAdpater = new reportDBAdapter(context);
        
        // Each string extra overrides its field only when present, so a missing selYear or
        // selMonth leaves that field null for the default check below.
        Bundle bundle_id = this.getIntent().getExtras();
        if (bundle_id.getString("staffID") != null)
		{
        	staffID = bundle_id.getString("staffID");
		}
        if (bundle_id.getString("staffNAME") != null)
		{
        	staffNAME = bundle_id.getString("staffNAME");        	
		}
        if (bundle_id.getString("selYear") != null)
		{
        	sYear = bundle_id.getString("selYear");
		}
        if (bundle_id.getString("selMonth") != null)
		{
        	sMonth = bundle_id.getString("selMonth");
		}       
        // getBoolean yields false when the extra is absent, so launches from other screens may use
        // the cache.
        flag_click = bundle_id.getBoolean("flag_click");
        Calendar c = Calendar.getInstance();
        SimpleDateFormat curYearFormatter = new SimpleDateFormat("yyyy");
		SimpleDateFormat curMonthFormatter = new SimpleDateFormat("MM");
		// The current month is used only when neither value was passed. The "MM" pattern
		// zero-pads, for example to "03", the same form the buttons produce with %02d, so cache
		// keys and the current-month check compare equal.
		if (sYear == null && sMonth == null)
		{
			sYear = curYearFormatter.format(c.getTime());
        	sMonth = curMonthFormatter.format(c.getTime());
		}
        
        formattedYear = sYear;
        formattedMonth = sMonth;
        
        txtView.setText(formattedYear + "/" + formattedMonth);
        txtNView.setText(staffNAME);
        
        // Must run before any fetch and before the language test below, since both read url, the
        // credentials and language.
        this.get_user_data();
        if (isNetworkOnline())
        {
	        //有網路
        	dbAdpater.open();
        	Cursor cRTPM = dbAdpater.find_RTPM_BY_ID(staffID, sYear, sMonth);
	        // Cached rows are shown only when some exist and the screen was not opened by a
	        // button; otherwise the month is fetched from the service.
	        if (cRTPM.getCount() > 0 && !flag_click)
	        {
	        	//有資料-只要顯示
	        	list_dutyNameAndLeave = new String[cRTPM.getCount()];
	        	list_dutyTimeIn = new String[cRTPM.getCount()];
	        	list_dutyTimeInA = new String[cRTPM.getCount()];
	        	list_dutyTimeOut = new String[cRTPM.getCount()];
	        	list_dutyTimeOutA = new String[cRTPM.getCount()];
	        	if (mList!=null)
		        	mList=null;
		        mList=new ArrayList<HashMap<String, String>>(); 	        
		        // seter walks the arrays in cursor order; arrays and cursor have the same count,
		        // so it never runs past the end.
		        int seter = 0;
		        while (cRTPM.moveToNext()) {
		        	list_dutyNameAndLeave[seter] = cRTPM.getString(cRTPM.getColumnIndexOrThrow(reportDBAdapter.dutyNameAndLeave));
		        	list_dutyTimeIn[seter] = cRTPM.getString(cRTPM.getColumnIndexOrThrow(reportDBAdapter.dutyTimeIn));
			        list_dutyTimeInA[seter] = cRTPM.getString(cRTPM.getColumnIndexOrThrow(reportDBAdapter.dutyTimeInA));
			        list_dutyTimeOut[seter] = cRTPM.getString(cRTPM.getColumnIndexOrThrow(reportDBAdapter.dutyTimeOut));
			        list_dutyTimeOutA[seter] = cRTPM.getString(cRTPM.getColumnIndexOrThrow(reportDBAdapter.dutyTimeOutA));
			    	seter++;
		        }	
		        cRTPM.close();
		        // The map keys must match the "from" array given to SimpleAdapter, or the row
		        // views stay blank.
		        for (int i=0;i<(list_dutyNameAndLeave.length);i++)
				{
			        HashMap<String, String> map=new HashMap<String, String>();		        		
			        map.put("dutyNameAndLeave", list_dutyNameAndLeave[i]);
					map.put("dutyTimeIn", list_dutyTimeIn[i]);
			        map.put("dutyTimeInA", list_dutyTimeInA[i]);
			        map.put("dutyTimeOut", list_dutyTimeOut[i]);
			        map.put("dutyTimeOutA", list_dutyTimeOutA[i]);
			        mList.add(map);
				}
				flag_getData = true;
				((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
	                public void onRefresh() {
	                	// Skipped while flag_reload is set, so only one fetch writes the shared
	                	// arrays at a time.
	                	if (!flag_reload)
	                		// Do work to refresh the list here.                	
	                		new GetDataTask().execute();
	                }
	            });
				adapter = new SimpleAdapter(this, mList, R.layout.reports_month, 
												new String[] {"dutyNameAndLeave", "dutyTimeIn", "dutyTimeInA", "dutyTimeOut", "dutyTimeOutA"}, 
												new int[]{R.id.textView1,R.id.txt_duty_on,R.id.txt_rp_on,R.id.txt_duty_off,R.id.txt_rp_off});
	        	flag_getData = true;
	        	// Sent from the UI thread, so the message is handled after onCreate returns;
	        	// handler then binds mList and installs the item listener.
	        	handler.sendEmptyMessage(0);
	        }
	        else
	        {
	        	//無資料-從網路取得
	        	if (language.equals("2"))
	        	{
	        		// With language "2" the month is shown by name, so sMonth "04" reads "April";
	        		// any other language shows the month digits as they are.
	        		createCancelProgressDialog("",
	        				getResources().getString(R.string.now_get_data) + " " + MONTHS[Integer.valueOf(sMonth) - 1] + " "
	        				+ getResources().getString(R.string.get_data_month),
	        				getResources().getString(R.string.cancel));
	        	}
	        	else
	        	{
	        		createCancelProgressDialog("",
	        				getResources().getString(R.string.now_get_data) + " " + sMonth + " "
	        				+ getResources().getString(R.string.get_data_month),
	        				getResources().getString(R.string.cancel));
	        	}
	        	// The blocking SOAP call runs on a plain thread. handler was created on the UI
	        	// thread, so its message is processed there whatever thread sends it.
	        	new Thread(new Runnable() {
	        		public void run() {
	        			Looper.prepare();
	        			flag_reload = true;
	        			get_months_data();
	        			// Sent whether or not the fetch succeeded, so the progress dialog is
	        			// dismissed even after an error; the list is rebound only if flag_getData
	        			// is true.
	        			handler.sendEmptyMessage(0);
	        			Looper.myLooper().quitSafely();
	        			Looper.loop();
	        			flag_reload = false;
	        		}
	        	}).start();
	        	((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
	                public void onRefresh() {
	                	if (!flag_reload)
	                		new GetDataTask().execute();
	                }
	            });
	        	adapter = new SimpleAdapter(this, mList, R.layout.reports_month, 
												new String[] {"dutyNameAndLeave", "dutyTimeIn", "dutyTimeInA", "dutyTimeOut", "dutyTimeOutA"}, 
												new int[]{R.id.textView1,R.id.txt_duty_on,R.id.txt_rp_on,R.id.txt_duty_off,R.id.txt_rp_off});
	        }
	        dbAdpater.close();            
        }
        else
        {
        	//無網路
        	Toast toast = Toast.makeText(this,getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
		    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
		    toast.show();
		    dbAdpater.open();
		    Cursor cRTPM = dbAdpater.find_RTPM_BY_ID(staffID, sYear, sMonth);
	        // Offline with no cached rows, no adapter is set and no message is sent, so the list
	        // stays empty and only the toast is shown.
	        if (cRTPM.getCount() > 0)
	        {      	        	
	        	list_dutyNameAndLeave = new String[cRTPM.getCount()];
	        	list_dutyTimeIn = new String[cRTPM.getCount()];
	        	list_dutyTimeInA = new String[cRTPM.getCount()];
	        	list_dutyTimeOut = new String[cRTPM.getCount()];
	        	list_dutyTimeOutA = new String[cRTPM.getCount()];
	        	if (mList!=null)
		        	mList=null;
		        mList=new ArrayList<HashMap<String, String>>(); 	        
		        int seter = 0;
		        while (cRTPM.moveToNext()) {
		        	list_dutyNameAndLeave[seter] = cRTPM.getString(cRTPM.getColumnIndexOrThrow(reportDBAdapter.dutyNameAndLeave));
		        	list_dutyTimeIn[seter] = cRTPM.getString(cRTPM.getColumnIndexOrThrow(reportDBAdapter.dutyTimeIn));
			        list_dutyTimeInA[seter] = cRTPM.getString(cRTPM.getColumnIndexOrThrow(reportDBAdapter.dutyTimeInA));
			        list_dutyTimeOut[seter] = cRTPM.getString(cRTPM.getColumnIndexOrThrow(reportDBAdapter.dutyTimeOut));
			        list_dutyTimeOutA[seter] = cRTPM.getString(cRTPM.getColumnIndexOrThrow(reportDBAdapter.dutyTimeOutA));
			    	seter++;
		        }	
		        cRTPM.close();
		        for (int i=0;i<(list_dutyNameAndLeave.length);i++)
				{
			        HashMap<String, String> map=new HashMap<String, String>();		        		
			        map.put("dutyNameAndLeave", list_dutyNameAndLeave[i]);
					map.put("dutyTimeIn", list_dutyTimeIn[i]);
			        map.put("dutyTimeInA", list_dutyTimeInA[i]);
			        map.put("dutyTimeOut", list_dutyTimeOut[i]);
			        map.put("dutyTimeOutA", list_dutyTimeOutA[i]);
				    mList.add(map);
				}
				flag_getData = true;
				// Set a listener to be invoked when the list should be refreshed.
		        ((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
		            public void onRefresh() {
		                // no refresh without a connection
		            }
		        });
				adapter = new SimpleAdapter(this, mList, R.layout.reports_month, 
												new String[] {"dutyNameAndLeave", "dutyTimeIn", "dutyTimeInA", "dutyTimeOut", "dutyTimeOutA"}, 
												new int[]{R.id.textView1,R.id.txt_duty_on,R.id.txt_rp_on,R.id.txt_duty_off,R.id.txt_rp_off});
	        	flag_getData = true;
	        	handler.sendEmptyMessage(0);
	        }
	        dbAdpater.close();
        }
        
        previous_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int pre_month;
				// A month of "1" or "01" would give 0, so it wraps to 12 and the year drops by
				// one: 2021/01 becomes 2020/12. Other months simply decrease: "07" becomes 6.
				pre_month = Integer.valueOf(formattedMonth) - 1;
				
				if (formattedMonth.equals("1") || formattedMonth.equals("01"))
				{
					pre_month = 12;
					formattedYear = String.valueOf(Integer.valueOf(formattedYear) - 1);
				}
				Intent it = new Intent();
	            it.setClass(reportTimePerMonthStaff.this, reportTimePerMonthStaff.class);	            
	            Bundle bundle = new Bundle();            
	            bundle.putString("selYear", formattedYear);
	            // %02d pads to two digits, so 6 is passed as "06", matching the "MM" form of the
	            // current-month default.
	            bundle.putString("selMonth", String.format("%02d", pre_month));
	            bundle.putString("staffID", staffID);
	    		bundle.putString("staffNAME", staffNAME);
	    		bundle.putBoolean("flag_click", true);
	    		
	    		Calendar cal = Calendar.getInstance();
	    		SimpleDateFormat mformat = new SimpleDateFormat("MM");
	    		String currentMonth =  mformat.format(cal.getTime());	    		
	    		
	            it.putExtras(bundle);	           
	            startActivity(it);	            
	            // Finishing here keeps a single report screen on the back stack while the user
	            // pages through months.
	            reportTimePerMonthStaff.this.finish();
			}
		});      
      
        next_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int next_month;
				// Month 13 wraps to 1 and the year rises by one: 2020/12 becomes 2021/01.
				next_month = Integer.valueOf(formattedMonth) + 1;
				
				if (next_month > 12)
				{
					next_month = 1;
					formattedYear = String.valueOf(Integer.valueOf(formattedYear) + 1);
				}
				Intent it = new Intent();
	            it.setClass(reportTimePerMonthStaff.this, reportTimePerMonthStaff.class);	            
	            Bundle bundle = new Bundle();            
	            bundle.putString("selYear", formattedYear);
	            bundle.putString("selMonth", String.format("%02d", next_month));
	            bundle.putString("staffID", staffID);
	    		bundle.putString("staffNAME", staffNAME);
	    		bundle.putBoolean("flag_click", true);
	    		
	    		Calendar cal = Calendar.getInstance();
	    		SimpleDateFormat mformat = new SimpleDateFormat("MM");
	    		String currentMonth =  mformat.format(cal.getTime());
	    		
	    		// Only the month number is compared, not the year. If the current month is "03"
	    		// and next_month is 3, the extra is set for any year.
	    		if(Integer.valueOf(currentMonth).equals(next_month))
	    			bundle.putBoolean("highlight", true);
	    		
	            it.putExtras(bundle);	           
	            startActivity(it);	            
	            reportTimePerMonthStaff.this.finish();
			}
		});
        
    }
	
	//處理執行緒完成
	private Handler handler = new Handler() {
        // Runs on the UI thread, where the activity created this Handler, so setting the adapter
        // and dismissing the dialog here is done on the correct thread.
        @Override
        public void handleMessage(Message msg) {
	    	if (flag_getData==true)
	    	{
	    		adapter = new SimpleAdapter(
	    				reportTimePerMonthStaff.this, 
	    				mList, 
	    				R.layout.reports_month, 
						new String[] {"dutyNameAndLeave", "dutyTimeIn", "dutyTimeInA", "dutyTimeOut", "dutyTimeOutA"}, 
						new int[]{R.id.textView1,R.id.txt_duty_on,R.id.txt_rp_on,R.id.txt_duty_off,R.id.txt_rp_off});
		    	// Clearing flag_reload here re-enables pull-to-refresh as soon as the new data is
		    	// on screen.
		    	reportTimePerMonthStaff.this.setListAdapter(adapter);
		    	flag_reload = false;
		    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				   @Override
				   public void onItemClick(AdapterView<?> parent, View view,
				     int position, long id) {
					   // Item clicks only log the position; no detail screen is opened.
					   Log.i("click item", String.valueOf(position));
				   }
				  });
	    	}
	    	// Called after both the initial load and a refresh, so it dismisses whichever dialog
	    	// createCancelProgressDialog last created.
	    	if (progressDialog!=null)
	    	{
		    	if (progressDialog.isShowing())
					progressDialog.dismiss();
	    	}
        }
	};
    
	//進度視窗
    private void createCancelProgressDialog(String title, String content, String cancel)
    {
        if(progressDialog != null)
        	progressDialog = null;
        // Shown at once; it is only dismissed by handler, so every caller must lead to a handler
        // message.
        progressDialog= new ProgressDialog(reportTimePerMonthStaff.this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(content);
        progressDialog.show();          
    }
    
    // get current year
	private String getCurrentYear() {
  		// Four-digit year string, compared with sYear as text in get_months_data.
  		Calendar cal = Calendar.getInstance();
  		SimpleDateFormat mformat = new SimpleDateFormat("yyyy");
  		return mformat.format(cal.getTime());
  	}
	
	// get current month
	private String getCurrentMonth() {
  		Calendar cal = Calendar.getInstance();
  		SimpleDateFormat mformat = new SimpleDateFormat("MM");
  		return mformat.format(cal.getTime());
  	}	    
   	
	//取資料
    private void get_months_data()
    {
    	// only the current month is cached in the database
    	Boolean highlight = false;
    	// Strings are compared exactly, so a selected month of "3" never matches the zero-padded
    	// "03". Only the current month gets highlight and is written to the cache.
    	if(sYear.equals(getCurrentYear()) &&  sMonth.equals(getCurrentMonth()))
    		highlight = true;
    	
    	// A host already starting with https is kept as it is; otherwise any http prefix is
    	// removed and put back, so the prefix is never doubled. The port follows a colon and
    	// wsName follows a slash.
    	URL =  (url.startsWith("https://") ? "" : "http://")+url.replace("http://","")+":"+urlPort+"/"+ wsName;  
		SOAP_ACTION = URL+"/"+METHOD_REPORTPERMOTHSMULTI;
    	SoapObject request = new SoapObject(NAMESPACE, METHOD_REPORTPERMOTHSMULTI); 
        request.addProperty("userID", userId);
        request.addProperty("password", userPass);
        request.addProperty("langVersion", language);
        request.addProperty("staffID", staffID);
        request.addProperty("searchYear", sYear);
        request.addProperty("searchMonth", sMonth);
        // A SOAP 1.1 envelope; the dotNet flag makes ksoap2 encode parameters the way an ASP.NET
        // service expects.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);  
        envelope.dotNet = true;  
        envelope.setOutputSoapObject(request);  
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);  
        try  
        {  
        	androidHttpTransport.debug = true;
        	// Blocks until the response arrives or Timeout passes, which is why every caller runs
        	// this method off the UI thread.
        	androidHttpTransport.call(METHOD_REPORTPERMOTHSMULTI, envelope);  
            if (envelope.getResponse() != null)  
            {  
                // The rows are reached as property 1 of the response, then property 0 of that; the
                // row count of that object sizes the five arrays.
                SoapObject mySoapObj = (SoapObject) envelope.getResponse();
                SoapObject mySoapObj2 = (SoapObject) mySoapObj.getProperty(1);
                SoapObject mySoapObj3 = (SoapObject) mySoapObj2.getProperty(0);
                list_dutyNameAndLeave = new String[mySoapObj3.getPropertyCount()];
                list_dutyTimeIn = new String[mySoapObj3.getPropertyCount()];
                list_dutyTimeInA = new String[mySoapObj3.getPropertyCount()];
                list_dutyTimeOut = new String[mySoapObj3.getPropertyCount()];
                list_dutyTimeOutA = new String[mySoapObj3.getPropertyCount()];
                int r = 0;				
				int m = 0;						        
                // Rows are read from the object's text form. Splitting on "Table=anyType" gives
                // one piece per row, shaped like {key=value; key=value; ...}.
                String[] strs = mySoapObj3.toString().split("Table=anyType");
				if (mList!=null)
					mList=null;
				mList=new ArrayList<HashMap<String, String>>();
				
				// a connection of its own: the screen closes its adapter while this thread runs
				reportDBAdapter dbAdpater = new reportDBAdapter(context).open();
				// For the current month, delete_RTPM runs before the fresh rows are inserted
				// below.
				if(highlight)
					dbAdpater.delete_RTPM();
				//parse response				
                for (String str:strs)
        		{        			
					// Each fragment is a single key=value pair; the first one in a row starts with
					// "{", later ones with a space.
					String[] single_data = str.split(";");
					for (String ss:single_data)
					{
						if (ss.indexOf("dutyNameAndLeave")>0
								|| ss.indexOf("dutyTimeIn")>0 || ss.indexOf("dutyTimeInA")>0
								|| ss.indexOf("dutyTimeOut")>0 || ss.indexOf("dutyTimeOutA")>0)
						{
							// The key is the text before "=", stripped of "{" and spaces and then
							// compared exactly. This keeps "dutyTimeIn" from matching
							// "dutyTimeInA", although the indexOf test above accepts both.
							if (ss.substring(0,ss.indexOf("=")).replace("{","").replace(" ","").equals("dutyNameAndLeave"))
							{
								// 18 is the 16-letter key plus its leading character and the "=".
								// The offsets below follow the same rule: 13 for dutyTimeInA and
								// dutyTimeOut, 12 for dutyTimeIn, 14 for dutyTimeOutA.
								list_dutyNameAndLeave[m] = ss.substring(18,ss.length());
								r++;
							}												
							if (ss.substring(0,ss.indexOf("=")).replace("{","").replace(" ","").equals("dutyTimeInA"))
							{
								// ksoap2 prints an empty element as anyType{}, which becomes an
								// empty string here so the list shows a blank cell.
								if (!ss.substring(13,ss.length()).equals("anyType{}"))
								{
									list_dutyTimeInA[m] = ss.substring(13,ss.length());
								}
								else
								{
									list_dutyTimeInA[m] = "";
								}
								r++;								
							}
							if (ss.substring(0,ss.indexOf("=")).replace("{","").replace(" ","").equals("dutyTimeIn"))
							{
								if (!ss.substring(12,ss.length()).equals("anyType{}"))
								{
									list_dutyTimeIn[m] = ss.substring(12,ss.length());
								}
								else
								{
									list_dutyTimeIn[m] = "";
								}
								r++;
							}
							if (ss.substring(0,ss.indexOf("=")).replace("{","").replace(" ","").equals("dutyTimeOutA"))
							{
								if (!ss.substring(14,ss.length()).equals("anyType{}"))
								{
									list_dutyTimeOutA[m] = ss.substring(14,ss.length());
								}
								else
								{
									list_dutyTimeOutA[m] = "";
								}
								r++;
							}
							if (ss.substring(0,ss.indexOf("=")).replace("{","").replace(" ","").equals("dutyTimeOut"))
							{
								if (!ss.substring(13,ss.length()).equals("anyType{}"))
								{
									list_dutyTimeOut[m] = ss.substring(13,ss.length());
								}
								else
								{
									list_dutyTimeOut[m] = "";
								}
								r++;
							}
							// r counts the fields found for row m. At five the row is complete: it
							// is cached if highlight is true, then m moves to the next row index.
							if (r == 5)
							{
								if(highlight)
								{
									dbAdpater.insert_RTPM(staffID, sYear, sMonth,list_dutyNameAndLeave[m],
											list_dutyTimeIn[m],list_dutyTimeInA[m],
											list_dutyTimeOut[m],list_dutyTimeOutA[m]);
								}
								r = 0;
								m++;
							}
							
						}						
					}
				}
				// Closed before mList is built; only the cache writes above need this connection.
				dbAdpater.close();
                
                // Same array-to-map conversion as in onCreate; flag_getData is set only after it
                // finishes, so handler never binds a half-built list.
                for (int i=0;i<(list_dutyNameAndLeave.length);i++)
				{
			        HashMap<String, String> map=new HashMap<String, String>();		        		
			        map.put("dutyNameAndLeave", list_dutyNameAndLeave[i]);
					map.put("dutyTimeIn", list_dutyTimeIn[i]);
			        map.put("dutyTimeInA", list_dutyTimeInA[i]);
			        map.put("dutyTimeOut", list_dutyTimeOut[i]);
			        map.put("dutyTimeOutA", list_dutyTimeOutA[i]);
				    mList.add(map);
				}
				flag_getData = true;
            }
        }
        catch (IOException e)
        {
        	// Errors are only logged; mList is left as it was, so handler redisplays the previous
        	// rows if any were loaded.
        	e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	if (androidHttpTransport != null) {
                 	androidHttpTransport.reset();
             	}
        }       
    }
    
    private void get_user_data()
	{    	
    	// Rows 1 to 4 of "setxml" hold host, port, user id and password; each defaults to an empty
    	// string.
    	SharedPreferences spSetting = getSharedPreferences("setxml", MODE_PRIVATE);
		url = spSetting.getString("row1", "");
		urlPort = spSetting.getString("row2", "");
		userId = spSetting.getString("row3", "");
		userPass = spSetting.getString("row4", "");
		
		//language
		Locale current = getResources().getConfiguration().locale;
		// The device country gives the default code: TW gives "0", CN gives "1", any other country
		// gives "2".
		String country = current.getCountry();
		
		String phoneLang = "2";//default language
		if (country.equals("TW"))
		{
			//繁體
			phoneLang = "0";
		}
		else if (country.equals("CN"))
		{
			//簡體
			phoneLang = "1";
		}
		else
		{
			//英文
			phoneLang = "2";
		}    	    	
		SharedPreferences mySettings = getSharedPreferences("iTimex_set", Context.MODE_PRIVATE);
        if (mySettings != null) {
        	// A saved language overrides the locale, and its numbering is reversed on the way out:
        	// saved "0" sends "2", "1" stays "1", "2" sends "0". Without a saved value, the locale
        	// code is used unchanged.
        	if (mySettings.getString("language", null) != null)
        	{
        		String temp_lan = mySettings.getString("language", phoneLang);//default language
        		if (temp_lan.equals("0"))
        			language = "2";
        		else if (temp_lan.equals("1"))
        			language = "1";
        		else if (temp_lan.equals("2"))
        			language = "0";
        	}
        	else
        	{
				language = phoneLang;
        	}
        }
	}
    
	//網路狀態
    public boolean isNetworkOnline() {
		// Mobile is checked first, then Wi-Fi; only the CONNECTED state counts, and any exception
		// is reported as offline.
		boolean status=false;
		try{	
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        	if(netInfo!=null&&netInfo.getState()==NetworkInfo.State.CONNECTED) {
        		status= true;
        	}else{
        		netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            	if(netInfo!=null&&netInfo.getState()==NetworkInfo.State.CONNECTED)
            		status= true;
        	}
		}catch(Exception e){
			e.printStackTrace();  
			return false;
		}
		return status;		
    }

	
	// Pull to refresh
	/**
    * AsyncTask to process the pull to refresh. It shows a progress dialog and
    * reloads the month data from the web service on a separate thread.
    */
   private class GetDataTask extends AsyncTask<Void, Void, Void> {

       @Override
       protected void onPreExecute() {
    	   // Runs on the UI thread before the background step, so the dialog appears before the
    	   // fetch starts.
    	   createCancelProgressDialog("",getResources().getString(R.string.reports_wait), getResources().getString(R.string.cancel));
       }

       @Override
       protected Void doInBackground(Void... params) {
    	   // Starts a separate thread and returns at once, so onPostExecute ends the pull
    	   // animation right away; the progress dialog stays until handler receives the worker's
    	   // message.
    	   new Thread(new Runnable() {					
				public void run() {
						Looper.prepare();
						flag_reload = true;
				    	get_months_data();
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
    	   // Exceptions from onRefreshComplete are only logged, so a failure there cannot end the
    	   // activity.
    	   try
    	   {
    		   ((PullToRefreshListView) getListView()).onRefreshComplete();
    	   }catch (Exception e)
    	   {
    		   e.printStackTrace();
    	   }
       }
   }	
}
