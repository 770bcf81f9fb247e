/*
 * Shows one day's punch records, fetched from a SOAP web service, as a list the user can act on.
 * onCreate reads the chosen date and record total from the intent and the server settings from
 * shared preferences, then starts a worker thread that runs getDaylyData and posts message 0 to
 * handler. getDaylyData fills the static arrays and mList, and records the outcome in
 * flag_getData, flag_error and error_num, which handler reads on the UI thread to bind the list or
 * show an error and finish. Tapping a row opens a dialog from getAlertDialog, whose buttons depend
 * on whether that row's latLng is "NoLatLng".
 */
package my.RalsaLia.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class reportByDays2 extends Activity {
	private static final String GOOGLE_MAPS_ACTIVITY = "com.google.android.maps.MapsActivity";
	private static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
	private static final String NAMESPACE = "http://www.timeclock.example/";
	private static final String METHOD_GETPUNCHDATAANDLOCATION  = "GetPunchDataAndLocation";
	/**
	 * Rebuilt on each fetch by getDaylyData from the saved address and port; the SOAP action is
	 * derived from it.
	 */
	private static String URL = "";
	private static String wsName = "WebService/Service.asmx";
	private static String MemberGetTime_SOAP_ACTION = "";
	/**
	 * iTot is the record count passed in by the caller and sizes the three parallel arrays; these
	 * statics are written by the worker thread and read later on the UI thread.
	 */
	private static int iY, iM, iD, iTot=0;
	/**
	 * sText, sLocation and sLatLng are parallel by row index, and mList is built in the same
	 * order, so a list position indexes all three.
	 */
	private static String[] sText = null;
	private static String[] sLocation = null;
	private static String[] sLatLng = null;
	private static String str_id, str_pwd, strBeginTime, strEndTime;
	String str_url, str_port, str_userid, str_pass;
    private ProgressDialog progressDialog;
    private ListView listview = null;
	private SimpleAdapter adapter;
	/**
	 * Filled by the worker thread before handler attaches the adapter, so the list shows complete
	 * data once bound.
	 */
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    private Button back_btn = null;
    private Button back_home = null;
    private TextView txtView = null;
    /**
     * Outcome flags written by getDaylyData and read by handler; error_num 1 means no network, 2
     * means the server check failed, 3 means an empty SOAP response.
     */
    private boolean flag_getData = false;
    private boolean flag_error  = false;
    private int error_num = 0;
    private String error_message = null;
    private AlertDialog alertdg;
	/**
	 * Milliseconds, used both as the HTTP connect timeout and as the SOAP transport timeout.
	 */
	private int Timeout=30000;//如果斷網,過了30秒還沒回應:當作失敗  
    /**
     * Unregisters itself before finishing, since it is registered again on every onResume.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context,Intent intent) {
        	reportByDays2.this.unregisterReceiver(this);  
            reportByDays2.this.finish();  
        }
    };
    
    @Override
    protected void onResume() {
        super.onResume();  
        IntentFilter filter = new IntentFilter();  
        filter.addAction("ExitApp");  
        // Any "ExitApp" broadcast closes this screen through broadcastReceiver.
        registerReceiver(broadcastReceiver, filter);  
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.report2);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.my_title);
        back_btn    = (Button)findViewById(R.id.back_btn);
        back_home    = (Button)findViewById(R.id.back_home_btn);
        txtView = (TextView)findViewById(R.id.title_txt);
        Bundle bundle = this.getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so a missing extra fails the positivity check
        // below.
        iY = bundle.getInt("selYear");
        iM = bundle.getInt("selMonth");
        iD = bundle.getInt("selDate");
        iTot = bundle.getInt("totals");
        if(iY>0 && iM>0 && iD>0 && iTot>0){
            back_btn.setText(String.valueOf(iY)+"/"+String.valueOf(iM));
            txtView.setText(String.valueOf(iY)+"/"+String.valueOf(iM)+"/"+String.valueOf(iD));
            back_home.setText(getResources().getString(R.string.back));
    		// The four rows are read as server address, port, user id and password; if any is
    		// empty the screen shows a failure toast and closes without fetching.
    		SharedPreferences spSetting = getSharedPreferences("setxml", Context.MODE_PRIVATE);
    		str_url = spSetting.getString("row1", "");
    		str_port = spSetting.getString("row2", "");
    		str_userid = spSetting.getString("row3", "");
    		str_pass = spSetting.getString("row4", "");
    		
    		if(str_url.length()>0 && str_port.length()>0 && str_userid.length()>0 && str_pass.length()>0) {
    			progressDialog = ProgressDialog.show(reportByDays2.this, "", getResources().getString(R.string.get_data_process));  
    			// The network call runs off the UI thread; the result reaches the UI only through
    			// handler.sendEmptyMessage(0).
    			new Thread(new Runnable() {
    		        public void run() {
    		            Looper.prepare();  
    		            getDaylyData();
    		            handler.sendEmptyMessage(0);
    		            // quitSafely is called before loop, so loop handles any already-queued
    		            // messages and then returns instead of blocking the thread.
    		            Looper.myLooper().quitSafely();
    		            Looper.loop();
                    }
    		    }).start();

    			listview = (ListView)findViewById(R.id.listview);
    			// Maps key "month" to textView1 and "count" to textView2; it wraps mList itself,
    			// so rows added later by the worker appear once the adapter is set.
    			adapter = new SimpleAdapter(this, mList, 
    					R.layout.mlistview3,
    	                new String[]{"month", "count"},
    	                new int[]{R.id.textView1, R.id.textView2,});
    	    }else{
    	    	Toast toast = Toast.makeText(this, getResources().getString(R.string.get_data_failed), Toast.LENGTH_LONG);
    	        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
    	        toast.show();
                finish();
    	    }
    		
            back_home.setOnClickListener(new View.OnClickListener() { 
            	@Override
				public void onClick(View v) {
                    Intent intent = new Intent();
                    // CLEAR_TOP returns to an existing Main2 instance, with the extra "back" set
                    // to true.
                    intent.setClass(getApplicationContext(), Main2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("back", true);
                    intent.putExtras(bundle);
                    finish();
    	        	startActivity(intent);
                }
            });
            
            back_btn.setOnClickListener(new View.OnClickListener() { 
            	@Override
				public void onClick(View v) {
                    finish();
                }
            });

        }else
        {
	    	Toast toast = Toast.makeText(this, getResources().getString(R.string.get_data_failed), Toast.LENGTH_LONG);
	        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
	        toast.show();
            finish();
        }
	}
	/**
	 * Scans installed packages, skipping any with a null versionName, and returns true as soon as
	 * one matches GOOGLE_MAPS_PACKAGE; otherwise returns false.
	 */
	protected boolean checkGoogleMap() {
		boolean isInstallGMap=false;
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
	    for(int i=0;i<packs.size();i++) {
	        PackageInfo p = packs.get(i);
	        if (p.versionName == null) {
	            continue ;
	        }
	        if(GOOGLE_MAPS_PACKAGE.equals(p.packageName)) {
	    		isInstallGMap=true;
	    		break;
	    	}else{
	    		isInstallGMap=false;
	    	}
	    }
		return isInstallGMap ;
	}
	private void getDaylyData() {
		sText = new String[iTot];
		sLocation = new String[iTot];
		sLatLng = new String[iTot];

		// The range spans the whole selected day; month and day are not zero-padded, so month 3
		// and day 7 give "…-3-7 00:00:00" to "…-3-7 23:59:59".
		strBeginTime=String.valueOf(iY)+"-"+iM+"-"+iD+" 00:00:00";
        strEndTime  =String.valueOf(iY)+"-"+iM+"-"+iD+" 23:59:59";
        URL=(str_url.startsWith("https://") ? "" : "http://")+str_url.replace("http://", "")+":"+str_port+"/"+wsName;
        str_id=str_userid;
		str_pwd=str_pass;
		MemberGetTime_SOAP_ACTION = URL+"/"+METHOD_GETPUNCHDATAANDLOCATION;
    	
        SoapObject request = new SoapObject(NAMESPACE, METHOD_GETPUNCHDATAANDLOCATION);
        request.addProperty("userID", str_id);
        request.addProperty("password", str_pwd);
        request.addProperty("beginTime", strBeginTime);
        request.addProperty("endTime", strEndTime);

        //得到SoapSerializationEnvelope物件,並指定SOAP版本為1.1  
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);  
        //使用.net開發的Web Service,要設定這行
        envelope.dotNet = true;
        //設定envelope的請求本文為request物件  
        envelope.setOutputSoapObject(request);
        //指定WebService的URL建立HttpTransportSE物件  
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);
        // Checks run in order: no network sets error 1, a failed server check sets error 2, and a
        // null SOAP response sets error 3.
        if(checkInternetConnection() == true){//判斷是否有連網路
	        if(checkServerConnection() == true){//判斷是否有連伺服器
	        	try {
			    	//呼叫WebService 
	        		Thread.sleep(2000);  
			    	androidHttpTransport.call(MemberGetTime_SOAP_ACTION, envelope);  
		            if (envelope.getResponse() != null) {
		            	// Takes the response's second property and then that property's first
		            	// child; the rows are read from its toString text.
		            	SoapObject returnNews = (SoapObject) ((SoapObject)envelope.getResponse()).getProperty(1);
		            	returnNews = (SoapObject) returnNews.getProperty(0);
		            	
		            	// Splitting on "Table=anyType" yields one chunk per row, plus any text
		            	// before the first row; each chunk is then split on ";" into name=value
		            	// fragments.
		            	String[] lines=returnNews.toString().split("Table=anyType");
		            	String[] vals;
		            	String fld = null;
		            	int idx = 0, j=0;
		            	for(String s:lines) {
		            		vals = s.split(";");
		            		// 逐筆解析 punchTime、location、latLng 三個欄位
		            		for(String val:vals) {
		            			// A fragment matches only when the field name appears after its
		            			// first character; the value is everything after the first '='.
		            			// substring never returns null, so each matching fragment counts
		            			// toward idx.
		            			if(val.indexOf("punchTime")>0) { 
		            				fld =(val.substring(val.indexOf('=', 0)+1, val.length()));
				            		if(fld!=null){
				            			sText[j] = fld;
				            			idx++;
				            		}
		                        }else if(val.indexOf("location")>0)
		                        {
			            			fld =(val.substring(val.indexOf('=', 0)+1, val.length()));
			            			if(fld!=null){
				            			sLocation[j] = fld;
				            			idx++;
				            		}
		                        }else if(val.indexOf("latLng")>0){
			            			fld =(val.substring(val.indexOf('=', 0)+1, val.length()));
			            			if(fld!=null){
				            			sLatLng[j] = fld;
				            			idx++;
				            		}
		                        }
		            			// After three fields are stored, the row is complete and j
		            			// advances, e.g. punchTime, location and latLng of row 0 move j to
		            			// 1. If more complete rows arrive than iTot, the array write
		            			// throws, and the catch leaves both flags false.
		            			if(idx==3) 
		            			{
		            				idx=0;
		            				j++;
		            			}
		            		}
		            	}
		            	// Only the j complete rows are listed; "month" carries the punch time and
		            	// "count" carries the location.
		            	for(int i=0; i<j; i++){
		            		HashMap<String, String> item = new HashMap<String, String>();
		            		item.put("month"   , sText[i]);
		            		item.put("count" , sLocation[i]);
		            		mList.add(item);
		            	}
		            	flag_getData =true;
		            }else
		            {
		            	flag_error  = true;
		            	error_num = 3;
		            }
		        } catch (Exception e) {
		        	
		        } finally {
		        	if(androidHttpTransport !=null){
		        		androidHttpTransport.reset();
		        	}
		        }
		    }else
	        {
	        	flag_error  = true;
	        	error_num = 2;
	        }
        }else
        {
        	flag_error  = true;
        	error_num = 1;
        }
	}

	/*
	 * 顯示選項對話視窗
	 * */
	private AlertDialog getAlertDialog(final String latLon, int mode, final String location) {
        // Mode 0 offers copy-address, a neutral button with no action, and a map button; mode 1
        // omits the map button because the row has no coordinates.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     if(mode==0)
	     {
	     builder.setTitle(this.getResources().getString(R.string.please_select));
	     builder.setPositiveButton(this.getResources().getString(R.string.copy_address), new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	        	ClipboardManager clipboard; 
	        	// Uses the android.text ClipboardManager, whose setText replaces the clipboard
	        	// contents with the location text.
	        	clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
	        	clipboard.setText(location); 
	         }
	     });
	     builder.setNeutralButton(this.getResources().getString(R.string.un_upload), new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	         }
	     });
	     builder.setNegativeButton(this.getResources().getString(R.string.go_to_map), new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	        	 if(!latLon.equals("NoLatLng")){
		           	 // Expects "lat,lon"; only the first two parts are parsed, e.g. "25.03,121.56"
		           	 // gives lat 25.03 and lon 121.56. A single part leaves lon at 0.
		           	 String loc[]=latLon.split(",");
		           	 double s_lat = 0, s_lon = 0;
		           	 for(int i=0; i<loc.length; i++) {
		                 if(i==0){
		                	 s_lat = Double.valueOf(loc[i].toString());
		                 }else if(i==1){
		                	 s_lon = Double.valueOf(loc[i].toString());
		                	 break;
		                 }
	           			}
		           	 
		           	Intent intent = new Intent();
	                intent.setClass(reportByDays2.this, MapViewActivity.class);
	                Bundle bundle = new Bundle();
	                bundle.putDouble("lat", s_lat);
	                bundle.putDouble("lon", s_lon);
	                intent.putExtras(bundle);
	                startActivity(intent);
	        	 }else{
	        		Toast.makeText(reportByDays2.this, reportByDays2.this.getResources().getString(R.string.no_lonlat), Toast.LENGTH_SHORT).show();
	        	 }
	         }
	     });
	     }
	     else if(mode==1)
	     {
	     builder.setTitle(this.getResources().getString(R.string.please_select));
	     builder.setPositiveButton(this.getResources().getString(R.string.copy_address), new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	        	ClipboardManager clipboard; 
	        	clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
	        	clipboard.setText(location); 
	         }
	     });
	     builder.setNeutralButton(this.getResources().getString(R.string.un_upload), new DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {         
	         }
	     });
	     }
	     return builder.create();
	 }
	/**
	 * Created in a field initializer, so it is bound to the main looper and handleMessage runs on
	 * the UI thread.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
        	// The adapter and click listener are attached only here, after the worker has finished
        	// filling the arrays and mList.
        	if (flag_getData) {
        		listview.setAdapter(adapter);
        		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        			@Override
        			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        				// The position indexes the parallel arrays directly, which holds because
        				// mList was built in row order.
        				if(sLatLng[position].toString().equals("NoLatLng")){
        					alertdg = getAlertDialog(sLatLng[position].toString(), 1, sLocation[position].toString());
        					alertdg.setCancelable(false);
        					alertdg.show();
        				}else {
        					alertdg = getAlertDialog(sLatLng[position].toString(), 0, sLocation[position].toString());
        					alertdg.setCancelable(false);
        					alertdg.show();
        				}
        			}
        		  };
        		listview.setOnItemClickListener(listener);
        		// Reset so that a later message without new data takes the error branch.
        		flag_getData=false;
            }else
	        {
	        	// No data without flag_error means the SOAP call threw; error numbers 1, 2 and 3
	        	// map to the no-internet, no-server and get-data-failed messages.
	        	if(!flag_error){
	        		error_message = reportByDays2.this.getResources().getString(R.string.get_data_failed);
	        	}else{
		        	if(error_num==1){
		        		error_message = reportByDays2.this.getResources().getString(R.string.error_no_internet);
		        	}else if(error_num==2){
		        		error_message = reportByDays2.this.getResources().getString(R.string.error_no_server_connect);
		        	}else if(error_num==3){
		        		error_message = reportByDays2.this.getResources().getString(R.string.get_data_failed);
		        	}
	        	}
	        	Toast toast = Toast.makeText(reportByDays2.this, error_message, Toast.LENGTH_LONG);
		        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
		        toast.show();
		        finish();
	        }
        }
	};
	/**
	 * 確認是否連上Internet
	 * */
	public boolean checkInternetConnection() {
		// Returns true if either the mobile or the Wi-Fi network is CONNECTED or CONNECTING; a
		// null NetworkInfo for either type is skipped.
		boolean result = false;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// 檢查行動網路
		NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null) {
			NetworkInfo.State mobile = mobileInfo.getState();
			if (mobile == NetworkInfo.State.CONNECTED	|| mobile == NetworkInfo.State.CONNECTING) {
				result = true;
			}
		}
		// 檢查是否有連上Wifi網路
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null) {
			NetworkInfo.State wifi = wifiInfo.getState();
			if (wifi == NetworkInfo.State.CONNECTED	|| wifi == NetworkInfo.State.CONNECTING) {
				result = true;
			}
		}
		return result;
	}
	
	public boolean checkServerConnection() {
		boolean status = false;
		HttpURLConnection connection = null;
		try {
			// Builds the same base address as getDaylyData, with the service path written out in
			// full.
			URL url=new URL((str_url.startsWith("https://") ? "" : "http://")+str_url.replace("http://", "")+":"+str_port+"/WebService/Service.asmx");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(Timeout);
			connection.connect();
			// Only an HTTP 200 response counts as reachable; any other code, or an IOException
			// that is printed, returns false.
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {    
	            // 連線成功!   
				status = true;
	        }else{
	        	status = false;
	        }
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// The connection is disconnected whether the check succeeds or fails.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return status;
	}
}
