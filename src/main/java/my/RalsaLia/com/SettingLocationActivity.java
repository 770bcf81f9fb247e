/*
 * Lets the user choose between two location options with radio buttons and stores the choice as
 * "1" or "2" under "location" in the private LOCATION_SETTING preferences. onCreate reads the
 * incoming flag, binds the views, checks the stored option, and only then attaches listeners, so
 * each later change is written at once. Leaving by the back button or by system back starts
 * ITimex2Activity with the flag, broadcasts "ExitApp" and finishes.
 */
package my.RalsaLia.com;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SettingLocationActivity extends Activity {

	private RadioGroup group;

	private RadioButton androidSetting;

	private RadioButton bdSetting;

	private Button backBtn;

	private final String LOCATION_SETTING = "LOCATION_SETTING";
	
	/**
	 * Copies the "From_NewCheckin" extra into the flag; with no extras the flag keeps its false
	 * default, and a missing key in present extras also reads as false.
	 */
	private void checkBundles() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			setFlag_from_NewCheckinActivity(bundle.getBoolean("From_NewCheckin"));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_location);
		checkBundles();
		initView();
		// initData runs before initListener, so checking the saved button here fires no listener
		// and writes nothing back.
		initData();
		initListener();
	}

	private void initView() {
		group = (RadioGroup) this.findViewById(R.id.setting_location_group);
		androidSetting = (RadioButton) this
				.findViewById(R.id.setting_location_android);
		bdSetting = (RadioButton) this
				.findViewById(R.id.setting_location_BD);
        backBtn = (Button)this.findViewById(R.id.setting_location_back_btn);
	}

	private void initData() {
		// 从SharedPreferences中获取条件
		SharedPreferences setting = getSharedPreferences(
				LOCATION_SETTING, MODE_PRIVATE);
		// 获取存放的default值
		String location = setting.getString("location", "1");
		// Any value other than "2", including the default "1" or an unexpected string, selects the
		// android button.
		if (location.equals("2")) {
			bdSetting.setChecked(true);
		} else {
			androidSetting.setChecked(true);
		}
	}

	private void initListener() {
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the group's current selection instead of checkedId; an id matching neither
				// button falls to default and stores nothing.
				int checkId = group.getCheckedRadioButtonId();
				switch (checkId) {
				case R.id.setting_location_android:
					recodeSetting("1");
					break;
				case R.id.setting_location_BD:
					recodeSetting("2");
					break;
				default:
					break;
				}

			}
		});
		
		backBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Routing the button through onBackPressed gives both exits the same navigation
				// path.
				onBackPressed();
			}
			
		});

	}
	
    private Boolean flag_from_NewCheckinActivity = false;
	
    @Override
	public void onBackPressed() {		
    	super.onBackPressed();

			Intent intent = new Intent();
			intent.setClass(SettingLocationActivity.this, ITimex2Activity.class);
			Bundle bundle = new Bundle();
			// The flag is passed on under "flag_from_NewCheckinActivity", a different key from the
			// "From_NewCheckin" key it was read from.
			bundle.putBoolean("flag_from_NewCheckinActivity", flag_from_NewCheckinActivity);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		
		// close also broadcasts "ExitApp" to any registered receivers before finishing.
		close();
	}

	/**
	 * 记录设置
	 */
	private void recodeSetting(String location) {
		// 根据输入的参数记录设置信息
		SharedPreferences mShare = getSharedPreferences(LOCATION_SETTING, MODE_PRIVATE);
		SharedPreferences.Editor mShareEd = mShare.edit();
		mShareEd.putString("location", location);
		// commit writes synchronously, so the next initData reads the new value.
		mShareEd.commit();
	}
	/**
	 * 关闭
	 */
	public void close() {
		Intent intent = new Intent();
		intent.setAction("ExitApp");
		sendBroadcast(intent);
		super.finish();
	}

	public Boolean getFlag_from_NewCheckinActivity() {
		return flag_from_NewCheckinActivity;
	}

	public void setFlag_from_NewCheckinActivity(Boolean flag_from_NewCheckinActivity) {
		this.flag_from_NewCheckinActivity = flag_from_NewCheckinActivity;
	}


}
