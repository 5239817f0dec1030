// Stand-in for the AMap 2D map SDK (renders no map): a marker on an AMap; the map shows its info window.
package com.amap.api.maps2d.model;

public final class Marker {
	// The map that holds the marker.
	public interface Owner {
		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);

		boolean isInfoWindowShown(Marker marker);
	}

	private final Owner owner;
	private LatLng position;
	private String title;

	public Marker(Owner owner) {
		this.owner = owner;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void showInfoWindow() {
		owner.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		owner.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return owner.isInfoWindowShown(this);
	}
}
