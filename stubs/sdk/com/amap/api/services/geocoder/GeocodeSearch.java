// Stand-in for the AMap search SDK: reverse geocoding by Android's Geocoder, answered on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class GeocodeSearch {
	public static final String AMAP = "autonavi";
	private static final int SUCCESS = 0;
	// One of the failure codes the callers tell apart.
	private static final int FAILURE = 27;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				RegeocodeResult result = null;
				int code = SUCCESS;
				try {
					List<Address> found = new Geocoder(context).getFromLocation(query.point.getLatitude(),
							query.point.getLongitude(), 1);
					result = new RegeocodeResult(new RegeocodeAddress(found.isEmpty() ? null : format(found.get(0))));
				} catch (IOException e) {
					// Only an IOException gives FAILURE; finding nothing still gives SUCCESS with
					// null address text.
					code = FAILURE;
				}
				final RegeocodeResult answer = result;
				final int rCode = code;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onRegeocodeSearched(answer, rCode);
					}
				});
			}
		}).start();
	}

	/**
	 * Joins the Geocoder's address lines with ", "; the form follows the device's geocoder, not
	 * AMap.
	 */
	private static String format(Address address) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			text.append(i == 0 ? "" : ", ").append(address.getAddressLine(i));
		}
		return text.toString();
	}
}
