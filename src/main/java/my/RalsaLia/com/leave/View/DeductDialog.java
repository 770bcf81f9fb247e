/*
 * Shows a full-width dialog anchored to the bottom of the screen for choosing a batch deduction on
 * the audit detail fragment. The deduct button calls fragement.updateDeduct(true), the other
 * button calls it with false, and the close text only dismisses the dialog. Every click dismisses
 * the dialog before it is dispatched.
 */
package my.RalsaLia.com.leave.View;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.FragmentAuditDetail;

/**
 * 请假审核批量扣款入口的dialog
 * 
 *
 */
public class DeductDialog extends Dialog implements View.OnClickListener{
	
	/**
	 * The fragment that receives the deduct choice. It must not be null, or a button press would
	 * fail.
	 */
	private FragmentAuditDetail fragement;
	private TextView closTvw;
	private Button deductBtn, disDeductBtn;
	
	public DeductDialog(Context context, FragmentAuditDetail fragement) {
		super(context, R.style.dialog_style);
		this.fragement = fragement;
		setContentView(R.layout.audit_detail_deduct_dialog);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.dialogstyle);
		WindowManager wMag = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		//获取屏幕自适应
		DisplayMetrics dm = new DisplayMetrics();
		wMag.getDefaultDisplay().getMetrics(dm);
		// The width is set to the display's full pixel width and the height wraps the content; on
		// a display 1080 px wide the dialog is 1080 px wide.
		window.setLayout(dm.widthPixels, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		deductBtn = (Button) findViewById(R.id.audit_batch_deduct);
		disDeductBtn = (Button) findViewById(R.id.audit_batch_disdeduct);
		closTvw = (TextView) findViewById(R.id.audit_batch_close);
		deductBtn.setOnClickListener(this);
		disDeductBtn.setOnClickListener(this);
		closTvw.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Dismissing first means even the close text, which falls to the default case, closes the
		// dialog.
		dismiss();
		switch (view.getId()) {
		case R.id.audit_batch_deduct:
			deductLeave(true);
			break;
			
		case R.id.audit_batch_disdeduct:
			deductLeave(false);
			break;
		default:
			break;
		}
	}
	
	private void deductLeave(boolean deduct){
		fragement.updateDeduct(deduct);
	}

}
