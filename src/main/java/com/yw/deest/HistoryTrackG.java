/*
 * Shows a device's recorded track for one chosen day on a Google map and can replay it point by
 * point. Picking a day in the calendar dialog sends a history request to the web service. The
 * reply fills pointList, places a start marker plus one marker for each later point, and shows the
 * playback bar. Checking the play box starts a background thread once; it posts a message at an
 * interval set by the speed bar, and the handler moves pb_play forward by one, draws a red segment
 * from the previous point and moves the position marker. pb_play's progress is the shared index
 * into pointList, so its max is set from the list size before any playback.
 */
package com.yw.deest;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.yw.calendar.KCalendar;
import com.yw.calendar.KCalendar.OnCalendarClickListener;
import com.yw.calendar.KCalendar.OnCalendarDateChangedListener;
import com.yw.model.DeviceModel;
import com.yw.model.HistoryPointModel;
import com.yw.model.LocationModel;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.DateConversion;
import com.yw.utils.WebService;
import com.yw.utils.WebService.WebServiceListener;
import com.yw.views.MToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史轨迹
 */
public class HistoryTrackG extends FragmentActivity implements OnClickListener, OnMyLocationChangeListener,
		WebServiceListener {

	/**
	 * Points to this activity so that anonymous listeners and the info window adapter can reach
	 * its resources and inflater.
	 */
	private HistoryTrackG mContext;
	private GoogleMap mMap;
	/**
	 * Holds the marker most recently created by addMarker, which is either the device's last
	 * location or the current replay position. Each addMarker call replaces the reference.
	 */
	private Marker mMarker;
	/**
	 * The user's own first non-zero location fix. finishPlay centres on it when there is no device
	 * location.
	 */
	private LatLng mLatLng;
	private TextView tv_time;
	private ProgressBar pb_play;
	private SeekBar sb_speed;
	private CheckBox cb_play, cb_follow;
	private LinearLayout ll_bottom;
	private EditText et_content;
	private Thread playThread;

	private DeviceModel mDeviceModel;
	private LocationModel mLocationModel;
	/**
	 * Track points in server order. Index i is drawn when pb_play's progress reaches i, so valid
	 * progress values run from 0 to size-1.
	 */
	private List<HistoryPointModel> pointList;
	private Marker startMarker;
	/**
	 * One options object reused by addHistoryPoint for every history marker; only the position and
	 * title change between addMarker calls.
	 */
	MarkerOptions mMarkerOptions;
	/**
	 * Runs on the main thread for each tick posted by playThread. Ticks that arrive while the play
	 * box is unchecked do nothing, so pausing only unchecks the box and leaves the thread running.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 处理线程发送过来的消息
			try {
				if (cb_play.isChecked()) {
					// Progress is moved forward before the list is read, so with 3 points (max 2)
					// the first two ticks draw segments 0→1 and 1→2. The third tick finds progress
					// equal to max and disables the play button.
					if (pb_play.getProgress() < pb_play.getMax()) {
						pb_play.setProgress(pb_play.getProgress() + 1);
						LatLng point1 = new LatLng(pointList.get(pb_play.getProgress()).getLat(), pointList.get(
								pb_play.getProgress()).getLng());
						LatLng point2 = new LatLng(pointList.get(pb_play.getProgress() - 1).getLat(),
								pointList.get(pb_play.getProgress() - 1).getLng());
						drawLine(point1, point2);
						tv_time.setText(pointList.get(pb_play.getProgress()).getDeviceUtcDate());
					} else {
						cb_play.setChecked(false);
						cb_play.setClickable(false);
						cb_play.setButtonDrawable(R.drawable.noplay);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Guards playThread.start(): a Thread can be started only once, and a second start would throw
	 * IllegalThreadStateException.
	 */
	private boolean isRun = false;
	Dialog dialog;
	KCalendar calendar;
	/**
	 * The last selected day in the "/"-separated form the calendar reports. It reopens the dialog
	 * on that month and is also used to build the request time range.
	 */
	String date = null;// 选中时间

	Calendar today, yesterday;
	private final int _GetDevicesHistory = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history_trackg);
		mContext = this;

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_amplification).setOnClickListener(this);
		findViewById(R.id.btn_shrink).setOnClickListener(this);
		findViewById(R.id.btn_replay).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
		tv_time = (TextView) findViewById(R.id.tv_time);
		pb_play = (ProgressBar) findViewById(R.id.pb_play);
		sb_speed = (SeekBar) findViewById(R.id.sb_speed);
		cb_play = (CheckBox) findViewById(R.id.cb_play);
		cb_follow = (CheckBox) findViewById(R.id.cb_follow);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);

		setUpMapIfNeeded();
		initData();
		initMoment();

		// The loop ends only when onDestroy interrupts the sleep. Example: speed progress 50 gives
		// (100-50+10)*20 = 1200 ms between ticks; 100 gives 200 ms and 0 gives 2200 ms.
		playThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep((100 - sb_speed.getProgress() + 10) * 20);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		sb_speed.setMax(100);// 代表0.2~2.2秒
		sb_speed.setProgress(50);

		// Only checking starts the thread, and only the first time. Later checks or unchecks just
		// switch the handler's work on or off.
		cb_play.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (!isRun) {
						playThread.start();
						isRun = true;
					}
				}
			}
		});

	}

	private void initData() {
		mDeviceModel = Application.getInstance().getDeviceModel();
		mLocationModel = Application.getInstance().getLocationModel();

		// Without a device location, no marker is placed and the camera is left for
		// onMyLocationChange to move.
		if (mLocationModel != null) {
			addMarker(new LatLng(mLocationModel.getLatitude(), mLocationModel.getLongitude()), R.drawable.location_pin_sos,
					true);
			mMarker.setTitle(getResources().getString(R.string.device_location));
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			calendarDialog();
			break;
		case R.id.btn_finish:
			finishPlay();
			break;
		case R.id.btn_amplification:
			mMap.animateCamera(CameraUpdateFactory.zoomIn(), 1000, null);
			break;
		case R.id.btn_shrink:
			mMap.animateCamera(CameraUpdateFactory.zoomOut(), 1000, null);
			break;
		// Redraws from scratch: clearing the map removes the red segments already drawn. Setting
		// the box checked fires the listener, which starts the thread if it has not run yet.
		case R.id.btn_replay:
			pb_play.setProgress(0);
			cb_play.setChecked(true);
			cb_play.setClickable(true);
			cb_play.setButtonDrawable(R.drawable.cb_play);
			mMap.clear();
			addStartMarker(new LatLng(pointList.get(0).getLat(), pointList.get(0).getLng()));
			addHistoryPoint();
			break;
		default:
			break;
		}

	}

	/**
	 * Any earlier dialog is cancelled so that only one calendar dialog is open at a time.
	 */
	private void calendarDialog() {
		if (dialog != null) {
			dialog.cancel();
		}

		View view = mContext.getLayoutInflater().inflate(R.layout.dialog_calendar, null);

		dialog = new Dialog(mContext, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();

		Date maxDate = new Date();
		calendar = (KCalendar) view.findViewById(R.id.calendar);
		// Limits selection to today and earlier. Clicks on days outside the limit arrive as
		// onCalendarNorClick.
		calendar.setMaxDay(maxDate);// 今天以前
		final TextView tv_calendar_month = (TextView) view.findViewById(R.id.tv_calendar_month);
		tv_calendar_month.setText(calendar.getCalendarYear() + "/" + calendar.getCalendarMonth() + "/");

		// Reopens on the previously chosen month and highlights that day, using the year and month
		// fields of the stored date.
		if (this.date != null) {
			int years = Integer.parseInt(this.date.split("/")[0]);
			int month = Integer.parseInt(this.date.split("/")[1]);
			tv_calendar_month.setText(years + "/" + month);
			calendar.showCalendar(years, month);
			calendar.setCalendarDayBgColor(this.date, R.drawable.calendar_date_focused);
		}

		calendar.setOnCalendarClickListener(new OnCalendarClickListener() {

			// The grid shows days from the neighbouring months. Clicking one of them changes the
			// month instead of selecting it. Example: while January (1) is shown, a December date
			// gives 1-12 = -11, so lastMonth runs. Any date from the shown month is selected,
			// stored, requested and the dialog closes.
			public void onCalendarClick(int row, int col, String dateFormat) {
				int month = Integer.parseInt(dateFormat.split("/")[1]);
				if (calendar.getCalendarMonth() - month == 1 || calendar.getCalendarMonth() - month == -11) {
					calendar.lastMonth();

				} else if (month - calendar.getCalendarMonth() == 1 || month - calendar.getCalendarMonth() == -11) {
					calendar.nextMonth();
				} else {
					calendar.removeAllBgColor();
					calendar.setCalendarDayBgColor(dateFormat, R.drawable.calendar_date_focused);
					date = dateFormat;
					GetDevicesHistory(date);
					dialog.cancel();
				}

			}

			@Override
			public void onCalendarNorClick() {
				MToast.makeText(mContext.getResources().getString(R.string.donot_select) + date).show();
			}
		});

		calendar.setOnCalendarDateChangedListener(new OnCalendarDateChangedListener() {

			public void onCalendarDateChanged(int year, int month) {
				tv_calendar_month.setText(year + "/" + month);
			}
		});

		ImageButton btn_last_month = (ImageButton) view.findViewById(R.id.btn_last_month);
		btn_last_month.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				calendar.lastMonth();
			}
		});

		ImageButton btn_next_month = (ImageButton) view.findViewById(R.id.btn_next_month);
		btn_next_month.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				calendar.nextMonth();
			}
		});
		TextView tv_calendar_now = (TextView) view.findViewById(R.id.tv_calendar_now);
		tv_calendar_now.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				calendar.toNow();
			}
		});

		dialog.onWindowAttributesChanged(wl);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * 停止播放
	 */
	private void finishPlay() {
		pb_play.setProgress(0);
		cb_play.setChecked(false);
		cb_play.setClickable(true);
		cb_play.setButtonDrawable(R.drawable.cb_play);

		if (mLocationModel != null) {
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(mLocationModel
					.getLatitude(), mLocationModel.getLongitude()), mMap.getCameraPosition().zoom, 0, 30)), 1000, null);
			mMap.clear();
			addMarker(new LatLng(mLocationModel.getLatitude(), mLocationModel.getLongitude()),
					R.drawable.location_pin_sos, true);
			mMarker.setTitle(getResources().getString(R.string.device_location));
		} else {
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, mMap
					.getCameraPosition().zoom, 0, 30)), 1000, null);
			mMap.clear();
		}
		ll_bottom.setVisibility(View.GONE);
	}

	/**
	 * yesterday is set one calendar day back through Calendar.add, which rolls across month and
	 * year boundaries.
	 */
	private void initMoment() {
		today = Calendar.getInstance();
		yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);

	}

	/**
	 * 历史轨迹
	 * 
	 * @param date
	 */
	private void GetDevicesHistory(String date) {
		WebService ws = new WebService(this, _GetDevicesHistory, true, "GetDevicesHistory");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("loginName", AppData.GetInstance().getLoginName());
		property.put("password", AppData.GetInstance().getPwd());
		property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		property.put("startTime", date + " 00:00");
		property.put("endTime", date + " 23:59");
		property.put("showLBS", 1);
		property.put("selectCount", 500);
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(result);
			switch (id) {
			case _GetDevicesHistory:

				if (jsonObject.getInt("Code") == 1) {
					pointList = new ArrayList<HistoryPointModel>();
					JSONArray array = jsonObject.getJSONArray("Devices");
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						HistoryPointModel mHistoryPointModel = new HistoryPointModel();
						mHistoryPointModel.setLocationID(item.getString("LocationID"));
						mHistoryPointModel.setDeviceUtcDate(item.getString("DeviceUtcDate"));
						mHistoryPointModel.setLat(item.getDouble("Lat"));
						mHistoryPointModel.setLng(item.getDouble("Lng"));
						mHistoryPointModel.setSpeed(item.getString("Speed"));
						mHistoryPointModel.setDataType(item.getString("DataType"));
						pointList.add(mHistoryPointModel);
					}
					// Max is the last valid index, so the handler stops before reading past the
					// end of pointList.
					pb_play.setMax(pointList.size() - 1);
					ll_bottom.setVisibility(View.VISIBLE);
					pb_play.setProgress(0);

					// A new day's track always starts paused at point 0. The user must press play.
					cb_play.setChecked(false);
					cb_play.setClickable(true);
					cb_play.setButtonDrawable(R.drawable.cb_play);

					addStartMarker(new LatLng(pointList.get(0).getLat(), pointList.get(0).getLng()));
					addHistoryPoint();

				} else {
					MToast.makeText(R.string.data_null).show();
				}

				break;

			default:
				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Clears everything on the map, including any earlier position marker and segments. It then
	 * zooms to 18 with bearing 30 on the first point and gives that point a title made of device
	 * name, location type and converted time.
	 */
	private void addStartMarker(LatLng latLng) {
		mMap.clear();

		mMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(new CameraPosition(latLng, 18, 0, 30)), 1000, null);

		MarkerOptions mMarkerOptions = new MarkerOptions();
		mMarkerOptions.position(latLng);
		mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_point));
		startMarker = mMap.addMarker(mMarkerOptions);

		String str = mDeviceModel.getDeviceName()
				+ "\n"
				+ getLocationType(pointList.get(0).getDataType())
				+ "\n"
				+ DateConversion.TimeChange(DateConversion.converTime(pointList.get(0).getDeviceUtcDate()), "");
		startMarker.setTitle(str);
	}

	/**
	 * Index 0 is skipped because the start marker already covers it. Each later point is placed
	 * 0.00001 degrees of latitude below its recorded position and gets the same three-line title
	 * as the start marker.
	 */
	private void addHistoryPoint() {
		mMarkerOptions = new MarkerOptions();
		mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.history_point));
		for (int i = 0; i < pointList.size(); i++) {
			if (i > 0) {
				mMarkerOptions.position(new LatLng(pointList.get(i).getLat() - 0.00001, pointList.get(i).getLng()));
				String str = mDeviceModel.getDeviceName()
						+ "\n"
						+ getLocationType(pointList.get(i).getDataType())
						+ "\n"
						+ DateConversion
								.TimeChange(DateConversion.converTime(pointList.get(i).getDeviceUtcDate()), "");
				mMarkerOptions.title(str);
				mMap.addMarker(mMarkerOptions);
			}
		}
	}

	/**
	 * Called once per tick with point1 as the new point and point2 as the previous one. The
	 * segment is geodesic, and the position marker moves to point1 with its info window open.
	 */
	private void drawLine(LatLng point1, LatLng point2) {
		PolylineOptions polylineOptions = new PolylineOptions().add(point1, point2).color(Color.RED);
		Polyline edge = mMap.addPolyline(polylineOptions);
		edge.setGeodesic(true);

		// Removing before adding keeps only one position marker, because addMarker overwrites
		// mMarker with the new one; a watch without a fix has none until the first tick.
		if (mMarker != null) {
			mMarker.remove();
		}

		addMarker(point1, R.drawable.location_pin_sos, false);
		// The title reads pb_play's progress again, which the handler has already advanced, so it
		// describes point1.
		String str = mDeviceModel.getDeviceName()
				+ "\n"
				+ getLocationType(pointList.get(pb_play.getProgress()).getDataType())
				+ "\n"
				+ DateConversion.TimeChange(
						DateConversion.converTime(pointList.get(pb_play.getProgress()).getDeviceUtcDate()), "");

		mMarker.setTitle(str);
		mMarker.showInfoWindow();
		// With follow checked, the camera pans to every new point and keeps the user's current
		// zoom.
		if (cb_follow.isChecked()) {
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(point1,
					mMap.getCameraPosition().zoom, 0, 30)), 1000, null);
		}
	}

	/**
	 * Maps the point's DataType code: "1" gives GPS, "2" gives LBS, and any other value gives
	 * WiFi.
	 */
	private String getLocationType(String type) {
		return type.equals("1") ? "GPS" : (type.equals("2") ? "LBS" : "WiFi");
	}

	/**
	 * 添加标记
	 * 
	 * @param latLng
	 */
	private void addMarker(LatLng latLng, int MarkerIndex, boolean isMove) {
		MarkerOptions mMarkerOptions = new MarkerOptions();
		mMarkerOptions.position(latLng);
		mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(MarkerIndex));

		mMarker = mMap.addMarker(mMarkerOptions);
		if (isMove) {
			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(latLng, 16, 0, 30)), 1000, null);
		}
	}

	/**
	 * Measures with UNSPECIFIED specs so the view takes its natural size, lays it out at that
	 * size, and returns the drawing cache built from it.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();

		return bitmap;
	}

	/**
	 * All map listeners are attached only when the fragment returns a map. Later calls find mMap
	 * already set and do nothing.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				setUpMap();
				mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
					public boolean onMarkerClick(Marker mMarker) {
						if (mMarker.isInfoWindowShown()) {
							mMarker.hideInfoWindow();
						} else {
							mMarker.showInfoWindow();
						}
						// Returning true skips the map's default marker handling, which would move the
						// camera to the marker and open its info window again.
						return true;
					}
				});
				mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
					// Tapping an open info window closes it, matching the marker tap behaviour
					// above.
					public void onInfoWindowClick(Marker marker) {// 点击事件
						if (marker.isInfoWindowShown()) {
							marker.hideInfoWindow();
						} else {
							marker.showInfoWindow();
						}
					}
				});
			}

		}
	}

	private void setUpMap() {
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMyLocationChangeListener(this);
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);

	}

	/**
	 * One inflated view is reused for every marker and filled with that marker's title, which
	 * holds the multi-line device, type and time text. Because getInfoWindow returns a view, the
	 * map uses it as the whole window.
	 */
	class CustomInfoWindowAdapter implements InfoWindowAdapter {

		private final View mWindow;

		CustomInfoWindowAdapter() {
			mWindow = mContext.getLayoutInflater().inflate(R.layout.main_info_window, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		private void render(Marker marker, View view) {
			String title = marker.getTitle();
			TextView tv_contents = (TextView) view.findViewById(R.id.tv_contents);
			tv_contents.setText(title);
		}

	}

	@Override
	public void onMyLocationChange(Location location) {
		if (location != null) {
			if (mLatLng == null) {
				if (location.getLatitude() != 0 && location.getLongitude() != 0) {
					mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
					if (mLocationModel == null) {
						mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, 16, 0, 30)),
								1000, null);
					}
				}

			} else {
				mMap.setMyLocationEnabled(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tells the shared Application that this screen is in the foreground; onPause clears the
		// flag.
		Application.getInstance().setShow(true);

	}

	@Override
	public void onPause() {
		super.onPause();
		Application.getInstance().setShow(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Interrupting playThread wakes its sleep with InterruptedException and ends its loop, so no
	 * more ticks reach the handler.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Application.getInstance().removeActivity(this);
		if (mMap != null) {
			mMap.setMyLocationEnabled(false);
		}
		if (playThread != null) {
			playThread.interrupt();
		}
	}
}
