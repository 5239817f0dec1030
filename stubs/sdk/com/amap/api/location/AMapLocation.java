// Stand-in for the AMap location SDK: a fix handed to an AMapLocationListener, copied from an Android Location.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	AMapLocation(Location location) {
		super(location);
	}
}
