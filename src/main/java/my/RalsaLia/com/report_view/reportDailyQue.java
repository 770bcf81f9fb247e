/*
 * Shows the day's progress list, one row of type, staff and telephone per entry, fetched from a
 * SOAP web service and cached in a local SQLite table through reportDBAdapter. onCreate formats
 * today's date and reads the server, login and language settings. If the cache has rows they are
 * shown directly; if the cache is empty and the device is online, showReportData runs on a worker
 * thread. Results pass through the static arrays, mList and the flags flag_getData and flag_error,
 * which the handler reads to bind the list or show a toast. Online, pull-to-refresh starts
 * GetDataTask to fetch again; offline it does nothing.
 */
package my.RalsaLia.com.report_view;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import my.RalsaLia.com.R;
import my.RalsaLia.com.adapter.reportDBAdapter;
import my.RalsaLia.com.widget.PullToRefreshListView;
import my.RalsaLia.com.widget.PullToRefreshListView.OnRefreshListener;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 每日進度
 */
public class reportDailyQue extends ListActivity {
	private static final String NAMESPACE = "http://www.itimex.com/";
	/**
	 * Used both as the SoapObject method name and as the action argument passed to
	 * HttpTransportSE.call.
	 */
	private static final String METHOD_GETDAILYCUE = "GetDailyCueMulti"; //每日進度 (回報)
	/**
	 * Set in onCreate as zero-padded text, so the ninth day becomes "09", and joined in
	 * showReportData as yyyy-MM-dd for searchDate.
	 */
	private static String str_year;
	private static String str_month;
	private static String str_date;
	private Context context;
	private reportDBAdapter dbAdpater; //報表DB
	/**
	 * Rebuilt on every fetch from the saved host and port.
	 */
	private static String URL = "";
	private static String wsName = "WebService/Service.asmx";
	private static String MemberGetTime_SOAP_ACTION = "";
	/**
	 * flag_getData and flag_error are written by the fetch or cache load and read by the handler
	 * to choose between binding the list, showing the server error, or showing the no-data toast.
	 */
	private boolean flag_getData = false;
	private boolean flag_error = false;
	private String errormsg;
	/**
	 * Milliseconds, passed to HttpTransportSE.
	 */
	private int Timeout = 30000; // 連線時間
	private ProgressDialog progressDialog;
	private String url;
	private String urlPort;
	private String userId;
	private String userPass;
	private String language = "0"; //預設中文
	/**
	 * Three parallel arrays indexed together, so entry i of each forms one row; static, so they
	 * are shared across instances of this screen.
	 */
	private static String[] typeForDailyCue = null;
	private static String[] staffForDailyCue = null;
	private static String[] telForDailyCue = null;
	private SimpleAdapter adapter;
	public static final String[] MONTHS = new String[] {
		"January", "February", "March", "April",
		"May", "June", "July", "August",
		"September", "October", "November", "December"  };
	/**
	 * Each map uses the same three keys that every SimpleAdapter here maps to the row's text
	 * views.
	 */
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();//暫存SQlite
	/**
	 * True while a worker thread is fetching, so an online pull-to-refresh is ignored until it
	 * finishes.
	 */
	private Boolean flag_reload = false;

