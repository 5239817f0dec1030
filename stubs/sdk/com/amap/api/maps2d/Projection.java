// Stand-in for the AMap 2D map SDK (renders no map): map point <-> view pixel, Web Mercator around the camera target.
package com.amap.api.maps2d;

import android.graphics.Point;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;

public final class Projection {
	private final double scale, centerX, centerY, width, height;

	Projection(CameraPosition camera, int width, int height) {
		scale = 256 * Math.pow(2, camera.zoom);
		centerX = worldX(camera.target.longitude);
		centerY = worldY(camera.target.latitude);
		this.width = width;
		this.height = height;
	}

	private static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public Point toScreenLocation(LatLng point) {
		return new Point((int) Math.round((worldX(point.longitude) - centerX) * scale + width / 2),
				(int) Math.round((worldY(point.latitude) - centerY) * scale + height / 2));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = centerX + (point.x - width / 2) / scale;
		double y = centerY + (point.y - height / 2) / scale;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}
}
