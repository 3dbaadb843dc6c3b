/*
 * Lets the user edit an existing treasure hunt on a Google map. Each hunt point becomes a
 * draggable marker, the markers are joined by an orange path, and tapping a marker other than the
 * start opens an overlay to attach or edit an assignment. All setup waits for the map to be ready:
 * the hunt is read from the launching intent, fillMapPoints sorts its start point, arrows, coins
 * and chest into mapPoints and indexes their assignments in arrowToAssignment, and
 * updateAllObjectsOnMap draws markers from those. Drags write positions back into the hunt object,
 * and assignment callbacks use selectedMarkerIndex, which the last marker tap set. Saving
 * renumbers the assignments and stamps their ids onto points, then either queues a hunt not yet on
 * the server locally or sends an edit through a waiting screen, whose result arrives in
 * onActivityResult; deletion follows the same two paths.
 */
package com.calnetix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.melletix.entities.AssignementAnswer;
import com.melletix.entities.TreasureArrow;
import com.melletix.entities.TreasureAssignment;
import com.melletix.entities.TreasureChest;
import com.melletix.entities.TreasureCoin;
import com.melletix.entities.TreasureHunt;
import com.calnetix.activities.fragments.HuntsMapFragment;
import com.calnetix.R;
import com.calnetix.entities.FilterTransporter;
import com.calnetix.listeners.GPSDataListener;
import com.calnetix.managers.DeleteHuntManager;
import com.calnetix.managers.EditAssignmentQuestionManager;
import com.calnetix.managers.EditAssignmentStandardManager;
import com.calnetix.managers.EditHuntManager;
import com.calnetix.managers.ErrorManager;
import com.calnetix.managers.GPSLocationManager;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.HuntsUploadManager;
import com.calnetix.managers.IAssignmentManager;
import com.calnetix.managers.LocationFinderManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.managers.WaitingActivityManager;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.GeoFunctions;
import com.calnetix.utility.IHandleAssignments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the GPS manager in onStart, and handed to each assignment manager it creates,
 * through which it receives the IHandleAssignments callbacks.
 */
public class EditHuntActivity extends BaseFragmentActivity implements GPSDataListener, IHandleAssignments {
	/**
	 * Request codes for the waiting screen; onActivityResult tells an edit save (1) from a delete
	 * (0) by them.
	 */
	private static final int EDIT_HUNT_REQUEST = 1;
	protected static final int HUNT_DELETE_REQUEST = 0;
	private GoogleMap map;
	/**
	 * Zoom used when the locate-me button centres the camera on the last known position.
	 */
	private final int DEFAULT_ZOOM_LEVEL = 18;
	
	private ImageButton btnClose;
	private Button btnDelete;
	private Button btnSave;
	
	// ASSIGNMENTS GRID STUFF
	private ImageView btnAssignmentsX;
	private ImageView btnAssignmentsBack;
	private ResponsiveButton btnAssignmentsChoose;
	
	/**
	 * Type tiles of the chooser grid; their handlers create a manager for type code 0, 4 or 1, or
	 * the question manager.
	 */
	private ImageView btnStandardAssignment;
	private ImageView btnTimerAssignment;
	private ImageView btnPhotoAssignment;
	private ImageView btnQuestionAssignment;
	// Here we will keep the instance of the assignmentManager, which will be responsible for called different stuff, based on specific assignment (Edit Question, Edit Assignment Text, etc.)
	private IAssignmentManager assignmentManager;
	// END OF ASSIGNMENTS GRID STUFF
	
	private TreasureHunt huntObj;
	/**
	 * Edit field registered through setCurrentEditText; it receives the "InputText" result that
	 * comes back under request code 1337.
	 */
	private EditText etCurrent;
	/**
	 * Set by marker drags and by assignment changes; while it is false, saveChanges closes the
	 * activity without saving.
	 */
	private boolean huntChanged;
	
	// Map Drawing
	private Polyline polyline;
	/**
	 * Hunt point positions sorted by order number: index 0 is the start point and the last index
	 * is the treasure chest. Marker tags and arrowToAssignment keys are indices into this list.
	 */
	private ArrayList<LatLng> mapPoints = new ArrayList<LatLng>();
	/**
	 * Markers kept in the same order as mapPoints, so indexOf(marker) gives a point index; the
	 * list is rebuilt every time the map is redrawn.
	 */
	private ArrayList<Marker> allMarkers = new ArrayList<Marker>();
	
