/*
 * Runs the main check-in screen: it tracks the device position through several location listeners,
 * turns the current coordinates into a street address with the Maps geocoding service, and submits
 * a punch record to a SOAP web service whose host, port, user and password come from the "setxml"
 * preferences. Each upload attempt made with an address is also written to a local SQLite table,
 * with a checkin flag of false when the upload fails, and the "未傳送(n)" button later replays
 * pending rows, up to five passes per request. The position fields (d_*, s_*, i_*, str_*) are
 * shared state: the listeners write them, and the geocoder and uploader read them on worker
 * threads. The handler field turns integer codes from those threads into dialogs built by
 * getAlertDialog and then recounts pending rows. Two countdown timers control how soon a new
 * check-in may start and how long an obtained address may still be uploaded.
 */
package my.RalsaLia.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.mobile.utils.CommonFunc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Also registered itself as a LocationListener: its onLocationChanged keeps only fixes that
 * isBetterLocation accepts, while the two anonymous listeners at the bottom write coordinates from
 * every fix they receive.
 */
public class Main2 extends Activity implements LocationListener {	

	/**
	 * Static, so these identity and position strings outlive this instance and are shared with any
	 * other Main2 instance; str_id and str_pwd are refreshed from preferences before each upload.
	 */
	private static String str_id;
	private static String str_pwd;
	private static String str_MacAddress;
	private static String str_PhoneType;
	private static String str_Location;
	private static String str_latitude; 
	private static String str_longitude; 
	/**
	 * Raw settings from the "setxml" preference keys row1 to row4; they are re-read before every
	 * upload, so edits made in setting2 apply without restarting this screen.
	 */
	String str_url;
	String str_port;
	String str_userid;
	String str_pass;
	/**
	 * Counts geocoding attempts in rerutnLocation that ended in an exception; the check-in click
	 * allows an immediate retry while it is below 4 and resets it to 0 once it reaches 4.
	 */
	int geocodeCount ;
	private static final String METHOD_CHECKIN = "InsertPunchDataLatlng";
	private static final String NAMESPACE = "http://www.itimex.com/";
	private static int LOCATION_COUTNS = 0;
	public  static TabHost tab_host;
	private AlertDialog alertdg;
	private LocationManager lms;
	private Location location;
	/**
	 * Endpoint built from scheme, host, ":", port, "/" and wsName; MemberCheckin_SOAP_ACTION is
	 * this value plus "/" and METHOD_CHECKIN.
	 */
	private static String URL="";
	private static String wsName = "WebService/Service.asmx";
	private static String MemberCheckin_SOAP_ACTION = "" ;
	/**
	 * Last text from do_checkin: the raw server reply, or a success message when the reply has two
	 * characters; redoCheckin clears it before each row.
	 */
	private static String result="";
	private double d_Lon;
	/**
	 * Coordinates multiplied by 360000 and truncated to whole units, though held in doubles; local
	 * rows store these values and rerutnLocation divides by 360000 again. A value of 0 means no
	 * fix has arrived yet.
	 */
	double i_Lon=0;
	double i_Lat=0;
	/**
	 * Coordinates multiplied by 1E6, used only to hand the position to MapViewActivity.
	 */
	int s_Lon;
	int s_Lat;
	ImageButton btnCheckin;
	Button btnGetData;
	SQLiteDatabase db;
	TabHost host;
	BadgeView badge;
	public String db_name = "todo.sqlite";
	public String table_name = "todoDB";
	final TodoDatabaseHelper helper = new TodoDatabaseHelper(this,db_name,null,1);
	private static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
	private static final String GOOGLE_MAPS_ACTIVITY = "com.google.android.maps.MapsActivity";

	private LocationClient locationClient = null;
	boolean whenBack;
	
	boolean isBack;
	
	/**
	 * flag_click is true during the 30-second MyCounter cooldown after a check-in attempt;
	 * flag_upload is true during the 180-second MyCounter2 window in which the found address may
	 * still be uploaded.
	 */
	boolean flag_click;
	boolean flag_upload;
	boolean checkAddress;
	 
	 /**
	  * UPDATE_TIME is the 30-second window isBetterLocation uses to call a fix significantly newer
	  * or older.
	  */
	 private static final int UPDATE_TIME = 30000;
     private static final int CHECK_INTERVAL = 30000;
     
	boolean isGPS;
	Location currentLocation;

	 /**
	  * Shared spinner for the check-in and pending-list actions; getAlertDialog and the position
	  * updates dismiss it unless redoCycle is set.
	  */
	 private ProgressDialog progressDialog;
	 /**
	  * Timeout in milliseconds for the ksoap2 HTTP transport used by do_checkin.
	  */
	 private int Timeout = 30000;
   

