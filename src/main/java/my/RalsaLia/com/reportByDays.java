/*
 * Punch detail screen for one day. On a worker thread it reads year, month, day and the expected
 * record count from the intent, and server settings from the setxml preferences, then calls
 * GetPunchDataAndLocation for that day's 00:00:00–23:59:59 range and parses the reply into
 * punch-time and location pairs in sText and sLocation, which become mList rows. The finally block
 * sends the handler message on every exit path, and the handler binds the adapter to a ListView
 * built in code, makes that list the content view and closes the progress dialog.
 */
package my.RalsaLia.com;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class reportByDays extends Activity {

	private static final String NAMESPACE = "http://www.itimex.com/";
	private static String URL = "";
	private static String wsName = "WebService/Service.asmx";
	private static String MemberGetTime_SOAP_ACTION = "";
	private static final String METHOD_GETPUNCHDATAANDLOCATION = "GetPunchDataAndLocation";
	private static String str_id;
	private static String str_pwd;
	/**
	 * Static, so these values are shared by all instances and overwritten on each call; iTot sizes
	 * both result arrays.
	 */
	private static int iY, iM, iD, iTot = 0;
	private static String strBeginTime, strEndTime;
	private static String[] sText = null;
	private static String[] sLocation = null;

	private SimpleAdapter adapter;
	private ProgressDialog progressDialog;

	private ListView listview = null;
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

	String str_url;
	String str_port;
	String str_userid;
	String str_pass;

	/**
	 * Any exception here, including a failed SOAP call, is caught below, shows a toast and
	 * finishes the activity.
	 */
	private void showReportDaysData() {
		try {
			Bundle bunde = this.getIntent().getExtras();
			// Bundle.getInt returns 0 for a missing key; with no extras at all, getExtras() is
			// null and the catch handles the exception.
			iY = bunde.getInt("selYear");
			iM = bunde.getInt("selMonth");
			iD = bunde.getInt("selDate");
			iTot = bunde.getInt("totals");

			// The caller's count sets the row count: more records than iTot throw
			// ArrayIndexOutOfBoundsException into the catch, fewer leave trailing null entries
			// that still become list rows.
			sText = new String[iTot];
			sLocation = new String[iTot];

			// 建構開始時間及結束時間
			strBeginTime = iY + "-" + iM + "-" + iD + " 00:00:00";
			strEndTime = iY + "-" + iM + "-" + iD + " 23:59:59";

			// With any setting empty the method skips straight to finally, leaving mList empty.
			if ((str_url.length() > 0) && (str_port.length() > 0)
					&& (str_userid.length() > 0) && (str_pass.length() > 0)) {

				int x = 0, i = 0;

				URL = (str_url.startsWith("https://") ? "" : "http://") + str_url.replace("http://", "") + ":"
						+ str_port + "/" + wsName;
				str_id = str_userid;
				str_pwd = str_pass;
				MemberGetTime_SOAP_ACTION = URL + "/"
						+ METHOD_GETPUNCHDATAANDLOCATION;
				SoapObject request = new SoapObject(NAMESPACE,
						METHOD_GETPUNCHDATAANDLOCATION);
				request.addProperty("userID", str_id);
				request.addProperty("password", str_pwd);
				request.addProperty("beginTime", strBeginTime);
				request.addProperty("endTime", strEndTime);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

				if (checkInternetConnection() == true) {// internet ok
					if (checkServerConnection() == true) {// server ok
						// 呼叫Method，取得傳回值
						androidHttpTransport.call(
								MemberGetTime_SOAP_ACTION, envelope);
						// 取得傳回資訊
						if (envelope.getResponse() != null) {
							SoapObject soapObject = (SoapObject) envelope
									.getResponse();
							SoapObject diffgram = (SoapObject) soapObject
									.getProperty(1);
							SoapObject dataSet = (SoapObject) diffgram.getProperty(0);
							String strData = dataSet.toString();
							// 開始處理傳回來的資料
							// 1.以Table=anyType切開每一筆
							x = 0;
							i = 0;
							// Same text parsing as report with punchTime and location keys; x
							// counts fields per row and i advances after both are seen.
							String[] listReturn = strData.split("Table=anyType");
							for (String lReturn : listReturn) {
								String[] list2 = lReturn.split(";");
								for (String lRR : list2) {
									if (lRR.indexOf("punchTime") > 0
											|| lRR.indexOf("location") > 0) {
										if (lRR.indexOf("punchTime") > 0) {
											sText[i] = lRR.substring(
													lRR.indexOf('=', 0) + 1,
													lRR.length());
											x++;
										} else if (lRR.indexOf("location") > 0) {
											sLocation[i] = lRR.substring(
													lRR.indexOf('=', 0) + 1,
													lRR.length());
											x++;
										}
										if (x == 2) {
											i++;
											x = 0;
										}
									}
								}
							}
							
							// Iterates up to iTot, not i, and reuses the "month" and "count" keys
							// the adapter maps to textView1 and textView2.
							for(int j=0;j<sText.length;j++){
								HashMap<String, String> item = new HashMap<String, String>();
								item.put("month", sText[j]);
								item.put("count", sLocation[j]);
								mList.add(item);
							}
							
							// The finally block still runs after this return, so the handler is
							// notified on success too.
							return;			
						} else {
							Toast.makeText(this, "取得資料失敗, 請再試一次..",
									Toast.LENGTH_LONG).show();
							finish();
						}
					} else {// server fail
						Toast.makeText(this, "遠端Server連線失敗, 請檢查連線設定..",
								Toast.LENGTH_LONG).show();
						finish();
					}
				} else {// internet fail
					Toast.makeText(this, "網路連線失敗, 請檢查連線設定..",
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
		} catch (Exception e) {
			Log.e("tag", e.toString());
			Toast.makeText(this, "取得資料失敗, 請再試一次..", Toast.LENGTH_LONG).show();
			finish();
		}finally{
			// Together with the send in run(), handleMessage runs twice on every path.
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Bound to the main looper because the activity is constructed on the main thread; it replaces
	 * the inflated layout with the ListView built in onCreate.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listview.setAdapter(adapter);
			setContentView(listview);
			progressDialog.dismiss();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mlistview3 serves both as this initial layout and as the adapter's row layout.
		setContentView(R.layout.mlistview3);

		// 讀取資料
		SharedPreferences spSetting = getSharedPreferences("setxml", Context.MODE_PRIVATE);
		str_url = spSetting.getString("row1", "");
		str_port = spSetting.getString("row2", "");
		str_userid = spSetting.getString("row3", "");
		str_pass = spSetting.getString("row4", "");

		// Shown before the worker starts so the handler's dismiss has a dialog to close.
		progressDialog = ProgressDialog.show(reportByDays.this, "", "資料下載中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Prepared because showReportDaysData shows toasts from this worker thread;
				// quitSafely then lets loop() return once messages already due are handled.
				Looper.prepare();
				showReportDaysData();
				handler.sendEmptyMessage(0);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}).start();
		
		// Created after the thread starts; the handler only runs after onCreate returns, by which
		// time this list and the adapter exist.
		listview = new ListView(this);
		
		adapter = new SimpleAdapter(reportByDays.this, mList,
				R.layout.mlistview3, new String[] { "month", "count" },
				new int[] { R.id.textView1, R.id.textView2 });
		

	}
	
	

	/**
	 * True when mobile or Wi-Fi is CONNECTED or CONNECTING; missing mobile network info counts as
	 * not connected.
	 */
	public boolean checkInternetConnection() {// internet stat
		boolean status = false;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// mobile
		State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? null : conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		if (mobile == NetworkInfo.State.CONNECTED
				|| mobile == NetworkInfo.State.CONNECTING) {
			status = true;
		}
		// wifi
		State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING) {
			status = true;
		}
		return status;
	}

	/**
	 * Only HTTP 200 from the .asmx page returns true; other codes, a bad URL or an I/O error
	 * return false, with a 30 000 ms connect timeout.
	 */
	public boolean checkServerConnection() { // server Stat
		boolean status = false;
		try {
			URL myurl = new URL((str_url.startsWith("https://") ? "" : "http://") + str_url.replace("http://", "") + ":" + str_port + "/" + wsName);
			HttpURLConnection connection = (HttpURLConnection) myurl
					.openConnection();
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
		}

		return status;
	}

}
