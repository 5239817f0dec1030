// Stand-in for the Google Maps SDK (renders no map): a circle kept on a GoogleMap (not drawn).
package com.google.android.gms.maps.model;

public final class Circle {
	private final CircleOptions options;

	public Circle(CircleOptions options) {
		this.options = options;
	}
}
