/*
 * Runs a settings screen where the user enters a server address, port, account and password, then
 * registers this device's Wi-Fi MAC address with a SOAP web service or, once registered, logs in
 * and checks the service version. Form values are saved in the "setxml" preferences as row1 to
 * row5; row5 (str_check) above zero marks the device as registered, and that flag chooses between
 * the login and register paths and sets the main button's label. Network work runs on background
 * threads that send codes 0 to 3 to a UI-thread handler, which dismisses the progress dialog and
 * then navigates or resets the form. The static endpoint fields are rebuilt from the form before
 * each call.
 */
package my.RalsaLia.com.setting_view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bean.LocalInfo;
import com.mobile.utils.C;
import com.mobile.utils.CommonFunc;
import com.mobile.utils.LoaclStore;
import com.mobile.utils.ReadLoaclStore;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import my.RalsaLia.com.BaseActivity;
import my.RalsaLia.com.MainNaviActivity;
import my.RalsaLia.com.R;
import my.RalsaLia.com.SettingLocationActivity;
import my.RalsaLia.com.aboutus;
import my.RalsaLia.com.leave.impl.LeaveAuditImpl;
import my.RalsaLia.com.setting_language_activity;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

@SuppressLint("ShowToast")
public class newSettings extends BaseActivity {

	private static final String NAMESPACE = "http://www.itimex.com/";
	private static String URL = "";
	private static String wsName = "WebService/Service.asmx";

	private static final String METHOD_LOGIN = "LoginMulti";
	/**
	 * Each SOAP action string is the endpoint followed by "/" and the web method name, set just
	 * before the matching call.
	 */
	private static String MemberLogin_SOAP_ACTION = "";

	private static final String METHOD_REGISTER = "RegisterCellPhoneMulti";
	private static final String METHOD_UNREGISTER = "UnRegisterCellPhoneMulti";
	private static String Register_Phone_SOAP_ACTION = "";
	private static String UnRegister_Phone_SOAP_ACTION = "";
	private static final String METHOD_CHECKVERSION = "CheckServiceVersionMulti";
	Button btnLogin, btnCancel, btnVersion, btnLanguage,btnLocation;
	private EditText sURL, sPORT, sUSERID, sUSERPASS;
	private String url, urlPort, userId, userPass, str_PhoneType;
	private String language = "0";
	private String str_Location;
	/**
	 * Registration flag loaded from row5: a positive integer means registered (login path, test
	 * label), while empty or "0" means not registered (register path). It becomes "1" after
	 * registration and "0" after unregistration.
	 */
	private String str_check = null;
	/**
	 * Set true by a successful registration or unregistration. It makes the login thread open the
	 * main screen with code 1 and stops checkAndSaveVersion from sending its own code 1.
	 */
	private boolean FirstRegister = false;

	/**
	 * Set true after the server accepts an unregistration.
	 */
	private boolean flag_unRegister = false;
	/**
	 * Connect/read timeout in milliseconds (30 000) passed to every HttpTransportSE.
	 */
	private final int Timeout=  30 * 1000;
	/**
	 * MAC address sent with register and unregister requests, re-read in onCreate, onRestart and
	 * register_phone_mac.
	 */
	private String str_MacAddress;
	/**
	 * Progress dialog shared by the click handlers and the handler; the handler dismisses it on
	 * every message.
	 */
	private Dialog progressDialog;

