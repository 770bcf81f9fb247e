/*
 * Shows one staff member's punch records for a single day, fetched from a SOAP web service, in a
 * pull-to-refresh list. onCreate reads the date, staff and total from the intent extras and the
 * server settings, shows a progress dialog, then runs showReportData on a worker thread.
 * showReportData parses the response text into four parallel static arrays (punchTime, location,
 * latLng, picLocation) and a row list, setting flag_getData or flag_error. It then sends an empty
 * message to handler, which runs on the main thread: it binds the rows, or toasts the error and
 * finishes. Tapping a row opens a dialog to copy the location, open a map or view the photo.
 */
package my.RalsaLia.com.report_view;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.utils.ReadLoaclStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import my.RalsaLia.com.BDMapActivity;
import my.RalsaLia.com.MapViewActivity;
import my.RalsaLia.com.R;
import my.RalsaLia.com.TakePicPreviewActivity;
import my.RalsaLia.com.adapter.ReportDailyCheckinAdapter;
import my.RalsaLia.com.widget.PullToRefreshListView;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class reportDailyCheckin extends ListActivity {
	public static final String[] MONTHS = { "January", "February", "March",
			"April", "May", "June", "July", "August", "September", "October",
			"November", "December" };
	/**
	 * Set after a load parses without an error message; handler reads it to decide whether to bind
	 * the list.
	 */
	private boolean flag_getData = false;
	/**
	 * Set by a service ErrorMsg field or an IOException; handler then shows errormsg and closes
	 * the screen.
	 */
	private boolean flag_error = false;
	/**
	 * True while a pull-to-refresh reload thread is running; onRefresh starts no new task while it
	 * is set.
	 */
	private boolean flag_reload = false;

	// date
	static private String str_year, str_month, str_date;
	/**
	 * Year, month and day from the intent extras; static, so every instance of this screen shares
	 * them.
	 */
	private static int iY, iM, iD;

	// Soap Inf.
	private static String URL = "";
	private ReportDailyCheckinAdapter adapter;
	private ProgressDialog progressDialog;

	private static String wsName = "WebService/Service.asmx";
	private static String METHOD_GETPUNCHDATALOCATION = "GetPunchDataAndLocationPicMulti";
	private static String MemberGetTime_SOAP_ACTION = "";
	private static final String NAMESPACE = "http://www.itimex.com/";
	
	/**
	 * Parallel arrays, one slot per returned row, filled by showReportData; the row click listener
	 * indexes them with position - 1.
	 */
	private static String[] punchTime = null, location = null, latLng = null, picLocation = null;

	private static String strBeginTime, strEndTime;
	
	/**
	 * Taken from the totals extra and used only as a gate: the load runs only when it is above
	 * zero.
	 */
	private static int iTot =0;
	
	private TextView txtView = null, txtNView = null;
	private Button previous_btn = null, next_btn = null;
	
	private AlertDialog alertdg;

	private String staffID, staffNAME, errormsg;

	private String url, urlPort, userId, userPass;

	/**
	 * Milliseconds passed to HttpTransportSE, so a call gives up after 30 seconds.
	 */
	private int Timeout = 30000;
	
	/**
	 * Sent as langVersion; get_user_data sets it from the locale or the stored language setting.
	 */
	private  String language = "0";
	
	ArrayList<HashMap<String, String>> mList ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList  = new ArrayList<HashMap<String, String>>();
		// A service version above zero selects the method that also returns picture locations; the
		// static name then holds for the rest of the process.
		int appVer  = ReadLoaclStore.getWebServiceVersion(this);
		if(appVer > 0)
		{
			METHOD_GETPUNCHDATALOCATION = "GetPunchDataAndLocationPicMulti";
		}else
		{
			METHOD_GETPUNCHDATALOCATION = "GetPunchDataAndLocationMulti";
		}
		setContentView(R.layout.pull_to_refresh_with_footer_2);

		txtView = (TextView)findViewById(R.id.textView__1);
		txtNView = (TextView)findViewById(R.id.textView__2);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
		{
			if (bundle.getString("staffID") != null)
				staffID = bundle.getString("staffID");
			if (bundle.getString("staffNAME") != null)
				staffNAME = bundle.getString("staffNAME");
			iY = bundle.getInt("selYear");
			iM = bundle.getInt("selMonth");
			iD = bundle.getInt("selDate");
			iTot = bundle.getInt("totals");
		}
		// Shows the date without zero padding, so month 3 appears as 3 rather than 03.
		txtView.setText(iY + "/" + iM + "/" + iD);
		txtNView.setText(staffNAME);
		txtNView.setEllipsize(TextUtils.TruncateAt.END);
		// All four extras must be positive; otherwise a toast is shown and the screen finishes
		// without loading.
		if (iY > 0 && iM > 0 && iD > 0 && iTot>0) {
			if (isNetworkOnline()) {
				get_user_data();
				// The dialog is shown before the worker thread starts; handler dismisses it once
				// the load ends, whatever the outcome.
				createCancelProgressDialog("", getResources().getString(R.string.reports_wait),getResources().getString(R.string.cancel ));
				new Thread(new Runnable() {

					public void run() {
						// Gives the worker thread a Looper; quitSafely is called before loop, so
						// loop returns once pending messages are handled instead of blocking the
						// thread.
						Looper.prepare();
						showReportData();
						handler.sendEmptyMessage(0);
						Looper.myLooper().quitSafely();
						Looper.loop();
					}

				}).start();

				((PullToRefreshListView)getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						if (!flag_reload)
							new GetDataTask().execute();
					}

				});
				// handler replaces this adapter with a new one built from the freshly loaded list.
				adapter = new ReportDailyCheckinAdapter(this, mList);
			} else {

				Toast toast = Toast
						.makeText(
								this,
								getResources().getString(R.string.error_no_internet),
								Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				toast.show();
			}

		} else {
			Toast toast = Toast.makeText(this, getResources().getString(
					 R.string.get_data_failed),Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();
			finish();
		}
	}

	private void createCancelProgressDialog(String title,String message,String cancel) 
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/* Get User Info */
	private void get_user_data() {
		// Settings rows 1 to 4 hold the server host, port, user id and password; showReportData
		// runs the call only when all four are non-empty.
		SharedPreferences spSetting = getSharedPreferences("setxml", MODE_PRIVATE);
		url = spSetting.getString("row1", "");
		urlPort = spSetting.getString("row2", "");
		userId = spSetting.getString("row3", "");
		userPass = spSetting.getString("row4", "");
		String _defaultlan = "0";
		// Default language code from the locale country: TW gives 0, CN gives 1, anything else
		// gives 2.
		String country = getResources().getConfiguration().locale.getCountry();
		if(country.equals("TW"))
		{
			_defaultlan = "0";
		}else if(country.equals("CN"))
		{
			_defaultlan = "1";
		}else
		{
			_defaultlan = "2";	
		}
		
		SharedPreferences mySettings = getSharedPreferences("iTimex_set",
				MODE_PRIVATE);
		  if (mySettings != null)
          {
			  // A stored language is mapped in reverse order (0 to 2, 1 to 1, 2 to 0), while the
			  // locale default is used unmapped; any other stored value leaves language at its
			  // previous value.
			  if(mySettings.getString("language", null) != null)
			  {
		        	  
				  String _lan = mySettings.getString("language", _defaultlan);
				  if(_lan.equals("0"))
				  {
					  language = "2";
				  }else if(_lan.equals("1"))
				  {
					  language = "1";
				  }else if(_lan.equals("2"))
				  {
					  language = "0";
				  }
			  }
			  else
			  {
				  language = _defaultlan;
			  }
          }
		  
	}

	/* Show Report Info */
	private void showReportData() {
		// If any setting is empty, nothing is requested and no flag changes, so handler only
		// dismisses the progress dialog.
		if (url.length() > 0 && urlPort.length() > 0 && userId.length() > 0
				&& userPass.length() > 0) {

			// get date
			strBeginTime = iY + "-" + iM + "-" + iD +" 00:00:00";
			strEndTime = iY + "-" + iM + "-" + iD +" 23:59:59";

			URL = (url.startsWith("https://") ? "" : "http://") + url.replace("http://", "") + ":" + urlPort + "/"
					+ wsName;
			MemberGetTime_SOAP_ACTION = URL + "/"
					+ METHOD_GETPUNCHDATALOCATION;

			SoapObject request = new SoapObject(NAMESPACE,
					METHOD_GETPUNCHDATALOCATION);
			request.addProperty("userID", userId);
			request.addProperty("password", userPass);
			request.addProperty("staffID", staffID);
			request.addProperty("langVersion", language);
			request.addProperty("beginTime", strBeginTime);
			request.addProperty("endTime", strEndTime);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// Uses .NET-style serialization, which ASMX services expect from ksoap2.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,Timeout);
			try {

				androidHttpTransport.call(METHOD_GETPUNCHDATALOCATION,
						envelope);

				if (envelope.getResponse() != null) {
					SoapObject soapObject = (SoapObject) envelope.getResponse();
					// Property 1 of the response and its first child hold the returned rows; the
					// child count sizes all four arrays.
					SoapObject tmp = (SoapObject) soapObject.getProperty(1);
					tmp = (SoapObject) tmp.getProperty(0);
					punchTime = new String[tmp.getPropertyCount()];
					location = new String[tmp.getPropertyCount()];
					latLng = new String[tmp.getPropertyCount()];
					picLocation = new String[tmp.getPropertyCount()];
					int ix = 0, iF = 0;
					// Parses the text form of the result: splitting on Table=anyType gives one
					// segment per row, and splitting on a semicolon gives key=value pieces.
					String[] spr = tmp.toString().split("Table=anyType");
					// A fresh list is built on each load, so a reload replaces the rows instead of
					// appending to them.
					if(mList!=null) mList = null;
					mList  = new ArrayList<HashMap<String, String>>();

					for (String lReturn : spr) {
						String[] list2 = lReturn.split(";");
						for (String lRR : list2) {
							// indexOf must be above zero, so a piece that begins exactly with the
							// key is skipped; the pieces handled carry one leading space or brace
							// before the key.
							if (lRR.indexOf("punchTime") > 0 || lRR.indexOf("location") > 0 || 
									lRR.indexOf("latLng") > 0 || lRR.indexOf("picLocation") > 0) {
								// Each value is cut at a fixed offset equal to the key length plus
								// two, for the leading character and the equals sign: 9 + 2 = 11
								// for punchTime, 10 for location, 8 for latLng, 13 for
								// picLocation.
								if (lRR.substring(0, lRR.indexOf("=")).replace("{", "").replace(
										" ", "").equals("punchTime")) {
									punchTime[ix] = lRR.substring(11, lRR
											.length());
									iF++;
								}
								if (lRR.substring(0, lRR.indexOf("=")).replace("{", "").replace(
										" ", "").equals("location")) {
									String tmplocation = lRR.substring(10, lRR
											.length());
									if ((tmplocation != null
											&& (tmplocation.trim().startsWith("\\u003c") || (tmplocation.trim().length()>1000))))
									{
										tmplocation = " ";
									}
										
									location[ix] = tmplocation;
									iF++;
								}
								if (lRR.substring(0, lRR.indexOf("=")).replace("{", "").replace(
										" ", "").equals("latLng")) {
									latLng[ix] = lRR.substring(8, lRR.length());
									iF++;
								}
								if (lRR.substring(0, lRR.indexOf("=")).replace("{", "").replace(
										" ", "").equals("picLocation")) {
									picLocation[ix] = lRR.substring(13, lRR.length());
									// Removes the anyType{} text that ksoap2 gives for an empty
									// element, so a row without a photo gets an empty path.
									if(picLocation[ix]!=null)
										picLocation[ix] = picLocation[ix].replace("anyType{}", "");
									iF++;
								}
								
								// The row index advances only after four fields are counted; for
								// example punchTime, location, latLng and picLocation bring iF to
								// 4, ix moves from 0 to 1 and iF resets to 0.
								if (iF == 4) {
									ix++;
									iF = 0;
								}
							}else if (lRR.indexOf("ErrorMsg") > 0) {
								// error msg
								errormsg = lRR.substring(lRR
										.indexOf("{ErrorMsg=") + 10, lRR
										.length());
								// The message is the text after {ErrorMsg=, whose length is 10;
								// break leaves only the loop over this row's pieces.
								flag_error = true;
								break;
							}
						}
					}

					// One map per array slot, keyed by field name, is what
					// ReportDailyCheckinAdapter receives.
					if (!flag_error) {
						for (int i = 0; i < punchTime.length; i++) {
							HashMap<String, String> item = new HashMap<String, String>();
							item.put("punchTime", punchTime[i]);
							item.put("location", location[i]);
							item.put("latLng", latLng[i]);
							item.put("picLocation", picLocation[i]);
							mList.add(item);
						}
						flag_getData = true;
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
				errormsg = getResources().getString(R.string.error_no_server_connect);
				flag_error = true;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Created on the main thread while the activity is constructed, so handleMessage can touch
	 * views even though the worker thread sends the message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (flag_getData) {
				adapter = new ReportDailyCheckinAdapter(
						reportDailyCheckin.this, mList);
				setListAdapter(adapter);
				getListView().setOnItemClickListener(
						new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> arg, View v,
									int position, long id) {
										// The row's holder, set as the view tag by the adapter,
										// supplies whether a photo exists and its path.
										ReportDailyCheckinAdapter.DailyHolder holer = (ReportDailyCheckinAdapter.DailyHolder) v.getTag();
										if (holer != null)
										{
											String picUrl;
											if (holer.isHavePic) {
												// Built like the service URL, but the photo path is
												// appended directly after the port.
												picUrl = (url.startsWith("https://") ? "" : "http://") + url.replace("http://", "") + ":" + urlPort + holer.picPath;
												System.out.println("picUrl="+ picUrl);
												// The sentinel NoLatLng marks a punch without
												// coordinates; the four cases pass dialog codes 16
												// (photo, no map), 17 (photo and map), 0 (neither)
												// and 1 (map only).
												if (latLng[position - 1].toString()
														.equals("NoLatLng")) {
													// have pic - no map
													alertdg = getAlertDialog(
															latLng[position - 1]
																	.toString(),
															16,
															location[position - 1]
																	.toString(),
															picUrl);
													alertdg.setCancelable(false);
													alertdg.show();
												} else {
													// have pic - have map
													alertdg = getAlertDialog(
															latLng[position - 1]
																	.toString(),
															17,
															location[position - 1]
																	.toString(),
															picUrl);
													alertdg.setCancelable(false);
													alertdg.show();
												}
											} else {
												if (latLng[position - 1].toString()
														.equals("NoLatLng")) {
													//no map, no pic
													alertdg = getAlertDialog(
															latLng[position - 1]
																	.toString(),
															0,
															location[position - 1]
																	.toString(), "");
													alertdg.setCancelable(false);
													alertdg.show();
												} else {
													// map, no pic
													alertdg = getAlertDialog(
															latLng[position - 1]
																	.toString(),
															1,
															location[position - 1]
																	.toString(), "");
													alertdg.setCancelable(false);
													alertdg.show();
												}
											}
											
										}

								}
							});
			} else if (flag_error) {
				Toast toast = Toast.makeText(reportDailyCheckin.this, errormsg,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				toast.show();
				finish();
			}
		}
	};

	/**
	 * Returns true when the mobile or the Wi-Fi network reports CONNECTED; any exception while
	 * checking gives false.
	 */
	public boolean isNetworkOnline() {
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if ((netInfo != null)&& (netInfo.getState() == NetworkInfo.State.CONNECTED)) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if ((netInfo != null)
						&& (netInfo.getState() == NetworkInfo.State.CONNECTED))
					status = true;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return status;
	}

	/**
	 * x selects the item array, and which is the index of the tapped item in that array; item 0
	 * always copies the location text to the clipboard.
	 */
	private AlertDialog getAlertDialog(final String _latlon, int x,
			final String _location, final String picUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString( R.string.please_select ) );
		switch (x) {
		case 0: //no map, no pic
			// This list copies the location whichever item is tapped.
			builder.setItems(R.array.check_in_daily_no_pic_no_map_btn_items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(_location);
						}
					});

			break;
		case 1: //have map, no pic
			builder.setItems(R.array.check_in_daily_no_pic_btn_items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setText(_location);
							} else if (which == 1) {

								gotoMap(_latlon);
							}
						}
					});
			break;
		case 16: //no map, have pic
			builder.setItems(R.array.check_in_daily_no_map_btn_items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setText(_location);
							} else if (which == 1) {
								showPic(picUrl);
							}
						}
					});
			break;
		case 17: //have map, have pic
			builder.setItems(R.array.check_in_daily_btn_items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setText(_location);
							} else if (which == 1) {
								gotoMap(_latlon);

							} else if (which == 2) {
								showPic(picUrl);
							}
						}
					});
			break;
		}

		// Each dialog also gets a neutral button that only dismisses it.
		builder.setNeutralButton(getResources().getString( R.string.un_upload ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		return builder.create();
	}

	/**
	 * Expects latitude,longitude: parts after the second are ignored, a missing longitude stays 0,
	 * and a non-numeric part makes Double.valueOf throw NumberFormatException.
	 */
	private void gotoMap(String _latlon) {
		if (_latlon != null) {
			String[] array = _latlon.split(",");
			double s_lat = 0;
			double s_lon = 0;
			for (int i = 0; i < array.length; i++) {
				if (i == 0) {
					s_lat = Double.valueOf(array[i].toString());
				} else if (i == 1) {
					s_lon = Double.valueOf(array[i].toString());
				}
			}
			Intent _intent = new Intent();
		    // A location setting of 2 opens BDMapActivity; any other value, including the default,
		    // opens MapViewActivity.
		    if("2".equals(getLocationSetting())){
		      _intent.setClass(this,BDMapActivity.class);
		    }else{
		      _intent.setClass(this,MapViewActivity.class);
		    }

			Bundle _bundle = new Bundle();
			_bundle.putDouble("lat", s_lat);
			_bundle.putDouble("lon", s_lon);
			_intent.putExtras(_bundle);
			startActivity(_intent);
		}

	}
	
	 private String getLocationSetting() {
		    SharedPreferences settingSp = this.getSharedPreferences(
		            "LOCATION_SETTING", Context.MODE_PRIVATE);
		    // Returns 1 when no location setting has been stored.
		    String settingLocation = settingSp.getString("location", "1");
		    return settingLocation;
		  }

	private void showPic(String picUrl) {
		Intent mIntent = new Intent(this, TakePicPreviewActivity.class);
		// The preview title is the date line and the staff name on two lines.
		String title = txtView.getText() + "\n" + txtNView.getText();
		mIntent.putExtra("title_txt", title);
		mIntent.putExtra("pic_url", picUrl);
		startActivity(mIntent);
	}

	// reload
	private class GetDataTask extends AsyncTask<Void, Void, Void> {


		/* if necessary reLoading */
		@Override
		protected Void doInBackground(Void... params) {
			// Waits two seconds in the background before the reload starts.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			      e.printStackTrace();
			}
			// The reload runs on its own thread, so doInBackground returns at once and
			// onPostExecute ends the refresh indicator without waiting for the data.
			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					// Set inside the thread and cleared after loop returns, so onRefresh ignores
					// pulls for the whole reload.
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

		/**
		 * Runs on the main thread and stops the list's refresh indicator.
		 */
		@Override
		protected void onPostExecute(Void result) {
			((PullToRefreshListView)getListView()).onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	

}
