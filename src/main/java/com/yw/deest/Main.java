/*
 * Runs the main screen: a map fragment in the centre, two sliding drawers showing the selected
 * device's name, phone, photo and battery, and menu rows that open other screens or a confirmation
 * dialog. Each server call builds a WebService with one of the underscore request ids and
 * registers this activity as listener, and onWebServiceReceive branches on that id to handle the
 * JSON reply. The device model comes from Application, while credentials, the selected device id
 * and version data come from AppData. Two fields link separate calls: isClearData is set in
 * onActivityResult and consumed by the next successful device-info reply, and downUrl must be
 * filled before makeSureDialog(4) runs.
 */
package com.yw.deest;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.model.DeviceModel;
import com.yw.model.LocationModel;
import com.yw.service.MService;
import com.yw.utils.AnimateFirstDisplayListener;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.Contents;
import com.yw.utils.TextUtil;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends FragmentActivity implements View.OnClickListener,
		WebService.WebServiceListener {
	/**
	 * Set to this in onCreate, so it serves both as Context and as the WebServiceListener passed
	 * to every request.
	 */
	public Main mContext = null;
	// 标题
	public static TextView tv_Title;
	private DrawerLayout mDrawerLayout;
	private RelativeLayout left_drawer, right_drawer;
	/**
	 * Track whether each drawer is open; the buttons set them and DrawerLayoutStateListener resets
	 * them from the real drawer state, including swipes.
	 */
	private boolean isDirection_left = false, isDirection_right = false;
	private boolean isRightMenu = false;
	private ImageView iv_head,iv_heads, iv_electricity;
	private TextView tv_name,tv_names, tv_phone, tv_electricity, tv_new;
	/**
	 * The drawer the header buttons last aimed at; the back key closes this one when a menu is
	 * open.
	 */
	private View showView;
	/**
	 * Time of the last back press that showed the exit hint; it starts at 0, so the first press
	 * always shows the hint.
	 */
	private long mExitTime;
	private DeviceModel mDeviceModel;
	private LocationModel mLocationModel;
	Dialog dialog;
	Fragment fragment;

	/**
	 * Request ids passed to WebService and returned as the id argument of onWebServiceReceive,
	 * which uses them to choose a branch.
	 */
	private final int _Reset = 0, _RemoteShutdown = 1, _GetDeviceInfo = 2,
			_DeleteDevice = 3, _GetDeviceList = 4, _CheckAppVersion = 5;
	/**
	 * Download link from the version-check reply; read only by the OK button of dialog index 4.
	 */
	private String downUrl;
	/**
	 * Request code for the device list screen, matched in onActivityResult.
	 */
	private final int DEVICELIST = 1;
	/**
	 * When true, the next successful device-info reply calls Application.clear() once before
	 * filling the model, then resets the flag.
	 */
	private boolean isClearData = false;
    /**
     * True while no drawer is open; decides whether back exits or closes a drawer.
     */
    private boolean menuClose=true;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mContext = this;
		Application.getInstance().addActivity(this);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		left_drawer = (RelativeLayout) findViewById(R.id.left_drawer);
		right_drawer = (RelativeLayout) findViewById(R.id.right_drawer);
		// Starting at the left drawer means the first left-button press simply opens it.
		showView = left_drawer;
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		mDrawerLayout.setDrawerListener(new DrawerLayoutStateListener());
		
		setFragment();
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.ll_info_contact).setOnClickListener(this);
		findViewById(R.id.ll_info_message).setOnClickListener(this);
		findViewById(R.id.ll_info_area).setOnClickListener(this);
		findViewById(R.id.ll_info_model).setOnClickListener(this);
		findViewById(R.id.ll_info_mute).setOnClickListener(this);
		findViewById(R.id.ll_info_alarm).setOnClickListener(this);
		findViewById(R.id.ll_info_information).setOnClickListener(this);
		findViewById(R.id.ll_info_sport).setOnClickListener(this);
		findViewById(R.id.ll_info_language).setOnClickListener(this);
		findViewById(R.id.ll_info_shut).setOnClickListener(this);
		findViewById(R.id.ll_watch_update).setOnClickListener(this);
		findViewById(R.id.ll_info_relieve).setOnClickListener(this);
		findViewById(R.id.ll_unbind).setOnClickListener(this);
		findViewById(R.id.ll_info_change_pwd).setOnClickListener(this);
		findViewById(R.id.ll_info_api).setOnClickListener(this);
		findViewById(R.id.ll_info_add).setOnClickListener(this);
		findViewById(R.id.ll_device_list).setOnClickListener(this);
		findViewById(R.id.ll_info_upgrade).setOnClickListener(this);
		findViewById(R.id.ll_logout).setOnClickListener(this);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		iv_heads = (ImageView) findViewById(R.id.iv_heads);
		iv_electricity = (ImageView) findViewById(R.id.iv_electricity);
		iv_head.setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_names = (TextView) findViewById(R.id.tv_names);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_electricity = (TextView) findViewById(R.id.tv_electricity);
		tv_new = (TextView) findViewById(R.id.tv_new);
		tv_Title = (TextView) findViewById(R.id.tv_Title);
		// Started on every create; only the logout paths below stop it.
		Intent intent = new Intent(this, MService.class);
		startService(intent);
		// The launching intent's type extra picks a screen to open on top: 2, 3 and 5 open
		// MsgCenter, 21 opens Chat, any other value or a missing extra (-1) opens nothing.
		int type = getIntent().getIntExtra("type", -1);
		switch (type) {
		case 2: 
			startActivity(new Intent(mContext, MsgCenter.class));
			break;
		case 3: 
			startActivity(new Intent(mContext, MsgCenter.class));
			break;
		case 5:
			startActivity(new Intent(mContext, MsgCenter.class));
			break;
		case 21:
			startActivity(new Intent(mContext, Chat.class));
			break;
		default:
			break;
		}
		 // Requested on every create; a successful reply refreshes the model and calls initView.
		 GetDeviceInfo();
		if (AppData.GetInstance().isHintUpdate()) {
			CheckAppVersion();
		}

	}

	/**
	 * Reloads the device and location models from Application and redraws both drawer headers; it
	 * runs on resume, on each drawer open and after device replies, so it must tolerate a null
	 * location model but expects a non-null device model.
	 */
	private void initView() {
		mDeviceModel = Application.getInstance().getDeviceModel();
		mLocationModel = Application.getInstance().getLocationModel();
		tv_name.setText(TextUtil.MaxTextLengthChange(5, mDeviceModel.getDeviceName()));
		tv_names.setText(TextUtil.MaxTextLengthChange(5, mDeviceModel.getDeviceName()));
		tv_phone.setText(mDeviceModel.getCellPhone());
		if (mLocationModel != null) {
			if (!TextUtils.isEmpty(mLocationModel.getBattery())) {
				// Battery must parse as an integer. Bands: above 75 is battery5, 51–75 is battery4
				// (both green), 26–50 is battery3, 1–25 is battery2, and 0 or below is battery1
				// (all red); for example 60 gives battery4 in green.
				int battery = Integer.valueOf(mLocationModel.getBattery());
				if (battery > 75) {
					iv_electricity.setImageResource(R.drawable.battery5);
					tv_electricity.setTextColor(Color.rgb(106, 202, 37));
				} else if (battery <= 75 && battery > 50) {
					iv_electricity.setImageResource(R.drawable.battery4);
					tv_electricity.setTextColor(Color.rgb(106, 202, 37));
				} else if (battery <= 50 && battery > 25) {
					iv_electricity.setImageResource(R.drawable.battery3);
					tv_electricity.setTextColor(Color.rgb(245, 86, 86));
				} else if (battery <= 25 && battery > 0) {
					iv_electricity.setImageResource(R.drawable.battery2);
					tv_electricity.setTextColor(Color.rgb(245, 86, 86));
				} else {
					iv_electricity.setImageResource(R.drawable.battery1);
					tv_electricity.setTextColor(Color.rgb(245, 86, 86));
				}
			}
			// Runs even when the battery string is empty, giving just "%".
			tv_electricity.setText(new StringBuilder().append(
					mLocationModel.getBattery()).append("%").toString());
		}
		// The photo URL is the fixed prefix plus the model's relative path, loaded into both
		// header images.
		ImageLoader.getInstance().displayImage(
				Contents.IMAGEVIEW_URL + mDeviceModel.getPhotoUrl(),
				iv_head,
				new AnimateFirstDisplayListener());
		ImageLoader.getInstance().displayImage(
				Contents.IMAGEVIEW_URL + mDeviceModel.getPhotoUrl(),
				iv_heads,
				new AnimateFirstDisplayListener());
	}

	private void refreshVersion() {
		// Shows the "new" badge when the stored server version beats the installed versionCode,
		// e.g. stored 12 against installed 10; if getVersionId fails it returns 0, so any positive
		// stored version shows the badge.
		if (AppData.GetInstance().getNewVersion() > getVersionId()) {
			tv_new.setVisibility(View.VISIBLE);
		} else {
			tv_new.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// If the left drawer is the target it toggles it; otherwise it closes the right drawer
		// when open, opens the left and makes it the target.
		case R.id.btn_left:
			if (showView == left_drawer) {// 左侧是否显示，如果已经是显示，直接关闭即可
				if(!isDirection_left){
					mDrawerLayout.openDrawer(left_drawer);
					isDirection_left = true;
					isDirection_right = false;
					showView = left_drawer;
				}else{
					mDrawerLayout.closeDrawer(left_drawer);
					isDirection_left = false;
				}
			} else if (showView == right_drawer) {// 左侧隐藏，如果右侧已经显示，则关闭右侧，显示左侧
				if (isDirection_right) {//如果右侧为打开状态
					mDrawerLayout.closeDrawer(right_drawer);
					mDrawerLayout.openDrawer(left_drawer);
					isDirection_left=true;
					isDirection_right=false;
				} else {
					mDrawerLayout.openDrawer(left_drawer);
					isDirection_left=true;
					isDirection_right=false;
				}
				showView = left_drawer;
			}
			break;
		// Toggles the right drawer when it is already the target, or closes the left and opens the
		// right; the drawer listener then sets the direction flags from the real state.
		case R.id.btn_right:
			if (showView == right_drawer) {// 右侧如果已经显示，直接关闭
				if(!isDirection_right){
					mDrawerLayout.openDrawer(right_drawer);
					isDirection_left=true;
					isDirection_right=false;
					showView = right_drawer;
				}else{
					mDrawerLayout.closeDrawer(right_drawer);
					isDirection_right = false;
				}
			} else if (showView == left_drawer) {// 右侧隐藏，如果左侧已经显示，则关闭左侧，并显示右侧
				if (isDirection_left) {//如果左侧为打开状态
					mDrawerLayout.closeDrawer(left_drawer);
					mDrawerLayout.openDrawer(right_drawer);
					isDirection_right=true;
					isDirection_left = false;
				} else {
					mDrawerLayout.openDrawer(right_drawer);
					isDirection_right=true;
					isDirection_left = false;
				}
				showView = right_drawer;
			}
			break;
		case R.id.iv_head:// 宝贝资料
			startActivity(new Intent(mContext, Baby.class));
			break;
		case R.id.ll_info_contact:// 常用联系人
			startActivity(new Intent(mContext, Contacts.class));
			break;
		case R.id.ll_info_message:// 消息中心
			startActivity(new Intent(mContext, MsgCenter.class));
			break;
		case R.id.ll_info_area:// 地理围栏
			startActivity(new Intent(mContext, Fence.class));
			break;
		case R.id.ll_info_model:// 工作模式
			startActivity(new Intent(mContext, WorkingModel.class));
			break;
		case R.id.ll_info_mute:// 免打扰
			startActivity(new Intent(mContext, NoDisturb.class));
			break;
		case R.id.ll_info_alarm:// 闹钟
			startActivity(new Intent(mContext, Clock.class));
			break;
		case R.id.ll_info_information:// 短信通知
			startActivity(new Intent(mContext, SMSNoti.class));
			break;
		case R.id.ll_info_sport:// 运动记录
			startActivity(new Intent(mContext, SportRecord.class));
			break;
		case R.id.ll_info_shut:// 远程关机
			// Shutdown, reset and unbind run no request until the user confirms in makeSureDialog.
			makeSureDialog(1);
			break;
		case R.id.ll_info_language:// 时区及语言
			startActivity(new Intent(mContext, LanguageTimeZone.class));
			break; 
		case R.id.ll_watch_update:// 智能手表固件更新
			// Shows an animated toast only; no request is sent.
			MToast.makeTextAnim(R.string.watch_update,
					R.drawable.authorization_loading, R.anim.rotate).show();
			break;
		case R.id.ll_info_relieve:// 恢复出厂设置
			makeSureDialog(2);
			break;
		case R.id.ll_unbind:// 解除绑定
			makeSureDialog(3);
			break;
		case R.id.ll_info_change_pwd:// 修改密码
			startActivity(new Intent(mContext, ChangePwd.class));
			break;
		case R.id.ll_info_add:// 添加设备
			startActivity(new Intent(mContext, AddDevice.class));
			break;
		case R.id.ll_device_list:// 设备列表
			// The result returns in onActivityResult under DEVICELIST.
			startActivityForResult(new Intent(mContext, DeviceList.class),DEVICELIST);
			break;
		case R.id.ll_info_upgrade:// 最新升级接口
			startActivity(new Intent(mContext, AppUpdata.class));
			break;
		case R.id.ll_logout:// 注销
			makeSureDialog(0);

			break;

		default:
			break;
		}
	}

	/**
	 * 确认对话框：0注销，1远程关机，2恢复出厂设置，3解除绑定，4新版本更新
	 * 
	 * @param index
	 */
	private void makeSureDialog(final int index) {
		// Cancels any earlier dialog so only one confirmation is shown; the field is then
		// replaced, and both buttons cancel whatever dialog the field holds at click time.
		if (dialog != null) {
			dialog.cancel();
		}
		View view = mContext.getLayoutInflater().inflate(
				R.layout.dialog_make_sure, null);
		dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// These width and height changes only take effect when passed to onWindowAttributesChanged
		// before show.
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv = (TextView) view.findViewById(R.id.tv);
		Button btn_OK = (Button) view.findViewById(R.id.btn_OK);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);

		switch (index) {
		case 0:
			tv_title.setText(R.string.exit_login);
			tv.setText(R.string.confirm_exit);
			break;
		case 1:
			tv_title.setText(R.string.info_shut);
			tv.setText(R.string.shutdown_list);
			break;
		case 2:
			tv_title.setText(R.string.restore_settings);
			tv.setText(R.string.reset_list);
			break;
		case 3:
			tv_title.setText(R.string.remove_the_binding);
			tv.setText(R.string.remove_device_list);
			break;
		case 4:
			tv_title.setText(R.string.has_new);
			tv.setText(R.string.new_version_updates);
			break;
		default:
			break;
		}

		btn_OK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same index picks the action; indexes 1–3 only send a request, and their
				// outcome arrives later in onWebServiceReceive.
				switch (index) {
				case 0:
					// 退出登陆
					Application.getInstance().clear();
					Application.getInstance().finishAll();
					Intent intent_b = new Intent(mContext, MService.class);
					stopService(intent_b); 
					Intent intent = new Intent(mContext, Login.class);
					// A new task flag is set on the Login intent, since finishAll may already have
					// finished this activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppData.GetInstance().setLoginAuto(false);
					startActivity(intent); 
					break;
				case 1:
					RemoteShutdown();
					break;
				case 2:
					Reset();
					break;
				case 3:
					DeleteDevice();
					break;
				case 4:
					// Relies on downUrl having been set by the version-check reply before index 4
					// was shown.
					Intent intent_a = new Intent(Intent.ACTION_VIEW,
							Uri.parse(downUrl));
					startActivity(intent_a);
					break;

				default:
					break;
				}
				// Runs after every index, including logout, so the dialog never stays open behind
				// the next screen.
				dialog.cancel();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// Applies the full-width, wrap-height layout set above.
		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}
	
	/**
	 * 恢复出厂设置
	 */
	private void Reset() {
		// Each request method follows one pattern: a WebService with its request id and method
		// name, login credentials plus the selected device id, this activity as listener, then
		// SyncGet.
		WebService ws = new WebService(mContext, _Reset, true,
				"Reset");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		ws.addWebServiceListener(Main.this.mContext);
		ws.SyncGet(property);
	}
	
	
	/**
	 * 远程关机
	 */
	private void RemoteShutdown() {
		WebService ws = new WebService(Main.this.mContext, _RemoteShutdown, true,
				"RemoteShutdown");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		ws.addWebServiceListener(Main.this.mContext);
		ws.SyncGet(property);
	} 

	/**
	 * 获取设备信息
	 */
	private void GetDeviceInfo() {
		WebService ws = new WebService(mContext, _GetDeviceInfo, true,
				"GetDeviceInfo");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		ws.addWebServiceListener(Main.this);
		ws.SyncGet(property);
	}

	/**
	 * 删除设备
	 */
	private void DeleteDevice() {
		WebService ws = new WebService(Main.this.mContext, _DeleteDevice, true,
				"DeleteDevice");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		ws.addWebServiceListener(Main.this.mContext);
		ws.SyncGet(property);
	}

	/**
	 * 获取设备列表
	 */
	private void GetDeviceList() {
		// Sends no deviceId, since the reply lists all devices of the account.
		WebService ws = new WebService(Main.this.mContext, _GetDeviceList, true,
				"GetDeviceList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		ws.addWebServiceListener(Main.this.mContext);
		ws.SyncGet(property);
	}

	/**
	 * 检查app版本
	 */
	private void CheckAppVersion() {
		WebService ws = new WebService(Main.this.mContext, _CheckAppVersion,
				true, "CheckAppVersion");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("type", "1");
		ws.addWebServiceListener(Main.this.mContext);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			// Any malformed reply or missing key throws JSONException, which skips the rest of
			// that branch silently.
			JSONObject jsonObject = new JSONObject(result);
			if (id == _Reset) {
				// Only Code 1 counts as success here; any other value shows the failure toast.
				if (jsonObject.getInt("Code") == 1) {
					MToast.makeText(
							new StringBuilder()
									.append(getResources().getString(
											R.string.reset_success))
									.append(",")
									.append(getResources().getString(
											R.string.relogin)).toString())
							.show();
					// 退出登陆
					// 清除未读信息
					AppData.GetInstance().setUnReadChat(0);
					AppData.GetInstance().setUnReadSOS(0);
					AppData.GetInstance().setUnReadLowPower(0);
					AppData.GetInstance().setUnReadFence(0);
					// After a successful reset the unread counters are zeroed and the user is
					// logged out as in the dialog's logout path.
					Application.getInstance().clear();
					Application.getInstance().finishAll();
					Intent intent_b = new Intent(mContext, MService.class);
					stopService(intent_b); 
					Intent intent = new Intent(mContext, Login.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppData.GetInstance().setLoginAuto(false);
					startActivity(intent);

				} else {
					MToast.makeText(R.string.send_command_fail).show();
				}
			} else if (id == _RemoteShutdown) {
				if (jsonObject.getInt("Code") == 1) {
					MToast.makeText(R.string.send_command_success).show();
				} else {
					MToast.makeText(R.string.send_command_fail).show();
				}
			} else if (id == _GetDeviceInfo) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					AppData.GetInstance().setDeviceInfo(result);

					// Clears Application data once, when the device list screen left a different
					// device selected without RESULT_OK.
					if (isClearData) {
						Application.getInstance().clear();
						isClearData = false;
					}
					mDeviceModel.setDeviceName(jsonObject
							.getString("DeviceName"));
					mDeviceModel.setDeviceId(jsonObject.getInt("DeviceId"));
					mDeviceModel.setSerialNumber(jsonObject
							.getString("SerialNumber"));
					mDeviceModel.setBirthday(jsonObject.getString("Birthday"));
					mDeviceModel.setGender(jsonObject.getString("Gender"));
					// The key is read as "Heigth"; if the reply lacks it, getString throws, the
					// later fields stay unset and initView is skipped.
					mDeviceModel.setHeight(jsonObject.getString("Heigth"));
					mDeviceModel.setWeight(jsonObject.getString("Weight"));
					mDeviceModel.setRelationship(jsonObject
							.getString("Relation"));
					mDeviceModel.setPhotoUrl(jsonObject.getString("HeadImg"));
					mDeviceModel.setCellPhone(jsonObject.getString("CellPhone"));
					Application.getInstance().setDeviceModel(mDeviceModel);
					initView();
				} else if (Code != 2) {
					MToast.makeText(R.string.get_data_fail).show();
				}
			} else if (id == _DeleteDevice) {
				if (jsonObject.getInt("Code") == 1) {
					// After a delete the list is reloaded, which moves the selection to the first
					// remaining device or logs out when none remain.
					GetDeviceList();
				} else {
					MToast.makeText(R.string.del_fail).show();
				}
			} else if (id == _GetDeviceList) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					AppData.GetInstance().setDeviceList(result);
					JSONArray arr = jsonObject.getJSONArray("DeviceList");
					if (arr.length() != 0) {
						// Keyed by the string form of DeviceId, so a repeated id keeps the later
						// entry.
						HashMap<String, DeviceModel> deviceMap = new HashMap<String, DeviceModel>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject item = arr.getJSONObject(i);
							DeviceModel mDeviceModel = new DeviceModel();
							mDeviceModel
									.setDeviceName(item.getString("DeviceName"));
							mDeviceModel.setDeviceId(item.getInt("DeviceId"));
							mDeviceModel.setSerialNumber(item
									.getString("SerialNumber"));
							mDeviceModel.setBirthday(item.getString("Birthday"));
							mDeviceModel.setGender(item.getString("Gender"));
							mDeviceModel.setHeight(item.getString("Heigth"));
							mDeviceModel.setWeight(item.getString("Weight"));
							mDeviceModel.setRelationship(item
									.getString("Relation"));
							mDeviceModel.setPhotoUrl(item.getString("HeadImg"));
							mDeviceModel.setCellPhone(item
									.getString("CellPhone"));
							deviceMap.put(
									String.valueOf(mDeviceModel.getDeviceId()),
									mDeviceModel);
						}
						// 自动选择第一个
						AppData.GetInstance().setSelectDeviceId(
								arr.getJSONObject(0).getInt("DeviceId"));
						// The first array entry becomes the selected device; e.g. ids 7 and 9
						// select 7, and the model for key "7" becomes current before initView.
						Application.getInstance().setDeviceModel(deviceMap.get(
								String.valueOf(AppData.GetInstance().getSelectDeviceId())));
						initView();
						Intent intent = new Intent(
								Contents.BrodcastForNewLocation);
						// Tells other listeners to load the location for the newly selected
						// device.
						sendBroadcast(intent);
						Application.getInstance().setDeviceMap(deviceMap);
						// Returns early so the non-empty case never falls into the logout code
						// below.
						return;
					} else {
						// 退出登陆
						Application.getInstance().clear();
						// An empty device list logs out and also clears the stored password, so
						// the next login cannot reuse it.
						Application.getInstance().finishAll();
						Intent intent_b = new Intent(mContext, MService.class);
						stopService(intent_b); 
						// 清空密码
						AppData.GetInstance().setPwd("");
						Intent intent = new Intent(mContext, Login.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						AppData.GetInstance().setLoginAuto(false);
						startActivity(intent);
					}

				} else if (Code == 2) {
					// 退出登陆
					Application.getInstance().clear();
					// Code 2 is handled like an empty list: logout with the password cleared;
					// other codes do nothing.
					Application.getInstance().finishAll();
					Intent intent_b = new Intent(mContext, MService.class);
					stopService(intent_b); 
					AppData.GetInstance().setPwd("");
					Intent intent = new Intent(mContext, Login.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppData.GetInstance().setLoginAuto(false);
					startActivity(intent);
				}
			} else if (id == _CheckAppVersion) {
				if (jsonObject.getInt("Code") == 1) {
					// 保存最新的版本号
					AppData.GetInstance().setNewVersion(
							jsonObject.getInt("AndroidVersionNum"));
					// Saves the server version and redraws the badge before deciding whether to
					// prompt.
					refreshVersion();
					if (jsonObject.getInt("AndroidVersionNum") > getVersionId()) {
						// Must be stored before makeSureDialog(4), whose OK button opens this
						// link.
						downUrl = jsonObject.getString("AndroidVersionUrl");
						makeSureDialog(4);
					}
				}
			}
		} catch (JSONException e) {
			// Errors are only printed; the user gets no toast for a JSON failure.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the installed versionCode, or 0 if the package lookup throws.
	 */
	public int getVersionId() {
		int versionId = 0;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionId = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionId;
	}

	private void setFragment() {
		
		// When Contents.checkMapType() is true MainMap is always used; otherwise MainMapG is
		// chosen only if the Google Maps package is installed, falling back to MainMap.
		if(Contents.checkMapType()) {
			fragment = new MainMap();
		} else {
			if(isGoogleMapsInstalled()) {
                fragment = new MainMapG();	
			} else {
				fragment = new MainMap();	
			}
		} 
		Bundle args = new Bundle();
		// 类型
		args.putString("key", "");
		fragment.setArguments(args);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// replace swaps out any fragment already in content_frame instead of stacking another.
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
	}
	
	private boolean isGoogleMapsInstalled()
	{
	    try
	    {
	        // getApplicationInfo throws NameNotFoundException when the package is absent, which
	        // turns into false.
	        getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
	        return true;
	    } 
	    catch(PackageManager.NameNotFoundException e)
	    {
	        return false;
	    }
	}

	/**
	 * Keeps menuClose and the direction flags in line with what the DrawerLayout reports, so they
	 * stay correct after swipes as well as button presses.
	 */
	private class DrawerLayoutStateListener extends DrawerLayout.SimpleDrawerListener {
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			if (drawerView == left_drawer) {
			}
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			menuClose=false;
			// Refreshes the headers on each open, so they show the latest model even without a new
			// reply.
			initView();
			if (drawerView == left_drawer) {
				isDirection_left=true;
				isDirection_right=false;
			} else if (drawerView == right_drawer) {
				isDirection_right=true;
				isDirection_left=false;
			}
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			menuClose=true;
			if (drawerView == left_drawer) {
				isDirection_left=false;
			} else if (drawerView == right_drawer) {
				isDirection_right=false;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws from the current Application models and stored version each time the screen
		// returns to the front.
		initView();
		refreshVersion();
		Application.getInstance().setShow(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Application.getInstance().removeActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with setShow(true) in onResume so the flag is true only while this screen is in
		// front.
		Application.getInstance().setShow(false);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case DEVICELIST:
			// RESULT_OK reloads info for whatever device is now selected.
			if (resultCode == RESULT_OK) {
				// 选中设备
				GetDeviceInfo();
			} else {
				
				if(mDeviceModel != null){ 
				    // 当前设备与已选设备不一致
					if (mDeviceModel.getDeviceId() != AppData
							.GetInstance().getSelectDeviceId()) { 
						// Otherwise a reload happens only if the selected id no longer matches the
						// shown model, and Application data is cleared when the reply arrives.
						isClearData = true;
						// 刷新设备信息
						GetDeviceInfo();
					} 
				}  
				
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {// 是否触发按键为back键
			// 主界面 退出提示
			if (menuClose) {
				// Two back presses within 2000 ms exit: a press at 10000 shows the hint, one at
				// 11500 exits, while one at 12500 would show the hint again.
				if (System.currentTimeMillis() - mExitTime > 2000) {
					MToast.makeText(R.string.press_exit).show();
					mExitTime = System.currentTimeMillis();
				} else {
					finish();
					System.exit(0);
					super.onBackPressed();
				}
			} else {
				// With a drawer open, back only closes the drawer last aimed at by the buttons.
				mDrawerLayout.closeDrawer(showView);
			}
			res = true;
		} else {
			// Non-back keys and back key-up events go to the default handling; back key-down is
			// always consumed by returning true.
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

}
