/*
 * Runs the check-in screen. It gets a position fix from either the Baidu location SDK or the
 * platform LocationManager, turns it into a street address through direct geocoding or server-side
 * lookups, and sends a SOAP punch record with address, coordinates, MAC and optional picture name
 * to the configured service. A fix flows through onLocationed into the handler, which geocodes on
 * a worker thread and, on success, opens a three-minute upload window tracked by flag_upload and
 * MyCounter2. Punches that cannot reach the server go to a local SQLite table with Checkin = 0,
 * and a redo flow resubmits up to five of them with their stored time.
 */
package my.RalsaLia.com;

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
import android.graphics.drawable.AnimationDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.mobile.manager.LocationBDManager;
import com.mobile.utils.C;
import com.mobile.utils.CommonFunc;
import com.mobile.utils.ErrorDatabaseHelper;
import com.mobile.utils.ReadLoaclStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import my.RalsaLia.com.widget.UploadProcessDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements LocationListener itself so the activity can be registered with LocationManager next
 * to the separate GPS and network listener objects; all three write the same coordinate fields and
 * end in onLocationed.
 */
public class newCheckinActivity extends BaseActivity implements LocationListener  {
	private final String TAG = "newCheckinActivity";
	
	/**
	 * Thirty seconds in milliseconds; isBetterLocation treats fixes further apart than this in
	 * time as significantly newer or older, whatever their accuracy.
	 */
	private final static int CHECK_INTERVAL = 30*1000;
	private final static String NAMESPACE = "http://www.checkin-service.example/";
	private static String URL = "";
	private static String wsName = "WebService/service.asmx";
	private static String MemberCheckin_SOAP_ACTION = "";       
    	private static final String GET_NAME_BY_ID = "GetName";
	/**
	 * Chosen in onCreate from the stored web service version: a version above zero selects the
	 * method with picture support, otherwise the variant without it. MemberCheckin_SOAP_ACTION is
	 * derived from it, so it must be set before that string is built.
	 */
	private static String METHOD_CHECKIN = "InsertPunchDataLatlngPicMulti";      
	private static String str_Location;
	private static String str_latitude; 
	private static String str_longitude; 
	/**
	 * Static reply text of the last do_checkin call; redoCheckin resets it to the empty literal
	 * before each row, and the redo dialog reads it afterwards to decide whether to send message
	 * 5.
	 */
	private static String result = "";
	private static String str_MacAddress;
	private ProgressDialog progressDialog;
	private String url;	
	private int Timeout = 30000;										//WebService TimeOut
	private final int REQUEST_CODE = 100;
	private int checkValue = 0;											
	private boolean flag=false;
	private static String str_PhoneType;
	
	//switch button
	ImageButton btnCheckin;
	Button btnGetData;
		
	/**
	 * Current fix in three forms: d_ in degrees, s_ in millionths of a degree (passed to the map
	 * screen), and i_ in units of 1/360000 degree, truncated toward zero. For example 25.0339
	 * degrees gives s = 25033900 and i = 9012204, and 9012204/360000.0 gives back 25.0339. The i_
	 * values are stored in the local table, and zero in either of them is treated as no fix.
	 */
	private double d_Lat =0;
	private double d_Lon =0;
	int s_Lat;
	int s_Lon;
	double i_Lat = 0;
	double i_Lon;
	/**
	 * True while the three-minute window after a resolved address is open; check-in actions submit
	 * only while it is set, and cancelTimer and MyCounter2.onFinish clear it.
	 */
	boolean flag_upload;
	boolean whenBack;
	private boolean re_do_flag = false;
	/**
	 * Cleared when the short counter finishes or the user declines in dialog type 1; the redo flow
	 * runs only while it is not true.
	 */
	boolean flag_click;
	private AlertDialog alertdg;
	//Timer for Increase
	MyCounter timer;
	/**
	 * timer counts down 30 seconds and lowers timecount, which dialog type 5 shows; timer2 counts
	 * the three-minute upload window and shows the seconds left through updateCounter. Both tick
	 * once a second.
	 */
	MyCounter2 timer2;
	/**
	 * times and waitTimes are in milliseconds; the Count fields hold the same spans in seconds, 30
	 * and 180, and are reset to those values whenever a counter stops or is cancelled.
	 */
	int times = 30*1000;
	int timecount = times/1000;
	int waitTimes = 3*60*1000; //3 mins
	int waitTimeCount = waitTimes/1000;
	boolean isBack;
	BadgeView badge;
	//DB parameter
	public String db_name	= "todo.sqlite";
	/**
	 * Rows in this table with Checkin = 0 are the unsent punches counted on the resubmit button
	 * and picked up by redoCheckin.
	 */
	public String table_name		= "todoDB";
	private Location location;
	
	SQLiteDatabase db;
    	final TodoDatabaseHelper helper = new TodoDatabaseHelper( this, db_name, null, 1);
    	
    	/**
    	 * Starts as GPS and is replaced by getBestProvier when the platform location service is
    	 * set up or relocation begins.
    	 */
    	private String bestProvider = LocationManager.GPS_PROVIDER; 
	private static final int LOCATION_MIN_DISTANCE = 0;//位置更新最小距离(m)
	private static final int LOCATION_MIN_TIME = 1500;//位置更新最小时间间隔(ms)
	/**
	 * Set while a redo submission runs so that getAlertDialog and the coordinate updaters leave
	 * the progress dialog showing until the redo ends.
	 */
	boolean redoCycle = false;
	private String userId;
	private static String str_id;
	private static String str_pwd;
	private String userPass;
	private String fileName;
	private String language="0";
	private LinearLayout avaliableTimeLyt,reCheckBtnLyt,cantLoction;
	private TextView  gpsIsEnableTvw , wifiIsEnableTvw , locationAddressTvw,lonlatTvw ;
	private ImageView reLocationImg;
	private TextView avilablTxt;
	private AnimationDrawable animationDrawable;
    
	private String urlPort;	
	private String userName;//sent to TakePictureActivity
	/**
	 * Stored web service version, re-read when dialog type 1 is built so the item list matches the
	 * current setting.
	 */
	private static int appVer = -1;
	Location currentLocation;
	
    	boolean isGPS;
    	private boolean getService = false;
    	private LocationManager lms;
    	private static String RETURN_SOAP_LOCATION = "";
    	private static String METHOD_BY_GET_ADDRESS = "GetLocationForMapApiByURL";
   
    	
    	static String errLogTable = "errLog";
    	/**
    	 * Backs the local error log table that AddAppLog falls back to when remote logging reports
    	 * failure.
    	 */
    	final ErrorDatabaseHelper errDbHelper = new ErrorDatabaseHelper(this, errLogTable, null, 1);
	/**
	 * Reads the MAC from WifiManager first; when that gives null or 02:00:00:00:00:00, the fixed
	 * value newer Android releases return instead of the real address, it asks
	 * CommonFunc.getWifiMacAddress. Both readings are logged. A null or empty result is logged and
	 * returned as is, and an exception is logged and yields null; callers treat either as no Wi-Fi
	 * seen and open the Wi-Fi settings.
	 */
	String GetDeviceMacAddress(){
		try{			
			WifiManager wm=(WifiManager)this.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf=wm.getConnectionInfo();
			   
			   
			String macAddress = wifiInf.getMacAddress();
			CommonFunc.AddAppLog2(userId, "mac1:"+macAddress);
			if(macAddress == null || macAddress.equals("02:00:00:00:00:00")){
				macAddress =CommonFunc.getWifiMacAddress();			
				CommonFunc.AddAppLog2(userId, "mac2:"+macAddress);
			}
			if(macAddress == null || "".equals(macAddress)){
				AddAppLog("System(GetDeviceMacAddress)", "MAC IS NULL");
			}
			    
			return  macAddress;
		}
		catch(Exception ex){
			AddAppLog("System(GetDeviceMacAddress)", ex.getMessage());
			return null;
		}
	}

	/**
	 * Maps the stored language setting onto the code sent as langVersion and used to pick a
	 * geocoder: stored 0 gives 2, 1 gives 1, 2 gives 0. With nothing stored, the locale country
	 * decides without that swap: TW gives 0, CN gives 1, anything else 2. A stored value outside 0
	 * to 2 leaves language unchanged. get_user_data repeats this mapping.
	 */
	private void  check_language(){
		String country = this.getResources().getConfiguration().locale.getCountry();
		String _defaultlan;
		if(country.equals("TW")){
			_defaultlan="0";
		}else if(country.equals("CN")){
			_defaultlan="1";
		}else{
			_defaultlan="2";
		}
		SharedPreferences mySettings=this.getSharedPreferences("iTimex_set", Context.MODE_PRIVATE);		
	    if(mySettings != null){
	       if( mySettings.getString("language", null) !=null ){
	          String _lan=mySettings.getString("language", _defaultlan );	       
	 		   
	 		   if (_lan.equals("0")){
	 			 language="2";
	 		   }else if (_lan.equals("1")){
	 			 language="1";
	 		   }else if (_lan.equals("2")){
	 			 language="0";

	 		   }
	       }
	       else{
	    	   language=_defaultlan;
	       }
	       
	    }
	}
	/**
	 * Refreshes language and the GPS and network indicators each time the screen comes back. After
	 * a trip to the map from dialog type 1, the choice dialog reopens if the upload window is
	 * still open; otherwise message 9 reports that the window has closed and offers to relocate.
	 */
	@Override
	protected void onResume() {
		super.onResume();		
		
		check_language();
		if (toSeeMap){
			if(flag_upload==true){
				alertdg=getAlertDialog(str_Location ,6);
				alertdg.setCancelable(false);
				alertdg.show();
			}else{
				handler.sendEmptyMessage(9);
			}
		}
		// lms exists only when the platform location service was chosen, so these indicators
		// reflect LocationManager's own provider state.
		if(lms!=null){
			 isGPS = lms.isProviderEnabled(LocationManager.GPS_PROVIDER);
		     if (isGPS){
		    	 getService=true;
		    	 gpsIsEnableTvw.setBackgroundResource(R.drawable.check_in_gps_enable);
					
		     }else{
		    	 gpsIsEnableTvw.setBackgroundResource(R.drawable.check_in_gps_disenable);
		     }
		     
		     boolean isNetworkEnable = lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		     if(isNetworkEnable){
		    	 wifiIsEnableTvw.setBackgroundResource(R.drawable.check_in_wifi_enable);
		     }else{
		    	 wifiIsEnableTvw.setBackgroundResource(R.drawable.check_in_wifi_disenable);
		     }
		}
		// With the Baidu manager active, its own view of GPS and network decides the indicators
		// instead.
		if(bdManager!=null){
			if(bdManager.gpsEnable()){
				gpsIsEnableTvw.setBackgroundResource(R.drawable.check_in_gps_enable);
			}else{
				gpsIsEnableTvw.setBackgroundResource(R.drawable.check_in_gps_disenable);
			}
			if(bdManager.netWorkEnable()){
				wifiIsEnableTvw.setBackgroundResource(R.drawable.check_in_wifi_enable);
			}else{
				wifiIsEnableTvw.setBackgroundResource(R.drawable.check_in_wifi_disenable);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Retries the MAC lookup when the user comes back, for instance from the Wi-Fi settings opened
	 * in onCreate, and opens those settings again if it is still missing.
	 */
	@Override
	public void onRestart(){
		super.onRestart();
		try{
			if(str_MacAddress == null || "".equals(str_MacAddress)){
				str_MacAddress = GetDeviceMacAddress();
				if(str_MacAddress == null || "".equals(str_MacAddress)){
			       Toast toast=Toast.makeText(this,getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT );		       
			       toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);			      
			       toast.show();
			       this.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),0);
				}
			}
			
		}
		catch(Exception ex){
			AddAppLog("System(onRestart)", ex.getMessage());
			
		}
	}
	    
