// Stand-in for the AMap location SDK: fixes from Android's LocationManager, delivered on the main looper.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
	private static final long INTERVAL = 2000;

	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private AMapLocationClientOption option = new AMapLocationClientOption();

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (listener != null) {
				listener.onLocationChanged(new AMapLocation(location));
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

	public AMapLocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void startLocation() {
		for (String provider : option.mode.providers) {
			final Location last = locationManager.getLastKnownLocation(provider);
			if (last != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updates.onLocationChanged(last);
					}
				});
			}
			// Fixes come only from the Android providers named by the mode, with none of the AMap
			// SDK's own network positioning, so tests must supply them through Robolectric's
			// LocationManager.
			locationManager.requestLocationUpdates(provider, INTERVAL, 0, updates, Looper.getMainLooper());
		}
	}

	public void stopLocation() {
		handler.removeCallbacksAndMessages(null);
		locationManager.removeUpdates(updates);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}
}
