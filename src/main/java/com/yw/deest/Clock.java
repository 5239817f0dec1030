/*
 * Shows three alarm clocks for the selected device and lets the user switch each on or off or open
 * an editor for it. On create it asks the web service for the clock settings; a successful reply
 * (id 0) builds three ClockModel objects, fills the rows through initView and stores them as a
 * list in the Application singleton, which the row taps require before opening ClockEdit. Ticking
 * any checkbox sends all three clocks back (id 1) as dash-joined strings, and a failed reply
 * redraws the rows from the models. Returning from the editor with RESULT_OK reloads the settings
 * from the server.
 */
package com.yw.deest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.yw.model.ClockModel;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Clock extends BaseActivity implements View.OnClickListener,
		WebService.WebServiceListener {
	/**
	 * This activity, used as the context for intents and web service calls and registered as the
	 * listener for their replies.
	 */
	private Clock mContext;
	private TextView tv_time_a, tv_time_b, tv_time_c, tv_PS_a, tv_PS_b,
			tv_PS_c;
	private CheckBox cb_a, cb_b, cb_c;
	/**
	 * The three clock models stay null until the first successful GetAlarmClockSet reply;
	 * AlarmClock checks for that, while initView assumes they are set.
	 */
	private ClockModel clock_a;
	private ClockModel clock_b;
	private ClockModel clock_c;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clock);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.rl_clock_a).setOnClickListener(this);
		findViewById(R.id.rl_clock_b).setOnClickListener(this);
		findViewById(R.id.rl_clock_c).setOnClickListener(this);
		tv_time_a = (TextView) findViewById(R.id.tv_time_a);
		tv_time_b = (TextView) findViewById(R.id.tv_time_b);
		tv_time_c = (TextView) findViewById(R.id.tv_time_c);
		tv_PS_a = (TextView) findViewById(R.id.tv_PS_a);
		tv_PS_b = (TextView) findViewById(R.id.tv_PS_b);
		tv_PS_c = (TextView) findViewById(R.id.tv_PS_c);
		cb_a = (CheckBox) findViewById(R.id.cb_a);
		cb_b = (CheckBox) findViewById(R.id.cb_b);
		cb_c = (CheckBox) findViewById(R.id.cb_c);
		cb_a.setOnClickListener(this);
		cb_b.setOnClickListener(this);
		cb_c.setOnClickListener(this);
		GetAlarmClockSet();
	}

	/**
	 * Redraws each of the three rows from its model: the time text, the checkbox from the switch
	 * value, and a label chosen by type, where "1" is single, "2" is every day and "3" lists
	 * weekdays. For type "3" each of the first seven date characters marks one day, Sunday at
	 * position 0 through Saturday at position 6, and the names are joined with no separator; date
	 * "0111110" gives the Mon through Fri names. Any other type leaves the label as it was, and a
	 * type "3" date shorter than seven characters throws.
	 */
	private void initView() {
		tv_time_a.setText(clock_a.getClockTime());
		// Only the exact string "1" ticks the box; any other value leaves it unticked.
		cb_a.setChecked(clock_a.getClockSwitch().equals("1") ? true : false);
		if (clock_a.getClockType().equals("1")) {
			tv_PS_a.setText(R.string.single);
		} else if (clock_a.getClockType().equals("2")) {
			tv_PS_a.setText(R.string.every_day);
		} else if (clock_a.getClockType().equals("3")) {
			String strType = "";
			strType += (clock_a.getClockDate().charAt(0)=='1')?getResources().getString(R.string.Sun):"";
			strType += (clock_a.getClockDate().charAt(1)=='1')?getResources().getString(R.string.Mon):"";
			strType += (clock_a.getClockDate().charAt(2)=='1')?getResources().getString(R.string.Tue):"";
			strType += (clock_a.getClockDate().charAt(3)=='1')?getResources().getString(R.string.Wed):"";
			strType += (clock_a.getClockDate().charAt(4)=='1')?getResources().getString(R.string.Thr):"";
			strType += (clock_a.getClockDate().charAt(5)=='1')?getResources().getString(R.string.Fri):"";
			strType += (clock_a.getClockDate().charAt(6)=='1')?getResources().getString(R.string.Sat):"";
			tv_PS_a.setText(strType);
		}
		tv_time_b.setText(clock_b.getClockTime());
		cb_b.setChecked(clock_b.getClockSwitch().equals("1") ? true : false);
		if (clock_b.getClockType().equals("1")) {
			tv_PS_b.setText(R.string.single);
		} else if (clock_b.getClockType().equals("2")) {
			tv_PS_b.setText(R.string.every_day);
		} else if (clock_b.getClockType().equals("3")) {
			String strType = "";
			strType += (clock_b.getClockDate().charAt(0)=='1')?getResources().getString(R.string.Sun):"";
			strType += (clock_b.getClockDate().charAt(1)=='1')?getResources().getString(R.string.Mon):"";
			strType += (clock_b.getClockDate().charAt(2)=='1')?getResources().getString(R.string.Tue):"";
			strType += (clock_b.getClockDate().charAt(3)=='1')?getResources().getString(R.string.Wed):"";
			strType += (clock_b.getClockDate().charAt(4)=='1')?getResources().getString(R.string.Thr):"";
			strType += (clock_b.getClockDate().charAt(5)=='1')?getResources().getString(R.string.Fri):"";
			strType += (clock_b.getClockDate().charAt(6)=='1')?getResources().getString(R.string.Sat):"";
			tv_PS_b.setText(strType);
		}
		tv_time_c.setText(clock_c.getClockTime());
		cb_c.setChecked(clock_c.getClockSwitch().equals("1") ? true : false);
		if (clock_c.getClockType().equals("1")) {
			tv_PS_c.setText(R.string.single);
		} else if (clock_c.getClockType().equals("2")) {
			tv_PS_c.setText(R.string.every_day);
		} else if (clock_c.getClockType().equals("3")) {
			String strType = "";
			strType += (clock_c.getClockDate().charAt(0)=='1')?getResources().getString(R.string.Sun):"";
			strType += (clock_c.getClockDate().charAt(1)=='1')?getResources().getString(R.string.Mon):"";
			strType += (clock_c.getClockDate().charAt(2)=='1')?getResources().getString(R.string.Tue):"";
			strType += (clock_c.getClockDate().charAt(3)=='1')?getResources().getString(R.string.Wed):"";
			strType += (clock_c.getClockDate().charAt(4)=='1')?getResources().getString(R.string.Thr):"";
			strType += (clock_c.getClockDate().charAt(5)=='1')?getResources().getString(R.string.Fri):"";
			strType += (clock_c.getClockDate().charAt(6)=='1')?getResources().getString(R.string.Sat):"";
			tv_PS_c.setText(strType);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		// The editor opens only once a clock list has been stored by a successful load. The
		// "Clock" extra is the clock's position in that list (0, 1 or 2), and the reply comes back
		// to onActivityResult under EDIT.
		case R.id.rl_clock_a: {
			if (Application.getInstance().getClockList() != null) {
				Intent intent_a = new Intent(mContext, ClockEdit.class);
				intent_a.putExtra("Clock", 0);
				startActivityForResult(intent_a, EDIT);
			}
		}
			break;
		// By the time this listener runs, the CheckBox has already toggled itself, so AlarmClock
		// reads the new state.
		case R.id.cb_a:
			AlarmClock();
			break;
		case R.id.rl_clock_b: {
			if (Application.getInstance().getClockList() != null) {
				Intent intent_b = new Intent(mContext, ClockEdit.class);
				intent_b.putExtra("Clock", 1);
				startActivityForResult(intent_b, EDIT);
			}
		}
			break;
		case R.id.cb_b:
			AlarmClock();
			break;
		case R.id.rl_clock_c: {
			if (Application.getInstance().getClockList() != null) {
				Intent intent_c = new Intent(mContext, ClockEdit.class);
				intent_c.putExtra("Clock", 2);
				startActivityForResult(intent_c, EDIT);
			}
		}
			break;

		case R.id.cb_c:
			AlarmClock();
			break;
		default:
			break;
		}
	}

	/**
	 * Request ids that onWebServiceReceive uses to tell the two replies apart: 0 for loading the
	 * settings, 1 for saving them.
	 */
	private int _GetAlarmClockSet = 0;

	/**
	 * Sends the stored login name, password and selected device id; the reply arrives in
	 * onWebServiceReceive with id 0.
	 */
	private void GetAlarmClockSet() {
		WebService ws = new WebService(mContext, _GetAlarmClockSet, true,
				"GetAlarmClockSet");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	private int _AlarmClock = 1;

	/**
	 * Sends nothing until all three models are loaded, so a tap before then only changes the
	 * checkbox on screen. Each clock is sent as time, switch and type joined by dashes, plus the
	 * date only for type "3". The switch comes from the checkbox, not the model: a ticked type "2"
	 * clock gives "<time>-1-2", and a ticked type "3" clock with date "1000001" gives
	 * "<time>-1-3-1000001".
	 */
	private void AlarmClock() {
		if (clock_a != null && clock_b != null && clock_c != null) {
			WebService ws = new WebService(mContext, _AlarmClock, false,
					"AlarmClock");
			HashMap<String, Object> property = new HashMap<String, Object>();
			property.put("loginName", AppData.GetInstance().getLoginName());
			property.put("password", AppData.GetInstance().getPwd());
			property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
			String clock1 = "";
			if (clock_a.getClockType().equals("3")) {
				clock1 = clock_a.getClockTime() + "-"
						+ (cb_a.isChecked() ? "1" : "0") + "-"
						+ clock_a.getClockType() + "-"
						+ clock_a.getClockDate();
			} else {
				clock1 = clock_a.getClockTime() + "-"
						+ (cb_a.isChecked() ? "1" : "0") + "-"
						+ clock_a.getClockType();
			}
			String clock2 = "";
			if (clock_b.getClockType().equals("3")) {
				clock2 = clock_b.getClockTime() + "-"
						+ (cb_b.isChecked() ? "1" : "0") + "-"
						+ clock_b.getClockType() + "-"
						+ clock_b.getClockDate();
			} else {
				clock2 = clock_b.getClockTime() + "-"
						+ (cb_b.isChecked() ? "1" : "0") + "-"
						+ clock_b.getClockType();
			}
			String clock3 = "";
			if (clock_c.getClockType().equals("3")) {
				clock3 = clock_c.getClockTime() + "-"
						+ (cb_c.isChecked() ? "1" : "0") + "-"
						+ clock_c.getClockType() + "-"
						+ clock_c.getClockDate();
			} else {
				clock3 = clock_c.getClockTime() + "-"
						+ (cb_c.isChecked() ? "1" : "0") + "-"
						+ clock_c.getClockType();
			}
			//闹钟1(时间-开关-类型[-日期])
			property.put("clock1", clock1);
			//闹钟2(时间-开关-类型[-日期])
			property.put("clock2", clock2);
			//闹钟3(时间-开关-类型[-日期])
			property.put("clock3", clock3);
			ws.addWebServiceListener(mContext);
			ws.SyncGet(property);
		}
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			// A reply that is not valid JSON or lacks a key throws JSONException, which is only
			// printed: no toast is shown, initView does not run, and clocks read before the
			// missing key may already be replaced.
			JSONObject jsonObject = new JSONObject(result);
			if (id == _GetAlarmClockSet) {
				// 请求返回码(1:成功)
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					// Each clock is rebuilt from the reply. The date is read only for type "3",
					// the only type for which initView and AlarmClock use it.
					clock_a = new ClockModel();
					clock_a.setClockTime(jsonObject.getString("Clock1Time"));
					clock_a
							.setClockSwitch(jsonObject.getString("Clock1Switch"));
					clock_a.setClockType(jsonObject.getString("Clock1Type"));
					if (jsonObject.getString("Clock1Type").equals("3")) {
						clock_a.setClockDate(jsonObject.getString("Clock1Date"));
					}

					clock_b = new ClockModel();
					clock_b.setClockTime(jsonObject.getString("Clock2Time"));
					clock_b
							.setClockSwitch(jsonObject.getString("Clock2Switch"));
					clock_b.setClockType(jsonObject.getString("Clock2Type"));
					if (jsonObject.getString("Clock2Type").equals("3")) {
						clock_b.setClockDate(jsonObject.getString("Clock2Date"));
					}

					clock_c = new ClockModel();
					clock_c.setClockTime(jsonObject.getString("Clock3Time"));
					clock_c
							.setClockSwitch(jsonObject.getString("Clock3Switch"));
					clock_c.setClockType(jsonObject.getString("Clock3Type"));
					if (jsonObject.getString("Clock3Type").equals("3")) {
						clock_c.setClockDate(jsonObject.getString("Clock3Date"));
					}
					// The list order a, b, c matches the indices 0, 1 and 2 that the row taps pass
					// to ClockEdit.
					initView();
					List<ClockModel> mClockList = new ArrayList<ClockModel>();
					mClockList.add(clock_a);
					mClockList.add(clock_b);
					mClockList.add(clock_c);
					Application.getInstance().setClockList(mClockList);
				} else {
					MToast.makeText(R.string.get_data_fail).show();
				}
			} else if (id == _AlarmClock) {
				// 请求返回码(1:成功)
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					// The model switches change only after the server answers Code 1. On any other
					// code they keep the last loaded values, the switches show them again and a toast
					// is shown.
					clock_a.setClockSwitch(cb_a.isChecked() ? "1" : "0");
					clock_b.setClockSwitch(cb_b.isChecked() ? "1" : "0");
					clock_c.setClockSwitch(cb_c.isChecked() ? "1" : "0");
				} else {
					// Redrawing from the unchanged models sets the checkboxes back to their last
					// loaded values, undoing the user's toggle on screen.
					initView();
					MToast.makeText(R.string.change_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Request code for ClockEdit, matched again in onActivityResult.
	 */
	private final int EDIT = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case EDIT:
			// Only RESULT_OK reloads from the server; any other result keeps the rows as they are.
			if (resultCode == Activity.RESULT_OK) {
				GetAlarmClockSet();
			}
			break;
		default:
			break;
		}
	}
}
