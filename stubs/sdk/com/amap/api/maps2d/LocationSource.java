// Stand-in for the AMap 2D map SDK (renders no map): the app's "my location" source, switched by the map.
package com.amap.api.maps2d;

public interface LocationSource {
	void activate(OnLocationChangedListener listener);

	void deactivate();

	// The stand-in draws no my-location layer, so it takes no fixes back from the source.
	interface OnLocationChangedListener {
	}
}
