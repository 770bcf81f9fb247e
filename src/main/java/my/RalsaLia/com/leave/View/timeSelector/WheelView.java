/*
 * Draws a vertical list of adapter items with the current one in the middle band, and turns
 * touches into changes of the current item. Dragging adds to an offset, scrolled; each full item
 * height of drag steps one item, and what is left shifts the drawn text. Lifting the finger either
 * settles a drag that has passed half an item or, for a near-still tap, jumps to the tapped row.
 * Each change goes through setCurrentItem, which wraps or rejects the index and then notifies the
 * changing listeners.
 */
package my.RalsaLia.com.leave.View.timeSelector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import my.RalsaLia.com.R;

/**
 * A vertical wheel of items from a WheelAdapter. The current item sits in the middle band
 * (wheel_val) over the wheel_bg background; dragging moves one item per item height, and a tap
 * on an item above or below the band moves to it.
 */
public class WheelView extends View {
	private static final int PADDING = 8;
	/** Text size in pixels; WheelMain sets it from the screen height. */
	public int TEXT_SIZE = 24;

	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	private ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable bg, val;
	private float downY, lastY, scrolled;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bg = context.getResources().getDrawable(R.drawable.wheel_bg);
		val = context.getResources().getDrawable(R.drawable.wheel_val);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(0xFF212121);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves to index (wrapped round on a cyclic wheel, ignored outside the items otherwise) and
	 * tells the changing listeners.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic)
				return;
			// For example, with 12 items, index -1 gives (-1 % 12 + 12) % 12 = 11 and index 12
			// gives 0.
			index = (index % count + count) % count;
		}
		// Listeners run only on a real change, and they run before the redraw.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners)
				l.onChanged(this, old, currentItem);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int itemHeight() {
		// With the default 24 px text an item is 24 + 16 = 40 px tall.
		return TEXT_SIZE + 2 * PADDING;
	}

	private String itemAt(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0)
			return null;
		if (cyclic)
			index = (index % count + count) % count;
		// On a wheel that is not cyclic, indexes past either end give null, and onDraw leaves
		// those rows empty.
		return (index < 0 || index >= count) ? null : adapter.getItem(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int chars = adapter == null ? 2 : adapter.getMaximumLength();
		// Width fits the longest label and height fits visibleItems rows; 2 characters at 24 px
		// with 5 rows gives 64 by 200 px before resolveSize applies the parent's limits.
		setMeasuredDimension(resolveSize(chars * TEXT_SIZE + 2 * PADDING, widthMeasureSpec),
				resolveSize(itemHeight() * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight(), ih = itemHeight();
		// top is the upper edge of the middle band, where the current item is drawn.
		int top = (h - ih) / 2;
		bg.setBounds(0, 0, w, h);
		bg.draw(canvas);
		val.setBounds(0, top, w, top + ih);
		val.draw(canvas);
		paint.setTextSize(TEXT_SIZE);
		// With 5 visible items this draws offsets -3 to 3, one extra row on each side, so rows
		// slide in while scrolled is non-zero.
		for (int i = -visibleItems / 2 - 1; i <= visibleItems / 2 + 1; i++) {
			String text = itemAt(currentItem + i);
			if (text != null)
				canvas.drawText(text, w / 2f, top + i * ih + scrolled + PADDING + TEXT_SIZE * 0.85f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int ih = itemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = event.getY();
			// This keeps a scrolling parent from taking the drag away once it has started.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			scrolled += event.getY() - lastY;
			lastY = event.getY();
			// Dragging down brings the earlier items into the band.
			while (Math.abs(scrolled) >= ih) {
				int before = currentItem;
				setCurrentItem(currentItem + (scrolled > 0 ? -1 : 1));
				// At the end of a non-cyclic wheel the index does not move, so the offset resets
				// to 0 and the loop ends. Otherwise one item height is removed: with 40 px items,
				// a drag of 95 px steps back two items and leaves 15.
				scrolled = currentItem == before ? 0 : scrolled - Math.signum(scrolled) * ih;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A move under a quarter item, 10 px for 40 px items, counts as a tap. On a 200 px
			// view, a tap at y = 30 gives round((30 - 100) / 40) = round(-1.75) = -2, two items
			// up.
			if (Math.abs(event.getY() - downY) < ih / 4f)
				setCurrentItem(currentItem + Math.round((event.getY() - getHeight() / 2f) / ih));
			else if (Math.abs(scrolled) > ih / 2f)
				setCurrentItem(currentItem + (scrolled > 0 ? -1 : 1));
			scrolled = 0;
			invalidate();
			break;
		default:
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
