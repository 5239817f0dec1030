/*
 * Screen for the SMS alert settings of the device selected in AppData: a phone number and three
 * on/off options. On creation it asks the server for the current settings with
 * GetSMSNotificationSet. The reply fills the field and checkboxes and is also kept in SMSPhone and
 * the SMSIs* fields. Confirming compares the form with those kept values. It closes the screen
 * when nothing changed, or else sends SMSNotificationSet with the new values. Both replies arrive
 * in onWebServiceReceive and are told apart by their request id.
 */
package com.yw.deest;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.yw.utils.AppData;
import com.yw.utils.WebService;
import com.yw.utils.WebService.WebServiceListener;
import com.yw.views.MToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSNoti extends BaseActivity implements OnClickListener, WebServiceListener {
	private SMSNoti mContext;
	private EditText et;
	private CheckBox cb_a, cb_b, cb_c;
	/**
	 * Request ids that route each reply in onWebServiceReceive.
	 */
	private int _SMSNotificationSet = 0x000, _GetSMSNotificationSet = 0x001;
	private ImageView iv1;
	private String SMSPhone;
	/**
	 * Last values loaded from the server, as 1 or 0. If loading did not succeed, they stay 0 and
	 * SMSPhone stays null.
	 */
	private int SMSIsRemove, SMSIsFence, SMSIsLowbat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sms_noti);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
		findViewById(R.id.ll_a).setOnClickListener(this);
		findViewById(R.id.ll_b).setOnClickListener(this);
		findViewById(R.id.ll_c).setOnClickListener(this);
		iv1 = (ImageView) findViewById(R.id.iv1);
		iv1.setOnClickListener(this);
		et = (EditText) findViewById(R.id.et);
		// 添加文本改变监听器
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				iv1.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(et.getText().toString().trim())) {
					iv1.setVisibility(View.INVISIBLE);
				}
			}
		});
		cb_a = (CheckBox) findViewById(R.id.cb_a);
		cb_b = (CheckBox) findViewById(R.id.cb_b);
		cb_c = (CheckBox) findViewById(R.id.cb_c);
		/**
		 * 获取短信通知设定
		 */
		GetSMSNotificationSet();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.iv1:
			et.getText().clear();
			break;
		case R.id.ll_a:
			// Tapping anywhere on a row flips that row's checkbox.
			if (cb_a.isChecked()) {
				cb_a.setChecked(false);
			} else {
				cb_a.setChecked(true);
			}
			break;
		case R.id.ll_b:
			if (cb_b.isChecked()) {
				cb_b.setChecked(false);
			} else {
				cb_b.setChecked(true);
			}
			break;
		case R.id.ll_c:
			if (cb_c.isChecked()) {
				cb_c.setChecked(false);
			} else {
				cb_c.setChecked(true);
			}
			break;
		case R.id.btn_confirm:
			SMSNotificationSet();
			break;
		default:
			break;
		}
	}

	/**
	 * 短信通知设定
	 */
	private void SMSNotificationSet() {
		String phoneNum = et.getText().toString().trim();
		if (TextUtils.isEmpty(phoneNum)) {
			MToast.makeText(R.string.phoneNum_null, R.drawable.wrong_icon).show();
		} else if (phoneNum.equals(SMSPhone) && (cb_a.isChecked() ? 1 : 0) == SMSIsLowbat
				&& (cb_b.isChecked() ? 1 : 0) == SMSIsFence && (cb_c.isChecked() ? 1 : 0) == SMSIsRemove) {
			// Reached only when the number equals the loaded SMSPhone and each checkbox matches
			// its loaded flag (cb_a with SMSIsLowbat, cb_b with SMSIsFence, cb_c with
			// SMSIsRemove), so nothing is sent. If loading failed, SMSPhone is null, equals
			// returns false, and the request is sent.
			finish();
		} else {
			WebService ws = new WebService(mContext, _SMSNotificationSet, true, "SMSNotificationSet");
			Map<String, Object> property = new HashMap<String, Object>();
			// Credentials and device id are read from AppData on each call, not from this screen.
			property.put("loginName", AppData.GetInstance().getLoginName());
			property.put("password", AppData.GetInstance().getPwd());
			property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
			property.put("phoneNum", phoneNum);
			// Checkbox states are sent as 1 or 0: cb_a as lowBattery, cb_b as geofence, cb_c as
			// drop, the same pairing used when loading.
			property.put("lowBattery", cb_a.isChecked() ? 1 : 0);
			property.put("geofence", cb_b.isChecked() ? 1 : 0);
			property.put("drop", cb_c.isChecked() ? 1 : 0);
			ws.addWebServiceListener(mContext);
			ws.SyncGet(property);
		}
	}

	/**
	 * 获取短信通知设定
	 */
	private void GetSMSNotificationSet() {
		WebService ws = new WebService(mContext, _GetSMSNotificationSet, true, "GetSMSNotificationSet");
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
			if (id == _SMSNotificationSet) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					MToast.makeText(R.string.change_success).show();
					// On success the screen closes; on failure it stays open so the user can try
					// again.
					finish();
				} else {
					MToast.makeText(R.string.change_fail).show();
				}
			} else if (id == _GetSMSNotificationSet) {
				int code = jsonObject.getInt("Code");
				if (code == 1) {
					// The kept values are replaced only on Code 1; any other code leaves the form
					// unchanged and shows nothing.
					SMSPhone = jsonObject.getString("SMSPhone");
					SMSIsFence = jsonObject.getInt("SMSIsFence");
					SMSIsLowbat = jsonObject.getInt("SMSIsLowbat");
					SMSIsRemove = jsonObject.getInt("SMSIsRemove");
					et.setText(SMSPhone);
					// Only a stored 1 counts as enabled; any other value shows the box unchecked.
					cb_a.setChecked(SMSIsLowbat == 1 ? true : false);
					cb_b.setChecked(SMSIsFence == 1 ? true : false);
					cb_c.setChecked(SMSIsRemove == 1 ? true : false);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
