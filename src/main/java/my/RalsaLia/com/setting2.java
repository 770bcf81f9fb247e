package my.RalsaLia.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.utils.CommonFunc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class setting2 extends Activity {
	private static String URL = "";
	private static String wsName = "WebService/Service.asmx";
	private static final String NAMESPACE = "http://www.timeclock.example/";

	private static final String METHOD_LOGIN = "Login";
	/**
	 * The SOAP action strings are URL plus "/" plus the method name, for example
	 * ".../Service.asmx/Login", and are rebuilt whenever URL is rebuilt.
	 */
	private static String MemberLogin_SOAP_ACTION = "";

	private static final String METHOD_REGISTER = "RegisterCellPhone";
	private static String Register_Phone_SOAP_ACTION = "";

	private static final String METHOD_UNREGISTER = "UnRegisterCellPhone";
	private static String UnRegister_Phone_SOAP_ACTION = "";
	

	Button btnLogin;
	Button btnCancel;
	Button btnVersion;
	Button btnLanguage;
	private Message con_to_server_error;
	private ProgressDialog progressDialog; 
	private EditText sURL;
	private EditText sPORT;
	private EditText sUSERID;
	private EditText sUSERPASS;

	private String str_url;
	private String str_port;
	private String str_userid;
	private String str_pass;
	private String str_MacAddress;
	private String str_PhoneType;
	private String str_Location;
	/**
	 * Holds the row5 value; any number above zero means this phone is already registered, so the
	 * main button tests a login instead of registering.
	 */
	private String str_check = null;

	private Button back_btn = null;
	private Button back_home = null;
	private TextView txtView = null;
	/**
	 * Comes from the "FirstRegister" intent extra. While true, the back and cancel title buttons
	 * are hidden, the hardware back key works, and a successful check opens the check-in screen.
	 */
	private boolean FirstRegister = false;
	private boolean flag_unRegister = false;
	/**
	 * Milliseconds, used as the HTTP connect timeout in checkServerConnection and as the ksoap2
	 * transport timeout.
	 */
	private int Timeout =30000;

	private List<ScanResult> mWifiList = null ;
	private List<WifiConfiguration> mWifiConfiguration = null;
	
	/**
	 * Reads the whole file in 1024-character chunks and returns its text. An open or read failure
	 * propagates as IOException to the caller.
	 */
	public static String loadFileAsString(String filePath) throws java.io.IOException{
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead=0;
        while((numRead=reader.read(buf)) != -1){
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
	}
	 /**
     * Reads the MAC address of the eth0 interface.
     *
     * @return the upper-case MAC address, or null if it cannot be read
     */
    public String getMacAddress(){
        String macSerial = null;
        try {
        	// substring(0,17) keeps exactly the six colon-separated hex pairs and drops anything
        	// after them, such as a trailing newline. Only IOException is caught here.
        	macSerial = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0,17);
        
	            
        } catch (IOException e) {
            e.printStackTrace();
        }

        return macSerial;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout is set
		// right after, so the title views below can be found.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.new_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.my_title);

		back_btn = (Button) findViewById(R.id.back_btn);
		back_home = (Button) findViewById(R.id.back_home_btn);
		txtView = (TextView) findViewById(R.id.title_txt);
		back_home.setText(getResources().getString(R.string.back));
		back_btn.setText(getResources().getString(R.string.cancel));
		back_btn.setVisibility(Button.VISIBLE);
		back_home.setVisibility(Button.VISIBLE);

		btnLogin = (Button) findViewById(R.id.btn_login);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnVersion = (Button) findViewById(R.id.btn_version);
		
		// Without extras, FirstRegister stays false and only the title text is set, so the title
		// buttons keep the VISIBLE state set just above.
		Bundle bunde = this.getIntent().getExtras();
		if(bunde!=null){		
			FirstRegister = bunde.getBoolean("FirstRegister");
			if(FirstRegister){
				txtView.setText(getResources().getString(R.string.settings_register));
				back_home.setVisibility(Button.GONE);
				back_btn.setVisibility(Button.GONE);
			}else{
				txtView.setText(getResources().getString(R.string.setting));
				back_home.setVisibility(Button.VISIBLE);
				back_btn.setVisibility(Button.VISIBLE);
			}
		}else{
			txtView.setText(getResources().getString(R.string.setting));
		}

		sURL = (EditText) findViewById(R.id.stURL);
		sPORT = (EditText) findViewById(R.id.stPORT);
		sUSERID = (EditText) findViewById(R.id.stUserid);
		sUSERPASS = (EditText) findViewById(R.id.stPassword);

		SharedPreferences spSetting = this.getSharedPreferences("setxml", Context.MODE_PRIVATE);
		str_url = spSetting.getString("row1", "");
		str_port = spSetting.getString("row2", "");
		str_userid = spSetting.getString("row3", "");
		str_pass = spSetting.getString("row4", "");
		str_check = spSetting.getString("row5", "");


		// When all four saved values are empty, nothing has been saved yet, so unregister and
		// about are hidden.
		if(str_url.length()==0 && str_port.length()==0 && str_userid.length()==0 && str_pass.length()==0){
			btnCancel.setVisibility(Button.INVISIBLE);
			btnVersion.setVisibility(Button.INVISIBLE);
		}else{
			btnCancel.setVisibility(Button.VISIBLE);
			btnVersion.setVisibility(Button.VISIBLE);
		}

		if(str_check != null){
			if(!str_check.equals("")){
				// Integer.valueOf throws NumberFormatException if row5 holds non-numeric text;
				// this class itself only writes "1", "0" or the unchanged loaded value there.
				if(Integer.valueOf(str_check) > 0){
					btnLogin.setText(getResources().getString(R.string.settings_test));
				}else{
					btnLogin.setText(getResources().getString(R.string.settings_register));
				}
			}else{
				btnLogin.setText(getResources().getString(R.string.settings_register));
			}
		}
		
		if (str_url != null) {
			if (str_url.length() > 0)
				if(str_url.length()>7)
					sURL.setText(str_url);
		}

		if (str_port != null) {
			if (str_port.length() > 0)
				sPORT.setText(str_port);
		}

		if (str_userid != null) {
			if (str_userid.length() > 0)
				sUSERID.setText(str_userid);
		}
		if (str_pass != null) {
			if (str_pass.length() > 0)
				sUSERPASS.setText(str_pass);
		}
		
		WifiManager wifiMn =(WifiManager) this.getSystemService (Service.WIFI_SERVICE);
		WifiInfo wifiInf=wifiMn.getConnectionInfo();
		str_MacAddress=wifiInf.getMacAddress();
		CommonFunc.AddAppLog2(str_userid,"mac1:"+str_MacAddress);
		// Newer Android versions report the fixed value 02:00:00:00:00:00 instead of the real
		// address, so that value is handled like null and CommonFunc.getWifiMacAddress is tried
		// instead.
		if((str_MacAddress==null)||(str_MacAddress.equals("02:00:00:00:00:00"))){
			str_MacAddress = CommonFunc.getWifiMacAddress();
			CommonFunc.AddAppLog2(str_userid,"mac2:"+str_MacAddress);
		}
		
		if(str_MacAddress==null){
			Toast toast = Toast.makeText(this, getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show(); 
		
			// With no MAC address, registration cannot go ahead, so the Wi-Fi settings screen is
			// opened for the user.
			startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
		}
		
		str_PhoneType = "0";
		
		str_userid = sUSERID.getText().toString();
		str_pass = sUSERPASS.getText().toString();
		String _url = sURL.getText().toString();
		_url = _url.replace("//",""); 
		if(_url.indexOf(":") > 0){
			String[] array = _url.split(":");
			for(int i = 0; i < array.length; i++){
				// Each pass of the loop assigns the same value, built from the first piece and,
				// when that piece is "http" or "https", the second.
				str_url = (array[0].equals("https") ? "https://" : "http://")+array[array[0].matches("https?") ? 1 : 0];
			}
		}else{
			str_url = "http://"+_url;
		}

		str_port = sPORT.getText().toString();
		if (str_userid.length() > 0 && str_pass.length() > 0
				&& str_url.length() > 0 && str_port.length() > 0) {
			URL = str_url + ":" + str_port+"/"+wsName;
			MemberLogin_SOAP_ACTION = URL + "/" + METHOD_LOGIN;
			Register_Phone_SOAP_ACTION = URL + "/" + METHOD_REGISTER;
			UnRegister_Phone_SOAP_ACTION = URL + "/" + METHOD_UNREGISTER;
		}

		btnLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The progress dialog is shown on the UI thread. The network work then runs on a
				// new thread because Android forbids network calls on the main thread; handler
				// dismisses the dialog when the thread reports back.
				progressDialog = ProgressDialog.show(setting2.this, "", getResources().getString(R.string.progress_wait_message));
				new Thread(new Runnable() {
					public void run() {
						Looper.prepare();
						if (todoClickLogin()) {
							if (str_check != null) {
								if (!str_check.equals("")) {
									if (Integer.valueOf(str_check) > 0) {
										if (FirstRegister) {
											// Code 1 opens the check-in screen only when a login
											// or registration succeeded, str_check is above zero
											// and this is the first-registration flow. Every other
											// outcome sends 0, which only dismisses the dialog.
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
								handler.sendEmptyMessage(0);
							}
						} else {
							handler.sendEmptyMessage(0);
						}
						// quitSafely before loop makes loop handle the messages already due and
						// then return, so the thread ends.
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}).start();
			}
		});

		// Built once and reused on each unregister click; its OK handler does the unregistering.
		final AlertDialog alertDialog = getAlertDialog(getResources().getString(R.string.clear_all_setting));

		
		 btnCancel.setOnClickListener(new View.OnClickListener() {

		 
		 public void onClick(View v) { 				
			 // The progress dialog is shown before the confirmation. OK leaves it open until
			 // handler dismisses it, and Cancel dismisses it directly.
			 progressDialog = ProgressDialog.show(setting2.this, "", getResources().getString(R.string.progress_wait_message));
			 alertDialog.show(); 
		 }

		});
		 

		back_home.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setting2.this.finish();
			}
		});

		back_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Reverts the form to the saved values. Saved values that are empty do not clear
				// the field, so text typed into an empty field stays.
				SharedPreferences spSetting = setting2.this.getSharedPreferences("setxml", MODE_PRIVATE);
				str_url = spSetting.getString("row1", "");
				str_port = spSetting.getString("row2", "");
				str_userid = spSetting.getString("row3", "");
				str_pass = spSetting.getString("row4", "");
				str_check = spSetting.getString("row5", "");

				if(str_check != null){
					if(!str_check.equals("")){
						if(Integer.valueOf(str_check) > 0){
							btnLogin.setText(getResources().getString(R.string.settings_test));
						}else{
							btnLogin.setText(getResources().getString(R.string.settings_register));
						}
					}else{
						btnLogin.setText(getResources().getString(R.string.settings_register));
					}
				}
				
				if (str_url != null) {
					if (str_url.length() > 0)
						if(str_url.length()>7)
							sURL.setText(str_url);
				}

				if (str_port != null) {
					if (str_port.length() > 0)
						sPORT.setText(str_port);
				}

				if (str_userid != null) {
					if (str_userid.length() > 0)
						sUSERID.setText(str_userid);
				}
				if (str_pass != null) {
					if (str_pass.length() > 0)
						sUSERPASS.setText(str_pass);
				}
			}
		});
		
		btnVersion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(setting2.this, aboutus.class);
				setting2.this.startActivity(intent);
			}
		});
		
		btnLanguage = (Button) findViewById(R.id.btn_language);
		btnLanguage.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 					
				Intent intent = new Intent(); 
				intent.setClass(setting2.this, setting_language_activity.class); 
				setting2.this.startActivity(intent); 
			}
		});
	}

	/**
	 * Runs on a worker thread. It validates that all four fields are filled, rebuilds the
	 * endpoint, checks the device network and then the server, and finally either tests a login
	 * (already registered) or registers the MAC address. It returns true only when the SOAP call
	 * succeeded.
	 */
	private boolean todoClickLogin() {
		boolean _flag = false;

		if (sUSERID.getText().toString().length() > 0
				&& sUSERPASS.getText().toString().length() > 0
				&& sPORT.getText().toString().length() > 0
				&& sURL.getText().toString().length() > 0) {
			str_userid = sUSERID.getText().toString();
			str_pass = sUSERPASS.getText().toString();
			str_port = sPORT.getText().toString();

			String _url = sURL.getText().toString();
			_url = _url.replace("//",""); 
			if(_url.indexOf(":") > 0){
				String[] array = _url.split(":");
				for(int i = 0; i < array.length; i++){
					str_url = (array[0].equals("https") ? "https://" : "http://")+array[array[0].matches("https?") ? 1 : 0];
				}
			}else{
				str_url = "http://"+_url;
			}
			URL = str_url + ":" + str_port+"/"+wsName;
			if(checkInternetConnection()){
				if(checkServerConnection()){
					// Same registration test as in onCreate: str_check must be non-null, non-empty
					// and numerically above zero.
					if (str_check != null && !str_check.equals("") && Integer.valueOf(str_check)>0 ) {
						MemberLogin_SOAP_ACTION = URL + "/" + METHOD_LOGIN;
						if (check_login()) {
							_flag = true;
							Toast toast = Toast.makeText(this, getResources()
									.getString(R.string.login_success),
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
							toast.show();
						} else {
							Toast toast = Toast.makeText(this, getResources()
									.getString(R.string.login_failed),
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
							toast.show();
						}
					} else {
						Register_Phone_SOAP_ACTION = URL + "/"	+ METHOD_REGISTER;
						
						// str_MacAddress is the value read in onCreate; register_phone_mac reads
						// it again before sending.
						if(str_MacAddress==null){
							Toast toast = Toast.makeText(this, getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
							toast.show(); 
						
							startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
						}
						else{
							if (register_phone_mac()) {
								Toast toast = Toast.makeText(this, getResources()
										.getString(R.string.register_success),
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
								toast.show();
								// Persisted by writeToTemp below, so the next visit shows the
								// login-test label.
								str_check = "1";
								_flag = true;
							} else {
								Toast toast = Toast.makeText(this, getResources()
										.getString(R.string.register_failed),
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
								toast.show();
							}
						}
					}
				}else{
					Toast toast = Toast.makeText(this, getResources().getString(
							R.string.error_no_server_connect), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
					toast.show();
				}
			}else{
				Toast toast = Toast.makeText(this, getResources().getString(
						R.string.error_no_internet), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, getResources().getString(
					R.string.check_all_setting_data), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();

		}

		// Runs on every path, including failures, so whatever the fields contain is always saved
		// together with the current str_check.
		writeToTemp();
		return _flag;
	}

	/**
	 * Saves the raw field text rather than the normalized str_url, so the URL keeps whatever
	 * scheme the user typed. commit writes synchronously and its result is ignored.
	 */
	private void writeToTemp() {

		SharedPreferences sp = setting2.this.getSharedPreferences("setxml",
				setting2.this.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("row1", sURL.getText().toString());
		editor.putString("row2", sPORT.getText().toString());
		editor.putString("row3", sUSERID.getText().toString());
		editor.putString("row4", sUSERPASS.getText().toString());
		editor.putString("row5", str_check);

		editor.commit();
	}
	
	/**
	 * Runs on a worker thread after the user confirms. It rebuilds the endpoint from the fields
	 * and, with a network present, calls un_register_phone_mac, which does its own server probe.
	 * It returns true only when the server accepted the request.
	 */
	private boolean todoCancelPhone() {
		boolean _flag2 = false;

		if (sUSERID.getText().toString().length() > 0
				&& sUSERPASS.getText().toString().length() > 0
				&& sPORT.getText().toString().length() > 0
				&& sURL.getText().toString().length() > 0) {
			str_userid = sUSERID.getText().toString();
			str_pass = sUSERPASS.getText().toString();
			str_port = sPORT.getText().toString();

			String _url = sURL.getText().toString();
			_url = _url.replace("//",""); 
			if(_url.indexOf(":") > 0){
				String[] array = _url.split(":");
				for(int i = 0; i < array.length; i++){
					str_url = (array[0].equals("https") ? "https://" : "http://")+array[array[0].matches("https?") ? 1 : 0];
				}
			}else{
				str_url = "http://"+_url;
			}
			URL = str_url + ":" + str_port+"/"+wsName;
			
			// The unregister action is rebuilt here because the static value may still point at an
			// older endpoint.
			UnRegister_Phone_SOAP_ACTION = URL + "/" + METHOD_UNREGISTER;
			if(checkInternetConnection()){
									if (un_register_phone_mac()) {
										Toast toast = Toast.makeText(setting2.this, getResources().getString(R.string.un_register_phone), Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
										toast.show();
										_flag2 = true;
										flag_unRegister = true;
									} else {
										Toast toast = Toast.makeText(setting2.this, getResources().getString(R.string.un_register_phone_failed), Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
										toast.show();
									}
				
			}else{
				Toast toast = Toast.makeText(this, getResources().getString(
						R.string.error_no_internet), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				toast.show();
			}
		}else {
			Toast toast = Toast.makeText(this, getResources().getString(
					R.string.check_even_register_this_phone), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();
		}
		return _flag2;
	}
	
	private AlertDialog getAlertDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(setting2.this);
		builder.setTitle(title);
		// The OK path sends code 2 on success, which makes handler reset the form to
		// first-registration state; a failure sends 0, which only dismisses the progress dialog.
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new Runnable() {
					public void run() {
						Looper.prepare();
							if (todoCancelPhone()) {
								handler.sendEmptyMessage(2);
							} else {
								handler.sendEmptyMessage(0);
							}
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}).start();
			}
		});
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				progressDialog.dismiss();
			}
		});
		return builder.create();
	}
	
	/**
	 * Sends userID, password and macAddress to the unregister method. As with the other SOAP
	 * calls, a two-character reply counts as success, and any exception is logged and yields
	 * false.
	 */
	private boolean un_register_phone_mac() {
		boolean _flagUnReg = false;
		
		SoapObject request = new SoapObject(NAMESPACE, METHOD_UNREGISTER);
		request.addProperty("userID", str_userid);
		request.addProperty("password", str_pass);
		request.addProperty("macAddress", str_MacAddress);
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// dotNet makes ksoap2 encode the request in the style that .NET ASMX services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		if(checkInternetConnection()){
			if(checkServerConnection()){
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,Timeout);
				try {
					// Pauses two seconds on this worker thread before the call, the same as the
					// register and login calls.
					Thread.sleep(2000);
					androidHttpTransport.call(UnRegister_Phone_SOAP_ACTION, envelope);
					if (envelope.getResponse() != null) {
						SoapPrimitive response = (SoapPrimitive) envelope
								.getResponse();
						String strResult = response.toString();
						if (strResult.length() == 2) {
							_flagUnReg = true;
						}
					}
				} catch (Exception e) {
					Log.i("error : ", e.toString());
				} finally {
					if (androidHttpTransport != null) {
						// reset runs in finally so the transport is reset whether the call
						// succeeded or threw.
						androidHttpTransport.reset();
					}
				}
			}else{
				Toast toast = Toast.makeText(this, getResources().getString(
						R.string.error_no_server_connect), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				toast.show();
			}
		}else{
			Toast toast = Toast.makeText(this, getResources().getString(
					R.string.error_no_internet), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();
		}

		return _flagUnReg;
	}

	/**
	 * Reads the MAC address again at call time, using the same fallback as onCreate, then sends
	 * userID, password and macAddress to the register method. On a two-character reply it marks
	 * the phone registered by setting str_check to "1"; any other reply text is shown to the user
	 * as a toast.
	 */
	private boolean register_phone_mac() {
		boolean _flagReg = false;
		
		WifiManager wifiMn =(WifiManager) this.getSystemService (Service.WIFI_SERVICE);
		WifiInfo wifiInf=wifiMn.getConnectionInfo();
		str_MacAddress=wifiInf.getMacAddress();
		CommonFunc.AddAppLog2(str_userid,"mac1:"+str_MacAddress);
		if((str_MacAddress==null)||(str_MacAddress.equals("02:00:00:00:00:00"))){
			str_MacAddress = CommonFunc.getWifiMacAddress();
			CommonFunc.AddAppLog2(str_userid,"mac2:"+str_MacAddress);
		}
		
		if(str_MacAddress==null){
			Toast toast = Toast.makeText(this, getResources().getString(R.string.never_connected_wifi), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show(); 
		
			startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
			
		}else{				
			SoapObject request = new SoapObject(NAMESPACE, METHOD_REGISTER);
			request.addProperty("userID", str_userid);
			request.addProperty("password", str_pass);
			request.addProperty("macAddress", str_MacAddress);
		
			final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			if(checkInternetConnection()){
				if(checkServerConnection()){
					HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,Timeout);
					try {
						Thread.sleep(2000);
						androidHttpTransport.call(Register_Phone_SOAP_ACTION, envelope);
						if (envelope.getResponse() != null) {
							SoapPrimitive response = (SoapPrimitive) envelope
									.getResponse();
							String strResult = response.toString();
							if (strResult.length() == 2) {
								_flagReg = true;
								str_check = "1";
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
				}else{
					Toast toast = Toast.makeText(this, getResources().getString(
							R.string.error_no_server_connect), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
					toast.show();
				}
			}else{
				Toast toast = Toast.makeText(this, getResources().getString(
						R.string.error_no_internet), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				toast.show();
			}

		}
		return _flagReg;
	}

	/**
	 * Saves the form first, then calls the Login method with only userID and password. It returns
	 * true on a two-character reply and false on any other reply, exception or missing connection.
	 */
	private boolean check_login() {
		boolean _flagChk = false;

		writeToTemp();

		SoapObject request = new SoapObject(NAMESPACE, METHOD_LOGIN);
		request.addProperty("userID", str_userid);
		request.addProperty("password", str_pass);

		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,Timeout);
		
		if(checkInternetConnection()){
			if(checkServerConnection()){
				try {
					Thread.sleep(2000);
					androidHttpTransport.call(MemberLogin_SOAP_ACTION, envelope);
					if (envelope.getResponse() != null) {
						SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
						String strResult = response.toString();
						// a two-character reply counts as success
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
			}else{
				Toast toast = Toast.makeText(this, getResources().getString(
						R.string.error_no_server_connect), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
				toast.show();
			}
		}else{
			Toast toast = Toast.makeText(this, getResources().getString(
					R.string.error_no_internet), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();

		}

		
		return _flagChk;
	}

	/**
	 * Counts the device as online when the mobile or Wi-Fi network is connected or still
	 * connecting.
	 */
	public boolean checkInternetConnection() {
		boolean result = false;
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// mobile data network
		State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? null : conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();

		if (mobile == NetworkInfo.State.CONNECTED
				|| mobile == NetworkInfo.State.CONNECTING) {
			result = true;
		}

		// wifi
		State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING) {
			result = true;
		}
		return result;
	}
	
	public boolean checkServerConnection(){
		
		boolean status = false;
		
		HttpURLConnection connection = null;
		
		try{
			URL url = new URL((sURL.getText().toString().startsWith("https://") ? "" : "http://") + sURL.getText().toString().replace("http://", "") + ":" +  sPORT.getText().toString() + "/WebService/Service.asmx");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(Timeout);
			connection.connect();		
			
			// HttpURLConnection sends a GET by default; only a 200 response counts as reachable,
			// and any IOException leaves status false.
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				status = true;
			else 
				status = false;
			
		}catch (MalformedURLException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		return status;
	}

	@Override
	public boolean dispatchKeyEvent(android.view.KeyEvent event) {

		// Outside the first-registration flow the back key is consumed (both press and release),
		// so the user leaves through the title buttons instead. During first registration it goes
		// through normally.
		if (!FirstRegister) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Created in a field initializer, so it belongs to the main looper, and handleMessage runs on
	 * the UI thread even when a worker thread posts.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every code, including 0, dismisses the progress dialog first.
			progressDialog.dismiss(); 
			if (msg != null) {
				switch (msg.what) {
				case 0:
					break;
				case 1:
					Intent intent = new Intent();
					intent.setClass(setting2.this, newCheckinActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("ShowMessage", true);
					intent.putExtras(bundle);
					setting2.this.startActivity(intent);
					setting2.this.finish();
					break;
				// After unregistering, the form returns to first-registration state: fields and
				// cached values are cleared, title buttons are hidden and "0" is saved as row5
				// together with the now-empty fields.
				case 2: 
					btnCancel.setVisibility(Button.INVISIBLE);
					btnVersion.setVisibility(Button.INVISIBLE); 
					FirstRegister = true; 
					sURL.setText("");
					sPORT.setText("");
					sUSERID.setText(""); 
					sUSERPASS.setText("");
					str_url="";
					str_pass="";
					str_userid="";
					str_port="";
					back_btn.setVisibility(Button.GONE);
					back_home.setVisibility(Button.GONE);
					str_check = "0";
					writeToTemp();
					btnLogin.setText(getResources().getString(R.string.register));
					txtView.setText(getResources().getString(R.string.register));
					break;
				default:
					break;
				}	
			}
		}
	};

	/**
	 * Reapplies the title and button labels from resources, with null checks for views not yet
	 * found. The main button always gets the login-test label here, whatever str_check holds.
	 */
	private void bind_btn_text() {
		if (back_home != null) {
			back_home.setText(getResources().getString(R.string.back));
		}

		if (back_btn != null) {
			back_btn.setText(getResources().getString(R.string.cancel));
		}

		if (btnLogin != null) {
			btnLogin.setText(getResources().getString(R.string.settings_test));
		}

		if (btnCancel != null) {
			btnCancel.setText(getResources().getString(R.string.settings_unregister));
		}
		
		if (btnVersion != null) {
			btnVersion.setText(getResources().getString(R.string.settings_about));
		}
		
		if (btnLanguage != null) {
			btnLanguage.setText(getResources().getString(R.string.settings_language));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.v("TAG", "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("TAG", "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v("TAG", "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v("TAG", "onStop");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Labels are refreshed whenever the activity comes back from being stopped, for example
		// after returning from the language or about screen.
		bind_btn_text();
		Log.v("TAG", "onReStart");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v("TAG", "onDestroy");
	}
	
}