	@Override
	protected void onDestroy() {
		
		cancelTimer();
		cancelLocation();
		// str_Location is static, so clearing it keeps a later instance from showing or submitting
		// this instance's address.
		str_Location = null;
		super.onDestroy();
		
	}

	/**
	 * Non-null only when the location setting is "2"; several methods test it to tell which
	 * location source is active.
	 */
	private LocationBDManager bdManager = null;
	/**
	 * Baidu fixes arrive with an address attached, so str_Location is filled before onLocationed,
	 * and the handler geocodes again only when that address is shorter than ten characters.
	 * Location stops after the first fix so later callbacks cannot overwrite the coordinates the
	 * address belongs to.
	 */
	private final LocationBDManager.LocationCallBack BDCallback = new LocationBDManager.LocationCallBack() {
		@Override
		public void onCurrentLocation(BDLocation location) {
			if(location != null){
			    try{
				System.out.println("BD location lan="+location.getLatitude()+"\tlon="+location.getLongitude());
			    	d_Lon = location.getLongitude();
			    	s_Lon = (int)(d_Lon*1E6);
			    	d_Lat= location.getLatitude();
			    	s_Lat=(int)(d_Lat*1E6);
			    	i_Lon = (int)(d_Lon*360000);
					i_Lat = (int)(d_Lat*360000);
					str_longitude=String.valueOf(d_Lon);
					str_latitude=String.valueOf(d_Lat);
					str_Location=location.getAddrStr();
					cancelLocation();
					onLocationed();
			    }
			    catch(Exception ex){
			    	AddAppLog("System(onCurrentLocation)", ex.getMessage());
			    }
			}
		}
	};
	
