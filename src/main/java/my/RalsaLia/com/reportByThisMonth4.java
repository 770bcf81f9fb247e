/*
 * Shows how many check-ins the signed-in user has on each day of one month, fetched from a SOAP
 * web service and listed one row per day. onCreate works out the year and month from the intent
 * extras, or from today when they are missing, reads the server and login settings, shows a
 * progress dialog and starts a worker thread. The worker runs showReportData, which checks
 * connectivity, calls the service and fills the per-day arrays and list rows. It then messages the
 * handler, which on the UI thread either binds the list or shows an error and finishes. Tapping a
 * day with check-ins opens reportByDays2, and the previous and next buttons reopen this activity
 * for the neighbouring month.
 */
package my.RalsaLia.com;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class reportByThisMonth4 extends Activity {
	/**
	 * Rebuilt by showReportData on every fetch; it is static, so every instance of this activity
	 * shares it.
	 */
	private static String URL="";                        	  // 網路位址                                                            
	private static String wsName="WebService/Service.asmx";   // 網路服務名稱	
    private static final String NAMESPACE = "http://www.itimex.com/";  // 命名空間
    private static final String METHOD_GETTIMESPERDAYS = "GetTimesPerDays"; // 網路服務方法  	  
	private static String MemberGetTime_SOAP_ACTION = "";
	private static String str_id;
	private static String str_pwd;
	/**
	 * Parallel arrays with one slot per day of the month, filled by showReportData and read by
	 * index by the adapter and the click listener, so index 0 is day 1.
	 */
	private String[] sDays = null;
	private String[] sTimes = null;
	private String str_year;
	private String str_month;
	/**
	 * Today's day of the month as two digits, such as "07". It is kept even when the year and
	 * month come from extras, so the highlight always marks today's day number.
	 */
	private String str_date = new SimpleDateFormat("dd").format(new Date());
	/**
	 * Numeric year and month, set only once a response arrives, and forwarded to the day report.
	 */
	private int yValue = 0;
	private int mValue = 0;
	private SpecialAdapter adapter;
	private ProgressDialog progressDialog;
	private String sMonth;
	private String sYear;	
	private boolean showHighlight = false;
	private ListView listview = null;
	/**
	 * Rows for the adapter, keyed "month" (the day text) and "count" (the check-in count),
	 * appended by the worker thread.
	 */
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	private Button back_btn = null;
	private Button back_home = null;
	private TextView txtView = null;
	private Button previous_btn = null;
	private Button next_btn = null;
	// 宣告變數
    private boolean flag_getData = false;
    private boolean flag_error = false;
    /**
     * 1 means no network, 2 means the server probe failed, and 3 means the SOAP call returned no
     * response.
     */
    private int error_num = 0;
    private String error_message = null;
    private int select_item = 0;  
    /**
     * In milliseconds, used both for the server probe's connect timeout and for the SOAP
     * transport.
     */
    private int Timeout = 30000;
    String str_url,str_port,str_userid,str_pass;
    
    // 接收 Activity 是否要中斷
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	// 從 ExitApp 收到廣播後結束本 layout
        	unregisterReceiver(broadcastReceiver);
        	reportByThisMonth4.this.finish();
        }
    };
	   
	 @Override
     protected void onResume() {
         super.onResume();
    	 // 接收其他 activity 送來的廣播要求是否繼續執行
         IntentFilter filter = new IntentFilter();
         filter.addAction("ExitApp");
         // Registered on every resume; the receiver unregisters itself when the broadcast arrives.
         registerReceiver(broadcastReceiver, filter);
     }
	 
	/**
	 * Created while the activity is constructed, so messages from the worker thread are handled on
	 * the UI thread, where the views may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 關閉進度視窗
			progressDialog.dismiss();
			
			// 判別是否成功取資料
			if (flag_getData==true){
				// 設定 listview 來源
				listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listview.setAdapter(adapter);
				// With the highlight on, the list scrolls to today's row; for day "15", position
				// 14 is shown and recorded as the selected item.
				if(showHighlight)
				{
					// str_date is today's day of month.
					listview.setSelection(Integer.valueOf(str_date)-1);  
				    //採用CHOICE_MODE_SINGLE
					select_item=Integer.valueOf(str_date)-1;
				}
				AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView, View view, int position,
							long id) {
						// 無打卡資料時顯示提示
						if(Integer.valueOf(sTimes[position].toString())<=0) {
							Toast toast = Toast.makeText(reportByThisMonth4.this,getResources().getString(R.string.no_checkin_data), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
							toast.show();				
						}
						else {
							// Positions are zero-based, so position 4 becomes day 5 in the extras.
							int iDays = position + 1;
							int iTotals = Integer.valueOf(sTimes[position].toString());
							Intent intent = new Intent();
							intent.setClass(reportByThisMonth4.this, reportByDays2.class);
							Bundle bundle = new Bundle();
							bundle.putInt("selYear", yValue);
							bundle.putInt("selMonth", mValue);
							bundle.putInt("selDate", iDays);
							bundle.putInt("totals", iTotals);							
							intent.putExtras(bundle);
							startActivity(intent);
						}
				}
			};
			listview.setOnItemClickListener(listener);
			}
			else {
				// When neither flag is set, as with incomplete settings or an exception caught
				// during the call, the generic failure text is shown.
				if (flag_error==false) {
					error_message=getResources().getString(R.string.get_data_failed);
				}
				else {
					if (error_num==1) {
						error_message=getResources().getString(R.string.error_no_internet);
					}
					else if (error_num==2) {
						error_message=getResources().getString(R.string.error_no_server_connect);
					}
					else if (error_num==3) {
						error_message=getResources().getString(R.string.get_data_failed);
					}
				}
				Toast toast = Toast.makeText(reportByThisMonth4.this, error_message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				toast.show();
				// Any failure ends the screen after the toast, so the list is never left empty.
				reportByThisMonth4.this.finish();
			}		
		}
    };
        
	/**
	 * Returns the 1-based day of the month of the given date in the default time zone.
	 */
	public static int getDayOfMonth(Date aDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(aDate);
		return cal.get(Calendar.DAY_OF_MONTH);
	}
      
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
		setContentView(R.layout.report);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);
		back_btn = (Button)findViewById(R.id.back_btn);
		back_home = (Button)findViewById(R.id.back_home_btn);
		txtView = (TextView)findViewById(R.id.title_txt);
		previous_btn = (Button)findViewById(R.id.previous_btn);
		next_btn = (Button)findViewById(R.id.next_btn);

		Bundle extras = getIntent().getExtras();
		// "highlight" defaults to false when it is absent, so only the month buttons that reach
		// the current month turn it on.
		if(extras != null){
			sYear = extras.getString("selYear");
			sMonth = extras.getString("selMonth");
			showHighlight = extras.getBoolean("highlight");
		}
		// 取得年月日
		if (sYear != null && sMonth != null ) {
			str_year = sYear; 
			str_month = sMonth;
		} else {
			Calendar c = Calendar.getInstance();		
			SimpleDateFormat df = new SimpleDateFormat("yyyy");
			SimpleDateFormat df2 = new SimpleDateFormat("MM");
			SimpleDateFormat df3 = new SimpleDateFormat("dd");		
			str_year = df.format(c.getTime());
			str_month = df2.format(c.getTime());
			str_date = df3.format(c.getTime());
		}
		back_btn.setText(str_year);
		// only allow the previous month not larger than 1月
		if (str_month.equals("1")||str_month.equals("01")){
			previous_btn.setEnabled(false);
		} else {
			previous_btn.setEnabled(true);	
		}
		// only allow the next month not than 12月
		if (str_month.equals("12")||str_month.endsWith("012")){
			next_btn.setEnabled(false);
		} else {
			next_btn.setEnabled(true);	
		}		
		back_home.setText(getResources().getString(R.string.back));
		txtView.setText(str_year + "/" + str_month);	
		// 取得預設參數
		SharedPreferences settings = getSharedPreferences("setxml", Context.MODE_PRIVATE); 	
		str_url=settings.getString("row1", ""); 		// 網址
		str_port=settings.getString("row2", "");		// 埠號
		str_userid=settings.getString("row3", "");		// 使用者帳號
		str_pass=settings.getString("row4", "");		// 使用者密碼

		// 呼叫執行緒開始傳送資料
		int iMonth = Integer.valueOf(str_month);

		// Integer.valueOf drops any leading zero, so month "03" is shown as 3 in the progress
		// text.
		progressDialog = ProgressDialog.show(reportByThisMonth4.this, "",	getResources().getString(R.string.now_get_data) + String.valueOf(iMonth) + getResources().getString(R.string.get_data_month));
		// The network call has to run off the UI thread, and the handler receives the single empty
		// message once it ends.
		new Thread(new Runnable(){
			@Override
			public void run() {
				// The worker thread gets a Looper, quits it once the result is posted and ends.
				Looper.prepare();
				showReportData();
				handler.sendEmptyMessage(0);
				Looper.myLooper().quitSafely();
				Looper.loop();				
			}			
		}).start();
		
		listview = (ListView) findViewById(R.id.listview);
		
		// 物件配置器
		adapter = new SpecialAdapter(reportByThisMonth4.this,
				mList, R.layout.item_listview,
				new String[] {"month","count"},
				new int[]{R.id.textView1,R.id.textView2});
		
        back_home.setOnClickListener(new Button.OnClickListener() {	
        	public void onClick(View v) {
        		// End Activity
        		reportByThisMonth4.this.finish();
        	}
        });
        back_btn.setOnClickListener(new Button.OnClickListener() {	
        	public void onClick(View v) {
        		// Call reportByYear2 Activity
        		Intent intent = new Intent();
        		intent.setClass(reportByThisMonth4.this, reportByYear2.class);
        		Bundle bundle = new Bundle();
        		bundle.putString("selYear", str_year);		// Year
        		intent.putExtras(bundle);
        		startActivity(intent);
        	}
        });	
        previous_btn.setOnClickListener(new Button.OnClickListener() {	
        	public void onClick(View v) {
        		// Go to previous page
        		int pre_month = Integer.valueOf(str_month) - 1;
        		Intent intent = new Intent();
        		intent.setClass(reportByThisMonth4.this, reportByThisMonth4.class);
        		Bundle bundle = new Bundle();
        		bundle.putString("selYear", str_year);		// Year
        		bundle.putString("selMonth", String.valueOf(pre_month));
    			// if last month is current month, highlight the date in listview
    			Calendar _c = Calendar.getInstance();		
    			SimpleDateFormat _df2 = new SimpleDateFormat("MM");		
    			// The month is compared as a number, so a formatted "03" equals 3.
    			if (Integer.valueOf(_df2.format(_c.getTime())).equals(pre_month)){
    				bundle.putBoolean("highlight", true);
    			}    			
        		intent.putExtras(bundle);
        		startActivity(intent);
        	}
        });
        next_btn.setOnClickListener(new Button.OnClickListener() {	
        	public void onClick(View v) {
        		// Go to next page
        		int next_month = Integer.valueOf(str_month) + 1;
        		Intent intent = new Intent();
        		intent.setClass(reportByThisMonth4.this, reportByThisMonth4.class);
        		Bundle bundle = new Bundle();
        		bundle.putString("selYear", str_year);		// Year
        		bundle.putString("selMonth", String.valueOf(next_month)); 	// Month
    			// if first month is current month, highlight the date in listview
    			Calendar _c = Calendar.getInstance();		
    			SimpleDateFormat _df2 = new SimpleDateFormat("MM");		
    			if (Integer.valueOf(_df2.format(_c.getTime())).equals(next_month)){
    				bundle.putBoolean("highlight", true);
    			}     			
        		intent.putExtras(bundle);
        		startActivity(intent);
        	}
        });		
	}
	
	//取得指定年月的統計資料
	private void showReportData() {
		// All four settings must be non-empty. Otherwise no flag is set and the handler reports a
		// generic failure.
		if (str_url.length()>0 && str_port.length()>0 && str_userid.length()>0 && str_pass.length()>0) {			
			URL=(str_url.startsWith("https://") ? "" : "http://") + str_url.replace("http://","") +":" + str_port + "/" + wsName;
			str_id = str_userid;
			str_pwd = str_pass;
			MemberGetTime_SOAP_ACTION=URL + "/" + METHOD_GETTIMESPERDAYS;
			SoapObject request = new SoapObject(NAMESPACE,METHOD_GETTIMESPERDAYS);
			request.addProperty("userID", str_id);				// User Login ID
			request.addProperty("password",str_pwd);			// User Password
			request.addProperty("searchYear",str_year);			// query year
			request.addProperty("searchMonth",str_month);		// query month
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Makes ksoap2 encode the request the way a .NET .asmx service expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			// check for internet connection
			if (checkInternetConnection()) {
				// check for server connection
				if (checkServerConnection()) {
					try {
						Thread.sleep(2000);
						// Connection Timeout 30 sec
						HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);
						androidHttpTransport.call(MemberGetTime_SOAP_ACTION, envelope);
						
						if (envelope.getResponse() != null) {
							SoapObject soapObject = (SoapObject)envelope.getResponse();
							// In the returned DataSet the second property is the diffgram, and its
							// first child holds the table rows.
							SoapObject diffgram = (SoapObject) soapObject.getProperty(1);
							// Table
							SoapObject dataSet = (SoapObject) diffgram.getProperty(0); 
							// remove the item "Table=anyType"
							String[] listReturn = dataSet.toString().split("Table=anyType");
							int i = 0, x = 0;
							// Year
							yValue = Integer.valueOf(str_year);
							// Month
							mValue = Integer.valueOf(str_month);					
							// determine how many dates in a month
							Calendar cal = Calendar.getInstance();
							// Calendar months are zero-based, so the 1-based month picks the next
							// month and day 0 rolls back to the last day of the wanted month;
							// month 2 of a leap year gives 29 days.
							cal.set(yValue,mValue,0);
							int theDays = getDayOfMonth(cal.getTime());
							sDays = new String[theDays];
							sTimes = new String[theDays];
							// do parsing month and count
							for (String lReturn : listReturn) {
								String[] list2 = lReturn.split(";");
								for (String lRR : list2) {
									// A piece such as " days=5" stores "5" in sDays, and "
									// times=2" stores "2" in sTimes. After both fields are read, x
									// reaches 2 and i moves to the next day's slot.
									if (lRR.indexOf("days") > 0 || lRR.indexOf("times") > 0) {
										if (lRR.indexOf("days") > 0) {
											sDays[i] = lRR.substring(lRR.indexOf('=',0) + 1,lRR.length());
											x++;
										} else if (lRR.indexOf("times") > 0) {
											sTimes[i] = lRR.substring(lRR.indexOf('=',0) + 1,lRR.length());
											x++;
										}
										if (x == 2) {
											i = i + 1;
											x = 0;
										}
									}
								}
							}
							// HashMap Adapter
							for (i = 0; i < sDays.length; i++) {
								HashMap<String, String> item = new HashMap<String, String>();
								item.put("month", sDays[i]);
								item.put("count", sTimes[i]);
								mList.add(item);
							}
							// 標記取資料成功
							if ((sDays != null) && (sTimes != null)) {
								flag_getData = true;
							}
						}
						else {
							flag_error = true;
							error_num = 3;
						}
					} catch (Exception e) {
					}
				}
				else {
					flag_error = true;
					error_num = 2;
				}
			}
			else {
				flag_error = true;
				error_num = 1;
			}
		}
	}
	
	// 取得網際網路連線狀態的方法
    public boolean checkInternetConnection() {  
        // Returns true when the mobile or the Wi-Fi network is connected or connecting.
        boolean result = false;
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // mobile
        State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? null : conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
        // The mobile info is null on devices without a mobile network, so a null state counts as
        // not connected.
        if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
        	// connect to mobile network
        	result = true;
        }
        // wifi
        State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
        	// connect to wifi;
        	result = true;
        }
        
        return result;
    }
    
    // 檢查伺伺器連線
    public boolean checkServerConnection() {
    	// Opens a plain HTTP connection to the same service address built in showReportData; only
    	// a 200 response counts as reachable.
    	boolean status = false;
    	HttpURLConnection connection = null;
    	try {
    		URL url = new URL((str_url.startsWith("https://") ? "" : "http://") + str_url.replace("http://","") +":" + str_port + "/" + wsName);
    		connection = (HttpURLConnection) url.openConnection();
    		connection.setConnectTimeout(Timeout);
    		connection.connect();
    		if (connection.getResponseCode()==HttpURLConnection.HTTP_OK) {
    			status = true;
    		}
    		else {
    			status = false;
    		}  		
    	} catch (MalformedURLException e1) {
    		e1.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		// The connection is closed whether the probe succeeds or throws.
    		if (connection != null) {
    			connection.disconnect();		
    		}
    	}	
    	return status;
    }  
	
	// 檢查螢幕按鍵及控制動作
	public boolean dispatchKeyEvent(KeyEvent event) 
	{		
		// The back key is consumed, so the screen is left through the back_home button or the
		// "ExitApp" broadcast.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// 按返回鍵仍繼續執行
			return true; 
		}
		return super.dispatchKeyEvent(event);
	}
	
	// 物件配置器類別
	public class SpecialAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;
		
		public SpecialAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		/**
		 * Each call inflates a fresh row and fills it from sDays and sTimes at the same position,
		 * which must therefore be filled before the adapter is bound.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder myViews = new ViewHolder();
			View view = getLayoutInflater().inflate(R.layout.item_listview, null);
			myViews.txt1 = (TextView) view.findViewById(R.id.textView1);
			myViews.txt2 = (TextView) view.findViewById(R.id.textView2);
			view.setTag (myViews);		
			myViews.txt1.setText(sDays[position].toString());
			myViews.txt2.setText(sTimes[position].toString());
			// highlight today
			if(showHighlight)
			{
				// Today's row gets the blue background; for day "09" that is position 8.
				if(position == (Integer.valueOf(str_date)-1))
				{
					view.setBackgroundResource(R.drawable.iphone_title_bar_blue2);
				}
			}
			return view;
		}
	}

	// 檢視管理
	static class ViewHolder {
		/**
		 * Filled in each new row and stored as its tag.
		 */
		private TextView txt1; 
		private TextView txt2; 
	}
}
