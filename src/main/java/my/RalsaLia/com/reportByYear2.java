/*
 * Shows one year's per-month counts fetched from a SOAP web service and lets the user page between
 * years or open a month's detail. onCreate reads the chosen year and the saved server settings,
 * then starts a worker thread that runs getDataByYear and posts an empty message to handler.
 * getDataByYear fills sMonths, sTimes and mList and sets flag_getData, flag_error and error_num.
 * Handler reads those flags on the main thread and either binds the list or shows an error and
 * closes the screen.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class reportByYear2 extends Activity {

	/**
	 * Both URL and the SOAP action start empty and are rebuilt from the saved settings on every
	 * getDataByYear call.
	 */
	private static String URL = "", wsName = "WebService/Service.asmx";
	private static final String NAMESPACE = "http://www.timeclock-service.example/";
	private static String MemberGetTime_SOAP_ACTION = "";
	private static final String METHOD_GETTIMESPERMONTHS = "GetTimesPerMonths";

	/**
	 * Hold one entry per returned row in arrival order, so at most 12 rows fit; a thirteenth
	 * throws inside the try in getDataByYear, which then returns with no flag set.
	 */
	private String[] sMonths = new String[12];
	private String[] sTimes = new String[12];
	private static String str_id, str_pwd;
	/**
	 * Static, so these values are shared by every instance of this screen; str_month stays null
	 * unless the shown year is the current one.
	 */
	private static String str_year, str_month; 

	private SpecialAdapter adapter;
	private ProgressDialog progressDialog;

	private String sYear;
	private boolean showHighlight = false;

	String str_url, str_port, str_pass, str_userid;

	private ListView listview = null;
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

	private Button back_btn = null;
	private Button back_home = null;
	private TextView txtView = null;
	private Button previous_btn = null;
	private Button next_btn = null;

	/**
	 * Written by the worker thread and read by handler only after the worker's message arrives;
	 * error_num 1 means no network, 2 no server answer, 3 an empty SOAP response.
	 */
	private boolean flag_getData = false;
	private boolean flag_error = false;
	private int error_num = 0;
	private String error_message = null;
	private int Timeout = 30000;

	/**
	 * Closes this screen when an "ExitApp" broadcast arrives, unregistering first so the receiver
	 * from onResume is released.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			unregisterReceiver(broadcastReceiver);
			finish();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("ExitApp");
		registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.report);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.my_title);

		// The caller must pass "selYear" as a numeric year string; the year buttons and the item
		// click parse it with Integer.valueOf.
		sYear = getIntent().getExtras().getString("selYear");

		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy");
		SimpleDateFormat df2 = new SimpleDateFormat("MM");

		String formattedYear = df.format(c.getTime());
		String formattedMonth = df2.format(c.getTime());

		// For example, if today is in March of the selected year, str_month becomes "03" and row
		// index 2 is later highlighted.
		if (formattedYear.equals(sYear)) {
			str_month = formattedMonth;
			showHighlight = true;
		}

		back_btn = (Button) findViewById(R.id.back_btn);
		back_home = (Button) findViewById(R.id.back_home_btn);
		txtView = (TextView) findViewById(R.id.title_txt);

		previous_btn = (Button) findViewById(R.id.previous_btn);
		next_btn = (Button) findViewById(R.id.next_btn);

		back_btn.setVisibility(View.GONE);
		back_home.setText(getResources().getString(R.string.back));
		txtView.setText(sYear);

		previous_btn.setText(getResources().getString(R.string.previous_year));
		next_btn.setText(getResources().getString(R.string.next_year));

		SharedPreferences spSetting;
		// Settings rows 1 to 4 hold server address, port, user id and password; an empty value
		// makes getDataByYear skip the request.
		spSetting = getSharedPreferences("setxml", MODE_PRIVATE);
		str_url = spSetting.getString("row1", "");
		str_port = spSetting.getString("row2", "");
		str_userid = spSetting.getString("row3", "");
		str_pass = spSetting.getString("row4", "");

		progressDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.now_get_data) + sYear
						+ getResources().getString(R.string.get_data_year));

		// Fetches off the main thread; the message to handler is sent even when getDataByYear
		// returns early, so the progress dialog is always dismissed.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();
				getDataByYear();
				handler.sendEmptyMessage(0);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}).start();

		listview = (ListView) findViewById(R.id.listview);
		// The adapter is built over mList now but only attached in handler once rows have arrived.
		adapter = new SpecialAdapter(this, mList, R.layout.item_listview,
				new String[] { "month", "count" }, new int[] { R.id.textView1,
						R.id.textView2 });
		back_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Main2.class);
				// CLEAR_TOP returns to an existing Main2 in the task and removes the screens above
				// it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Bundle bundle = new Bundle();
				bundle.putBoolean("back", true);
				intent.putExtras(bundle);

				startActivity(intent);
			}
		});

		previous_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// For example "2020" becomes "2019"; a new instance of this screen is started
				// without finishing the current one.
				int previou_year = Integer.valueOf(sYear) - 1;

				Intent intent = new Intent();

				intent.setClass(reportByYear2.this, reportByYear2.class);
				Bundle bundle = new Bundle();
				bundle.putString("selYear", String.valueOf(previou_year));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		next_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int next_year = Integer.valueOf(sYear) + 1;

				Intent intent = new Intent();

				intent.setClass(reportByYear2.this, reportByYear2.class);
				Bundle bundle = new Bundle();
				bundle.putString("selYear", String.valueOf(next_year));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views after the worker
	 * finishes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();

			// flag_getData is true only after a response was parsed; it is cleared again once the
			// list is bound.
			if (flag_getData) {
				listview.setAdapter(adapter);
				AdapterView.OnItemClickListener listViewOnClickListener = new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions match sMonths and sTimes indexes because rows are added to
						// mList in the same order.
						if(Integer.valueOf(sTimes[position].toString())==0){
							Toast toast = Toast.makeText(reportByYear2.this, getResources().getString(R.string.no_checkin_data), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
							toast.show();							
						}else{
							Intent intent = new Intent();
							intent.setClass(reportByYear2.this, reportByThisMonth4.class);
							Bundle bundle = new Bundle();
							bundle.putString("selYear", sYear);
							// Position 0 is sent as month "1", position 11 as month "12".
							reportByYear2.str_year = sYear;
							bundle.putString("selMonth", String.valueOf(position + 1));
							bundle.putBoolean("highlight", false);
							
							Calendar c = Calendar.getInstance();
							SimpleDateFormat df = new SimpleDateFormat("yyyy");
							SimpleDateFormat df2 = new SimpleDateFormat("MM");
	
							String formattedYear = df.format(c.getTime());
							String formattedMonth = df2.format(c.getTime());
	
							// Highlight is set only when the tapped row is the current calendar
							// month, e.g. position 2 in March of the current year.
							if (Integer.valueOf(str_year).equals(Integer.valueOf(formattedYear))
									&& Integer.valueOf((position + 1)).equals(Integer.valueOf(formattedMonth))) {
								bundle.putBoolean("highlight", true);
							}
	
							intent.putExtras(bundle);
							// This screen finishes before the detail screen starts, so going back
							// from it does not return here.
							finish();
							startActivity(intent);							
						}
					}
				};

				listview.setOnItemClickListener(listViewOnClickListener);
				flag_getData = false;
			} else {
				// Without flag_error, covering empty settings or an exception thrown during the
				// call, the generic failure text is used.
				if (!flag_error) {
					error_message = getResources().getString(
							R.string.get_data_failed);
				} else if (error_num == 1) {
					error_message = getResources().getString(
							R.string.error_no_internet);
				} else if (error_num == 2) {
					error_message = getResources().getString(
							R.string.error_no_server_connect);
				} else if (error_num == 3) {
					error_message = getResources().getString(
							R.string.get_data_failed);
				}

				Toast toast = Toast.makeText(reportByYear2.this,
						error_message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				toast.show();
				finish();
			}
		}
	};

	public class SpecialAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;

		public SpecialAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row for every call and does not reuse convertView.
			ViewHolder myViews = new ViewHolder();
			View vi = reportByYear2.this.getLayoutInflater().inflate(
					R.layout.item_listview, null);
			myViews.txt1 = (TextView) vi.findViewById(R.id.textView1);
			myViews.txt2 = (TextView) vi.findViewById(R.id.textView2);

			vi.setTag(myViews);
			myViews.txt1.setText(sMonths[position].toString());
			myViews.txt2.setText(sTimes[position].toString());

			// Only the current year sets showHighlight, so str_month is parsed only when it was
			// assigned.
			if (showHighlight) {
				if (position == (Integer.valueOf(str_month) - 1)) {
					vi.setBackgroundResource(R.drawable.iphone_title_bar_blue2);
				}
			}

			return vi;
		}
	}

	static class ViewHolder {
		private TextView txt1;
		private TextView txt2;
	}

	/**
	 * Builds the GetTimesPerMonths request for sYear, checks network and server, then parses the
	 * reply into the month arrays and mList; results are reported only through the flags.
	 */
	private void getDataByYear() {
		SoapObject soapObject;
		SoapObject request;

		// If any setting is empty no flag is set and handler falls back to the generic failure
		// message.
		if (str_url.length() > 0 && str_port.length() > 0
				&& str_userid.length() > 0 && str_pass.length() > 0) {
			URL = (str_url.startsWith("https://") ? "" : "http://") + str_url.replace("http://", "") + ":" + str_port
					+ "/" + wsName;

			str_id = str_userid;
			str_pwd = str_pass;

			MemberGetTime_SOAP_ACTION = URL + "/" + METHOD_GETTIMESPERMONTHS;

			request = new SoapObject(NAMESPACE, METHOD_GETTIMESPERMONTHS);
			// Set Substantive Parameters
			request.addProperty("userID", str_id);
			request.addProperty("password", str_pwd);
			request.addProperty("searchYear", sYear);

			// Stored statically so the item click handler compares against the year that was
			// requested.
			str_year = sYear;

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			// The dotNet flag makes ksoap2 encode the request in the form ASP.NET services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			// Server reachability is only checked once a mobile or Wi-Fi network is up.
			if (!checkInternetConnection()) {
				flag_error = true;
				error_num = 1;
			} else {
				if (checkServerConnection()) {
					HttpTransportSE androidHttpTransport = new HttpTransportSE(
							URL, Timeout);

					try {
						Thread.sleep(2000);
						androidHttpTransport.call(MemberGetTime_SOAP_ACTION,
								envelope);

						// The reply is read as a nested object: the second property of the
						// response, then its first child, which holds the table rows.
						if (envelope.getResponse() != null) {
							soapObject = (SoapObject) envelope.getResponse();

							SoapObject diffgram = (SoapObject) soapObject
									.getProperty(1);

							SoapObject dataSet = (SoapObject) diffgram
									.getProperty(0);
							
							// Works on the text form of the data set; each "Table=anyType" piece
							// is one returned row.
							String[] arryTables = dataSet.toString().split("Table=anyType");

							// Each table row carries a "months=..." and a "times=..." entry;
							// once both are read the next month slot is filled
							int j = 0;
							// ai counts completed rows; for the piece "{months=1; times=3; }",
							// "{months=1" yields "1" plus the suffix and " times=3" yields "3",
							// then ai becomes 1.
							int ai = 0;
							for (String tables : arryTables) {
								String[] arry2 = tables.split(";");
								for (String obj : arry2) {
									// Uses indexOf > 0, so a piece that begins exactly with
									// "months" or "times" at position 0 is ignored.
									if (obj.indexOf("months") > 0
											|| obj.indexOf("times") > 0) {
										if (obj.indexOf("months") > 0) {
											// Takes everything after the first '=' and appends a
											// fixed suffix character for display.
											sMonths[ai] = obj.substring(
													obj.indexOf('=', 0) + 1,
													obj.length())
													+ "\u6708";
											j++;
										} else if (obj.indexOf("times") > 0) {
											sTimes[ai] = obj.substring(obj
													.indexOf('=', 0) + 1, obj
													.length());
											j++;
										}
										// Pairs are formed by count, not by name, so two "months"
										// pieces in a row would also advance ai.
										if (j == 2) {
											ai++;
											j = 0;
										}
									}
								}
							}

							// Only the ai completed rows are copied into mList, which the adapter
							// already references.
							for (int i = 0; i < ai; i++) {
								HashMap<String, String> map = new HashMap<String, String>();

								map.put("month", sMonths[i]);
								map.put("count", sTimes[i]);
								mList.add(map);
							}

							flag_getData = true;
						} else {
							flag_error = true;
							error_num = 3;
						}
					} catch (Exception e) {
						// Any failure, including a parse or cast error, leaves both flags unset,
						// so handler shows the generic failure text.
						return;
					} finally {
						if (androidHttpTransport != null) {
							androidHttpTransport.reset();
						}
					}
				} else {
					flag_error = true;
					error_num = 2;
				}
			}
		}
	}

	/************************ Check Internet **********************************************/

	public boolean checkInternetConnection() {
		// get Connectivity Manager object to check connection
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// True if either the mobile or the Wi-Fi network is connected or connecting.
		boolean result = false;

		// Check for network connections
		if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
				|| conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTING)) {
			result = true;
		}

		if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
				|| conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING) {
			result = true;
		}

		return result;
	}

	/********** Check Server Connection **************/
	public boolean checkServerConnection() {
		boolean connected = false;
		HttpURLConnection connection = null;

		try {
			// Probes the same service address that getDataByYear builds, using the shared
			// 30-second Timeout for connecting.
			URL url = new URL((str_url.startsWith("https://") ? "" : "http://") + str_url.replace("http://", "") + ":"
					+ str_port + "/WebService/Service.asmx");
			connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(Timeout);

			connection.connect();
			// Only HTTP 200 counts as reachable; redirects, other status codes and IO errors all
			// return false.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				connected = true;
			} else {
				connected = false;
			}
		} catch (MalformedURLException e1) {
			connected = false;
			e1.printStackTrace();
		} catch (IOException e) {
			connected = false;
			e.printStackTrace();
		} finally {
			// The connection is closed on both the success and the failure paths.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return connected;
	}
}
