/*
 * Binds a device to the logged-in account by serial number, then refreshes the stored device list.
 * A finish tap sends AddDevice with the saved login name and password. Both web requests share one
 * listener and are told apart by request id. On success the returned device id becomes the
 * selection and GetDeviceList follows. The screen closes only once that list is stored, opening
 * BabyEdit first when launched in registration mode.
 */
package com.yw.deest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDevice extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener {
	private AddDevice mContext;
	private EditText et_serial;
	private boolean isRegist;
	/**
	 * Request ids given to WebService and passed back in onWebServiceReceive to tell the two
	 * replies apart.
	 */
	private final int _AddDevice = 0;
	private final int _GetDeviceList = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_device);
		isRegist = getIntent().getBooleanExtra("isRegist", false);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
		et_serial = (EditText) findViewById(R.id.et_serial);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_finish:
			AddDevice();
			break;
		}
	}

	private void AddDevice() {
		String serialNumber = et_serial.getText().toString().trim();
		// An empty serial is ignored without any message.
		if (TextUtils.isEmpty(serialNumber)) {
			return;
		}
		WebService ws = new WebService(mContext, _AddDevice, true, "AddDevice");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("serialNumber", serialNumber);
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	private void GetDeviceList() {
		WebService ws = new WebService(mContext, _GetDeviceList, true, "GetDeviceList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _AddDevice) {
				if (jsonObject.getInt("Code") == 1) {
					MToast.makeText(R.string.add_success).show();
					// The new device is selected before the list request is sent.
					AppData.GetInstance().setSelectDeviceId(jsonObject.getInt("DeviceId"));
					GetDeviceList();
				} else {
					MToast.makeText(R.string.add_fail).show();
				}
			} else if (id == _GetDeviceList) {
				if (jsonObject.getInt("Code") == 1) {
					AppData.GetInstance().setDeviceList(result);
					// The cached device map, model and location in Application are cleared because
					// they were built from the list held before this add.
					Application.getInstance().setDeviceMap(null);
					Application.getInstance().setDeviceModel(null);
					Application.getInstance().setLocationModel(null);
					// isRegist comes from the launching intent, and the same extra is passed on to
					// BabyEdit.
					if (isRegist) {
						Intent intent = new Intent(mContext, BabyEdit.class);
						intent.putExtra("isRegist", true);
						startActivity(intent);
					}
					finish();
				} else {
					MToast.makeText(R.string.get_data_fail).show();
				}
			}
		} catch (JSONException e) {
			// Malformed JSON is only printed; the screen stays open.
			e.printStackTrace();
		}
	}
}
