/*
 * Asks the server to run its forgotten-password step for a login name. The send button posts the
 * trimmed name to the ForgotPassword web method. The reply's Code then picks either a success
 * message that closes the screen or a failure message that leaves it open. Only the typed name is
 * sent; nothing is taken from AppData.
 */
package com.yw.deest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwd extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener {
	private ForgetPwd mContext;
	private EditText et_login_name;
	private final int _ForgotPassword = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forget_pwd);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		et_login_name = (EditText) findViewById(R.id.et_login_name);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_send:
			ForgotPassword();
			break;
		}
	}

	private void ForgotPassword() {
		String login_name = et_login_name.getText().toString().trim();
		// Blank input shows phoneNum_null with the wrong icon and sends nothing.
		if (TextUtils.isEmpty(login_name)) {
			MToast.makeText(R.string.phoneNum_null, R.drawable.wrong_icon).show();
			return;
		}
		WebService ws = new WebService(mContext, _ForgotPassword, true, "ForgotPassword");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", login_name);
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _ForgotPassword) {
				// Only Code 1 counts as success; anything else keeps the screen open.
				if (jsonObject.getInt("Code") == 1) {
					MToast.makeText(R.string.screens_forget_success).show();
					finish();
				} else {
					MToast.makeText(R.string.screens_forget_fail).show();
				}
			}
		} catch (JSONException e) {
			// A reply that is not JSON is only logged.
			e.printStackTrace();
		}
	}
}
