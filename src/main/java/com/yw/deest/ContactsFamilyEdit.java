/*
 * Edits or deletes one family contact, picked by the position extra, in the family list that
 * Contacts stored in Application. The entry's relation number, from 1 to 6, selects the head image
 * and relation label, and its phone fills the text box. Saving and deleting both go through
 * SOSPhone with a different editType. A Code 1 reply returns RESULT_OK, which makes Contacts
 * reload.
 */
package com.yw.deest;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class ContactsFamilyEdit extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener {

	private ImageView iv_head;
	private TextView tv_relation, tv_edit_head;
	private EditText et_phone;

	private int[] headID = {R.drawable.dad, R.drawable.mom,
			R.drawable.grandpa, R.drawable.grandma, R.drawable.uncle,
			R.drawable.aunt};
	private int[] relationID = {R.string.father, R.string.mother,
			R.string.grandfather, R.string.grandmother, R.string.uncle,
			R.string.aunt};

	/**
	 * Id of the SOSPhone call, checked in onWebServiceReceive.
	 */
	private final int _SOSPhone = 0;

	private int position;
	private ContactsFamilyEdit mContext;

	private List<ContactModel> familyList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_family_edit);

		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
		findViewById(R.id.btn_del).setOnClickListener(this);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		tv_relation = (TextView) findViewById(R.id.tv_relation);
		tv_edit_head = (TextView) findViewById(R.id.tv_edit_head);
		et_phone = (EditText) findViewById(R.id.et_phone);

		// Falls back to -1 when no position extra is passed; SOSPhone sends nothing in that case.
		position = getIntent().getIntExtra("position", -1);

		initView();
	}

	private void initView() {
		familyList = Application.getInstance().getFamilyList();
		// Relation "2" selects index 1, which gives the mom drawable and the mother string.
		iv_head.setImageResource(headID[Integer.valueOf(familyList
				.get(position).getRelation()) - 1]);
		tv_relation
				.setText(relationID[Integer.valueOf(familyList.get(position)
						.getRelation()) - 1]);
		et_phone.setText(familyList.get(position).getPhone());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_finish:
			// The save button sends editType 2, and the delete dialog sends 1.
			SOSPhone(2);
			break;
		case R.id.btn_del:
			makeSureDialog();
			break;
		}
	}

	Dialog dialog;

	private void makeSureDialog() {
		// Cancels any dialog left from an earlier tap before building a new one, so the field
		// holds only the latest dialog.
		if (dialog != null) {
			dialog.cancel();
		}

		// 创建一个View，并且将布局加入View中
		View view = mContext.getLayoutInflater().inflate(
				R.layout.dialog_make_sure_bottom, null);

		// 将view添加到dialog中，并且设置Dialog显示的位置在底部，并设置宽满屏
		dialog = new Dialog(mContext,
				R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		// 设置显示动画
		window.setWindowAnimations(R.style.slide_up_down);

		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// y is set to the display height and the width to full, which places the dialog along the
		// bottom edge across the whole screen.
		wl.y = getWindowManager().getDefaultDisplay().getHeight();
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		// 设置显示位置
		dialog.onWindowAttributesChanged(wl);

		// 设置点击外围解散
		dialog.setCanceledOnTouchOutside(true);

		Button btn_OK = (Button) view.findViewById(R.id.btn_OK);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the dialog, then sends the delete with editType 1, using whatever number
				// is currently in the text box.
				dialog.cancel();
				SOSPhone(1);
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/********************************************* 修改手机列表 ***************************************************/
	private void SOSPhone(int editType) {
		String phone = et_phone.getText().toString().trim();
		// Returns with no request and no message when the position is unknown or the trimmed phone
		// is empty; this also blocks a delete while the box is empty.
		if (position == -1 || TextUtils.isEmpty(phone)) {
			return;
		}
		// Joins the relation and then the phone with a comma. For example, relation 3 and phone
		// 555 give "3,555".
		String SOS = familyList.get(position).getRelation() + "," + phone;
		/********************* 参数 ********************/
		WebService mWebService = new WebService(mContext, _SOSPhone, true,
				"SOSPhone");
		HashMap<String, Object> mHashMap = new HashMap<String, Object>();
		mHashMap.put("loginName", AppData.GetInstance().getLoginName());
		mHashMap.put("password", AppData.GetInstance().getPwd());
		mHashMap.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		mHashMap.put("SOS", SOS);
		mHashMap.put("editType", editType);
		mWebService.addWebServiceListener(mContext);
		mWebService.SyncGet(mHashMap);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (id == _SOSPhone) {
				// Only Code 1 sets RESULT_OK and closes the screen. Any other code keeps the
				// screen open and shows a failure toast.
				if (jsonObject.getInt("Code") == 1) {
					/********************* 处理 ********************/
					setResult(RESULT_OK);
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
