// Stand-in for the Google Maps SDK (renders no map): the map's own controls, of which the stand-in draws none.
package com.google.android.gms.maps;

public final class UiSettings {
	UiSettings() {
	}

	// No controls are drawn, so there is nothing to show or hide.
	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
