// Stand-in for the AMap 2D map SDK (renders no map): what a new marker is made from.
package com.amap.api.maps2d.model;

public final class MarkerOptions {
	boolean draggable;
	BitmapDescriptor icon;

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
