// Stand-in for the AMap 2D map SDK (renders no map): markers, camera, info windows, marker taps, the LocationSource.
package com.amap.api.maps2d;

import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 4, 0, 0);
	private LocationSource locationSource;
	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
	};
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private Marker infoWindowMarker;
	private View infoWindow;

	private final Marker.Owner owner = new Marker.Owner() {
		@Override
		public void showInfoWindow(final Marker marker) {
			hideInfoWindow(infoWindowMarker);
			View window = null;
			if (infoWindowAdapter != null) {
				window = infoWindowAdapter.getInfoWindow(marker);
				if (window == null) {
					window = infoWindowAdapter.getInfoContents(marker);
				}
			}
			// When the adapter gives no view, or there is no adapter, nothing shows; the real SDK
			// falls back to its default title-and-snippet window.
			if (window == null) {
				return;
			}
			window.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onInfoWindowClickListener != null) {
						onInfoWindowClickListener.onInfoWindowClick(marker);
					}
				}
			});
			// The window is pinned to the map's top centre, not drawn above the marker as in the
			// real SDK.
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
	};

	AMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled) {
			locationSource.activate(myLocationListener);
		} else {
			locationSource.deactivate();
		}
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
	}

	// The camera is set at once; nothing is animated.
	public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public Marker addMarker(MarkerOptions options) {
		// The options are ignored: the real SDK takes the marker's position, title and icon from
		// them, while this marker gets none of them from addMarker.
		Marker marker = new Marker(owner);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		owner.hideInfoWindow(infoWindowMarker);
		markers.clear();
	}

	public void invalidate() {
		view.invalidate();
	}

	// A tap within reach of a placed marker is a click on the topmost such marker. Unless the listener
	// returns true, the default follows: the camera moves to the marker and its info window shows.
	void tap(float x, float y) {
		Projection projection = getProjection();
		double slop = 24 * view.getResources().getDisplayMetrics().density;
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			LatLng position = marker.getPosition();
			if (position == null) {
				continue;
			}
			Point p = projection.toScreenLocation(position);
			if (Math.hypot(p.x - x, p.y - y) <= slop) {
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
					camera = new CameraPosition(position, camera.zoom, camera.tilt, camera.bearing);
					marker.showInfoWindow();
				}
				return;
			}
		}
	}
}
