/*
 * Drives five WheelViews, found in the given view, as one date-time picker. The constructor gives
 * each wheel its numeric range and hooks one listener to all of them. A change of year or month
 * rebuilds the day range, and every change reports the whole selection, zero-padded, to the
 * TimeChangedListener. A caller sets screenheight, then calls initDateTimePicker to size the text
 * and place the wheels, and reads the choice through getTime or the getters.
 */
package my.RalsaLia.com.leave.View.timeSelector;

import android.view.View;

import java.util.Calendar;

import my.RalsaLia.com.R;

/**
 * Year, month, day (and with hasSelectTime hour and minute) wheels of the timepicker layout. Months
 * go in 0-based, as Calendar counts them, and come out 1-based; the days follow the year and month.
 */
public class WheelMain {
	/**
	 * The year wheel's index 0 is START_YEAR, so 1995 sits at index 5, and getYear adds the offset
	 * back.
	 */
	private static final int START_YEAR = 1990, END_YEAR = 2100;
	/** Height of the screen in pixels; the wheels' text size follows it. */
	public int screenheight;
	private WheelView wv_year, wv_month, wv_day, wv_hours, wv_mins;
	private TimeChangedListener listener = null;

	public interface TimeChangedListener {
		void onTimeChange(String year, String month, String day, String hour, String minute);
	}

	public WheelMain(View view, boolean hasSelectTime) {
		wv_year = (WheelView) view.findViewById(R.id.year);
		wv_month = (WheelView) view.findViewById(R.id.month);
		wv_day = (WheelView) view.findViewById(R.id.day);
		wv_hours = (WheelView) view.findViewById(R.id.hour);
		wv_mins = (WheelView) view.findViewById(R.id.min);
		wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		// Month, day, hour and minute wrap round. The year wheel does not, so dragging stops at
		// START_YEAR and END_YEAR.
		wv_month.setCyclic(true);
		wv_day.setAdapter(new NumericWheelAdapter(1, 31));
		wv_day.setCyclic(true);
		wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
		wv_hours.setCyclic(true);
		wv_mins.setAdapter(new NumericWheelAdapter(0, 59));
		wv_mins.setCyclic(true);
		if (!hasSelectTime) {
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
		}
		OnWheelChangedListener changed = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The day range is corrected before the listener runs, so the day it reports
				// already fits the new month.
				if (wheel == wv_year || wheel == wv_month)
					updateDays();
				if (listener != null)
					listener.onTimeChange(String.valueOf(getYear()), add0Prefix(getMonth()), add0Prefix(getDay()),
							add0Prefix(getHour()), add0Prefix(getMin()));
			}
		};
		wv_year.addChangingListener(changed);
		wv_month.addChangingListener(changed);
		wv_day.addChangingListener(changed);
		wv_hours.addChangingListener(changed);
		wv_mins.addChangingListener(changed);
	}

	/** Days of the chosen month; a day past its end moves back to the last day. */
	private void updateDays() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// The month wheel's index is 0-based, just as Calendar months are. cal.clear() leaves only
		// this year, month and day 1 set.
		cal.set(getYear(), wv_month.getCurrentItem(), 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// If the current day falls past the month's end it is moved back first. For example, index
		// 30 (the 31st) in a 30-day month becomes index 29, the 30th.
		if (wv_day.getCurrentItem() >= days)
			wv_day.setCurrentItem(days - 1);
		wv_day.setAdapter(new NumericWheelAdapter(1, days));
	}

	public void initDateTimePicker(int year, int month, int day) {
		initDateTimePicker(year, month, day, 0, 0);
	}

	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		// Integer division: a screenheight of 1920 gives 19 * 3 = 57 px. Anything under 100,
		// including an unset 0, gives 0, which keeps the wheels' default size.
		int textSize = screenheight / 100 * 3;
		if (textSize > 0) {
			wv_year.TEXT_SIZE = wv_month.TEXT_SIZE = wv_day.TEXT_SIZE = textSize;
			wv_hours.TEXT_SIZE = wv_mins.TEXT_SIZE = textSize;
		}
		// Year and month are placed before updateDays so that the day range matches them before
		// the day is set. The month index passes through unchanged because it is already 0-based.
		wv_year.setCurrentItem(year - START_YEAR);
		wv_month.setCurrentItem(month);
		updateDays();
		// The day wheel is cyclic, so an index past the month's end wraps round instead of being
		// ignored.
		wv_day.setCurrentItem(day - 1);
		wv_hours.setCurrentItem(hour);
		wv_mins.setCurrentItem(minute);
	}

	/**
	 * The format is yyyy-MM-dd HH:mm. Hour and minute are included even when their wheels are
	 * hidden; they then read 0 unless set.
	 */
	public String getTime() {
		return getYear() + "-" + add0Prefix(getMonth()) + "-" + add0Prefix(getDay()) + " " + add0Prefix(getHour())
				+ ":" + add0Prefix(getMin());
	}

	public void setTimeChangedListener(TimeChangedListener listener) {
		this.listener = listener;
	}

	public int getYear() {
		return wv_year.getCurrentItem() + START_YEAR;
	}

	public int getMonth() {
		return wv_month.getCurrentItem() + 1;
	}

	public int getDay() {
		return wv_day.getCurrentItem() + 1;
	}

	public int getHour() {
		return wv_hours.getCurrentItem();
	}

	public int getMin() {
		return wv_mins.getCurrentItem();
	}

	/** Two digits: 5 gives "05", 12 gives "12". */
	public static String add0Prefix(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/** The numbers min..max, two digits at least. */
	private static class NumericWheelAdapter implements WheelAdapter {
		private int min, max;

		NumericWheelAdapter(int min, int max) {
			this.min = min;
			this.max = max;
		}

		@Override
		public int getItemsCount() {
			return max - min + 1;
		}

		@Override
		public String getItem(int index) {
			return (index < 0 || index >= getItemsCount()) ? null : add0Prefix(min + index);
		}

		@Override
		public int getMaximumLength() {
			// WheelView multiplies this by the text size to get its width, so even 1-digit ranges
			// are measured as 2 characters.
			return Math.max(2, String.valueOf(max).length());
		}
	}
}
