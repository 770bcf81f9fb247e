/*
 * Yearly punch-count screen. onCreate reads server host, port, user id and password from the
 * setxml preferences and the chosen year from the intent, shows a progress dialog and starts a
 * worker thread that calls the GetTimesPerMonths SOAP method, parses the reply text into
 * month/count pairs and appends them to mList. The Handler then binds the SimpleAdapter over mList
 * to the ListView, installs a click listener that opens reportByMonth for months with a positive
 * count, and closes the dialog. A network, server or call failure shows a toast and finishes the
 * activity.
 */
package my.RalsaLia.com;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class report extends Activity {

	private static final String NAMESPACE = "http://www.itimex.com/";
	/**
	 * Static, so the endpoint and SOAP action are shared by every instance and rebuilt on each
	 * showReportData call.
	 */
	private static String URL = "";
	private static String wsName = "WebService/Service.asmx";
	private static String MemberGetTime_SOAP_ACTION = "";

	private static final String METHOD_GETTIMESPERMONTHS = "GetTimesPerMonths";
	private static String str_id;
	private static String str_pwd;
	private static String str_year;

	/**
	 * One slot per month; the parser writes index i once per completed months/times pair, so at
	 * most 12 pairs fit.
	 */
	private String[] sMonths = new String[12];
	private String[] sTimes = new String[12];
	private String sYear;

	private SimpleAdapter adapter;
	
	private ListView listview = null;
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>(); 
	private Button back_btn = null;
	private Button back_home = null;
	private TextView txtView = null;
	private Button previous_btn = null;
	private Button next_btn = null;
	private ProgressDialog progressDialog;

	String str_url;
	String str_port;
	String str_userid;
	String str_pass;



	/**
	 * Runs on the worker thread. If any of the four settings is empty it does nothing, and the
	 * dialog is then closed only by the message that run() sends afterwards.
	 */
	private void showReportData() {
		if ((str_url.length() > 0) && (str_port.length() > 0)
				&& (str_userid.length() > 0) && (str_pass.length() > 0)) {
			int x = 0, i = 0;

			URL = (str_url.startsWith("https://") ? "" : "http://") + str_url.replace("http://", "") + ":" + str_port
					+ "/" + wsName;
			str_id = str_userid;
			str_pwd = str_pass;
			// The action is the endpoint plus the method name, e.g.
			// ".../Service.asmx/GetTimesPerMonths".
			MemberGetTime_SOAP_ACTION = URL + "/" + METHOD_GETTIMESPERMONTHS;
			SoapObject request = new SoapObject(NAMESPACE,
					METHOD_GETTIMESPERMONTHS);
			request.addProperty("userID", str_id);
			request.addProperty("password", str_pwd);
			request.addProperty("searchYear", sYear);
			
			// Kept so the click listener passes on the year this data was fetched for.
			str_year=sYear;
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// Serializes the request in the style ASP.NET services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

			if (checkInternetConnection() == true) {// internet ok
				if (checkServerConnection() == true) {// server ok
					// 呼叫Method，取得傳回值
					try {
						androidHttpTransport.call(MemberGetTime_SOAP_ACTION,
								envelope);
						// 取得傳回資訊
						if (envelope.getResponse() != null) {
							SoapObject soapObject = (SoapObject) envelope
									.getResponse();
							// The code takes the response's second property as the diffgram and
							// that diffgram's first child as the data set whose text is parsed.
							SoapObject diffgram = (SoapObject) soapObject
									.getProperty(1);
							SoapObject dataSet = (SoapObject) diffgram.getProperty(0);
							String strData = dataSet.toString();
							// 開始處理傳回來的資料
							// 1.以Table=anyType切開每一筆
							x = 0;
							i = 0;
							// ksoap2 renders a SoapObject as "name{key=value; key=value; }", so
							// each "Table=anyType" chunk is one row and ";" splits its fields.
							// Trace: "{months=3" has "months" at index 1, and the text after '='
							// gives "3" plus the month suffix; " times=7" gives "7". Requiring
							// indexOf > 0 works because every fragment starts with "{" or a space.
							String[] listReturn = strData.split("Table=anyType");
							for (String lReturn : listReturn) {
								String[] list2 = lReturn.split(";");
								for (String lRR : list2) {
									if (lRR.indexOf("months") > 0
											|| lRR.indexOf("times") > 0) {
										if (lRR.indexOf("months") > 0) {
											sMonths[i] = lRR.substring(
													lRR.indexOf('=', 0) + 1,
													lRR.length()) + "月";
											x++;
										} else if (lRR.indexOf("times") > 0) {
											sTimes[i] = lRR.substring(lRR
													.indexOf('=', 0) + 1, lRR
													.length());
											x++;
										}
										// x counts fields seen for the current row; only after
										// both months and times does i advance. A row missing one
										// field leaves x at 1, so the next row's first field
										// completes it.
										if (x == 2) {
											i++;
											x = 0;
										}
									}
								}
							}
							
							// Copies only the i completed pairs; the "month" and "count" keys
							// match the adapter's from array.
							for(int j=0;j<i;j++){
								HashMap<String, String> item = new HashMap<String, String>();
								item.put("month", sMonths[j]);
								item.put("count", sTimes[j]);
								mList.add(item);
							}
							// On success the handler gets this message and another from run(), so
							// handleMessage runs twice.
							handler.sendEmptyMessage(0);

						} else {
							Toast.makeText(this, "取得資料失敗, 請再試一次..",
									Toast.LENGTH_LONG).show();
							finish();
						}
					} catch (IOException e) {
						Log.e("tag", e.toString());
						Toast.makeText(this, "取得資料失敗, 請再試一次..", Toast.LENGTH_LONG).show();
						finish();
					} catch (XmlPullParserException e) {
						Log.e("tag", e.toString());
						Toast.makeText(this, "取得資料失敗, 請再試一次..", Toast.LENGTH_LONG).show();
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
	}
	
	/**
	 * Built while the activity object is constructed on the main thread, so it is bound to the
	 * main looper; its messages run there only after onCreate returns, when listview and adapter
	 * already exist.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listview.setAdapter(adapter);
			OnItemClickListener click = new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					int iTot, iMonth;
					// Row position indexes sTimes in the same order mList was filled; a
					// non-numeric count throws NumberFormatException.
					iTot = Integer
							.valueOf(sTimes[position].toString())
							.intValue();
					if (iTot <= 0) {
						Toast.makeText(report.this, "無打卡記錄",
								Toast.LENGTH_LONG).show();
					} else {
						// Treats the row position as the month: row 0 opens month 1, row 2 opens
						// month 3.
						iMonth = position + 1;

						Intent intent = new Intent();
						// 開啟該月份的報表並傳值
						intent.setClass(report.this, reportByMonth.class);
						Bundle bundle = new Bundle();
						bundle.putInt("selMonth", iMonth);
						bundle.putString("totals", sTimes[position].toString());
						bundle.putString("years", str_year);
						intent.putExtras(bundle);
						startActivity(intent);
						
					}
				}
				
			};
			listview.setOnItemClickListener(click);
			progressDialog.dismiss();
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requesting FEATURE_CUSTOM_TITLE before setContentView is what lets the setFeatureInt
		// call below install my_title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.report);

		// 取得 title_bar
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.my_title);

		back_btn = (Button) findViewById(R.id.back_btn);
		back_home = (Button) findViewById(R.id.back_home_btn);
		txtView = (TextView) findViewById(R.id.title_txt);
		previous_btn = (Button) findViewById(R.id.previous_btn);
		next_btn = (Button) findViewById(R.id.next_btn);

		// 設定顯示內容
		back_btn.setText("2012");
		back_home.setText("返回");
		txtView.setText("2012/03");

		// 讀取資料
		SharedPreferences spSetting = getSharedPreferences("setxml", Context.MODE_PRIVATE);
		// Keys row1–row4 hold host, port, user id and password; the "" defaults make
		// showReportData skip the request.
		str_url = spSetting.getString("row1", "");
		str_port = spSetting.getString("row2", "");
		str_userid = spSetting.getString("row3", "");
		str_pass = spSetting.getString("row4", "");

		Bundle bundle = this.getIntent().getExtras();
		// Callers must pass extras with "selYear"; with no extras getExtras() returns null and
		// this line throws.
		sYear=bundle.getString("selYear");
		// Shown before the thread starts so the handler always has a dialog to dismiss.
		progressDialog = ProgressDialog.show(report.this, "", "資料下載中...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Toast.makeText needs a Looper on the calling thread, and showReportData raises
				// toasts from here.
				Looper.prepare();
				showReportData();
				handler.sendEmptyMessage(0);
				// After quitSafely, loop() handles only messages already due and then returns,
				// letting the thread end.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}).start();
		
		// Set after the thread starts; this still works because handler messages wait until
		// onCreate has returned.
		listview = (ListView) findViewById(R.id.listview);
		adapter = new SimpleAdapter(report.this, mList, R.layout.item_listview, new String[]{"month","count"}, new int[]{R.id.textView1,R.id.textView2});
		

	}

	/**
	 * True when mobile or Wi-Fi is CONNECTED or CONNECTING; a missing mobile network info counts
	 * as not connected.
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
	 * Builds the same endpoint URL as showReportData and requests the .asmx page; only HTTP 200
	 * returns true, while other codes, a bad URL or an I/O error return false. The connect timeout
	 * is 30 000 ms.
	 */
	public boolean checkServerConnection() { // server Stat
		boolean status = false;
		try {
			URL myurl = new URL((str_url.startsWith("https://") ? "" : "http://") + str_url.replace("http://", "")
					+ ":" + str_port + "/" + wsName);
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
