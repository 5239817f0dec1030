// Stand-in for the AMap 2D map SDK (renders no map): a change of the camera, made by CameraUpdateFactory.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.CameraPosition;

public final class CameraUpdate {
	private final CameraPosition position;
	private final Float zoomTo;
	private final float zoomBy;

	CameraUpdate(CameraPosition position, Float zoomTo, float zoomBy) {
		this.position = position;
		this.zoomTo = zoomTo;
		this.zoomBy = zoomBy;
	}

	CameraPosition apply(CameraPosition camera) {
		if (position != null) {
			return position;
		}
		float zoom = zoomTo != null ? zoomTo : camera.zoom + zoomBy;
		return new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing);
	}
}
