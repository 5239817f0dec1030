/*
 * Registration screen: it collects a login name and a password typed twice, checks them on the
 * device, and submits them through WebService's "Register" call. Each of the three fields has a
 * clear icon that shows while the field holds non-blank text. Two checkboxes switch the password
 * fields between masked and visible input. Register() builds the request with this activity as
 * listener, and onWebServiceReceive handles the reply tagged with _Register. On Code 1 it saves
 * the login id, name and password into AppData, opens AddDevice flagged as coming from
 * registration, and closes this screen.
 */
package com.yw.deest;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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

public class Regist extends BaseActivity implements OnClickListener, WebServiceListener {
	private Regist mContext;
	private EditText et_login_name, et_password_a, et_password_b;
	private ImageView iv1, iv2, iv3;
	private CheckBox cb_show_pass_a, cb_show_pass_b;
	/**
	 * Request id passed to WebService and checked in onWebServiceReceive to recognise the reply to
	 * the registration call.
	 */
	private final int _Register = 0x000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.regist);
		mContext = this;
		findViewById(R.id.btn_reg).setOnClickListener(this);
		findViewById(R.id.btn_left).setOnClickListener(this);
		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);
		iv1.setOnClickListener(this);
		iv2.setOnClickListener(this);
		iv3.setOnClickListener(this);
		et_login_name = (EditText) findViewById(R.id.et_login_name);
		et_password_a = (EditText) findViewById(R.id.et_password_a);
		et_password_b = (EditText) findViewById(R.id.et_password_b);
		// 添加文本改变监听器
		et_login_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit shows the clear icon; afterTextChanged runs after this and hides the
				// icon again if the field ends up blank.
				iv1.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed first, so a field holding only spaces also hides the icon.
				if (TextUtils.isEmpty(et_login_name.getText().toString().trim())) {
					iv1.setVisibility(View.INVISIBLE);
				}
			}
		});
		// 添加文本改变监听器
		et_password_a.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				iv2.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(et_password_a.getText().toString().trim())) {
					iv2.setVisibility(View.INVISIBLE);
				}
			}
		});

		// 添加文本改变监听器
		et_password_b.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				iv3.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(et_password_b.getText().toString().trim())) {
					iv3.setVisibility(View.INVISIBLE);
				}
			}
		});
		cb_show_pass_a = (CheckBox) findViewById(R.id.cb_show_pass_a);
		cb_show_pass_a.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Switches to visible text, then puts the cursor after the last character so
					// typing continues at the end.
					et_password_a.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable etable_Password = et_password_a.getText();
					Selection.setSelection(etable_Password, etable_Password.length());
				} else {
					// Returns to masked input and again moves the cursor to the end of the text.
					et_password_a.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					Editable etable_Password = et_password_a.getText();
					Selection.setSelection(etable_Password, etable_Password.length());
				}
			}
		});
		cb_show_pass_b = (CheckBox) findViewById(R.id.cb_show_pass_b);
		// Same toggle as above, for the confirmation field and its own checkbox.
		cb_show_pass_b.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					et_password_b.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable etable_Password = et_password_b.getText();
					Selection.setSelection(etable_Password, etable_Password.length());
				} else {
					et_password_b.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					Editable etable_Password = et_password_b.getText();
					Selection.setSelection(etable_Password, etable_Password.length());
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.iv1:
			// Clearing the Editable fires the field's watcher, which then hides this icon because
			// the text is now empty.
			et_login_name.getText().clear();
			break;
		case R.id.iv2:
			et_password_a.getText().clear();
			break;
		case R.id.iv3:
			et_password_b.getText().clear();
			break;
		case R.id.btn_reg:
			Register();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in order and stop at the first failure with one toast: empty name, empty
	 * password, empty confirmation, then mismatch. Values are trimmed first, so "abc " and "abc"
	 * count as equal and "abc" is what gets sent.
	 */
	private void Register() {
		final String login_name = et_login_name.getText().toString().trim();
		final String pwd = et_password_a.getText().toString().trim();
		final String pwds = et_password_b.getText().toString().trim();
		if (TextUtils.isEmpty(login_name)) {
			MToast.makeText(R.string.phoneNum_null, R.drawable.wrong_icon).show();
		} else if (TextUtils.isEmpty(pwd)) {
			MToast.makeText(R.string.pwd_not_null, R.drawable.wrong_icon).show();
		} else if (TextUtils.isEmpty(pwds)) {
			MToast.makeText(R.string.pwd_not_null, R.drawable.wrong_icon).show();
		} else if (!pwd.equals(pwds)) {
			MToast.makeText(R.string.pwd_input_fail, R.drawable.wrong_icon).show();
		} else {
			// Reached only when every check passes. The reply comes back through
			// onWebServiceReceive because this activity is added as listener before the request is
			// sent.
			final WebService ws = new WebService(mContext, _Register, true, "Register");
			Map<String, Object> property = new HashMap<String, Object>();
			property.put("loginName", login_name);
			property.put("password", pwd);
			property.put("type", 1);
			ws.addWebServiceListener(mContext);
			ws.SyncGet(property);
		}
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _Register) {
				// A missing Code key or a result that is not JSON throws JSONException, which is
				// only printed, so the user sees no toast in that case.
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					MToast.makeText(R.string.reg_suc_bound, R.drawable.reg_ok_icon).show();
					// Name and password are read again from the fields when the reply arrives, not
					// taken from the values that were sent; they are trimmed the same way.
					AppData.GetInstance().setLoginId(jsonObject.getString("LoginId"));
					AppData.GetInstance().setLoginName(et_login_name.getText().toString().trim());
					AppData.GetInstance().setPwd(et_password_a.getText().toString().trim());
					Intent intent = new Intent(mContext, AddDevice.class);
					intent.putExtra("isRegist", true);
					startActivity(intent);
					// Finishing removes the registration screen, so going back from AddDevice does
					// not return here.
					finish();
				} else {
					// Any Code other than 1 counts as failure, and the form keeps what the user
					// typed.
					MToast.makeText(R.string.reg_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
