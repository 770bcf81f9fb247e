/*
 * Shows three language options, marks the current one with a check background, and on a tap
 * switches the app's locale, saves the choice and restarts the main screen. The saved choice is
 * the "language" string in the "iTimex_set" preferences. When none is saved, it is taken from the
 * system locale. onCreate must find the views first, because marking the current flag changes
 * their backgrounds, and only then attach the click listener.
 */
package my.RalsaLia.com;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class setting_language_activity extends Activity implements View.OnClickListener{

	private TextView hkFlg;
	private TextView zhFlg;
	private TextView enFlg;
	private RelativeLayout hkBtn;
	private RelativeLayout zhBtn;
	private RelativeLayout enBtn;
	byte laun = 0; //0=在cn預設選擇英語,1=簡,2=繁
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_laung_layout);
		
		initView();
		initData();
		initListener();
	}
	private void initView() {
		hkFlg = (TextView)findViewById(R.id.more_laun_hk_flag_id);
		zhFlg = (TextView)findViewById(R.id.more_laun_zh_flag_id);
		enFlg = (TextView)findViewById(R.id.more_laun_en_flag_id);
		hkBtn = (RelativeLayout)findViewById(R.id.more_laun_hk_btn_id);
		zhBtn = (RelativeLayout)findViewById(R.id.more_laun_zh_btn_id);
		enBtn = (RelativeLayout)findViewById(R.id.more_laun_en_btn_id);
	}
	private void initData() {
		initLaunFlag();
	}
	private void initListener() {
		hkBtn.setOnClickListener(this);
		zhBtn.setOnClickListener(this);
		enBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Each button passes its own ID, so changeLaunge's switch picks the same option; views
		// other than these three do nothing.
		switch(v.getId()){
		case R.id.more_laun_hk_btn_id:
				changeLaunge(R.id.more_laun_hk_btn_id);
			break;
		case R.id.more_laun_zh_btn_id:
				changeLaunge(R.id.more_laun_zh_btn_id);
			break;
		case R.id.more_laun_en_btn_id:
				changeLaunge(R.id.more_laun_en_btn_id);
			break;
		}
	}
	
	//init the falg of language
	private void initLaunFlag(){
		//讀取存下來的語言選項
		SharedPreferences sharedata = getSharedPreferences("iTimex_set", MODE_PRIVATE);
		String memLaun = sharedata.getString("language", "");		//memLaun: //0=在cn預設選擇英語,1=簡,2=繁
		// A saved value other than "0", "1" or "2" leaves laun at 0 and marks no flag.
		if(memLaun != null && !"".equals(memLaun)){
			if(memLaun.equals("0")){
				laun = 0;
				enFlg.setBackgroundResource(R.drawable.language_checked);
			}else if(memLaun.equals("1")){
				laun = 1;
				zhFlg.setBackgroundResource(R.drawable.language_checked);
			}else if(memLaun.equals("2")){
				laun = 2;
				hkFlg.setBackgroundResource(R.drawable.language_checked);
			}
		}else{	//未存下參數,依系統語系選擇
			// Compared by language and region, with or without a script tag; "zh" alone falls
			// through to English.
			String local = Locale.getDefault().toString();
			if(local.startsWith("zh_TW") || local.startsWith("zh_HK")){		//FOR繁體.台灣
				laun = 2;
				hkFlg.setBackgroundResource(R.drawable.language_checked);
			}else if(local.startsWith("zh_CN")){	//FOR大陸
				laun = 1;
				zhFlg.setBackgroundResource(R.drawable.language_checked);
			}else{															//OTHER
				laun = 0;
				enFlg.setBackgroundResource(R.drawable.language_checked);
			}
		}
		
	}
	
	
	
	 private void changeLaunge(int id) {  
		 // All three marks are cleared first, so only the newly chosen one shows afterwards.
		 enFlg.setBackgroundDrawable(null);
		 zhFlg.setBackgroundDrawable(null);
		 hkFlg.setBackgroundDrawable(null);
		 Resources res = getResources();  
	        // Change locale settings in the app.  
	        DisplayMetrics dm = res.getDisplayMetrics();  
	        // The configuration from getResources() is changed in place and applied through
	        // updateConfiguration below. For example, a tap on the HK button sets Locale.TAIWAN
	        // and laun 2, which is saved as "2", and initLaunFlag later maps "2" back to the HK
	        // mark.
	        android.content.res.Configuration conf = res.getConfiguration();  
	        switch(id){
	        	case R.id.more_laun_hk_btn_id:	//SET TO HK
	        		conf.locale = Locale.TAIWAN; 
	        		laun = 2;
	        		hkFlg.setBackgroundResource(R.drawable.language_checked);
	        	break;
	        	case R.id.more_laun_zh_btn_id:	//SET TO CN
	        		conf.locale = Locale.SIMPLIFIED_CHINESE; 
	        		laun = 1;
	        		zhFlg.setBackgroundResource(R.drawable.language_checked);
	        	break;
	        	case R.id.more_laun_en_btn_id:	//SET TO EN
	        		conf.locale = Locale.ENGLISH; 
	        		laun = 0;
	        		enFlg.setBackgroundResource(R.drawable.language_checked);
	        	break;
	        }
	       
	        res.updateConfiguration(conf, dm);  
	        SharedPreferences mySettings = getSharedPreferences("iTimex_set", MODE_PRIVATE);
	        SharedPreferences.Editor edite =  mySettings.edit();
	        		edite.putString("language", String.valueOf(laun));
	        		// commit writes the preference at once, before the restart below reads it.
	        		edite.commit();
	        		
	        // Starts the main activity before finishing; close() then broadcasts the "ExitApp"
	        // action and finishes again.
	        startActivity(new Intent(setting_language_activity.this, ITimex2Activity.class));
	        finish();
	        close();
	    }  

		  public void close()
	  		{
	  	    	Intent intent=new Intent();
	  	    	intent.setAction("ExitApp");
	  			sendBroadcast(intent);
	  			super.finish();
	  		}
		@Override
		public void onBackPressed() {
			// super.onBackPressed already finishes this activity; the navigation screen is then
			// opened on tab 3.
			super.onBackPressed();
			Intent mIntent = new Intent(setting_language_activity.this, MainNaviActivity.class);
			mIntent.putExtra("init_tab", 3);
			startActivity(mIntent);
			finish();
		}
}