	/**
	 * Reads the whole file into one string in chunks of up to 1024 chars, appending only the
	 * numRead chars filled by each read until read returns -1.
	 */
	public static String loadFileAsString(String filePath) throws IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}
		reader.close();
		return fileData.toString();
	}

	/**
	 * Delegates to CommonFunc's own Wi-Fi MAC lookup instead of WifiManager.
	 */
	public String getMacAddress() {
		return CommonFunc.getWifiMacAddress();
	}

	private List<ScanResult> mWifiList = null;
	private List<WifiConfiguration> mWifiConfiguration = null;

	/**
	 * On returning to the screen (for example from Wi-Fi settings), the MAC is read again so a
	 * newly connected Wi-Fi can supply it.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		WifiManager wifiMn;
		wifiMn = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMn.getConnectionInfo();
		str_MacAddress = wifiInf.getMacAddress();
		CommonFunc.AddAppLog2(userId, "mac1:" + str_MacAddress);
		// Newer Android versions report the fixed placeholder 02:00:00:00:00:00 instead of the
		// real MAC, so that value or null triggers the CommonFunc fallback.
		if (str_MacAddress == null
				|| str_MacAddress.equals("02:00:00:00:00:00")) {
			str_MacAddress = CommonFunc.getWifiMacAddress();
			CommonFunc.AddAppLog2(userId, "mac2:" + str_MacAddress);
		}
		// If no address could be found, the user is sent to system Wi-Fi settings (request code
		// 0).
		if (str_MacAddress == null) {

			Toast toast = Toast.makeText(this, getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();
			startActivityForResult(new Intent(
					Settings.ACTION_WIFI_SETTINGS), 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_setting);
		// Must run before the null and length checks below, because it fills url, urlPort, userId,
		// userPass and str_check from preferences (each defaulting to "").
		get_user_data();
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnVersion = (Button) findViewById(R.id.btn_version);
		btnLocation = (Button) findViewById(R.id.btn_location);

		sURL = (EditText) findViewById(R.id.stURL);
		sPORT = (EditText) findViewById(R.id.stPORT);
		sUSERID = (EditText) findViewById(R.id.stUserid);
		sUSERPASS = (EditText) findViewById(R.id.stPassword);

		// On a first run all four saved values are empty, so the Unregister and About buttons are
		// hidden until something has been saved.
		if (url.length() <= 0 && urlPort.length() <= 0 && userId.length() <= 0
				&& userPass.length() <= 0) {
			btnCancel.setVisibility(View.GONE);
			btnVersion.setVisibility(View.GONE);
		} else {
			btnCancel.setVisibility(View.VISIBLE);
			btnVersion.setVisibility(View.VISIBLE);
		}

		// Chooses the main button label: test when registered (str_check > 0), otherwise register.
		// When str_check is null the layout's own text stays.
		if (str_check != null) {
			if (str_check != "") {
				if (Integer.valueOf(str_check) > 0) {
					btnLogin.setText(getResources().getString(R.string.settings_test));
				} else {
					btnLogin.setText(getResources().getString(R.string.settings_register));
				}
			} else {
				btnLogin.setText(getResources().getString(R.string.settings_register));
			}
		}

		if (url != null && url.length() > 0 && url.length() > 7) {
			sURL.setText(url);
		}

		if (urlPort != null && urlPort.length() > 0) {
			sPORT.setText(urlPort);
		}

		if (userId != null && userId.length() > 0) {
			sUSERID.setText(userId);
		}

		if (userPass != null && userPass.length() > 0) {
			sUSERPASS.setText(userPass);
		}

		WifiManager wifiMn;
		wifiMn = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMn.getConnectionInfo();
		str_MacAddress = wifiInf.getMacAddress();
		CommonFunc.AddAppLog2(sUSERID.getText().toString(), "mac1:"
				+ str_MacAddress);
		// Same MAC lookup as onRestart: the platform value first, then the CommonFunc fallback for
		// null or the placeholder.
		if (str_MacAddress == null
				|| str_MacAddress.equals("02:00:00:00:00:00")) {
			str_MacAddress = CommonFunc.getWifiMacAddress();
			CommonFunc.AddAppLog2(sUSERID.getText().toString(), "mac2:"
					+ str_MacAddress);
		}
		if (str_MacAddress == null) {

			Toast toast = Toast.makeText(this, getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();
			startActivityForResult(new Intent(
					Settings.ACTION_WIFI_SETTINGS), 0);
		}

		str_PhoneType = "0";

		userId = sUSERID.getText().toString();
		userPass = sUSERPASS.getText().toString();
		String _url = sURL.getText().toString().replace("//", "");
		if (_url.indexOf(":") > 0) {
			String strArray[] = _url.split(":");

			for (int j = 0; j < strArray.length; j++) {
				url = (strArray[0].equals("https") ? "https://" : "http://") + strArray[strArray[0].matches("https?") ? 1 : 0];
			}

		} else {
			url = "http://" + _url;
		}
		urlPort = sPORT.getText().toString();

		// Endpoint and SOAP actions are prepared only when all four fields hold text; otherwise
		// the static strings keep their earlier values.
		if (userId.length() > 0 && userPass.length() > 0 && url.length() > 0
				&& urlPort.length() > 0) {
			URL = url + ":" + urlPort + "/" + wsName;
			MemberLogin_SOAP_ACTION = URL + "/" + METHOD_LOGIN;
			Register_Phone_SOAP_ACTION = URL + "/" + METHOD_REGISTER;
			UnRegister_Phone_SOAP_ACTION = URL + "/" + METHOD_UNREGISTER;
		}

		btnLogin.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				progressDialog = C.createProgressDialog(newSettings.this);
				progressDialog.show();
				new Thread(new Runnable() {

							public void run() {
								Looper.prepare();
								// Order matters: the credentials must be accepted before the user
								// status is set, the version is checked, and registInit reads the
								// stored server data. Code 1 (open the main screen) is sent only
								// for a registered device that was registered during this session;
								// every other outcome sends 0, which just closes the progress
								// dialog.
								if (todoClickLogin()) {
									setUserStatus(true);
									if (checkAndSaveVersion()) {
										registInit();
										if (str_check != null && str_check != "" && Integer.valueOf(str_check) > 0) {
											CommonFunc.UserIdForLog = userId;
											if (FirstRegister) {
												handler.sendEmptyMessage(1);
											} else {
												handler.sendEmptyMessage(0);
											}
										} else {
											handler.sendEmptyMessage(0);
										}
									} else {
										handler.sendEmptyMessage(0);
									}
								} else {
									setUserStatus(false);
									handler.sendEmptyMessage(0);
								}
								Looper.myLooper().quitSafely();
								Looper.loop();
							}
						}).start();
			}
		});

		// The confirmation dialog is built once here and reused by every Unregister click.
		final AlertDialog alertDialog = getAlertDialog(getResources().getString(R.string.settings_message_unregister));
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.show();

			}
		});
		btnVersion.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(newSettings.this, aboutus.class);
				newSettings.this.startActivity(intent);
			}
		});

		// The language and location buttons finish this activity after starting the next screen,
		// so the user does not come back to a stale form.
		btnLanguage = (Button) findViewById(R.id.btn_language);
		btnLanguage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(newSettings.this,
						setting_language_activity.class);
				newSettings.this.startActivity(intent);
				newSettings.this.finish();
			}
		});

		btnLocation.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(newSettings.this,SettingLocationActivity.class);
                newSettings.this.startActivity(intent);
                newSettings.this.finish();
            }
        });
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Views are looked up again and the labels reset on every resume, so texts follow any
		// language change made in the language screen.
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnVersion = (Button) findViewById(R.id.btn_version);
		btnLanguage = (Button) findViewById(R.id.btn_language);

		if (str_check != null) {
			if (str_check != "") {
				if (Integer.valueOf(str_check) > 0) {
					btnLogin.setText(getResources().getString(R.string.settings_test));
				} else {
					btnLogin.setText(getResources().getString(R.string.settings_register));
				}
			} else {
				btnLogin.setText(getResources().getString(R.string.settings_register));
			}
		}

		TextView lbl_url = (TextView) findViewById(R.id.lbl_url);
		TextView lbl_port = (TextView) findViewById(R.id.lbl_port);
		TextView lbl_acc = (TextView) findViewById(R.id.lbl_acc);
		TextView lbl_pass = (TextView) findViewById(R.id.lbl_pass);

		btnCancel.setText(getResources().getString(R.string.settings_unregister));
		btnVersion.setText(getResources().getString(R.string.settings_about));
		btnLanguage.setText(getResources().getString(R.string.settings_language));
		lbl_url.setText(getResources().getString(R.string.settings_domain));
		lbl_port.setText(getResources().getString(R.string.settings_port));
		lbl_acc.setText(getResources().getString(R.string.settings_account));
		lbl_pass.setText(getResources().getString(R.string.settings_password));
	}

	/**
	 * Returns false without a message when any of the four fields is empty. Otherwise it
	 * normalizes the address as in onCreate, rebuilds URL, and checks connectivity. A registered
	 * device goes through check_login; an unregistered one goes through register_phone_mac. On
	 * successful registration str_check becomes "1" and is saved, so the next click takes the
	 * login path.
	 */
	private boolean todoClickLogin() {
		boolean flag = false;
		if (sUSERID.getText().toString().length() > 0
				&& sUSERPASS.getText().toString().length() > 0
				&& sPORT.getText().toString().length() > 0
				&& sURL.getText().toString().length() > 0) {
			userId = sUSERID.getText().toString();
			userPass = sUSERPASS.getText().toString();
			urlPort = sPORT.getText().toString();
			String _url = sURL.getText().toString().replace("//", "");

			if (_url.indexOf(":") > 0) {
				String strArray[] = _url.split(":");

				for (int j = 0; j < strArray.length; j++) {
					url = (strArray[0].equals("https") ? "https://" : "http://") + strArray[strArray[0].matches("https?") ? 1 : 0];
				}

			} else {
				url = "http://" + _url;
			}

			URL = url + ":" + urlPort + "/" + wsName;

			if (isNetworkOnline()) {
				if (str_check != null && str_check != ""
						&& Integer.valueOf(str_check) > 0) {
					MemberLogin_SOAP_ACTION = URL + "/" + METHOD_LOGIN;
					if (check_login()) {
						flag = true;
						Toast toast = Toast.makeText(this, getResources().getString(R.string.login_success), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
						toast.show();
					} else {
						Toast toast = Toast.makeText(this, getResources().getString(R.string.login_failed), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
						toast.show();
					}
				} else {
					Register_Phone_SOAP_ACTION = URL + "/" + METHOD_REGISTER;
					// The MAC cached in onCreate or onRestart is checked here first;
					// register_phone_mac then reads it again before sending.
					if (str_MacAddress == null) {
						Toast toast = Toast.makeText(this, getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
						toast.show();
						startActivityForResult(new Intent(
								Settings.ACTION_WIFI_SETTINGS), 0);
					} else {
						if (register_phone_mac()) {
							Toast toast = Toast.makeText(this, getResources().getString(R.string.register_success), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
							toast.show();
							str_check = "1";
							writeToTemp();
							flag = true;
						} else {
							Toast toast = Toast.makeText(this, getResources().getString(R.string.register_failed), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
							toast.show();
						}
					}

				}
			} else {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.error_no_internet),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				toast.show();
			}
		}

		return flag;
	}

	/**
	 * Mobile data is checked before Wi-Fi; either one in the CONNECTED state counts as online. Any
	 * exception, or both network infos missing or disconnected, gives false.
	 */
	public boolean isNetworkOnline() {
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState() == State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null && netInfo.getState() == State.CONNECTED) {
					status = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return status;
		}
		return status;

	}

	@SuppressWarnings("deprecation")
	private boolean check_login() {
		boolean _flagChk = false;
		writeToTemp();
		SoapObject request = new SoapObject(NAMESPACE, METHOD_LOGIN);
		request.addProperty("userID", userId);
		request.addProperty("password", userPass);
		request.addProperty("langVersion", language);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);
		try {
			androidHttpTransport.call(MemberLogin_SOAP_ACTION, envelope);

			if (envelope.getResponse() != null) {
				SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
				String strResult = response.toString();
				if (strResult.length() == 2) {
					_flagChk = true;
				}
			}
		} catch (Exception e) {
		} finally {
			if (androidHttpTransport != null) {
				androidHttpTransport.reset();
			}
		}

		return _flagChk;
	}

	@SuppressWarnings("deprecation")
	private boolean register_phone_mac() {
		boolean _flagReg = false;
		WifiManager wifiMn;
		wifiMn = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMn.getConnectionInfo();
		str_MacAddress = wifiInf.getMacAddress();
		CommonFunc.AddAppLog2(userId, "mac1:" + str_MacAddress);
		if (str_MacAddress == null
				|| str_MacAddress.equals("02:00:00:00:00:00")) {
			str_MacAddress = CommonFunc.getWifiMacAddress();
			CommonFunc.AddAppLog2(userId, "mac2:" + str_MacAddress);
		}

		if (str_MacAddress == null
				|| str_MacAddress.equals("00:00:00:00:00:00")) {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();
			startActivityForResult(new Intent(
					Settings.ACTION_WIFI_SETTINGS), 0);
		} else {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_REGISTER);
			request.addProperty("userID", userId);
			request.addProperty("password", userPass);
			request.addProperty("macAddress", str_MacAddress);
			request.addProperty("langVersion", language);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);
			try {
				androidHttpTransport.call(Register_Phone_SOAP_ACTION, envelope);

				if (envelope.getResponse() != null) {
					SoapPrimitive response = (SoapPrimitive) envelope
							.getResponse();
					String strResult = response.toString();
					if (strResult.length() == 2) {
						_flagReg = true;
						str_check = "1";
						FirstRegister = true;
					} else {
						Toast toast = Toast.makeText(this, strResult, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
						toast.show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (androidHttpTransport != null) {
					androidHttpTransport.reset();
				}
			}
		}

		return _flagReg;
	}

	/**
	 * Writes the raw field texts (not the normalized URL) and str_check to "setxml" as row1 to
	 * row5. commit is synchronous, so the values are on disk before the next step reads them.
	 */
	private void writeToTemp() {
		SharedPreferences sp = getSharedPreferences("setxml", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("row1", sURL.getText().toString());
		editor.putString("row2", sPORT.getText().toString());
		editor.putString("row3", sUSERID.getText().toString());
		editor.putString("row4", sUSERPASS.getText().toString());
		editor.putString("row5", str_check);

		editor.commit();
	}

	@SuppressWarnings("deprecation")
	private boolean todoCancelPhone() {
		boolean _flag2 = false;
		if (sUSERID.getText().toString().length() > 0
				&& sUSERPASS.getText().toString().length() > 0
				&& sPORT.getText().toString().length() > 0
				&& sURL.getText().toString().length() > 0) {
			userId = sUSERID.getText().toString();
			userPass = sUSERPASS.getText().toString();
			urlPort = sPORT.getText().toString();
			String _url = sURL.getText().toString().replace("//", "");

			if (_url.indexOf(":") > 0) {
				String strArray[] = _url.split(":");

				for (int j = 0; j < strArray.length; j++) {
					url = (strArray[0].equals("https") ? "https://" : "http://") + strArray[strArray[0].matches("https?") ? 1 : 0];
				}

			} else {
				url = "http://" + _url;
			}

			URL = url + ":" + urlPort + "/" + wsName;
			UnRegister_Phone_SOAP_ACTION = URL + "/" + METHOD_UNREGISTER;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_UNREGISTER);
			request.addProperty("userID", userId);
			request.addProperty("password", userPass);
			request.addProperty("macAddress", str_MacAddress);
			request.addProperty("langVersion", language);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);
			try {
				androidHttpTransport.call(UnRegister_Phone_SOAP_ACTION, envelope);

				if (envelope.getResponse() != null) {
					SoapPrimitive response = (SoapPrimitive) envelope
							.getResponse();
					String strResult = response.toString();
					if (strResult.length() == 2) {
						flag_unRegister = true;
						Toast toast = Toast.makeText(this, getResources().getString(R.string.un_register_phone), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
						toast.show();
						//////////////////////clean acc/////////////////////////////////////////////
						LoaclStore.setUserStatus(getApplicationContext(), false);
						SharedPreferences cache = getSharedPreferences("itimex_cache", Context.MODE_PRIVATE);
						Editor edit = cache.edit();
						edit.putString("itimexAPI_Version", "");
						edit.commit();
						_flag2 = true;
					} else {
						Toast toast = Toast.makeText(this, strResult, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
						toast.show();
					}
				}
			} catch (Exception e) {
			} finally {
				if (androidHttpTransport != null) {
					androidHttpTransport.reset();
				}
			}
		} else {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.check_even_register_this_phone), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();
		}

		return _flag2;
	}

	/**
	 * OK starts the unregistration on a worker thread with its own Looper for the toasts. It sends
	 * code 2 on success, 0 on failure and 3 when offline. Cancel only dismisses a progress dialog
	 * if one exists.
	 */
	private AlertDialog getAlertDialog(String title) {
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setPositiveButton(getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog = C.createProgressDialog(newSettings.this);
						progressDialog.show();
						new Thread(new Runnable() { 
							public void run() {
								Looper.prepare();
								if (isNetworkOnline()) {
									if (todoCancelPhone()) {
										handler.sendEmptyMessage(2);
									} else {
										handler.sendEmptyMessage(0);
									}
								} else {
									handler.sendEmptyMessage(3);
								}
								Looper.myLooper().quitSafely();
								Looper.loop();
							}
						}).start();

					}
				});

		builder.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				});

		return builder.create();
	}

	private void get_user_data() {
		SharedPreferences spSetting = getSharedPreferences("setxml", MODE_PRIVATE);
		url = spSetting.getString("row1", "");
		urlPort = spSetting.getString("row2", "");

		userId = spSetting.getString("row3", "");
		userPass = spSetting.getString("row4", "");
		str_check = spSetting.getString("row5", "");

		// Default language code from the device's locale country: TW gives "0", CN gives "1", and
		// any other country gives "2".
		String country = getResources().getConfiguration().locale.getCountry();
		String _defaultlan;
		if (country.equals("TW")) {
			_defaultlan = "0";
		} else if (country.equals("CN")) {
			_defaultlan = "1";
		} else {
			_defaultlan = "2";
		}


		SharedPreferences mySettings = getSharedPreferences("iTimex_set", MODE_PRIVATE);
		if (mySettings != null) {

			// A stored language preference is mapped in reverse to the code sent to the service:
			// "0" becomes "2", "1" stays "1", and "2" becomes "0". Any other stored value leaves
			// language at its initial "0".
			if (mySettings.getString("language", null) != null) {
				String _lan = mySettings.getString("language", _defaultlan);
				if (_lan.equals("0")) {
					language = "2";
				} else if (_lan.equals("1")) {
					language = "1";
				} else if (_lan.equals("2")) {
					language = "0";
				}
			} else {
				language = _defaultlan;
			}

		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The four values come from preferences with "" defaults, and a length is never below
		// zero, so this toast shows only when one of them has been set to null.
		if (url == null || urlPort == null || userId == null
				|| userPass == null || url.length() < 0
				|| urlPort.length() < 0 || userId.length() < 0
				|| userPass.length() < 0) {
			Toast.makeText(this, getResources().getString(R.string.check_even_register_this_phone), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/***
	 * 初始化请假类型及用户角色
	 */
	private void registInit() {
		// Reads the saved server data and, when URL, port and language are all non-empty, flattens
		// the leave-type map into "key:value;key:value", for example {1:"A", 2:"B"} gives
		// "1:A;2:B". The trailing ';' is removed.
		LocalInfo linfo = ReadLoaclStore.readDnsPort(this);
		LeaveAuditImpl lai = LeaveAuditImpl.getInstance(this,linfo.url,linfo.port,linfo.launge);
		StringBuffer sb = new StringBuffer();
		//存入请假类型
		if (!"".equals(linfo.url) && !"".equals(linfo.port) && !"".equals(linfo.launge)) {
			HashMap<Integer, String> typesMap = lai.getLeaveTypes();	
			if (typesMap != null) {
				Set<Map.Entry<Integer, String>> entries = typesMap.entrySet();
				Iterator<Map.Entry<Integer, String>> iter = entries.iterator();
				while (iter.hasNext()) {
					Map.Entry<Integer, String> entry = iter.next();
					sb.append(entry.getKey());
					sb.append(":");
					sb.append(entry.getValue());
					sb.append(";");
				}
				if (sb.length() > 0)
					sb.deleteCharAt(sb.length() - 1);
				}
		}
		
		// Without a stored user ID nothing is cached, including the leave types built above.
		if(linfo.userID == null || "".equals(linfo.userID)){
			return;
		}
		
		//存入用户role
		String role = lai.getEmployeeRole2(linfo.userID);
		String level = lai.getStaffLevel(linfo.userID);
		SharedPreferences cache = getSharedPreferences("itimex_cache", Context.MODE_PRIVATE);
		Editor edit = cache.edit();
		// Leave types and staff level are written only when non-empty, so earlier cached values
		// survive an empty reply; the role is always written.
		if (sb != null && sb.length() > 0) {
			edit.putString("leave_types", sb.toString());	
		}
		if(level != null && !"".equals(level)){
			edit.putString("user_leave", level);
		}
		edit.putString("user_role", role);
		edit.commit();
	}
	/**
	 * 将登陆的webservice版本号保存到缓存中，同时检测本地是否需要提示更新
	 */
	@SuppressWarnings("deprecation")
	private boolean checkAndSaveVersion() {
		try{
			String _url = url.replace("//", "");
			if (_url.indexOf(":") > 0) {
				String strArray[] = _url.split(":");
				for (int j = 0; j < strArray.length; j++) {
					url = (strArray[0].equals("https") ? "https://" : "http://") + strArray[strArray[0].matches("https?") ? 1 : 0];
				}
			} else {
				url = "http://" + _url;
			}
			URL = url + ":" + urlPort + "/" + wsName;
			String MemberGetTime_SOAP_ACTION = URL + "/" + METHOD_CHECKVERSION;
			
			SoapObject request = new SoapObject(NAMESPACE, METHOD_CHECKVERSION);
			request.addProperty("userID", userId);
			request.addProperty("password", userPass);
			// The fixed cellPhoneVersion value 2 is sent with every version check.
			request.addProperty("cellPhoneVersion", 2);
			request.addProperty("langVersion", language);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, Timeout);
			
			androidHttpTransport.call(MemberGetTime_SOAP_ACTION, envelope);
			if (envelope.getResponse() != null) {
				SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
				String strResult = response.toString();
				// The reply is cached as the service version. When it differs from the locally
				// stored version and the device was not just registered, code 1 opens the main
				// screen. Any reply counts as success; a null reply or an exception returns false.
				int appVer = ReadLoaclStore.getWebServiceVersion(this);
				SharedPreferences cache = getSharedPreferences("itimex_cache", Context.MODE_PRIVATE);
				Editor edit = cache.edit();
				edit.putString("itimexAPI_Version", strResult);
				edit.commit();
				if (CommonFunc.ConvertToWebServiceVersion(strResult) != appVer && !FirstRegister) {
					handler.sendEmptyMessage(1);
				}
				return true;
			} 
		}catch(Exception e){
			
		}
		return false;
	}
	
	/**
	 * Stores the logged-in flag that other screens read through LoaclStore.
	 */
	private void setUserStatus(boolean status) {
		LoaclStore.setUserStatus(this.getApplicationContext(), status);
	}

	/**
	 * Created on the UI thread with the activity, so its messages run there. That lets the worker
	 * threads update views and start activities through it. Code 0 only closes the progress
	 * dialog.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (msg != null) {
				switch (msg.what) {
				case 0:

					break;
				case 1:
					// Opens the main navigation screen with ShowMessage set to true and closes
					// settings.
					Intent intent = new Intent();
					intent.setClass(newSettings.this, MainNaviActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("ShowMessage", true);
					intent.putExtras(bundle);
					newSettings.this.startActivity(intent);
					newSettings.this.finish();

					break;
				case 2:

					// After unregistration the form, the in-memory values and the saved rows are
					// cleared. str_check becomes "0" so the next click registers again, and hiding
					// Unregister/About matches the first-run layout.
					btnCancel.setVisibility(View.GONE);
					btnVersion.setVisibility(View.GONE);
					FirstRegister = true;
					sURL.setText("");
					sPORT.setText("");
					sUSERID.setText("");
					sUSERPASS.setText("");
					url = "";
					userPass = "";
					userId = "";
					urlPort = "";
					str_check = "0";
					writeToTemp();
					btnLogin.setText(getResources().getString(R.string.register));

					break;
				case 3:
					// Reports that neither mobile data nor Wi-Fi was connected when OK was pressed
					// in the unregister dialog.
					Toast toast = Toast.makeText(newSettings.this, getResources().getString(R.string.error_no_internet),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
					toast.show();
					break;
				}
			}

		}

	};
}
