/*
 * Shows a whole treasure hunt as an ordered route on a Google map. When the map is ready, onCreate
 * reads the serialized hunt from the "hunt" extra. It then calls setupUI, fillMapPoints and
 * updateAllObjectsOnMap, and fits the camera to all points after layout. fillMapPoints must run
 * first, because the drawing step reads the sorted mapPoints and the index-keyed arrowToAssignment
 * that it leaves behind. GPSLocationManager is started in onStart and stopped in onStop, and it
 * supplies the last location for the locate-me button.
 */
package com.calnetix.activities;

import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.melletix.entities.TreasureArrow;
import com.melletix.entities.TreasureAssignment;
import com.melletix.entities.TreasureCoin;
import com.melletix.entities.TreasureHunt;
import com.calnetix.R;
import com.calnetix.listeners.GPSDataListener;
import com.calnetix.managers.GPSLocationManager;
import com.calnetix.utility.GeoFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class HuntUnfoldedActivity extends FragmentActivity implements GPSDataListener {

	private GoogleMap map;
	private TextView tvRouteLength;
	private TextView tvAssignmentCount;
	private ImageButton btnClose;

	/**
	 * Zoom used only when the locate-me button centres the camera on the last known location.
	 */
	private final int DEFAULT_ZOOM_LEVEL = 18;

	private TreasureHunt huntObj;
	/**
	 * Route positions in ascending order number, with the start at index 0; rebuilt by
	 * fillMapPoints.
	 */
	private ArrayList<LatLng> mapPoints = new ArrayList<LatLng>();
	private ArrayList<TreasureAssignment> allAssignments = new ArrayList<TreasureAssignment>();
	private ArrayList<Marker> allMarkers = new ArrayList<Marker>();
	/**
	 * Despite the name, after fillMapPoints the keys are indices into mapPoints, not arrows or
	 * order numbers.
	 */
	private Map<Integer, TreasureAssignment> arrowToAssignment = new HashMap<Integer, TreasureAssignment>();
	/**
	 * Sum of leg lengths in metres, reset at the start of every redraw.
	 */
	private float totalDistance = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the volume keys adjust the media stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.hunt_unfolded_activity);

		SupportMapFragment mapFragment = new SupportMapFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
		
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				
				if (map == null) {
					Toast.makeText(HuntUnfoldedActivity.this, "GooglePlayServices not available. Please, install latest version.", Toast.LENGTH_LONG).show();
					
					finish();
				} else {

					// Padding is in pixels (left, top, right, bottom), so the controls and any
					// fitted bounds keep 100 px free at the top and 140 px at the bottom.
					map.setPadding(0, 100, 0, 140);

					map.getUiSettings().setMyLocationButtonEnabled(false);
					map.getUiSettings().setZoomControlsEnabled(true);
					map.getUiSettings().setAllGesturesEnabled(true);
					map.setMyLocationEnabled(true);

					map.clear();
					huntObj = (TreasureHunt) getIntent().getExtras().getSerializable("hunt");
					
					if (huntObj == null) {
						Toast.makeText(HuntUnfoldedActivity.this, "Error while fetching data. Please, try again.", Toast.LENGTH_LONG)
								.show();
						
						finish();
					} else {

						// setupUI must run before the drawing step, because it binds
						// tvRouteLength, which updateAllObjectsOnMap writes to.
						setupUI();
						fillMapPoints();
						updateAllObjectsOnMap();

						// mapPoints always holds at least the start point, so build() has a point
						// to enclose.
						LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

						for (int i = 0; i < mapPoints.size(); i++) {
							boundsBuilder.include(mapPoints.get(i));
						}

						final RelativeLayout layout = (RelativeLayout) findViewById(R.id.mapRelLayout);
						ViewTreeObserver vto = layout.getViewTreeObserver();

						final LatLngBounds.Builder finalBoundsBuilder = boundsBuilder;

						// Fit the whole route once the map container has been laid out
						vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {

								// A bounds-based camera update needs the map's size, so it waits
								// for a layout pass; the 80 px margin keeps edge pins from
								// touching the border.
								map.moveCamera(CameraUpdateFactory.newLatLngBounds(finalBoundsBuilder.build(), 80));
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Builds mapPoints sorted by order number and maps each point's index in mapPoints to its
	 * assignment. The start point always gets order 0, whatever its location says.
	 */
	private void fillMapPoints() {

		ArrayList<SortablePoint> lstPoints = new ArrayList<HuntUnfoldedActivity.SortablePoint>();

		// add starting point

		lstPoints.add(new SortablePoint(0, new LatLng(huntObj.getStartPoint().getLocation().getLatitude(), huntObj.getStartPoint().getLocation()
				.getLongitude())));

		// Arrows are skipped when pointExists finds a clash, and the start is already in the list,
		// so it wins any clash. Points are checked in the order start, arrows, coins, chest, and
		// the earliest one kept wins.
		for (TreasureArrow ta : huntObj.getArrows()) {

			SortablePoint newPoint = new SortablePoint(ta.getLocation().getOrderNr(), new LatLng(ta.getLocation().getLatitude(), ta.getLocation()
					.getLongitude()));

			if (!pointExists(newPoint, lstPoints)) {
				lstPoints.add(newPoint);
			}
		}

		for (TreasureCoin tc : huntObj.getCoins()) {

			SortablePoint newPoint = new SortablePoint(tc.getLocation().getOrderNr(), new LatLng(tc.getLocation().getLatitude(), tc.getLocation()
					.getLongitude()));

			if (!pointExists(newPoint, lstPoints)) {
				lstPoints.add(newPoint);
			}
		}

		SortablePoint newPoint = new SortablePoint(huntObj.getTreasureChest().getLocation().getOrderNr(), new LatLng(huntObj.getTreasureChest()
				.getLocation().getLatitude(), huntObj.getTreasureChest().getLocation().getLongitude()));

		if (!pointExists(newPoint, lstPoints)) {
			lstPoints.add(newPoint);
		}

		// Sorts ascending by order number; for example, orders 0, 3, 1 become 0, 1, 3.
		Collections.sort(lstPoints, new SortablePointComparator());

		mapPoints.clear();

		for (SortablePoint onePoint : lstPoints) {
			mapPoints.add(onePoint.getPosition());
		}

		// An assignment id of 0 is treated as "no assignment" here and for every other point
		// below.
		if (huntObj.getStartPoint().getLocation().getAssignmentId() != 0) {

			TreasureAssignment assignment = huntObj.getAssignmentById(huntObj.getStartPoint().getLocation().getAssignmentId());

			// Keys are order numbers here; they are turned into mapPoints indices at the end,
			// which is how updateAllObjectsOnMap looks them up.
			if (assignment != null)
				arrowToAssignment.put(0, assignment);
		}

		for (TreasureArrow ta : huntObj.getArrows()) {

			if (ta.getLocation().getAssignmentId() != 0) {

				TreasureAssignment assignment = huntObj.getAssignmentById(ta.getLocation().getAssignmentId());

				// The containsKey check keeps the first assignment seen for an order number, so
				// the precedence matches the point dedupe: start, then arrows, then coins, then
				// chest.
				if (assignment != null && !arrowToAssignment.containsKey(ta.getLocation().getOrderNr()))
					arrowToAssignment.put(ta.getLocation().getOrderNr(), assignment);
			}
		}

		for (TreasureCoin tc : huntObj.getCoins()) {

			if (tc.getLocation().getAssignmentId() != 0) {

				TreasureAssignment assignment = huntObj.getAssignmentById(tc.getLocation().getAssignmentId());

				if (assignment != null && !arrowToAssignment.containsKey(tc.getLocation().getOrderNr()))
					arrowToAssignment.put(tc.getLocation().getOrderNr(), assignment);
			}
		}

		if (huntObj.getTreasureChest().getLocation().getAssignmentId() != 0) {

			TreasureAssignment assignment = huntObj.getAssignmentById(huntObj.getTreasureChest().getLocation().getAssignmentId());

			if (assignment != null && !arrowToAssignment.containsKey(huntObj.getTreasureChest().getLocation().getOrderNr()))
				arrowToAssignment.put(huntObj.getTreasureChest().getLocation().getOrderNr(), assignment);
		}

		Map<Integer, TreasureAssignment> byIndex = new HashMap<Integer, TreasureAssignment>();

		// Remaps each order-number key to that point's position in the sorted list. For example,
		// with sorted orders [0, 2, 5], an assignment stored under order 5 moves to key 2. Keys
		// that match no kept point are dropped.
		for (int i = 0; i < lstPoints.size(); i++) {

			TreasureAssignment assignment = arrowToAssignment.get(lstPoints.get(i).getOrderId());

			if (assignment != null)
				byIndex.put(i, assignment);
		}

		arrowToAssignment = byIndex;
	}

	/**
	 * Treats a point as a duplicate if it has the same order number, or exactly the same latitude
	 * and longitude (plain double equality), as any point already listed.
	 */
	private boolean pointExists(SortablePoint newPoint, ArrayList<SortablePoint> lstPoints) {

		boolean exists = false;

		for (SortablePoint onePoint : lstPoints) {

			if (onePoint.getOrderId() == newPoint.getOrderId() || (onePoint.getPosition().longitude == newPoint.getPosition().longitude && onePoint.getPosition().latitude == newPoint.getPosition().latitude)) {

				exists = true;
				break;
			}
		}

		return exists;
	}

	/**
	 * Pairs an order number with a position, so points from different hunt objects can be sorted
	 * together.
	 */
	private class SortablePoint {

		private int orderId;
		private LatLng position;

		public SortablePoint(int orderId, LatLng position) {

			this.orderId = orderId;
			this.position = position;
		}

		public int getOrderId() {
			return orderId;
		}

		public LatLng getPosition() {
			return position;
		}
	}

	private class SortablePointComparator implements Comparator<SortablePoint> {

		@Override
		public int compare(SortablePoint lhs, SortablePoint rhs) {

			// Returns 1, 0 or -1 rather than subtracting, which gives ascending order by order
			// number.
			return lhs.getOrderId() > rhs.getOrderId() ? 1 : (lhs.getOrderId() == rhs.getOrderId() ? 0 : -1);
		}
	}

	private void setupUI() {

		ImageButton btnLocateMe = (ImageButton) findViewById(R.id.btnLocateMe);
		btnLocateMe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Does nothing until the GPS manager has a last location and the map exists.
				Location loc = GPSLocationManager.getInstance(HuntUnfoldedActivity.this).getLastLocation();

				if (loc != null && map != null) {

					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()),
							DEFAULT_ZOOM_LEVEL);
					map.animateCamera(cameraUpdate);
				}
			}
		});

		btnClose = (ImageButton) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tvRouteLength = (TextView) findViewById(R.id.tvRouteLengthCalculated);
		tvAssignmentCount = (TextView) findViewById(R.id.tvRouteAssgnCalculated);

		// huntObj is already set when this runs from onMapReady, so the count comes from the
		// hunt's assignment list unless that list is null.
		if (huntObj != null && huntObj.getAssignments() != null) {
			tvAssignmentCount.setText("" + huntObj.getAssignments().size());
		} else {
			tvAssignmentCount.setText("0");
		}
	}

	public void updateAllObjectsOnMap() {

		// Clearing first removes earlier markers and the polyline, so repeated calls redraw rather
		// than stack.
		map.clear();
		allMarkers.clear();

		if (mapPoints != null) {

			PolylineOptions rectOptions = new PolylineOptions();
			rectOptions.color(Color.rgb(255, 128, 0));
			// Converts 5 dp into pixels; for example, at density 2.0 the line is 10 px wide.
			rectOptions.width(5 * getResources().getDisplayMetrics().density);

			totalDistance = 0;
			LatLng lastPoint = null;

			for (int i = 0; i < mapPoints.size(); i++) {

				LatLng onePoint = mapPoints.get(i);

				int bitmapToUse = R.drawable.pin_dot_normal;
				float anchorX = 0.5f;
				float anchorY = 0.5f;

				// Index 0 gets a start pin and the last index an end pin, each in an assignment
				// variant when the index has an assignment. A route with only one point shows the
				// start pin, because this branch is tested first.
				if (i == 0) {

					if (arrowToAssignment.containsKey(i)) {

						bitmapToUse = R.drawable.pin_start_assignment_active;
						anchorX = 0.42f;
						anchorY = 0.85f;
					} else {

						bitmapToUse = R.drawable.pin_start_normal;
						anchorY = 0.84f;
					}
				} else if (i == mapPoints.size() - 1) {

					if (arrowToAssignment.containsKey(i)) {

						bitmapToUse = R.drawable.pin_end_assignment_active;
						anchorX = 0.42f;
						anchorY = 0.85f;
					} else {

						bitmapToUse = R.drawable.pin_end_normal;
						anchorY = 0.84f;
					}
				} else {

					if (arrowToAssignment.containsKey(i)) {

						// pin icon by assignment type
						switch (arrowToAssignment.get(i).getType()) {
						// Only types 0, 1, 2 and 4 have their own icons; any other type keeps the
						// plain dot with its centred 0.5 anchors.
						case 0:

							bitmapToUse = R.drawable.pin_do_assignment_normal;
							anchorY = 0.84f;
							break;
						case 1:

							bitmapToUse = R.drawable.pin_photo_assignment_normal;
							anchorY = 0.84f;
							break;
						case 2:

							bitmapToUse = R.drawable.pin_question_assignment_normal;
							anchorY = 0.84f;
							break;
						case 4:

							bitmapToUse = R.drawable.pin_timer_assignment_normal;
							anchorY = 0.84f;
							break;
						default:

							break;
						}
					} else {

						bitmapToUse = R.drawable.pin_dot_normal;
					}
				}

				// Anchor values are fractions of the icon's width and height, and they mark the
				// icon spot placed on the coordinate.
				Marker newMarker = map.addMarker(new MarkerOptions().position(GeoFunctions.GetLatLng(onePoint.latitude, onePoint.longitude)).icon(
						BitmapDescriptorFactory.fromResource(bitmapToUse)).anchor(anchorX, anchorY));

				allMarkers.add(newMarker);

				rectOptions.add(onePoint);

				// Each leg is measured from the previous point with Location.distanceBetween,
				// which writes metres into results[0].
				if (i > 0) {

					float[] results = new float[1];
					Location.distanceBetween(lastPoint.latitude, lastPoint.longitude, onePoint.latitude, onePoint.longitude, results);

					totalDistance += results[0];
				}

				lastPoint = onePoint;
			}

			map.addPolyline(rectOptions);

			// Empty text for a zero-length route, such as a single point; otherwise kilometres to
			// one decimal, for example 2340 m shows as "2.3".
			if (totalDistance == 0) {

				tvRouteLength.setText("");
			} else {

				tvRouteLength.setText(String.format("%.1f", totalDistance / 1000));
			}
		}
	}

	public ArrayList<LatLng> getMapPoints() {
		return mapPoints;
	}

	public void setMapPoints(ArrayList<LatLng> mapPoints) {
		this.mapPoints = mapPoints;
	}

	public ArrayList<TreasureAssignment> getAllAssignments() {
		return allAssignments;
	}

	public void setAllAssignments(ArrayList<TreasureAssignment> allAssignments) {
		this.allAssignments = allAssignments;
	}

	public Map<Integer, TreasureAssignment> getArrowToAssignment() {
		return arrowToAssignment;
	}

	public void setArrowToAssignment(Map<Integer, TreasureAssignment> arrowToAssignment) {
		this.arrowToAssignment = arrowToAssignment;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The listener is registered on every start, so this activity receives updates while
		// visible and the manager is stopped again in onStop.
		GPSLocationManager.getInstance(this).onStart();
		GPSLocationManager.getInstance(this).setListener(this);
	}

	@Override
	protected void onStop() {

		GPSLocationManager.getInstance(this).onStop();
		super.onStop();
	}

	@Override
	public void onGPSLocationReceive(Location location) {
	}
}
