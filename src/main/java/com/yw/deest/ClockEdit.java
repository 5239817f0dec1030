/*
 * Lets the user edit one of three device alarm clocks and then sends all three to the server.
 * onCreate reads the clock index from the intent. initDate preloads the stored time and repeat
 * mode from the shared clock list in Application, two wheels pick the hour and minute, and onClick
 * keeps the check boxes consistent. On save, AlarmClock encodes the edited clock, re-encodes the
 * other two from the stored list and calls the "AlarmClock" web method. onWebServiceReceive closes
 * the screen with RESULT_OK on Code 1 or shows a failure toast; strHour and strMin are the state
 * the wheels write and the save reads.
 */
package com.yw.deest;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.yw.model.ClockModel;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.WebService;
import com.yw.views.MToast;
import com.yw.views.wheelview.adapters.AbstractWheelTextAdapter;
import com.yw.views.wheelview.views.OnWheelChangedListener;
import com.yw.views.wheelview.views.OnWheelScrollListener;
import com.yw.views.wheelview.views.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockEdit extends BaseActivity implements View.OnClickListener,WebService.WebServiceListener{
	private TextView tv_Title;
	/**
	 * Holds this activity so the anonymous listeners and WebService can use it both as context and
	 * as the response listener.
	 */
	private ClockEdit mContext;
	//闹钟类型
	private CheckBox cb_single, cb_repeat, cb_sunday, cb_monday, cb_thesday, cb_wednesday, cb_thursday, cb_friday, cb_saturday;
	private EditText et_content;
	/**
	 * Index of the clock being edited, 0 to 2, taken from the intent extra, or -1 when the extra
	 * is missing. It picks the title, the list entry read by initDate, and which clockN key gets
	 * the new value on save.
	 */
	private int Clock;
	/**
	 * Shared list of the stored clocks; saving reads entries 0, 1 and 2 from it to resend the
	 * clocks not being edited.
	 */
	private List<ClockModel> mClockList;
	
	private WheelView wv_hour;
	private WheelView wv_min;
	/**
	 * Two-digit strings filled by initTime; a wheel position is the index into these lists.
	 */
	private ArrayList<String> arrHour = new ArrayList<String>(); // 时间
	private ArrayList<String> arrMin = new ArrayList<String>(); // 分钟
	private AddressTextAdapter hourAdapter;
	private AddressTextAdapter minAdapter;
	private String strHour = "00";//设置默认时间
	private String strMin = "00";//设置默认分钟
	/**
	 * Text sizes in dip for the selected and the other wheel items, passed to each adapter;
	 * setTextviewSize uses the same values, 24 and 14.
	 */
	private int maxsize = 24;
	private int minsize = 14;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clock_edit);
		mContext = this;
		tv_Title = (TextView) findViewById(R.id.tv_Title);
		Clock = getIntent().getIntExtra("Clock", -1);//0-闹钟一，1-闹钟二，2-闹钟三
		switch (Clock) {
		case 0:
			tv_Title.setText(R.string.alarm_clock_1);//闹钟1
			break;
		case 1:
			tv_Title.setText(R.string.alarm_clock_2);//闹钟2
			break;
		case 2:
			tv_Title.setText(R.string.alarm_clock_3);//闹钟3
			break;
		default:
			break;
		}
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		
		//CheckBox
		cb_single = (CheckBox) findViewById(R.id.cb_single);
		cb_repeat = (CheckBox) findViewById(R.id.cb_repeat);
		cb_sunday = (CheckBox) findViewById(R.id.cb_sunday);
		cb_monday = (CheckBox) findViewById(R.id.cb_monday);
		cb_thesday = (CheckBox) findViewById(R.id.cb_thesday);
		cb_wednesday = (CheckBox) findViewById(R.id.cb_wednesday);
		cb_thursday = (CheckBox) findViewById(R.id.cb_thursday);
		cb_friday = (CheckBox) findViewById(R.id.cb_friday);
		cb_saturday = (CheckBox) findViewById(R.id.cb_saturday);
		//WheelView
		wv_hour = (WheelView) findViewById(R.id.wv_hour);
		wv_min = (WheelView) findViewById(R.id.wv_min);
		
		//修改操作，数据初始化
		initDate();
		//绑定监听
		cb_single.setOnClickListener(this);
		cb_repeat.setOnClickListener(this);
		cb_sunday.setOnClickListener(this);
		cb_monday.setOnClickListener(this);
		cb_thesday.setOnClickListener(this);
		cb_wednesday.setOnClickListener(this);
		cb_thursday.setOnClickListener(this);
		cb_friday.setOnClickListener(this);
		cb_saturday.setOnClickListener(this);
		
		// Fills the value lists; getHourItem below searches arrHour, so this has to come first or
		// every lookup would fall back to 00.
		initTime();
		// The adapter is given the starting index so it can size that item as selected, e.g. a
		// stored hour of 07 gives index 7.
		hourAdapter = new AddressTextAdapter(mContext, arrHour,getHourItem(strHour), maxsize, minsize);
		wv_hour.setVisibleItems(5);
		wv_hour.setViewAdapter(hourAdapter);
		wv_hour.setCurrentItem(getHourItem(strHour));
		wv_hour.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String currentText = (String) hourAdapter.getItemText(wheel.getCurrentItem());
				// Keeps strHour in step with the wheel so the save sends what is shown.
				strHour=currentText;
				setTextviewSize(currentText, hourAdapter);
			}

		});
		wv_hour.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Restyles again once scrolling settles, so the item left in the centre ends up
				// highlighted.
				String currentText = (String) hourAdapter.getItemText(wheel.getCurrentItem());
				setTextviewSize(currentText, hourAdapter);
			}
		});
		minAdapter = new AddressTextAdapter(mContext, arrMin,getMinItem(strMin), maxsize, minsize);
		wv_min.setVisibleItems(5);
		wv_min.setViewAdapter(minAdapter);
		wv_min.setCurrentItem(getMinItem(strMin));
		wv_min.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String currentText = (String) minAdapter.getItemText(wheel.getCurrentItem());
				strMin=currentText;
				setTextviewSize(currentText, minAdapter);
			}

		});
		wv_min.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				String currentText = (String) minAdapter.getItemText(wheel.getCurrentItem());
				setTextviewSize(currentText, minAdapter);
			}
		});
	}
	//数据初始化
	private void initDate(){
		mClockList = Application.getInstance().getClockList();
		if(mClockList!=null){
			// Clock time is expected as HH:MM, and each part must match a two-digit wheel entry or
			// getHourItem or getMinItem resets it to 00, e.g. 7:05 becomes 00:05.
			strHour = mClockList.get(Clock).getClockTime().split(":")[0];
			strMin = mClockList.get(Clock).getClockTime().split(":")[1];
			if(mClockList.get(Clock).getClockType().equals("1")){//单次提醒
				cb_single.setChecked(true);
			}else if(mClockList.get(Clock).getClockType().equals("2")){//每天提醒
				cb_repeat.setChecked(true);
			}else if(mClockList.get(Clock).getClockType().equals("3")){//按星期提醒
				// Type 3 carries a seven-character mask, Sunday first; a 1 at a position checks
				// that day, in the same order AlarmClock writes it.
				if(mClockList.get(Clock).getClockDate().charAt(0)=='1')
					cb_sunday.setChecked(true);
				if(mClockList.get(Clock).getClockDate().charAt(1)=='1')
					cb_monday.setChecked(true);
				if(mClockList.get(Clock).getClockDate().charAt(2)=='1')
					cb_thesday.setChecked(true);
				if(mClockList.get(Clock).getClockDate().charAt(3)=='1')
					cb_wednesday.setChecked(true);
				if(mClockList.get(Clock).getClockDate().charAt(4)=='1')
					cb_thursday.setChecked(true);
				if(mClockList.get(Clock).getClockDate().charAt(5)=='1')
					cb_friday.setChecked(true);
				if(mClockList.get(Clock).getClockDate().charAt(6)=='1')
					cb_saturday.setChecked(true);
			}
		}
	}
	@Override
	public void onClick(View v) {
		// Single, repeat and the weekday boxes form three exclusive modes: checking single or
		// repeat clears every other box, while checking a weekday clears single and repeat but
		// keeps other weekdays. Unchecking a box changes nothing else, so all boxes can end up
		// clear.
		switch (v.getId()) {
		case R.id.btn_left: // 返回
			finish();
			break;
		case R.id.btn_right: // 保存
			AlarmClock();
			break;
		case R.id.cb_single: // 单次提醒
			if (cb_single.isChecked()) {
				cb_repeat.setChecked(false);
				cb_sunday.setChecked(false);
				cb_monday.setChecked(false);
				cb_thesday.setChecked(false);
				cb_wednesday.setChecked(false);
				cb_thursday.setChecked(false);
				cb_friday.setChecked(false);
				cb_saturday.setChecked(false);
			}
			break;
		case R.id.cb_repeat: // 每天提醒
			if (cb_repeat.isChecked()) {
				cb_single.setChecked(false);
				cb_sunday.setChecked(false);
				cb_monday.setChecked(false);
				cb_thesday.setChecked(false);
				cb_wednesday.setChecked(false);
				cb_thursday.setChecked(false);
				cb_friday.setChecked(false);
				cb_saturday.setChecked(false);
			}
			break;
		case R.id.cb_sunday: // 星期日
			if (cb_sunday.isChecked()) {
				cb_single.setChecked(false);
				cb_repeat.setChecked(false);
			}
			break;
		case R.id.cb_monday: // 星期一
			if (cb_monday.isChecked()) {
				cb_single.setChecked(false);
				cb_repeat.setChecked(false);
			}
			break;
		case R.id.cb_thesday: // 星期二
			if (cb_thesday.isChecked()) {
				cb_single.setChecked(false);
				cb_repeat.setChecked(false);
			}
			break;
		case R.id.cb_wednesday: // 星期三
			if (cb_wednesday.isChecked()) {
				cb_single.setChecked(false);
				cb_repeat.setChecked(false);
			}
			break;
		case R.id.cb_thursday: // 星期四
			if (cb_thursday.isChecked()) {
				cb_single.setChecked(false);
				cb_repeat.setChecked(false);
			}
			break;
		case R.id.cb_friday: // 星期五
			if (cb_friday.isChecked()) {
				cb_single.setChecked(false);
				cb_repeat.setChecked(false);
			}
			break;
		case R.id.cb_saturday: // 星期六
			if (cb_saturday.isChecked()) {
				cb_single.setChecked(false);
				cb_repeat.setChecked(false);
			}
			break;
		}
	}
	
	/**
	 * Request id passed to WebService; onWebServiceReceive compares against it to recognise this
	 * response.
	 */
	private int _AlarmClock=0;
	//修改闹钟
	private void AlarmClock(){
		WebService mWebService = new WebService(mContext, _AlarmClock, true, "AlarmClock");
		HashMap<String, Object> propertyMap = new HashMap<String, Object>();
		propertyMap.put("loginName", AppData.GetInstance().getLoginName());
		propertyMap.put("password", AppData.GetInstance().getPwd());
		propertyMap.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		// Encoded as time-switch-type with the switch always 1, plus the weekday mask for type 3.
		// For example, 07:30 with Monday and Friday checked gives 07:30-1-3-0100010, and single at
		// 06:05 gives 06:05-1-1.
		String strClock;
		if(cb_single.isChecked()){//单次只响一次
			strClock = strHour+":"+strMin + "-" + "1"+"-"+"1";
		}else if(cb_repeat.isChecked()){//每天提醒一次
			strClock = strHour+":"+strMin + "-" + "1"+"-"+"2";
		}else{
			strClock = strHour+":"+strMin + "-" + "1"+"-"+"3"+"-"+(cb_sunday.isChecked()?"1":"0")+(cb_monday.isChecked()?"1":"0")
					+(cb_thesday.isChecked()?"1":"0")+(cb_wednesday.isChecked()?"1":"0")+(cb_thursday.isChecked()?"1":"0")
					+(cb_friday.isChecked()?"1":"0")+(cb_saturday.isChecked()?"1":"0");
		}
		// The request carries all three clocks at once, so the two not being edited are rebuilt
		// from mClockList with their stored switch and type, adding the date mask only when it is
		// non-empty.
		switch (Clock) {
		case 0:
			propertyMap.put("clock1",strClock);
			if(TextUtils.isEmpty(mClockList.get(1).getClockDate()))
				propertyMap.put("clock2",mClockList.get(1).getClockTime()+"-"+mClockList.get(1).getClockSwitch()+"-"+mClockList.get(1).getClockType());
			else
				propertyMap.put("clock2",mClockList.get(1).getClockTime()+"-"+mClockList.get(1).getClockSwitch()+"-"+mClockList.get(1).getClockType()+"-"+mClockList.get(1).getClockDate());
			if(TextUtils.isEmpty(mClockList.get(2).getClockDate()))
				propertyMap.put("clock3",mClockList.get(2).getClockTime()+"-"+mClockList.get(2).getClockSwitch()+"-"+mClockList.get(2).getClockType());
			else
				propertyMap.put("clock3",mClockList.get(2).getClockTime()+"-"+mClockList.get(2).getClockSwitch()+"-"+mClockList.get(2).getClockType()+"-"+mClockList.get(2).getClockDate());
			break;
		case 1:
			if(TextUtils.isEmpty(mClockList.get(0).getClockDate()))
				propertyMap.put("clock1",mClockList.get(0).getClockTime()+"-"+mClockList.get(0).getClockSwitch()+"-"+mClockList.get(0).getClockType());
			else
				propertyMap.put("clock1",mClockList.get(0).getClockTime()+"-"+mClockList.get(0).getClockSwitch()+"-"+mClockList.get(0).getClockType()+"-"+mClockList.get(0).getClockDate());
			propertyMap.put("clock2",strClock);
			if(TextUtils.isEmpty(mClockList.get(2).getClockDate()))
				propertyMap.put("clock3",mClockList.get(2).getClockTime()+"-"+mClockList.get(2).getClockSwitch()+"-"+mClockList.get(2).getClockType());
			else
				propertyMap.put("clock3",mClockList.get(2).getClockTime()+"-"+mClockList.get(2).getClockSwitch()+"-"+mClockList.get(2).getClockType()+"-"+mClockList.get(2).getClockDate());
			break;
		case 2:
			if(TextUtils.isEmpty(mClockList.get(0).getClockDate()))
				propertyMap.put("clock1",mClockList.get(0).getClockTime()+"-"+mClockList.get(0).getClockSwitch()+"-"+mClockList.get(0).getClockType());
			else
				propertyMap.put("clock1",mClockList.get(0).getClockTime()+"-"+mClockList.get(0).getClockSwitch()+"-"+mClockList.get(0).getClockType()+"-"+mClockList.get(0).getClockDate());
			if(TextUtils.isEmpty(mClockList.get(1).getClockDate()))
				propertyMap.put("clock2",mClockList.get(1).getClockTime()+"-"+mClockList.get(1).getClockSwitch()+"-"+mClockList.get(1).getClockType());
			else
				propertyMap.put("clock2",mClockList.get(1).getClockTime()+"-"+mClockList.get(1).getClockSwitch()+"-"+mClockList.get(1).getClockType()+"-"+mClockList.get(1).getClockDate());
			propertyMap.put("clock3",strClock);
			break;
		}
		mWebService.addWebServiceListener(mContext);
		// The reply arrives in onWebServiceReceive through the listener registered just above.
		mWebService.SyncGet(propertyMap);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			if (id == _AlarmClock) { // 更新闹钟
				if (jsonObj.getInt("Code") == 1) {
					// Signals success to the launching activity before closing.
					setResult(RESULT_OK);
					finish();
				}else{
					MToast.makeText(R.string.change_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置字体大小
	 */
	public void setTextviewSize(String curriteItemText, AddressTextAdapter adapter) {
		// Compares each view's text with the centred item: a match gets 24 dip orange and the rest
		// 14 dip black, so the highlight follows the wheel.
		ArrayList<View> arrayList = adapter.getTestViews();
		int size = arrayList.size();
		String currentText;
		for (int i = 0; i < size; i++) {
			TextView textvew = (TextView) arrayList.get(i);
			currentText = textvew.getText().toString();
			if (curriteItemText.equals(currentText)) {
				textvew.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 24);
				textvew.setTextColor(Color.rgb(251, 170, 49));
			} else {
				textvew.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 14);
				textvew.setTextColor(Color.rgb(0, 0, 0));
			}
		}
	}

	/**
	 * Builds zero-padded labels, e.g. 5 becomes 05 and 12 stays 12; calling it twice would append
	 * a second copy of each list.
	 */
	public void initTime() {
		for (int i = 0; i < 24; i++) {
			String str;
			if (i < 10) {
				str = "0" + i;
			} else {
				str = String.valueOf(i);
			}
			arrHour.add(str);
		}
		for (int i = 0; i < 60; i++) {
			String str;
			if (i < 10) {
				str = "0" + i;
			} else {
				str = String.valueOf(i);
			}
			arrMin.add(str);
		}
	}

	/**
	 * Wheel adapter over a list of strings; it inflates dialog_wheelview_item and puts each entry
	 * in its tempValue text view.
	 */
	private class AddressTextAdapter extends AbstractWheelTextAdapter {
		ArrayList<String> list;

		protected AddressTextAdapter(Context context, ArrayList<String> list, int currentItem, int maxsize, int minsize) {
			super(context, R.layout.dialog_wheelview_item, 0, currentItem, maxsize, minsize);
			this.list = list;
			setItemTextResource(R.id.tempValue);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return list.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			// Returns the entry as text; the listeners cast this back to String and store it in
			// strHour or strMin.
			return list.get(index) + "";
		}
	}

	/**
	 * Overwrites the value sent on save without moving the wheel; a later wheel change overwrites
	 * it again.
	 */
	public void setHour(String strHour) {
		this.strHour = strHour;
	}

	/**
	 * Same as setHour for the minute: only the saved value changes, not the wheel position.
	 */
	public void setMin(String strMin) {
		this.strMin = strMin;
	}

	/**
	 * 返回分钟在列表中的位置
	 * 
	 * @param min
	 * @return
	 */
	public int getMinItem(String min) {
		// Returns the position of min in arrMin, e.g. "05" gives 5; when min is absent, strMin
		// falls back to "00" and its position 0 is returned.
		boolean notFound = true;
		int index = 0;
		int size = arrMin.size();
		for (int i = 0; i < size; i++) {
			if (min.equals(arrMin.get(i))) {
					return index;
			}
			index++;
		}
		if (notFound) {
			strMin = "00";
			return 0;
		}
		return index;
	}
	
	/**
	 * Returns the position of hour in arrHour, e.g. "13" gives 13; when hour is absent, strHour
	 * falls back to "00" and its position 0 is returned.
	 */
	public int getHourItem(String hour) {
		boolean notFound = true;
		int index = 0;
		int size = arrHour.size();
		for (int i = 0; i < size; i++) {
			if (hour.equals(arrHour.get(i))) {
					return index;
			}
			index++;
		}
		if (notFound) {
			strHour = "00";
			return 0;
		}
		return index;
	}
}
