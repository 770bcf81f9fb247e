/*
 * Draws a one-pixel black line along the bottom edge of an EditText, on top of its normal drawing.
 */
package my.RalsaLia.com.leave.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineEditText extends EditText{
	
	private Paint mPaint = new Paint();
	
	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.BLACK);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The line sits at y = height - 1 so it stays inside the view; for a view 48 px high it is
		// drawn at y 47.
		canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1,
				mPaint);
	}
}
