// Stand-in for the Google Maps SDK (renders no map): a marker on a GoogleMap; the map shows its info window.
package com.google.android.gms.maps.model;

public final class Marker {
	// The map that holds the marker.
	public interface Owner {
		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);

		boolean isInfoWindowShown(Marker marker);

		void remove(Marker marker);
	}

	private final Owner owner;
	private final LatLng position;
	private String title;

	public Marker(MarkerOptions options, Owner owner) {
		this.owner = owner;
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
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

	public void remove() {
		owner.remove(this);
	}
}
