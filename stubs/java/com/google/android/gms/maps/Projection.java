// Stand-in for the Google Maps SDK (com.google.android.gms.maps.Projection), which no registry
// serves: turns screen pixels into map points for one camera position, with the Web Mercator
// projection (the world is 256 dp wide at zoom 0 and doubles with each zoom level).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final CameraPosition camera;
	private final double density;
	// Screen position of the camera target: the middle of the map view inside its padding
	private final double centreX;
	private final double centreY;

	Projection(View view, CameraPosition camera, int[] padding) {
		this.camera = camera;
		int[] origin = new int[2];
		int width = 0;
		int height = 0;
		double density = 1.0;
		if (view != null) {
			view.getLocationOnScreen(origin);
			width = view.getWidth();
			height = view.getHeight();
			density = view.getResources().getDisplayMetrics().density;
		}
		this.density = density;
		centreX = origin[0] + padding[0] + (width - padding[0] - padding[2]) / 2.0;
		centreY = origin[1] + padding[1] + (height - padding[1] - padding[3]) / 2.0;
	}

	public LatLng fromScreenLocation(Point point) {
		double world = worldSize(camera.zoom, density);
		double x = lngToX(camera.target.longitude) + (point.x - centreX) / world;
		double y = latToY(camera.target.latitude) + (point.y - centreY) / world;
		y = Math.max(0.0, Math.min(1.0, y));
		return new LatLng(yToLat(y), x * 360.0 - 180.0);
	}

	// Width of the whole world in pixels at this zoom
	static double worldSize(float zoom, double density) {
		return 256.0 * density * Math.pow(2.0, zoom);
	}

	// Longitude to a fraction of the world's width, 0 at -180
	static double lngToX(double lng) {
		return (lng + 180.0) / 360.0;
	}

	// Latitude to a fraction of the world's height, 0 at the top
	static double latToY(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
	}

	static double yToLat(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
	}
}
