/*
 * Shows the selected device's last known position on a Google map as a marker built from the
 * device's head photo, with an info window listing address, battery, location type and time, and
 * offers zoom, update-location, track, guard, chat and call actions. A background thread posts to
 * mhandler every 60 seconds, or every 10 seconds while an update is pending, and each post calls
 * GetLocation. Every web service reply comes back through onWebServiceReceive, which picks a
 * branch by request id. A successful UpdateLocation reply creates MyCount, which opens a 60-second
 * window of fast polling; a reply carrying a new DeviceUtcDate closes that window early. The info
 * window text is filled later: render starts a Geocoder thread whose result reaches
 * addressHandler, and mLocationModel is the state shared by all of these paths.
 */
package com.yw.deest;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.loadview.AVLoadingIndicatorView;
import com.yw.model.DeviceModel;
import com.yw.model.LocationModel;
import com.yw.utils.AnimateFirstDisplayListener;
import com.yw.utils.Contents;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.DateConversion;
import com.yw.utils.TextUtil;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function Google的地图页
 */
// 因用于显示GoogleMap，因而继承Fragment
public class MainMapG extends Fragment implements View.OnClickListener,
		GoogleMap.OnMyLocationChangeListener, WebService.WebServiceListener {
	/**
	 * Host activity, assigned in onActivityCreated; view lookups, dialogs, receivers, WebService
	 * and Geocoder all go through it, so it is null before that callback.
	 */
	public FragmentActivity mContext = null;

	/**
	 * Request ids handed to each WebService and returned in onWebServiceReceive to select the
	 * branch, so they must stay distinct.
	 */
	private final int _Guard = 0, _GetLocation = 1, _UpdateLocation = 3,
			_SaveDeviceCellPhone = 4, _GetDeviceInfo = 5;

	/**
	 * Loaded from Application in initDate and onResume, then overwritten field by field when a
	 * GetDeviceInfo reply succeeds.
	 */
	private DeviceModel mDeviceModel;// 设备信息
	/**
	 * Null means no location is known yet; initView, addressHandler and onResume check for null
	 * before reading it.
	 */
	private LocationModel mLocationModel;// 最后一次位置信息

	private AVLoadingIndicatorView avl;// 定位的显示view
	private ImageButton btn_update_location;// 更新定位的按钮

	TextView tv_contents;// infowindow文本view

	/**
	 * Holds the previous reply's DeviceUtcDate so a GetLocation reply can tell a new fix from a
	 * repeat of the last one.
	 */
	private String DeviceUtcDate;// 设备上的时间

	private TextView tv_unread_chat;// 未读消息的数量

	/**
	 * Assigned only when an UpdateLocation reply succeeds.
	 */
	private MyCount mc;// 定位60秒倒计时
	private GoogleMap mMap;// GoogleMap
	/**
	 * Reassigned by every addMarker call, because each call clears the map first.
	 */
	private Marker mMarker;// Marker标志点

	/**
	 * Single dialog shared by etDialog and callDialog; each cancels the current one before
	 * building its own.
	 */
	Dialog dialog;// 对话框

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Only the layout is inflated here; the map fragment inside it is looked up later by id
		// through getChildFragmentManager.
		View view = inflater.inflate(R.layout.main_mapg, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters here: mContext must be set before the view lookups and initReceiver, and
		// setUpMapIfNeeded must run before initView because addMarker draws on mMap.
		super.onActivityCreated(savedInstanceState);
		// 初始化数据
		initDate();
		// 获取显示Fragment的Activity
		mContext = getActivity();
		// 添加OnClick事件
		mContext.findViewById(R.id.btn_amplification).setOnClickListener(this);
		mContext.findViewById(R.id.btn_shrink).setOnClickListener(this);
		mContext.findViewById(R.id.btn_follow).setOnClickListener(this);
		mContext.findViewById(R.id.btn_update_location)
				.setOnClickListener(this);
		mContext.findViewById(R.id.btn_trajectory).setOnClickListener(this);
		mContext.findViewById(R.id.btn_defend).setOnClickListener(this);
		mContext.findViewById(R.id.btn_chat).setOnClickListener(this);
		mContext.findViewById(R.id.btn_call_out).setOnClickListener(this);
		// 获取未读消息的数量
		tv_unread_chat = (TextView) mContext.findViewById(R.id.tv_unread_chat);
		// 获取显示定位中view
		avl = (AVLoadingIndicatorView) mContext.findViewById(R.id.avl);
		// 更新定位的按钮
		btn_update_location = (ImageButton) mContext
				.findViewById(R.id.btn_update_location);

		// 注册广播
		initReceiver();
		// 初始化地图
		setUpMapIfNeeded();
		// 显示自己的位置
		if (mMap != null) {
			// Turns on the own-location layer so onMyLocationChange receives the phone's position.
			mMap.setMyLocationEnabled(true);
		}

		// 每隔10秒钟获取位置 或 每隔1分钟获取位置
		if (locationThread != null) {
			// Stops any earlier poller first so two loops never post at the same time.
			locationThread.interrupt();
		}
		locationThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The loop ends only through an interrupt, which arrives during sleep and is
					// caught below.
					while (true) {
						// The first poll is sent right away; mhandler runs GetLocation on the
						// thread that owns it.
						mhandler.sendEmptyMessage(0);
						// 判断是否是要更新定位的状态
						if (isUpdateLocation) {
							// isUpdateLocation is read once per round, so a change only applies
							// after the current sleep finishes.
							Thread.sleep(10000);
						} else {
							Thread.sleep(60000);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		locationThread.start();

		// 初始化View
		initView();
	}

	/**
	 * @function 初始化数据
	 */
	private void initDate() {
		// 获取当前选中的设备信息
		mDeviceModel = Application.getInstance().getDeviceModel();
		// 获取设备最后一次的位置
		mLocationModel = Application.getInstance().getLocationModel();
	}

	/**
	 * @function 初始化View 添加Marker
	 */
	private void initView() {
		// Without a location, neither the title nor the map is changed.
		if (mLocationModel != null) {
			// 显示姓名及状态
			Main.tv_Title.setText(TextUtil.MaxTextLengthChange(
					5, Application.getmInstance()
							.getDeviceModel().getDeviceName())
					+ refreshStatus(mLocationModel.getStatus()));
			// 显示Marker
			addMarker(
					new LatLng(mLocationModel.getLatitude(), mLocationModel
							.getLongitude()), true);
		}
	}

	/**
	 * @function 获取设备状态
	 */
	private String refreshStatus(String status) {
		// Status "1" maps to sport and "2" to stop; empty, null or any other value, such as "0",
		// maps to outline.
		if (TextUtils.isEmpty(status)) {
			return getResources().getString(R.string.outline);
		} else if (status.equals("1")) {
			return getResources().getString(R.string.sport);
		} else if (status.equals("2")) {
			return getResources().getString(R.string.stop);
		} else {
			return getResources().getString(R.string.outline);
		}
	}

	/**
	 * @function 注册广播
	 */
	private void initReceiver() {
		// Both receivers are registered on mContext, so unReceiver must unregister them from the
		// same object.
		IntentFilter intentFilter = new IntentFilter(
				Contents.BrodcastForUnreadChat);
		mContext.registerReceiver(getUnReadBroadcast, intentFilter);
		mContext.registerReceiver(newLocationBroadcast, new IntentFilter(
				Contents.BrodcastForNewLocation));
	}

	/**
	 * @function 注销广播
	 */
	private void unReceiver() {
		// unregisterReceiver throws for a receiver that is not registered; the catch keeps
		// onDestroy from failing in that case.
		try {
			mContext.unregisterReceiver(getUnReadBroadcast);
			mContext.unregisterReceiver(newLocationBroadcast);
		} catch (Exception e) {

		}
	}

	/**
	 * @function 刷新未读消息
	 */
	private void refreshUnRead() {
		// A count of 0 hides the badge, 1 to 99 shows the number, and anything higher shows "99+",
		// for example 150 becomes "99+".
		if (AppData.GetInstance().getUnReadChat() == 0) {
			tv_unread_chat.setVisibility(View.GONE);
		} else if (AppData.GetInstance().getUnReadChat() > 99) {
			tv_unread_chat.setText("99+");
			tv_unread_chat.setVisibility(View.VISIBLE);
		} else {
			tv_unread_chat
					.setText(String.valueOf(AppData.GetInstance().getUnReadChat()));
			tv_unread_chat.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * @function 来新消息后的广播
	 */
	private BroadcastReceiver getUnReadBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The count is read from AppData; the broadcast intent's extras are not used.
			refreshUnRead();
		}
	};

	/**
	 * OnClick事件
	 */
	@Override
	public void onClick(View v) {
		// Zoom steps animate over 1000 ms; the update button only sends the command, and the
		// countdown starts when the reply succeeds.
		switch (v.getId()) {
			case R.id.btn_amplification:// 地图放大
				mMap.animateCamera(CameraUpdateFactory.zoomIn(), 1000, null);
				break;
			case R.id.btn_shrink:// 地图缩小
				mMap.animateCamera(CameraUpdateFactory.zoomOut(), 1000, null);
				break;
			case R.id.btn_update_location:// 更新定位
				UpdateLocation();
				break;
			case R.id.btn_trajectory:// 打开轨迹
				startActivity(new Intent(mContext, HistoryTrackG.class));
				break;
			case R.id.btn_defend:// 打开守护
				etDialog();
				break;
			case R.id.btn_chat:// 打开聊天
				startActivity(new Intent(mContext, Chat.class));
				break;
			case R.id.btn_call_out:// 拨打电话
				callDialog();
				break;
		}
	}

	/**
	 * @function 打开守护模式输入电话对话框
	 */
	private void etDialog() {
		// Replacing the shared dialog without cancelling would leave the old one on screen.
		if (dialog != null) {
			dialog.cancel();
		}
		View view = mContext.getLayoutInflater()
				.inflate(R.layout.dialog_et, null);
		dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = ViewGroup.LayoutParams.FILL_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv = (TextView) view.findViewById(R.id.tv);
		tv_title.setText(R.string.shouhu_open_text);
		tv.setText(R.string.please_input_number_jianting);

		// 设置输入框，获取上一次输入或打开的电话
		final EditText et = (EditText) view.findViewById(R.id.et);
		// Prefilled with the guard number saved the last time OK was pressed.
		et.setText(AppData.GetInstance().getDefendPhone());

		Button btn_OK = (Button) view.findViewById(R.id.btn_OK);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);

		btn_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text is saved even when empty; Guard then sends nothing for an empty
				// number, so an empty entry only clears the saved number.
				dialog.cancel();
				// 保存Defend电话，并设置开启守护模式
				AppData.GetInstance().setDefendPhone(et.getText().toString().trim());
				Guard(et.getText().toString().trim());
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		// Applies the full-width, wrap-height attributes set on wl above to the dialog window.
		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * @function 打开拨打电话对话框
	 */
	private void callDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
		View view = mContext.getLayoutInflater().inflate(R.layout.dialog_call, null);
		dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = ViewGroup.LayoutParams.FILL_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		final EditText et = (EditText) view.findViewById(R.id.et);
		// Prefilled with the device's stored cell phone number.
		et.setText(mDeviceModel.getCellPhone());
		Button btn_call = (Button) view.findViewById(R.id.btn_call);

		btn_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Only a changed number is sent to the server, but the call always uses the text
				// as typed, whether the save succeeds or not; ACTION_CALL needs the CALL_PHONE
				// permission.
				if (!et.getText().toString().equals(mDeviceModel.getCellPhone())) {
					SaveDeviceCellPhone(et.getText().toString());
				}
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ et.getText().toString()));
				startActivity(intent);

			}
		});
		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * @function 开启守护模式
	 */
	private void Guard(String phoneNum) {
		// An empty number sends no request and shows no toast.
		if (!TextUtils.isEmpty(phoneNum)) {
			WebService ws = new WebService(mContext, _Guard, true, "Guard");
			HashMap<String, Object> property = new HashMap<String, Object>();
			property.put("loginName", AppData.GetInstance().getLoginName());
			property.put("password", AppData.GetInstance().getPwd());
			property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
			property.put("phoneNum", phoneNum);
			ws.addWebServiceListener(this);
			ws.SyncGet(property);
		}
	}

	/**
	 * @function 获取位置
	 */
	private void GetLocation() {
		// Called by the poller, by the new-location broadcast and by onResume; its reply is
		// handled in the _GetLocation branch.
		WebService ws = new WebService(mContext, _GetLocation, false,
				"GetLocation");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		// 因是Google地图，因而MapType为Google
		property.put("mapType", "Google");
		// Sends the locale's country code, for example "US" for en_US, not a language code.
		property.put("language",
				getResources().getConfiguration().locale.getCountry());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * @function 更新位置
	 */
	private void UpdateLocation() {
		// Only sends the command; a Code 1 reply starts MyCount, which switches to fast polling.
		WebService ws = new WebService(mContext, _UpdateLocation, false,
				"UpdateLocation");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * @function 保存拨打电话
	 */
	private void SaveDeviceCellPhone(String phoneNum) {
		// A Code 1 reply triggers GetDeviceInfo so mDeviceModel picks up the new number.
		WebService ws = new WebService(mContext, _SaveDeviceCellPhone, false,
				"SaveDeviceCellPhone");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		property.put("phoneNum", phoneNum);
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * @function 获取设备信息
	 */
	private void GetDeviceInfo() {
		WebService ws = new WebService(mContext, _GetDeviceInfo, true,
				"GetDeviceInfo");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(result);
			if (id == _Guard) {
				int Code = jsonObject.getInt("Code");
				// Code 1 shows success, Code 4 shows nothing, any other code shows failure.
				if (Code == 1) {
					MToast.makeText(R.string.send_command_success).show();
				} else if (Code == 4) {

				} else {
					MToast.makeText(R.string.send_command_fail).show();
				}

			} else if (id == _GetLocation) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					// 保存成功
					AppData.GetInstance().setLocation(result);
					// 记录旧的DeviceUtcDate，用于判断新位置的时间是否相同
					if (mLocationModel != null) {
						// The old date must be saved before mLocationModel is replaced a few lines
						// below.
						DeviceUtcDate = mLocationModel.getDeviceUtcDate();
					}
					mLocationModel = new LocationModel();
					mLocationModel.setDeviceId(AppData.GetInstance().getSelectDeviceId());
					mLocationModel.setDataType(jsonObject.getString("DataType"));
					mLocationModel.setLatitude(jsonObject.getDouble("Latitude"));
					mLocationModel.setLongitude(jsonObject.getDouble("Longitude"));
					mLocationModel.setDeviceUtcDate(jsonObject
							.getString("DeviceUtcDate"));
					mLocationModel.setBattery(jsonObject.getString("Battery"));
					mLocationModel.setAddress(jsonObject.getString("Address"));
					mLocationModel.setStatus(jsonObject.getString("status"));
					Application.getInstance().setLocationModel(mLocationModel);

					// A different date means a new fix: it ends a pending update window and
					// initView recenters the camera. The same date redraws the marker in place. On
					// first launch with no saved model, DeviceUtcDate is still null, so any date
					// counts as new.
					if (!jsonObject.getString("DeviceUtcDate").equals(
							DeviceUtcDate)) {
						if (isUpdateLocation) {
							isUpdateLocation = false;
							// isUpdateLocation becomes true only inside the MyCount constructor,
							// so mc is already assigned whenever this branch runs.
							mc.cancel();
							avl.setVisibility(View.INVISIBLE);
							btn_update_location.setVisibility(View.VISIBLE);
							MToast.makeText(R.string.location_suc).show();
						}
						initView();
					} else {
						// 移动至新的位置(不更新视角)
						addMarker(
								new LatLng(mLocationModel.getLatitude(),
										mLocationModel.getLongitude()), false);
					}
				}

			} else if (id == _UpdateLocation) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					// 60000 ms in total with 1000 ms ticks; building the timer is itself what
					// turns on 10-second polling.
					mc = new MyCount(60000, 1000);
					mc.start();
				} else if (Code == 4) {

				} else {
					MToast.makeText(R.string.send_command_fail).show();
				}
			} else if (id == _SaveDeviceCellPhone) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					// 重新获取设备信息
					GetDeviceInfo();
				} else if (Code == 4) {

				} else {
					MToast.makeText(R.string.change_fail).show();
				}
			} else if (id == _GetDeviceInfo) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					AppData.GetInstance().setDeviceInfo(result);
					// Updates the shared model in place, so other holders of the same object also
					// see the new values.
					mDeviceModel.setDeviceName(jsonObject.getString("DeviceName"));
					mDeviceModel.setDeviceId(jsonObject.getInt("DeviceId"));
					mDeviceModel.setSerialNumber(jsonObject.getString("SerialNumber"));
					mDeviceModel.setBirthday(jsonObject.getString("Birthday"));
					mDeviceModel.setGender(jsonObject.getString("Gender"));
					mDeviceModel.setHeight(jsonObject.getString("Heigth"));
					mDeviceModel.setWeight(jsonObject.getString("Weight"));
					mDeviceModel.setRelationship(jsonObject.getString("Relation"));
					mDeviceModel.setPhotoUrl(jsonObject.getString("HeadImg"));
					mDeviceModel.setCellPhone(jsonObject.getString("CellPhone"));
					// Redraws the title and marker; with no location known, nothing changes on
					// screen.
					initView();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @function 获取位置的每隔1分钟、10秒钟的线程
	 */
	private Thread locationThread = null;

	/**
	 * A no-argument Handler binds to the looper of the thread that creates the fragment, so
	 * GetLocation runs there even though the poller thread posts the messages.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Exceptions are logged rather than thrown, so one failed poll does not crash the
				// app.
				GetLocation();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * @function 自定义InfoWindowAdapter文本
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		// 这些是我们infowindow的view
		private final View mWindow = mContext.getLayoutInflater().inflate(
				R.layout.main_info_window, null);

		/**
		 * The field initializer inflates through mContext, so the adapter can only be built after
		 * onActivityCreated sets it, as setUpMap does.
		 */
		CustomInfoWindowAdapter() {
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Because this returns a non-null view, the map uses it as the whole window and
			// getInfoContents is not consulted.
			render(marker, mWindow);
			return mWindow;
		}

		// 这个用来设置infowindow中的内容
		@Override
		public View getInfoContents(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		private void render(Marker marker, View view) {
			// Stores the text view in the outer field so addressHandler can write to it; each
			// render starts a new geocode, and the text arrives later.
			tv_contents = (TextView) view.findViewById(R.id.tv_contents);
			// Uses mLocationModel's coordinates, not the marker's position.
			getAddress(mLocationModel.getLatitude(),
					mLocationModel.getLongitude());
		}
	}

	/**
	 * @function 标志infowindow显示的文本
	 */
	private boolean showInfoWindow = true;

	/**
	 * 刷新位置的handler
	 */
	private Handler addressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// String.valueOf turns a null obj into "null", which is why that string is checked
				// too.
				String mAddress = String.valueOf(msg.obj);
				if (TextUtils.isEmpty(mAddress) || mAddress.equals("null")) {
					mAddress = getResources().getString(R.string.no_result);
				}

				if (mLocationModel != null) {
					String LocationType = "";
					// DataType "3" gives WIFI, "1" gives GPS, and anything else, such as "2",
					// gives LBS.
					if (mLocationModel.getDataType().equals("3")) {
						LocationType = "WIFI";
					} else if (mLocationModel.getDataType().equals("1")) {
						LocationType = "GPS";
					} else {
						LocationType = "LBS";
					}
					String info = mAddress
							+ "\n"
							+ getResources().getString(R.string.electricity)
							+ getResources().getString(R.string.mh)
							+ mLocationModel.getBattery()
							+ "%"
							+ "   "
							+ getResources().getString(R.string.state)
							+ getResources().getString(R.string.mh)
							+ LocationType
							+ "\n"
							+ getResources().getString(R.string.last_location_time)
							+ getResources().getString(R.string.mh)
							+ DateConversion.TimeChange(DateConversion.converTime(mLocationModel
							.getDeviceUtcDate()), "");
					// Showing the window again re-renders it and starts another geocode; the
					// second result matches the text, so changed is false and the cycle stops.
					boolean changed = !info.equals(tv_contents.getText().toString());
					tv_contents.setText(info);
					// The map draws the info window when it is shown; text that arrives later shows it again
					if (changed && mMarker.isInfoWindowShown()) {
						mMarker.showInfoWindow();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * @function 添加Marker
	 * @打开InfoWindow
	 */
	private void addMarker(LatLng mLatLng, boolean isMove) {
		// Clearing removes the previous marker and its info window, so only one marker is ever on
		// the map.
		mMap.clear();

		MarkerOptions mMarkerOptions = new MarkerOptions();
		mMarkerOptions.position(mLatLng);
		mMarkerOptions.title("mMarker");

		// 自定义专属的marker
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.baby_marker, null);
		ImageView iv_head = (ImageView) view.findViewById(R.id.iv_head);
		// The icon below is a snapshot of this view taken right after this call, so it shows
		// whatever iv_head holds at that moment.
		ImageLoader.getInstance().displayImage(
				Contents.IMAGEVIEW_URL
						+ Application.getmInstance().getDeviceModel()
						.getPhotoUrl(), iv_head, new AnimateFirstDisplayListener());
		mMarkerOptions.icon(BitmapDescriptorFactory
				.fromBitmap(convertViewToBitmap(view)));

		mMarker = mMap.addMarker(mMarkerOptions);
		if (isMove) {
			// Zoom 18, tilt 0 and bearing 30 degrees, animated over 1000 ms.
			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(mLatLng, 18, 0, 30)),
					1000, null);
		}
		// Keeps the user's last show or hide choice from the marker click listener across redraws.
		if (showInfoWindow) {
			mMarker.showInfoWindow();
		}
	}

	/**
	 * @function 将View转换为Bitmap
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// Measuring with UNSPECIFIED gives the view its natural size, and layout then fixes it at
		// that size, so it can be drawn without being attached to a window.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	/**
	 * @function 更新定位的倒计时
	 */
	class MyCount extends CountDownTimer {
		/**
		 * Creating this timer has side effects: it sets isUpdateLocation, swaps the button for the
		 * loading indicator and restarts the poller so the next poll is immediate.
		 */
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			// 发送更新定位后
			isUpdateLocation = true;
			btn_update_location.setVisibility(View.INVISIBLE);
			avl.setVisibility(View.VISIBLE);
			// 发送更新定位指令后，立即开启每隔10秒钟去获取位置
			if (locationThread != null) {
				// Interrupting ends the old loop before the replacement thread starts polling.
				locationThread.interrupt();
				locationThread = null;
			}
			// 每隔10秒钟获取位置
			locationThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						while (true) {
							mhandler.sendEmptyMessage(0);
							// 判断是否是要更新定位的状态
							if (isUpdateLocation) {
								Thread.sleep(10000);
							} else {
								Thread.sleep(60000);
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			locationThread.start();
		}

		@Override
		public void onFinish() {// 60秒结束

			// 发送更新定位后
			isUpdateLocation = false;
			avl.setVisibility(View.INVISIBLE);
			btn_update_location.setVisibility(View.VISIBLE);
			MToast.makeText(R.string.no_location_info).show();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long sec = millisUntilFinished / 1000;
		}
	}

	/**
	 * @function 是否当前更新定位的状态
	 */
	private boolean isUpdateLocation = false;

	/**
	 * 设置地图
	 */
	private void setUpMapIfNeeded() {
		// Runs setup only once; getMap can return null, and then no listeners or adapter are set.
		if (mMap == null) {
			// 初始化gooleMap
			mMap = ((SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				setUpMap();

				// Marker Click响应事件
				mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

					@Override
					public boolean onMarkerClick(Marker mMarker) {
						// Records the toggle in showInfoWindow so later addMarker calls respect
						// it; returning true consumes the click, so the map neither recenters nor
						// toggles the window itself.
						if (mMarker.isInfoWindowShown()) {
							showInfoWindow = false;
							mMarker.hideInfoWindow();
						} else {
							showInfoWindow = true;
							mMarker.showInfoWindow();
						}
						return true;
					}
				});
			}
		}
	}

	/**
	 * @function 设置GoogleMap
	 */
	private void setUpMap() {
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

		mMap.setOnMyLocationChangeListener(this);

		// Zoom and my-location buttons are hidden because the layout provides its own zoom
		// buttons.
		mMap.getUiSettings().setZoomControlsEnabled(false);

		mMap.getUiSettings().setMyLocationButtonEnabled(false);

	}

	/**
	 * First usable own position; once set, the next callback turns the own-location layer off.
	 */
	LatLng mLatLng = null;

	@Override
	public void onMyLocationChange(Location location) {
		if (location != null) {
			if (mLatLng == null) {
				// A zero latitude or longitude is treated as no fix, for example (0, 12.5) is
				// ignored and the next update is awaited.
				if (location.getLatitude() != 0 && location.getLongitude() != 0) {
					mLatLng = new LatLng(location.getLatitude(),
							location.getLongitude());
				} else {
					return;
				}
				// 尚未收到设备的位置时，将地图移至用户自己的位置
				if (mLocationModel == null) {
					// The camera only follows the phone when no device location exists yet.
					mMap.animateCamera(CameraUpdateFactory
									.newCameraPosition(new CameraPosition(mLatLng, 18, 0,
											30)), 1000,
							null);
				}
			} else {
				mMap.setMyLocationEnabled(false);
			}
		}
	}

	/**
	 * 将经纬度转换为地址
	 */
	public void getAddress(final double latitude, final double longitude) {
		Thread getAddressThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Addresses come back in English whatever the device locale; up to 5 results are
				// requested, and only the first is used.
				Geocoder geocoder = new Geocoder(mContext, Locale.ENGLISH);

				List<Address> address;
				try {
					address = geocoder.getFromLocation(latitude, longitude, 5);
					if (address.size() > 0) {
						Message msg = new Message();

						String addre = address.get(0).getAddressLine(0);
						// A second address line is appended when present, giving for example
						// "Line0,Line1".
						if (address.get(0).getMaxAddressLineIndex() > 0) {
							addre += "," + address.get(0).getAddressLine(1);
						}
						msg.obj = addre;
						addressHandler.sendMessage(msg);
					}
				} catch (IOException e) {
					// With no results or an IOException, no message is sent and the window keeps
					// its previous text.
					e.printStackTrace();
				}
			}
		});

		getAddressThread.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Application中保存的Model，与全局相同，则不进行重新获取
		if (mLocationModel != null) {
			// A different selected device means the cached models belong to the old device, so
			// they are cleared and reloaded.
			if (mLocationModel.getDeviceId() != AppData.GetInstance()
					.getSelectDeviceId()) {

				// 重新初始化数据
				Application.getInstance().clear();
				initDate();
				// 新设备没有位置信息时，清空地图
				if (mLocationModel == null) {
					// The new device has no location, so the old device's marker must not remain.
					mMap.clear();
				}
				initView();
			} else {
				// Same device: reloads the device model and redraws the marker without moving the
				// camera, so a new photo takes effect.
				mDeviceModel = Application.getInstance().getDeviceModel();

				// 移动至新的位置(不更新视角)
				mMap.clear();
				addMarker(new LatLng(mLocationModel.getLatitude(),
						mLocationModel.getLongitude()), false);

			}
		}
		// Always requests a fresh location and refreshes the badge, even when no location is
		// cached.
		GetLocation();
		refreshUnRead();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMap != null) {
			// Turns off the own-location layer, unregisters both receivers and stops the poller so
			// no further GetLocation posts occur.
			mMap.setMyLocationEnabled(false);
		}
		unReceiver();
		if (locationThread != null) {
			locationThread.interrupt();
			locationThread = null;
		}
	}

	/**
	 * @function 新的位置信息
	 */
	private BroadcastReceiver newLocationBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fetches right away, independent of the poller's interval.
			GetLocation();
		}
	};
}
