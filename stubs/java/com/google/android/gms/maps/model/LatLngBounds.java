// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.LatLngBounds), which no
// registry serves: a latitude/longitude rectangle, built point by point.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	private LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * The middle of the rectangle; when it crosses the 180th meridian the middle is taken on the
	 * crossing side.
	 */
	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2.0;
		double west = southwest.longitude;
		double east = northeast.longitude;
		if (west > east) {
			east += 360.0;
		}
		return new LatLng(lat, (west + east) / 2.0);
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		/**
		 * Grows the rectangle to hold the point. A longitude outside it extends the nearer side,
		 * so the rectangle may cross the 180th meridian.
		 */
		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!containsLongitude(lng)) {
				if (degreesEastward(lng, west) < degreesEastward(east, lng)) {
					west = lng;
				} else {
					east = lng;
				}
			}
			return this;
		}

		/**
		 * Throws IllegalStateException when no point was included.
		 */
		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}

		private boolean containsLongitude(double lng) {
			if (west <= east) {
				return west <= lng && lng <= east;
			}
			return west <= lng || lng <= east;
		}

		// How far east one must go from 'from' to reach 'to', in [0, 360)
		private static double degreesEastward(double from, double to) {
			return ((to - from) % 360.0 + 360.0) % 360.0;
		}
	}
}
