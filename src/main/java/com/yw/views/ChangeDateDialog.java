/*
 * Lets the user pick a date on three wheels and reports the chosen year, month and day to an
 * OnBirthListener. onCreate builds the wheels from the fields setDate writes, so setDate must be
 * called before the dialog is first shown; later calls do not move the wheels. A change on either
 * the year or the month wheel recomputes the day count, so February follows leap years. The sure
 * button reports the picked date, and every button closes the dialog.
 */
package com.yw.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.yw.deest.R;
import com.yw.views.ChangeTimeDialog.NumberAdapter;
import com.yw.views.wheelview.views.OnWheelChangedListener;
import com.yw.views.wheelview.views.WheelView;

import java.util.Calendar;

/** Year, month and day wheels (the days follow the month); setDate takes a 1-based month. */
public class ChangeDateDialog extends Dialog implements View.OnClickListener {
	/**
	 * Defaults used when setDate is not called.
	 */
	private int year = 2000, month = 1, day = 1;
	private WheelView wv_year, wv_month, wv_day;
	private NumberAdapter yearAdapter, monthAdapter, dayAdapter;
	private OnBirthListener onBirthListener;

	public ChangeDateDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_change_date);
		wv_year = (WheelView) findViewById(R.id.wv_year);
		wv_month = (WheelView) findViewById(R.id.wv_month);
		wv_day = (WheelView) findViewById(R.id.wv_day);
		// Years run from 1900 to the current year, so a wheel index maps back to 1900 plus the
		// index.
		yearAdapter = new NumberAdapter(getContext(), 1900, Calendar.getInstance().get(Calendar.YEAR), year);
		monthAdapter = new NumberAdapter(getContext(), 1, 12, month);
		dayAdapter = new NumberAdapter(getContext(), 1, daysOf(year, month), day);
		ChangeTimeDialog.setUpWheel(wv_year, yearAdapter, year);
		ChangeTimeDialog.setUpWheel(wv_month, monthAdapter, month);
		ChangeTimeDialog.setUpWheel(wv_day, dayAdapter, day);
		// Attached to both the year and month wheels, because the day count depends on both.
		OnWheelChangedListener monthChanged = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Takes the day count from the current year and month: index 1 on the month wheel
				// is February, giving 29 days in 2000 and 28 in 2001.
				dayAdapter.max = daysOf(yearAdapter.min + wv_year.getCurrentItem(), wv_month.getCurrentItem() + 1);
				wv_day.setViewAdapter(dayAdapter);
				ChangeTimeDialog.highlight(wv_day, dayAdapter);
			}
		};
		wv_year.addChangingListener(monthChanged);
		wv_month.addChangingListener(monthChanged);
		findViewById(R.id.btn_sure).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	private static int daysOf(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		// clear resets every field so only the year, month and day set here count; Calendar months
		// are 0-based, hence month - 1.
		calendar.clear();
		calendar.set(year, month - 1, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public void setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public void setBirthdayListener(OnBirthListener onBirthListener) {
		this.onBirthListener = onBirthListener;
	}

	@Override
	public void onClick(View v) {
		// Any other button, such as cancel, only dismisses.
		if (v.getId() == R.id.btn_sure && onBirthListener != null) {
			onBirthListener.onClick(yearAdapter.min + wv_year.getCurrentItem(), wv_month.getCurrentItem() + 1,
					wv_day.getCurrentItem() + 1);
		}
		dismiss();
	}

	public interface OnBirthListener {
		void onClick(int year, int month, int day);
	}
}
