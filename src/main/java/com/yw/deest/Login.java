/*
 * Signs a user in, then loads the account's device list before opening the main screen. Logins
 * checks the two fields and sends the Login request. On Code 1 the reply handler stores the
 * entered credentials in AppData and chains GetDeviceList, whose reply builds the
 * id-to-DeviceModel map, picks the selected device and starts Main. oldLoginName carries the
 * previous login name from the first reply to the second, so a repeat login by the same user keeps
 * the selected device. A Code 2 device-list reply opens makeSureDialog, which offers to add a
 * device.
 */
package com.yw.deest;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.yw.model.DeviceModel;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.Contents;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity implements View.OnClickListener, WebService.WebServiceListener
{
	private Login mContext;
	private EditText et_login_name, et_password;
	private ImageView iv1, iv2;
	private CheckBox cb_rem, cb_show_pass;
	Dialog dialog;
	/**
	 * Request ids given to WebService and matched in onWebServiceReceive.
	 */
	private final int _Login = 0;
	private final int _GetDeviceList = 1;
	/**
	 * Login name held in AppData before this login replaced it; it is compared after the device
	 * list arrives.
	 */
	String oldLoginName;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login);

		mContext = this;

		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.tv_reg).setOnClickListener(this);
		findViewById(R.id.tv_forget_pwd).setOnClickListener(this);

		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv1.setOnClickListener(this);
		iv2.setOnClickListener(this);

		et_login_name = (EditText) findViewById(R.id.et_login_name);
		et_password = (EditText) findViewById(R.id.et_password);

		cb_rem = (CheckBox) findViewById(R.id.cb_rem);
		// With remember-password on, the saved name and password are filled in and their clear
		// icons shown. The text watchers are added afterwards, so this prefill does not pass
		// through them.
		cb_rem.setChecked(AppData.GetInstance().getRemPwd());
		if (AppData.GetInstance().getRemPwd())
		{
			if (!TextUtils.isEmpty(AppData.GetInstance().getLoginName()))
			{
				et_login_name.setText(AppData.GetInstance().getLoginName());
				iv1.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(AppData.GetInstance().getPwd()))
			{
				et_password.setText(AppData.GetInstance().getPwd());
				iv2.setVisibility(View.VISIBLE);
			}
		}

		// Each text change shows the clear icon, and afterwards the icon is hidden again if the
		// field is empty or holds only whitespace.
		et_login_name.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				iv1.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (TextUtils.isEmpty(et_login_name.getText().toString().trim()))
					iv1.setVisibility(View.INVISIBLE);
			}
		});
		et_password.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				iv2.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if (TextUtils.isEmpty(et_password.getText().toString().trim()))
					iv2.setVisibility(View.INVISIBLE);
			}
		});

		cb_show_pass = (CheckBox) findViewById(R.id.cb_show_pass);
		// Switches between visible and masked password input, then puts the cursor back at the end
		// of the text, since changing the input type can move it.
		cb_show_pass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					et_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
					Editable etable_Password = et_password.getText();
					Selection.setSelection(etable_Password, etable_Password.length());
				}
				else
				{
					et_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					Editable etable_Password = et_password.getText();
					Selection.setSelection(etable_Password, etable_Password.length());
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// iv1 and iv2 clear their fields; the text watchers then hide the icons.
		case R.id.iv1:
			et_login_name.getText().clear();
			break;
		case R.id.iv2:
			et_password.getText().clear();
			break;
		case R.id.tv_forget_pwd:
			startActivity(new Intent(mContext, ForgetPwd.class));
			break;
		case R.id.btn_login:
			Logins();
			break;
		case R.id.tv_reg:
			startActivity(new Intent(mContext, Regist.class));
			break;
		}
	}

	private void Logins()
	{
		// Both fields are trimmed, and the login reply stores these same trimmed values in
		// AppData.
		String login_name = et_login_name.getText().toString().trim();
		String pwd = et_password.getText().toString().trim();

		if (TextUtils.isEmpty(login_name))
		{
			MToast.makeText(R.string.phoneNum_null, R.drawable.wrong_icon).show();
			return;
		}
		else if (TextUtils.isEmpty(pwd))
		{
			MToast.makeText(R.string.pwd_not_null, R.drawable.wrong_icon).show();
			return;
		}

		// loginType 1 and the app name go with the credentials; the reply comes back through
		// onWebServiceReceive with id _Login.
		WebService ws = new WebService(mContext, _Login, getResources().getString(R.string.login_loading), "Login");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", login_name);
		property.put("password", pwd);
		property.put("loginType", 1);
		property.put("project", Contents.APPName);
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	private void GetDeviceList()
	{
		WebService ws = new WebService(mContext, _GetDeviceList, true, "GetDeviceList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		// Uses the credentials just stored by the Login reply, so it must only run after that
		// reply.
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		ws.addWebServiceListener(mContext);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(result);
			if (id == _Login)
			{
				int Code = jsonObject.getInt("Code");
				if (Code == 1)
				{
					// Read before setLoginName replaces it, so the device-list reply can tell
					// whether the same user logged in again.
					oldLoginName = AppData.GetInstance().getLoginName();

					AppData.GetInstance().setRemPwd(cb_rem.isChecked());
					AppData.GetInstance().setLoginName(et_login_name.getText().toString().trim());
					AppData.GetInstance().setPwd(et_password.getText().toString().trim());

					cb_rem.isChecked();

					GetDeviceList();
				}
				else
				{
					MToast.makeText(R.string.login_fail).show();
				}
			}
			else if (id == _GetDeviceList)
			{
				int Code = jsonObject.getInt("Code");
				if (Code == 1)
				{
					// The raw reply is saved whole. Auto-login is switched on here only when
					// remember-password is checked, and is never switched off here.
					AppData.GetInstance().setDeviceList(result);
					if (cb_rem.isChecked())
						AppData.GetInstance().setLoginAuto(true);

					JSONArray arr = jsonObject.getJSONArray("DeviceList");
					HashMap<String, DeviceModel> deviceMap = new HashMap<String, DeviceModel>();
					// Keep the selected device when the same user logs in again
					if (TextUtils.equals(oldLoginName, AppData.GetInstance().getLoginName()))
					{
						// A selected id of 0 means none is selected, so the first device is
						// picked; a different user always gets the first device. An empty
						// DeviceList makes getJSONObject(0) throw, and the catch below leaves the
						// user on this screen.
						if (AppData.GetInstance().getSelectDeviceId() == 0)
							AppData.GetInstance().setSelectDeviceId(arr.getJSONObject(0).getInt("DeviceId"));
					}
					else
					{
						AppData.GetInstance().setSelectDeviceId(arr.getJSONObject(0).getInt("DeviceId"));
					}

					// Keys are DeviceId as text, so if an id repeats, the last entry wins.
					for (int i = 0; i < arr.length(); i++)
					{
						JSONObject item = arr.getJSONObject(i);
						DeviceModel mDeviceModel = new DeviceModel();
						mDeviceModel.setDeviceName(item.getString("DeviceName"));
						mDeviceModel.setDeviceId(item.getInt("DeviceId"));
						mDeviceModel.setSerialNumber(item.getString("SerialNumber"));
						mDeviceModel.setBirthday(item.getString("Birthday"));
						mDeviceModel.setGender(item.getString("Gender"));
						mDeviceModel.setHeight(item.getString("Heigth"));
						mDeviceModel.setWeight(item.getString("Weight"));
						mDeviceModel.setRelationship(item.getString("Relation"));
						mDeviceModel.setPhotoUrl(item.getString("HeadImg"));
						mDeviceModel.setCellPhone(item.getString("CellPhone"));
						deviceMap.put(String.valueOf(mDeviceModel.getDeviceId()), mDeviceModel);
					}
					Application.getInstance().setDeviceMap(deviceMap);

					// finish removes the login screen, so going back from Main does not return
					// here.
					startActivity(new Intent(mContext, Main.class));
					finish();
				}
				else if (Code == 2)
				{
					// No device bound to this account yet
					makeSureDialog();
				}
				else
				{
					MToast.makeText(R.string.login_fail).show();
				}
			}

		}
		catch (JSONException e)
		{
			// Bad JSON or a missing key is only logged; no message is shown.
			e.printStackTrace();
		}
	}

	/**
	 * Builds the no-device prompt, cancelling any earlier instance first so only one is open. OK
	 * opens AddDevice with isRegist true and closes the prompt; cancel or a touch outside just
	 * closes it.
	 */
	private void makeSureDialog()
	{
		if (dialog != null)
			dialog.cancel();

		View view = mContext.getLayoutInflater().inflate(R.layout.dialog_make_sure, null);
		dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();

		// Full-width, content-height window, applied through onWindowAttributesChanged before
		// show.
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv = (TextView) view.findViewById(R.id.tv);
		tv_title.setText(R.string.info_add);
		tv.setText(R.string.device_null);

		Button btn_OK = (Button) view.findViewById(R.id.btn_OK);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_OK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, AddDevice.class);
				intent.putExtra("isRegist", true);
				startActivity(intent);

				dialog.cancel();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});

		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
