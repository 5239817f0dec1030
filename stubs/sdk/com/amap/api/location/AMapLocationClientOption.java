// Stand-in for the AMap location SDK: the client's settings; the mode names the Android providers it asks.
package com.amap.api.location;

import android.location.LocationManager;

public class AMapLocationClientOption {
	public enum AMapLocationMode {
		Hight_Accuracy(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);

		final String[] providers;

		AMapLocationMode(String... providers) {
			this.providers = providers;
		}
	}

	AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;

	public void setLocationMode(AMapLocationMode mode) {
		this.mode = mode;
	}
}
