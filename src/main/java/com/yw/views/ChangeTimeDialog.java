package com.yw.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.yw.deest.R;
import com.yw.views.wheelview.adapters.AbstractWheelTextAdapter;
import com.yw.views.wheelview.views.OnWheelChangedListener;
import com.yw.views.wheelview.views.WheelView;

import java.util.Locale;

/** Hour and minute wheels; setHour/setMin before show(), the listener gets "HH" and "mm". */
public class ChangeTimeDialog extends Dialog implements View.OnClickListener {
	private int titleRes;
	private String strHour = "00";
	private String strMin = "00";
	private WheelView wv_hour, wv_min;
	private NumberAdapter hourAdapter, minAdapter;
	private OnTimeListener onTimeListener;

	public ChangeTimeDialog(Context context, int titleRes) {
		super(context);
		this.titleRes = titleRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_change_time);
		((TextView) findViewById(R.id.tv_title)).setText(titleRes);
		wv_hour = (WheelView) findViewById(R.id.wv_hour);
		wv_min = (WheelView) findViewById(R.id.wv_min);
		hourAdapter = new NumberAdapter(getContext(), 0, 23, Integer.parseInt(strHour));
		minAdapter = new NumberAdapter(getContext(), 0, 59, Integer.parseInt(strMin));
		setUpWheel(wv_hour, hourAdapter, Integer.parseInt(strHour));
		setUpWheel(wv_min, minAdapter, Integer.parseInt(strMin));
		findViewById(R.id.btn_sure).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	public void setHour(String hour) {
		this.strHour = hour;
	}

	public void setMin(String min) {
		this.strMin = min;
	}

	public void setTimeListener(OnTimeListener onTimeListener) {
		this.onTimeListener = onTimeListener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_sure && onTimeListener != null) {
			onTimeListener.onClick(hourAdapter.getItemText(wv_hour.getCurrentItem()).toString(),
					minAdapter.getItemText(wv_min.getCurrentItem()).toString());
		}
		dismiss();
	}

	/** Shows the adapter on the wheel at item current and keeps the middle item highlighted. */
	static void setUpWheel(WheelView wheel, final NumberAdapter adapter, int current) {
		wheel.setVisibleItems(5);
		wheel.setViewAdapter(adapter);
		wheel.setCurrentItem(current - adapter.min);
		highlight(wheel, adapter);
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				highlight(wheel, adapter);
			}
		});
	}

	static void highlight(WheelView wheel, NumberAdapter adapter) {
		String currentText = adapter.getItemText(wheel.getCurrentItem()).toString();
		for (View view : adapter.getTestViews()) {
			TextView textView = (TextView) view;
			boolean current = currentText.equals(textView.getText().toString());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, current ? 24 : 14);
			textView.setTextColor(current ? Color.rgb(251, 170, 49) : Color.BLACK);
		}
		wheel.invalidate();
	}

	/** Zero-padded numbers from min to max. */
	static class NumberAdapter extends AbstractWheelTextAdapter {
		int min;
		int max;

		NumberAdapter(Context context, int min, int max, int current) {
			super(context, R.layout.dialog_wheelview_item, 0, current - min, 24, 14);
			this.min = min;
			this.max = max;
			setItemTextResource(R.id.tempValue);
		}

		@Override
		public int getItemsCount() {
			return max - min + 1;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return String.format(Locale.US, "%02d", min + index);
		}
	}

	public interface OnTimeListener {
		void onClick(String hour, String min);
	}
}
