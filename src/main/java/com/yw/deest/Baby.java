/*
 * Shows the current device model's profile from Application: its text fields and a photo loaded
 * from a URL. The right button opens BabyEdit for a result, and on RESULT_OK the fields are filled
 * again from Application's model. In registration mode, set by the isRegist extra, a next button
 * appears that opens BabyInvite with the same flag.
 */
package com.yw.deest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.model.DeviceModel;
import com.yw.utils.AnimateFirstDisplayListener;
import com.yw.utils.Application;
import com.yw.utils.Contents;

public class Baby extends BaseActivity implements View.OnClickListener {
	private Baby mContext;
	private ImageView iv_head;
	private TextView tv_name, tv_gender, tv_birthday, tv_height, tv_weight, tv_relation, tv_phone;
	private DeviceModel mDeviceModel;
	private boolean isRegist;
	/**
	 * Request code for BabyEdit, checked again in onActivityResult.
	 */
	private final int EDIT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.baby);
		isRegist = getIntent().getBooleanExtra("isRegist", false);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		tv_height = (TextView) findViewById(R.id.tv_height);
		tv_weight = (TextView) findViewById(R.id.tv_weight);
		tv_relation = (TextView) findViewById(R.id.tv_relation);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		if (isRegist) {
			// The next button is made visible only here.
			findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
		}
		initView();
	}

	private void initView() {
		// Application must already hold a device model when this runs; it is read again on every
		// refresh.
		mDeviceModel = Application.getInstance().getDeviceModel();
		tv_name.setText(mDeviceModel.getDeviceName());
		// Gender "1" shows as boy; any other value, null included, shows as girl.
		tv_gender.setText("1".equals(mDeviceModel.getGender()) ? R.string.lbl_boy : R.string.lbl_girl);
		tv_birthday.setText(mDeviceModel.getBirthday());
		tv_height.setText(mDeviceModel.getHeight());
		tv_weight.setText(mDeviceModel.getWeight());
		tv_relation.setText(mDeviceModel.getRelationship());
		tv_phone.setText(mDeviceModel.getCellPhone());
		// The stored photo path is appended to Contents.IMAGEVIEW_URL to form the full address.
		ImageLoader.getInstance().displayImage(Contents.IMAGEVIEW_URL + mDeviceModel.getPhotoUrl(), iv_head,
				new AnimateFirstDisplayListener());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			startActivityForResult(new Intent(mContext, BabyEdit.class), EDIT);
			break;
		case R.id.btn_next:
			Intent intent = new Intent(mContext, BabyInvite.class);
			intent.putExtra("isRegist", true);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == EDIT && resultCode == RESULT_OK) {
			// Re-reading Application's model is the only refresh; other result codes leave the old
			// text shown.
			initView();
		}
	}
}
