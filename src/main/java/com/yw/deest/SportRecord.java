/*
 * Screen showing step count, calories and distance for the selected device, with a switch for step
 * counting. GetSteps runs on creation and again from the right-hand button. It sends the current
 * date after conversion by DateConversion, and the reply fills the text views, the two CircleBar
 * gauges and the switch. Tapping the switch sends OpenOrCloseSport with its new state and reverts
 * the switch if the server does not confirm. Replies share onWebServiceReceive and are routed by
 * request id.
 */
package com.yw.deest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.yw.utils.AppData;
import com.yw.utils.DateConversion;
import com.yw.utils.WebService;
import com.yw.utils.WebService.WebServiceListener;
import com.yw.views.CircleBar;
import com.yw.views.MToast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SportRecord extends BaseActivity implements OnClickListener, WebServiceListener {
	private SportRecord mContext;
	private TextView tv_walk, tv_pace, tv_cal, tv_total_pace, tv_total_cal;
	private CircleBar cbar_a, cbar_b;
	private CheckBox cb;
	/**
	 * Request ids used to tell the two replies apart in onWebServiceReceive.
	 */
	private int _GetSteps = 0x000, _OpenOrCloseSport = 0x001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sport_record);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		tv_walk = (TextView) findViewById(R.id.tv_walk);
		tv_pace = (TextView) findViewById(R.id.tv_pace);
		tv_total_pace = (TextView) findViewById(R.id.tv_total_pace);
		tv_cal = (TextView) findViewById(R.id.tv_cal);
		tv_total_cal = (TextView) findViewById(R.id.tv_total_cal);
		cbar_a = (CircleBar) findViewById(R.id.cbar_a);
		cbar_b = (CircleBar) findViewById(R.id.cbar_b);
		cb = (CheckBox) findViewById(R.id.cb);
		cb.setOnClickListener(this);
		/**
		 * 获取历史运动量
		 */
		GetSteps();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			GetSteps();
			break;
		case R.id.cb:
			// The checkbox has already toggled by the time onClick runs, so isChecked is the state
			// the user just chose.
			OpenOrCloseSport(cb.isChecked());
			break;
		default:
			break;
		}
	}

	/**
	 * 获取历史运动量
	 */
	private void GetSteps() {
		WebService ws = new WebService(mContext, _GetSteps, true, "GetSteps");
		Map<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		// getTime gives local time as yyyy/MM/dd HH:mm:ss; after conversion, only the text before
		// the first space is sent.
		property.put("searchTime", DateConversion.converToUTCTime(getTime()).split(" ")[0]);
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	/**
	 * 设置计步开关
	 */
	private void OpenOrCloseSport(boolean isOn) {
		WebService ws = new WebService(mContext, _OpenOrCloseSport, true, "OpenOrCloseSport");
		Map<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		// The state is sent as the string "1" or "0", not as a number.
		property.put("OnOrOff", isOn ? "1" : "0");
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	private String getTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return sdf.format(new Date());
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _GetSteps) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					// Distance is shown only when the field is non-empty. It is divided by 1000
					// and formatted with at most two decimals, so 1534 shows as 1.53 and 2000 as
					// 2.
					if (!TextUtils.isEmpty(jsonObject.getString("TotalDistance"))) {
						DecimalFormat df = new DecimalFormat("#.##");
						df.format(jsonObject.getDouble("TotalDistance") / 1000);
						tv_walk.setText(df.format(jsonObject.getDouble("TotalDistance") / 1000));
					}
					tv_pace.setText(jsonObject.getString("Step"));
					tv_total_pace.setText(jsonObject.getString("TotalStep"));
					tv_cal.setText(jsonObject.getString("Ka"));
					tv_total_cal.setText(jsonObject.getString("TotalKa"));
					// Each gauge's maximum is set above its current value: 3200 steps gives a
					// maximum of 4200, and 250 Ka gives 350.
					cbar_a.setMaxstepnumber(jsonObject.getInt("Step") + 1000);
					cbar_a.update(jsonObject.getInt("Step"), 1500);
					cbar_b.setMaxstepnumber(jsonObject.getInt("Ka") + 100);
					cbar_b.update(jsonObject.getInt("Ka"), 1500);
					// The switch follows the server's jbqkg field and is checked only when it
					// equals "1".
					cb.setChecked(jsonObject.getString("jbqkg").equals("1") ? true : false);
				} else {
					MToast.makeText(R.string.get_data_fail).show();
				}
			} else if (id == _OpenOrCloseSport) {
				int code = jsonObject.getInt("Code");
				if (code != 1) {
					// Undoes the toggle the user made, because the server did not accept it; on
					// Code 1 the switch is left as it is.
					cb.setChecked(!cb.isChecked());
					MToast.makeText(R.string.change_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
