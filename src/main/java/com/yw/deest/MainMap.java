/*
 * Shows the selected tracked device on an AMap map as a marker with an info window (address,
 * battery, fix type, last fix time), refreshes it by polling the web service, and offers zoom,
 * history, chat, guard-number and call actions. A background thread posts messages to a Handler,
 * and the Handler runs GetLocation; each WebService reply comes back to onWebServiceReceive,
 * routed by the request id constants. That method rebuilds the shared LocationModel and redraws
 * the marker through initView or addMarker. While a user-requested update is pending, MyCount sets
 * isUpdateLocation, which shortens the poll interval from 60s to 10s until a fix with a new
 * DeviceUtcDate arrives or 60s pass.
 */
package com.yw.deest;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnInfoWindowClickListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.LocationSource.OnLocationChangedListener;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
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
import com.yw.utils.WebService.WebServiceListener;
import com.yw.views.MToast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, map location source, phone location listener,
 * reverse-geocode listener and web service listener, so every callback lands in this one class and
 * shares its fields.
 */
public class MainMap extends Fragment implements OnClickListener,
		LocationSource, AMapLocationListener, OnGeocodeSearchListener,
		WebServiceListener {
	public Activity mContext = null;
	private TextView tv_unread_chat;
	private ImageButton btn_update_location;
	private AVLoadingIndicatorView avl;
	private MapView mapView;
	private AMap aMap;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	private Marker mMarker;
	private MarkerOptions markerOption;
	private GeocodeSearch geocoderSearch;
	/**
	 * Last device fix, shared with Application so other screens see the same model; null until a
	 * fix has been loaded or received.
	 */
	private LocationModel mLocationModel;
	private DeviceModel mDeviceModel;
	private Thread locationThread = null;
	/**
	 * DeviceUtcDate of the previous fix, kept so the next GetLocation reply can tell a new fix
	 * from a repeat of the old one.
	 */
	private String DeviceUtcDate;
	private BroadcastReceiver getUnReadBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUnRead();
		}
	};
	private BroadcastReceiver newLocationBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			GetLocation();
		}
	};
	/**
	 * True only between a successful UpdateLocation reply and either a new fix or the end of
	 * MyCount; the polling loop reads it to choose its sleep time.
	 */
	private boolean isUpdateLocation = false;
	private MyCount mc;
	/**
	 * Created with the fragment, so it runs GetLocation on the thread that created the fragment
	 * rather than on the polling thread; exceptions are printed and the loop keeps going.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				GetLocation();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Request ids passed to WebService and echoed back in onWebServiceReceive to tell the replies
	 * apart.
	 */
	private final int _Guard = 0;
	private final int _GetLocation = 1;
	private final int _UpdateLocation = 3;
	private final int _SaveDeviceCellPhone = 4;
	private final int _GetDeviceInfo = 5;

	/**
	 * Records whether the user last left the marker's info window open or closed.
	 */
	private boolean ShowWindow = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_map, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads the cached device and location models before any view work, because initView below
		// needs mLocationModel.
		initDate();
		mContext = getActivity();
		mContext.findViewById(R.id.btn_amplification).setOnClickListener(this);
		mContext.findViewById(R.id.btn_shrink).setOnClickListener(this);
		mContext.findViewById(R.id.btn_follow).setOnClickListener(this);
		mContext.findViewById(R.id.btn_update_location).setOnClickListener(
				this);
		mContext.findViewById(R.id.btn_trajectory).setOnClickListener(this);
		mContext.findViewById(R.id.btn_defend).setOnClickListener(this);
		mContext.findViewById(R.id.btn_chat).setOnClickListener(this);
		mContext.findViewById(R.id.btn_call_out).setOnClickListener(this);
		tv_unread_chat = (TextView) mContext.findViewById(R.id.tv_unread_chat);
		avl = (AVLoadingIndicatorView) mContext.findViewById(R.id.avl);
		btn_update_location = (ImageButton) mContext
				.findViewById(R.id.btn_update_location);
		mapView = (MapView) mContext.findViewById(R.id.map);
		// MapView must receive onCreate before getMap is called in aMapInit.
		mapView.onCreate(savedInstanceState);
		aMapInit();
		initReceiver();
		// Polls the device location: every 10s while an update is pending, otherwise every 60s
		if (locationThread != null) {
			locationThread.interrupt();
		}
		// The loop ends only when the thread is interrupted while sleeping, as onDestroy and
		// MyCount do; the first message is sent at once, so a location request goes out as soon as
		// the thread starts.
		locationThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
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
		initView();
	}

	private void initDate() {
		mDeviceModel = Application.getInstance().getDeviceModel();
		mLocationModel = Application.getInstance().getLocationModel();
	}

	/**
	 * Does nothing until a fix exists; otherwise it sets the title to the device name, passed
	 * through TextUtil.MaxTextLengthChange with limit 5, plus the status text, then redraws the
	 * only marker with a camera move and a drop animation.
	 */
	private void initView() {
		if (mLocationModel != null) {
			Main.tv_Title.setText(TextUtil.MaxTextLengthChange(5,
					Application.getmInstance().getDeviceModel().getDeviceName())
					+ refreshStatus(mLocationModel.getStatus()));
			// Clears the map first so the old marker is removed and only one device marker is
			// shown.
			aMap.clear();
			addMarker(new LatLng(mLocationModel.getLatitude(), mLocationModel
					.getLongitude()), R.drawable.pin, false, true, true);
		}
	}

	/**
	 * Maps the status code to a label: "1" gives sport, "2" gives stop, and null, "" or any other
	 * value such as "3" gives outline.
	 */
	private String refreshStatus(String status) {
		return TextUtils.isEmpty(status) ? getResources().getString(
				R.string.outline) : status.equals("1") ? getResources()
				.getString(R.string.sport) : status.equals("2") ? getResources()
				.getString(R.string.stop) : getResources().getString(
				R.string.outline);
	}

	/**
	 * Public entry point that lets the hosting screen redraw the title, the marker and the unread
	 * badge together.
	 */
	public void refreshView() {
		initView();
		refreshUnRead();
	}

	/**
	 * Both receivers are registered on the activity, so unReceiver must unregister them from the
	 * same context.
	 */
	private void initReceiver() {
		IntentFilter IntentFilter_a = new IntentFilter(
				Contents.BrodcastForUnreadChat);
		mContext.registerReceiver(getUnReadBroadcast, IntentFilter_a);
		IntentFilter IntentFilter_b = new IntentFilter(
				Contents.BrodcastForNewLocation);
		mContext.registerReceiver(newLocationBroadcast, IntentFilter_b);
	}

	/**
	 * Unregistering a receiver that was never registered throws, so the exception is swallowed to
	 * keep onDestroy going.
	 */
	private void unReceiver() {
		try {
			mContext.unregisterReceiver(getUnReadBroadcast);
			mContext.unregisterReceiver(newLocationBroadcast);
		} catch (Exception e) {

		}
	}

	/**
	 * The badge is hidden at 0, shows "99+" above 99 (for example 150), and shows the exact count
	 * otherwise (for example 7).
	 */
	private void refreshUnRead() {
		if (AppData.GetInstance().getUnReadChat() == 0) {
			tv_unread_chat.setVisibility(View.GONE);
		} else if (AppData.GetInstance().getUnReadChat() > 99) {
			tv_unread_chat.setText("99+");
			tv_unread_chat.setVisibility(View.VISIBLE);
		} else {
			tv_unread_chat.setText(String
					.valueOf(AppData.GetInstance().getUnReadChat()));
			tv_unread_chat.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_amplification:
			aMap.animateCamera(CameraUpdateFactory.zoomIn(), 1000, null);
			break;
		case R.id.btn_shrink:
			aMap.animateCamera(CameraUpdateFactory.zoomOut(), 1000, null);
			break;
		case R.id.btn_update_location:
			UpdateLocation();
			break;
		case R.id.btn_trajectory:
			startActivity(new Intent(mContext, HistoryTrackG.class));
			break;
		case R.id.btn_defend:
			etDialog();
			break;
		case R.id.btn_chat:
			startActivity(new Intent(mContext, Chat.class));
			break;
		case R.id.btn_call_out:
			callDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Shared by the guard and call dialogs; each builder cancels the previous one so only one is
	 * open at a time.
	 */
	Dialog dialog;

	private void etDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
		View view = mContext.getLayoutInflater().inflate(R.layout.dialog_et,
				null);
		dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = LayoutParams.FILL_PARENT;
		wl.height = LayoutParams.WRAP_CONTENT;
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv = (TextView) view.findViewById(R.id.tv);
		tv_title.setText(R.string.shouhu_open_text);
		tv.setText(R.string.please_input_number_jianting);
		final EditText et = (EditText) view.findViewById(R.id.et);
		et.setText(AppData.GetInstance().getDefendPhone());
		Button btn_OK = (Button) view.findViewById(R.id.btn_OK);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		// The trimmed number is saved as the default before Guard runs, so an empty entry is still
		// stored even though Guard then sends nothing.
		btn_OK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				AppData.GetInstance().setDefendPhone(
						et.getText().toString().trim());
				Guard(et.getText().toString().trim());
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Pre-fills the device's stored cell phone number; the call goes to whatever number is in the
	 * field when Call is pressed.
	 */
	private void callDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
		View view = mContext.getLayoutInflater().inflate(R.layout.dialog_call,
				null);
		dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = LayoutParams.FILL_PARENT;
		wl.height = LayoutParams.WRAP_CONTENT;
		final EditText et = (EditText) view.findViewById(R.id.et);
		et.setText(mDeviceModel.getCellPhone());
		Button btn_call = (Button) view.findViewById(R.id.btn_call);
		btn_call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Only an edited number is sent to the server; on success, SaveDeviceCellPhone's
				// reply triggers GetDeviceInfo to reload the stored number.
				if (!et.getText().toString()
						.equals(mDeviceModel.getCellPhone())) {
					SaveDeviceCellPhone(et.getText().toString());
				}
				// ACTION_CALL places the call directly instead of opening the dialer.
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
	 * Sends the guard command only for a non-empty number; the reply is handled under _Guard.
	 */
	private void Guard(String phoneNum) {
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
	 * The reply, handled under _GetLocation, carries coordinates, battery, address, status and
	 * DeviceUtcDate; the country code of the current locale is sent as the language.
	 */
	private void GetLocation() {
		WebService ws = new WebService(mContext, _GetLocation, false,
				"GetLocation");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		property.put("mapType", "Google");
		property.put("language", getResources().getConfiguration().locale.getCountry());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * Asks the server to request a fresh fix from the device; a Code 1 reply starts MyCount, which
	 * speeds up polling while the new fix is awaited.
	 */
	private void UpdateLocation() {
		WebService ws = new WebService(mContext, _UpdateLocation, false,
				"UpdateLocation");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	private void SaveDeviceCellPhone(String phoneNum) {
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
	 * Called only after a successful SaveDeviceCellPhone, so the cached device model picks up the
	 * changed cell phone.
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

	/**
	 * Every reply is parsed as JSON and dispatched on its request id; a parse or missing-key error
	 * is printed and the reply is otherwise ignored.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// Code 1 shows success, Code 4 shows nothing, and any other code shows the failure
			// toast.
			if (id == _Guard) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					MToast.makeText(R.string.send_command_success).show();
				} else if (Code == 4) {

				} else {
					MToast.makeText(R.string.send_command_fail).show();
				}
			} else if (id == _GetLocation) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					AppData.GetInstance().setLocation(result);
					// Remembers the previous fix's time before the model is replaced; on the first
					// reply the model is null and the field keeps its earlier value.
					if (mLocationModel != null) {
						DeviceUtcDate = mLocationModel.getDeviceUtcDate();
					}
					// A new model is built on each reply and pushed to Application, so the shared
					// model is replaced rather than updated in place.
					mLocationModel = new LocationModel();
					mLocationModel.setDeviceId(AppData.GetInstance()
							.getSelectDeviceId());
					mLocationModel.setDataType(jsonObject.getString("DataType"));
					mLocationModel
							.setLatitude(jsonObject.getDouble("Latitude"));
					mLocationModel.setLongitude(jsonObject
							.getDouble("Longitude"));
					mLocationModel.setDeviceUtcDate(jsonObject
							.getString("DeviceUtcDate"));
					mLocationModel.setBattery(jsonObject.getString("Battery"));
					mLocationModel.setAddress(jsonObject.getString("Address"));
					mLocationModel.setStatus(jsonObject.getString("status"));
					Application.getInstance().setLocationModel(mLocationModel);
					// A different DeviceUtcDate means a new fix, so a pending update is ended
					// (timer cancelled, spinner swapped back, success toast) and initView moves
					// the camera and drops the marker. The same date only redraws the marker in
					// place.
					if (!jsonObject.getString("DeviceUtcDate").equals(
							DeviceUtcDate)) {
						if (isUpdateLocation) {
							isUpdateLocation = false;
							mc.cancel();
							avl.setVisibility(View.INVISIBLE);
							btn_update_location.setVisibility(View.VISIBLE);
							MToast.makeText(R.string.location_suc).show();
						}
						initView();
					} else {
						aMap.clear();
						addMarker(new LatLng(mLocationModel.getLatitude(),
								mLocationModel.getLongitude()), R.drawable.pin,
								false, false, false);
					}
				}
			} else if (id == _UpdateLocation) {
				int Code = jsonObject.getInt("Code");
				if (Code == 1) {
					// Waits up to 60000 ms for the new fix, ticking each second; MyCount's
					// constructor switches polling to the 10s interval.
					mc = new MyCount(60000, 1000);
					mc.start();
				} else if (Code == 4) {

				} else {
					MToast.makeText(R.string.send_command_fail).show();
				}
			} else if (id == _SaveDeviceCellPhone) {
				int Code = jsonObject.getInt("Code");
				// On success the device info is re-fetched; Code 4 is silent and other codes show
				// the change-failed toast.
				if (Code == 1) {
					GetDeviceInfo();
				} else if (Code == 4) {

				} else {
					MToast.makeText(R.string.change_fail).show();
				}
			} else if (id == _GetDeviceInfo) {
				int Code = jsonObject.getInt("Code");
				// Copies the reply into the shared device model, including the new cell phone,
				// then redraws; note the height is read from the key "Heigth".
				if (Code == 1) {
					AppData.GetInstance().setDeviceInfo(result);
					mDeviceModel.setDeviceName(jsonObject
							.getString("DeviceName"));
					mDeviceModel.setDeviceId(jsonObject.getInt("DeviceId"));
					mDeviceModel.setSerialNumber(jsonObject
							.getString("SerialNumber"));
					mDeviceModel.setBirthday(jsonObject.getString("Birthday"));
					mDeviceModel.setGender(jsonObject.getString("Gender"));
					mDeviceModel.setHeight(jsonObject.getString("Heigth"));
					mDeviceModel.setWeight(jsonObject.getString("Weight"));
					mDeviceModel
							.setRelationship(jsonObject.getString("Relation"));
					mDeviceModel.setPhotoUrl(jsonObject.getString("HeadImg"));
					mDeviceModel
							.setCellPhone(jsonObject.getString("CellPhone"));
					initView();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The view returned by the info window adapter; addMarker inflates a new one on each call, and
	 * the adapter always returns the latest.
	 */
	private View infoWindow;
	private TextView tv_contents;

	/**
	 * getMap and setUpMap run only once, while the adapter and listeners are installed on every
	 * call.
	 */
	private void aMapInit() {
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
		// Returning a full view from getInfoWindow replaces the default window frame, so
		// getInfoContents is not used.
		aMap.setInfoWindowAdapter(new InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker mMarker) {
				return infoWindow;
			}

			@Override
			public View getInfoContents(Marker mMarker) {
				return null;
			}
		});
		aMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker mMarker) {
				mMarker.hideInfoWindow();
				ShowWindow = false;
			}
		});
		aMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker mMarker) {
				if (mMarker.isInfoWindowShown()) {
					mMarker.hideInfoWindow();
					ShowWindow = false;
				} else {
					mMarker.showInfoWindow();
					ShowWindow = true;
				}
				// Returning true consumes the click, so the map skips its default marker behaviour
				// and the code above alone toggles the window.
				return true;
			}
		});
	}

	/**
	 * Hides the built-in buttons because the layout has its own zoom and location buttons;
	 * registering this class as location source makes the map call activate for the phone's
	 * position.
	 */
	private void setUpMap() {
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
		aMap.setLocationSource(this);
		aMap.setMyLocationEnabled(true);
		geocoderSearch = new GeocodeSearch(mContext);
		geocoderSearch.setOnGeocodeSearchListener(this);
	}

	/**
	 * MarkerIndex and isAddress are not read here. isMove animates the camera to the point at the
	 * current zoom, and isJump drops the marker in with jumpPoint.
	 */
	private void addMarker(LatLng latLng, int MarkerIndex, boolean isAddress,
			boolean isMove, boolean isJump) {
		if (isMove) {
			aMap.animateCamera(
					CameraUpdateFactory.newCameraPosition(new CameraPosition(
							latLng, aMap.getCameraPosition().zoom, 0, 30)),
					1000, null);
		}
		// The marker icon is rendered from an inflated layout whose head image is loaded from
		// Contents.IMAGEVIEW_URL plus the device photo path.
		markerOption = new MarkerOptions();
		markerOption.draggable(true);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.baby_marker, null);
		ImageView iv_head = (ImageView) view.findViewById(R.id.iv_head);
		ImageLoader.getInstance().displayImage(
				Contents.IMAGEVIEW_URL
						+ Application.getInstance().getDeviceModel()
								.getPhotoUrl(), iv_head,
				new AnimateFirstDisplayListener());
		markerOption.icon(BitmapDescriptorFactory.fromView(view));
		mMarker = aMap.addMarker(markerOption);
		mMarker.setPosition(latLng);
		if (isJump) {
			jumpPoint(mMarker, latLng);
		}
		mMarker.setTitle("mMarker");
		// Each call replaces the info window view and its text field, so the window always belongs
		// to the most recent marker.
		infoWindow = mContext.getLayoutInflater().inflate(
				R.layout.main_info_window, null);
		tv_contents = (TextView) infoWindow.findViewById(R.id.tv_contents);
		String addressStr = mLocationModel.getAddress();
		String address = "";
		// Put each comma-separated part of the address on its own line
		if (addressStr.contains(",")) {
			for (int i = 0; i < addressStr.split(",").length; i++) {
				address = address + addressStr.split(",")[i] + "\n";
			}
		} else {
			address = addressStr + "\n";
		}
		// With an address from the server, the window is filled at once; without one, a reverse
		// geocode is started and onRegeocodeSearched fills the window later.
		if (!TextUtils.isEmpty(mLocationModel.getAddress())) {
			String LocationType = "";
			// DataType "3" is shown as WIFI, "1" as GPS, and any other value as LBS.
			if (mLocationModel.getDataType().equals("3")) {
				LocationType = "WIFI";
			} else if (mLocationModel.getDataType().equals("1")) {
				LocationType = "GPS";
			} else {
				LocationType = "LBS";
			}
			// Builds the window text: the address lines, then battery with "%", then the fix type,
			// then a line with the converted DeviceUtcDate.
			String str = address
					+ getResources().getString(R.string.electricity)
					+ getResources().getString(R.string.mh)
					+ mLocationModel.getBattery() + "%" + "   "
					+ getResources().getString(R.string.state)
					+ getResources().getString(R.string.mh) + LocationType
					+ "\n"
					+ getResources().getString(R.string.last_location_time)
					+ getResources().getString(R.string.mh)
					+ DateConversion.TimeChange(
							DateConversion.converTime(mLocationModel
									.getDeviceUtcDate()), "");
			tv_contents.setText(str);
			mMarker.showInfoWindow();
		} else {
			getAddress(new LatLonPoint(latLng.latitude, latLng.longitude));
		}
	}

	// Drops the marker from 100px above its position with a bounce animation
	public void jumpPoint(final Marker marker, final LatLng latLng) {
		// Each frame interpolates linearly between the raised start point and the target using the
		// bounce curve, for example at 750 ms of 1500 the input fraction is 0.5. Frames are
		// re-posted every 16 ms until the curve reaches 1.0, which leaves the marker at latLng.
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		// The offset is applied in screen pixels and converted back to a LatLng, so the drop
		// height is the same at any zoom.
		Projection proj = aMap.getProjection();
		Point startPoint = proj.toScreenLocation(latLng);
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final long duration = 1500;
		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = interpolator.getInterpolation((float) (elapsed) / duration);
				double lng = t * latLng.longitude + (1 - t)
						* startLatLng.longitude;
				double lat = t * latLng.latitude + (1 - t)
						* startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				aMap.invalidate();
				if (t < 1.0) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	/**
	 * Holds the last reverse-geocoded address, or the no-result text when the lookup fails.
	 */
	String mAddress;

	/**
	 * Asynchronous reverse geocode within 200 metres in AMap coordinates; the result arrives in
	 * onRegeocodeSearched.
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}

	boolean firstLoad = true;
	/**
	 * First non-zero phone position; once set, later fixes only turn the my-location layer off.
	 */
	LatLng mLatLng = null;

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (aLocation != null) {
			// A 0 latitude or longitude is treated as no fix yet. The camera is centred on the
			// phone only when there is no device fix to show.
			if (mLatLng == null) {
				if (aLocation.getLatitude() != 0
						&& aLocation.getLongitude() != 0) {
					mLatLng = new LatLng(aLocation.getLatitude(),
							aLocation.getLongitude());
					if (mLocationModel == null) {
						aMap.animateCamera(
								CameraUpdateFactory
										.newCameraPosition(new CameraPosition(
												mLatLng, aMap
														.getCameraPosition().zoom,
												0, 30)), 1000, null);
					}
				}
			} else {
				aMap.setMyLocationEnabled(false);
			}
		}
	}

	/**
	 * Creates and starts the high-accuracy phone location client only if none is running, so
	 * repeated calls from the map and from onResume do not start a second client.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(mContext);
			mLocationOption = new AMapLocationClientOption();
			mlocationClient.setLocationListener(this);
			mLocationOption
					.setLocationMode(AMapLocationMode.Hight_Accuracy);
			mlocationClient.setLocationOption(mLocationOption);
			mlocationClient.startLocation();
		}
	}

	/**
	 * Stops and destroys the client and nulls it, so the next activate creates a fresh one.
	 */
	@Override
	public void deactivate() {
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only rCode 0 with a non-empty formatted address fills the info window; every other
		// result code, and an empty address, only sets mAddress to the no-result text.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null
					&& !TextUtils.isEmpty(result.getRegeocodeAddress()
							.getFormatAddress())) {
				String LocationType = "";
				if (mLocationModel.getDataType().equals("3")) {
					LocationType = "WIFI";
				} else if (mLocationModel.getDataType().equals("1")) {
					LocationType = "GPS";
				} else {
					LocationType = "LBS";
				}
				mAddress = result.getRegeocodeAddress().getFormatAddress();
				String str = mAddress
						+ "\n"
						+ getResources().getString(R.string.electricity)
						+ getResources().getString(R.string.mh)
						+ mLocationModel.getBattery() + "%" + "   "
						+ getResources().getString(R.string.state)
						+ getResources().getString(R.string.mh) + LocationType
						+ "\n"
						+ getResources().getString(R.string.last_location_time)
						+ getResources().getString(R.string.mh)
						+ DateConversion.TimeChange(
								DateConversion.converTime(mLocationModel
										.getDeviceUtcDate()), "");
				tv_contents.setText(str);
				mMarker.showInfoWindow();
			} else {
				mAddress = getResources().getString(R.string.no_result);
			}
		} else if (rCode == 27) {
			mAddress = getResources().getString(R.string.no_result);
		} else if (rCode == 32) {
			mAddress = getResources().getString(R.string.no_result);
		} else {
			mAddress = getResources().getString(R.string.no_result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// If the selected device changed since this model was loaded, the cached models are
		// cleared and reloaded; otherwise the marker is redrawn in place without moving the
		// camera.
		if (mLocationModel != null) {
			if (mLocationModel.getDeviceId() != AppData.GetInstance()
					.getSelectDeviceId()) {
				Application.getInstance().clear();
				initDate();
				if (mLocationModel == null) {
					aMap.clear();
				}
				initView();
			} else {
				aMap.clear();
				addMarker(new LatLng(mLocationModel.getLatitude(),
						mLocationModel.getLongitude()), R.drawable.pin, false,
						false, false);
			}
		}
		// Requests a fix at once instead of waiting for the next poll, then restarts the phone
		// location client that onPause stopped.
		GetLocation();
		activate(null);
		refreshUnRead();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		deactivate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Interrupting the thread ends its sleep with InterruptedException, which exits the polling
	 * loop.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		unReceiver();
		if (locationThread != null) {
			locationThread.interrupt();
			locationThread = null;
		}
	}

	/**
	 * Countdown for a requested location update; its constructor switches the screen into waiting
	 * mode, and onFinish switches it back if no new fix arrived first.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			// Set before the thread restarts, so the new loop sleeps 10s after its first immediate
			// request.
			isUpdateLocation = true;
			btn_update_location.setVisibility(View.INVISIBLE);
			avl.setVisibility(View.VISIBLE);
			// Restart polling so the faster interval takes effect at once
			if (locationThread != null) {
				locationThread.interrupt();
				locationThread = null;
			}
			locationThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) {
							mhandler.sendEmptyMessage(0);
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
		public void onFinish() {
			isUpdateLocation = false;
			avl.setVisibility(View.INVISIBLE);
			btn_update_location.setVisibility(View.VISIBLE);
			MToast.makeText(R.string.no_location_info).show();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			millisUntilFinished = millisUntilFinished / 1000;
		}
	}
}
