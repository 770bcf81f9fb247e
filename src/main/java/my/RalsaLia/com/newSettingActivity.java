/*
 * Settings screen that, in the code shown, only prepares its window: it drops the standard title,
 * inflates new_setting, sets the custom title layout, and finds its buttons and title text. The
 * back button is looked up in the parent activity's window rather than its own, so the screen
 * expects to run hosted inside another activity. Two helpers sit beside it: one shows a progress
 * dialog with a single button, the other reads the eth0 MAC address from sysfs through a
 * whole-file reader.
 */
package my.RalsaLia.com;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/*********************************************************
 * 設定頁
 *********************************************************/

public class newSettingActivity extends Activity {

	private static final String NAMESPACE = "http://www.itimex.com/";
	private static String URL = "";
	private static String wsName = "WebService/Service.asmx";
	private static String MemberLogin_SOAP_ACTION = "";
	private static String Register_Phone_SOAP_ACTION = "";
	private static String UnRegister_Phone_SOAP_ACTION = "";

	private static final String METHOD_LOGIN = "Login";
	private static final String METHOD_REGISTER = "RegisterCellPhone";
	private static final String METHOD_UNREGISTER = "UnRegisterCellPhone";

	private String str_Location;
	private String str_PhoneType;
	private String str_MacAddress;
	private String str_userid;
	private String str_pass;
	private String str_url;
	private String str_port;
	private String str_check = null;
	private ProgressDialog progressDialog;
	private Button back_btn = null;
	private Button back_home = null;
	private TextView txtView = null;

	private EditText sURL;
	private EditText sPORT;
	private EditText sUSERID;
	private EditText sUSERPASS;
	private boolean FirstRegister = false;
	private boolean flag_unRegister = false;

	Button btnLogin, btnCancel, btnVersion;
	private Message con_to_server_error;

	private int Timeout = 30000;

	private void createCancelProgressDialog(String title, String strMessage,
			String btnMessage) {
		// Each call builds a new dialog and overwrites the progressDialog reference, so only the
		// latest dialog is reachable through the field.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(strMessage);
		// The listener does nothing itself; the button still closes the dialog because
		// ProgressDialog is an AlertDialog, whose buttons dismiss it by default.
		progressDialog.setButton(btnMessage,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		progressDialog.show();
	}

	public static String loadFileAsString(String filename) throws IOException {
		final int BUFLEN = 1000;
		BufferedReader is = new BufferedReader(new FileReader(filename));
		StringBuffer fileData = new StringBuffer(BUFLEN);
		char[] buf = new char[1024];
		int numRead = 0;

		while ((numRead = is.read(buf)) != -1) {
			// Copies only the numRead chars filled by this read, so a short final chunk carries no
			// leftover chars from the previous read.
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}// end while
		is.close();
		return fileData.toString();
	}

	public String getMacAddress() {

		String macAddress = null;
		try {
			String rawContent = loadFileAsString("/sys/class/net/eth0/address");
			// The file holds six colon-separated hex pairs plus a newline: 6×2 digits + 5 colons =
			// 17 chars, so substring(0, 17) drops the newline. A missing file returns null; a file
			// under 17 chars throws StringIndexOutOfBoundsException out of this method.
			macAddress = rawContent.toUpperCase().substring(0, 17);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return macAddress;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_setting);
		// 取得 title_bar
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.my_title);

		// getParent() is non-null only when this activity is embedded in another; started
		// standalone, this line throws NullPointerException.
		back_btn = (Button) getParent().getWindow()
				.findViewById(R.id.back_btn);
		back_home = (Button) findViewById(R.id.back_home_btn);
		txtView = (TextView) findViewById(R.id.title_txt);

		// The null checks let layouts without these buttons through; buttons that exist are
		// relabelled and made visible.
		if (back_btn != null) {
			back_btn.setText(this.getResources()
					.getString(R.string.cancel));
			back_btn.setVisibility(View.VISIBLE);
		}

		if (back_home != null) {
			back_home.setText(this.getResources().getString(R.string.back));
			back_home.setVisibility(View.VISIBLE);
		}

		btnLogin = (Button) findViewById(R.id.btn_login);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnVersion = (Button) findViewById(R.id.btn_version);

		Bundle bundle = this.getIntent().getExtras();
	}
}
