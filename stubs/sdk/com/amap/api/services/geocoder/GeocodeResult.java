// Stand-in for the AMap search SDK: the result type of a forward geocode, which the stand-in never runs.
package com.amap.api.services.geocoder;

public class GeocodeResult {
	private GeocodeResult() {
	}
}
