// Stand-in for the Google Maps SDK (renders no map): a polyline kept on a GoogleMap (not drawn).
package com.google.android.gms.maps.model;

public final class Polyline {
	private final PolylineOptions options;
	private boolean geodesic;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public void setGeodesic(boolean geodesic) {
		this.geodesic = geodesic;
	}
}
