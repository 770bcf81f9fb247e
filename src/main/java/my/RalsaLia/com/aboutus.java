/*
 * Shows the installed app version and, on request, asks a SOAP web service for its version using
 * the server address, port and credentials saved in preferences. A button click starts a worker
 * thread with its own Looper, which normalizes the address, checks network and server
 * reachability, calls the service and caches the reply. On a version mismatch it reopens the main
 * navigation screen; otherwise it shows the reply in a dialog. A main-thread handler closes the
 * progress dialog, and an "ExitApp" broadcast closes this screen while it is resumed.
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
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.utils.CommonFunc;
import com.mobile.utils.ReadLoaclStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class aboutus extends Activity {
	private static final String NAMESPACE = "http://www.itimex.com/";
	private static final String METHOD_CHECKVERSION = "CheckServiceVersionMulti";

	/**
	 * Built in checkVersion from url, urlPort and wsName before each call; the SOAP action below
	 * is this value plus "/" and the method name.
	 */
	private static String URL = "";
	private static String wsName = "WebService/Service.asmx";
	private static String MemberGetTime_SOAP_ACTION = "";

	private Button btn_check_version = null;
	private ProgressDialog progressDialog;
	private String url, urlPort, userId, userPass;
	private static String str_id, str_pwd;

	/**
	 * Milliseconds; used both as the connect timeout in checkServerConnection and as the SOAP
	 * transport timeout.
	 */
	private int Timeout = 30000;
	/**
	 * Sent as langVersion and set by get_user_data; it keeps this default only when a stored
	 * language value is not "0", "1" or "2".
	 */
	private String language = "0";

	private TextView versionTvw = null;
	private AlertDialog checkVerDialog;

	/**
	 * Closes this screen on an "ExitApp" broadcast, such as the one restartAPP sends.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			aboutus.this.finish();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so only a resumed screen reacts to the
		// broadcast.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ExitApp");
		registerReceiver(broadcastReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		get_user_data(); // get data from the "setxml" preferences

		btn_check_version = (Button) findViewById(R.id.btn_check);
		versionTvw = (TextView) findViewById(R.id.textView2);
		versionTvw.setText(readAppVersion());

		// All four saved settings must be non-empty; otherwise a toast is shown and the screen
		// closes, so the check never runs without a server or credentials.
		if (url.length() > 0 && urlPort.length() > 0 && userId.length() > 0 && userPass.length() > 0) {
			btn_check_version.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					progressDialog = ProgressDialog.show(aboutus.this, "", getResources().getString(R.string.progress_wait_message));
					new Thread(new Runnable() {
						public void run() {
							// The worker thread needs a Looper because checkVersion creates Toasts
							// and a dialog on it.
							Looper.prepare();

							checkVersion();

							// The handler belongs to the main thread, where it closes the progress
							// dialog.
							handler.sendEmptyMessage(0);
							// With no dialog showing, quitting first makes the loop below return
							// at once; otherwise the loop keeps the thread serving the dialog
							// until its dismiss listener quits the Looper.
							if (checkVerDialog == null || !checkVerDialog.isShowing())
								Looper.myLooper().quitSafely();
							Looper.loop();
						}
					}).start();
				}
			});
		} else {
			Toast msg = Toast.makeText(aboutus.this, getResources()
					.getString(R.string.need_to_register), Toast.LENGTH_SHORT);
			msg.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			msg.show();
			finish();
		}
	}

	/**
	 * Any message closes the progress dialog if it is still showing.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

		};
	};

	private void checkVersion() {
		String _url = url.replace("//", "");
		String[] array;
		if (_url.indexOf(":") > 0) {
			array = _url.split(":");
			for (int i = 0; i < array.length; i++) {
				// Each pass assigns the same value, so only the result matters.
				url = (array[0].equals("https") ? "https://" : "http://") + array[array[0].matches("https?") ? 1 : 0];
			}
		} else {
			url = "http://" + _url;
		}

		URL = url + ":" + urlPort + "/" + wsName;

		if (checkInternetConnection()) {
			MemberGetTime_SOAP_ACTION = URL + "/" + METHOD_CHECKVERSION;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_CHECKVERSION);
			request.addProperty("userID", userId);
			request.addProperty("password", userPass);
			request.addProperty("cellPhoneVersion", 2);
			request.addProperty("langVersion", language);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			// The url field was rewritten above, so the reachability probe uses the normalized
			// address.
			if (checkServerConnection()) {
				HttpTransportSE androidHttpTransport = new HttpTransportSE(
						URL, Timeout);
				try {
					Thread.sleep(2000);
					androidHttpTransport.call(MemberGetTime_SOAP_ACTION,
							envelope);
					if (envelope.getResponse() != null) {
						SoapPrimitive response = (SoapPrimitive) envelope
								.getResponse();
						final String strResult = response.toString();
						// Locally stored version, compared below with the reply after conversion.
						int appVer = ReadLoaclStore.getWebServiceVersion(this);

						SharedPreferences cache1 = getSharedPreferences(
								"itimex_cache", Context.MODE_PRIVATE);
						SharedPreferences.Editor myConfigEditor1 = cache1.edit();
						// The reply is cached under "itimex_cache" whether or not the versions
						// match.
						myConfigEditor1.putString("itimexAPI_Version", strResult);

						myConfigEditor1.commit();

						// On a mismatch the main navigation screen opens with ShowMessage set and
						// this screen finishes; isFinishing is then true, so the dialog below is
						// skipped.
						if(CommonFunc.ConvertToWebServiceVersion(strResult) != appVer) {
							Intent call_mainActivity = new Intent();
							call_mainActivity.setClass(this, MainNaviActivity.class);
							Bundle bundle1 = new Bundle();
							bundle1.putBoolean("ShowMessage", true);
							call_mainActivity.putExtras(bundle1);
							startActivity(call_mainActivity);
							finish();
						}
						
						if (!isFinishing()) {
							checkVerDialog = getAlertDialog(strResult, 0);
							checkVerDialog.setCancelable(false);
							checkVerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									// Ends Looper.loop on the worker thread, which lets the thread
									// finish.
									Looper.myLooper().quitSafely();
								}
							});
							checkVerDialog.show();
						}

					} else {
						Toast.makeText(aboutus.this, getResources().getString(R.string.un_chkversion), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception exception) {

				} finally {
					// Also runs when the call throws, so the progress dialog closes on failure
					// too.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (androidHttpTransport != null) {
						androidHttpTransport.reset();
					}
				}
			} else {
				Toast msg = Toast.makeText(this, getResources().getString(R.string.error_no_server_connect), Toast.LENGTH_SHORT);
				msg.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				msg.show();
			}
		} else {
			Toast msg = Toast.makeText(this, getResources()
					.getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
			msg.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			msg.show();
		}
	}

	private AlertDialog getAlertDialog(String message, int x) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Only x equal to 0 sets a title, message and OK button; any other value yields an empty
		// dialog.
		switch (x) {
		case 0:
			builder.setTitle(getResources().getString(R.string.check_version));
			builder.setMessage(message);
			builder.setPositiveButton(getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			break;
		}
		return builder.create();
	}

	/**
	 * True when either mobile or Wi-Fi is CONNECTED or CONNECTING; a missing mobile network counts
	 * as not connected.
	 */
	public boolean checkInternetConnection() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean result = false;
		// mobile 3G Data Network
		NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? null
				: conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
			result = true;

		// wifi
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
			result = true;

		return result;
	}

	/**
	 * True only when the service page answers HTTP 200; URL or I/O errors are printed and give
	 * false.
	 */
	public boolean checkServerConnection() {
		boolean status = false;
		HttpURLConnection connection = null;
		try {
			URL url2 = new URL((url.startsWith("https://") ? "" : "http://")
					+ url.replace("http://", "") + ":" + urlPort
					+ "/WebService/Service.asmx");
			connection = (HttpURLConnection) url2.openConnection();
			connection.setConnectTimeout(Timeout);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				status = true;
			else
				status = false;
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return status;
	}

	private void get_user_data() {
		SharedPreferences spSetting = getSharedPreferences("setxml", Context.MODE_PRIVATE);
		url = spSetting.getString("row1", "");
		urlPort = spSetting.getString("row2", "");
		userId = spSetting.getString("row3", "");
		userPass = spSetting.getString("row4", "");

		// Default code from the device country: "TW" gives "0", "CN" gives "1", any other country
		// gives "2".
		Locale locale = getResources().getConfiguration().locale; // language
		String _defaultlan = "";
		if (locale.getCountry().equals("TW")) // Taiwan
			_defaultlan = "0";
		else if (locale.getCountry().equals("CN")) // China
			_defaultlan = "1";
		else
			// other countries
			_defaultlan = "2";

		SharedPreferences mySettings = getSharedPreferences("iTimex_set",
				Context.MODE_PRIVATE);
		if (mySettings != null) {
			// A stored setting is mapped in reverse: "0" sends "2", "1" sends "1", "2" sends "0".
			if (mySettings.getString("language", null) != null) {
				String _lan = mySettings.getString("language", _defaultlan);
				if (_lan.equals("0"))
					language = "2";
				else if (_lan.equals("1"))
					language = "1";
				else if (_lan.equals("2"))
					language = "0";
			} else
				language = _defaultlan;
		}
	}

	/**
	 * Returns an empty string if the package lookup fails.
	 */
	private String readAppVersion() {
		String str_version = "";
		try {

			PackageManager pManager = getPackageManager();
			PackageInfo pInfo = pManager.getPackageInfo(getPackageName(), 0);
			str_version = pInfo.versionName;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return str_version;

	}

	/**
	 * Starts ITimex2Activity with flag_from_NewCheckinActivity false, finishes this screen and
	 * broadcasts "ExitApp" so resumed screens listening for it close too.
	 */
	public void restartAPP() {
		super.onBackPressed();
		Intent call_ITimex2Activity = new Intent();
		call_ITimex2Activity.setClass(this, ITimex2Activity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("flag_from_NewCheckinActivity", false);
		call_ITimex2Activity.putExtras(bundle);
		startActivity(call_ITimex2Activity);

		finish();
		Intent intentCloseAll = new Intent();
		intentCloseAll.setAction("ExitApp");
		sendBroadcast(intentCloseAll);
		super.finish();
	}
}// end class