	/**
	 * Created on the main thread, so worker threads post codes here to reach the UI. Codes: 1
	 * address choice, 2 no address, 3 cooldown remaining, 4 replay success, 5 upload failure, 7
	 * nothing pending, 8 offer replay, 9 upload window expired, 10 no coordinates; 0 and 6 show
	 * nothing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				alertdg = getAlertDialog(str_Location, 1);
				alertdg.setCancelable(false);
				alertdg.show();
			} else if (msg.what == 2) {
				alertdg = getAlertDialog(getResources().getString(R.string.get_address_failed) , 2);
				alertdg.setCancelable(false);
				alertdg.show();				
			} else if (msg.what == 3) {				 
				alertdg = getAlertDialog(getResources().getString(R.string.checkin_after_second), 5);
				alertdg.setCancelable(false);
				alertdg.show();
			} else if (msg.what == 4) {				 
				alertdg = getAlertDialog(getResources().getString(R.string.redo_check_msg),7);
				alertdg.setCancelable(false);
				alertdg.show();				
			} else if (msg.what == 0) {				 
				// no dialog; only the pending count below is refreshed
			} else if (msg.what == 5) {				 
				alertdg = getAlertDialog(getResources().getString(R.string.redo_failed_msg), 7);
				alertdg.setCancelable(false);
				alertdg.show();
			} else if (msg.what == 6) {				 
				// no dialog; only the pending count below is refreshed
			} else if (msg.what == 7) {				 
				alertdg = getAlertDialog(getResources().getString(R.string.no_un_upload), 9);
				alertdg.setCancelable(false);
				alertdg.show();
			}  else if (msg.what == 8) {				 
				alertdg = getAlertDialog(getResources().getString(R.string.re_do_range), 10);
				alertdg.setCancelable(false);
				alertdg.show();
			}  else if (msg.what == 9) {				 
				alertdg = getAlertDialog(getResources().getString(R.string.timer_stop_upload), 11);
				alertdg.setCancelable(false);
				alertdg.show();
			} else if (msg.what == 10) {				 
				alertdg = getAlertDialog(getResources().getString(R.string.get_failed_lonlat), 9);
				alertdg.setCancelable(false);
				alertdg.show();
			} 

			// Every code, including 0 and 6, ends here: pending rows are those whose Checkin
			// column is 0 (false is stored as 0), and the button shows their count, e.g. three
			// failed uploads give 未傳送(3).
			db = helper.getWritableDatabase();	
			Cursor cur = db.rawQuery("SELECT * FROM " + table_name + " WHERE Checkin = 0;",null);
			int x = cur.getCount();
			cur.close();
			if (x > 0) {
				btnGetData.setText("未傳送(" + Integer.toString(x) + ")");
			} else {
				btnGetData.setText("未傳送(0)");
			} 
			db.close();
		}
	};
	private boolean flag=false;
	private String bestProvider = LocationManager.GPS_PROVIDER;

	private boolean re_do_flag = false;


	private boolean getService = false;

	private double d_Lat = 0;

	/**
	 * Cooldown timer: each tick lowers timecount so dialog type 5 can show the seconds left, and
	 * onFinish clears flag_click and resets timecount. With times = 30000, timecount starts at 30.
	 */
	public class MyCounter extends CountDownTimer{
		public MyCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);			
		}

		@Override
		public void onFinish() {		 
			flag_click = false;
			timecount = times/1000;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			timecount--;			
		}
	}
	/**
	 * Upload-window timer: onFinish clears flag_upload, after which the upload buttons send code 9
	 * instead of uploading; waitTimes of 180000 gives a waitTimeCount of 180.
	 */
	public class MyCounter2 extends CountDownTimer{
		public MyCounter2(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);			
		}

		@Override
		public void onFinish() {		 
			flag_upload = false;
			waitTimeCount = waitTimes/1000;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			waitTimeCount--;			
		}
	}
	int times = 30000;
	int timecount = times/1000;
	int waitTimes = 180000;
	int waitTimeCount = waitTimes/1000;
	/**
	 * toSeeMap is set when the user leaves for the map, so onResume can offer the upload again;
	 * redoCycle is true while redoCheckin runs and keeps the progress spinner up.
	 */
	boolean toSeeMap=false;
	boolean redoCycle=false;
     
	/**
	 * Registrations made here are undone in onPause. On return from the map, the upload choice
	 * (type 6, which has no map button) is shown again if the upload window is still open;
	 * otherwise the window is reported as expired.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		lms.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5000, 0, networkLocationListener);
		lms.requestLocationUpdates( LocationManager.GPS_PROVIDER, 3000, 0, gpsLocationListener);
		if (toSeeMap==true) {
			if (flag_upload == true) {
				alertdg = getAlertDialog(str_Location, 6);
				alertdg.setCancelable(false);
				alertdg.show(); 
			} else {
				handler.sendEmptyMessage( 9);
			}			
		}
		// lms is fetched again and this activity registers for 1-second, 1-metre updates; the best
		// provider and GPS are added only when the network provider is enabled, which is what
		// isGPS records.
		lms = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lms.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,1000,1, this);		
		isGPS = lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER);	
		if (isGPS) {
			getService = true;
			lms.requestLocationUpdates(bestProvider,1000,1, this);
			lms.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,1, this);		

			locationServicelnitial();
		} 
		host = (TabHost) findViewById(R.id.tabhost);

		// Selecting the check-in tab again makes a later tap on search or setting a real tab
		// change, so the listener that opens those screens fires.
		host.setCurrentTab(0);
	}

	/**
	 * Removes all three listeners registered in onResume, so no fixes arrive while the screen is
	 * hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		lms.removeUpdates(networkLocationListener);
		lms.removeUpdates(gpsLocationListener);
		lms.removeUpdates(this);
	}

	/**
	 * Retries the MAC lookup only when it is still missing; if both lookups fail, the user is sent
	 * to Wi-Fi settings.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		if (str_MacAddress == null || str_MacAddress.equals("")) {
			WifiManager wifiMn = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
			WifiInfo  wifiInf = wifiMn.getConnectionInfo(); 
			str_MacAddress = wifiInf.getMacAddress();
			CommonFunc.AddAppLog2(str_userid, "mac1:"+str_MacAddress);
			// When the Wi-Fi API returns null or the fixed 02:00:00:00:00:00 value,
			// CommonFunc.getWifiMacAddress is tried instead.
			if (str_MacAddress==null||str_MacAddress.equals("02:00:00:00:00:00")) {
				str_MacAddress=CommonFunc.getWifiMacAddress() ;
				CommonFunc.AddAppLog2(str_userid, "mac2:"+str_MacAddress);
			} 
			if (str_MacAddress==null||str_MacAddress.equals("")) {
				Toast toast = Toast.makeText(Main2.this,getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT);					 	
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);					
				toast.show();
				startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);

			}
		}

	}

	/**
	 * Stops locationClient only when it exists and has started, then drops the reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationClient!=null&&locationClient.isStarted()) {
			locationClient.stop();
			locationClient=null;
		} 
	}

	/**
	 * locationServicelnitial runs before the settings check, so lms and a last known position are
	 * set before onResume registers listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main3);

		
		SharedPreferences spSetting = getSharedPreferences("setxml",Context.MODE_PRIVATE);        		
		str_url = spSetting.getString("row1", "");
		str_port = spSetting.getString("row2", "");
		str_userid = spSetting.getString("row3", "");
		str_pass = spSetting.getString("row4", "");
		locationServicelnitial();
		
		// Settings count as complete only when the URL has more than 7 characters and port, user
		// and password are all non-empty; otherwise setting2 opens with FirstRegister and this
		// activity finishes.
		if (str_url.length() > 7 && str_port.length() > 0 && str_userid.length() > 0 && str_pass.length() > 0) {
			Bundle bunde = this.getIntent().getExtras();		
			if(bunde != null)
			{ 
				Boolean firstStart = bunde.getBoolean("firstStart");
				if (firstStart) {
					isBack = false;
				}
				Boolean wBack = bunde.getBoolean("back");
				if (wBack) {
					 whenBack=true;
				}
				
				Boolean checkshowMsg = bunde.getBoolean("ShowMessage");
				if (checkshowMsg){
					alertdg = getAlertDialog(getResources().getString(R.string.register_message), 0);
					alertdg.setCancelable(false);
					alertdg.show();
				}	
				
				Boolean checkbackfromMap = bunde.getBoolean("BACK_FROM_MAP");
				if (checkbackfromMap){
					isBack = true;
					// Return from the map: LON and LAT arrive multiplied by 360000, e.g. a LAT of
					// 9000000 becomes "25.0"; isBack makes the end of onCreate offer this address
					// again with dialog type 6.
					str_longitude = String.valueOf(bunde.getInt("LON") / 360000.0);
					str_latitude = String.valueOf(bunde.getInt("LAT") / 360000.0);
					str_Location = bunde.getString("ADDRESS");					
				}					
			}				
			
			host = (TabHost) findViewById(R.id.tabhost);  
			host.setup();

			TabHost.TabSpec spec;

			spec = host.newTabSpec("home");
			spec.setIndicator(getResources().getString(R.string.checkin),
			getResources().getDrawable(R.drawable.push));
			spec.setContent(R.id.tab1);            
			host.addTab(spec);

			spec = host.newTabSpec("search");
			spec.setIndicator(getResources().getString(R.string.search),
			getResources().getDrawable(R.drawable.search));
			spec.setContent(R.id.tab2);
			host.addTab(spec);

			spec = host.newTabSpec("setting");
			spec.setIndicator(getResources().getString(R.string.setting),
			getResources().getDrawable(R.drawable.setting));
			
			spec.setContent(R.id.tab3);
			host.addTab(spec);

			DisplayMetrics dm = new DisplayMetrics();//查詢螢幕寬度
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			int width = dm.widthPixels;
			int height = dm.heightPixels;

			// Each of the three tabs gets a third of the screen width and a tenth of its height,
			// e.g. a 1080x1920 screen gives tabs of 360x192 pixels.
			for(int i = 0 ; i<host.getTabWidget().getChildCount() ; i++) 
			{ 
				View view = host.getTabWidget().getChildAt(i);//getTabWidget()返回一個tab標籤的佈局 
				TabWidget.LayoutParams para;//獲取或設置此屬性對應View組件的佈局方式和佈局參數 
				para = new LinearLayout.LayoutParams(width/3,height/10);//設置寬高等 
				host.getTabWidget().getChildAt(i).setLayoutParams(para); 
				view.setBackgroundDrawable( 
						getResources().getDrawable(R.drawable.tab_indicator) //setBackgroundDrawable函數設置背景
				); 
			} 
			// Labels the pending-count button with the stored count before its click listener is
			// set.
			onClickSetIncrement(false);
			btnCheckin = (ImageButton) findViewById(R.id.checkin);
			btnGetData = (Button)findViewById(R.id.imageButton1);       

			URL = (str_url.startsWith("https://") ? "" : "http://") +  str_url.replace("http://", "") +":" + str_port + "/" + wsName;
			
			str_id = str_userid;
			str_pwd= str_pass;
			MemberCheckin_SOAP_ACTION = URL + "/" + METHOD_CHECKIN;


			// The MAC is sent with every punch as macAddress; if no address can be found, the user
			// is sent to Wi-Fi settings.
			WifiManager wifiMn = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
			WifiInfo  wifiInf = wifiMn.getConnectionInfo(); 
			str_MacAddress = wifiInf.getMacAddress();
			CommonFunc.AddAppLog2(str_userid, "mac1:"+str_MacAddress);
			if (str_MacAddress==null||str_MacAddress.equals("02:00:00:00:00:00")) {
				str_MacAddress=CommonFunc.getWifiMacAddress() ;
				CommonFunc.AddAppLog2(str_userid, "mac12"+str_MacAddress);
			}
			if (str_MacAddress==null||str_MacAddress.equals("")) {
				Toast toast = Toast.makeText(Main2.this,getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT);					 	
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);					
				toast.show();
				startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);

			}			
			// The phone type is always sent as "0".
			str_PhoneType = "0";
			// Both timers are created once here and reused; each CountDownTimer.start runs the
			// timer again from its full duration.
			final MyCounter timer = new MyCounter(times,1000);
			final MyCounter2 timer2 = new MyCounter2(waitTimes,1000);
			 
			// search opens reportByThisMonth4 with highlight set, reusing it when it is already on
			// top; setting opens setting2.
			host.setOnTabChangedListener(new OnTabChangeListener() {
				public void onTabChanged(String tabId) {   
					if (tabId == "search") {
						Bundle bundle = new Bundle();
						bundle.putBoolean("highlight",true);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(Main2.this,reportByThisMonth4.class);	
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 						
						startActivity(intent);
					} else if (tabId == "setting") {

						Intent intent = new Intent();
						intent.setClass(Main2.this,setting2.class);					
						startActivity(intent);	
					}					
				}
			});        	
			btnCheckin.setOnClickListener(new View.OnClickListener() {				


				// The spinner is shown on the UI thread, then the network geocode runs on a worker
				// thread. Looper.prepare gives that thread a message queue, which the dialogs and
				// toasts created from it need, and Looper.loop then runs that queue.
				public void onClick(View v) {

					progressDialog = ProgressDialog.show(Main2.this,
							"",getResources().getString(R.string.get_address));
					new Thread(new Runnable(){
						@Override
						public void run() {
							Looper.prepare();
							if (!flag_click) {
								// geocode the current coordinates into an address
								str_Location = rerutnLocation();
								// The cooldown starts as soon as a geocode is attempted, whatever
								// its result.
								timer.start();

								flag_click=true;
								// On success the 180-second upload window opens and the handler is
								// asked for the address dialog (code 1).
								if(str_Location != null && str_Location.length() > 0) {
									timer2.start();
									flag_upload =true ;
									handler.sendEmptyMessage( 1);
								} else {
									// On failure with fewer than four counted geocode errors, the
									// cooldown is cancelled so the user can retry at once. With a
									// known position, the coordinates-only dialog (type 8) offers
									// to store the point as pending; otherwise code 10 reports
									// that there is no position. When the count reaches four, it
									// resets and the cooldown message is shown.
									if (geocodeCount<4) {
										timer.cancel();
										flag_click=false;
										if (i_Lon != 0 && i_Lat != 0) {
											alertdg = getAlertDialog(getResources().getString(R.string.get_address_failed2)		,8);
											alertdg.setCancelable(false);
											alertdg.show();
										} else {
											handler.sendEmptyMessage(10);
										}										
									} else {
										geocodeCount=0;
										handler.sendEmptyMessage( 3);
									}
									
								}
							} else {
								// A click during the cooldown only reports the seconds left.
								handler.sendEmptyMessage(3);
							}  

							Looper.loop();
						}
					}).start();
				}
			});

			btnGetData.setOnClickListener(new View.OnClickListener() {

				// Counts pending rows: code 8 offers to replay them (dialog 10) and code 7 says
				// there are none. During the check-in cooldown it shows the remaining seconds
				// instead.
				public void onClick(View v) {

					progressDialog = ProgressDialog.show(Main2.this,
							"",getResources().getString(R.string.progress_wait_message));

					if (flag_click) {
						handler.sendEmptyMessage(3);
					}else {
						boolean flagToDo=false;
						db = helper.getWritableDatabase();
						Cursor cur = db.rawQuery("SELECT * FROM " + table_name + " WHERE Checkin = 0;",null);
						int x = cur.getCount();
						cur.close();
						if (x > 0) {
							flagToDo = true;								
						}	
						db.close();
						if (flagToDo) {
							handler.sendEmptyMessage(8);
						} else {
							handler.sendEmptyMessage(7);
						}
					}
				}

			});   
			// On a fresh start (not a return from the map or from another screen), a spinner
			// covers the first 10 seconds while the first fixes arrive; a background thread
			// dismisses it after sleeping.
			if(isBack==false&&whenBack==false) {
			final ProgressDialog dialog =ProgressDialog.show(this, "", getResources().getString(R.string.get_location)); 
			new Thread(new Runnable() { 
                  @Override
                  public void run() { 
                              try {
                                      Thread.sleep(10 * 1000);
                              } catch (InterruptedException e) { 
                                      e.printStackTrace();
                              } 
                              dialog.dismiss(); 
                      }
              }).start();	
			}
			if (isBack) {
				alertdg = getAlertDialog(str_Location, 6);
				alertdg.setCancelable(false);
				alertdg.show(); 
			}
		}  else {
			Intent intent = new Intent();
			intent.setClass(Main2.this,setting2.class);	
			Bundle bundle = new Bundle();
			bundle.putBoolean("FirstRegister",true);
			intent.putExtras(bundle);
			startActivity(intent);	
			finish();
			
		}
	}
	

	/**
	 * Builds a dialog chosen by type x but does not show it; callers make it non-cancelable and
	 * show it. Any open spinner is dismissed first unless a replay is running. Types 2, 4, 9 and
	 * 11 show text with OK, 0 shows the registration notice, 3 shows the success message with the
	 * address, and 7 shows text whose OK refreshes the pending count.
	 */
	private AlertDialog getAlertDialog(String _strLoc, int x) {
		if (progressDialog != null && progressDialog.isShowing()	&& !redoCycle) {
			progressDialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (x == 0) {
			builder.setTitle(getResources().getString(R.string.register_title));
			builder.setMessage(getResources().getString(R.string.register_message));

			builder.setPositiveButton(getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});  
		} else if (x == 1) {
			builder.setTitle(getResources().getString(R.string.please_select ));
			builder.setMessage( _strLoc);
			builder.setPositiveButton(getResources().getString(R.string.upload),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (flag_upload) {
								final ProgressDialog pLog = ProgressDialog.show(Main2.this, "", getResources().getString(R.string.progress_wait_message), true);
								new Thread(new Runnable() {
									@Override
									public void run() { 
										 
										Looper.prepare();
										todoCheckin();								 
										if (checkValue == 0) {
											handler.sendEmptyMessage( 0);
										} else {
											switch(checkValue){												   
											case -2: handler.sendEmptyMessage( 5);break;
											case -1: handler.sendEmptyMessage( 2);break;
											}	
										}
										pLog.dismiss();
										Looper.loop();											 

									}
								}).start();

							} else {
								handler.sendEmptyMessage(9);
							}
						}
					});

			builder.setNeutralButton(getResources().getString(R.string.un_upload), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			// Map button: toSeeMap lets onResume offer the upload again on return. The position is
			// sent in degrees, e.g. an s_Lat of 25033000 gives 25.033.
			builder.setNegativeButton(getResources().getString(R.string.go_to_map), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {			
					toSeeMap = true; 
					Intent _intent = new Intent();
					_intent.setClass(Main2.this, MapViewActivity.class);

					Bundle _bundle = new Bundle();			   
					_bundle.putDouble("lat", s_Lat / 1E6);
					_bundle.putDouble("lon", s_Lon / 1E6);
					_intent.putExtras(_bundle);
					startActivity(_intent);
				}
			});
		} else if (x == 2) {
			builder.setTitle(getResources().getString(R.string.title));
			builder.setMessage(getResources().getString(R.string.get_address_failed));
			builder.setPositiveButton(getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			}); 
		} else if (x == 3) {
			builder.setTitle(getResources().getString(R.string.checkin_success));
			builder.setMessage(getResources().getString(R.string.suc_loc) + ": " + _strLoc);
			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}});
		} else if (x == 4) {
			builder.setTitle(getResources().getString(R.string.title));
			builder.setMessage(_strLoc);

			builder.setPositiveButton(getResources().getString(R.string.btn_ok),new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

				}
			});  
		} else if (x == 5) {
			builder.setTitle(getResources().getString(R.string.title));
			// With 12 seconds left, for example, the message is the cooldown text, then 12, then
			// the seconds string.
			builder.setMessage(_strLoc  + String.valueOf(timecount) + getResources().getString(R.string.second_value));
			builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}});
		} else if (x == 6) {
			// The same choice as type 1 but without the map button, shown after returning from the
			// map; it clears toSeeMap so a later resume does not show it again.
			toSeeMap = false;
			builder.setTitle(getResources().getString(R.string.please_select ));
			builder.setMessage( _strLoc);
			builder.setPositiveButton(getResources().getString(R.string.upload),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {


							if (flag_upload) {
								final ProgressDialog pLog = ProgressDialog.show(Main2.this, "", getResources().getString(R.string.progress_wait_message), true);
								new Thread(new Runnable() {
									@Override
									public void run() { 
										 
										Looper.prepare();
										todoCheckin();								 
										if (checkValue == 0) {
											handler.sendEmptyMessage( 0);
										} else {
											switch(checkValue){												   
											case -2: handler.sendEmptyMessage( 5);break;
											case -1: handler.sendEmptyMessage( 2);break;
											}	
										}										 
										pLog.dismiss();
										Looper.loop();											 

									}
								}).start();							 

							} else {
								handler.sendEmptyMessage(9);
							}
						}
					});
			builder.setNeutralButton(getResources().getString(R.string.un_upload), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

		} else if (x == 7) {
			builder.setTitle(getResources().getString(R.string.title));
			builder.setMessage(_strLoc);
			builder.setPositiveButton(getResources().getString(R.string.btn_ok),new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					onClickSetIncrement(false);
				}
			});
		} else if (x == 8) {
			builder.setTitle(getResources().getString(R.string.please_select ));
			builder.setMessage(_strLoc );
			builder.setPositiveButton(getResources().getString(R.string.record_latlng),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Stores the current scaled coordinates and address with checkin
							// false, so the row joins the pending list; code 6 then refreshes the
							// count.
							db = helper.getWritableDatabase();
							ContentValues cv = new ContentValues();
							cv.put("userid",str_id);        				 

							cv.put("longitude", i_Lon);
							cv.put("latitude", i_Lat);
							cv.put("address",str_Location);
							cv.put("checkin",false);
							db.insert(table_name, null, cv);
							handler.sendEmptyMessage( 6);
						}
					});

			builder.setNegativeButton(getResources().getString(R.string.un_upload), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		} else if (x == 9) {
			builder.setTitle(getResources().getString(R.string.title));
			builder.setMessage( _strLoc);
			builder.setPositiveButton(getResources().getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}});
		} else if (x == 10) {
			builder.setMessage(_strLoc );
			builder.setPositiveButton(getResources().getString(R.string.upload2),
					new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							final ProgressDialog pLog = ProgressDialog.show(Main2.this, "", getResources().getString(R.string.progress_wait_message), true);
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Replays only when no check-in cooldown is running.
									// re_do_flag is reset here and set by do_checkin when any
									// replayed row succeeds, which selects code 4; if none
									// succeeded and the last attempt left result empty, code 5 is
									// shown.
									Looper.prepare();
									if (!flag_click) {	
										re_do_flag = false;
										redoCycle=true;										 
										redoCheckin();
										if (re_do_flag) {
											redoCycle=false;
											handler.sendEmptyMessage(4);
										} else {
											redoCycle=false;
											if (result == "") {	
												handler.sendEmptyMessage( 5);
											}
										}	
																				  
									}
									pLog.dismiss();
									Looper.loop();
								}
							}).start();
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.un_upload), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
		} else if (x == 11) {
			builder.setTitle(getResources().getString(R.string.title));
			builder.setMessage( _strLoc);
			builder.setPositiveButton(getResources().getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});
		}
		return builder.create();
	}

	/**
	 * Scans all installed packages for the maps package name, skips entries with no versionName
	 * and stops at the first match.
	 */
	protected boolean checkGoogleMap() {
		boolean isInstallGMap = false;
		final List<PackageInfo> packs = getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			final PackageInfo p = packs.get(i);
			if (p.versionName == null) {
				continue;
			} else {
				if (GOOGLE_MAPS_PACKAGE.equals(p.packageName)) {
					isInstallGMap = true;
					break;
				}
			}
		}
		return isInstallGMap;
	}


	/**
	 * Picks the enabled provider that best matches fine accuracy at low power and stores it in
	 * bestProvider for onResume. It seeds the position from the last GPS fix, falling back to the
	 * last network fix, and applies that fix.
	 */
	private void locationServicelnitial() {
		lms = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		bestProvider = lms.getBestProvider(criteria, true);
		if(lms.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			location = lms.getLastKnownLocation(LocationManager.GPS_PROVIDER);		     
			if (location == null) {
				location = lms.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

		} else {   
			location = lms.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}	
		updateWithNewLocation(location);


	}
	/**
	 * Derives every coordinate form from one fix, e.g. latitude 25.0 and longitude 121.5 give an
	 * s_Lat of 25000000, an i_Lat of 9000000 and an i_Lon of 43740000. The spinner is dismissed
	 * only when both scaled values are positive and no replay is running. A null fix changes
	 * nothing.
	 */
	private void updateWithNewLocation(Location location) {
		if (location != null) {
			d_Lon = location.getLongitude(); // 取得經度
			s_Lon = (int) (d_Lon * 1E6);
			d_Lat = location.getLatitude(); // 取得緯度
			s_Lat = (int) (d_Lat * 1E6);    
			i_Lon = (int) (d_Lon * 360000.0);
			i_Lat = (int) (d_Lat * 360000.0);
			if (i_Lon> 0 && i_Lat >0 ) {
				if (progressDialog != null && progressDialog.isShowing()	&& !redoCycle) {
					progressDialog.dismiss();
				}
			}
			str_longitude = String.valueOf(d_Lon);
			str_latitude = String.valueOf(d_Lat); 
		} 
	}



	/**
	 * A fix more than 30 s newer always wins and one more than 30 s older always loses. Otherwise
	 * it wins if it is more accurate, if it is newer and not less accurate, or if it is newer,
	 * from the same provider and at most 200 m less accurate. For example, a fix 10 s newer with
	 * accuracy 50 against 30 gives a delta of 20 and is accepted only from the same provider.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean retVal = false;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			retVal = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > UPDATE_TIME;
			boolean isSignificantlyOlder = timeDelta < -UPDATE_TIME;
			boolean isNewer = timeDelta > 0;

			// If it's been more than thirty seconds since the current location, use the new location
			if (isSignificantlyNewer) {
				retVal = true;
			} else if (isSignificantlyOlder) {
				// If the new location is more than thirty seconds older, it must be worse
				retVal = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta =(int) (location.getAccuracy() - currentBestLocation.getAccuracy()); 
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200; 
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation. getProvider());

				if (isMoreAccurate) {
					retVal = true;
				} else if (isNewer && !isLessAccurate) {
					retVal = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					retVal = true;
				}
			}
		}
		return retVal;
	}

	/**
	 * Equality that handles null: two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}  

	/**
	 * Applies the same conversions as updateWithNewLocation to a fix, including the conditional
	 * spinner dismissal.
	 */
	private void getLocation(Location location) {

		if (location != null) { 
			d_Lon = location.getLongitude(); // 取得經度
			s_Lon = (int) (d_Lon * 1E6);
			d_Lat = location.getLatitude(); // 取得緯度
			s_Lat = (int) (d_Lat * 1E6);  		 	 
			i_Lon = (int) (d_Lon * 360000.0);
			i_Lat = (int) (d_Lat * 360000.0);
			if (i_Lon> 0 && i_Lat >0) {
				if (progressDialog != null && progressDialog.isShowing() && !redoCycle) {
					progressDialog.dismiss();
				}
			}
			 
			str_longitude = String.valueOf(d_Lon);
			str_latitude = String.valueOf(d_Lat);    	       		 

		}
	}

	/**
	 * The first fix is always taken; later fixes replace currentLocation only when
	 * isBetterLocation accepts them.
	 */
	@Override
	public void onLocationChanged(Location arg0) {     
		if (currentLocation != null) {
			if (isBetterLocation(arg0, currentLocation)) {
				currentLocation = arg0;     
				this.updateWithNewLocation(arg0);   	
			} else {
				// The new fix is not better than the current one
				Log.v("GPSTEST", "Not very good");
			}

		} else {
			currentLocation = arg0;
			this.updateWithNewLocation(arg0);
		}

	}

	/**
	 * When a provider this activity listens to is disabled, network updates to the anonymous
	 * listener stop and GPS updates to it are requested again.
	 */
	@Override
	public void onProviderDisabled(String arg0) {
		lms.removeUpdates(networkLocationListener);   
		lms.requestLocationUpdates( LocationManager.GPS_PROVIDER, 3000, 0, gpsLocationListener);
	}
	/**
	 * Re-selects the provider and re-seeds the last position when a provider comes back.
	 */
	@Override
	public void onProviderEnabled(String arg0) {
		locationServicelnitial();
	}
	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	/**
	 * Makes a blocking network call, so callers run it off the UI thread. It returns null when no
	 * position is known (i_Lon or i_Lat is 0) or on failure, and otherwise the formatted_address
	 * of the first result. The scaled values are turned back into degrees, e.g. an i_Lat of
	 * 9000000 gives 25.0.
	 */
	public String rerutnLocation() { 
		String stReturn = null;
		HttpURLConnection httpconn=null; 
		StringBuffer sb = new StringBuffer();
		if (i_Lon != 0 && i_Lat != 0){

			String _strLon  = String.valueOf(i_Lon / 360000);
			String _strLat = String.valueOf( i_Lat / 360000);
			if ( _strLon != null && _strLat != null) { 
				try	{
					URL url = new URL("http://maps.google.com/maps/api/geocode/json?latlng=" + _strLat + "," + _strLon + "&sensor=false&language=zh-tw" );
					httpconn = (HttpURLConnection)url.openConnection();
					httpconn.setConnectTimeout(30000);
					httpconn.setReadTimeout(30000);		
					// A non-200 reply leaves the buffer empty, so parsing fails with a
					// JSONException and counts toward geocodeCount like any other error; an empty
					// results array counts the same way.
					if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream() ));
						// Convert Stream to String
						String strLine;			
						while ((strLine = input.readLine()) != null) {
							sb.append(strLine ); 
						}
						input.close();                    
					}	
					String jsonOutput = sb.toString();	
					JSONObject jsonOb = new JSONObject(jsonOutput);
					stReturn = jsonOb.getJSONArray("results").getJSONObject(0).getString("formatted_address");
					if (stReturn.length() >0) 
						checkAddress = true;
				} catch (MalformedURLException e)	{				
					geocodeCount++;
					e.printStackTrace();
				} catch (IOException e) { 				
					geocodeCount++;
					e.printStackTrace();
				} catch (JSONException e) {				
					geocodeCount++;
					e.printStackTrace();
					
				} finally	{
					if (httpconn != null ) {
						httpconn.disconnect();
					}
				}

			}
		}    		 

		return stReturn;
	}    

	/**
	 * Sends one InsertPunchDataLatlng SOAP call and returns true only when the reply has exactly
	 * two characters. A null address returns false, and an empty one returns false without a call.
	 * Any exception during the call is swallowed and leaves false. The toast for an unexpected
	 * reply needs a Looper on the calling thread, which the worker threads prepare.
	 */
	public boolean do_checkin(String str_id, String str_pwd, String geoLocation,String macAddress,String phoneType ,String checkinTime,Integer iSubmit, String strLon,String strLat) {

		flag=false;
		SoapObject request = new SoapObject(NAMESPACE, METHOD_CHECKIN);		 
		request.addProperty("userID", str_id);
		request.addProperty("password", str_pwd);
		Calendar c= Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	 
		// An empty checkinTime means a live punch stamped with the current time. A stored time is
		// parsed in the same yyyy-MM-dd HH:mm:ss form and moved forward eight hours, e.g. 09:00:00
		// is sent as 17:00:00.
		if (checkinTime.length() <=0) {
			String formattedDate = df.format(c.getTime());
			request.addProperty("punchTime", formattedDate);
		} else {
			Date d1 = null;
			try {
				d1 = df.parse(checkinTime);
			} catch (Exception e) { 				 
			}    
			c.setTime(d1);
			c.add(Calendar.HOUR,+8);
			String formattedDate = df.format(c.getTime());
			request.addProperty("punchTime", formattedDate);
		}

		if(geoLocation != null) {
			if (geoLocation.length() > 0) {  			 
				request.addProperty("googleLocation",geoLocation);
				request.addProperty("macAddress", macAddress);
				request.addProperty("phoneType",phoneType);   
				request.addProperty("firstSubmit", iSubmit);
				// latLng is sent latitude first, then longitude, separated by a comma.
				request.addProperty("latLng", strLat +"," + strLon);
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// dotNet switches ksoap2 to its .NET-compatible encoding, matching the .asmx
				// service.
				envelope.dotNet = true;
				// assign all addProperty to request to enveolpe 
				envelope.setOutputSoapObject(request);	 
				// set POST url		
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,Timeout);
				try	{
					androidHttpTransport.call(MemberCheckin_SOAP_ACTION, envelope);
					if (envelope.getResponse() != null) {           	 
						SoapPrimitive response = (SoapPrimitive) envelope
								.getResponse();

						result = response.toString();    	 
						if (result.length() == 2) {
							
							flag = true;
							result = getResources().getString(R.string.checkin_success) + geoLocation;
							// An iSubmit of 0 marks a replay; its success sets re_do_flag for the
							// replay result dialog.
							if (iSubmit == 0) {
								re_do_flag = true;
							}   			 
						} else {
							Toast toast = Toast.makeText(Main2.this,result, Toast.LENGTH_LONG);					 	
							toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);					
							toast.show();
						}
					}                  	                  


				} catch (Exception exception) {
					 
				} finally {  
					if (androidHttpTransport != null) {
						androidHttpTransport.reset();
					}

				}
			} 
		} else {
			return false;
		}

		return flag;
	}	

	private int checkValue =0;
	/**
	 * Every attempt with an address is stored locally: with checkin true and a type 3 dialog after
	 * a successful upload, and otherwise with checkin false and a type 4 failure dialog, so failed
	 * rows join the pending list.
	 */
	private void todoCheckin() {
		checkValue =0;
		db = helper.getWritableDatabase();
		if(checkInternetConnection()) {
			if (str_Location != null && str_Location.length() > 0) {  
				SharedPreferences spSetting = getSharedPreferences("setxml",Context.MODE_PRIVATE);	        		
				str_url = spSetting.getString("row1", "");
				str_port = spSetting.getString("row2", "");
				str_userid = spSetting.getString("row3", "");
				str_pass = spSetting.getString("row4", "");	  

				URL = (str_url.startsWith("https://") ? "" : "http://") +  str_url.replace("http://", "") +":" + str_port + "/" + wsName;
				str_id = str_userid ;
				str_pwd = str_pass;
				MemberCheckin_SOAP_ACTION = URL + "/" + METHOD_CHECKIN;
				if (do_checkin(str_id, str_pwd, str_Location,str_MacAddress,str_PhoneType,"",1,str_longitude,str_latitude)) { 
					ContentValues cv = new ContentValues();   			 
					cv.put("userid",str_id);  				 
					// Coordinates are stored multiplied by 360000; redoCheckin reads them back as
					// integers.
					cv.put("longitude", i_Lon);
					cv.put("latitude", i_Lat);
					cv.put("address",str_Location);
					cv.put("checkin",true);
					db.insert(table_name, null, cv);
					
					alertdg = getAlertDialog(str_Location,3);
					alertdg.setCancelable(false);
					alertdg.show();
				}  else {
					ContentValues cv = new ContentValues();   			 
					cv.put("userid",str_id);  				 
					cv.put("longitude", i_Lon);
					cv.put("latitude", i_Lat);
					cv.put("address",str_Location);
					cv.put("checkin",false);
					db.insert(table_name, null, cv);
					
					
					alertdg = getAlertDialog(getResources().getString(R.string.redo_failed_msg), 4);
					alertdg.setCancelable(false);
					alertdg.show();  			
				} 
			} else {
				checkValue = -1;
			}
		} else {
			checkValue = -2;
		}
	}

	/**
	 * Replays pending rows in query order, with at most five passes per call, so with seven
	 * pending rows only the first five are tried. Column 6 supplies the original punch time for
	 * do_checkin.
	 */
	private void redoCheckin() {
		db = helper.getWritableDatabase();
		if (checkInternetConnection()) {
			Cursor cur = db.rawQuery("SELECT * FROM " + table_name + " WHERE Checkin = 0;",null);
			cur.moveToFirst();
			int x=0;
			do {
				if (cur.isAfterLast() == true) {
					break;
				} 						
				result = "";
				String _strAdd =null;
				int uid = cur.getInt(0);	
				Integer _lon = cur.getInt(2);
				Integer _lat = cur.getInt(3);
				// A row's stored scaled coordinates are loaded into i_Lon/i_Lat only when both are
				// non-zero, so rerutnLocation geocodes that row's position; otherwise those fields
				// keep their previous values.
				if (_lon != 0 && _lat != 0) {
					i_Lon = Double.valueOf(_lon.toString());
					i_Lat = Double.valueOf(_lat.toString());
					_strAdd = cur.getString(4);
				}
				// A missing or empty stored address is looked up again from the coordinates now in
				// i_Lon/i_Lat.
				if (_strAdd == null || _strAdd.length() <=0) {
					_strAdd =rerutnLocation();
				}

				String _strDateTime = cur.getString(6);

				SharedPreferences spSetting = getSharedPreferences("setxml",Context.MODE_PRIVATE);	        		
				str_url = spSetting.getString("row1", "");
				str_port = spSetting.getString("row2", "");
				str_userid = spSetting.getString("row3", "");
				str_pass = spSetting.getString("row4", "");	  
	  
				URL = (str_url.startsWith("https://") ? "" : "http://") +  str_url.replace("http://", "") +":" + str_port + "/" + wsName;
				
				str_id = str_userid ;
				str_pwd = str_pass;
				MemberCheckin_SOAP_ACTION = URL + "/" + METHOD_CHECKIN;
				// The cursor moves on only after the server check passes; when the check fails,
				// the same row is tried on the next pass, which still counts toward the five.
				if (checkServerConnection()) {
					if (do_checkin(str_id, str_pwd, _strAdd,str_MacAddress,str_PhoneType,_strDateTime,0,String.valueOf(i_Lon/360000),String.valueOf(i_Lat/360000))) {					 
						ContentValues cv = new ContentValues();
						cv.put("checkin",true); 
						// A successful row is switched to checkin true by its column-0 key, which
						// removes it from the pending count.
						db.update(table_name, cv,"unid=?",new String[] {Integer.toString(uid)});		
					}
					cur.moveToNext();
				}
				x ++;
				if (x>4) {
					break;						
				}
			} while (true) ;
		} else {
			Toast toast = Toast.makeText(Main2.this,getResources().getString(R.string.error_no_internet), Toast.LENGTH_LONG);					 	
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);					
			toast.show();
		}
		db.close();
	}




	/**
	 * Only false does anything: it recounts pending rows and relabels the button, e.g. 未傳送(2).
	 */
	public void onClickSetIncrement(Boolean _flag) {
		if (!_flag) {
			db = helper.getWritableDatabase();
			btnGetData = (Button)findViewById(R.id.imageButton1);
			Cursor cur = db.rawQuery("SELECT * FROM " + table_name + " WHERE Checkin = 0;",null);
			int x = cur.getCount();
			cur.close();
			db.close();
			if (x > 0) {
				btnGetData.setText("未傳送(" + Integer.toString(x) + ")");
			} else {
				btnGetData.setText("未傳送(0)");
			}
		}
	}

	private long exitTime = 0;
	/**
	 * Back must be pressed twice within 2000 ms to exit; presses 1.5 s apart close the app, while
	 * presses 3 s apart only show the toast again.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.close_app_message),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				close();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Broadcasts the ExitApp action for other screens to act on, then finishes this one.
	 */
	public void close() {
		Intent intent = new Intent();
		intent.setAction("ExitApp");
		sendBroadcast(intent);
		super.finish();
	}

	/**
	 * Checks that the service page can be reached, with a 30-second connect timeout; it returns
	 * true only on HTTP 200 and false on other codes or exceptions.
	 */
	public boolean checkServerConnection() {
		boolean status = false;
		HttpURLConnection connection=null;
		try {
			URL url = new URL((str_url.startsWith("https://") ? "" : "http://") + str_url.replace("http://", "") + ":" + str_port + "/WebService/Service.asmx");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30000);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				status = true;
			} else { 
				status = false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return status;
	}
	/**
	 * True when the mobile or Wi-Fi network is connected or connecting; the mobile info is
	 * null-checked because devices without a mobile network may not report it.
	 */
	public boolean checkInternetConnection() {
		boolean result = false;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null) {
			State mobile = mobileInfo.getState(); // mobile
			if (mobile == State.CONNECTED || mobile == State.CONNECTING) 
				result = true;
		}
		State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
		.getState(); // wifi
		if (wifi == State.CONNECTED || wifi == State.CONNECTING) 
			result = true;
		return result;
	}   

	/**
	 * Writes d_* and i_* straight from each GPS fix, without the isBetterLocation filter and
	 * without updating s_* or the str_* strings. Each GPS fix also stops updates to
	 * networkLocationListener so they do not overwrite GPS values.
	 */
	private final LocationListener gpsLocationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				Log.i("gps status","GPS out of service\n");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.i("gps status","GPS temporarily unavailable\n");
				break;
			case LocationProvider.AVAILABLE:
				Log.i("gps status","GPS available again\n");
			}
		}
		@Override
		public void onProviderEnabled(String provider) {
			Log.i("gps enabled","GPS Provider Enabled\n");
		}
		@Override
		public void onProviderDisabled(String provider) {
			Log.i("gps disabled", "GPS Provider Disabled\n");

		}
		@Override
		public void onLocationChanged(Location location) {
			lms.removeUpdates(networkLocationListener);
			d_Lon = location.getLongitude(); // 取得經度
			d_Lat = location.getLatitude(); // 取得緯度
			i_Lon = (int) (d_Lon * 360000.0);
			i_Lat = (int) (d_Lat * 360000.0);    
			Log.i("lon, lat", "New GPS location: "+
					String.format("%9.6f", location.getLatitude())  + ", " +
					String.format("%9.6f", location.getLongitude()) + "\n");
		}
	};
	/**
	 * Works like the GPS listener but leaves other registrations alone; its updates stop once a
	 * GPS fix arrives or a provider is disabled.
	 */
	private final LocationListener networkLocationListener = new LocationListener() {  
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				Log.i("Network location status","Network location out of service\n");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.i("Network location status","Network location temporarily unavailable\n");
				break;
			case LocationProvider.AVAILABLE:
				Log.i("Network location status","Network location available again\n");
			}
		}
		public void onProviderEnabled(String provider) {
			Log.i("Network enabled","Network Provider Enabled\n");
		}
		public void onProviderDisabled(String provider) {
			Log.i("Network disabled","Network Provider Disabled\n");
		}
		public void onLocationChanged(Location location) {
			d_Lon = location.getLongitude(); // 取得經度
			d_Lat = location.getLatitude(); // 取得緯度
			i_Lon = (int) (d_Lon * 360000.0);
			i_Lat = (int) (d_Lat * 360000.0);    
			Log.i("lon, lat", "New Network location: "+
					String.format("%9.6f", location.getLatitude())  + ", " +
					String.format("%9.6f", location.getLongitude()) + "\n");
		}
	};
	
}
