/*
 * Adds one entry to the other contact list. The user types a phone and a relation, and PHBContent
 * sends them as phone,relation with editType 0. A Code 1 reply sets RESULT_OK and closes the
 * screen, which makes Contacts reload its lists.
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

public class ContactsOtherAdd extends BaseActivity implements View.OnClickListener,
WebService.WebServiceListener {

	private EditText et_phone, et_relation;

	/**
	 * Id of the PHBContent call, matched in onWebServiceReceive.
	 */
	private final int _PHBContent = 0;

	private ContactsOtherAdd mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_other_add);

		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_relation = (EditText) findViewById(R.id.et_relation);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_finish:
			PHBContent(0);
			break;
		}
	}

	/********************************************* 修改手机列表 ***************************************************/
	private void PHBContent(int editType) {

		String relation = et_relation.getText().toString().trim();
		String phone = et_phone.getText().toString().trim();

		// If either field is empty after trimming, the method returns with no request and no
		// message.
		if (TextUtils.isEmpty(relation) || TextUtils.isEmpty(phone)) {
			return;
		}

		// "," and "-" are the separators of the stored contact list
		if (relation.contains(",") || relation.contains("-")) {
			MToast.makeText(R.string.illegal_characters).show();
			return;
		}

		// The phone comes first. For example, 222 and Aunt give "222,Aunt", the entry layout that
		// Contacts splits when it reads CellPhone.
		String PHB = phone + "," + relation;
		/********************* 参数 ********************/
		WebService mWebService = new WebService(mContext, _PHBContent, true,
				"PHBContent");
		HashMap<String, Object> mHashMap = new HashMap<String, Object>();
		mHashMap.put("loginName", AppData.GetInstance().getLoginName());
		mHashMap.put("password", AppData.GetInstance().getPwd());
		mHashMap.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		mHashMap.put("PHB", PHB);
		mHashMap.put("editType", editType);
		mWebService.addWebServiceListener(mContext);
		mWebService.SyncGet(mHashMap);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _PHBContent) {
				// Any other code keeps the screen open and shows the add failure toast; a reply
				// that cannot be parsed as JSON is only logged.
				if (jsonObject.getInt("Code") == 1) {
					/********************* 处理 ********************/
					setResult(RESULT_OK);
					finish();
				} else {
					MToast.makeText(R.string.add_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