	/**
	 * Fetches the display name off the UI thread because getUserName makes a blocking SOAP call;
	 * userName stays null until it returns, and a picture request made earlier passes that null
	 * on.
	 */
	private void getNameThread()
	{
		new Thread(new Runnable(){
		    public void run() {		
			userName = getUserName(userId);
		    }
		}).start();		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{	
			// The version decides which SOAP check-in method and which dialog items are used for
			// the rest of this screen.
			appVer = ReadLoaclStore.getWebServiceVersion(this);
			if(appVer > 0){
				METHOD_CHECKIN = "InsertPunchDataLatlngPicMulti";    
			}
			else{
				METHOD_CHECKIN = "InsertPunchDataLatlngMulti"; 
			}
			setContentView(R.layout.main3);
			get_user_data();
			if(url.length()>7 && urlPort.length()>0 && userId.length()>0 && userPass.length()>0){
							
				initView();
				initListener();
				String settingLocal=getLocationSetting();
				check_language();
				//启动定位服务
				if("2".equals(settingLocal) ){
					// Location starts before the buttons are wired so a fix can arrive while
					// set-up continues; setting "2" means the Baidu SDK, anything else the
					// platform service.
					initBDLocation();
					bdManager.startLocation();
				}else{
					locationServicelnitial();
				}
				Bundle bunde =this.getIntent().getExtras();
				if(bunde!=null ){
					boolean firstStart = bunde.getBoolean("firstStart");
					if(firstStart){
						isBack = false;
					}	
					boolean whenBack = bunde.getBoolean("back");
					if(whenBack){
						this.whenBack = true;
					}		
						
					boolean checkshowMsg = bunde.getBoolean("ShowMessage");
					if(checkshowMsg){
						alertdg = getAlertDialog(this.getResources().getString(R.string.settings_register_success),0);
						alertdg.setCancelable(false);
						alertdg.show();
					}
		
					boolean checkbackfromMap = bunde.getBoolean("BACK_FROM_MAP");
					if(checkbackfromMap){
						isBack = true;
						// The map screen returns integer coordinates, kept as text here and later
						// sent as the latLng pair.
						str_longitude=String.valueOf(bunde.getInt("LON"));
						str_latitude=String.valueOf(bunde.getInt("LAT"));
					}
				}
				
				
				// Shows the count of unsent rows on the resubmit button at start-up.
				onClickSetIncrement(false);
				
				btnCheckin = (ImageButton) findViewById(R.id.checkin);
				btnGetData = (Button) findViewById(R.id.imageButton1);
				
				URL  = (url.startsWith("https://") ? "" : "http://") + url.replace("http://", "") + ":" + urlPort + "/" + wsName;			
				
				str_id=userId;
				str_pwd=userPass;
				
			    MemberCheckin_SOAP_ACTION = URL +"/"+METHOD_CHECKIN;
				// Without a MAC the user is sent to the Wi-Fi settings, since submissions carry
				// the MAC.
				str_MacAddress = GetDeviceMacAddress();		
				if(str_MacAddress == null || str_MacAddress.equals("")){
				       Toast toast=Toast.makeText(this, 
				    		   getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT );	
				       toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				       toast.show();
				       this.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),0);
				 }
		
				 str_PhoneType="0";
				 //Timer 
				 
				
			 	 timer = new MyCounter(times, 1000);
					// Only constructed here; the upload window starts once an address is resolved.
					timer2 = new MyCounter2(waitTimes, 1000);
					// Three cases: with an address, inside the upload window toSumitLoction runs
					// on a worker thread with its own Looper because it builds dialogs, and
					// outside it message 9 reports the closed window; with coordinates but no
					// address, dialog type 8 offers to store them for later; with neither, message
					// 10 reports the missing fix.
					btnCheckin.setOnClickListener(new Button.OnClickListener() {	
						public void onClick(View v) {
							try{
								if(str_Location != null && str_Location.length() > 0){
									
										if(flag_upload){
											new Thread(new Runnable() {
												public void run() {			
													try{ 
														Looper.prepare();
														toSumitLoction();
														Looper.loop();
													}
													catch(Exception ex){						
														AddAppLog("System(toSumitLoction)", ex.getMessage());
													}
												}
											}).start();	
										}else{
											handler.sendEmptyMessage(9);
										}
								}
								else if(i_Lon != 0 && i_Lat != 0){
									//无法定位到该位置
									alertdg=getAlertDialog(getResources().getString(R.string.get_address_failed2) ,8);
									alertdg.setCancelable(false);
									alertdg.show();
								}
								else{
									
									handler.sendEmptyMessage(10);
								}
							}
							catch(Exception ex){					
								AddAppLog("System(打卡onClick)", ex.getMessage());
							}
						}
					});
					// Stays disabled until onLocationed sees a non-zero fix.
					btnCheckin.setClickable(false);
	
					// Counts unsent rows before offering the resubmit dialog: any row leads to
					// message 8 and dialog type 10, none to message 7 and the nothing-to-upload
					// notice. The progress dialog opened here is dismissed when that next alert is
					// built.
					btnGetData.setOnClickListener(new Button.OnClickListener() {	
						public void onClick(View v) {
							try{
									progressDialog = ProgressDialog.show( newCheckinActivity.this, "",getResources().getString(R.string.progress_wait_message )); 
									boolean flagToDo = false;
								    db = helper.getWritableDatabase();
							    	//Get DateBase之筆數
								    Cursor cur = db.rawQuery("SELECT * FROM " + table_name + " WHERE Checkin = 0;", null);
									
									int x = cur.getCount();
									cur.close();
									if(x > 0){
										flagToDo =  true;
									}
									db.close();
									if(flagToDo){
										handler.sendEmptyMessage(8);
									}
									else{
										handler.sendEmptyMessage(7);
									}
							}
							catch(Exception ex){					
								AddAppLog("System(重新打卡)", ex.getMessage());
							}
						}
					});
	
					// A return from the map reopens the choice dialog for the address already
					// known.
					if(isBack){
							alertdg=getAlertDialog(str_Location ,6);
							alertdg.setCancelable(false);
							alertdg.show();
					}
					 // Runs last so the server address fields filled above are in place for the
					 // name lookup.
					 getNameThread();  
			}
			
		} catch (Exception e1) {
			AddAppLog("System(onCreate)", e1.getMessage());
		}		    
	}
	
	/**
	 * Binds the views, shows 0 on the upload counter and starts the relocation animation.
	 */
	private void initView(){		
		reLocationImg = (ImageView)findViewById(R.id.check_in_re_location);
		gpsIsEnableTvw = (TextView)findViewById(R.id.checkin_gps_is_enable);
		wifiIsEnableTvw = (TextView)findViewById(R.id.checkin_wifi_is_enable);
		locationAddressTvw = (TextView)findViewById(R.id.checkin_address_txt);
		lonlatTvw = (TextView)findViewById(R.id.checkin_lon_lat_txt);
		reLocationImg.setImageResource(R.anim.check_in_re_anim);		
		
		reCheckBtnLyt = (LinearLayout)findViewById(R.id.check_in_recheck_btn);
		avilablTxt = (TextView)findViewById(R.id.check_avilable_txt_id);
		avaliableTimeLyt = (LinearLayout)findViewById(R.id.check_in_upload_available_time_lyt);
		 
		cantLoction = (LinearLayout)findViewById(R.id.location_to_setting );
		
		Animation animFadein = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		Animation animFadeout = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	
		updateCounter(0);
		
		initAnimation();
		
	}
	
	/**
	 * Shows the seconds left in the upload window; MyCounter2 calls it each tick and with 0 when
	 * it finishes.
	 */
	private void updateCounter(int mCounter){

		avilablTxt.setText(String.valueOf((mCounter)));
		
	}

	/**
	 * Sets the animation drawable again before starting it, because the handler swaps in a static
	 * image once an address is resolved.
	 */
	private void initAnimation(){
		if(reLocationImg != null){
			reLocationImg.setImageResource(R.anim.check_in_re_anim);		
			animationDrawable = (AnimationDrawable)reLocationImg.getDrawable();	
			animationDrawable.start();
		}
	}		

	/**
	 * The relocate control closes the upload window, hides its time display, restarts the
	 * animation and asks for a new fix; cancelLocation runs first so the new requests start from
	 * no registrations. The cannot-locate control opens the location settings screen and finishes
	 * this activity, so the next visit runs onCreate again with the new setting.
	 */
	private void initListener() {
		
			reCheckBtnLyt.setOnClickListener(new View.OnClickListener() {		
				public void onClick(View v) {
					try{
						cancelTimer();
						handler.sendEmptyMessage(WHAT_UPDATE_AVALIABLE_TIME);
						if (animationDrawable !=null && animationDrawable.isRunning()){
							animationDrawable.stop();
						}
						reLocationImg.setImageResource(R.anim.check_in_re_anim);
						animationDrawable = (AnimationDrawable)reLocationImg.getDrawable();
						animationDrawable.start();					
						cancelLocation();								
						reLocation();
					}
					catch(Exception ex){
						AddAppLog("System(reLocation)", ex.getMessage());
					}
				}
			});
			
			cantLoction.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(newCheckinActivity.this, SettingLocationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("From_NewCheckin", true);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			});
	
	}
	private synchronized void toSumitLoction(){
		if(str_Location != null && (str_Location.trim().startsWith("\\u003c") || str_Location.trim().length() > 1000)){
			str_Location = null;
		}
		if(str_Location != null && str_Location.length() > 0){
			if(flag_upload){
				handler.sendEmptyMessage(1);
			}else{
				handler.sendEmptyMessage(9);
			}
		}
		else{
			timer.cancel();
			flag_click = false;
			if(i_Lon != 0 && i_Lat != 0){
				//无法定位到该位置
				alertdg=getAlertDialog(getResources().getString(R.string.get_address_failed2) ,8);
				alertdg.setCancelable(false);
				alertdg.show();
			}
			else{
				handler.sendEmptyMessage(10);
			}
		}
	}
	
	/**
	 * Builds, but does not show, the dialog chosen by dialogType 0 to 12; _strLoc is the title or
	 * message text. An open progress dialog is dismissed first unless a redo is running. Dialog
	 * types differ from handler message numbers: message 9, for example, builds type 11.
	 */
	private AlertDialog getAlertDialog(String _strLoc ,int dialogType ){
		 AlertDialog dialog1;
		 try{
			 if(progressDialog != null &&progressDialog.isShowing() && redoCycle == false){
				 progressDialog.dismiss();
			 }
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 if(dialogType == 0){
				 
				 builder.setTitle(this.getResources().getString(R.string.register_title));
				 builder.setMessage(this.getResources().getString(R.string.register_message));		
				 builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
				  });	
				 
			 }else if(dialogType == 1){
		
				 // Type 1 is the main check-in choice, titled with the address. Above version zero
				 // its items are check in, take picture and open map; otherwise check in and open
				 // map, which is why the map entry has a different index in the two switches
				 // below.
				 builder.setTitle(_strLoc);
				 builder.setIcon(android.R.drawable.ic_dialog_info);
				 appVer = ReadLoaclStore.getWebServiceVersion(this);
				 int i_check_in_btn_items = R.array.check_in_btn_items_V0;
				 if(appVer > 0){
					 i_check_in_btn_items = R.array.check_in_btn_items;
				 }
				 // Cleared so a punch from this dialog carries no picture unless
				 // TakePictureActivity returns one.
				 fileName = "";
				 builder.setItems(i_check_in_btn_items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(dialog != null)
							dialog.dismiss();		
						if(appVer > 0){
							switch(which){
							case 0:				
								
								checkIn();				
								break;
							case 1:
								// The picture path does not check in here: onActivityResult
								// uploads the photo and the upload callback then calls checkIn
								// with fileName set.
								Intent mIntent = new Intent(newCheckinActivity.this, TakePictureActivity.class);
								mIntent.putExtra("address", _strLoc);
								mIntent.putExtra("userName", userName);
								startActivityForResult(mIntent, REQUEST_CODE); 
								break;
							case 2:
								// Marks the trip so onResume reopens the choice on return. The map
								// gets degrees back from the microdegree fields, so 25033900
								// becomes 25.0339.
								toSeeMap=true;
								Intent _intent = new Intent();
								String locationSetting = getLocationSetting();
								if("2".equals(locationSetting)){
									_intent.setClass(newCheckinActivity.this, BDMapActivity.class);
								}
								else{
									_intent.setClass(newCheckinActivity.this, MapViewActivity.class);
								}
								
								Bundle _bundle=new Bundle();
								_bundle.putDouble("lat", s_Lat/1E6);			
								_bundle.putDouble("lon", s_Lon/1E6);
								_intent.putExtras(_bundle);
								startActivity(_intent);
								break;
							default:
								break;
							}
						}
						else{
							switch(which){
							case 0:				
								
								checkIn();				
								break;
							case 1:
								
								toSeeMap=true;
								Intent _intent = new Intent();
								String locationSetting = getLocationSetting();
								if("2".equals(locationSetting)){
									_intent.setClass(newCheckinActivity.this, BDMapActivity.class);
								}
								else{
									_intent.setClass(newCheckinActivity.this, MapViewActivity.class);
								}
								
								Bundle _bundle=new Bundle();
								_bundle.putDouble("lat", s_Lat/1E6);			
								_bundle.putDouble("lon", s_Lon/1E6);
								_intent.putExtras(_bundle);
								startActivity(_intent);
								break;
							default:
								break;
							}
						}
					}
				});
				 
				// Declining cancels both counters and resets the short count to 30 seconds, then
				// starts the three-minute window again, so the user keeps a full window to retry.
				builder.setNegativeButton(R.string.un_upload,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {							
							if(dialog != null)
								dialog.dismiss();
							if(timer != null){
								timer.cancel();
							}
							flag_click = false;
							timecount = times/1000; 
							cancelTimer();
							flag_upload = true;
							if(flag_upload){
								timer2.start();
							}
						}
					}
				 );		
			 }			
			 else if(dialogType == 2){
				 
				 builder.setTitle(this.getResources().getString(R.string.title));
				 builder.setMessage(this.getResources().getString(R.string.get_address_failed));		
				 builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
				  });	
				 
			 }
			 else if (dialogType == 3){
				 
				 builder.setTitle(this.getResources().getString(R.string.checkin_success));
				 builder.setMessage(getResources().getString(R.string.suc_loc)+": "+_strLoc);		
				 builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
				  });	

			 }
			 else if (dialogType == 4){
				 
				 builder.setTitle(this.getResources().getString(R.string.title));
				 builder.setMessage(_strLoc);		
				 builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
				  });	

			 }
			 
			 else if (dialogType == 5){
				 
				 builder.setTitle(this.getResources().getString(R.string.title));
				 // The message ends with the seconds left on the short counter.
				 builder.setMessage(_strLoc + " " + String.valueOf(timecount) + " " + getResources().getString(R.string.second_value));		
				 builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
				  });	

			 }
			 
			 else if (dialogType == 6){
				 // Type 6 is shown after the map; clearing toSeeMap stops onResume from showing it
				 // twice, and its upload button goes through checkIn, which still checks the
				 // window.
				 toSeeMap=false;
				 builder.setTitle(this.getResources().getString(R.string.please_select));
				 builder.setMessage(_strLoc);		
				 builder.setPositiveButton(getResources().getString(R.string.upload), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								checkIn();	
							}
				  });		
				 
				 builder.setNeutralButton(getResources().getString(R.string.un_upload), new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
				});	

			 }
			 else if (dialogType == 7){
				 
				 builder.setTitle(this.getResources().getString(R.string.title));
				 builder.setMessage(_strLoc);		
				 builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// After a successful redo the resubmit button count is refreshed.
								onClickSetIncrement(false);
							}
				  });	

			 }
			 else if (dialogType == 8){
				 // Type 8 is offered when coordinates exist but no address resolved; its positive
				 // button stores the fix as an unsent row.
				 builder.setTitle(this.getResources().getString(R.string.please_select));
				 builder.setMessage(_strLoc);		
				 builder.setPositiveButton(getResources().getString(R.string.record_latlng), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								recodeCheckInFailed();
							}
				  });		
				 
				 builder.setNegativeButton(getResources().getString(R.string.un_upload), new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
				});	
			 }
			 else if (dialogType == 9){
				 
				 builder.setTitle(this.getResources().getString(R.string.title));
				 builder.setMessage(_strLoc);		
				 builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
				  });	

			 }
			 else if (dialogType == 10){
				 builder.setMessage(_strLoc);		
				 // Resubmits unsent rows on a worker thread with a Looper because redoCheckin and
				 // do_checkin show toasts. redoCycle keeps other code from closing the progress
				 // dialog meanwhile. Any accepted row sets re_do_flag and leads to message 4;
				 // otherwise message 5 is sent only if result still refers to the empty literal, a
				 // reference comparison.
				 builder.setPositiveButton(getResources().getString(R.string.upload2), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								final ProgressDialog pLog = ProgressDialog.show(newCheckinActivity.this, "",
										getResources().getString(R.string.progress_wait_message), true);
								new Thread(new Runnable() {	
									public void run() {
										Looper.prepare();	
												if(flag_click!=true){
													re_do_flag = false;
													redoCycle=true;
													redoCheckin();				
													if(re_do_flag == true){
														redoCycle=false;
														handler.sendEmptyMessage(4);
													}else{
														redoCycle=false;
														if(result == ""){
															handler.sendEmptyMessage(5);
														}
													}
												}	
												pLog.dismiss();
										Looper.loop();
									}
								}).start();
							}
				  });
				 builder.setNegativeButton(getResources().getString(R.string.un_upload), new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
				});	

			 }
			 else if (dialogType == 11){
				 
				 // Type 11 follows a closed window: its button restarts the animation and requests
				 // a new fix, and a new address reopens the window.
				 builder.setTitle(this.getResources().getString(R.string.title));
				 builder.setMessage(_strLoc);		
				 builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 重新启动定位
								initAnimation();
								reLocation();
								
								
							}
				  });	

			 }
			 else if (dialogType == 12){
				 builder.setTitle(this.getResources().getString(R.string.title));
				 builder.setMessage(_strLoc);		
				 builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Type 12 closes the upload window when acknowledged.
								cancelTimer();
								
							}
				  });	

			 }
			 // Builder failures are logged and give null.
			 dialog1 = builder.create();
		 }
		 catch(Exception ex){	
			 dialog1 = null;
			 AddAppLog("System(getAlertDialog)", ex.getMessage());
		 }
		return dialog1;
	}
	
	/**
	 * Stores the current fix as an unsent row in 1/360000-degree units with whatever address is
	 * held, then message 6 refreshes the unsent count. No fileName is set, so the later resubmit
	 * carries no picture.
	 */
	private void recodeCheckInFailed(){
		db = helper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("userid",	str_id);
		cv.put("longitude",	i_Lon);
		cv.put("latitude",	i_Lat);
		cv.put("address",	str_Location);
		cv.put("checkin",	false);
		db.insert(table_name, null, cv);
		db.close();
		handler.sendEmptyMessage(6);
	}
	
    	/**
    	 * Stops the upload window and resets its seconds to 180; it leaves the 30-second counter
    	 * and the time display alone, which callers handle themselves.
    	 */
    	private void cancelTimer(){
    		if(timer2 !=null){
    			timer2.cancel();
    		}
    		flag_upload = false;
    		waitTimeCount = waitTimes/1000;
    	}

