/*
 * Shows one alarm message's position on an AMap 2D map. onCreate sets up the map and reads the
 * MsgModel passed in the intent and the current DeviceModel. addMarker then drops a marker drawn
 * from the device photo with a bounce, centres the camera on it and opens an info window with the
 * address lines and the message time. The activity is also its own location source: location
 * starts when the map activates it, and stops after the first usable fix or when the activity
 * pauses. Replies for the two geofence request ids show the server message, and on success close
 * the screen with RESULT_OK.
 */
package com.yw.deest;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.model.DeviceModel;
import com.yw.model.MsgModel;
import com.yw.utils.AnimateFirstDisplayListener;
import com.yw.utils.Contents;
import com.yw.utils.Application;
import com.yw.utils.DateConversion;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgMap extends BaseActivity implements View.OnClickListener, LocationSource,
AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener, WebService.WebServiceListener {
	private MsgMap mContext;
	private GeocodeSearch geocoderSearch;
	private AMap aMap;
	private MapView mapView;
	/**
	 * Message to display, read from the "MsgModel" serializable extra. addMarker reads its
	 * coordinates, address and time.
	 */
	private MsgModel mMsgModel;
	/**
	 * Supplies the photo path used for the marker icon.
	 */
	private DeviceModel mDeviceModel;
	// 宝贝标记
	private Marker mMarker;
	private MarkerOptions markerOption;
	/**
	 * Built in addMarker and returned by the InfoWindowAdapter, so it must exist before
	 * showInfoWindow is called.
	 */
	private View infoWindow;
	private TextView tv_contents;
	private final int _SetGeoFence = 0x0000;
	private final int _UpdateGeoFence = 0x0001;
	/**
	 * Tracks whether the info window is open. The marker and info window click handlers keep it in
	 * step.
	 */
	private boolean ShowWindow = true;
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	private UiSettings mUiSettings;
	boolean firstLoad = true;
	/**
	 * Last usable device location. Once it is set, onLocationChanged turns the location layer off.
	 */
	LatLng mLatLng = null;

	/**
	 * mapView.onCreate must receive the saved state before getMap is used, so aMapInit follows it.
	 * The intent must carry the "MsgModel" extra, because its coordinates are read without a null
	 * check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.msg_map);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_amplification).setOnClickListener(this);
		findViewById(R.id.btn_shrink).setOnClickListener(this);
		mapView = (MapView) mContext.findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		aMapInit();
		mMsgModel = (MsgModel) getIntent().getSerializableExtra("MsgModel");
		// Must be loaded before addMarker, which reads the device photo path from it.
		mDeviceModel = Application.getInstance().getDeviceModel();
		// The address lookup is skipped, the marker bounces in and the camera moves to it.
		addMarker(new LatLng(mMsgModel.getLat(), mMsgModel.getLng()), false, true, true);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			this.finish();
			break;
		case R.id.btn_amplification: // 放大
			// Zoom buttons change the zoom by one level with a 1000 ms animation.
			aMap.animateCamera(CameraUpdateFactory.zoomIn(), 1000, null);
			break;
		case R.id.btn_shrink: // 缩小
			aMap.animateCamera(CameraUpdateFactory.zoomOut(), 1000, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Both geofence ids are handled alike. Code 1 shows the server Message, sets RESULT_OK and
	 * finishes; any other code only shows the message.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		JSONObject jsonObject;
		int code;
		try {
			jsonObject = new JSONObject(result);
			if (id == _SetGeoFence) {
				code = jsonObject.getInt("Code");
				if (code == 1) {
					MToast.makeText(jsonObject.getString("Message")).show();
					setResult(RESULT_OK);
					this.finish();
				} else {
					MToast.makeText(jsonObject.getString("Message")).show();
				}
			} else if (id == _UpdateGeoFence) {
				code = jsonObject.getInt("Code");
				if (code == 1) {
					MToast.makeText(jsonObject.getString("Message")).show();
					setResult(RESULT_OK);
					this.finish();
				} else {
					MToast.makeText(jsonObject.getString("Message")).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化AMap对象
	 */
	private void aMapInit() {

		// Map setup runs once per map object, but the adapter and listeners below are set on every
		// call. getInfoWindow returns the whole infoWindow view, so the map uses it as the entire
		// window and getInfoContents returns null.
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
			setUpMap();
		}
		// 设置自定义InfoWindow界面
		aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {

				return infoWindow;
			}

			@Override
			public View getInfoContents(Marker marker) {

				return null;
			}
		});

		// 设置InfoWindow的点击事件
		aMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker mMarker) {
				
				// Tapping the info window closes it and records the closed state.
				mMarker.hideInfoWindow();
				ShowWindow = false;
			}
		});
		// 监听点击事件
		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker mMarker) {

				// Tapping the marker toggles its info window.
				if (mMarker.isInfoWindowShown()) {
					mMarker.hideInfoWindow();
					ShowWindow = false;
				} else {
					mMarker.showInfoWindow();
					ShowWindow = true;
				}

				// Returning true skips the map's own marker-click handling, which would open the
				// info window again after this toggle.
				return true;
			}
		});
	}

	/**
	 * 添加Marker
	 * 
	 * @param isAddress
	 *            是否需要更新Marker的地址信息
	 */
	private void addMarker(LatLng latLng, boolean isAddress, boolean isJump,
			boolean isMove) {

		// A reverse geocode starts only when isAddress is true. This screen passes false.
		if (isAddress) {
			getAddress(new LatLonPoint(latLng.latitude, latLng.longitude));
		}

		// The icon is a bitmap taken from an inflated layout. Its image view is given to
		// ImageLoader with Contents.IMAGEVIEW_URL plus the device photo path.
		markerOption = new MarkerOptions();
		markerOption.draggable(true);
		View view = LayoutInflater.from(mContext).inflate(R.layout.baby_marker,
				null);
		ImageView iv_head = (ImageView) view.findViewById(R.id.iv_head);
		ImageLoader.getInstance().displayImage(
				Contents.IMAGEVIEW_URL + mDeviceModel.getPhotoUrl(), iv_head,
				new AnimateFirstDisplayListener());
		markerOption.icon(BitmapDescriptorFactory.fromView(view));

		mMarker = aMap.addMarker(markerOption);
		mMarker.setPosition(latLng);

		if (isJump) {
			jumpPoint(mMarker, latLng);
		}
		if (isMove) {
			// Keeps the current zoom and moves to the point with tilt 0 and bearing 30 over 1000
			// ms.
			aMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(latLng, aMap
							.getCameraPosition().zoom, 0.0f, 30.0f)), 1000,
					null);
		}
		
		mMarker.setTitle("mMarker");
		// The info window view is rebuilt for each marker and filled before showInfoWindow below,
		// because the adapter returns this field.
		infoWindow = mContext.getLayoutInflater().inflate(
				R.layout.main_info_window, null);
		tv_contents = (TextView) infoWindow.findViewById(R.id.tv_contents);
		
		String addressStr = mMsgModel.getAddress(); 
		String address = "";
		// Each comma-separated part goes on its own line, so "A,B" becomes "A\nB\n", and an
		// address without a comma becomes one line. The message address must be non-null.
		if (addressStr.contains(",")) {
			for (int i=0; i<addressStr.split(",").length; i++) {
				address += (addressStr.split(",")[i] + "\n");
			}
		} else {
			address = addressStr + "\n";
		}
		// The time line is the message-time label, the separator string and Created, parsed by
		// converTime and formatted by TimeChange.
		String str = address + getResources().getString(R.string.msg_time) + getResources().getString(R.string.mh) + DateConversion.TimeChange(DateConversion.converTime(mMsgModel.getCreated()), "");
		tv_contents.setText(str);
		mMarker.showInfoWindow();

	}

	/**
	 * Drops the marker from 100 screen pixels above its target. The target is projected to the
	 * screen, shifted up and projected back, so the drop height looks the same at any zoom. A
	 * Runnable on a Handler of the calling thread re-runs every 16 ms and places the marker at t *
	 * target + (1 - t) * start, with t from a BounceInterpolator over 1500 ms. It stops once t
	 * reaches 1; for example, t = 0 puts the marker at the start and t = 0.5 puts it halfway.
	 */
	public void jumpPoint(final Marker marker, final LatLng latLng) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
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
				float t = interpolator.getInterpolation((float) elapsed
						/ duration);
				double lng = t * latLng.longitude + (1 - t)
						* startLatLng.longitude;
				double lat = t * latLng.latitude + (1 - t)
						* startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				aMap.invalidate();// 刷新地图
				if (t < 1.0) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	/**
	 * 响应逆地理编码
	 */
	public void getAddress(final LatLonPoint latLonPoint) {

		// Reverse-geocodes the point within 200 metres using AMap coordinates, and the result
		// arrives in onRegeocodeSearched. geocoderSearch is created in setUpMap, so this works
		// only after aMapInit.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}

	/**
	 * Registers this activity as the location source, hides the built-in location and zoom
	 * buttons, starts at zoom 15, shows the scale bar, and creates the geocoder with this activity
	 * as listener.
	 */
	private void setUpMap() {

		// 设置定位监听
		aMap.setLocationSource(this);

		// 设置默认定位按钮是否显示
		aMap.getUiSettings().setMyLocationButtonEnabled(false);

		// 设置地图默认的缩放按钮是否显示
		aMap.getUiSettings().setZoomControlsEnabled(false);

		// 设置地图缩放级别
		aMap.moveCamera(CameraUpdateFactory.zoomTo(15));

		// Enabling the location layer makes the map call activate on this source.
		aMap.setMyLocationEnabled(true);

		mUiSettings.setScaleControlsEnabled(true);

		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {

		// Fixes with 0 latitude or 0 longitude are ignored. The camera follows the device only
		// while mMsgModel is null. Once a usable fix has been stored, the location layer is turned
		// off.
		if (aLocation != null) {
			if (aLocation.getLatitude() != 0 && aLocation.getLongitude() != 0) {
				mLatLng = new LatLng(aLocation.getLatitude(),
						aLocation.getLongitude());
				if (mMsgModel == null) {
					aMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(new CameraPosition(mLatLng, aMap
									.getCameraPosition().zoom, 0.0f, 30.0f)),
							1000, null);
				}
			}
			if (mLatLng != null) {
				aMap.setMyLocationEnabled(false);
			}
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {

		// The client is built and started only when none exists, and deactivate clears it so a
		// later activate builds a new one. It runs in high-accuracy mode and sends fixes to
		// onLocationChanged.
		if (mlocationClient == null) {
			mlocationClient = new AMapLocationClient(this);
			mLocationOption = new AMapLocationClientOption();
			// 设置定位监听
			mlocationClient.setLocationListener(this);
			// 设置为高精度定位模式
			mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 设置定位参数
			mlocationClient.setLocationOption(mLocationOption);
			// 开始定位
			mlocationClient.startLocation();
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Stops and releases the client. The map calls this, and so does onPause.
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	/**
	 * 地理编码部分回调函数
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	/**
	 * 逆地理编码部分回调函数
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				TextUtils.isEmpty(result.getRegeocodeAddress().getFormatAddress());
			}
		}
	}
	
	/**
	 * Each lifecycle step is forwarded to the MapView, which needs them to manage its own state.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		// Pausing also stops location updates, and a later activate restarts them with a new
		// client.
		deactivate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

}
