/*
 * Wraps WheelMain date-time wheels in a bottom-anchored dialog used by LeavePermitActivity to pick
 * the start or end of a leave. The caller chooses which one with setTimeType before showing. While
 * the wheels turn, a preview line shows the value prefixed with "FROM:" or "TO:". On confirm, the
 * picked values are written straight into the activity's from/to text views. Both ranges are then
 * read back from those views and checked, and the dialog closes only if the end is not before the
 * start.
 */
package my.RalsaLia.com.leave.View;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.LeavePermitActivity;
import my.RalsaLia.com.leave.View.timeSelector.ScreenInfo;
import my.RalsaLia.com.leave.View.timeSelector.WheelMain;

/**
 * 请假申请时间选择器
 * 
 *
 */
public class TimeSelectorDialog extends Dialog{
	
	/**
	 * These byte constants are compared against the int timeType. Any value other than 1 is
	 * treated as the end time.
	 */
	public static final byte FROM_TIME_TYPE = 1;
	public static final byte TO_TIME_TYPE = 2;
	
    private View timepickerview;        
    private WheelMain wheelMain; 
    private LeavePermitActivity activity;
    private TextView texView;
    private int timeType = FROM_TIME_TYPE;
    private String currentTime;
    private Button confirmBtn, cancelBtn;
    
	public TimeSelectorDialog(Context context,LeavePermitActivity activiy) {
		super(context);
		activity = activiy;
		timepickerview=LayoutInflater.from(context).inflate(R.layout.time_select_layout, null);                        
        ScreenInfo screenInfo = new ScreenInfo(activiy);      
        wheelMain = new WheelMain(timepickerview, true);  
        wheelMain.screenheight = screenInfo.getHeight();  
          
        Calendar calendar = Calendar.getInstance(Locale.getDefault());  
        int year = calendar.get(Calendar.YEAR);  
        int month = calendar.get(Calendar.MONTH);  
        int day = calendar.get(Calendar.DAY_OF_MONTH);  
        // Calendar.MONTH is zero-based (0 to 11), and it is passed to the wheels as Calendar
        // returns it.
        wheelMain.initDateTimePicker(year,month,day);
        // The no-title feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(timepickerview);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogstyle);
        confirmBtn = (Button) timepickerview.findViewById(R.id.time_select_confim_btn_id);
        cancelBtn = (Button) timepickerview.findViewById(R.id.time_select_cancel_btn_id);
        texView = (TextView) timepickerview.findViewById(R.id.time_select_txt_id);
        
        wheelMain.setTimeChangedListener(new WheelMain.TimeChangedListener() {
			
			@Override
			public void onTimeChange(String year, String month, String day,
					String hour, String minute) {
				// The preview uses the strings exactly as the wheel supplies them, in the same
				// "year-month-day hour:minute" layout that verifyDate parses.
				StringBuffer sb = new StringBuffer();  
				sb.append(year);  
				sb.append("-");  
				sb.append(month);  
				sb.append("-");  
				sb.append(day);  
				sb.append(" ");  
				sb.append(hour);  
				sb.append(":");  
				sb.append(minute);  
				if(timeType == FROM_TIME_TYPE){
					texView.setText("FROM:"+sb.toString());
				}else{
					texView.setText("TO:"+sb.toString());
				}
				
			}
		});
        
        confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Picking a start also copies its year, month and day into the end fields, so the
				// end date follows the start date while the end hour and minute are kept.
				if(timeType==FROM_TIME_TYPE){
					activity.fromYear.setText(String.valueOf(wheelMain.getYear()));
					activity.fromMonth.setText(WheelMain.add0Prefix(wheelMain.getMonth()));
					activity.fromday.setText(WheelMain.add0Prefix(wheelMain.getDay()));
					activity.fromHour.setText(WheelMain.add0Prefix(wheelMain.getHour()));
					activity.fromMinute.setText(WheelMain.add0Prefix(wheelMain.getMin()));
					
					activity.toYear.setText(String.valueOf(wheelMain.getYear()));
					activity.toMonth.setText(WheelMain.add0Prefix(wheelMain.getMonth()));
					activity.toDay.setText(WheelMain.add0Prefix(wheelMain.getDay()));
	
				}else{
					activity.toYear.setText(String.valueOf(wheelMain.getYear()));
					activity.toMonth.setText(WheelMain.add0Prefix(wheelMain.getMonth()));
					activity.toDay.setText(WheelMain.add0Prefix(wheelMain.getDay()));
					activity.toHour.setText(WheelMain.add0Prefix(wheelMain.getHour()));
					activity.toMinute.setText(WheelMain.add0Prefix(wheelMain.getMin()));
				}
				// Both strings are rebuilt from the activity's fields, so the check covers the
				// half not edited in this dialog as well.
				String fromdateStr = activity.fromYear.getText().toString()+"-"+
						activity.fromMonth.getText().toString()+"-"+
						activity.fromday.getText().toString() + " "+
						activity.fromHour.getText().toString()+":"+
						activity.fromMinute.getText().toString();
				String todateStr = activity.toYear.getText().toString()+"-"+
						activity.toMonth.getText().toString()+"-"+
						activity.toDay.getText().toString() +" "+
						activity.toHour.getText().toString()+":"+
						activity.toMinute.getText().toString();
				
				// On failure the fields already written stay changed, and the dialog stays open
				// for another pick.
				if(!verifyDate(fromdateStr, todateStr)){
					Toast.makeText(activity, activity.getString(R.string.date_failed_str), Toast.LENGTH_SHORT).show();
				}else{
					dismiss();
				}
			}
			
		});
        
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override  
    public void show() {  
        super.show();  
        
    }  
	
	/**
	 * Parses both strings with the pattern "yyyy-MM-dd HH:mm". Equal times pass because only
	 * toDate.before(fromDate) fails. A parse error, for example from an empty field, is caught and
	 * returns false.
	 */
	private boolean verifyDate(String fromdateStr, String todateStr){
		boolean flag = false;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			Date fromDate = sdf.parse(fromdateStr);
			Date toDate = sdf.parse(todateStr);
			flag = !(toDate.before(fromDate)); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	
	

	public void show(int year, int month, int day, int hour, int munute){
		if(timeType == FROM_TIME_TYPE){
			// The preview is set from the wheels' state before they are reinitialised below, so it
			// shows the previous value until the next change event.
			texView.setText("FROM:"+wheelMain.getTime());
		}else{
			texView.setText("TO:"+wheelMain.getTime());
		}
		// The wheels are positioned on the given values just before the dialog appears.
		wheelMain.initDateTimePicker(year, month, day, hour, munute);
		super.show();
	}
	
	/**
	 * Accepts any int with no range check, and it only affects clicks and previews after the call.
	 */
	public void setTimeType(int timeType) {
		this.timeType = timeType;
	}
	
	public int getTimeType() {
		return timeType;
	}
	
	public String getCurrentTime() {
		return currentTime;
	}
	
}
