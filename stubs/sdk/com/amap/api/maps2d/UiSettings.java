// Stand-in for the AMap 2D map SDK (renders no map): the map's own controls, of which the stand-in draws none.
package com.amap.api.maps2d;

public final class UiSettings {
	UiSettings() {
	}

	// No controls are drawn, so there is nothing to show or hide.
	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setScaleControlsEnabled(boolean enabled) {
	}
}