private void checkIn(){		
		
		if(flag_upload){
			final ProgressDialog pLog = ProgressDialog.show(newCheckinActivity.this, "",
			getResources().getString(R.string.progress_wait_message), true);
			new Thread(new Runnable() {	
				public void run() {
					try{
						Looper.prepare();
						todoCheckin();
						
						if(checkValue == 0)
						{
							handler.sendEmptyMessage(0);	
						}
						else{
							switch(checkValue){				
							case -1:
								handler.sendEmptyMessage(2);
								break;
							case -2:
								handler.sendEmptyMessage(5);
								break;								
							}
						}
						pLog.dismiss();
						// The thread then stays in Looper.loop, keeping a message queue for the
						// dialogs and toasts it created.
						Looper.loop();
					}
					catch(Exception ex){
						AddAppLog("System(checkIn)", ex.getMessage());
					}
				}
			}).start();
		}
		else{
			handler.sendEmptyMessage(9);
		}
	
	
	}
	
	/**
	 * Scans installed packages for the Google Maps package with a version name; an empty package
	 * list gives false.
	 */
	protected boolean checkGoogleMap() {
		boolean isInstallGMap=false;
		List<PackageInfo> packs = this.getPackageManager().getInstalledPackages(0);
		if(packs.size()>0){
			for(int i = 0; i < packs.size(); i++) {
				PackageInfo p = packs.get(i);
				if ((p.versionName != null)  && ("com.google.android.apps.maps".equals(p.packageName)) ){
					isInstallGMap = true;
					break;
				}
			}	
		}
		return isInstallGMap;
		
	}

	/**
	 * Uses the shared LocationBDManager instance with the application context and routes fixes to
	 * BDCallback; startLocation must be called separately.
	 */
	private void initBDLocation(){
		//初始化locationService
		System.out.println("BD location start");
    	bdManager = LocationBDManager.getInstance();
    	bdManager.init(getApplicationContext(), BDCallback);
	}
	
    	/**
    	 * Registers the separate network and GPS listeners at 1.5 seconds with no distance
    	 * threshold, then the activity itself for network updates and, when GPS is enabled, for
    	 * the best provider and GPS too, at 1 second and 1 metre. The first listener to report
    	 * calls cancelLocation, which removes all of these, so one fix is kept until a relocation.
    	 * onProviderEnabled calls this again.
    	 */
    	@SuppressWarnings("static-access")
    	private void locationServicelnitial(){
    		System.out.println("google location start");
		lms = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		bestProvider = getBestProvier();
		if(lms.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			location = new Location(LocationManager.GPS_PROVIDER);
			if(location == null){
				location = new Location(LocationManager.NETWORK_PROVIDER);
			}
		}
		else{
			location = new Location(LocationManager.NETWORK_PROVIDER);
		}
		lms.requestLocationUpdates(LocationManager.NETWORK_PROVIDER ,LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, networkLocationListener);
		lms.requestLocationUpdates(LocationManager.GPS_PROVIDER ,LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, gpsLocationListener);
		    
        	  // Fetches the service again and adds the activity as a listener, so it receives
        	  // fixes in addition to the two listener objects.
        	  lms = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
  			lms.requestLocationUpdates(lms.NETWORK_PROVIDER, 1000, 1, this);
        	  isGPS = lms.isProviderEnabled(LocationManager.GPS_PROVIDER);
     		   if (isGPS){
     			   getService=true;
     			   lms.requestLocationUpdates(bestProvider, 1000, 1, this);
     			   lms.requestLocationUpdates(lms.GPS_PROVIDER, 1000, 1, this);
     		   }
            
    	}
	
	/**
	 * Asks for an enabled provider matching fine accuracy and low power with cost allowed; falls
	 * back to GPS when the LocationManager has not been created.
	 */
	private String getBestProvier(){
		Criteria criteria =new Criteria();
    	  criteria.setAccuracy(Criteria.ACCURACY_FINE);//高精度
    	  criteria.setAltitudeRequired(false);//无海拔要求
    	  criteria.setBearingRequired(false);//无方位要求
    	  criteria.setCostAllowed(true);//允许有花费
    	  criteria.setPowerRequirement(Criteria.POWER_LOW);//低功耗
		
		return lms!=null?lms.getBestProvider(criteria, true):LocationManager.GPS_PROVIDER;
	}
	/**
	 * Fills every coordinate field from a fix; a null fix keeps the previous values.
	 */
	private void updateWithNewLocation(Location location) {
        if (location != null) {      
        	d_Lon = location.getLongitude();
        	s_Lon = (int)(d_Lon*1E6);
        	d_Lat= location.getLatitude();
        	s_Lat=(int)(d_Lat*1E6);
        	i_Lon = (int)(d_Lon*360000);
			    			   i_Lat = (int)(d_Lat*360000);
			    		// The progress dialog closes only when both i values are above zero, that
			    		// is north of the equator and east of the prime meridian, and not during a
			    		// redo.
			    		if((i_Lon > 0) && (i_Lat > 0)){
			    			if(progressDialog != null && progressDialog.isShowing() && redoCycle==false){
			    				progressDialog.dismiss();
			    			}	
			    		}
    		str_longitude=String.valueOf(d_Lon);
    		str_latitude=String.valueOf(d_Lat);
          
        }     
    }
	
	/**
	 * Accepts a new fix when there is no current one or it is over 30 seconds newer, and rejects
	 * it when over 30 seconds older. Within that span a more accurate fix wins, as does a newer
	 * one that is not less accurate, or a newer one from the same provider whose accuracy radius
	 * is at most 200 m larger. Example: 10 s newer, 50 m against 30 m: delta 20 is accepted from
	 * the same provider, rejected from another.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    boolean isBetter = false;
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        isBetter = true;
	    } else {
	        long timeDelta = location.getTime() - currentBestLocation.getTime();
	        boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;
	        boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;
	        boolean isNewer = timeDelta > 0;

	        if (isSignificantlyNewer) {
	            isBetter = true;
	        } else if (isSignificantlyOlder) {
	            isBetter = false;
	        } else {
	            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	            boolean isLessAccurate = accuracyDelta > 0;
	            boolean isMoreAccurate = accuracyDelta < 0;
	            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	            boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

	            
	            if (isMoreAccurate) {
	                isBetter = true;
	            } else if (isNewer && !isLessAccurate) {
	                isBetter = true;
	            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	                isBetter = true;
	            }
	        }
	    }
	    return isBetter;
	}

	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	
	/**
	 * Same conversion as updateWithNewLocation.
	 */
	private void getLocation(Location location) {
      if (location != null) {      
      	d_Lon = location.getLongitude();
      	s_Lon = (int)(d_Lon*1E6);
      	d_Lat= location.getLatitude();
      	s_Lat=(int)(d_Lat*1E6);
      	i_Lon = (int)(d_Lon*360000);
		    			   i_Lat = (int)(d_Lat*360000);
		    		if((i_Lon > 0) && (i_Lat > 0)){
		    			if(progressDialog != null && progressDialog.isShowing() && redoCycle==false){
		    				progressDialog.dismiss();
		    			}	
		    		}
  		str_longitude=String.valueOf(d_Lon);
  		str_latitude=String.valueOf(d_Lat);
        
      }
  }
	
	/**
	 * Handles fixes delivered to the activity itself. Updates stop at once; the first fix is
	 * always taken and later ones only when isBetterLocation accepts them, and onLocationed runs
	 * either way with whatever the fields hold.
	 */
	public void onLocationChanged(Location newLocation) {
    	//设置移动后获取最新的位置信息
		cancelLocation();
	      if(currentLocation != null){
		    	if(isBetterLocation(newLocation, currentLocation)){
		    		currentLocation = newLocation;
		    		updateWithNewLocation(newLocation);
		    	}else{
		    		Log.v("GPSTEST", "Not very good");
		    	}
    	  }else{
	    	currentLocation = newLocation; 
	    	updateWithNewLocation(newLocation);   
	      }
    	  System.out.println("implements location get");
    	  onLocationed();
     }

	
	
	/**
	 * Greys the matching indicator, drops the network listener and requests GPS again every 3
	 * seconds through the dedicated GPS listener.
	 */
	public void onProviderDisabled(String provider) {
		if(provider!=null && provider.equals(LocationManager.GPS_PROVIDER)){
			gpsIsEnableTvw.setBackgroundResource(R.drawable.check_in_gps_disenable);
		}
		if(provider!=null && provider.equals(LocationManager.NETWORK_PROVIDER)){
			wifiIsEnableTvw.setBackgroundResource(R.drawable.check_in_wifi_disenable);
		}
		if(lms!=null){
			lms.removeUpdates(networkLocationListener);
		}
		if(lms!=null){
			lms.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, gpsLocationListener);
		}
	}

	/**
	 * Lights the indicator and repeats the whole platform set-up, registering every listener
	 * again.
	 */
	public void onProviderEnabled(String provider) {
		if(provider!=null && provider.equals(LocationManager.GPS_PROVIDER)){
			gpsIsEnableTvw.setBackgroundResource(R.drawable.check_in_gps_enable);
		}
		if(provider!=null && provider.equals(LocationManager.NETWORK_PROVIDER)){
			wifiIsEnableTvw.setBackgroundResource(R.drawable.check_in_wifi_enable);
		}
		locationServicelnitial();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * Shared continuation of every fix source. A non-zero fix enables check-in and shows
	 * latitude,longitude converted back from 1/360000-degree units with six decimals, so 9012204
	 * shows as 25.033900. WHAT_GET_LON_LAT is sent even without a fix, starting the address
	 * lookup.
	 */
	private void onLocationed(){
		try{
    		if(this.i_Lat != 0 && this.i_Lon != 0){
    			if(lonlatTvw!=null){//经纬度
    				btnCheckin.setClickable(true);
    				lonlatTvw.setVisibility(View.VISIBLE);
        			lonlatTvw.setText(new StringBuilder(String.format("%9.6f", this.i_Lat/360000.0))
        				.append(",").append(String.format("%9.6f", this.i_Lon/360000.0)).toString());
    			}
    		}
    		handler.sendEmptyMessage(WHAT_GET_LON_LAT);
    	}
    	catch(Exception ex){
    		AddAppLog("System(onLocationed)", ex.getMessage());
    	}	    
	}
	
	/**
	 * Second-stage address lookup: asks the GetLocationForMapApiByURL endpoint, handing it a
	 * Google or Baidu XML geocode URL for the fix. Setting 1 uses Google, 2 Baidu; setting 0 or a
	 * missing key uses Baidu unless language is "0" or "2". The XML declaration, the string
	 * wrapper and every double quote are stripped. Without a fix the result is null; a response
	 * code other than 200 gives an empty string.
	 */
	public String returnLocationFromCloud(){
		  String stReturn = null;
	      URL url = null;
	      StringBuffer sb = new StringBuffer();
	      HttpURLConnection httpconn = null;
	      String _strLon;
	      String _strLat;
	      String locationSetting;
	      if (i_Lon != 0 && i_Lat != 0){     		
	    	  _strLon = String.valueOf(i_Lon / 360000.0);
	    	  _strLat = String.valueOf(i_Lat / 360000.0);
	          SharedPreferences prefs = getSharedPreferences("LOCATION_SETTING", Context.MODE_PRIVATE);
	          locationSetting = "0";
	          if(prefs.getString("location", null) != null){
	        	  locationSetting = prefs.getString("location", null);
	          }
	          if ((_strLon != null) && (_strLat != null)){
	             if(!"0".equals(locationSetting)){
		             if("1".equals(locationSetting)){
		                 try {
		                	 url = new URL("http://location.checkin-service.example:9010"+"/service.asmx/GetLocationForMapApiByURL?url=http://maps.google.com/maps/api/geocode/xml?latlng=" +_strLat + "," + _strLon + "&sensor=false&language=zh-tw&MapApiType=1");   			
		                 } catch (MalformedURLException e) {
		                     e.printStackTrace();
		                     AddAppLog("System(returnLocationFromCloud)", e.getMessage());
		                 }
		             }else if("2".equals(locationSetting)) {
		            	 try {
		            		 url = new URL("http://location.checkin-service.example:9010"+"/service.asmx/GetLocationForMapApiByURL?url=http://api.map.baidu.com/geocoder?output=xml&location=" +_strLat + "," + _strLon + "&key=YOUR_BAIDU_MAP_KEY&MapApiType=0");
		            	  
			          } catch (MalformedURLException e) {
			             e.printStackTrace();
			             AddAppLog("System(returnLocationFromCloud)", e.getMessage());
			          }
		            	 
		             }
		         }else{
		        	 if(!language.equals("0") && !language.equals("2")){
			        	 try {
							 url = new URL("http://location.checkin-service.example:9010"+"/service.asmx/GetLocationForMapApiByURL?url=http://api.map.baidu.com/geocoder?output=xml&location=" +_strLat + "," + _strLon + "&key=YOUR_BAIDU_MAP_KEY&MapApiType=0");
							
						} catch (MalformedURLException e) {
							e.printStackTrace();
							AddAppLog("System(returnLocationFromCloud)", e.getMessage());
						}
		        	 }else{
			        	 try {
							 url = new URL("http://location.checkin-service.example:9010"+"/service.asmx/GetLocationForMapApiByURL?url=http://maps.google.com/maps/api/geocode/xml?latlng=" +_strLat + "," + _strLon + "&sensor=false&language=zh-tw&MapApiType=1");   			
		                 } catch (MalformedURLException e) {
		                     e.printStackTrace();
		                     AddAppLog("System(returnLocationFromCloud)", e.getMessage());                     
		                 }
		        	 }
		         }
		        // Connect and read timeouts of 30 seconds each bound this call, which runs on
		        // worker threads.
		        try {                   
		            httpconn = (HttpURLConnection) url.openConnection();
		            httpconn.setConnectTimeout(30000);
					httpconn.setReadTimeout(30000);
		            if(httpconn.getResponseCode() == HttpURLConnection.HTTP_OK){
		                BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
		                String strLine = null;

		                while((strLine = input.readLine()) != null){
		                    sb.append(strLine);
		                }
		                input.close();
		            }

		            // The reply is a single string element, so removing the wrapper leaves the
		            // address text itself.
		            stReturn = sb.toString().replace("<string xmlns=\"http://tempuri.org/\">", "")
		            		.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "").replace("</string>", "").replace("\"", "");
		        
		        } catch (IOException e) {
		            e.printStackTrace();
		            AddAppLog("System(returnLocationFromCloud)", e.getMessage());
		        }
	      }
	      }
          return stReturn;	
		
	}
	
	/**
	 * geocodeCount counts failed lookups in rerutnLocation; checkAddress records whether its last
	 * lookup produced an address.
	 */
	int geocodeCount;
	boolean checkAddress;
	/**
	 * First-stage lookup straight from the geocoder as JSON. Setting 0 picks by language: "0"
	 * Google in Traditional Chinese, "1" Baidu, "2" Google without a language; setting 1 is
	 * Google, 2 Baidu. Google replies are read from results[0].formatted_address, Baidu from
	 * result.formatted_address. An empty address triggers the server's GetLocationForMapApiByURL
	 * SOAP method with the XML URL and MapApiType 0 for Baidu or 1 for Google. Network and JSON
	 * failures are logged and counted and give null.
	 */
	public String rerutnLocation(){
	      String stReturn = null;
	      URL url = null;
	      String _strLon = null;
	      String _strLat = null;
	      StringBuffer sb = new StringBuffer();
	      HttpURLConnection httpconn = null;
	      int getLocationIndex = 0;
	      String locationSetting = null;
	      if (i_Lon != 0 && i_Lat != 0){
	    	  _strLon = String.valueOf(i_Lon / 360000.0);
	    	  _strLat = String.valueOf(i_Lat / 360000.0);
	          SharedPreferences prefs = getSharedPreferences("LOCATION_SETTING", Context.MODE_PRIVATE);
	          locationSetting = "0";
	          if(prefs.getString("location", null) != null){
	        	  locationSetting = prefs.getString("location", null);
	          }
	          if ((_strLon != null) && (_strLat != null )){	    
		          try{
		        	  if(locationSetting==null || "0".equals(locationSetting)){
		        		  if(language.equals("0")){
		        			  url = new URL("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + _strLat + "," +  _strLon + "&sensor=false&language=zh-tw");	
		        			  getLocationIndex = 1;
		        		  }else if(language.equals("1")){
		        			  url = new URL("http://api.map.baidu.com/geocoder?output=json&location=" +_strLat + "," + _strLon + "&key=YOUR_BAIDU_MAP_KEY");	
		        			  getLocationIndex = 2;
		        		  }else if(language.equals("2")){
		        			  url = new URL("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + _strLat + "," +  _strLon + "&sensor=false");	
		        			  getLocationIndex = 1;
		        		  }
		        	  }else{
		        		  if("1".equals(locationSetting)){
		 		             url = new URL("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + _strLat + "," +  _strLon + "&sensor=false&language=zh-tw");	
		 		             getLocationIndex = 1;
			             }else if("2".equals(locationSetting)) {
			            	 url = new URL("http://api.map.baidu.com/geocoder?output=json&location=" + _strLat + "," +  _strLon + "&key=YOUR_BAIDU_MAP_KEY");
			            	 getLocationIndex = 2;
				          }
		        	  }
		              
		                  httpconn = (HttpURLConnection) url.openConnection();
		                  httpconn.setConnectTimeout(30000);
						httpconn.setReadTimeout(30000);
		                  if(httpconn.getResponseCode() == HttpURLConnection.HTTP_OK){
		                      BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
		                      String strLine = null;

		                      while((strLine = input.readLine()) != null){
		                          sb.append(strLine);
		                      }
		                      input.close();
		                  }

		                  String jsonOutput = sb.toString();
		                  JSONObject jsonObj = new JSONObject(jsonOutput);
		                  if(getLocationIndex == 1){
		                	  JSONArray resultArray = jsonObj.getJSONArray("results");
		                	  JSONObject route = resultArray.getJSONObject(0);
		              	
		                      stReturn = route.getString("formatted_address");
		                  }else if(getLocationIndex == 2){
		                	  JSONObject resultObj = jsonObj.getJSONObject("result");
		                	  stReturn = resultObj.getString("formatted_address");
		                  }
		                 
		                	if(stReturn.length() >0){
					              checkAddress = true;
		                	}else{
		                		
		                		// The SOAP action is the service address plus the method name, the
		                		// same pattern as the check-in action.
		                		RETURN_SOAP_LOCATION = URL + "/" +  METHOD_BY_GET_ADDRESS;
								
								SoapObject request = new SoapObject(NAMESPACE,METHOD_BY_GET_ADDRESS);
								
								if("0".equals(locationSetting)){    
									 if(!language.equals("0") && !language.equals("2")){
										 request.addProperty("MapApiType","0");
										 url = new URL("http://api.map.baidu.com/geocoder?output=xml&location=" +_strLat + "," + _strLon + "&key=YOUR_BAIDU_MAP_KEY");
									 }else{
										 request.addProperty("MapApiType","1");
										 url = new URL("http://maps.google.com/maps/api/geocode/xml?latlng=" +_strLat + "," + _strLon + "&sensor=false&language=zh-tw");	
									 }
									
								}else if("1".equals(locationSetting)){
									  request.addProperty("MapApiType","1");	
									  url = new URL("http://maps.google.com/maps/api/geocode/xml?latlng=" +_strLat + "," + _strLon + "&sensor=false&language=zh-tw");	
								}else if("2".equals(locationSetting)){
									request.addProperty("MapApiType","0");
									url = new URL("http://api.map.baidu.com/geocoder?output=xml&location=" +_strLat + "," + _strLon + "&key=YOUR_BAIDU_MAP_KEY");
								}
								request.addProperty("url",url.toString());
								
								SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
								envelope.dotNet=true;
								envelope.setOutputSoapObject(request);
								
								HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);
				
								try{
								    androidHttpTransport.call(RETURN_SOAP_LOCATION, envelope);
				
								    if(envelope.getResponse()!=null)
								    {
								    	SoapPrimitive response=(SoapPrimitive)envelope.getResponse();
				
										stReturn=response.toString();												
									}	
				        			// More than two characters counts as an address, matching the
				        			// test callers use before they fall back to the next lookup.
				        			if(stReturn.length() >2){
					                	checkAddress = true;
									               
					                }
				        			else{
				        				checkAddress = false;								               
					                }
								}catch(IOException e){
									e.printStackTrace();
									AddAppLog("System(rerutnLocation)", e.getMessage());
								}catch(XmlPullParserException e){
									e.printStackTrace();
									AddAppLog("System(rerutnLocation)", e.getMessage());
								}finally{
									if(androidHttpTransport!=null){
										androidHttpTransport.reset();
										androidHttpTransport=null; 
									}
								}
		                		  

		                	  }
		                  
		              } catch (MalformedURLException e) {
		                  e.printStackTrace();
		                  geocodeCount++;
		                  AddAppLog("System(rerutnLocation)", e.getMessage());
		              } catch (IOException e) {
		                  e.printStackTrace();
		                  geocodeCount++;
		                  AddAppLog("System(rerutnLocation)", e.getMessage());
		              } catch (JSONException jsone){
		            	  jsone.printStackTrace();
		            	  geocodeCount++;
		            	  AddAppLog("System(rerutnLocation)", jsone.getMessage());
		              }finally{
		            	  if(httpconn != null){
		            		  httpconn.disconnect();
		            	  }
		              }
	          }
	      }
		  return stReturn;		
	}
	
    	/**
    	 * Calls the GetName SOAP method with the user id. The action string is rebuilt from the
    	 * stored address the same way URL is, so get_user_data must have run, while the transport
    	 * posts to the static URL. A missing reply or failure gives null.
    	 */
    	public String getUserName(String userId){
	    StringBuffer soapAction = new StringBuffer("");
	    soapAction.append(url.startsWith("https://") ? "" : "http://");
	    soapAction.append(url.replace("http://", ""));
	    soapAction.append(":");
	    soapAction.append(urlPort);
	    soapAction.append("/");
	    soapAction.append(wsName);
	    soapAction.append("/");
	    soapAction.append(GET_NAME_BY_ID);
	    System.out.println("getUserName="+soapAction.toString());
	    String name = null;
	    SoapObject request = new SoapObject(NAMESPACE, GET_NAME_BY_ID);
	    
	    request.addProperty("userID", userId);
	    
	    SoapSerializationEnvelope envelope =new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    envelope.dotNet=true;
	    envelope.setOutputSoapObject(request);
	    
	    HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);
		try {
			androidHttpTransport.call(soapAction.toString(), envelope);
			if(envelope.getResponse()!=null)
			{
				SoapPrimitive response=(SoapPrimitive)envelope.getResponse();
				name=response.toString();
			}	
		} catch (IOException e) {
			e.printStackTrace();
			AddAppLog("System(getUserName)", e.getMessage());
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			AddAppLog("System(getUserName)", e.getMessage());
		}finally{
			if(androidHttpTransport!=null){
				androidHttpTransport.reset();
				androidHttpTransport=null;   
			}
		}
		System.out.println("getUserName="+name);
		
		return name;
	}
	

	
	/**
	 * Sends one punch through METHOD_CHECKIN. Returns 0 when the reply is exactly two characters
	 * long, which counts as acceptance; -2 when the server answers anything else, shown as a toast
	 * with a dedicated text when it mentions macaddresshasused; -1 when the address is null or the
	 * call throws. iSubmit is 1 for a live punch and 0 for a resubmission, and an accepted
	 * resubmission sets re_do_flag.
	 */
	public int do_checkin(String str_id,String str_pwd,String geoLocation,String macAddress,String phoneType,String checkinTime,Integer iSubmit, String strLon, String strLat,String fileName){
		int res=0;
		flag=false;		
		
		SoapObject request=new SoapObject(NAMESPACE, METHOD_CHECKIN);
		request.addProperty("userID",str_id);
		request.addProperty("password",str_pwd);
		
		Calendar c=Calendar.getInstance();
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1 = null;
		
		String formattedDate;
		// An empty checkinTime means now. A stored time is parsed and moved eight hours forward
		// before sending, so 23:30 on one day goes out as 07:30 on the next.
		if(checkinTime.length()<=0){
			formattedDate=df.format(c.getTime());
			request.addProperty("punchTime",formattedDate);
		}
		else{
			try{
				d1=df.parse(checkinTime);
			}catch(Exception ex){}	
			
			  c.setTime(d1);
			  c.add(Calendar.HOUR, 8); 
			  formattedDate = df.format(c.getTime());
		      request.addProperty("punchTime",formattedDate);
			}
		 request.addProperty("langVersion", language);
			if(geoLocation==null)
			{				
				res=-1;
			}
			else if(geoLocation.length()>0){	
				
				request.addProperty("googleLocation",geoLocation);
							request.addProperty("macAddress",macAddress);
				
				request.addProperty("phoneType",phoneType);
				request.addProperty("firstSubmit",iSubmit);
				if(fileName != null && ! "".equals(fileName)){
					
					// The picture name sent is the user id followed by the file name; uploadPic
					// names the upload the same way but without .jpg.
					request.addProperty("picName", userId + fileName);
					
				}
				// Sent latitude first, then longitude.
				request.addProperty("latLng", strLat + "," + strLon);
				
				SoapSerializationEnvelope envelope =new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet=true;
				envelope.setOutputSoapObject(request);				
				
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);
				
				try{
				    androidHttpTransport.call(MemberCheckin_SOAP_ACTION, envelope);
	
				    if(envelope.getResponse()!=null)
				    {
				    	SoapPrimitive response=(SoapPrimitive)envelope.getResponse();
	
						result=response.toString();

				        
				        // On acceptance result is replaced by the success text plus the address,
				        // so later readers never see the two-character reply.
				        if(result.length()==2)
				        {				
				        	flag=true;
				        	res=0;
				        	result=getResources().getString(R.string.checkin_success)+geoLocation;
				        	
				        	if(iSubmit==0){//重新提交成功
				    			re_do_flag = true;
				    		} 
				        }	
				        else{
				        	if (result != null )
				        	{
				        		if (result.toLowerCase().indexOf("macaddresshasused")!=-1)
				        		{
					       			Toast toast=Toast.makeText(this,getString(R.string.mac_already_used_str), Toast.LENGTH_LONG );
							       	toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
							       	toast.show();
				        		}
				        		else
				        		{				        					
							       	Toast toast=Toast.makeText(this, result, Toast.LENGTH_LONG );
						       		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
					       			toast.show();				        			
				        		}
				        	}
				        	else
				        	{
				       			Toast toast=Toast.makeText(this, result, Toast.LENGTH_LONG );
				       			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				       			toast.show();
					       	}

				        	res=-2;				        	
				        }
				    }
	
				}catch(Exception e){
					e.printStackTrace();
					AddAppLog("System(do_checkin)", e.getMessage());
					return -1;
				}finally{
					if(androidHttpTransport!=null){
						androidHttpTransport.reset();
						androidHttpTransport=null;
					}
					// After acceptance the upload window restarts from 180 seconds when an address
					// is still held, so the user can submit again inside it.
					if(res==0){
						cancelTimer();						
						if(!(str_Location==null) && !str_Location.equals("")){
	     					flag_upload = true;
	     					timer2.start();
		     			}
					}
				}	
			}			
		
		return res;
	}
	
	
	/**
	 * 30-second counter: each tick lowers timecount by one, and finishing clears flag_click and
	 * restores the count to 30.
	 */
	public class MyCounter extends CountDownTimer{

		public MyCounter(long millisInFuture, long countDownInterval){
			super(millisInFuture, countDownInterval); 
		}

		@Override
		public void onFinish(){ 
			flag_click = false;
			timecount = times/1000;
		}

		@Override
		public void onTick(long millisUntilFinished) { 
			timecount--;
	    }
		
	}
	/**
	 * Upload window: counts waitTimeCount down from 180 and displays it; at the end the window
	 * closes, the display shows 0, and one second later message 13 hides the time layout.
	 */
	public class MyCounter2 extends CountDownTimer{

		public MyCounter2(long millisInFuture, long countDownInterval){
			super(millisInFuture, countDownInterval); 
		}
	
		@Override
		public void onFinish(){ 
			flag_upload = false;
			waitTimeCount = waitTimes/1000;
			
    		updateCounter(0);
    		handler.sendEmptyMessageDelayed(WHAT_UPDATE_AVALIABLE_TIME,1000);
		}
	
		@Override
		public void onTick(long millisUntilFinished) { 
			waitTimeCount--;
			updateCounter(waitTimeCount);
	    }
		
	}
	
	/**
	 * Runs on checkIn's worker thread. Offline gives checkValue -2, no address -1. Otherwise it
	 * reloads settings and rebuilds URL and the SOAP action so changed settings apply, then
	 * submits. Acceptance stores the row with checkin true and shows the success dialog; -1 stores
	 * it as unsent, with fileName, for a later resubmit and shows a notice; -2 stores nothing.
	 */
	private void todoCheckin(){		
		checkValue=0;	
		int res;			
		SQLiteDatabase dbinsert = helper.getWritableDatabase();
    		if(isNetworkOnline()){
    			if(str_Location != null && str_Location.length() > 0){
	    			str_MacAddress =  GetDeviceMacAddress();
	    			if(str_MacAddress == null || str_MacAddress.equals("")){
					       Toast toast=Toast.makeText(this,getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT );
					       toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
					       toast.show();
					       this.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),0);
					 }
	    			get_user_data();
	    			URL  = (url.startsWith("https://") ? "" : "http://") + url.replace("http://", "") + ":" + urlPort + "/" + wsName;				
	    			str_id=userId;
	    			str_pwd=userPass;
	    		    MemberCheckin_SOAP_ACTION = URL +"/"+METHOD_CHECKIN;
	    		    
					// iSubmit 1 and an empty time mark a live punch stamped with the current time.
					res=do_checkin(str_id,str_pwd,str_Location,str_MacAddress,str_PhoneType,"",1,str_longitude,str_latitude,fileName);	
					if(res==0){
						
						if(dbinsert!=null){
							ContentValues cv=new ContentValues();
							cv.put("userid",	str_id);
							cv.put("longitude",	i_Lon);
							cv.put("latitude",	i_Lat);
							cv.put("address",	str_Location);
							cv.put("checkin",	true);
							cv.put("fileName", fileName);
							dbinsert.insert(table_name, null, cv);
							dbinsert.close();
							alertdg=getAlertDialog(str_Location ,3);
							alertdg.setCancelable(false);
							alertdg.show();
						}
						
					}
					//無法連線,存入本機DB
					else if(res==-1){
						if(dbinsert!=null){
							ContentValues cv=new ContentValues();
							cv.put("userid",	str_id);
							cv.put("longitude",	i_Lon);
							cv.put("latitude",	i_Lat);
							cv.put("address",	str_Location);
							cv.put("checkin",	false);
							cv.put("fileName", fileName);
							dbinsert.insert(table_name, null, cv);
							dbinsert.close();
							alertdg=getAlertDialog(getResources().getString(R.string.redo_failed_msg) ,4);
							alertdg.setCancelable(false);
							alertdg.show();
						}				
					}
				}else{
	    			checkValue=-1;
	    		}
			
			}
			 else{
	    			checkValue=-2;
	    	 }
	}

			
	/*重打卡*/
	@SuppressWarnings("null")
	private void redoCheckin(){		
		// Resubmits at most five unsent rows per run, reading columns by position: 0 the unid, 2
		// and 3 longitude and latitude in 1/360000-degree units, 4 the address, 6 the record time
		// and 7 the picture name. Accepted rows are marked sent by unid, and any saved picture for
		// them is uploaded as a redo.
		db = helper.getWritableDatabase();
		if(isNetworkOnline()){
			str_MacAddress =  GetDeviceMacAddress();
			if(str_MacAddress == null || str_MacAddress.equals("")){
				       Toast toast=Toast.makeText(this,getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT );
				       toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				       toast.show();
				       this.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),0);
			 }
			Cursor cur = db.rawQuery("SELECT * FROM " + table_name + " WHERE Checkin = 0;", null);
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				int x  = 0;
				// The isAfterLast check ends the loop when fewer than five rows exist; x caps a
				// run at five.
				do{
					if (cur.isAfterLast()){						
						break;
					}
					result="";
					String _strAdd = null;
					int uid = cur.getInt(0);					
					Integer _lon = cur.getInt(2);
					Integer _lat = cur.getInt(3);
					// Non-zero stored coordinates are copied into i_Lon and i_Lat, so after the
					// run those fields hold the last such row's fix; otherwise the coordinates
					// already held are used for lookup and submission.
					if(_lon != 0 && _lat != 0){
						i_Lon = Double.valueOf(_lon.toString());	
						i_Lat=Double.valueOf(_lat.toString());	
						_strAdd=cur.getString(4);
					}
					if(_strAdd == null || (_strAdd != null && _strAdd.length() <= 0)){ 
						_strAdd = rerutnLocation();
					}
					
					// A missing or short address goes through both geocoding stages, the same
					// order the handler uses.
					if(_strAdd == null || _strAdd.length() <= 2){ 
						_strAdd = returnLocationFromCloud();		
					}
					String _strDateTime=cur.getString(6);
					String _fileName= cur.getString(7);
					get_user_data();
					URL  = (url.startsWith("https://") ? "" : "http://") + url.replace("http://", "") + ":" + urlPort + "/" + wsName;				
					str_id=userId;
					str_pwd=userPass;			
				    MemberCheckin_SOAP_ACTION = URL +"/"+METHOD_CHECKIN;
				    
					if(_strAdd!=null && _strAdd.length()>0){
						// Coordinates go back to degrees as text, so 9012204 becomes 25.0339.
						int res = do_checkin(str_id,str_pwd,_strAdd,str_MacAddress,str_PhoneType,_strDateTime,0,String.valueOf(i_Lon/360000.0),String.valueOf(i_Lat/360000.0),_fileName);					
						if(res==0)//成功打卡，並更新Checkin狀態
						{
							SQLiteDatabase updateDB = helper.getWritableDatabase();	
							if(updateDB!=null){
								ContentValues cv=new ContentValues();
								cv.put("checkin", true);						
								// The update is keyed on unid from column 0, so only the row just
								// accepted changes.
								updateDB.update(table_name, cv, "unid=?", new String[]{Integer.toString(uid)});
								updateDB.close();
							}
							if(_fileName != null && !"".equals(_fileName)){
								String localFilePaht = C.PCI_STORE_PATH + _fileName;
				   				File localFile = new File(localFilePaht);
				   				try {
									if(localFile.exists()){
										byte[] data = getBytesFromFile(localFile);
										// isRedo true makes the upload callback skip a new punch
										// and skip storing the row again.
										uploadPic(_fileName, data,true);
									}
								} catch (IOException e) {
									e.printStackTrace();
									AddAppLog("System(redoCheckin)", e.getMessage());
								}
								
							}
							
						}
					}else{
						Toast.makeText(this, getString(R.string.check_parse_address_failed), Toast.LENGTH_SHORT).show();
					}
					
					cur.moveToNext();
					x += 1;
				}while(x < 5);
				
			}
		}else{
			Toast toast=Toast.makeText(this, getResources().getString(R.string.error_no_internet),Toast.LENGTH_LONG );
		       toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
		       toast.show();
		}
			db.close();		      
		
	}
			
	/**
	 * With false, counts rows with Checkin = 0 and writes the resource text followed by the count
	 * and a closing parenthesis onto the resubmit button; true does nothing.
	 */
	public void onClickSetIncrement(Boolean _flag){		
		
			 if (_flag==false){
				 db = helper.getWritableDatabase();
				 //Get DateBase之筆數
				 btnGetData=(Button)findViewById(R.id.imageButton1);
				 Cursor cur = db.rawQuery("SELECT * FROM " + table_name + " WHERE Checkin = 0;", null);
				 int x = cur.getCount();
				 cur.close();
				 db.close();
				 if (x>0)
				 { 		
					 btnGetData.setText(getResources().getString(R.string.checkins_un_submit)+Integer.toString(x)+")");
				 }
				 else
				 {
						 btnGetData.setText(getResources().getString(R.string.checkins_un_submit)+"0)");
				 }
				 
				 
			 }	
		 

	}
	
	/**
	 * Sends an ExitApp broadcast, then finishes this activity.
	 */
	@Override
	public void close(){
		Intent intent = new Intent();
    	intent.setAction("ExitApp");
    	sendBroadcast(intent);
    	super.finish();
	}
	/**
	 * Returns true only when the service page on the configured server answers 200 within the
	 * 30-second connect timeout; malformed addresses and I/O errors are logged and give false.
	 */
	public boolean checkServerConnection(){
		boolean status = false;
		HttpURLConnection connection = null;
		try
		{
			URL _url = new URL((url.startsWith("https://") ? "" : "http://") + url.replace("http://", "") + ":" + urlPort + "/WebService/Service.asmx");
			connection = (HttpURLConnection) _url.openConnection();
			connection.setConnectTimeout(30000);
			connection.connect();
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
				status = true;
			}
			else{
				status = false;
			}
		}
		catch(MalformedURLException e){
			e.printStackTrace();
			AddAppLog("System(checkServerConnection)", e.getMessage());
		}
		catch(IOException e){
			e.printStackTrace();
			AddAppLog("System(checkServerConnection)", e.getMessage());
		}finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		return status;
	}
	
	/**
	 * Treats mobile or Wi-Fi as available when connected or still connecting.
	 */
	public boolean checkInternetConnection(){
		boolean result=false;	
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		 
			//mobile 3G Data Network
			NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			if(mobile==NetworkInfo.State.CONNECTED||mobile==NetworkInfo.State.CONNECTING)
				result=true;
			
			//wifi
			NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if(wifi==NetworkInfo.State.CONNECTED||wifi==NetworkInfo.State.CONNECTING)
				result=true;	
	
			return result;
	}
	
	/**
	 * Stricter than checkInternetConnection: only a CONNECTED mobile or Wi-Fi network counts.
	 * Mobile is checked first; an exception is printed and gives false.
	 */
	public boolean isNetworkOnline() {	     
	  boolean status=false;
	  try{
	      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	      if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
	          status= true;
	      }else {
	          netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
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
	 * A missing setting reads as "1" here, while the two geocoding methods treat a missing key as
	 * "0".
	 */
	private String getLocationSetting() {
		return getSharedPreferences("LOCATION_SETTING",Context.MODE_PRIVATE).getString("location", "1");
	}
	
	/**
	 * Loads server address (row1), port (row2), user id (row3) and password (row4), each empty
	 * when missing, and recomputes language as check_language does. Must run before any address is
	 * built from url and urlPort.
	 */
	private void get_user_data(){
		SharedPreferences spSetting = this.getSharedPreferences("setxml", Context.MODE_PRIVATE);
		url=spSetting.getString("row1", "");
		urlPort=spSetting.getString("row2", "");
		userId=spSetting.getString("row3", "");
		userPass=spSetting.getString("row4", "");
		String country = this.getResources().getConfiguration().locale.getCountry();
		String _defaultlan;
		if(country.equals("TW")){
			_defaultlan="0";
		}else if(country.equals("CN")){
			_defaultlan="1";
		}else{
			_defaultlan="2";
		}
		SharedPreferences mySettings=this.getSharedPreferences("iTimex_set", Context.MODE_PRIVATE);		
	    if(mySettings != null){
	       if( mySettings.getString("language", null) !=null ){
	          String _lan=mySettings.getString("language", _defaultlan );	       		   
	 		   if (_lan.equals("0")){
	 			 language="2";
	 		   }else if (_lan.equals("1")){
	 			 language="1";
	 		   }else if (_lan.equals("2")){
	 			 language="0";

	 		   }
	       }
	       else{
	    	   language=_defaultlan;
	       }
	    }
	}
    
	/**
	 * A photo from TakePictureActivity is uploaded at once and the punch follows in the upload
	 * callback; fileName stays in the field so that punch, or an unsent row, carries it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == TakePictureActivity.RESULT_PICTURE){
			fileName = data.getStringExtra("fileName");
			byte[] picData = data.getByteArrayExtra("picData");
			uploadPic(fileName, picData,false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uploads through UploadProcessDialog to UploadPic.aspx on the configured server, naming the
	 * picture by user id plus file name without .jpg. A null name or data does nothing, so no
	 * callback and no punch follow.
	 */
	private void uploadPic(String fileName, byte[] data,boolean isRedo) {
		if(fileName != null && data != null){
			StringBuffer url_sb = new StringBuffer(url.startsWith("https://") ? "" : "http://");
			url_sb.append(url.replace("http://", ""));
			url_sb.append(":");
			url_sb.append(urlPort);
			url_sb.append("/UploadPic.aspx?picName=");
			url_sb.append(userId);
			url_sb.append(fileName.replace(".jpg", ""));
			UploadProcessDialog uploadDia = new UploadProcessDialog(this, done);
			uploadDia.show();
			uploadDia.startUpload(url_sb.toString(), fileName, data,isRedo);
		}
	}
	
	/**
	 * Upload callback. Success deletes the local copy and, for a live upload, calls checkIn so the
	 * punch carries the picture name. A failed live upload stores the record as unsent with its
	 * fileName and sends message 0 to refresh the count; a failed redo upload changes nothing, its
	 * row already being marked sent.
	 */
	private final UploadProcessDialog.UploadDone done = new UploadProcessDialog.UploadDone() {
		@Override
		public void onDone(int success, String fileName, boolean isRedo) {
			if(success == 0){
				if(!isRedo){
					checkIn();
				}
				File file = new File(C.PCI_STORE_PATH + fileName);
				if(file.exists()){
					file.delete();
				}
			}else if(!isRedo){
				//上傳失敗,存入本機DB
				try{
					SQLiteDatabase dbinsert = helper.getWritableDatabase();
					ContentValues cv=new ContentValues();
					cv.put("userid",	str_id);
					cv.put("longitude",	i_Lon);
					cv.put("latitude",	i_Lat);
					cv.put("address",	str_Location);
					cv.put("checkin",	false);
					cv.put("fileName", fileName);
					dbinsert.insert(table_name, null, cv);
					dbinsert.close();
					handler.sendEmptyMessage(0);
				}catch(Exception e){
					e.printStackTrace();
					AddAppLog("System(UploadDone done)", e.getMessage());
				}
			}
		}
	};
	
	/**
	 * Handler ids for the address pipeline; they do not overlap the ids 0 to 10 used for dialogs.
	 */
	private final static int WHAT_GET_LON_LAT = 11;
	private final static int WHAT_GET_ADDRESS = 12;
	private final static int WHAT_UPDATE_AVALIABLE_TIME = 13;
	private final static int UPDATE_TIME = 30*1000;
	/**
	 * Set when the map is opened from dialog type 1 and cleared by dialog type 6.
	 */
	boolean toSeeMap;
	/**
	 * Clears the address, hides the coordinates and disables check-in before asking for a new fix,
	 * so nothing can be submitted with the old address meanwhile. Platform requests repeat the
	 * initial registrations, network only when enabled; the Baidu manager is restarted when it
	 * exists.
	 */
	private void reLocation(){
		str_Location = "";
		locationAddressTvw.setText(getString(R.string.checkin_locationing));
		lonlatTvw.setVisibility(View.GONE);
		lonlatTvw.setText("");
		btnCheckin.setClickable(false);
		if(lms != null){
			bestProvider = getBestProvier();
			if(lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				lms.requestLocationUpdates(LocationManager.NETWORK_PROVIDER ,LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, networkLocationListener);  
			}
			lms.requestLocationUpdates(LocationManager.GPS_PROVIDER ,LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, gpsLocationListener);  
  			lms.requestLocationUpdates(bestProvider, 1000, 1, this);
		}
		if(bdManager!=null){
			bdManager.startLocation();
		}
	}
	
	/**
	 * Removes all three platform listeners and tears down the Baidu manager's location; called on
	 * the first fix from any source and before each relocation.
	 */
	private void cancelLocation(){
		if(lms != null){
			lms.removeUpdates(networkLocationListener);
			lms.removeUpdates(gpsLocationListener);
			lms.removeUpdates(this);
		}
		if(bdManager != null){
			bdManager.destoryLocationManager();
		}
	}
	
	/**
	 * Handles fixes from the dedicated GPS listener. updateWithNewLocation already fills the
	 * fields; the lines after it recompute d_ and i_ the same way before onLocationed.
	 */
	private final LocationListener gpsLocationListener = new LocationListener() {	
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Called when the provider status changes.
	          switch (status) {
	          case LocationProvider.OUT_OF_SERVICE:
	             Log.i("gps status", "GPS out of service\n");
	             break;
	          case LocationProvider.TEMPORARILY_UNAVAILABLE:
	             Log.i("gps status", "GPS temporarily unavailable\n");
	             break;
	          case LocationProvider.AVAILABLE:
	             Log.i("gps status", "GPS available again\n");
	             break;
	        }		
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			// Called when the provider is enabled by the user.
			gpsIsEnableTvw.setBackgroundResource(R.drawable.check_in_gps_enable);
	        Log.i("gps enabled", "GPS Provider Enabled\n");
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			gpsIsEnableTvw.setBackgroundResource(R.drawable.check_in_gps_disenable);
	        Log.i("gps disabled", "GPS Provider Disabled\n");
		}
		
		@Override
		public void onLocationChanged(Location location) {
			System.out.println("gps listener get");
			cancelLocation();
			updateWithNewLocation(location);
			d_Lon = location.getLongitude();
	    	d_Lat= location.getLatitude();
	    	i_Lon = (int)(d_Lon*360000);
			i_Lat = (int)(d_Lat*360000);
			Log.i("lon, lat", 
				"New GPS location: "+
				String.format("%9.6f", location.getLatitude())+", "+
				String.format("%9.6f", location.getLongitude())+
				"\n");
			onLocationed();
		}
	};

	/**
	 * Same flow as the GPS listener for network fixes, also setting GETED_LOCATION.
	 */
	private final LocationListener networkLocationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
	          case LocationProvider.OUT_OF_SERVICE:
	             Log.i("Network location status", "Network location out of service\n");
	             break;
	          case LocationProvider.TEMPORARILY_UNAVAILABLE:
	             Log.i("Network location status", "Network location temporarily unavailable\n");
	             break;
	          case LocationProvider.AVAILABLE:
	             Log.i("Network location status", "Network location available again\n");
	             break;
	        }		
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			wifiIsEnableTvw.setBackgroundResource(R.drawable.check_in_wifi_enable);
	        Log.i("Network enabled", "Network Provider Enabled\n");
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			wifiIsEnableTvw.setBackgroundResource(R.drawable.check_in_wifi_disenable);
	        Log.i("Network disabled", "Network Provider Disabled\n");
		}
		
		@Override
		public void onLocationChanged(Location location) {
			System.out.println("network listener got");
			cancelLocation();
			GETED_LOCATION = true;
			updateWithNewLocation(location);
			d_Lon = location.getLongitude();
	    	d_Lat= location.getLatitude();
	    	i_Lon = (int)(d_Lon*360000);
			i_Lat = (int)(d_Lat*360000);
			Log.i("lon, lat", 
					"New Network location: "+
					String.format("%9.6f", location.getLatitude())+", "+
					String.format("%9.6f", location.getLongitude())+
					"\n");
			onLocationed();
		}
	};
	/**
	 * Volatile because it is written from a listener callback; only the network listener sets it
	 * in this class.
	 */
	private volatile boolean GETED_LOCATION = false;
	/**
	 * Turns message ids into dialogs or lookup steps on the activity's main thread. Ids 1 to 10
	 * build dialogs, 11 starts the address lookup, 12 delivers its result and 13 hides the window
	 * time display; 0 does nothing itself. After every message the unsent rows are recounted for
	 * the resubmit button.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			try{
				if(msg.what == 1){
					alertdg=getAlertDialog(str_Location ,1);
					alertdg.setCancelable(false);
					alertdg.show();
				}
				else if((msg.what==2)){				
					alertdg=getAlertDialog(getResources().getString(R.string.get_address_failed) ,2);
					alertdg.setCancelable(false);
					alertdg.show();
				}
				else if((msg.what==3)){				
					alertdg=getAlertDialog(getResources().getString(R.string.checkin_after_second) ,5);
					alertdg.setCancelable(false);
					alertdg.show();
				}
				else if((msg.what==4)){				
					alertdg=getAlertDialog(getResources().getString(R.string.redo_check_msg) ,7);
					alertdg.setCancelable(false);
					alertdg.show();
				}
				else if(msg.what == 0){
					
				}else if(msg.what == 5){//重打卡提示
					alertdg=getAlertDialog(getResources().getString(R.string.redo_failed_msg) ,12);
					alertdg.setCancelable(false);
					alertdg.show();
				}
				else if(msg.what == 6){
					onClickSetIncrement(false);					
				}
				else if(msg.what == 7){
					alertdg=getAlertDialog(getResources().getString(R.string.no_un_upload) ,9);
					alertdg.setCancelable(false);
					alertdg.show();
				}
				else if(msg.what == 8){
					alertdg=getAlertDialog(getResources().getString(R.string.re_do_range) ,10);
					alertdg.setCancelable(false);
					alertdg.show();
				}
				else if(msg.what == 9){
					alertdg=getAlertDialog(getResources().getString(R.string.timer_stop_upload) ,11);
					alertdg.setCancelable(false);
					alertdg.show();
				}
				else if(msg.what == 10){
					alertdg=getAlertDialog(getResources().getString(R.string.get_failed_lonlat) ,9);
					alertdg.setCancelable(false);
					alertdg.show();
				}
				else if((msg.what == WHAT_GET_LON_LAT)){
					// Geocodes on a worker thread because both lookups block on the network.
					new Thread(new Runnable() {
						public void run() {
							int code = 0;
							try{
								if(bdManager != null){
									// With the Baidu source its own address is kept unless it is
									// non-null and shorter than ten characters; with the platform
									// source the direct lookup always runs.
									if(str_Location != null && str_Location.length() < 10){
										str_Location = rerutnLocation();
									}
								}
								else
								{
									str_Location = rerutnLocation();
								}
								
								if(str_Location == null || str_Location.length() <= 2){ 
									str_Location = returnLocationFromCloud();		
								}
								if(str_Location != null && (str_Location.trim().startsWith("\\u003c") || str_Location.trim().length() > 1000)){
									str_Location = null;
								}
								if(str_Location != null && !"".equals(str_Location)){
									System.out.println(str_Location);
								}else{
									code = -1;
								}
								Message mess = handler.obtainMessage(WHAT_GET_ADDRESS);
								Bundle bundel = new Bundle();
								bundel.putString("address", str_Location);
								bundel.putInt("code", code);
								mess.setData(bundel);
								mess.sendToTarget();
							}
							catch(Exception ex){
								AddAppLog(userId, "定位到位置:"+ex.getMessage());
							}
						}
					}).start();
					
				}else if(msg.what == WHAT_GET_ADDRESS){
					try{
						if(animationDrawable!=null && animationDrawable.isRunning()){
							animationDrawable.stop();
						}
						reLocationImg.setImageResource(R.drawable.check_re_location);
						
						// The window opens only for code 0 and an address over two characters, and
						// only when not already open, so a later lookup does not restart a running
						// count.
						Bundle data = msg.getData();
						if (data != null) {
							String address = data.getString("address");
							int code = data.getInt("code");
							if(code == 0 && address.length() > 2){
								if(address!=null && !"".equals(address)){				
									locationAddressTvw.setText(address);
								}
								if(!flag_upload){
									timer2.start();
									flag_upload = true;
									avaliableTimeLyt.setVisibility(View.VISIBLE);
								}
							}else{
								locationAddressTvw.setText(getString(R.string.check_parse_address_failed));
							}
						}
					}catch(Exception ex){
						AddAppLog(userId, "更新位置显示:"+ex.getMessage());
					}
		 		}else if((msg.what==WHAT_UPDATE_AVALIABLE_TIME)){
		 			avaliableTimeLyt.setVisibility(View.GONE);
		 		}
				// Runs for every message id, keeping the resubmit label in step with the table
				// after inserts and updates.
				try{
					SQLiteDatabase db = helper.getReadableDatabase();
					if(db!=null){
						Cursor cur = db.rawQuery("SELECT * FROM " + table_name + " WHERE Checkin = 0;", null);
						if(cur!=null){
							int x = cur.getCount();
							cur.close();
							db.close();
							if(x > 0){
			                	btnGetData.setText(getResources().getString(R.string.checkins_un_submit) +Integer.toString(x)+")" );
			                }
			                else{
			                    btnGetData.setText(getResources().getString(R.string.checkins_un_submit) +"0)" );
			                }
						}
					}
		                
				}catch(Exception e){
					e.printStackTrace();
					AddAppLog("System(handleMessage)", e.getMessage());
				}			
			}catch(Exception ex){
				AddAppLog(userId, "newCheckinActivity.handleMessage():"+ex.getMessage());
			}
		};
	};	
	private long exitTime = 0;
	
	/**
	 * Reads the whole file into one array; read can return fewer bytes than asked, so it loops
	 * until the array is full or the stream ends. A file over Integer.MAX_VALUE bytes or a short
	 * read throws IOException.
	 */
	private byte[] getBytesFromFile(File file) throws IOException {
		 InputStream is = new FileInputStream(file);
		    long length = file.length();
		    if (length > Integer.MAX_VALUE) {
		      throw new IOException("File is to large "+file.getName());
		    }
		    byte[] bytes = new byte[(int)length];
		    int offset = 0;
		    int numRead = 0;
		    while (offset < bytes.length
		           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
		      offset += numRead;
		    }

		    if (offset < bytes.length) {
		      throw new IOException("Could not completely read file "+file.getName());
		    }
		    is.close();
		    return bytes;
	}
	
	 /**
	  * Most catch blocks in this class report through here, with a context label as userInfo.
	  */
	 void AddAppLog(String userInfo, String msg)
	{
		if(CommonFunc.AddAppLog2(userInfo, msg) == false)
		{
			//added in sqlite if CommonFunc.AddAppLog2 is failed.
			InsertLogToDB(userInfo, msg);
		}
	}
	
	/**
	 * Inserts the log entry into the local error log DB.
	 * @param userInfo
	 * @param msg
	 */
	void InsertLogToDB(String userInfo, String msg)
	{
		SQLiteDatabase db = errDbHelper.getWritableDatabase();
		try
		{
		    ContentValues cv = new ContentValues();
		    cv.put("LogUser", userInfo);
		    cv.put("LogMsg", msg);
		    // The timestamp uses the device locale and the same pattern as punch times.
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		    Date nowDate = new Date();
		    cv.put("LogTime", sdf.format(nowDate));
		    db.insert(errLogTable, null, cv);
		}
		catch(Exception ex){
			CommonFunc.writeErrorLog2("Error_AddAppLog|(" + userInfo + ")(" + msg + "):" + ex.getMessage());
		}
		finally{
			db.close();
		}
	}
}