	// we need to specify if we added an assignment to an arrow, if yes, then which assignmentId
	private Map<Integer, TreasureAssignment> arrowToAssignment = new HashMap<Integer, TreasureAssignment>();
	/**
	 * Index of the last tapped marker, or -1 until one is tapped; adding, removing and the type
	 * tiles all act on this index.
	 */
	private int selectedMarkerIndex = -1; 
	public ViewPager vpContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys control the music stream in this activity
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.edit_hunt_activity);
		// The map fragment is created in code and placed in the R.id.map container; everything
		// after this point, including reading the hunt, waits for onMapReady.
		SupportMapFragment mapFragment = new SupportMapFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				// Pads the map view by 100 px at the top and 160 px at the bottom, which shifts
				// the camera centre and the map controls away from those strips.
				map.setPadding(0, 100, 0, 160);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				map.getUiSettings().setZoomControlsEnabled(true);
				map.getUiSettings().setAllGesturesEnabled(true);
				map.setMyLocationEnabled(true);
				map.clear();
				map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
					@Override
					public void onMarkerDragStart(Marker marker) {
						// Any drag counts as a change, even if the marker is dropped back on the
						// same spot.
						huntChanged = true;
					}
					
					@Override
					public void onMarkerDrag(Marker marker) {
						// The tag is the point index that updateAllObjectsOnMap set, and the drag
						// updates both mapPoints and the hunt object so the two stay in step.
						int pointIndex = (Integer)marker.getTag();
						if (mapPoints.get(pointIndex) != null) {
							mapPoints.set(pointIndex, marker.getPosition());
						}
						updateHuntPointLocation(pointIndex, marker.getPosition());
						// During the drag only the path is redrawn; markers are rebuilt once, when
						// the drag ends.
						updatePolyline();
					}
					
					@Override
					public void onMarkerDragEnd(Marker marker) {
						// The full rebuild re-creates every marker and tag from the updated
						// mapPoints.
						updateAllObjectsOnMap();
					}
				});
				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// indexOf returns -1 for a marker that is not in allMarkers, and the check
						// below filters that out together with the start point at index 0.
						selectedMarkerIndex = allMarkers.indexOf(marker);
						if (selectedMarkerIndex > 0) { // Startpoint can never have an Assignment attached to it.
							if (arrowToAssignment.containsKey(selectedMarkerIndex)) {
								// Edit existing assignment
								TreasureAssignment currentAssignment = arrowToAssignment.get(selectedMarkerIndex);
								Log.i("HUNT_DEBUG", currentAssignment.getTitle());
								showEditAssignmentUI(currentAssignment);
							}
							else {
								// Add new assignment
								showAddAssignmentUI();
							}
						}
						// Returning false keeps the map's default marker-click handling, such as
						// centring the camera on the marker.
						return false;
					}
				});
				
				// Get serialized hunt var
				huntObj = (TreasureHunt)getIntent().getExtras().getSerializable("hunt");
				if (huntObj== null) {
					Toast.makeText(EditHuntActivity.this, "Error while fetching data. Please, try again.", Toast.LENGTH_LONG).show();
					finish();
				}
				else {
					// Setup activity and background
					setupUI();
					
					// The order matters: setupUI binds the buttons that the overlay methods use,
					// and fillMapPoints must fill mapPoints before markers are drawn and before
					// the bounds are built.
					fillMapPoints();
					updateAllObjectsOnMap();
					// now we should zoom on the map points.
					final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
					// Here mapPoints always holds at least the start point, so the bounds builder
					// is never empty.
					for (int i = 0; i < mapPoints.size(); i++) {
						boundsBuilder.include(mapPoints.get(i));
					}
					
					
					RelativeLayout layout = (RelativeLayout)findViewById(R.id.mapRelLayout);
					
					ViewTreeObserver vto = layout.getViewTreeObserver();
					// Fitting the camera to the bounds with an 80 px margin needs the map view to
					// have its size, so it runs from a global layout callback and not directly.
					vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 80));
						}
					});
					
					showInfoDialog();
				}
			}
		});	
	}
	
	// we inform the correct hunt object of a new hunt point position
	// mapPointIndex 0 is the start point, the last index is the treasure chest
	private void updateHuntPointLocation(int mapPointIndex, LatLng position) {
		// Relies on each point's orderNr matching its index in mapPoints. Example: with points
		// [start, arrow 1, coin 2, chest 3], index 2 moves the coin with orderNr 2. Each loop
		// stops only at its own first match, so an arrow and a coin that share an orderNr both
		// move.
		if (mapPointIndex == 0) {
			// we are dealing with the start point
			huntObj.getStartPoint().getLocation().setLatitude(position.latitude);
			huntObj.getStartPoint().getLocation().setLongitude(position.longitude);	
		}
		else if (mapPointIndex == mapPoints.size()-1) {
			// we are dealing with the Treasure chest,
			huntObj.getTreasureChest().getLocation().setLatitude(position.latitude);
			huntObj.getTreasureChest().getLocation().setLongitude(position.longitude);
		}
		// we are dealing with a coin or an arrow
		else {
			for (TreasureArrow ta : huntObj.getArrows()) {
				if (ta.getLocation().getOrderNr() == mapPointIndex) {
					ta.getLocation().setLatitude(position.latitude);
					ta.getLocation().setLongitude(position.longitude);
					break;
				}
			}
			for (TreasureCoin tc : huntObj.getCoins()) {
				if (tc.getLocation().getOrderNr() == mapPointIndex) {
					tc.getLocation().setLatitude(position.latitude);
					tc.getLocation().setLongitude(position.longitude);
					break;
				}
			}
		}
	}
	
	
	
	// Show UI to add a new Assignment
	private void showAddAssignmentUI() {
		// Opens the overlay on the type grid with the detail pager hidden; Delete and Save stay
		// hidden until hideAssignmentsUI shows them again.
		findViewById(R.id.rlAssignmentsFullContent).setVisibility(View.VISIBLE);
		findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.INVISIBLE);
		findViewById(R.id.rlAssignmentsMain).setVisibility(View.VISIBLE);
		
		btnAssignmentsBack.setVisibility(ImageView.INVISIBLE);
		
		btnAssignmentsChoose.setVisibility(ImageView.INVISIBLE);
		btnDelete.setVisibility(Button.INVISIBLE);
		btnSave.setVisibility(Button.INVISIBLE);		
	}
	
	// Show UI to edit a current assignment
	private void showEditAssignmentUI(TreasureAssignment currentAssignment) {
		// The first block matches showAddAssignmentUI, and the lines after it switch straight to
		// the detail pager. The end state is the pager shown, the grid hidden, Back and Choose
		// shown, and Delete and Save hidden.
		findViewById(R.id.rlAssignmentsFullContent).setVisibility(View.VISIBLE);
		findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.INVISIBLE);
		findViewById(R.id.rlAssignmentsMain).setVisibility(View.VISIBLE);
		
		btnAssignmentsBack.setVisibility(ImageView.INVISIBLE);
		btnAssignmentsChoose.setVisibility(ImageView.INVISIBLE);
		btnDelete.setVisibility(Button.INVISIBLE);
		btnSave.setVisibility(Button.INVISIBLE);
		
		// set main to unvisible
		findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
				
		findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);		
		
		btnAssignmentsBack.setVisibility(ImageView.VISIBLE);
		btnAssignmentsChoose.setVisibility(ImageView.VISIBLE);
		// According to assignment type we will create appropriate Manager handler (type 2 is a question)
		if (currentAssignment.getType() == 2) {
			// Type 2 gets the question manager, and every other type code goes to the standard
			// manager together with that code; the new manager replaces any earlier one.
			assignmentManager = new EditAssignmentQuestionManager(this, this, huntObj, currentAssignment);
		}
		else {
			assignmentManager = new EditAssignmentStandardManager(this, this, huntObj, currentAssignment.getType(), currentAssignment);
		}
	}
	
	private void hideAssignmentsUI() {
		// Leaves the pager container visible inside the hidden overlay; both show methods set the
		// pager and grid visibility again before the overlay is used.
		findViewById(R.id.rlAssignmentsFullContent).setVisibility(View.INVISIBLE);
		findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);
		findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
		
		btnAssignmentsBack.setVisibility(ImageView.VISIBLE);
		btnAssignmentsChoose.setVisibility(ImageView.VISIBLE);
		btnDelete.setVisibility(Button.VISIBLE);
		btnSave.setVisibility(Button.VISIBLE);
	}

	private void fillMapPoints() {
		// The start point is always given order id 0, whatever orderNr it has stored, so it sorts
		// first and wins any clash.
		ArrayList<SortablePoint> lstPoints = new ArrayList<SortablePoint>();
		
		// we start by adding the startpoint
		lstPoints.add(new SortablePoint(0, new LatLng(huntObj.getStartPoint().getLocation().getLatitude(), huntObj.getStartPoint().getLocation().getLongitude())));
		for (TreasureArrow ta : huntObj.getArrows()) {
			SortablePoint newPoint = new SortablePoint(ta.getLocation().getOrderNr(), new LatLng(ta.getLocation().getLatitude(), ta.getLocation().getLongitude()));
			// pointExists drops a point whose order id or exact position is already taken, and the
			// first one added wins, so arrows beat coins and both beat the chest. Example: with
			// the start at 0 and arrows at 1 and 2, a coin with orderNr 2 is left out.
			if (!pointExists(newPoint, lstPoints)) {
				lstPoints.add(newPoint);
			}
		}
		for (TreasureCoin tc : huntObj.getCoins()) {
			SortablePoint newPoint = new SortablePoint(tc.getLocation().getOrderNr(), new LatLng(tc.getLocation().getLatitude(), tc.getLocation().getLongitude()));
			if (!pointExists(newPoint, lstPoints)) {
				lstPoints.add(newPoint);
			}
		}
		// The chest keeps its stored orderNr, so it ends up last only when that number is the
		// highest.
		SortablePoint newPoint = new SortablePoint(huntObj.getTreasureChest().getLocation().getOrderNr(), new LatLng(huntObj.getTreasureChest().getLocation().getLatitude(), huntObj.getTreasureChest().getLocation().getLongitude()));
		if (!pointExists(newPoint, lstPoints)) {
			lstPoints.add(newPoint);
		}
		// Now we need to order them based on the order id and feed the final list with them
		Collections.sort(lstPoints, new SortablePointComparator());
		mapPoints.clear();
		for (SortablePoint onePoint : lstPoints) {
			mapPoints.add(onePoint.getPosition());
		}
		
		// Also, let's add the assignments to the map for edit
		if (huntObj.getStartPoint().getLocation().getAssignmentId() != 0) {
			// An assignment id of 0 means no assignment, and ids with no matching assignment in
			// the hunt are skipped. The map keys are order numbers, which serve as marker indices.
			TreasureAssignment assignment = huntObj.getAssignmentById(huntObj.getStartPoint().getLocation().getAssignmentId());
			if (assignment != null) {
				arrowToAssignment.put(0, assignment);
			}
		}
		for (TreasureArrow ta : huntObj.getArrows()) {
			if (ta.getLocation().getAssignmentId() != 0) {
				TreasureAssignment assignment = huntObj.getAssignmentById(ta.getLocation().getAssignmentId());
				if (assignment != null) {
					arrowToAssignment.put(ta.getLocation().getOrderNr(), assignment);
				}
			}
		}
		for (TreasureCoin tc : huntObj.getCoins()) {
			if (tc.getLocation().getAssignmentId() != 0) {
				TreasureAssignment assignment = huntObj.getAssignmentById(tc.getLocation().getAssignmentId());
				if (assignment != null) {
					arrowToAssignment.put(tc.getLocation().getOrderNr(), assignment);
				}
			}
		}
		if (huntObj.getTreasureChest().getLocation().getAssignmentId() != 0) {
			TreasureAssignment assignment = huntObj.getAssignmentById(huntObj.getTreasureChest().getLocation().getAssignmentId());
			if (assignment != null) {
				arrowToAssignment.put(huntObj.getTreasureChest().getLocation().getOrderNr(), assignment);
			}
		}
	}
	
	// this method verifies if we already have inserted a point with a same orderId or the same position
	private boolean pointExists(SortablePoint newPoint, ArrayList<SortablePoint> lstPoints) {
		// The position check compares latitude and longitude with exact double equality, so two
		// points that differ even slightly are both kept.
		boolean exists = false;
		for (SortablePoint onePoint : lstPoints) {
			if (onePoint.getOrderId() == newPoint.getOrderId()) {
				exists = true; break;
			}
			else if (onePoint.getPosition().longitude == newPoint.getPosition().longitude && onePoint.getPosition().latitude == newPoint.getPosition().latitude) {
				exists = true; break;				
			}
		}
		return exists;
	}
	
	private void setupUI() {
		// Locate me button
		ImageButton btnLocateMe = (ImageButton)findViewById(R.id.btnLocateMe);
		btnLocateMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing while no location is known yet or the map is not ready.
				Location loc = GPSLocationManager.getInstance(EditHuntActivity.this).getLastLocation();
				if (loc != null && map != null) {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), DEFAULT_ZOOM_LEVEL);
			        map.animateCamera(cameraUpdate);
				}
			}
		});
		
		// Close activity button
		btnClose = (ImageButton)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without saving and without setting a result.
				finish();
			}
		});
		
		btnDelete = (Button)findViewById(R.id.btnDelete);
		btnDelete.setText(TranslationManager.getInstance().getTranslation("DeleteButtonTitle"));
		btnDelete.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
		
		btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setText(TranslationManager.getInstance().getTranslation("SaveButtonTitle"));
		btnSave.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// It depends if we already uploaded the hunt or we added it to a special collection on the client for uploading
				// a) If still in this cache, just add it to the hunt and continue with the normal operations
				// b) If different way, send the Hunt to the server
				saveChanges();
			}
		});	
		
		setupAssignmentsUI();
	}
	
	private void setupAssignmentsUI() {
		// Resets the change flag; this runs during setup after the hunt has loaded, so only later
		// edits count as changes.
		huntChanged = false;
		
		Typeface tfBold = FontManager.getInstance(this).getLunchboxBold();
		// Standard ViewPager
		vpContent = (ViewPager) findViewById(R.id.vpContent);
		
		// full content, hidden by default
		findViewById(R.id.rlAssignmentsFullContent).setOnTouchListener(new View.OnTouchListener() {	
			// Returning true consumes every touch on the overlay, so taps do not pass through to
			// the map beneath it.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; // swallow the touch events
			}
		});		
		
		TextView tvAssignmentsTitle = (TextView) findViewById(R.id.tvAssignmentsTitle);
		tvAssignmentsTitle.setText(TranslationManager.getInstance().getTranslation("OverviewAssignmentTitle"));
		tvAssignmentsTitle.setTypeface(tfBold);
		
		TextView tvAssignmentsStandard = (TextView) findViewById(R.id.tvAssignmentsStandard);
		tvAssignmentsStandard.setText(TranslationManager.getInstance().getTranslation("OverviewStandardAssignmentTitle"));
		tvAssignmentsStandard.setTypeface(tfBold);
		
		TextView tvAssignmentsTimer = (TextView) findViewById(R.id.tvAssignmentsTimer);
		tvAssignmentsTimer.setText(TranslationManager.getInstance().getTranslation("OverviewTimerAssignmentTitle"));
		tvAssignmentsTimer.setTypeface(tfBold);
		
		TextView tvAssignmentsPhoto = (TextView) findViewById(R.id.tvAssignmentsPhoto);
		tvAssignmentsPhoto.setText(TranslationManager.getInstance().getTranslation("OverviewPhotoAssignmentTitle"));
		tvAssignmentsPhoto.setTypeface(tfBold);
		
		TextView tvAssignmentsQuestion = (TextView) findViewById(R.id.tvAssignmentsQuestion);
		tvAssignmentsQuestion.setText(TranslationManager.getInstance().getTranslation("OverviewQuestionAssignmentTitle"));
		tvAssignmentsQuestion.setTypeface(tfBold);
		
		
		btnAssignmentsX = (ImageView) findViewById(R.id.ivAssignmentsX);
		btnAssignmentsX.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Remove the view, without saving the new assignment
				hideAssignmentsUI();
			}
		});
		
		btnAssignmentsBack = (ImageView) findViewById(R.id.ivAssignmentsBack);
		// Goes from the detail pager back to the type grid without closing the overlay, and the
		// current manager stays assigned.
		btnAssignmentsBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.INVISIBLE);
				findViewById(R.id.rlAssignmentsMain).setVisibility(View.VISIBLE);
				btnAssignmentsBack.setVisibility(ImageView.INVISIBLE);
				btnAssignmentsChoose.setVisibility(ImageView.INVISIBLE);				
			}
		});
		
		btnAssignmentsChoose = (ResponsiveButton)findViewById(R.id.ivAssignmentsChoose);
		btnAssignmentsChoose.setText(TranslationManager.getInstance().getTranslation("ChooseButtonTitle"));
		btnAssignmentsChoose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		btnStandardAssignment = (ImageView) findViewById(R.id.ivStandardAssignment);
		// Each tile opens the detail pager and creates a fresh manager for the tapped marker. It
		// passes the marker's existing assignment from arrowToAssignment, or null when the marker
		// has none.
		btnStandardAssignment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
				
				findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);				
				
				btnAssignmentsBack.setVisibility(ImageView.VISIBLE);
				btnAssignmentsChoose.setVisibility(ImageView.VISIBLE);			
				
				// Type code 0 is used here, while the timer tile uses 4 and the photo tile 1;
				// these are the same codes that updateAllObjectsOnMap maps to pin icons.
				assignmentManager = new EditAssignmentStandardManager(EditHuntActivity.this, EditHuntActivity.this, huntObj, 0, arrowToAssignment.get(selectedMarkerIndex));
			}
		});
		
		btnTimerAssignment = (ImageView) findViewById(R.id.ivTimerAssignment);
		btnTimerAssignment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
				
				findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);				
				
				btnAssignmentsBack.setVisibility(ImageView.VISIBLE);
				btnAssignmentsChoose.setVisibility(ImageView.VISIBLE);				
				assignmentManager = new EditAssignmentStandardManager(EditHuntActivity.this, EditHuntActivity.this, huntObj, 4, arrowToAssignment.get(selectedMarkerIndex));
			}
		});
		
		btnPhotoAssignment = (ImageView) findViewById(R.id.ivPhotoAssignment);
		btnPhotoAssignment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
				
				findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);				
				
				btnAssignmentsBack.setVisibility(ImageView.VISIBLE);
				btnAssignmentsChoose.setVisibility(ImageView.VISIBLE);				
				assignmentManager = new EditAssignmentStandardManager(EditHuntActivity.this, EditHuntActivity.this, huntObj, 1, arrowToAssignment.get(selectedMarkerIndex));
			}
		});
		
		btnQuestionAssignment = (ImageView) findViewById(R.id.ivQuestionAssignment);
		btnQuestionAssignment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
				
				findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);				
				
				btnAssignmentsBack.setVisibility(ImageView.VISIBLE);
				btnAssignmentsChoose.setVisibility(ImageView.VISIBLE);				
				// The question tile passes no type code; the question manager is the one chosen
				// for type 2 in showEditAssignmentUI.
				assignmentManager = new EditAssignmentQuestionManager(EditHuntActivity.this, EditHuntActivity.this, huntObj, arrowToAssignment.get(selectedMarkerIndex));
			}
		});
		
	}
	
	private void saveChanges() {
		// With no changes the activity simply closes, with no result set and nothing sent.
		if (!huntChanged) {
			finish();
		}
		else {
			// if changed, we first process the assignments (which arrow has which assignment)
			// Create list with all assignments
			huntObj.setAssignments(generateTreasureAssignmentList());
			
			// Add assignmentId to points
			for (TreasureArrow arrow : huntObj.getArrows()) {
				// The assignments were renumbered just above, so the ids copied here are the new
				// ones. Each point looks up its assignment by orderNr, and points without one get
				// 0, which clears any old id.
				int positionIndex = arrow.getLocation().getOrderNr();
				if (arrowToAssignment.get(positionIndex) != null) {
					arrow.getLocation().setAssignmentId(arrowToAssignment.get(positionIndex).getAssignmentId());
				}
				else {
					arrow.getLocation().setAssignmentId(0);
				}
			}
			for (TreasureCoin coin : huntObj.getCoins()) {
				int positionIndex = coin.getLocation().getOrderNr();
				if (arrowToAssignment.get(positionIndex) != null) {
					coin.getLocation().setAssignmentId(arrowToAssignment.get(positionIndex).getAssignmentId());
				}
				else {
					coin.getLocation().setAssignmentId(0);
				}
			}
			
			// The chest follows the same rule, keyed by its own orderNr.
			TreasureChest chest = huntObj.getTreasureChest();
			int positionIndex = chest.getLocation().getOrderNr();
			if (arrowToAssignment.get(positionIndex) != null) {
				chest.getLocation().setAssignmentId(arrowToAssignment.get(positionIndex).getAssignmentId());
			}
			else {
				chest.getLocation().setAssignmentId(0);
			}
			
			// then we verify if we already saved the hunt on the server
			// we do so by verifying if the hunt id contains "temp"
			if (huntObj.getHuntId().contains("temp")) {
				// A hunt id containing "temp" marks a hunt that is not yet on the server; it is
				// handed to the upload queue and counted as a successful edit at once.
				HuntsUploadManager.getInstance().addNotSavedHunt(huntObj);
				processSuccessfulEdit();
			}
			else {
			// if we already saved the hunt on the server, we send it via the EditHuntManager
				sendEditHuntRequest();
			}
		}
	}
	
	// if we made the first save on the server, we send it for edit at the server
	private void sendEditHuntRequest() {
		try {
			// Serialising and parsing again gives the edit manager a separate JSONObject built
			// from the hunt's current state.
			String huntString = huntObj.toJSONObject().toString();
			JSONObject jsonObj = new JSONObject(huntString);
			
			// The waiting screen watches for one success filter and two failure filters.
			// Monitoring starts before the screen opens and before the edit request is sent.
			FilterTransporter transporter = new FilterTransporter();
			transporter.addPositiveFilter("EDIT_HUNT_SUCCEED");
			transporter.addNegativeFilter("EDIT_HUNT_CANCEL");
			transporter.addNegativeFilter("EDIT_HUNT_ERROR");
			WaitingActivityManager.getInstance().startMonitoring(transporter);
			
			Bundle infoBundle = new Bundle();
			infoBundle.putInt("custom_message_id", R.string.saving_hunt_waiting_message);
			infoBundle.putString("waiting_loaded_for", "waiting_for_saving_hunt");
			infoBundle.putSerializable("receiver_filters", transporter);
				
			Intent i = new Intent();
			i.setClass(EditHuntActivity.this, WaitingActivity.class);
			i.putExtras(infoBundle);
			// The outcome comes back to onActivityResult under EDIT_HUNT_REQUEST.
			startActivityForResult(i, EDIT_HUNT_REQUEST);
			
			EditHuntManager.getInstance().editHunt(jsonObj);
		}
		catch(JSONException e) {
			// After a JSON failure the activity stays open, and the changes already applied to
			// huntObj remain in memory.
			e.printStackTrace();
			Toast.makeText(this, "Error while saving changes to the hunt, please try again.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the hunt's assignment list from the values of arrowToAssignment and gives them ids 1,
	 * 2, 3 and so on in the map's iteration order. Each answer list is replaced with new answer
	 * objects that carry the text, correctness and list position. Example: two assignments, the
	 * first with three answers, become ids 1 and 2, and those answers are numbered 0, 1 and 2. The
	 * assignments are changed in place, so saveChanges reads the new ids through the map.
	 */
	private ArrayList<TreasureAssignment> generateTreasureAssignmentList() {
		ArrayList<TreasureAssignment> list = new ArrayList<TreasureAssignment>();
		ArrayList<AssignementAnswer> answers = new ArrayList<AssignementAnswer>();
		AssignementAnswer currentAnswer;
		int currentAssignmentId = 1;
		
		// Renumber the assignments of the arrowToAssignment Map and their answers
		for (TreasureAssignment currentAssignment : arrowToAssignment.values()) {
			answers = new ArrayList<AssignementAnswer>();
			// An assignment without answers gets an empty list.
			if (currentAssignment.getAnswers().size() > 0) {
				for (int i=0; i<currentAssignment.getAnswers().size(); i++) {
					currentAnswer = currentAssignment.getAnswers().get(i);
					answers.add(new AssignementAnswer(currentAnswer.getAnswerText(), currentAnswer.isCorrect(), i));
				}
			}
			currentAssignment.setAssignmentId(currentAssignmentId++);
			currentAssignment.setAnswers(answers);
			list.add(currentAssignment);
		}
		
		return list;
	}
	
	// Polyline stuff
	
	/*
	 * Update all objects on map
	 */
	public void updateAllObjectsOnMap() {
		// map.clear removes every marker and the polyline, so allMarkers is emptied as well to
		// stay parallel to mapPoints.
		map.clear();
		allMarkers.clear();
		if (mapPoints != null) {
			PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.color(Color.rgb(0xFF, 0x80, 0x00));
			polylineOptions.width(5 * getResources().getDisplayMetrics().density);
			
			for (int i=0; i<mapPoints.size(); i++) {
				LatLng onePoint = mapPoints.get(i);
				// Draw dot markers + add them to the list for detection of clicks
				int bitmapToUse = R.drawable.pin_dot_normal;
				// An anchor of 0.5, 0.5 centres the dot on the point; pin icons use about 0.84 to
				// 0.85 vertically so the lower end of the pin sits on the point.
				float anchorX = 0.5f;
				float anchorY = 0.5f;
				// Startpoint
				if (i == 0) {
					// The start and chest pins show whether an assignment is attached, and the
					// chest is taken to be whatever point sits at the last index.
					if (arrowToAssignment.containsKey(i)) {
						bitmapToUse = R.drawable.pin_start_assignment_active;
						anchorX = 0.42f;
						anchorY = 0.85f;
					}
					else {
						bitmapToUse = R.drawable.pin_start_normal;
						anchorY = 0.84f;
					}
					
				}
				// Treasure chest
				else if (i == mapPoints.size()-1) {
					if (arrowToAssignment.containsKey(i)) {
						bitmapToUse = R.drawable.pin_end_assignment_active;
						anchorX = 0.42f;
						anchorY = 0.85f;
					}
					else {
						bitmapToUse = R.drawable.pin_end_normal;
						anchorY = 0.84f;
					}
				}
				// Middle normal point
				else {
					// if this arrow is already linked to an assignment, then use the icon of the assignment type
					if (arrowToAssignment.containsKey(i)) {
						// Type codes are 0 standard, 1 photo, 2 question and 4 timer. Any other
						// code keeps the default dot with its centred anchor.
						switch(arrowToAssignment.get(i).getType()) {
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
						}
					}
					// else, we will use a simple dot as icon
					else {
						bitmapToUse = R.drawable.pin_dot_normal;
					}
				}
								
				// Every marker is draggable, including the start point and the chest.
				Marker newMarker = map.addMarker(new MarkerOptions()
					.position(GeoFunctions.GetLatLng(onePoint.latitude, onePoint.longitude))
					.icon(BitmapDescriptorFactory.fromResource(bitmapToUse))
					.draggable(true)
					.anchor(anchorX, anchorY));
				
				// The tag is the point index, which the drag listener reads back.
				newMarker.setTag(i);
				allMarkers.add(newMarker);
				// Draw path between markers
				polylineOptions.add(onePoint);
			}
			// The polyline handle is kept so that updatePolyline can replace it during drags.
			polyline = map.addPolyline(polylineOptions);
		}
	}
	
	private void updatePolyline() {
		// Skipped before the map is ready.
		if (map != null) {
			Polyline oldPolyline = polyline;
			
			if (mapPoints != null) {
				PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.color(Color.rgb(0xFF, 0x80, 0x00));
				polylineOptions.width(5 * getResources().getDisplayMetrics().density);
				for (int i=0; i<mapPoints.size() ;i++) {
					polylineOptions.add(mapPoints.get(i));
				}
				polyline = map.addPolyline(polylineOptions);
			}
		
			// The old line is removed only after the new one is added, so each call leaves a
			// single path on the map.
			if (oldPolyline != null) {
				oldPolyline.remove();
			}
		}
	}
	
	
	
	
	/*
	 * Callback events from assignment managers
	 * @see com.calnetix.utility.IHandleAssignments#addChosenAssignment(com.melletix.entities.TreasureAssignment)
	 */	
	@Override
	public void addChosenAssignment(TreasureAssignment assignment) {
		// The overlay closes even when the manager returns null. A non-null assignment is stored
		// at the last tapped index, replacing any earlier one there, and the map is redrawn.
		hideAssignmentsUI();
		if (assignment != null) {
			arrowToAssignment.put(selectedMarkerIndex, assignment);	
			huntChanged = true;
			updateAllObjectsOnMap();
		}
	}
	
	/**
	 * Removes whatever assignment sits at the last tapped index; the argument only decides whether
	 * anything happens, not which entry is removed.
	 */
	public void removeAssignment(TreasureAssignment assignment) {
		hideAssignmentsUI();
		if (assignment != null) {
			arrowToAssignment.remove(selectedMarkerIndex);
			huntChanged = true;
			updateAllObjectsOnMap();
		}
	}
	
	/**
	 * Returns the live list, so changes made by the caller show up on the next redraw.
	 */
	public ArrayList<LatLng> getMapPoints() {
		return mapPoints;
	}
	
	/**
	 * Replaces the list reference, and nothing is redrawn until updateAllObjectsOnMap runs.
	 */
	public void setMapPoints(ArrayList<LatLng> mapPoints) {
		this.mapPoints = mapPoints;
	}

	public Map<Integer, TreasureAssignment> getArrowToAssignment() {
		return arrowToAssignment;
	}

	/**
	 * Replaces the map reference; markers show the new assignments only after the next redraw.
	 */
	public void setArrowToAssignment(Map<Integer, TreasureAssignment> arrowToAssignment) {
		this.arrowToAssignment = arrowToAssignment;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// GPS runs only between onStart and onStop, and this activity registers itself as the
		// listener on every start.
		GPSLocationManager.getInstance(this).onStart();
		GPSLocationManager.getInstance(this).setListener(this);
	}
	
	@Override
	protected void onStop() {
		GPSLocationManager.getInstance(this).onStop();
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// If no location is known yet, ask the location finder for one
		Location location = GPSLocationManager.getInstance(this).getLastLocation();
		if (location == null) {
			LocationFinderManager.getInstance().getLastLocation(true);
		}
	}
	
	// DIALOGS
	private void showDeleteDialog(){
		// Asks for confirmation; choosing No just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.hunt_detail_delete_hunt_dialog_description));
		builder.setTitle(getResources().getString(R.string.hunt_detail_delete_hunt_dialog_title));
		
		builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				String huntId = huntObj.getHuntId();
				
				// If the hunt was not on the server yet, then we process only @ local cache
				if (HuntsUploadManager.getInstance().deleteNotSavedHunt(huntId)) {
					// When the local removal reports success, the deletion finishes at once
					// without contacting the server.
					processSuccessfulDelete();
				}
				// If it was already both local and on the server
				else {
					// first we remove from the session list
					SessionDataStoreManager.removeSavedNotRefreshedHunt(huntId);
					
					// filters
					FilterTransporter transporter = new FilterTransporter();
					transporter.addPositiveFilter("DELETE_HUNT_SUCCEED");
					transporter.addNegativeFilter("DELETE_HUNT_CANCEL");
					transporter.addNegativeFilter("DELETE_HUNT_ERROR");
					WaitingActivityManager.getInstance().startMonitoring(transporter);
					
					// Start loading activity
					Bundle infoBundle = new Bundle();
					infoBundle.putInt("custom_message_id", R.string.one_moment_please_message);
					infoBundle.putSerializable("receiver_filters", transporter);
					// Sets the waiting screen's forced expiration to 45 seconds, which the edit
					// save does not pass.
					infoBundle.putInt("forced_expiration_after_x_seconds", 45);
					
					Intent i = new Intent();
					i.setClass(EditHuntActivity.this, WaitingActivity.class);
					i.putExtras(infoBundle);
					startActivityForResult(i, HUNT_DELETE_REQUEST);
					
					// The delete request goes out after the waiting screen has started, and its
					// outcome comes back under HUNT_DELETE_REQUEST.
					DeleteHuntManager.getInstance().deleteHunt(huntId);
					dialog.cancel();
				}
			}
		});
		builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	
		AlertDialog alert = builder.create();
		alert.show();	
	}
	
	private void processSuccessfulDelete() {
		HuntsDownloadManager.getInstance().refreshHuntList();
		// The hunt list is refreshed first, then the result codes from HuntsMapFragment tell the
		// caller whether the hunt was deleted or edited.
		setResult(HuntsMapFragment.HUNT_DELETED_CODE);
		finish();
	}
	
	private void processSuccessfulEdit() {
		HuntsDownloadManager.getInstance().refreshHuntList();
		setResult(HuntsMapFragment.HUNT_EDITED_CODE);
		finish();
	}
	
	// Callback manager
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// A delete result is only accepted when the waiting screen reports a positive result;
		// other errors are mapped by ErrorManager and unknown ones are silently ignored. The
		// edit request likewise only counts as success with a positive result.
		if (resultCode == RESULT_OK){

			if (requestCode == HUNT_DELETE_REQUEST) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						boolean isPositiveResult = extras.getBoolean("is_positive_result", false);
						if (isPositiveResult) {
							processSuccessfulDelete();
						}
						else {
							// A missing error code is read as -1 and passed to ErrorManager like
							// any other code.
							int errorTemp = extras.getInt("server_result_error", -1);
							int error = ErrorManager.getInstance(this).getError(errorTemp);
							
							if (error == ErrorManager.NO_NETWORK) {
								ErrorManager.getInstance(this).handleNoNetworkError(false);
							}
							else if (error == ErrorManager.SERVER_PROBLEM) {
								Toast.makeText(this, getResources().getString(R.string.server_error_message), Toast.LENGTH_SHORT).show();
							}
							else if (error == ErrorManager.SOCKET_TIMEOUT_ERROR) {
								Toast.makeText(this, getResources().getString(R.string.server_timeout_error_message), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
			else if (requestCode == EDIT_HUNT_REQUEST) {
				// A missing intent, missing extras or a false flag all count as failure, and the
				// activity stays open with the edits kept.
				if (data != null && data.getExtras() != null && data.getExtras().getBoolean("is_positive_result", false)) {
					processSuccessfulEdit();
				}
				else {
					Toast.makeText(this, "Error while saving changes to the hunt, please try again.", Toast.LENGTH_LONG).show();
				}
			}
			
			// Text from request code 1337 arrives in the "InputText" extra and is written into the
			// registered edit field; after that, updateDoneButtonState is called on the current
			// manager.
			if (resultCode == RESULT_OK && requestCode == 1337) {
			    String text = data.getExtras().getString("InputText");
			    
			    if (etCurrent != null && text != null) {
					etCurrent.setText(text);
				}
			    
			    if (assignmentManager != null) {
			    	assignmentManager.updateDoneButtonState();
			    }
			}
		}
	}
	
	/**
	 * Pairs an order number with a position so that hunt points of different kinds can be sorted
	 * together in fillMapPoints.
	 */
	private class SortablePoint {
		private int orderId;
		private LatLng position;
		
		public SortablePoint(int orderId, LatLng position) {
			super();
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
			// Sorts in ascending order of order id and returns 1, 0 or -1. Example: ids 3 and 1
			// give 1, so 3 sorts after 1.
			return (lhs.getOrderId() > rhs.getOrderId() ? 1 : (lhs.getOrderId() == rhs.getOrderId() ? 0 : -1)); 
		}
	}

	/**
	 * Location fixes are ignored here; the locate-me button reads the manager's last location
	 * instead.
	 */
	@Override
	public void onGPSLocationReceive(Location location) {
		
	}
	
	@Override
	public void setCurrentEditText(EditText editText) {
		// Stores the field that the text result of request 1337 is written into, and a later call
		// replaces it.
		etCurrent = editText;
	}
	
	private void showInfoDialog() {
		// Explanation dialog shown once the hunt has loaded; it can be cancelled and is dismissed
		// with OK.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(TranslationManager.getInstance().getTranslation("InfoTitle"));
		builder.setCancelable(true);
		builder.setMessage(TranslationManager.getInstance().getTranslation("EditHuntExplainOverlay"));
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
}
