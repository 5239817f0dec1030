// Stand-in for the Google Maps SDK (renders no map): a change of the camera, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	private final CameraPosition position;
	private final float zoomBy;

	CameraUpdate(CameraPosition position, float zoomBy) {
		this.position = position;
		this.zoomBy = zoomBy;
	}

	CameraPosition apply(CameraPosition camera) {
		if (position != null) {
			return position;
		}
		return new CameraPosition(camera.target, camera.zoom + zoomBy, camera.tilt, camera.bearing);
	}
}
