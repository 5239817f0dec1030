/*
 * Edits or deletes one entry of the shared list of other contact numbers for the selected device
 * by sending a PHBContent web request. onCreate reads the "position" extra, initView fills both
 * fields from the list held by Application at that index, and the relation text loaded there is
 * kept as oldPhbName. The finish button sends editType 2 with oldPhbName; the delete button asks
 * for confirmation and then sends editType 1. A response with Code 1 returns RESULT_OK to the
 * caller and closes the screen; any other code shows a failure toast.
 */
package com.yw.deest;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.yw.model.ContactModel;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsOtherEdit extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener{
	private EditText et_relation, et_phone;
	/** 所有的号码 */
	private List<ContactModel> otherList;
	private int position;
	/**
	 * Request id given to the WebService and matched again in onWebServiceReceive to recognise the
	 * PHBContent reply.
	 */
	private int _PHBContent = 0;
	/**
	 * Relation as loaded, before any edit; sent with edit requests so the server can find the
	 * entry being replaced.
	 */
	private String oldPhbName;
	private ContactsOtherEdit mContext;
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_other_edit);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
		findViewById(R.id.btn_del).setOnClickListener(this);
		et_relation = (EditText) findViewById(R.id.et_relation);
		et_phone = (EditText) findViewById(R.id.et_phone);
		// Index into Application's other-contacts list; initView reads that list at this index.
		position = getIntent().getIntExtra("position", -1);
		initView();
		// Must run after initView so it captures the loaded relation rather than an empty field.
		oldPhbName = et_relation.getText().toString();
	}
	
	private void initView() {
		otherList = Application.getInstance().getOtherList();
		et_relation.setText(otherList.get(position).getRelation());
		et_phone.setText(otherList.get(position).getPhone());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_finish:
			PHBContent(2);
			break;
		case R.id.btn_del:
			makeSureDialog();
			break;
		}
	}
	
	/**
	 * Cancels any dialog still open from an earlier tap before building a new one, so only one
	 * confirmation is shown.
	 */
	private void makeSureDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
		View view = null;
		view = mContext.getLayoutInflater().inflate(R.layout.dialog_make_sure,null);
		dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();

		wl.width = ViewGroup.LayoutParams.FILL_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv = (TextView) view.findViewById(R.id.tv);
		tv_title.setText(R.string.del_contacts);
		tv.setText(R.string.sure_del_contacts);
		
		Button btn_OK = (Button) view.findViewById(R.id.btn_OK);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the dialog first, then sends the delete request with editType 1.
				dialog.cancel();
				PHBContent(1);
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.onWindowAttributesChanged(wl);
		// 设置点击外围解散
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Builds "phone,relation" from the trimmed fields, so phone "12345" and relation "Mom" give
	 * PHB "12345,Mom". If either field is empty it returns with no message and no request. Delete
	 * also sends the current field values, not the loaded ones.
	 */
	private void PHBContent(int editType) {
		String relation = et_relation.getText().toString().trim();
		String phone = et_phone.getText().toString().trim();
		if(TextUtils.isEmpty(relation) || TextUtils.isEmpty(phone)) {
			return;
		}
		// Comma and dash are refused in the relation because the comma separates the phone from
		// the relation inside PHB.
		if (relation.contains(",") || relation.contains("-")) {
			MToast.makeText(R.string.illegal_characters).show();
			return;
		}
		//电话,昵称
		String PHB = phone+","+relation;
		WebService ws = new WebService(mContext, _PHBContent, true,
				"PHBContent");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		property.put("PHB", PHB);
		// Only edits carry oldPhbName; deletes identify the entry by PHB alone.
		if(editType == 2) {
			property.put("oldPhbName", oldPhbName);
		}
		property.put("editType", editType);
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}
	

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if(id == _PHBContent) {
			if (jsonObject.getInt("Code") == 1) {
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					MToast.makeText(R.string.change_fail).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
