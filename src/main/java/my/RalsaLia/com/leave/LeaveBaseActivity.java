/*
 * Base class for the leave screens: onCreate calls the subclass's initView, initListener and
 * initData in that order. initTop finds the shared top-bar views and stores them in protected
 * fields. The class also offers toast and progress-dialog helpers built on this activity.
 */
package my.RalsaLia.com.leave;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.utils.C;

import my.RalsaLia.com.R;

/**
 * Base activity for the leave module.
 *
 */
public abstract class LeaveBaseActivity extends Activity {

	
	/**
	 * All of these stay null until a subclass calls initTop.
	 */
	protected TextView left,middleTxt,middleImg,right;
	protected LinearLayout  middleLty;
	protected abstract void initView();
	protected abstract void initListener();
	protected abstract void initData();
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// findViewById finds nothing until the content view is set, so a subclass must set its
		// layout in initView before calling initTop or looking up views.
		initView();
		initListener();
		initData();
	}
	
	protected void initTop(){
		left = (TextView)findViewById(R.id.leave_top_left_id);
		right = (TextView)findViewById(R.id.leave_top_right_id);
		middleTxt = (TextView)findViewById(R.id.leave_top_middle_id);
		middleImg = (TextView)findViewById(R.id.leave_top_middle_img_id);
		middleLty = (LinearLayout)findViewById(R.id.leave_top_middle_lty_id);

	}
	
	/**
	 * Toasts a message to the screen.
	 */
	protected void toast(String message,int duration){
		Toast.makeText(this, message, duration).show();
	}
	

	
	/**
	 * Creates a progress dialog to display during network operations.
	 */
	protected Dialog createProgressDialog() {
		return C.createProgressDialog(LeaveBaseActivity.this);
	}
	
}
