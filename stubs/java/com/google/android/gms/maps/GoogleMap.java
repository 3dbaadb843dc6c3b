// Stand-in for the Google Maps SDK (com.google.android.gms.maps.GoogleMap), which no registry
// serves. Nothing is drawn: the map keeps the markers, lines, camera, padding and listeners it is
// given, hears camera changes after each move (on the main looper, as the real map does), and with
// my-location on follows the GPS provider of the application context's LocationManager.
// For tests: getMarkers() lists the markers on the map, clickMarker(marker) and
// dragMarker(marker, to) do what a user's tap and drag would do.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MIN_ZOOM = 2.0f;
	private static final float MAX_ZOOM = 21.0f;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	// The map fragment's view; set by SupportMapFragment when it makes its view
	View view;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private final ArrayList<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private final int[] padding = new int[4];
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private Location myLocation;
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener markerDragListener;
	private OnMyLocationChangeListener myLocationChangeListener;

	private final android.location.LocationListener myLocationListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			if (myLocationChangeListener != null) {
				myLocationChangeListener.onMyLocationChange(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	GoogleMap(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		// A marker with no position is kept here; the real map throws IllegalArgumentException
		// when the options have no position.
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	/**
	 * Removes every marker and line.
	 */
	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		camera = apply(update);
		notifyCameraChange();
	}

	/**
	 * Nothing is animated: the camera ends where the update puts it at once.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(view, camera, padding.clone());
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		padding[0] = left;
		padding[1] = top;
		padding[2] = right;
		padding[3] = bottom;
	}

	/**
	 * Turning it on listens to the GPS provider of the device's LocationManager; turning it off
	 * stops listening and forgets the location.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		LocationManager locationManager = (LocationManager) view.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (enabled) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, myLocationListener, Looper.getMainLooper());
		} else {
			locationManager.removeUpdates(myLocationListener);
			myLocation = null;
		}
	}

	/**
	 * Null while my-location is off; otherwise the last location heard, or the GPS provider's last
	 * known location before the first one arrives.
	 */
	public Location getMyLocation() {
		if (!myLocationEnabled) {
			return null;
		}
		if (myLocation != null) {
			return myLocation;
		}
		LocationManager locationManager = (LocationManager) view.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	/**
	 * For tests: the markers now on the map, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * For tests: a tap on the marker. The click listener hears it; unless it returns true, the
	 * camera centres on the marker, as the map does by default. Returns what the listener returned.
	 */
	public boolean clickMarker(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return true;
		}
		// The real map by default also opens the marker's info window; this stub only moves the
		// camera.
		moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		return false;
	}

	/**
	 * For tests: a drag of a draggable marker to a new place, heard as drag start, drag and drag
	 * end. A marker that is not draggable does not move.
	 */
	public void dragMarker(Marker marker, LatLng to) {
		if (!marker.isDraggable()) {
			return;
		}
		if (markerDragListener != null) {
			markerDragListener.onMarkerDragStart(marker);
		}
		marker.setPosition(to);
		if (markerDragListener != null) {
			markerDragListener.onMarkerDrag(marker);
			markerDragListener.onMarkerDragEnd(marker);
		}
	}

	void release() {
		setMyLocationEnabled(false);
	}

	private void notifyCameraChange() {
		final CameraPosition position = camera;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(position);
				}
			}
		});
	}

	private CameraPosition apply(CameraUpdate update) {
		if (update.position != null) {
			// A whole camera position is taken as given, its zoom unclamped; the real map keeps
			// the zoom within its limits.
			return update.position;
		}
		if (update.bounds != null) {
			return fit(update.bounds, update.padding);
		}
		float zoom = Float.isNaN(update.zoom) ? camera.zoom : clampZoom(update.zoom);
		return new CameraPosition(update.target, zoom);
	}

	// The bounds' centre at the greatest zoom that shows them inside the padded view; while the
	// view has no size yet the zoom is kept.
	private CameraPosition fit(LatLngBounds bounds, int boundsPadding) {
		float zoom = camera.zoom;
		int width = view == null ? 0 : view.getWidth() - padding[0] - padding[2] - 2 * boundsPadding;
		int height = view == null ? 0 : view.getHeight() - padding[1] - padding[3] - 2 * boundsPadding;
		if (width > 0 && height > 0) {
			double density = view.getResources().getDisplayMetrics().density;
			double west = Projection.lngToX(bounds.southwest.longitude);
			double east = Projection.lngToX(bounds.northeast.longitude);
			if (east < west) {
				east += 1.0;
			}
			double spanX = east - west;
			double spanY = Projection.latToY(bounds.southwest.latitude) - Projection.latToY(bounds.northeast.latitude);
			double fitX = spanX > 0 ? log2(width / (256.0 * density * spanX)) : MAX_ZOOM;
			double fitY = spanY > 0 ? log2(height / (256.0 * density * spanY)) : MAX_ZOOM;
			zoom = clampZoom((float) Math.min(fitX, fitY));
		}
		return new CameraPosition(bounds.getCenter(), zoom);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2.0);
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
