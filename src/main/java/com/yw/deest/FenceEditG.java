/*
 * Lets the user create or edit one circular geofence on a Google map and save it through a web
 * service. The "position" extra picks a fence from the application's fence list, and -1 means a
 * new fence. The fence centre, held in centerLatLng, comes from a map tap, from the first location
 * fix (new fences only) or from the stored fence. The radius is the seek bar value plus 200. Both
 * feed createFence, which redraws the fence, and the save button sends the fence to the server;
 * onWebServiceReceive handles the reply.
 */
package com.yw.deest;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.yw.model.GeoFenceModel;
import com.yw.utils.AppData;
import com.yw.utils.Application;
import com.yw.utils.WebService;
import com.yw.views.MToast;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FenceEditG extends FragmentActivity implements View.OnClickListener, GoogleMap.OnMyLocationChangeListener, WebService.WebServiceListener
{
	/**
	 * The two request ids are passed to WebService and come back as callbackId, so
	 * onWebServiceReceive can tell an add reply from an update reply.
	 */
	private final int _SetGeoFence = 0;
	private final int _UpdateGeoFence = 1;
	private FenceEditG mContext;
	private TextView tv_radius;
	/**
	 * Index into mGeoFenceList of the fence being edited, or -1 when a new fence is being created.
	 */
	private int position;
	private List<GeoFenceModel> mGeoFenceList;
	private GeoFenceModel mGeoFenceModel;
	private GoogleMap mMap;
	/**
	 * Stays null until a map tap, a location fix or an edited fence sets it; saving and redrawing
	 * both depend on it.
	 */
	private LatLng centerLatLng = null;
	/**
	 * Last usable device position; once it is set, onMyLocationChange turns off location tracking.
	 */
	LatLng mLatLng = null;
	private Marker mMarker;
	private EditText et_name;
	private CheckBox cb_entry;
	private CheckBox cb_exit;
	private SeekBar sb;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fence_editg);
		mContext = FenceEditG.this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_amplification).setOnClickListener(this);
		findViewById(R.id.btn_shrink).setOnClickListener(this);
		tv_radius = (TextView) findViewById(R.id.tv_radius);
		et_name = (EditText) findViewById(R.id.et_name);
		cb_entry = (CheckBox) findViewById(R.id.cb_entry);
		cb_exit = (CheckBox) findViewById(R.id.cb_exit);
		sb = (SeekBar) findViewById(R.id.sb);
		// Progress runs from 0 to 800 and every use adds 200, so the radius is 200 to 1000 metres;
		// for example, progress 300 gives 500 m.
		sb.setMax(800);
		sb.setProgress(0);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				tv_radius.setText(getResources().getString(R.string.radius) + getResources().getString(R.string.mh) + String.valueOf(progress + 200) + getResources().getString(R.string.m));
				// Before any centre is known there is nothing to draw, so only the label changes.
				if (centerLatLng != null)
				{
					createFence();
				}
			}
		});
		// The map has to be set up and the list loaded before the edit branch below, which reads
		// mGeoFenceList and moves and draws on mMap.
		setUpMapIfNeeded();
		position = getIntent().getIntExtra("position", -1);
		initDate();
		if (position != -1)
		{
			mGeoFenceModel = mGeoFenceList.get(position);
			et_name.setText(mGeoFenceModel.getFenceName());
			cb_entry.setChecked(mGeoFenceModel.getEntry().equals("1"));
			cb_exit.setChecked(mGeoFenceModel.getExit().equals("1"));
			centerLatLng = new LatLng(mGeoFenceModel.getLat(), mGeoFenceModel.getLng());
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(centerLatLng, 16, 0, 30)), 1000, null);
			// A stored radius of 450 gives progress 250. setProgress fires onProgressChanged only
			// when the value changes, so for a 200 m fence (progress 0) nothing is drawn by it,
			// and the explicit createFence call below covers that case.
			sb.setProgress(mGeoFenceModel.getRadius() - 200);
			createFence();
		}
	}

	private void initDate()
	{
		mGeoFenceList = Application.getInstance().getFenceList();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			// The same button adds a fence when none was chosen and updates the chosen one
			// otherwise.
			if (position == -1)
			{
				SetGeoFence();
			}
			else
			{
				UpdateGeoFence();
			}
			break;
		case R.id.btn_amplification:
			mMap.animateCamera(CameraUpdateFactory.zoomIn(), 1000, null);
			break;
		case R.id.btn_shrink:
			mMap.animateCamera(CameraUpdateFactory.zoomOut(), 1000, null);
			break;
		}
	}

	/** 添加围栏 */
	private void SetGeoFence()
	{
		// Nothing is sent, and no message is shown, when the name is blank or no centre has been
		// picked.
		String fenceName = et_name.getText().toString().trim();
		if (TextUtils.isEmpty(fenceName) || centerLatLng == null)
		{
			return;
		}
		WebService ws = new WebService(mContext, _SetGeoFence, true, "SetGeoFence");
		HashMap<String, Object> Property = new HashMap<String, Object>();
		Property.put("loginName", AppData.GetInstance().getLoginName());
		Property.put("password", AppData.GetInstance().getPwd());
		Property.put("deviceId", AppData.GetInstance().getSelectDeviceId());
		Property.put("fenceName", fenceName);
		Property.put("lat", String.valueOf(centerLatLng.latitude));
		Property.put("lng", String.valueOf(centerLatLng.longitude));
		// Radius goes as a whole number of metres, and entry and exit as 1 or 0, while lat and lng
		// are sent as strings.
		Property.put("radius", sb.getProgress() + 200);
		Property.put("entry", cb_entry.isChecked() ? 1 : 0);
		Property.put("exit", cb_exit.isChecked() ? 1 : 0);
		Property.put("mapType", "Google");
		// This sends the locale's country code, for example "US", not its language code.
		Property.put("language", getResources().getConfiguration().locale.getCountry());
		ws.addWebServiceListener(mContext);
		ws.SyncGet(Property);
	}

	/** 修改围栏 */
	private void UpdateGeoFence()
	{
		// Same checks and fields as SetGeoFence, except that the stored fence's id replaces the
		// device id so the server changes that fence.
		String fenceName = et_name.getText().toString().trim();
		if (TextUtils.isEmpty(fenceName) || centerLatLng == null)
		{
			return;
		}
		WebService ws = new WebService(mContext, _UpdateGeoFence, true, "UpdateGeoFence");
		HashMap<String, Object> Property = new HashMap<String, Object>();
		Property.put("loginName", AppData.GetInstance().getLoginName());
		Property.put("password", AppData.GetInstance().getPwd());
		Property.put("geoFenceId", mGeoFenceModel.getGeofenceID());
		Property.put("fenceName", fenceName);
		Property.put("lat", String.valueOf(centerLatLng.latitude));
		Property.put("lng", String.valueOf(centerLatLng.longitude));
		Property.put("radius", sb.getProgress() + 200);
		Property.put("entry", cb_entry.isChecked() ? 1 : 0);
		Property.put("exit", cb_exit.isChecked() ? 1 : 0);
		Property.put("mapType", "Google");
		Property.put("language", getResources().getConfiguration().locale.getCountry());
		ws.addWebServiceListener(mContext);
		ws.SyncGet(Property);
	}

	@Override
	public void onWebServiceReceive(String MethodName, int callbackId, String result)
	{
		try
		{
			JSONObject json = new JSONObject(result);
			// Only Code 1 counts as success. It sets RESULT_OK and closes the screen; any other
			// code shows a failure toast and leaves the screen open. A reply that is not valid
			// JSON, or has no Code, is only logged.
			if (callbackId == _SetGeoFence)
			{
				int Code = json.getInt("Code");
				if (Code == 1)
				{
					MToast.makeText(R.string.add_success).show();
					setResult(RESULT_OK);
					finish();
				}
				else
				{
					MToast.makeText(R.string.add_fail).show();
				}
			}
			else if (callbackId == _UpdateGeoFence)
			{
				int Code = json.getInt("Code");
				if (Code == 1)
				{
					MToast.makeText(R.string.change_success).show();
					setResult(RESULT_OK);
					finish();
				}
				else
				{
					MToast.makeText(R.string.change_fail).show();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * MarkerIndex is a drawable resource id used as the icon, and the new marker is kept in
	 * mMarker; with isMove the camera also zooms to 18 on the point.
	 */
	private void addMarker(LatLng mLatLng, int MarkerIndex, boolean isMove)
	{
		MarkerOptions mMarkerOptions = new MarkerOptions();
		mMarkerOptions.position(mLatLng);
		mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(MarkerIndex));
		mMarker = mMap.addMarker(mMarkerOptions);
		if (isMove)
		{
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, 18, 0, 30)), 1000, null);
		}
	}

	public static Bitmap convertViewToBitmap(View view)
	{
		// UNSPECIFIED specs let the view take its own preferred size, which the layout call then
		// applies before the drawing cache is built and returned.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	private void setUpMapIfNeeded()
	{
		if (mMap == null)
		{
			// mMap stays null if the fragment gives no map yet, and then setUpMap is skipped.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null)
			{
				setUpMap();
			}
		}
	}

	private void setUpMap()
	{
		mMap.setOnMyLocationChangeListener(this);
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		// The layout's own zoom buttons (btn_amplification, btn_shrink) are used instead of the
		// map's zoom controls.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
		{
			@Override
			public void onMapClick(LatLng point)
			{
				tv_radius.setText(getResources().getString(R.string.radius) + getResources().getString(R.string.mh) + String.valueOf(sb.getProgress() + 200) + getResources().getString(R.string.m));
				// A tap moves the centre but keeps the current radius.
				centerLatLng = point;
				createFence();
			}
		});
	}

	private void createFence()
	{
		// Clearing first removes the previous marker and circle, so exactly one fence is on the
		// map after each call. The circle radius is in metres.
		mMap.clear();
		addMarker(centerLatLng, R.drawable.area_quan_center, false);
		mMap.addCircle(new CircleOptions().center(centerLatLng).radius(sb.getProgress() + 200).strokeColor(mContext.getResources().getColor(R.color.blue)).fillColor(mContext.getResources().getColor(R.color.blue_t)).strokeWidth(10));
	}

	@Override
	public void onMyLocationChange(Location location)
	{
		if (location != null)
		{
			// Fixes with a zero latitude or longitude are ignored and do not count as a position.
			if (location.getLatitude() != 0 && location.getLongitude() != 0)
			{
				mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
				// Only a new fence follows the device: it is centred on the fix, and the radius is
				// reset to 200 m. In edit mode the stored centre is kept.
				if (position == -1)
				{
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, 16, 0, 30)), 1000, null);
					centerLatLng = mLatLng;
					sb.setProgress(0);
					createFence();
					tv_radius.setText(getResources().getString(R.string.radius) + getResources().getString(R.string.mh) + String.valueOf(200) + getResources().getString(R.string.m));
				}
			}
			if (mLatLng != null)
			{
				// After the first usable fix the location layer is switched off, so later fixes do
				// not move the fence again.
				mMap.setMyLocationEnabled(false);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Application.getInstance().setShow(true);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Application.getInstance().setShow(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Application.getInstance().removeActivity(this);
		// The map may never have been obtained, so location is turned off only when mMap exists.
		if (mMap != null)
		{
			mMap.setMyLocationEnabled(false);
		}
	}
}
