/*
 * Changes the account password on the server. The three fields are trimmed and checked locally:
 * none may be empty, and the two new entries must be equal. Only then is ChangePassword sent with
 * the old and new passwords. On Code 1 the new password replaces the one in AppData and the screen
 * closes; any other code shows the wrong-old-password message.
 */
package com.yw.deest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.yw.utils.AppData;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwd extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener {
	private ChangePwd mContext;
	private EditText et_old_pwd, et_new_pwd, et_new_pwd_b;
	/**
	 * Kept between request and reply so that the value saved on success is the one actually sent.
	 */
	private String newPwd;
	private final int _ChangePassword = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_pwd);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_new_pwd_b = (EditText) findViewById(R.id.et_new_pwd_b);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_finish:
			ChangePassword();
			break;
		}
	}

	private void ChangePassword() {
		String oldPwd = et_old_pwd.getText().toString().trim();
		String pwd = et_new_pwd.getText().toString().trim();
		String pwds = et_new_pwd_b.getText().toString().trim();
		if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(pwds)) {
			MToast.makeText(R.string.pwd_not_null, R.drawable.wrong_icon).show();
			return;
		}
		if (!pwd.equals(pwds)) {
			MToast.makeText(R.string.pwd_input_fail, R.drawable.wrong_icon).show();
			return;
		}
		newPwd = pwd;
		WebService ws = new WebService(mContext, _ChangePassword, true, "ChangePassword");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		// The old password comes from the field, not from AppData.
		property.put("password", oldPwd);
		property.put("newPassword", newPwd);
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _ChangePassword) {
				if (jsonObject.getInt("Code") == 1) {
					// Later requests read the password from AppData, so it is replaced here.
					AppData.GetInstance().setPwd(newPwd);
					MToast.makeText(R.string.change_success).show();
					finish();
				} else {
					MToast.makeText(R.string.screens_old_pwd_wrong).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
