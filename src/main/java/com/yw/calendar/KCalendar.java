/*
 * Draws one month as a fixed grid and turns taps on it into day callbacks. The shown year and
 * month (month 1-based) are the only paging state. showCalendar, lastMonth, nextMonth and toNow
 * change that state and invalidate, but only the last three notify the date-changed listener. Each
 * cell's day is recomputed from that state through dayAt, both when drawing and when a tap is
 * resolved. Per-day backgrounds are looked up by the same "y/M/d" text that the click listener
 * receives. An optional max day greys out later days and blocks clicks on them.
 */
package com.yw.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A month page: a row of weekday names over 6 weeks of 7 days, Sunday first, with the ends of the
 * neighbouring months. Days are named "y/M/d" (month 1-based). A tap on a day calls the click
 * listener, or onCalendarNorClick for a day after the maximum day.
 */
public class KCalendar extends View {
	private static final int ROWS = 6, COLS = 7;
	/**
	 * Month is 1-based here, while java.util.Calendar months are 0-based, so each use adds or
	 * subtracts 1.
	 */
	private int calendarYear, calendarMonth;
	/**
	 * Null means no upper limit. Only the calendar day of this Date counts, because isAfterMaxDay
	 * ignores its time of day.
	 */
	private Date maxDay;
	/**
	 * Keys must match format() exactly: y/M/d with no zero padding. Each value is handed to
	 * getDrawable in onDraw as a drawable resource id.
	 */
	private Map<String, Integer> dayBgColorMap = new HashMap<String, Integer>();
	private OnCalendarClickListener onCalendarClickListener;
	private OnCalendarDateChangedListener onCalendarDateChangedListener;
	private Paint textPaint;
	/**
	 * Height in pixels of the weekday-name row at the top; the six week rows share the rest of the
	 * view's height.
	 */
	private int weekHeight;
	/**
	 * Cell index (row * 7 + col) under the last ACTION_DOWN, or -1. A click fires only if
	 * ACTION_UP lands in this same cell.
	 */
	private int downCell = -1;

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(14 * density);
		weekHeight = (int) (28 * density);
		Calendar now = Calendar.getInstance();
		calendarYear = now.get(Calendar.YEAR);
		// Starts on the current month; Calendar.MONTH is 0-based, hence the + 1.
		calendarMonth = now.get(Calendar.MONTH) + 1;
	}

	public int getCalendarYear() {
		return calendarYear;
	}

	public int getCalendarMonth() {
		return calendarMonth;
	}

	public void setMaxDay(Date maxDay) {
		this.maxDay = maxDay;
		invalidate();
	}

	/**
	 * Does not check the month's range and does not notify the date-changed listener; callers pass
	 * a 1-based month.
	 */
	public void showCalendar(int year, int month) {
		calendarYear = year;
		calendarMonth = month;
		invalidate();
	}

	/**
	 * January wraps back to December of the previous year before the listener is notified;
	 * nextMonth wraps the other way.
	 */
	public void lastMonth() {
		if (calendarMonth == 1) {
			showCalendar(calendarYear - 1, 12);
		} else {
			showCalendar(calendarYear, calendarMonth - 1);
		}
		dateChanged();
	}

	public void nextMonth() {
		if (calendarMonth == 12) {
			showCalendar(calendarYear + 1, 1);
		} else {
			showCalendar(calendarYear, calendarMonth + 1);
		}
		dateChanged();
	}

	public void toNow() {
		Calendar now = Calendar.getInstance();
		showCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
		dateChanged();
	}

	private void dateChanged() {
		if (onCalendarDateChangedListener != null) {
			onCalendarDateChangedListener.onCalendarDateChanged(calendarYear, calendarMonth);
		}
	}

	public void setCalendarDayBgColor(String date, int drawableRes) {
		dayBgColorMap.put(date, drawableRes);
		invalidate();
	}

	public void removeAllBgColor() {
		dayBgColorMap.clear();
		invalidate();
	}

	public void setOnCalendarClickListener(OnCalendarClickListener listener) {
		onCalendarClickListener = listener;
	}

	public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
		onCalendarDateChangedListener = listener;
	}

	/** The day shown in the cell, counted from the Sunday on or before the 1st of the month. */
	private Calendar dayAt(int row, int col) {
		Calendar day = Calendar.getInstance();
		// clear() drops the current time and all other fields, so the result is midnight of the
		// wanted day.
		day.clear();
		day.set(calendarYear, calendarMonth - 1, 1);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so 1 - DAY_OF_WEEK steps back to
		// the Sunday that starts the first row. Example: if the 1st is a Wednesday (4), cell (0,0)
		// is 3 days before the 1st, cell (0,3) is the 1st, and cell (5,6) is 1 - 4 + 41 = 38 days
		// after it.
		day.add(Calendar.DAY_OF_MONTH, 1 - day.get(Calendar.DAY_OF_WEEK) + row * COLS + col);
		return day;
	}

	private static String format(Calendar day) {
		// This text is both the background-map key and the value sent to the click listener.
		return day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH);
	}

	private static int dayKey(Calendar day) {
		// Packs a day into one comparable int, with the month left 0-based. month * 100 + day is
		// at most 1131, so it never reaches 10000, and ordering by this number matches ordering by
		// date. For example, the last day of a year, Y*10000 + 1131, is below the first of the
		// next, (Y+1)*10000 + 1.
		return day.get(Calendar.YEAR) * 10000 + day.get(Calendar.MONTH) * 100 + day.get(Calendar.DAY_OF_MONTH);
	}

	private boolean isAfterMaxDay(Calendar day) {
		if (maxDay == null) {
			return false;
		}
		Calendar max = Calendar.getInstance();
		max.setTime(maxDay);
		// Compares by day only, so the max day itself is still allowed at any time of that day.
		return dayKey(day) > dayKey(max);
	}

	private int cellHeight() {
		// Integer division. Before layout, or when the view is no taller than the header, this is
		// 0 or negative, which cellAt treats as no cell.
		return (getHeight() - weekHeight) / ROWS;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A page wants 320dp; a window that offers less is told it is too small, so that it grows.
		int width = resolveSizeAndState((int) (320 * getResources().getDisplayMetrics().density), widthMeasureSpec, 0);
		// MEASURED_SIZE_MASK strips the too-small state bit before dividing, and each cell is at
		// most 44dp tall. Example at density 1 with exactly 360 px: 360 / 7 = 51, capped to 44, so
		// the wanted height is 28 + 6 * 44 = 292.
		int cell = Math.min((width & MEASURED_SIZE_MASK) / COLS, (int) (44 * getResources().getDisplayMetrics().density));
		setMeasuredDimension(width, resolveSize(weekHeight + ROWS * cell, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellWidth = getWidth() / (float) COLS;
		int cellHeight = cellHeight();
		// ascent is negative, so subtracting this average centres the glyphs vertically on the
		// given y.
		float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;
		// getShortWeekdays is indexed by the Calendar day constants, 1 = Sunday, with an unused
		// slot 0. Hence col + 1 below, matching the Sunday-first columns.
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		textPaint.setColor(Color.rgb(102, 102, 102));
		for (int col = 0; col < COLS; col++) {
			canvas.drawText(weekdays[col + 1], cellWidth * (col + 0.5f), weekHeight / 2f - textOffset, textPaint);
		}
		int today = dayKey(Calendar.getInstance());
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				Calendar day = dayAt(row, col);
				int top = weekHeight + row * cellHeight;
				Integer bg = dayBgColorMap.get(format(day));
				if (bg != null) {
					// The background is drawn before the number so the number is painted over it.
					Drawable drawable = getContext().getDrawable(bg);
					drawable.setBounds((int) (cellWidth * col), top, (int) (cellWidth * (col + 1)), top + cellHeight);
					drawable.draw(canvas);
				}
				// Grey is tested first, so days after the max day and days of neighbouring months
				// stay grey even when one is today. Only an in-month, allowed today gets the
				// highlight colour.
				if (isAfterMaxDay(day) || day.get(Calendar.MONTH) + 1 != calendarMonth) {
					textPaint.setColor(Color.rgb(187, 187, 187));
				} else if (dayKey(day) == today) {
					textPaint.setColor(Color.rgb(33, 150, 243));
				} else {
					textPaint.setColor(Color.rgb(51, 51, 51));
				}
				canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cellWidth * (col + 0.5f),
						top + cellHeight / 2f - textOffset, textPaint);
			}
		}
	}

	private int cellAt(float x, float y) {
		int cellHeight = cellHeight();
		// x at or beyond the width is rejected so col stays within 0..6. Taps on the header row
		// also give -1.
		if (y < weekHeight || cellHeight <= 0 || x < 0 || x >= getWidth()) {
			return -1;
		}
		int row = (int) ((y - weekHeight) / cellHeight);
		// Example: width 700 and x 350 give col 350 * 7 / 700 = 3.
		int col = (int) (x * COLS / getWidth());
		// row can reach 6 when the view is taller than the header plus six cell heights, because
		// cellHeight drops a remainder. Taps there are ignored.
		return row < ROWS ? row * COLS + col : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true for DOWN keeps the rest of the gesture coming to this view.
			downCell = cellAt(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_UP:
			int cell = cellAt(event.getX(), event.getY());
			// A press that slides to another cell, or starts outside the grid, does not click.
			if (cell >= 0 && cell == downCell) {
				clickCell(cell / COLS, cell % COLS);
			}
			downCell = -1;
			return true;
		case MotionEvent.ACTION_CANCEL:
			downCell = -1;
			return true;
		}
		return true;
	}

	private void clickCell(int row, int col) {
		if (onCalendarClickListener == null) {
			return;
		}
		Calendar day = dayAt(row, col);
		// Days after the max day report onCalendarNorClick with no date. All other cells,
		// including neighbouring-month days, report row, column and the y/M/d text.
		if (isAfterMaxDay(day)) {
			onCalendarClickListener.onCalendarNorClick();
		} else {
			onCalendarClickListener.onCalendarClick(row, col, format(day));
		}
	}

	/**
	 * row is 0..5 and col is 0..6 with 0 = Sunday; dateFormat is the text built by format().
	 */
	public interface OnCalendarClickListener {
		void onCalendarClick(int row, int col, String dateFormat);

		void onCalendarNorClick();
	}

	public interface OnCalendarDateChangedListener {
		void onCalendarDateChanged(int year, int month);
	}
}
