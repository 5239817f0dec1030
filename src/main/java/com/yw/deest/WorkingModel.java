/*
 * Screen for picking one of three work patterns, numbered 1 to 3, for the selected device. On
 * creation GetWorkPattern loads the current pattern into type and checks the matching box. Tapping
 * a row checks only that box and records its number in pattern. Confirm sends WorkPattern only
 * when a row was tapped and the choice differs from type. Replies come back to onWebServiceReceive
 * and are routed by request id.
 */
package com.yw.deest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;

import com.yw.utils.AppData;
import com.yw.utils.WebService;
import com.yw.utils.WebService.WebServiceListener;
import com.yw.views.MToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkingModel extends Activity implements OnClickListener, WebServiceListener {
	private WorkingModel mContext;
	private CheckBox cb_a, cb_b, cb_c;
	/**
	 * pattern holds the row the user tapped and is 0 until then; type holds the pattern loaded
	 * from the server and stays 0 if loading failed.
	 */
	private int pattern = 0, _WorkPattern = 0x000, _GetWorkPattern = 0x001, type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.working_model);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		findViewById(R.id.ll_a).setOnClickListener(this);
		findViewById(R.id.ll_b).setOnClickListener(this);
		findViewById(R.id.ll_c).setOnClickListener(this);
		cb_a = (CheckBox) findViewById(R.id.cb_a);
		cb_b = (CheckBox) findViewById(R.id.cb_b);
		cb_c = (CheckBox) findViewById(R.id.cb_c);
		/**
		 * 获取工作模式
		 */
		GetWorkPattern();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.ll_a:
			// selectModel checks its first argument and unchecks the other two, so the three boxes
			// act as a single choice.
			selectModel(cb_a, cb_b, cb_c);
			pattern = 1;
			break;
		case R.id.ll_b:
			selectModel(cb_b, cb_a, cb_c);
			pattern = 2;
			break;
		case R.id.ll_c:
			selectModel(cb_c, cb_b, cb_a);
			pattern = 3;
			break;
		case R.id.btn_confirm:
			/**
			 * 设置工作模式
			 */
			WorkPattern(pattern);
			break;
		default:
			break;
		}
	}

	private void selectModel(CheckBox cb_a, CheckBox cb_b, CheckBox cb_c) {
		cb_a.setChecked(true);
		cb_b.setChecked(false);
		cb_c.setChecked(false);
	}

	/**
	 * 设置工作模式
	 */
	private void WorkPattern(int pattern) {
		// Example: the server reports 2 and the user taps row b, so pattern is 2, equals type, and
		// the screen closes without a request. With no tap at all, pattern is still 0 and the
		// screen also closes.
		if (pattern == 0) {
			finish();
		} else if (type == pattern) {
			finish();
		} else {
			WebService ws = new WebService(mContext, _WorkPattern, true, "WorkPattern");
			Map<String, Object> property = new HashMap<String, Object>();
			property.put("loginName", AppData.GetInstance().getLoginName());
			property.put("password", AppData.GetInstance().getPwd());
			property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
			// The pattern number, 1 to 3, is sent as an integer along with the credentials and
			// device id from AppData.
			property.put("pattern", pattern);
			ws.addWebServiceListener(mContext);
			ws.SyncGet(property);
		}
	}

	/**
	 * 获取工作模式
	 */
	private void GetWorkPattern() {
		WebService ws = new WebService(mContext, _GetWorkPattern, true, "GetWorkPattern");
		Map<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _WorkPattern) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					MToast.makeText(R.string.change_success).show();
					// On success the screen closes; on failure it stays open so the user can pick
					// again.
					finish();
				} else {
					MToast.makeText(R.string.change_fail).show();
				}
			} else if (id == _GetWorkPattern) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					type = jsonObject.getInt("Pattern");
					// Only the matching box is checked here; values outside 1 to 3 leave all three
					// unchecked. pattern is not updated, so confirm without a tap still just
					// closes.
					switch (type) {
					case 1:
						cb_a.setChecked(true);
						break;
					case 2:
						cb_b.setChecked(true);
						break;
					case 3:
						cb_c.setChecked(true);
						break;
					default:
						break;
					}
				} else {
					MToast.makeText(R.string.get_data_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