	/**
	 * The dialog is kept in progressDialog so the handler can dismiss it after the fetch.
	 */
	private void createCancelProgressDialog(String title, String message, String cancel) {
		this.progressDialog = new ProgressDialog(this);
	    this.progressDialog.setTitle(title);
		this.progressDialog.setMessage(message);
		this.progressDialog.show();
	}
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pull_to_refresh_no_search);

        // Uses the device clock and default locale, so searchDate is the local calendar day.
        Calendar c = Calendar.getInstance();  
		 SimpleDateFormat df = new SimpleDateFormat("yyyy");
		 SimpleDateFormat df2 = new SimpleDateFormat("MM");
		 SimpleDateFormat df3 = new SimpleDateFormat("dd");
		  str_year = df.format(c.getTime());
		  str_month = df2.format(c.getTime());
		  str_date = df3.format(c.getTime());
		  
		get_user_data();//call user data
		
		this.context=this;
		dbAdpater = new reportDBAdapter(this.context);
		if(isNetworkOnline()){
			dbAdpater.open();
			
			Cursor cursor =  dbAdpater.find_RDQ();
			// Cache hit: rows are shown without contacting the server; new data is fetched only by
			// pulling to refresh.
			if(cursor!=null && cursor.getCount()>0){
				typeForDailyCue = new String[cursor.getCount()];
				telForDailyCue = new String[cursor.getCount()];
				staffForDailyCue = new String[cursor.getCount()];
				if (mList != null) mList = null;
				mList = new ArrayList<HashMap<String, String>>();
				int i=0;
				// Fills the arrays in cursor order, one index per database row.
				while (cursor.moveToNext()) {
					typeForDailyCue[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.typeForDailyCue ));
					telForDailyCue[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.telForDailyCue ));
					staffForDailyCue[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.staffForDailyCue ));
					i++;
				}
				cursor.close();
				
				HashMap<String, String> item = null;
				for (i=0; i<typeForDailyCue.length; i++) {
					item = new HashMap<String, String>();
					item.put("typeForDailyCue", typeForDailyCue[i]);
					item.put("staffForDailyCue", staffForDailyCue[i]);
					item.put("telForDailyCue", telForDailyCue[i]);
					mList.add(item);
				}
				((PullToRefreshListView) getListView()).setOnRefreshListener(new OnRefreshListener() {
					@Override
					public void onRefresh() {
						if(!flag_reload){
						    new GetDataTask().execute();
						}
				   }
				});
				adapter = new SimpleAdapter(this, mList,
						R.layout.daily_cue, 
						new String[] { "typeForDailyCue", "staffForDailyCue", "telForDailyCue" }, 
						new int[] { R.id.textView2_ss, R.id.textView1_tt, R.id.textView3_tel });
				flag_getData = true;
				// Lets the handler do the binding, the same path a network fetch uses.
				handler.sendEmptyMessage(0);
			}else{
				createCancelProgressDialog("", getResources().getString(R.string.reports_wait), getResources().getString(R.string.cancel));
				// The looper is quit before loop() is entered, so loop() returns instead of
				// blocking and the thread reaches flag_reload = false.
				new Thread(new Runnable() {	@Override public void run() {	Looper.prepare();
					flag_reload = true;
					// Fills mList and the flags; the message sent next makes the handler read them
					// on the UI thread.
					showReportData();
					handler.sendEmptyMessage(0);
					Looper.myLooper().quitSafely();
					Looper.loop();
					flag_reload = false;
				}	}).start();
				//get new data and show by click to refresh
				((PullToRefreshListView) getListView()).setOnRefreshListener(new OnRefreshListener() {
					@Override
					public void onRefresh() {
						if(!flag_reload){
						    new GetDataTask().execute();
						}
				   }
				});
				// Built from the mList of this moment; the handler replaces it with a new adapter
				// once the fetch ends.
				adapter = new SimpleAdapter(this, mList,
						R.layout.daily_cue, 
						new String[] { "typeForDailyCue", "staffForDailyCue", "telForDailyCue" }, 
						new int[] { R.id.textView2_ss, R.id.textView1_tt, R.id.textView3_tel });
			}
			dbAdpater.close();
		}else{
			/**
			 * 手機無網路狀態
			 */
			Toast toast = Toast.makeText(this, getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT); toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50); toast.show();
			dbAdpater.open();
			Cursor cursor =  dbAdpater.find_RDQ(); 
			// With an empty cache nothing is bound, and the list stays empty apart from the
			// no-internet toast.
			if(cursor.getCount()>0){
				typeForDailyCue = new String[cursor.getCount()];
				telForDailyCue = new String[cursor.getCount()];
				staffForDailyCue = new String[cursor.getCount()];
				if (mList != null) mList = null;
				mList = new ArrayList<HashMap<String, String>>();
				int i=0;
				while (cursor.moveToNext()) {
					typeForDailyCue[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.typeForDailyCue ));
					telForDailyCue[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.telForDailyCue ));
					staffForDailyCue[i] = cursor.getString(cursor.getColumnIndexOrThrow(reportDBAdapter.staffForDailyCue ));
					i++;
				}
				cursor.close();
				
				HashMap<String, String> item = null;
				for (i=0; i<typeForDailyCue.length; i++) {
					item = new HashMap<String, String>();
					item.put("typeForDailyCue", typeForDailyCue[i]);
					item.put("staffForDailyCue", staffForDailyCue[i]);
					item.put("telForDailyCue", telForDailyCue[i]);
					mList.add(item);
				}
				// offline: pull to refresh does nothing
				((PullToRefreshListView) getListView()).setOnRefreshListener(new OnRefreshListener() {
					@Override
					public void onRefresh() {
					}
				});
				adapter = new SimpleAdapter(this, mList,
						R.layout.daily_cue, 
						new String[] { "typeForDailyCue", "staffForDailyCue", "telForDailyCue" }, 
						new int[] { R.id.textView2_ss, R.id.textView1_tt, R.id.textView3_tel });
				flag_getData = true;
				handler.sendEmptyMessage(0);
			}
			
			dbAdpater.close();
		}
	}
	
	/**
	 * Fetches today's rows, rewrites the cache and fills mList; it does nothing when any of the
	 * four saved settings is empty, leaving the flags as earlier runs set them.
	 */
	private void showReportData(){
		if (url.length()>0 && urlPort.length()>0 && userId.length()>0 && userPass.length()>0) {
			URL = (url.startsWith("https://") ? "" : "http://") + url.replace("http://", "") + ":" + urlPort + "/" +	wsName;
			MemberGetTime_SOAP_ACTION = URL + "/" + METHOD_GETDAILYCUE;
			
			// connect to service
			SoapObject request = new SoapObject(NAMESPACE, METHOD_GETDAILYCUE);
			
			//request GetDailyCueMulti
			request.addProperty("userID", userId);
			request.addProperty("password", userPass);
			request.addProperty("searchDate", str_year+"-"+str_month+"-"+str_date);
			request.addProperty("langVersion", language);//中文=0,大陸=1,英文=2

		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Makes ksoap2 serialize the request the way an ASP.NET .asmx service expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);
			try {
				androidHttpTransport.call(METHOD_GETDAILYCUE, envelope);
				// A null response leaves mList and both flags unchanged.
				if(envelope.getResponse()==null){
					
				}else{
					
					SoapObject soapObject = (SoapObject) envelope.getResponse();
					// The rows are read from the first child of the response's second property,
					// and that child's property count sizes the three arrays.
					SoapObject dataSet = (SoapObject) soapObject.getProperty(1);
					SoapObject dataSetZero = (SoapObject) dataSet.getProperty(0);
					typeForDailyCue = new String[dataSetZero.getPropertyCount()];
					staffForDailyCue = new String[dataSetZero.getPropertyCount()];
					telForDailyCue = new String[dataSetZero.getPropertyCount()];
					int i=0;
					int x=0;
					// Parses the text form of the data set: splitting on "Table=anyType" yields
					// one chunk per row, and each chunk is split on ";" into "key=value" fields.
					String[] rows= dataSetZero.toString().split("Table=anyType"); 
					if (mList != null) mList = null;
					mList = new ArrayList<HashMap<String, String>>();
					
					//delete DB first
					// a connection of its own: the screen closes its adapter while this thread runs
					reportDBAdapter dbAdpater = new reportDBAdapter(context).open();
					// The cache is cleared before inserting, so it holds only this response's
					// rows.
					dbAdpater.delete_RDQ();
					for(String lReturn:rows){ //loop
						String[] fields = lReturn.split(";");
						for(String lRR:fields){
							// indexOf must be above 0, so a field whose key starts at position 0
							// of the chunk is not matched; keys here follow a brace or space.
							if(lRR.indexOf("typeForDailyCue")>0||lRR.indexOf("staffForDailyCue")>0||lRR.indexOf("telForDailyCue")>0){
								 if(lRR.substring(0,lRR.indexOf("=")).replace("{", "").replace(" ", "").equals("typeForDailyCue")){
									 // 17 is the length of "typeForDailyCue=" plus the one leading
									 // brace or space; likewise 18 and 16 below, so "
									 // telForDailyCue=123" yields "123".
									 typeForDailyCue[i] = lRR.substring(17, lRR.length());
									 x++;
								 }
								 if(lRR.substring(0,lRR.indexOf("=")).replace("{", "").replace(" ", "").equals("staffForDailyCue")){
									 staffForDailyCue[i] = lRR.substring(18, lRR.length());
									 x++;
								 }
								 if(lRR.substring(0,lRR.indexOf("=")).replace("{", "").replace(" ", "").equals("telForDailyCue")){
									 telForDailyCue[i] = lRR.substring(16, lRR.length());
									 x++;
								 }
								 // x counts how many of the three fields the current row has
								 // supplied; once all three are in, the row is saved and i moves
								 // to the next slot.
								 if(x==3){
									 dbAdpater.insert_RDQ(typeForDailyCue[i], staffForDailyCue[i], telForDailyCue[i]);
									 
									 i++;x=0;
								 }
							}else{ // error msg
								if(lRR.indexOf("ErrorMsg")>0){
									// Takes the text after "{ErrorMsg=", which is 10 characters
									// long; the break leaves only the field loop, and later chunks
									// are still parsed.
									errormsg=lRR.substring(lRR.indexOf("{ErrorMsg=")+10,lRR.length());
									flag_error = true;break;
								}
							}
						}
					}
					dbAdpater.close();
					//show data
					if (!flag_error) {
						HashMap<String, String> item = null;
						// Walks the full array length taken from the property count, not the
						// number of rows parsed.
						for (i=0; i<typeForDailyCue.length; i++) {
							item = new HashMap<String, String>();
							item.put("typeForDailyCue", typeForDailyCue[i]);
							item.put("staffForDailyCue", staffForDailyCue[i]);
							item.put("telForDailyCue", telForDailyCue[i]);
							mList.add(item);
						}
						flag_getData = true;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Created on the UI thread with the field initializers, so handleMessage runs there even when
	 * the message comes from a worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (flag_getData) {
				flag_reload = false;
				
				// A new adapter over the current mList, since fetches replace mList with a new
				// list.
				adapter = new SimpleAdapter(reportDailyQue.this, mList,
						R.layout.daily_cue,
						new String[] { "typeForDailyCue", "staffForDailyCue", "telForDailyCue" },
						new int[] { R.id.textView2_ss, R.id.textView1_tt, R.id.textView3_tel });

				setListAdapter(adapter);
				getListView().setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						Log.i("click item", String.valueOf(position));
					}
				});
			} else{
				if (flag_error) {
					Toast toast = Toast.makeText(reportDailyQue.this, errormsg, Toast.LENGTH_LONG); toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50); toast.show();
					// A server error closes the screen after the toast; the no-data case keeps it
					// open.
					finish();
				} else {
					Toast toast = Toast.makeText(reportDailyQue.this, getString(R.string.net_read_no_data_str), Toast.LENGTH_LONG); toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50); toast.show();
				}
			}
			// The dialog exists only for fetches, so it is null when cached rows were shown on
			// first load.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	};
	
	/**
	 * Reads server host, port, user ID and password from private preferences, then picks the
	 * langVersion code sent to the service.
	 */
	private void get_user_data(){
		SharedPreferences spSetting = getSharedPreferences("setxml", Context.MODE_PRIVATE);
		url = spSetting.getString("row1", "");
		urlPort = spSetting.getString("row2", "");
		userId = spSetting.getString("row3","");
		userPass = spSetting.getString("row4","");
		
		//WEB服務語系
		String country = getResources().getConfiguration().locale.getCountry();
		String languageNo="";
		if (country.equals("TW")) {
			languageNo = "0";
		} else if (country.equals("CN")) {
			languageNo = "1";
		} else {
			languageNo = "2";
		}
		SharedPreferences mySettings = getSharedPreferences("iTimex_set", Activity.MODE_PRIVATE);
		if(mySettings != null){
			if(mySettings.getString("language", null)!=null){
				String mySettings_language = mySettings.getString("language" , languageNo);
				// The saved code is mapped in reverse order to the service code: saved 0 sends 2,
				// saved 2 sends 0; any other saved value keeps the default "0".
				if(mySettings_language.equals("0")){
					language = "2"; // 英文
				}else if(mySettings_language.equals("1")){
					language = "1";//簡體
				}else if(mySettings_language.equals("2")){
					language = "0"; //繁體
				}
			}else{
				language = languageNo;
			}
		}
	}
	
	/**
	 * Counts the device as online when either the mobile or the Wi-Fi network is connected; any
	 * exception counts as offline.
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
	                status= true;
	        }
	    }catch(Exception e){
	        e.printStackTrace();  
	        return false;
	    }
	    return status;
	}		
	
	/**
	 * doInBackground only starts a worker thread and returns, so onPostExecute ends the refresh
	 * animation almost at once, while the handler later binds the data and dismisses the dialog.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			createCancelProgressDialog("", getResources().getString(R.string.reports_wait), getResources().getString(R.string.cancel));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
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
			((PullToRefreshListView) getListView()).onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	}
