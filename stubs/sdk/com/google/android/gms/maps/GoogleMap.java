// Stand-in for the Google Maps SDK (renders no map): markers, overlays, camera, info windows, taps, "my location".
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface CancelableCallback {
		void onFinish();
	}

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private static final long LOCATION_INTERVAL = 2000;

	final FrameLayout view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 4, 0, 0);
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapClickListener onMapClickListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private Marker infoWindowMarker;
	private View infoWindow;
	private boolean myLocationEnabled;
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (onMyLocationChangeListener != null) {
				onMyLocationChangeListener.onMyLocationChange(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private final Marker.Owner owner = new Marker.Owner() {
		@Override
		public void showInfoWindow(final Marker marker) {
			hideInfoWindow(infoWindowMarker);
			View window = null;
			if (infoWindowAdapter != null) {
				window = infoWindowAdapter.getInfoWindow(marker);
				if (window == null) {
					// With no adapter, or one that returns null from both methods, nothing is
					// shown, whereas the real map falls back to its default window showing the
					// title.
					window = infoWindowAdapter.getInfoContents(marker);
				}
			}
			if (window == null) {
				return;
			}
			// The window stays a live view, so its child views can take touches; the real map
			// draws it as a static image.
			window.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onInfoWindowClickListener != null) {
						onInfoWindowClickListener.onInfoWindowClick(marker);
					}
				}
			});
			// It sits at the top centre of the map view, not above its marker as on the real map.
			view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
			infoWindowMarker = marker;
			infoWindow = window;
		}

		@Override
		public void hideInfoWindow(Marker marker) {
			if (marker != null && marker == infoWindowMarker) {
				view.removeView(infoWindow);
				infoWindowMarker = null;
				infoWindow = null;
			}
		}

		@Override
		public boolean isInfoWindowShown(Marker marker) {
			return marker == infoWindowMarker;
		}

		@Override
		public void remove(Marker marker) {
			hideInfoWindow(marker);
			markers.remove(marker);
		}
	};

	GoogleMap(Context context) {
		view = new MapSurface(context);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	// Fixes come from the GPS and network providers: the last known ones at once, then each update.
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		handler.removeCallbacksAndMessages(null);
		if (!enabled) {
			locationManager.removeUpdates(locationListener);
			return;
		}
		for (String provider : PROVIDERS) {
			final Location last = locationManager.getLastKnownLocation(provider);
			if (last != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						locationListener.onLocationChanged(last);
					}
				});
			}
			locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, 0, locationListener,
					Looper.getMainLooper());
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	// The camera is set at once; nothing is animated.
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		camera = update.apply(camera);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, owner);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		owner.hideInfoWindow(infoWindowMarker);
		markers.clear();
		circles.clear();
		polylines.clear();
	}

	private double scale() {
		return 256 * Math.pow(2, camera.zoom);
	}

	private static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	// A tap on a marker is a marker click; a tap elsewhere is a map click at the point under it.
	// Unless the listener returns true, the default follows: the camera moves to the marker and its info window shows.
	private void tap(float x, float y) {
		double dx = x - view.getWidth() / 2.0, dy = y - view.getHeight() / 2.0;
		double slop = 24 * view.getResources().getDisplayMetrics().density;
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			LatLng p = marker.getPosition();
			double mx = (worldX(p.longitude) - worldX(camera.target.longitude)) * scale();
			double my = (worldY(p.latitude) - worldY(camera.target.latitude)) * scale();
			// A hit is any tap within 24dp of the marker's point; the icon and its anchor are not
			// used, unlike the real map, which hits the drawn icon.
			if (Math.hypot(mx - dx, my - dy) <= slop) {
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
					camera = new CameraPosition(p, camera.zoom, camera.tilt, camera.bearing);
					marker.showInfoWindow();
				}
				return;
			}
		}
		double wx = worldX(camera.target.longitude) + dx / scale();
		double wy = worldY(camera.target.latitude) + dy / scale();
		mapClick(new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180));
	}

	private void mapClick(LatLng point) {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}

	private class MapSurface extends FrameLayout {
		MapSurface(Context context) {
			super(context);
			setBackgroundColor(0xFFF2EFE9);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				tap(event.getX(), event.getY());
			}
			return true;
		}

		// A click without a place (performClick) is a map click at the camera target.
		@Override
		public boolean performClick() {
			super.performClick();
			mapClick(camera.target);
			return true;
		}
	}
}
