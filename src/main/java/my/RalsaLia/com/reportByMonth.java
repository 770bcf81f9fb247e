/*
 * Fetches one month of per-day counts from a SOAP web service and shows them as a list whose rows
 * open a per-day detail screen. onCreate reads the server address and credentials from shared
 * preferences, shows a progress dialog and starts a worker thread that runs showReportMonthData.
 * That method builds the endpoint, checks network and server reachability, calls GetTimesPerDays,
 * and fills the static sDays and sTimes arrays and mList. The handler, running on the main thread,
 * binds the adapter over mList, installs the row click listener and dismisses the dialog, so
 * listview, adapter and progressDialog must already be set by onCreate.
 */
package my.RalsaLia.com;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class reportByMonth extends Activity {
	
	/**
	 * Filled from preference keys row1 to row4 in onCreate; all four must be non-empty or
	 * showReportMonthData sends no request and the list stays empty.
	 */
	String str_url;
	String str_port;
	String str_userid;
	String str_pass;
	
	private static String URL="";
	private static String wsName = "WebService/Service.asmx";
	private static final String NAMESPACE = "http://www.clockservice.example/"; 
	private static final String METHOD_GETTIMESPERDAYS = "GetTimesPerDays";//按天查看(月)
	private static String MemberGetTime_SOAP_ACTION ="";
	
	private static String str_id = null;
	private static String str_pwd = null;

	/**
	 * One slot per day of the selected month, with index k standing for day k+1; the click
	 * listener reads sTimes by list position.
	 */
	private static String[] sDays = null;
	private static String[] sTimes = null;
	
	/**
	 * Set only after a successful response and passed on as selYear and selMonth.
	 */
	private static int yValue=0;
	private static int mValue = 0;
	
	private ProgressDialog progressDialog;
	private SimpleAdapter adapter;
	
	private ListView listview=null;
	
	/**
	 * Backing data for the adapter; each map carries the keys "month" and "count" that the adapter
	 * maps to the two text views.
	 */
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	private Handler handler= new Handler(){
		public void handleMessage(Message msg)
		{
			listview.setAdapter(adapter);
			
			setContentView(listview);
			
			/*listView 单击事件*/
			OnItemClickListener    listener = new OnItemClickListener() {  
				
	            // The position is used directly as the index into sTimes and as the day minus one,
	            // e.g. position 4 opens day 5.
	            public void onItemClick(AdapterView<?> parent, View view, int position , long id) {  
	            	int iTimes = 0;
	            	// Rows with a count of zero show a toast instead of opening reportByDays.
	            	if (Integer.valueOf(sTimes[position].toString())>0) {
	            		int iDays = position+1;
	            		iTimes = Integer.valueOf(sTimes[position].toString());
	            		
	            		Intent intent = new Intent();
            			intent.setClass(reportByMonth.this, reportByDays.class);
            			Bundle bundle = new Bundle(); 
            			bundle.putInt("selYear", yValue);
            			bundle.putInt("selMonth", mValue);
            			bundle.putInt("selDate", iDays);
            			bundle.putInt("totals", iTimes);
            			intent.putExtras(bundle); 
            			startActivity(intent);
	            	}else{
	            		Toast.makeText(reportByMonth.this, "\u7121\u6253\u5361\u8a18\u9304", Toast.LENGTH_LONG).show();
	            	}
            	};  
	        };  
	        listview.setOnItemClickListener(listener);  
			progressDialog.dismiss();
		}
	};
	
	/**
	 * Returns the day-of-month field, from 1 to 31.
	 */
	public static int getDayOfMonth(Date aDate) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(aDate);
	    return cal.get(Calendar.DATE);

	  }
	
	/*查看打卡紀錄(月)*/
	private void showReportMonthData()
	{
		try {
			Bundle bunde = this.getIntent().getExtras();
			int iMon = bunde.getInt("selMonth");
			String sYear = bunde.getString("years");
			// If any setting is empty, the method skips the request, and the finally block still
			// notifies the handler.
			if (str_url.length()>0 && str_port.length()>0 && str_userid.length()>0 && str_pass.length()>0){
				URL=((str_url.startsWith("https://") ? "" : "http://") + str_url.replace("http://", "") +":"+str_port +"/"+ wsName);
				str_id = str_userid;
				str_pwd = str_pass;	
				MemberGetTime_SOAP_ACTION = URL + "/" + METHOD_GETTIMESPERDAYS;								
				
				SoapObject request = new SoapObject(NAMESPACE,METHOD_GETTIMESPERDAYS);
				request.addProperty("userID",str_id);
				request.addProperty("password",str_pwd);
				request.addProperty("searchYear",sYear);
				request.addProperty("searchMonth",iMon);
				

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// Makes ksoap2 encode the request in the convention .NET asmx services expect.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request); // 设置SOAP对象

				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
				if (checkInternetConnection()) {
					if(checkServerConnection()){
						androidHttpTransport.call(MemberGetTime_SOAP_ACTION, envelope);
						if (envelope.getResponse() != null) {
							SoapObject soapObject = (SoapObject) envelope.getResponse();
	   						// The result is read by position: property 1 of the response and then
	   						// its property 0 must hold the table rows, or the cast or lookup
	   						// throws and the catch block handles it.
	   						SoapObject ret2 = (SoapObject) soapObject.getProperty(1); //锁定最外层头(获取头)
	   						SoapObject ret3SetA = (SoapObject) ret2.getProperty(0);//锁定内资料集合项目头

	   						HashMap<String, String> map;

	   						// Splitting the printed SoapObject on the table tag gives one piece
	   						// per row; each piece is then split on ";" into "name=value" fields.
	   						String[] listReturn = ret3SetA.toString().split("Table=anyType");
	   						
	   						int i=0,x=0;
	   						
	   						yValue = Integer.valueOf(sYear);
	   						mValue = Integer.valueOf(iMon);
	   						Calendar cal = Calendar.getInstance();
	   						// day 0 rolls back to the last day of the selected month
	   						cal.set(yValue, mValue, 0);
	   						int theDays = getDayOfMonth(cal.getTime());//总天数
	   						sDays = new String[theDays];
	   						sTimes = new String[theDays];
	   						
							for (String lReturn:listReturn){
								String[] list2 = lReturn.split(";");
								for(String lRR:list2){
									// A field counts only when "days" or "times" appears after
									// position 0, and its value is everything after the first '='.
									if (lRR.indexOf("days")>0 || lRR.indexOf("times")>0) {
										if(lRR.indexOf("days")>0) {
											sDays[i] = lRR.substring(lRR.indexOf('=',0)+1, lRR.length());
											x++;
										}else if(lRR.indexOf("times")>0){
											sTimes[i] = lRR.substring(lRR.indexOf('=',0)+1, lRR.length());
											x++;
										}
										// x counts the fields found for the current row; once both
										// are found, i moves to the next day slot, so a reply with
										// more rows than days throws and is caught below.
										if(x==2){
											i++;
											x=0;
										}
									}
								}
							}
							
							// Days the reply did not fill leave null values in the map.
							for (int k=0;k < sDays.length;k++) {
	   							map = new HashMap<String, String>();
	   					    	map.put("month", sDays[k]);
	   					    	map.put("count", sTimes[k]); //count
	   							mList.add(map);
							}
						}else{							
							progressDialog.dismiss();
							Toast.makeText(this, "\u53d6\u5f97\u8cc7\u6599\u5931\u6557, \u8acb\u518d\u8a66\u4e00\u6b21..", Toast.LENGTH_LONG).show();
							finish();
						}
					}else{
						progressDialog.dismiss();
		            	Toast.makeText(this, "\u9060\u7aefServer\u9023\u7dda\u5931\u6557, \u8acb\u6aa2\u67e5\u9023\u7dda\u8a2d\u5b9a..", Toast.LENGTH_LONG).show();
		            	finish();
					}					
				}else{
					progressDialog.dismiss();
	            	Toast.makeText(this, "\u7db2\u8def\u9023\u7dda\u5931\u6557, \u8acb\u6aa2\u67e5\u9023\u7dda\u8a2d\u5b9a..", Toast.LENGTH_LONG).show();
	            	finish();
				}
			}			
		} catch (Exception e) {
			// Any failure logs, dismisses the dialog, shows a toast and closes the activity.
			Log.e("tag", e.toString());
			progressDialog.dismiss();
			Toast.makeText(this, "\u53d6\u5f97\u8cc7\u6599\u5931\u6557, \u8acb\u518d\u8a66\u4e00\u6b21..", Toast.LENGTH_LONG).show();
			finish();
		}finally{
			// Runs on every path, so the handler always binds whatever mList holds.
			handler.sendEmptyMessage(0);//通知主线程更新ui
		}
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mlistview2);

		// Missing keys default to empty strings, which blocks the request at the length check.
		SharedPreferences spSetting = getSharedPreferences("setxml", Context.MODE_PRIVATE);
		str_url = spSetting.getString("row1", "");
		str_port = spSetting.getString("row2", "");
		str_userid = spSetting.getString("row3", "");
		str_pass = spSetting.getString("row4", "");
		
		//进度条
		progressDialog = ProgressDialog.show(reportByMonth.this, "", "\u8cc7\u6599\u4e0b\u8f09\u4e2d...");
				//子线程中（新开线程下载数据）
				new Thread(new Runnable() {
					public void run() {
						// Needed because showReportMonthData calls Toast.makeText on this worker
						// thread, which requires a Looper.
						Looper.prepare();
						//这里执行下载数据的耗时操作
						showReportMonthData();
						handler.sendEmptyMessage(0);//通知主线程更新ui
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}).start();

		// This is safe to create after starting the thread because handler messages run on the
		// main queue only after onCreate returns.
		listview = new ListView(this);
		/* 绑定数据 */
		adapter = new SimpleAdapter(this, mList,  R.layout.mlistview2,
			new String[] { "month", "count" },
			new int[] { R.id.textView1,R.id.textView2 });
	}
	/**
	 * Returns true if either the mobile or the wifi network is connected or connecting; the mobile
	 * entry is null-checked because devices without a mobile radio report none.
	 */
	public boolean checkInternetConnection()
	{
		boolean data = false;

		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// mobile 3G Data Network
		State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? null : conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		if (mobile == State.CONNECTED || mobile == State.CONNECTING)
			data = true;

		// wifi
		State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == State.CONNECTED || wifi == State.CONNECTING)
			data = true;

		return data;
	}
	/**
	 * Opens a plain HTTP connection to the same endpoint with a 30-second connect timeout; only a
	 * 200 response gives true, and any exception leaves false.
	 */
	public boolean checkServerConnection()
	{
		boolean status = false;
		
		URL url;
		try {
			url = new URL((str_url.startsWith("https://") ? "" : "http://") + str_url.replace("http://", "") +":"+str_port +"/"+ wsName);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(30 * 1000);
		    connection.connect();
		    
		    if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
		    	status = true;
		    }else{
		    	status = false;
		    }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return status;		
	}
}
