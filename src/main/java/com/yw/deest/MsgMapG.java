/*
 * Shows one message's location on a Google map as a single marker built from the device's photo,
 * with an info window that lists the message's address and time. onCreate sets up the map and its
 * listeners first. It then reads the MsgModel extra and the current DeviceModel and calls
 * addMarker, which needs mMap, the message's coordinates and the device's photo URL. The custom
 * info window adapter reads mMsgModel each time it renders. The my-location layer stays on only
 * until a usable device fix has arrived, and onDestroy turns it off again.
 */
package com.yw.deest;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.model.DeviceModel;
import com.yw.model.MsgModel;
import com.yw.utils.AnimateFirstDisplayListener;
import com.yw.utils.Contents;
import com.yw.utils.Application;
import com.yw.utils.DateConversion;

public class MsgMapG extends FragmentActivity implements OnClickListener,OnMyLocationChangeListener{
	private MsgMapG mContext;
	private GoogleMap mMap;
	private DeviceModel mDeviceModel;
	private Marker mMarker;
	private MsgModel mMsgModel;
	boolean firstLoad = true;
	/**
	 * First device location with nonzero latitude and longitude; it stays null until then, and
	 * onMyLocationChange uses that null check to tell the first usable fix from later ones.
	 */
	LatLng mLatLng = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.msg_mapg);
		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_amplification).setOnClickListener(this);
		findViewById(R.id.btn_shrink).setOnClickListener(this);
		
		// The map is set up before the marker is added because addMarker uses mMap directly.
		setUpMapIfNeeded();
		
		mMsgModel = (MsgModel) getIntent().getSerializableExtra("MsgModel");
		mDeviceModel = Application.getInstance().getDeviceModel();
		// The marker goes at the message's own coordinates, and the camera is moved onto it.
		addMarker(new LatLng(mMsgModel.getLat(), mMsgModel.getLng()),true);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_amplification:
			// Zooms one level in or out, animated over 1000 ms with no completion callback.
			mMap.animateCamera(CameraUpdateFactory.zoomIn(),1000,null);
			break;
		case R.id.btn_shrink:
			mMap.animateCamera(CameraUpdateFactory.zoomOut(), 1000, null);
			break;

		default:
			break;
		}
	}
	
	private void addMarker(LatLng mLatLng,boolean isMove){
		// Clearing first removes any earlier marker, so the map holds only this one.
		mMap.clear();
		MarkerOptions mMarkerOptions = new MarkerOptions();
		mMarkerOptions.position(mLatLng);
		mMarkerOptions.title("mMarker");
		// The marker layout is inflated without a parent, and its head image is handed to
		// ImageLoader with the photo URL appended to Contents.IMAGEVIEW_URL; the bitmap is taken
		// from the view straight after, so it shows whatever the ImageView holds at that moment.
		View view = (LayoutInflater.from(mContext)).inflate(R.layout.baby_marker, null);
		ImageView iv_head = (ImageView) view.findViewById(R.id.iv_head);
		ImageLoader.getInstance().displayImage(Contents.IMAGEVIEW_URL+mDeviceModel.getPhotoUrl(), iv_head,new AnimateFirstDisplayListener());
		mMarkerOptions.icon(BitmapDescriptorFactory
				.fromBitmap(convertViewToBitmap(view)));
		mMarker = mMap.addMarker(mMarkerOptions);
		// The info window opens at once, so the address and time show without a tap.
		mMarker.showInfoWindow();
		if(isMove){
			// The camera animates over 1000 ms to the marker at zoom 18, with tilt 0 and bearing
			// 30.
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, 18, 0, 30)), 1000, null);
		}
	}

	/**
	 * Renders a parentless view into a Bitmap: measuring with UNSPECIFIED lets the view take its
	 * natural size, and layout places it at 0,0 with that size. The drawing cache is then built
	 * and returned as it is.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	/**
	 * Supplies the info window for every marker: both callbacks fill and return the single view
	 * inflated when the adapter is created, so each render overwrites the previous text.
	 */
	class CustomInfoWindowAdapter implements InfoWindowAdapter {
	    private final View mWindow = mContext.getLayoutInflater().inflate(R.layout.main_info_window, null);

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

	    /**
	     * Builds the text from mMsgModel, not from the marker passed in: each comma-separated part
	     * of the address gets its own line, followed by a time line made from two string resources
	     * and the converted creation time. For example "A,B," splits into "A" and "B", because
	     * Java drops trailing empty parts, which gives "A\nB\n" before the time line.
	     */
	    private void render(Marker marker, View view) {
	    	TextView tv_contents = (TextView) view.findViewById(R.id.tv_contents);
	    	String str = "";
	    	String addressStr = mMsgModel.getAddress();
	    	if(addressStr.contains(",")){
	    		for (int i = 0; i < addressStr.split(",").length; i++) {
	    			str+=addressStr.split(",")[i]+"\n";
				}
	    	}else{
	    		str+=addressStr+"\n";
	    	}
	    	str+=getResources().getString(R.string.msg_time)+getResources().getString(R.string.mh)+DateConversion.TimeChange(DateConversion.converTime(mMsgModel.getCreated()),"");
	    	tv_contents.setText(str);
	    	
	    }
	}
	
	/**
	 * Looks up the map only while mMap is null; when getMap() returns null, nothing is installed
	 * and mMap stays null.
	 */
	private void setUpMapIfNeeded() {
	    if (mMap == null) {
	        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
	                .getMap();
	        if (mMap != null) {
	        	setUpMap();
		        // Returning true consumes the click, so the map's default handling does not run
		        // and the listener only toggles the info window.
		        mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
	        	
					@Override
					public boolean onMarkerClick(Marker mMarker) {
						if(mMarker.isInfoWindowShown()){
							mMarker.hideInfoWindow();
						}else{
							mMarker.showInfoWindow();
						}
						return true;
					}
				});
	        }
	    }
	}
	/**
	 * Installs the custom info window and the location listener, turns on the my-location layer
	 * and hides the built-in zoom and my-location buttons, since this screen has its own zoom
	 * buttons.
	 */
	private void setUpMap() {
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMyLocationChangeListener(this);
		mMap.setMyLocationEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
	}

	@Override
	public void onMyLocationChange(Location location) {
		if(location!=null){
			if(mLatLng==null){
				if(location.getLatitude()!=0&&location.getLongitude()!=0){
					mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
					if(mMsgModel==null){
						mMap.animateCamera(CameraUpdateFactory
								.newCameraPosition(new CameraPosition(mLatLng, 18, 0, 30)), 1000, null);
					}
				}
			}else{
				// Stop location updates once a position is known
				mMap.setMyLocationEnabled(false);
			}
		}
	}


	  
	@Override
	public void onResume() {
		super.onResume();
		// The shared Application flag is true only between this screen's onResume and onPause.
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
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters this activity from Application and turns off the my-location layer, so no
		// more location callbacks reach it.
		Application.getInstance().removeActivity(this);
		if (mMap != null) {
			mMap.setMyLocationEnabled(false);
		}
	}
	
}
