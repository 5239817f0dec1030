/*
 * Sends one new family number for the selected device. The user picks a relation and types a
 * phone, and the finish button posts both to the SOSPhone web method. A successful reply closes
 * the screen with RESULT_OK. The request also carries the login name, password and selected device
 * id stored in AppData, and the reply arrives in onWebServiceReceive on the main thread, matched
 * by the request id.
 */
package com.yw.deest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.yw.utils.AppData;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a family number: the relation buttons get ids 1 to 6, the relation codes that Contacts shows.
 */
public class ContactsInvite extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener {
	private ContactsInvite mContext;
	private RadioGroup rg;
	private EditText et_phone;
	/**
	 * Request id given to WebService and echoed back in onWebServiceReceive; it is the only id
	 * this screen uses.
	 */
	private final int _SOSPhone = 0;
	/**
	 * Label resources in button order; index i becomes radio id i + 1.
	 */
	private int[] relationID = {R.string.father, R.string.mother,
			R.string.grandfather, R.string.grandmother, R.string.uncle,
			R.string.aunt};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_invite);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
		et_phone = (EditText) findViewById(R.id.et_phone);
		rg = (RadioGroup) findViewById(R.id.rg);
		for (int i = 0; i < relationID.length; i++) {
			RadioButton rbtn = new RadioButton(mContext);
			rbtn.setId(i + 1);
			rbtn.setText(relationID[i]);
			rg.addView(rbtn);
		}
		// Preselects the first relation, id 1, so a request has a relation even if the user never
		// touches the group.
		rg.check(1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_finish:
			SOSPhone();
			break;
		}
	}

	private void SOSPhone() {
		String phone = et_phone.getText().toString().trim();
		// A blank or whitespace-only number is dropped silently: no request and no message.
		if (TextUtils.isEmpty(phone)) {
			return;
		}
		WebService mWebService = new WebService(mContext, _SOSPhone, true, "SOSPhone");
		HashMap<String, Object> mHashMap = new HashMap<String, Object>();
		mHashMap.put("loginName", AppData.GetInstance().getLoginName());
		mHashMap.put("password", AppData.GetInstance().getPwd());
		mHashMap.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		// The checked relation id and the number are joined by a comma, e.g. the second button and
		// 12345 give "2,12345".
		mHashMap.put("SOS", rg.getCheckedRadioButtonId() + "," + phone);
		mHashMap.put("editType", 0);
		mWebService.addWebServiceListener(mContext);
		mWebService.SyncGet(mHashMap);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _SOSPhone) {
				// Only Code 1 counts as success; any other code shows change_fail and keeps the
				// screen open for another try.
				if (jsonObject.getInt("Code") == 1) {
					setResult(RESULT_OK);
					finish();
				} else {
					MToast.makeText(R.string.change_fail).show();
				}
			}
		} catch (JSONException e) {
			// A reply that is not JSON or lacks Code is only logged, and the user sees nothing.
			e.printStackTrace();
		}
	}
}
