/*
 * Lets a user draw a treasure-hunt route on a Google map by adding points at a fixed crosshair,
 * attach assignments to those points, and then either keep it as a draft or turn it into a
 * TreasureHunt for the prize screen. The points, the assignments, the point-to-assignment map and
 * the undo history all come from NewHuntPreserverManager, and each edit goes through
 * CommandManager. Most edits are then followed by saveDraftHunt and a full redraw in
 * updateAllObjectsOnMap. The screen has two phases keyed on isArrayFinalized: in drawing, the
 * crosshair and stats bar are active; in editing, tapping an arrow marker opens the assignment
 * chooser. A mini hunt that passes the length limit or collects four stock assignments is switched
 * to mega, and the user is asked to spend or buy mega credits; answering No undoes the edit. All
 * UI wiring waits for the map-ready callback, because most handlers call into the map.
 */
package com.calnetix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.melletix.entities.AssignementAnswer;
import com.melletix.entities.Coupon;
import com.melletix.entities.Coupon.CouponType;
import com.melletix.entities.TreasureArrow;
import com.melletix.entities.TreasureAssignment;
import com.melletix.entities.TreasureChest;
import com.melletix.entities.TreasureCoin;
import com.melletix.entities.TreasureHunt;
import com.melletix.entities.TreasureLocation;
import com.melletix.entities.TreasureStart;
import com.calnetix.R;
import com.calnetix.activities.fragments.WrappedMapFragment;
import com.calnetix.command.AddAssignmentCommand;
import com.calnetix.command.AddPointCommand;
import com.calnetix.command.CommandManager;
import com.calnetix.command.GenerateRouteCommand;
import com.calnetix.directions.GetRoutesAsyncTask;
import com.calnetix.directions.GetRoutesAsyncTask.Shape;
import com.calnetix.entities.MapPointItem;
import com.calnetix.entities.SerializableLocation;
import com.calnetix.listeners.GPSDataListener;
import com.calnetix.listeners.IBuyMegasListener;
import com.calnetix.managers.CreateAssignmentQuestionManager;
import com.calnetix.managers.CreateAssignmentStandardManager;
import com.calnetix.managers.GPSLocationManager;
import com.calnetix.managers.IAssignmentManager;
import com.calnetix.managers.LocationFinderManager;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.NewHuntPreserverManager.CreateRouteMethod;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.managers.UseCouponManager;
import com.calnetix.managers.UseCouponManager.IUsedCoupon;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.BuyMegasManager;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.GeoFunctions;
import com.calnetix.utility.IHandleAssignments;
import com.calnetix.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from assignment managers, from the GPS manager and from mega purchases, so
 * several public methods below are entered from outside this class rather than from its own click
 * handlers.
 */
public class CreateHuntActivity extends BaseFragmentActivity implements IHandleAssignments, ICreateAssignments, GPSDataListener, IBuyMegasListener {
	
	/**
	 * These are filled in setupAssignmentsUI, which runs only after the map has loaded, so they
	 * are null until then.
	 */
	public ViewPager vpContent;
	public Typeface tfNormal;
	public Typeface tfBold;
	
	/**
	 * Replaced each time an assignment type button is tapped; onActivityResult asks it to recheck
	 * its done button after a text-input result comes back.
	 */
	private IAssignmentManager assignmentManager;
	
	/**
	 * Route length in metres above which a mini hunt becomes mega; it is compared with
	 * calculateRouteLength after each added point and in the point and assignment button handlers.
	 */
	private final float MAXIMUM_DISTANCE_FOR_MINI = 750;//0.75 km
	/**
	 * Metres; when the crosshair is at most this far from the last point (or more than 200 m
	 * away), updateCrosshairStatus turns it red and disables both add buttons.
	 */
	private final float MINIMUM_POINT_DISTANCE = 40;
	/**
	 * Zoom used whenever the camera is centred. Within mini limits, it is also the minimum zoom at
	 * which the point and assignment buttons add anything; below it, the zoom dialog appears.
	 */
	private final int DEFAULT_ZOOM_LEVEL = 18;
	
	private TextView tvMiniMega;
	private RelativeLayout flCrosshairHolder;
	private WrappedMapFragment wrappedMap;

	private GoogleMap map;
	
	private ImageView btCrosshairMap;
	private ImageView btCrosshairPoint;
	private ImageView btCrosshairAssignment;
	private ImageView btCrosshairUndo;
	
	private ImageView btnDoodlePoint, btnDoodleFinish;
	private EditText etCurrent;
	
	private LinearLayout llStats;
	private TextView tvRouteLengthCalculated;
	private TextView tvRouteLengthRecommended;
	private TextView tvRouteAssgnCalculated;
	private TextView tvRouteAssgnRecommended;
	private TextView tvRouteAdjustmentsTitle;
	private ImageButton btPrev;
	private ImageButton btNext;
	
	/**
	 * Set on the first touch of the matching hint image, and never cleared here, so
	 * updateCrosshairStatus keeps that hint hidden for the rest of this instance's life.
	 */
	private boolean doodleFinishKilled;
	private boolean doodlePointKilled;
	
	private RelativeLayout rlBuyOverlay;
	private RelativeLayout rlBoughtOverlay;

	private BuyMegasManager buyMegasManager;
	private ImageView ivCrosshair;
	
	private Button btnGen;
	/**
	 * False while the route is being drawn. It becomes true when Next or route generation closes
	 * the route, which hides the crosshair and stats, draws the end pin and lets marker taps open
	 * the assignment chooser.
	 */
	private boolean isArrayFinalized = false;
	/**
	 * Lets onGPSLocationReceive apply DEFAULT_ZOOM_LEVEL only on the first followed fix; later
	 * fixes only pan, so they leave the user's zoom alone.
	 */
	private boolean isZoomLevelSetInitially = false;
	
	/**
	 * Returning from a request with this code puts the screen into the editing state with the
	 * location dot turned off, whatever the result code.
	 */
	public static final int STEP_3_ACTIVITY_REQUEST_CODE = 3;
	/**
	 * onActivityResult tests the literal 1 rather than this name: a cancelled result for request 1
	 * undoes the last command.
	 */
	public static final int NEW_ASSIGNMENT_ACTIVITY_REQUEST_CODE = 1;
	public static final int CHANGE_ASSIGNMENT_ACTIVITY_REQUEST_CODE = 2;
	/**
	 * onCreateDialog switches on DIALOG_CANCEL_HUNT_CREATION, DIALOG_HUNT_WITH_NO_ASSIGNMENTS and
	 * DIALOG_ZOOM_LEVEL_TOO_LOW, so those three must keep distinct values for the switch to
	 * compile.
	 */
	public static final int DIALOG_PROBLEM_CUSTOM = 0;
	public static final int DIALOG_HUNT_WITH_NO_ASSIGNMENTS = 1;
	public static final int DIALOG_ZOOM_LEVEL_TOO_LOW = 3;
	public static final int DIALOG_SHOW_MARKER_DETAILS = 3;
	public static final int DIALOG_CANCEL_HUNT_CREATION = 0;
	public static final int HREFRESH_UPDATE_ALL_LOCATIONS = 1;
	public static final int HREFRESH_TOAST_TOO_MENU_MARKERS = 2;
	public static final int HREFRESH_SHOW_PROGRESS_DIALOG = 4;
	public static final int HREFRESH_HIDE_PROGRESS_DIALOG = 5;
	public static final int HREFRESH_CUSTOM_MESSAGE_PROBLEM = 6;
	/**
	 * Request code used for SelectPrizeActivity; an OK result from it is passed to this activity's
	 * caller through setResult, and this screen finishes.
	 */
	private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 3205;

	/**
	 * Positions in mapPoints, rebuilt by generateCoinAndBatteryPositions and
	 * createTreasureHuntObject. Coins go at the collectable indices, and batteries make the arrow
	 * at that index an ARROW-type location. Arrows are all remaining points except the first and
	 * last.
	 */
	private ArrayList<Integer> arrowIndices = new ArrayList<Integer>();
	private ArrayList<Integer> collectableIndices = new ArrayList<Integer>();
	private ArrayList<Integer> batteryIndices = new ArrayList<Integer>();
	/**
	 * Rebuilt in mapPoints order by updateAllObjectsOnMap, so a marker's index here equals its
	 * point's index in mapPoints. blueMarkerIndex, addAssignment and the marker click handler all
	 * rely on that.
	 */
	private ArrayList<Marker> allMarkers = new ArrayList<Marker>();
	/**
	 * Keyed by index in mapPoints. onCreate swaps this initial map for the one kept in
	 * NewHuntPreserverManager.
	 */
	private Map<Integer, TreasureAssignment> arrowToAssignment = new HashMap<Integer, TreasureAssignment>();


	/**
	 * Route length in metres, recomputed only in updateAllObjectsOnMap. createTreasureHuntObject
	 * stores this value, so a redraw must follow the last change for the stored length to match
	 * the points.
	 */
	private float totalDistance = 0;
	/**
	 * Index in mapPoints of the selected marker, which is drawn with its pushed icon, or -1 for
	 * none. addChosenAssignment attaches new assignments at this index.
	 */
	private int blueMarkerIndex = -1;
	/**
	 * Set together with isArrayFinalized when the route is closed; marker taps open the assignment
	 * chooser only while both are true.
	 */
	private boolean instructionsShown = false;
	
	private ArrayList<MapPointItem> mapPoints;
	private ArrayList<TreasureAssignment> allAssignments;
	
	private boolean continuedDraft = false;
	/**
	 * True when the preserved create method is Plot. While it is true, each GPS fix moves the
	 * camera to the user.
	 */
	private boolean followPlayer;
	private CommandManager commandManager;
	
	private ImageView btnAssignmentsBack;
	private ResponsiveButton btnAssignmentsChoose;
	private ImageView btnAssignmentsX;
	/**
	 * Reads the ContinuedDraft extra, then takes the command history, points, assignments and
	 * arrow map from NewHuntPreserverManager rather than creating fresh ones. The map fragment
	 * loads asynchronously, and setupUI, setupAssignmentsUI and the first redraw run only in its
	 * ready callback, because all three call into map. Until then map is null, which onResume and
	 * onDestroy check for.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.create_hunt_activity);
		
		Intent i = getIntent();
		continuedDraft = i.getBooleanExtra("ContinuedDraft", false);
		
		commandManager = NewHuntPreserverManager.getInstance().getCommandManager();
		mapPoints = NewHuntPreserverManager.getInstance().getMapPoints();
		allAssignments = NewHuntPreserverManager.getInstance().getAllAssignments();
		followPlayer = NewHuntPreserverManager.getInstance().getCreateRouteMethod() == CreateRouteMethod.Plot;
		arrowToAssignment = NewHuntPreserverManager.getInstance().getArrowToAssignment();
		
		wrappedMap = new WrappedMapFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.map, wrappedMap).commit();

		wrappedMap.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap arg0) {
				map = arg0;
				// A null map ends the activity with a toast, since nearly every later handler
				// dereferences map.
				if (map == null) {
					Toast.makeText(CreateHuntActivity.this, "Map failed to load. Please, try again.", Toast.LENGTH_LONG).show();
					finish();
					return;
				}

				map.setMyLocationEnabled(true);
				// Pads the map by 100 px at the top and 140 px at the bottom, which shifts the
				// camera centre and the area used when fitting bounds.
				map.setPadding(0, 100, 0, 140);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				map.clear();
				// Every camera move re-measures the crosshair's distance to the last point; that
				// distance sets the crosshair colour and whether the add buttons are enabled.
				map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition arg0) {
						updateCrosshairStatus();
					}
				});
				
				// Prefers the GPS manager's last fix and falls back to LocationFinderManager. If
				// neither has a location, the camera is left where it is.
				Location l = GPSLocationManager.getInstance(CreateHuntActivity.this).getLastLocation();
				if (l == null) {
					l = LocationFinderManager.getInstance().getLastLocation(true);
				}
				if (l != null) {
					CameraUpdate c = CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), DEFAULT_ZOOM_LEVEL);
					map.animateCamera(c);
				}
				// Created before setupUI, because the pack buttons wired there call this manager
				// when tapped.
				buyMegasManager = new BuyMegasManager(CreateHuntActivity.this, CreateHuntActivity.this);
				setupUI();
				setupAssignmentsUI();
				
				updateAllObjectsOnMap();
			}
		});			
	}
	
	/**
	 * Starts GPS updates and registers this activity to receive them in onGPSLocationReceive;
	 * onStop stops the updates again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		GPSLocationManager.getInstance(this).onStart();
		GPSLocationManager.getInstance(this).setListener(this);
		
	}
	
	@Override
	protected void onStop() {
		GPSLocationManager.getInstance(this).onStop();
		super.onStop();
	}

	/**
	 * Rereads followPlayer from the preserver, because stopFollowingPlayer clears only the local
	 * flag. On the first resume, map may still be null; the camera steps are then skipped and the
	 * ready callback positions the camera instead.
	 */
	@Override
	protected void onResume() {
		
		followPlayer = NewHuntPreserverManager.getInstance().getCreateRouteMethod() == CreateRouteMethod.Plot;
		// A camera position saved earlier (by onDestroy, a marker tap, addAssignment or the buy
		// dialog) is restored without animation.
		CameraPosition lastPos = NewHuntPreserverManager.getInstance().getLastCameraPosition();
		if (lastPos != null && map != null) {
			CameraUpdate update = CameraUpdateFactory.newCameraPosition(lastPos);
			map.moveCamera(update);
		}
		super.onResume();
		wrappedMap.onResume();
		if (!PreferencesManager.getInstance().getSettingsBackgroundMusic()) {
			SoundProviderManager.getInstance(getApplicationContext()).stopCalnetixBackgroundMusic();
		}
		
		Location l = GPSLocationManager.getInstance(this).getLastLocation();
		if (l == null) {
			l = LocationFinderManager.getInstance().getLastLocation(true);
		}
		// With no saved position, the camera is centred on the user and then, if a marker is
		// selected, on that marker; the second animation replaces the first.
		if (NewHuntPreserverManager.getInstance().getLastCameraPosition() == null && map != null) {
			if (l != null) {
				LatLng px = new LatLng(l.getLatitude(), l.getLongitude());
				CameraUpdate c = CameraUpdateFactory.newLatLngZoom(px, DEFAULT_ZOOM_LEVEL);
				map.animateCamera(c);
			}
			if (blueMarkerIndex >= 0 && blueMarkerIndex < allMarkers.size()) {
				CameraUpdate c = CameraUpdateFactory.newLatLngZoom(allMarkers.get(blueMarkerIndex).getPosition(), DEFAULT_ZOOM_LEVEL);
				map.animateCamera(c);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		wrappedMap.onPause();
	}

	/**
	 * Saves the camera position so that the next instance's onResume can return to the same view.
	 */
	@Override
	public void onDestroy() {
		if (map != null) {
			NewHuntPreserverManager.getInstance().setLastCameraPosition(map.getCameraPosition());
		}
		super.onDestroy();
	}

	private ImageView btnPhotoAssignment;
	private ImageView btnQuestionAssignment;
	private ImageView btnStandardAssignment;
	private ImageView btnTimerAssignment;
	/**
	 * Sets up the assignment chooser overlay, made of a grid of type buttons and a pager area.
	 * Choosing a type swaps the grid for the pager, shows Back and Choose, and creates the
	 * matching manager; each choice replaces assignmentManager.
	 */
	private void setupAssignmentsUI() {
		tfNormal = Typeface.createFromAsset(getAssets(), "fonts/Lunchbox.otf");
		tfBold = Typeface.createFromAsset(getAssets(), "fonts/Lunchbox_Bold.otf");
		
		vpContent = (ViewPager) findViewById(R.id.vpContent);
		
		// Consumes every touch, so taps on the overlay never reach the map below it.
		findViewById(R.id.rlAssignmentsFullContent).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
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
		btnAssignmentsX.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideAssignmentsContent();
				// While drawing, addAssignment opens the chooser right after adding a point, so
				// closing it undoes the last command. In the editing phase, the existing point is
				// left as it is.
				if (!isArrayFinalized) {
					doUndo();
				}
			}
		});
		
		btnAssignmentsBack = (ImageView) findViewById(R.id.ivAssignmentsBack);
		btnAssignmentsBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Goes back from the pager to the type grid without clearing assignmentManager.
				findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.INVISIBLE);
				findViewById(R.id.rlAssignmentsMain).setVisibility(View.VISIBLE);
				btnAssignmentsBack.setVisibility(View.INVISIBLE);
				btnAssignmentsChoose.setVisibility(View.INVISIBLE);
			}
		});
		
		btnAssignmentsChoose = (ResponsiveButton) findViewById(R.id.ivAssignmentsChoose);
		btnAssignmentsChoose.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnAssignmentsChoose.setText(TranslationManager.getInstance().getTranslation("ChooseButtonTitle"));
		btnAssignmentsChoose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		btnStandardAssignment = (ImageView) findViewById(R.id.ivStandardAssignment);
		btnStandardAssignment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
				findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);
				btnAssignmentsBack.setVisibility(View.VISIBLE);
				btnAssignmentsChoose.setVisibility(View.VISIBLE);
				// Type code 0. The timer and photo buttons below pass 4 and 1, which are the codes
				// updateAllObjectsOnMap uses to choose the do, timer and photo pins.
				assignmentManager = new CreateAssignmentStandardManager(CreateHuntActivity.this, CreateHuntActivity.this, 0);
			}
		});
		
		btnTimerAssignment = (ImageView) findViewById(R.id.ivTimerAssignment);
		btnTimerAssignment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
				findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);
				btnAssignmentsBack.setVisibility(View.VISIBLE);
				btnAssignmentsChoose.setVisibility(View.VISIBLE);
				assignmentManager = new CreateAssignmentStandardManager(CreateHuntActivity.this, CreateHuntActivity.this, 4);
			}
		});
		
		btnPhotoAssignment = (ImageView) findViewById(R.id.ivPhotoAssignment);
		btnPhotoAssignment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
				findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);
				btnAssignmentsBack.setVisibility(View.VISIBLE);
				btnAssignmentsChoose.setVisibility(View.VISIBLE);
				assignmentManager = new CreateAssignmentStandardManager(CreateHuntActivity.this, CreateHuntActivity.this, 1);
			}
		});

		btnQuestionAssignment = (ImageView) findViewById(R.id.ivQuestionAssignment);
		btnQuestionAssignment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.rlAssignmentsMain).setVisibility(View.INVISIBLE);
				findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.VISIBLE);
				btnAssignmentsBack.setVisibility(View.VISIBLE);
				btnAssignmentsChoose.setVisibility(View.VISIBLE);
				// Question assignments use a separate manager that takes no type argument.
				assignmentManager = new CreateAssignmentQuestionManager(CreateHuntActivity.this, CreateHuntActivity.this);
			}
		});

	}
	
	/**
	 * Binds the crosshair, stats, route generator, navigation buttons and the purchase and voucher
	 * overlays. It calls map directly, so it must run after the map is ready. It ends by
	 * refreshing the footer, the crosshair state, the recommended stats and the fonts.
	 */
	private void setupUI() {
		tvMiniMega = (TextView) findViewById(R.id.tvMiniMega);
		flCrosshairHolder = (RelativeLayout) findViewById(R.id.flCrosshairHolder);
		
		btCrosshairMap = (ImageView) findViewById(R.id.btCrosshairMap);
		
		llStats = (LinearLayout) findViewById(R.id.llStats);
		tvRouteLengthCalculated = (TextView) findViewById(R.id.tvRouteLengthCalculated);
		tvRouteLengthRecommended = (TextView) findViewById(R.id.tvRouteLengthRecommended);
		tvRouteAssgnCalculated = (TextView) findViewById(R.id.tvRouteAssgnCalculated);
		tvRouteAssgnRecommended = (TextView) findViewById(R.id.tvRouteAssgnRecommended);
		tvRouteAdjustmentsTitle = (TextView) findViewById(R.id.tvRouteAdjustmentsTitle);
		
		FrameLayout llGeneratorOptions = (FrameLayout) findViewById(R.id.flGeneratorOptions);
		final RadioButton rbTriangle = (RadioButton) findViewById(R.id.rbTriangle);
		final RadioButton rbSquare = (RadioButton) findViewById(R.id.rbSquare);
		final EditText etLen = (EditText) findViewById(R.id.etLen);
		btnGen = (Button) findViewById(R.id.btnGenerate);
		btnGen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// Lengths from 500 to 10000 m inclusive are accepted; text that is not a whole
					// number is caught below and reported with a toast.
					int len = Integer.parseInt(etLen.getText().toString());
					if (len < 500) {
						Toast.makeText(CreateHuntActivity.this, "Minimum length is 500m.", Toast.LENGTH_SHORT).show();
					}
					else if (len > 10000) {
						Toast.makeText(CreateHuntActivity.this, "Maximum length is 10000m.", Toast.LENGTH_SHORT).show();
					}
					else{
						// Triangle and square follow their radio buttons; anything else, including
						// no selection, gives an octagon.
						Shape shape;
						if (rbTriangle.isChecked()) {
							shape = Shape.TRIANGLE;
						}
						else {
							if (rbSquare.isChecked())
								shape = Shape.SQUARE;
							else 
								shape = Shape.OCTAGON;
						}
						// Clears the marker selection before generation starts.
						blueMarkerIndex = -1;
						Location loc = GPSLocationManager.getInstance(CreateHuntActivity.this).getLastLocation();
						// Generation needs a fix from the GPS manager, with no fallback here, so
						// without one the tap does nothing. With a fix, the button stays disabled
						// until setBtnGenEnabled turns it back on.
						if (loc != null) {
							new GetRoutesAsyncTask(CreateHuntActivity.this, new LatLng(loc.getLatitude(), loc.getLongitude()), len, shape).execute();
							btnGen.setEnabled(false);
						}
					}
				}
				catch (NumberFormatException e) {
					Toast.makeText(CreateHuntActivity.this, "Please write length in meters.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		tvMiniMega.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		ImageButton btHdrClose = (ImageButton) findViewById(R.id.btHdrClose);

		btCrosshairMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles only between normal and hybrid; any other map type is left unchanged.
				if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				else if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);					
				}
			}
		});
		
		btHdrClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				processBackButton();
			}
		});

		ImageButton btHdrLocation = (ImageButton) findViewById(R.id.btHdrLocation);
		btHdrLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Location l = GPSLocationManager.getInstance(CreateHuntActivity.this).getLastLocation();
				if (l != null && map != null) {
					CameraUpdate c = CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), DEFAULT_ZOOM_LEVEL);
					map.animateCamera(c);
				}
			}
		});
		
		btCrosshairPoint = (ImageView) findViewById(R.id.btCrosshairPoint);
		btCrosshairAssignment = (ImageView) findViewById(R.id.btCrosshairAssignment);		
		btCrosshairUndo = (ImageView) findViewById(R.id.btCrosshairUndo);

		btnDoodlePoint = (ImageView) findViewById(R.id.btnDoodlePoint);
		btnDoodleFinish = (ImageView) findViewById(R.id.btnDoodleFinish);
		
		btPrev = (ImageButton) findViewById(R.id.btnPrev);
		btNext = (ImageButton) findViewById(R.id.btnNext);
		
		btCrosshairPoint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A mini hunt that is already past the length limit adds the point without the
				// zoom check, and addPoint then raises the spend-or-buy-mega dialog. In every
				// other case the camera must be zoomed to at least DEFAULT_ZOOM_LEVEL.
				if (!NewHuntPreserverManager.getInstance().isMegaHunt() && calculateRouteLength() > MAXIMUM_DISTANCE_FOR_MINI) {
					//show a toast or dialog that hunt is too big for a mini and update values
					addPoint();
					saveDraftHunt();
				} else {
					if (map.getCameraPosition().zoom >= DEFAULT_ZOOM_LEVEL) {
						addPoint();
						saveDraftHunt();
					} else {
						showDialog(DIALOG_ZOOM_LEVEL_TOO_LOW);
					}
				}
			}
		});
		
		btCrosshairAssignment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the hunt mega before addAssignment, so the addPoint inside it does not
				// raise a second dialog. show() returns at once, so the point and chooser appear
				// before the user answers; No then undoes one command.
				if (!NewHuntPreserverManager.getInstance().isMegaHunt() && calculateRouteLength() > MAXIMUM_DISTANCE_FOR_MINI) {
					//show a toast or dialog that hunt is too big for a mini and update values
					if (PreferencesManager.getInstance().getNumberOfMegaHunts() > 0) {
						NewHuntPreserverManager.getInstance().setMegaHunt(true);
						showDialogSpendMega(String.format(TranslationManager.getInstance().getTranslation("HuntTooLongForMiniSpendMega"), PreferencesManager.getInstance().getNumberOfMegaHunts()), false);
						addAssignment();
						updateTitleAndFooterButtons();
					} else {
						NewHuntPreserverManager.getInstance().setMegaHunt(true);
						showDialogBuyMega(TranslationManager.getInstance().getTranslation("HuntTooLongForMiniBuyMega"), false);
						addAssignment();
						updateTitleAndFooterButtons();
					}
				} else {
					if (map.getCameraPosition().zoom >= DEFAULT_ZOOM_LEVEL) {
						addAssignment();
					} else {
						showDialog(DIALOG_ZOOM_LEVEL_TOO_LOW);
					}
				}
			}
		});
		
		btPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While drawing, Prev leaves the screen; a new hunt (not a continued draft) also
				// deletes its draft and returns result -2. In the editing phase, Prev goes back to
				// drawing and turns the location dot back on.
				if (!isArrayFinalized) {
					if (!continuedDraft) {
						NewHuntPreserverManager.getInstance().deleteDraftHunt();
						setResult(-2);
					}
					finish();
				} else {
					isArrayFinalized = false;
					instructionsShown = false;
					updateTitleAndFooterButtons();
					updateAllObjectsOnMap();
					updateCrosshairStatus();
					map.setMyLocationEnabled(true);
				}
			}
		});
		
		btNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isArrayFinalized) {
					// Closes the route only if there are points. Because
					// updateTitleAndFooterButtons enables Next only from six points, taps normally
					// arrive with at least six. The camera then fits all points with 80 px
					// padding.
					if (mapPoints.size() > 0) {
						isArrayFinalized = true;
						instructionsShown = true;
						doodleFinishKilled = true;
						// The finish hint is dismissed for good here, since the route is now
						// closed.
						btnDoodleFinish.setVisibility(View.INVISIBLE);
						updateTitleAndFooterButtons();
						updateAllObjectsOnMap();
						stopFollowingPlayer();
						map.setMyLocationEnabled(false);
						
						LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
						for (int i = 0; i < mapPoints.size(); i++) {
							boundsBuilder.include(new LatLng(mapPoints.get(i).getPoint().latitude, mapPoints.get(i).getPoint().longitude));
						}
						map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 80));
					}
				}
				else {
					// In the editing phase, a hunt without assignments asks for confirmation
					// first; otherwise it goes straight to the overview.
					if (allAssignments.size() == 0 )
						showDialog(DIALOG_HUNT_WITH_NO_ASSIGNMENTS);
					else
						goToHuntOverview();
				}
			}
		});
		
		btCrosshairUndo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doUndo();
			}
		});

		btnDoodlePoint.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Hides the hint on the first touch and records that, so later crosshair refreshes
                // keep it hidden; returning true consumes the press.
                switch (event.getAction()) {
           	    case MotionEvent.ACTION_DOWN:
           	    	btnDoodlePoint.setVisibility(View.INVISIBLE);
           	    	doodlePointKilled = true;
                    return true;
                }
                return false;
            }
		});
		
		btnDoodleFinish.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
           	    case MotionEvent.ACTION_DOWN:
           	    	btnDoodleFinish.setVisibility(View.INVISIBLE);
           	    	doodleFinishKilled = true;
                    return true;
                }
                return false;
            }
		});
		
		ivCrosshair = (ImageView) findViewById(R.id.ivCrosshair);
		
		ImageButton btHlpBack = (ImageButton) findViewById(R.id.btHlpBack);
		btHlpBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setHelpVisibility(View.GONE);
			}
		});

		// Acts only in the editing phase. It selects the tapped marker and redraws it with its
		// pushed icon; if that point is an arrow, it saves the camera and opens the assignment
		// chooser. Returning false keeps the map's default marker behaviour.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				if (instructionsShown && isArrayFinalized) {
					blueMarkerIndex = allMarkers.indexOf(marker);
					updateAllObjectsOnMap();
						
					// indexOf returns -1 for a marker that is not in allMarkers. Waypoint-type
					// points never open the chooser.
					if (blueMarkerIndex != -1 && (mapPoints.size() <= 0 || mapPoints.get(blueMarkerIndex).getLocationType() == TreasureLocation.LOCATION_TYPE_ARROW)) {
						NewHuntPreserverManager.getInstance().setLastCameraPosition(map.getCameraPosition());
						
						findViewById(R.id.rlCrosshairContent).setVisibility(View.INVISIBLE);
						findViewById(R.id.rlAssignmentsFullContent).setVisibility(View.VISIBLE);
						findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.INVISIBLE);
						findViewById(R.id.rlAssignmentsMain).setVisibility(View.VISIBLE);
						btnAssignmentsBack.setVisibility(View.INVISIBLE);
						btnAssignmentsChoose.setVisibility(View.INVISIBLE);
					}
				}
				return false;
			}
		});

		map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location arg0) {
			}
		});
		
		rlBuyOverlay = (RelativeLayout) findViewById(R.id.rlBuyOverlay);


		TextView tvBuyPackTitle = (TextView) findViewById(R.id.tvBuyPackTitle);
		TextView tvBuyPackDescription = (TextView) findViewById(R.id.tvBuyPackDescription);
		
		TextView tvCounter1 = (TextView) findViewById(R.id.tvCounter1);
		TextView tvCounter2 = (TextView) findViewById(R.id.tvCounter2);
		TextView tvCounter3 = (TextView) findViewById(R.id.tvCounter3);
		TextView tvCounter4 = (TextView) findViewById(R.id.tvCounter4);
		
		TextView tvCounter1Text = (TextView) findViewById(R.id.tvCounter1Text);
		TextView tvCounter2Text = (TextView) findViewById(R.id.tvCounter2Text);
		TextView tvCounter3Text = (TextView) findViewById(R.id.tvCounter3Text);
		TextView tvCounter4Text = (TextView) findViewById(R.id.tvCounter4Text);

		ResponsiveButton btnBuyPack1 = (ResponsiveButton) findViewById(R.id.btnBuyPack1);
		ResponsiveButton btnBuyPack2 = (ResponsiveButton) findViewById(R.id.btnBuyPack2);
		ResponsiveButton btnBuyPack3 = (ResponsiveButton) findViewById(R.id.btnBuyPack3);
		ResponsiveButton btnBuyPack4 = (ResponsiveButton) findViewById(R.id.btnBuyPack4);
		final ImageView ivCloseOverlay = (ImageView) findViewById(R.id.ivCloseOverlay);
		
		tvBuyPackTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvBuyPackDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		tvCounter1.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter2.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter3.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter4.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		tvCounter1Text.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter2Text.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter3Text.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvCounter4Text.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		btnBuyPack1.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnBuyPack2.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnBuyPack3.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnBuyPack4.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		btnBuyPack1.setText(TranslationManager.getInstance().getTranslation("PriceMegaPack1"));
		btnBuyPack2.setText(TranslationManager.getInstance().getTranslation("PriceMegaPack2"));
		btnBuyPack3.setText(TranslationManager.getInstance().getTranslation("PriceMegaPack3"));
		btnBuyPack4.setText(TranslationManager.getInstance().getTranslation("PriceMegaPack4"));
		

		tvBuyPackTitle.setText(TranslationManager.getInstance().getTranslation("MegaTitle").toUpperCase());
		tvBuyPackDescription.setText(TranslationManager.getInstance().getTranslation("BuyMegaDescription"));
		
		tvCounter1Text.setText(TranslationManager.getInstance().getTranslation("BuyMegaPack1"));
		tvCounter2Text.setText(TranslationManager.getInstance().getTranslation("BuyMegaPack2"));
		tvCounter3Text.setText(TranslationManager.getInstance().getTranslation("BuyMegaPack3"));
		tvCounter4Text.setText(TranslationManager.getInstance().getTranslation("BuyMegaPack4"));
		
		// Each of the first three pack buttons starts a different purchase through
		// buyMegasManager. onActivityResult hands results to its in-app manager before anything
		// else.
		btnBuyPack1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				buyMegasManager.buyMega1Credit();				
			}
		});
		
		btnBuyPack2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				buyMegasManager.buyMega3Credits();				
			}
		});
		
		btnBuyPack3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				buyMegasManager.buyMega10Credits();				
			}
		});
		
		btnBuyPack4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The fourth pack opens a translated URL with a view intent instead of an in-app
				// purchase; any exception while starting it shows a toast.
				String url = TranslationManager.getInstance().getTranslation("BuyMegaPack4URL");
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				} catch (Exception e) {
					Toast.makeText(CreateHuntActivity.this, "Url not found.", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		final RelativeLayout rlBuy4 = (RelativeLayout) findViewById(R.id.rlBuy4);
		// The fourth pack row is hidden when its URL translation equals the empty string.
		if ("".equals(TranslationManager.getInstance().getTranslation("BuyMegaPack4URL"))) {
			rlBuy4.setVisibility(View.GONE);
		}
		
		ivCloseOverlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rlBuyOverlay.setVisibility(View.GONE);
			}
		});
		
		rlBuyOverlay.setVisibility(View.GONE);
		
		final TextView tvVoucherCodeStatus = (TextView) findViewById(R.id.tvVoucherCodeStatus);
		tvVoucherCodeStatus.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeEnterMessage"));
		
		final ImageView ivVoucherCodeBckg = (ImageView) findViewById(R.id.ivVoucherCode);
		final EditText etVoucherCode = (EditText) findViewById(R.id.etVoucherCode);
		etVoucherCode.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		final Button btnVoucherCode = (Button) findViewById(R.id.btnVoucherCode);
		btnVoucherCode.setText(TranslationManager.getInstance().getTranslation("GOTitle"));
		btnVoucherCode.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnVoucherCode.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled until one of the three callbacks runs, so the same code cannot be sent
				// twice while a request is pending.
				btnVoucherCode.setEnabled(false);
				final UseCouponManager codeManager = new UseCouponManager(new IUsedCoupon() {
					@Override
					public void onUseCouponCallSuccess(JSONObject response) {
						btnVoucherCode.setEnabled(true);
						if (response != null) {
							try {
								// Adds the MegaCredits count from the STANDARDRESPONSE object to
								// the stored total and shows the bought overlay; for example, 3
								// stored plus 2 granted leaves 5. A null response only re-enables
								// the button.
								int credits = response.getJSONObject("STANDARDRESPONSE").getInt("MegaCredits");
								PreferencesManager.getInstance().setNumberOfMegaHunts(PreferencesManager.getInstance().getNumberOfMegaHunts() + credits);
								onBuyMegasSuccess();
							} catch (JSONException e) {
								e.printStackTrace();
								tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
								tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));
							}
						}
					}
					
					@Override
					public void onUseCouponCallNotSuccess(long errorID, String errorMessage) {
						btnVoucherCode.setEnabled(true);
						// Error ids 1 and 3 get their own messages and a red input field; any
						// other id gets the general message with a grey field. The status text is
						// red in every case.
						if (errorID == 1) {
							tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeIncorrectMessage"));
							ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_red);
							etVoucherCode.setTextColor(getResources().getColor(R.color.red));
						}
						else if (errorID == 3) {
							tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeAlreadyUsedMessage"));
							ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_red);
							etVoucherCode.setTextColor(getResources().getColor(R.color.red));
						}
						else {
							tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
							ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_grey);
							etVoucherCode.setTextColor(getResources().getColor(R.color.newBlueColor));
						}
						tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));
					}
					
					@Override
					public void onUseCouponCallCancel() {
						btnVoucherCode.setEnabled(true);
						tvVoucherCodeStatus.setText(TranslationManager.getInstance().getTranslation("VoucherCodeErrorMessage"));
						tvVoucherCodeStatus.setTextColor(getResources().getColor(R.color.red));
						ivVoucherCodeBckg.setImageResource(R.drawable.input_bar_grey);
						etVoucherCode.setTextColor(getResources().getColor(R.color.newBlueColor));
					}
				});
				// The code typed by the user is sent as a PayingMegaHunts coupon.
				codeManager.processRequest(new Coupon(etVoucherCode.getText().toString(), CouponType.PayingMegaHunts));
			}
		});
		
		final RelativeLayout rlVoucherStatus = (RelativeLayout) findViewById(R.id.rlVoucherStatus);
		rlVoucherStatus.setVisibility(View.GONE);
		
		final RelativeLayout rlVoucher = (RelativeLayout) findViewById(R.id.rlVoucher);
		rlVoucher.setVisibility(View.GONE);
		
		rlBoughtOverlay = (RelativeLayout) findViewById(R.id.rlBoughtOverlay);
		
		TextView tvBoughtPackTitle = (TextView) findViewById(R.id.tvBoughtPackTitle);
		TextView tvBoughtPackDescription = (TextView) findViewById(R.id.tvBoughtPackDescription);
		ResponsiveButton btnBoughtOK = (ResponsiveButton) findViewById(R.id.btnBoughtOK);
		
		tvBoughtPackTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvBoughtPackDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnBoughtOK.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		btnBoughtOK.setText(TranslationManager.getInstance().getTranslation("DoneButtonTitle"));
		
		btnBoughtOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				rlBoughtOverlay.setVisibility(View.GONE);
			}
		});
		
		rlBoughtOverlay.setVisibility(View.GONE);
		
		tvBoughtPackTitle.setText(TranslationManager.getInstance().getTranslation("MegaTitle").toUpperCase());
		tvBoughtPackDescription.setText(TranslationManager.getInstance().getTranslation("MegaBoughtDescription"));
		
		// The first refresh uses the preserved points, so a continued draft shows the right
		// footer, crosshair and stats at once.
		updateTitleAndFooterButtons();
		updateCrosshairStatus();
		updateRouteStats();
		setStyle();
	}

	/**
	 * Applies style 11 through FontManager to the six stats texts, looking each one up again by
	 * id.
	 */
	private void setStyle() {
		TextView tvRouteLengthCalculated = (TextView)findViewById(R.id.tvRouteLengthCalculated);
		FontManager.setFontStyle(tvRouteLengthCalculated, 11);
		
		TextView tvRouteLengthRecommended = (TextView)findViewById(R.id.tvRouteLengthRecommended);
		FontManager.setFontStyle(tvRouteLengthRecommended, 11);		
		
		TextView tvRouteLengthSubtitle = (TextView)findViewById(R.id.tvRouteLengthSubtitle);
		FontManager.setFontStyle(tvRouteLengthSubtitle, 11);
		
		TextView tvRouteAssgnCalculated = (TextView)findViewById(R.id.tvRouteAssgnCalculated);
		FontManager.setFontStyle(tvRouteAssgnCalculated, 11);	
		
		TextView tvRouteAssgnRecommended = (TextView)findViewById(R.id.tvRouteAssgnRecommended);
		FontManager.setFontStyle(tvRouteAssgnRecommended, 11);	
		
		TextView tvRouteAssgnSubtitle = (TextView)findViewById(R.id.tvRouteAssgnSubtitle);
		FontManager.setFontStyle(tvRouteAssgnSubtitle, 11);		
		
	}
	
	//aici ajunge daca se executa si alte activitati din aceasta activitate
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Purchase results are claimed by the in-app manager first; only results it does not
		// handle reach the branches below.
		if (buyMegasManager != null && buyMegasManager.getInAppManager() != null && buyMegasManager.getInAppManager().handleResult(requestCode, resultCode, data) == true) {
			return;
		} else {
			//undo creation point
			if (resultCode == Activity.RESULT_CANCELED && requestCode == 1) {
				// A cancelled result for request 1 undoes the last command, then saves and redraws
				// through doUndo.
				doUndo();
			} else
			if (requestCode == STEP_3_ACTIVITY_REQUEST_CODE) {
				// Back from step 3: the screen stays in the editing state with the location dot
				// turned off.
				map.setMyLocationEnabled(false);
				instructionsShown = true;				
				updateTitleAndFooterButtons();
			} else
				
			if (resultCode == RESULT_OK && requestCode == PREPARE_THIS_ACTIVITY_FOR_KILL) {
				// An OK result from SelectPrizeActivity is forwarded unchanged to this activity's
				// caller, and the screen closes.
				setResult(RESULT_OK, data);
				finish();
			}
			
			// This check sits outside the chain above, so it runs after it. For request code 1337,
			// an OK result's InputText extra is written into the EditText last registered through
			// setCurrentEditText, and the current manager then rechecks its done button.
			if (resultCode == Activity.RESULT_OK && requestCode == 1337) {
				String strResult = data.getExtras().getString("InputText");
				if (etCurrent != null && strResult != null) {
					etCurrent.setText(strResult);
				}
				if (assignmentManager != null) {
					assignmentManager.updateDoneButtonState();
				}
			}
		}
	}

	/**
	 * Called with the assignment chosen in the chooser. It closes the chooser, stamps the
	 * assignment with the next id from the preserver's counter, and records an
	 * AddAssignmentCommand at blueMarkerIndex so undo can remove it. For example, with the counter
	 * at 7 the assignment gets id 7 and the counter becomes 8. A null assignment only closes the
	 * chooser.
	 */
	@Override
	public void addChosenAssignment(TreasureAssignment newAssignment) {
		hideAssignmentsContent();
		
		if (newAssignment != null) {
			int currentAssignmentId = NewHuntPreserverManager.getInstance().getCurrentAssignmentId();
			newAssignment.setAssignmentId(currentAssignmentId);
			currentAssignmentId++;
			NewHuntPreserverManager.getInstance().setCurrentAssignmentId(currentAssignmentId);
			
			commandManager.executeCommand(new AddAssignmentCommand(blueMarkerIndex, newAssignment, this));
			
			// Applies to a stock assignment (stock id not null, "0" or "") on theme 1, added by a
			// user without a mega purchase. It counts stock assignments in allAssignments: ids
			// "5", "9", "0", "14", "21" give 4. At exactly four, a mini hunt becomes mega and the
			// user is asked to spend or buy, and answering No undoes two commands.
			if (newAssignment.getStockAssignmentId() != null && !newAssignment.getStockAssignmentId().equals("0") && !newAssignment.getStockAssignmentId().equals("") && allAssignments.size() >= 4 && NewHuntPreserverManager.getInstance().getThemeId() == 1 && PurchasesManager.getInstance().isMega() == false) {
				int nr = 0;
				for (TreasureAssignment ta: allAssignments) {
					if (ta.getStockAssignmentId() != null && !ta.getStockAssignmentId().equals("0") && !ta.getStockAssignmentId().equals("")) {
						nr ++;
					}
				}
				if (nr == 4) {
					if (map != null) {
						NewHuntPreserverManager.getInstance().setLastCameraPosition(map.getCameraPosition());
					}
					if (!NewHuntPreserverManager.getInstance().isMegaHunt()) {
						NewHuntPreserverManager.getInstance().setMegaHunt(true);
						updateTitleAndFooterButtons();
						if (PreferencesManager.getInstance().getNumberOfMegaHunts() > 0) {
							showDialogSpendMega(TranslationManager.getInstance().getTranslation("HuntStockassignmentsForMiniSpendMega"), true);
						} else {
							showDialogBuyMega(TranslationManager.getInstance().getTranslation("HuntStockassignmentsForMiniBuyMega"), true);
						}
					}
				} 
			}
			
			// The draft is saved even when no mega prompt was shown.
			saveDraftHunt();
		}
	}
	
	/**
	 * Resets the chooser to its type grid, hides the overlay, shows the crosshair controls again
	 * and refreshes the footer.
	 */
	private void hideAssignmentsContent() {
		findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.INVISIBLE);
		findViewById(R.id.rlAssignmentsMain).setVisibility(View.VISIBLE);
		btnAssignmentsBack.setVisibility(View.INVISIBLE);
		btnAssignmentsChoose.setVisibility(View.INVISIBLE);
		
		findViewById(R.id.rlAssignmentsFullContent).setVisibility(View.INVISIBLE);
		findViewById(R.id.rlCrosshairContent).setVisibility(View.VISIBLE);
		updateTitleAndFooterButtons();
	}
	
	/**
	 * Chooses coin and battery positions as indices into mapPoints. Routes with fewer than six
	 * points get neither, and the first and last points never receive a battery.
	 */
	private void generateCoinAndBatteryPositions() {
		if (mapPoints.size() < 6) {
			collectableIndices.clear();
			batteryIndices.clear();
		}
		else {
			// Four coin indices are spread evenly between the ends. With 11 points the step is 10
			// / 5 = 2, giving 2, 4, 6 and 8; with 7 points the step is 1.2, giving 1, 2, 4 and 5.
			float distance = (float)(mapPoints.size() - 1) / 5f;
			collectableIndices.clear();
			for (int i = 0; i < 4; i++) {
				collectableIndices.add(Math.round((i + 1) * distance));
			}

			batteryIndices.clear();
			// With 6 to 8 points, every interior point that is not a coin gets a battery; 7 points
			// with coins 1, 2, 4 and 5 leave a battery only at 3.
			if (mapPoints.size() < 9) { //below this value, every arrow gets a battery.
				for (int i = 1; i < mapPoints.size() - 1; i++) {
					batteryIndices.add(i);
				}
				batteryIndices.removeAll(collectableIndices);
			}
			else {
				// From 9 points, the battery count is (n - 6) / 3 + 2, truncated, placed at steps
				// of (n - 1) / count. A clash with a coin, an existing battery or the last point
				// tries one lower, then one higher, and otherwise that battery is skipped. With 11
				// points the count is 3 at step 3.33: 3, 7, and 10, which is the last point, so 9
				// instead.
				int numberOfBatteries = (int)(((float)(mapPoints.size() - 6) / 3f) + 2);
				distance = (float)(mapPoints.size() - 1) / (float)(numberOfBatteries);
				for (int i = 0; i < numberOfBatteries; i++) {
					int potentialIndex = Math.round((i + 1) * distance);
					if (!collectableIndices.contains(potentialIndex) && !batteryIndices.contains(potentialIndex) && potentialIndex < mapPoints.size() - 1) {
						batteryIndices.add(potentialIndex);
					}
					else {
						potentialIndex--;
						if (potentialIndex > 0 && !collectableIndices.contains(potentialIndex) && !batteryIndices.contains(potentialIndex) && potentialIndex < mapPoints.size() - 1) {
							batteryIndices.add(potentialIndex);
						}
						else {
							potentialIndex += 2;
							if (potentialIndex < mapPoints.size() - 1 && !collectableIndices.contains(potentialIndex) && !batteryIndices.contains(potentialIndex) && potentialIndex < mapPoints.size() - 1) {
								batteryIndices.add(potentialIndex);
							}
						}
					}
				}
			}
		}

	}

	
	/**
	 * Builds the TreasureHunt that goes to the draft store and to the prize screen. It needs at
	 * least one point, since it reads the first and last. Coin and battery positions are
	 * recomputed on every call, so they always match the current points.
	 */
	private TreasureHunt createTreasureHuntObject() {
		TreasureHunt result = new TreasureHunt();
		
		generateCoinAndBatteryPositions();
		arrowIndices.clear();
		for (int i = 0; i < mapPoints.size(); i++) {
			arrowIndices.add(i);
		}
		// removeAll compares Integer values, while remove(0) and remove(size - 1) drop entries by
		// position. With 7 points and coins 1, 2, 4 and 5, the list 0..6 becomes 0, 3, 6 and then
		// just 3.
		arrowIndices.removeAll(collectableIndices);
		if (arrowIndices.size() > 0) {
			arrowIndices.remove(0);
		}
		if (arrowIndices.size() > 0) {
			arrowIndices.remove(arrowIndices.size() - 1);
		}
		
		// Reuses the id of the hunt already held by the preserver, so repeated draft saves keep a
		// single id.
		TreasureHunt freshHunt = NewHuntPreserverManager.getInstance().getHunt();
		if (freshHunt != null) {
			result.setHuntId(freshHunt.getHuntId());
		}

		
		// With no id yet, one is built from "temp", the username and the current time to the
		// second.
		if (result.getHuntId() == null || result.getHuntId().trim().length() == 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	
			String currentDateandTime = sdf.format(new Date());
			String tempId = String.format("%s%s%s", "temp", PreferencesManager.getInstance().getUsername(), currentDateandTime);
			result.setHuntId(tempId);
		}
		
		result.setArrows(generateTreasureArrowList());
		result.setCoins(generateTreasureCoinList());
		result.setAssignments(generateTreasureAssignmentList());
		result.setCreator(PreferencesManager.getInstance().getUsername());
		result.setDateOfCreation(new Date());
		if (NewHuntPreserverManager.getInstance().isMegaHunt()) {
			result.setDescription("MEGA");
		} else {
			result.setDescription("MINI");
		}
		
		// Taken from the last updateAllObjectsOnMap run and truncated to whole metres.
		result.setLenghtInM(((int) totalDistance));
		result.setPassword(Utils.generateRandomString(8));
		result.setPaymentType(0);
		result.setRating(null);
		
		float[] results = new float[1];
		results[0] = 0;
		SerializableLocation mapPoint0 = mapPoints.get(0).getPoint();
		SerializableLocation mapPointLast = mapPoints.get(mapPoints.size() - 1).getPoint();
		// The start's distance is to the second point only when there are more than two points;
		// otherwise it stays 0.
		if (mapPoints.size() > 2) {
			SerializableLocation mapPoint1 = mapPoints.get(1).getPoint();
			Location.distanceBetween(mapPoint0.latitude, mapPoint0.longitude, mapPoint1.latitude, mapPoint1.longitude, results);
		}
		TreasureStart start = new TreasureStart(new TreasureLocation(0,
				mapPoint0.latitude, mapPoint0.longitude, 0, null), results[0]);

		result.setStartPoint(start);
		result.setThemeId(NewHuntPreserverManager.getInstance().getRealThemeId());
		// The title is the translation of Theme<id>Name using getThemeId, while the stored theme
		// comes from getRealThemeId.
		result.setTitle(TranslationManager.getInstance().getTranslation("Theme" + NewHuntPreserverManager.getInstance().getThemeId() + "Name"));
		
		// The chest sits on the last point and carries that point's assignment id, or 0 when it
		// has none.
		int lastAssgnId = 0;
		if (arrowToAssignment.containsKey(mapPoints.size() - 1)) {
			TreasureAssignment lastAssgn = arrowToAssignment.get(mapPoints.size() - 1);
			if (lastAssgn != null) {
				lastAssgnId = lastAssgn.getAssignmentId();
			}
		}
		
		TreasureChest chest = new TreasureChest("End title", "You found it!", "ice.png", "ice.mp3", new TreasureLocation(lastAssgnId,
				mapPointLast.latitude, mapPointLast.longitude, mapPoints.size() - 1, null));
		result.setTreasureChest(chest);
		return result;
	}
	
	/**
	 * Copies each assignment into a new TreasureAssignment with the same id, stock id, texts,
	 * timer, overlay and type. Its answers are rebuilt with their list position as the answer
	 * index: 0, 1, 2 and so on.
	 */
	private ArrayList<TreasureAssignment> generateTreasureAssignmentList() {
		ArrayList<TreasureAssignment> result = new ArrayList<TreasureAssignment>();
		ArrayList<TreasureAssignment> frozenAssignmentsCopy = new ArrayList<TreasureAssignment>();
		
		for (int i = 0; i < allAssignments.size(); i++) {
			TreasureAssignment currentAssignment = allAssignments.get(i);
			ArrayList<AssignementAnswer> answersCopy = new ArrayList<AssignementAnswer>();
			
			if (currentAssignment.getAnswers().size() > 0) {
				for (int iA = 0; iA < currentAssignment.getAnswers().size(); iA++) {
					AssignementAnswer currentAnswer = currentAssignment.getAnswers().get(iA);
					answersCopy.add(new AssignementAnswer(currentAnswer.getAnswerText(), currentAnswer.isCorrect(), iA));
				}
			}
			
			int assignmentId = currentAssignment.getAssignmentId();
			TreasureAssignment currentAssignmentCopy = new TreasureAssignment(
					assignmentId,
					currentAssignment.getStockAssignmentId(),
					currentAssignment.getTitle(), 
					currentAssignment.getDescription(), 
					currentAssignment.getTimer(), 
					currentAssignment.getOverlayImage(), 
					currentAssignment.getType(), 
					answersCopy);
			result.add(currentAssignmentCopy);
			frozenAssignmentsCopy.add(currentAssignment);
		}			
		
		return result;
	}
			
	/**
	 * Makes one coin per collectable index, numbered by its order in the list, with the id of any
	 * assignment on that point or 0.
	 */
	private ArrayList<TreasureCoin> generateTreasureCoinList() {
		ArrayList<TreasureCoin> result = new ArrayList<TreasureCoin>();
		float[] results = new float[1];
		results[0] = 0;
		for (int i = 0; i < collectableIndices.size(); i++) {
			int distanceToNext = 0;
			SerializableLocation mapPoint = mapPoints.get(collectableIndices.get(i)).getPoint();
			// The distance to the following point, in whole metres, is filled only when the index
			// is below allMarkers.size() - 1; otherwise it stays 0.
			if (collectableIndices.get(i) < allMarkers.size() - 1) {
				SerializableLocation nextMapPoint = mapPoints.get(collectableIndices.get(i) + 1).getPoint();				
				Location.distanceBetween(mapPoint.latitude, mapPoint.longitude, nextMapPoint.latitude, nextMapPoint.longitude, results);
				distanceToNext = (int)results[0];
			}
			int assignmentId = 0;
			if (arrowToAssignment.containsKey(collectableIndices.get(i))) {
				assignmentId = arrowToAssignment.get(new Integer(collectableIndices.get(i))).getAssignmentId();
			}
			TreasureCoin coin = new TreasureCoin(i, 
					new TreasureLocation(assignmentId, 
							mapPoint.latitude, 
							mapPoint.longitude, 
							collectableIndices.get(i), 
							null), distanceToNext);
			result.add(coin);
		}
		return result;
	}
	
	/**
	 * Makes one arrow per arrow index, carrying its distance to the next point and any assignment
	 * id, filled as for coins.
	 */
	private ArrayList<TreasureArrow> generateTreasureArrowList() {
		ArrayList<TreasureArrow> result = new ArrayList<TreasureArrow>();
		float[] results = new float[1];
		results[0] = 0;
		for (int i = 0; i < arrowIndices.size(); i++) {
			int distanceToNext = 0;
			SerializableLocation mapPoint = mapPoints.get(arrowIndices.get(i)).getPoint();
			if (arrowIndices.get(i) < allMarkers.size() - 1) {
				SerializableLocation nextMapPoint = mapPoints.get(arrowIndices.get(i) + 1).getPoint();				
				Location.distanceBetween(mapPoint.latitude, mapPoint.longitude, nextMapPoint.latitude, nextMapPoint.longitude, results);
				distanceToNext = (int)results[0];
			}
			int assignmentId = 0;
			if (arrowToAssignment.containsKey(arrowIndices.get(i))) {
				assignmentId = arrowToAssignment.get(new Integer(arrowIndices.get(i))).getAssignmentId();
			}
			int type = TreasureLocation.LOCATION_TYPE_WAYPOINT;
			// Points holding a battery or an assignment become ARROW type; all other arrow indices
			// stay WAYPOINT.
			if (batteryIndices.contains(arrowIndices.get(i)) || arrowToAssignment.containsKey(arrowIndices.get(i))) {
				type = TreasureLocation.LOCATION_TYPE_ARROW;
			}
			TreasureArrow arrow = new TreasureArrow(new TreasureLocation(assignmentId, 
					mapPoint.latitude, 
					type,
					mapPoint.longitude, 
					arrowIndices.get(i), 
					null),
					distanceToNext);
			result.add(arrow);
		}
		return result;
	}
	
	//Refresh Title & Footer
	public void updateTitleAndFooterButtons() {
		// Undo needs at least one point, and Next needs at least six, the same minimum
		// generateCoinAndBatteryPositions requires before it places coins. The finalized phase
		// hides the crosshair holder and stats and shows the adjustments title.
		if (NewHuntPreserverManager.getInstance().isMegaHunt()) {
			tvMiniMega.setText("MEGA");
		} else {
			tvMiniMega.setText("MINI");
		}

		btCrosshairUndo.setEnabled(false);
		btNext.setEnabled(false);

		if (mapPoints != null && mapPoints.size() > 0) {
			btCrosshairUndo.setEnabled(true);
			if (mapPoints.size() > 5) {
				btNext.setEnabled(true);
			}
		}
		
		if (isArrayFinalized) {
			flCrosshairHolder.setVisibility(View.GONE);
			llStats.setVisibility(View.GONE);
			tvRouteAdjustmentsTitle.setVisibility(View.VISIBLE);
		} else {
			flCrosshairHolder.setVisibility(View.VISIBLE);
			llStats.setVisibility(View.VISIBLE);
			tvRouteAdjustmentsTitle.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Recommended values derived from the preserved duration in minutes: two assignments per full
	 * 15 minutes, two minutes for each, and the remaining time walked at 2 km/h. For 60 minutes
	 * this gives 8 assignments and 44 walking minutes, or 1.47 km, shown as 1.5 and 08; 50 minutes
	 * gives 6.
	 */
	private void updateRouteStats() {
		int huntDuration = NewHuntPreserverManager.getInstance().getHuntDuration();
		int numberOfAssignments = huntDuration / 15 * 2;
		int lenInMinutes = huntDuration - numberOfAssignments * 2;//2 minutes per assignment
		float lenInKm = (float)(lenInMinutes * 2) / 60.0f; //2km / hour
		tvRouteLengthRecommended.setText(String.format("%.1f", lenInKm));
		tvRouteAssgnRecommended.setText(String.format("%02d", numberOfAssignments));
	}
	
	/**
	 * Caches the crosshair image id so that frequent camera moves do not reset an unchanged image.
	 */
	private int lastCrosshairResourceId = -1;
	
	/**
	 * Runs on every camera move. With no points, the crosshair is green, only the point button
	 * works and both hints are hidden. Otherwise the crosshair must be more than 40 m and at most
	 * 200 m from the last point: 150 m is green, while 30 m or 250 m is red with both buttons off.
	 */
	private void updateCrosshairStatus() {
		if (mapPoints == null || mapPoints.size() == 0) {
			updateCrosshairAppereance(R.drawable.crosshair_green, false, true);
			btnDoodlePoint.setVisibility(View.INVISIBLE);
			btnDoodleFinish.setVisibility(View.INVISIBLE);
		} else {
			//prevent user from creating two nearby points
			LatLng onePoint = getPointFromCrosshairPosition();
			SerializableLocation lastPoint = mapPoints.get(mapPoints.size() - 1).getPoint();
			float[] results = new float[1];
			Location.distanceBetween(lastPoint.latitude, lastPoint.longitude, onePoint.latitude, onePoint.longitude, results);
			float distance = results[0];
			
			if (distance <= MINIMUM_POINT_DISTANCE || distance > 200f) {
				//crosshair red, button Point disabled, button Assignment disabled				
				updateCrosshairAppereance(R.drawable.crosshair_red, false, false);
			} else {
				//crosshair green, button Point enabled, button Assignment enabled
				updateCrosshairAppereance(R.drawable.crosshair_green, true, true);
			}
			
			if (doodlePointKilled){
				btnDoodlePoint.setVisibility(View.INVISIBLE);
			} else {
				btnDoodlePoint.setVisibility(View.VISIBLE);
			}
			
			// The finish hint appears only from six points, the same threshold that enables Next,
			// and only until it has been dismissed.
			if (mapPoints.size() > 5 && !doodleFinishKilled) {
				btnDoodleFinish.setVisibility(View.VISIBLE);
			} else {
				btnDoodleFinish.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * The booleans enable the assignment button and the point button, in that order.
	 */
	private void updateCrosshairAppereance(int resourceId, boolean btnAssignment, boolean btnPoint) {
		if (lastCrosshairResourceId != resourceId) {
			ivCrosshair.setImageResource(resourceId);
			lastCrosshairResourceId = resourceId;
		}
		btCrosshairAssignment.setEnabled(btnAssignment);
		btCrosshairPoint.setEnabled(btnPoint);
	}
	
	/**
	 * Sums the straight-line distances between consecutive points, in metres. It returns 0 for
	 * null, empty or single-point lists and, unlike totalDistance, is computed fresh on each call.
	 */
	private float calculateRouteLength() {
		float result = 0f;
		if (mapPoints != null) {
			SerializableLocation lastPoint = null;
			for (int i = 0; i < mapPoints.size(); i++) {
				SerializableLocation onePoint = mapPoints.get(i).getPoint();
				if (i > 0) { 
					float[] results = new float[1];
					Location.distanceBetween(lastPoint.latitude, lastPoint.longitude, onePoint.latitude, onePoint.longitude, results);
					result += results[0];
				}
				lastPoint = onePoint;
			}
		}
		return result;
	}
	
	//Navigation
	private boolean addPoint() {
		
		// Adds the crosshair position as a new point through AddPointCommand, so undo can remove
		// it, then refreshes the footer, the crosshair and the map. It always returns true.
		if (mapPoints == null) {
			mapPoints = new ArrayList<MapPointItem>();
		}
		
		LatLng latLngPoint = this.getPointFromCrosshairPosition();
		SerializableLocation point = new SerializableLocation(latLngPoint.latitude, latLngPoint.longitude);
		
		// The new point is an arrow unless the path back to the nearest earlier arrow, summed
		// through any waypoints between, is over 0 and under 30 m; an arrow 20 m back, for
		// example, makes it a waypoint. With no points the loop does nothing, so the first point
		// is always an arrow.
		int type = TreasureLocation.LOCATION_TYPE_ARROW;
		float distanceToArrow = 0;
		SerializableLocation lastPoint = point;
		for (int i = mapPoints.size() - 1; i >= 0; i--) {
		
			MapPointItem currentPoint = mapPoints.get(i);
			float[] results = new float[1]; 
			Location.distanceBetween(currentPoint.getPoint().latitude, 
					currentPoint.getPoint().longitude, 
					lastPoint.latitude, 
					lastPoint.longitude, 
					results);
			distanceToArrow += results[0];
			lastPoint = currentPoint.getPoint();
			if (currentPoint.getLocationType() == TreasureLocation.LOCATION_TYPE_ARROW) {
				break;
			}
		}
		
		if (distanceToArrow > 0 && distanceToArrow < 30) { 
			type = TreasureLocation.LOCATION_TYPE_WAYPOINT;
		}
					
		commandManager.executeCommand(new AddPointCommand(point, type, this, NewHuntPreserverManager.getInstance().isMegaHunt()));
		
		updateTitleAndFooterButtons();
		updateCrosshairStatus();
		updateAllObjectsOnMap(); //map point;
		// If this point pushed a mini hunt past the limit, the hunt becomes mega at once and the
		// spend-or-buy dialog asks the user; answering No undoes this point.
		if (!NewHuntPreserverManager.getInstance().isMegaHunt() && calculateRouteLength() > MAXIMUM_DISTANCE_FOR_MINI) {
			if (PreferencesManager.getInstance().getNumberOfMegaHunts() > 0) {
				NewHuntPreserverManager.getInstance().setMegaHunt(true);
				updateTitleAndFooterButtons();
				showDialogSpendMega(String.format(TranslationManager.getInstance().getTranslation("HuntTooLongForMiniSpendMega"), PreferencesManager.getInstance().getNumberOfMegaHunts()), false);
			} else {
				NewHuntPreserverManager.getInstance().setMegaHunt(true);
				updateTitleAndFooterButtons();
				showDialogBuyMega(TranslationManager.getInstance().getTranslation("HuntTooLongForMiniBuyMega"), false);
			}
		}
		
		return true;
	}
	
	/**
	 * Projects the on-screen centre of the crosshair image to a map coordinate, so the result
	 * depends on where the crosshair is laid out rather than on the camera target. It uses
	 * measured sizes, so the image must already have been laid out.
	 */
	private LatLng getPointFromCrosshairPosition() {
		int[] result = new int[2];
		ivCrosshair.getLocationOnScreen(result);
		
		LatLng point = map.getProjection().fromScreenLocation(
				new Point(result[0] + ivCrosshair.getMeasuredWidth() / 2, 
						  result[1] + ivCrosshair.getMeasuredHeight() / 2));
		
		return point;
	}
	
	/**
	 * Adds a point, and if that point became an arrow, selects it (it is the last marker after the
	 * redraw), saves the camera and opens the assignment chooser at its type grid. A point that
	 * became a waypoint gets no chooser.
	 */
	private void addAssignment() {
		if (addPoint()) {
			if (mapPoints.size() <= 0 || mapPoints.get(mapPoints.size() - 1).getLocationType() == TreasureLocation.LOCATION_TYPE_ARROW) {
				blueMarkerIndex = allMarkers.size() - 1;
				updateAllObjectsOnMap();
				NewHuntPreserverManager.getInstance().setLastCameraPosition(map.getCameraPosition());
					
				findViewById(R.id.rlCrosshairContent).setVisibility(View.INVISIBLE);
				findViewById(R.id.rlAssignmentsFullContent).setVisibility(View.VISIBLE);
				findViewById(R.id.rlAssignmentsViewPagers).setVisibility(View.INVISIBLE);
				findViewById(R.id.rlAssignmentsMain).setVisibility(View.VISIBLE);
				btnAssignmentsBack.setVisibility(View.INVISIBLE);
				btnAssignmentsChoose.setVisibility(View.INVISIBLE);
				
				saveDraftHunt();
			}
		}
	}
	
	/**
	 * The command is undone before the draft is saved and the screen redrawn, so both reflect the
	 * reverted state.
	 */
	private void doUndo() {
		commandManager.undo();
		saveDraftHunt();
		updateTitleAndFooterButtons();
		updateCrosshairStatus();
		updateAllObjectsOnMap();
	}
	
	private void setHelpVisibility(int visibility) {
		LinearLayout llCreateHuntHelp = (LinearLayout) findViewById(R.id.llCreateHuntHelp);
		llCreateHuntHelp.setVisibility(visibility);
	}

	/**
	 * Clears the map and redraws every point plus an orange polyline, since markers keep no link
	 * to their points. Index 0 gets the start pin; the last index gets the end pin only once the
	 * route is finalized; points with assignments get a pin for their type; all others get a dot.
	 * The selected index uses the pushed variant of its icon. The method also recomputes
	 * totalDistance and the calculated stats.
	 */
	public void updateAllObjectsOnMap() {
		map.clear();
		allMarkers.clear();
		if (mapPoints != null) {

			PolylineOptions rectOptions = new PolylineOptions();
			rectOptions.color(Color.rgb(255, 128, 0));
			// The line is 5 dp wide, converted to pixels with the screen density.
			rectOptions.width(5f*getResources().getDisplayMetrics().density);
			totalDistance = 0;
			SerializableLocation lastPoint = null;
			for (int i = 0; i < mapPoints.size(); i++) {
				int bitmapToUse = R.drawable.pin_dot_normal;
				SerializableLocation onePoint = mapPoints.get(i).getPoint();
				float anchorX = 0.5f;
				float anchorY = 0.5f;
				if (i == 0) {
					if (arrowToAssignment.containsKey(i)) {
						if (i == blueMarkerIndex) {
							bitmapToUse = R.drawable.pin_start_assignment_pushed;
						} else {
							bitmapToUse = R.drawable.pin_start_assignment_active;
						}
						// Start and end pins that carry an assignment are anchored at (0.42,
						// 0.85); those without one use (0.5, 0.84). Both put the pin's tip near
						// the location, while dots are centred.
						anchorX = 0.42f;
						anchorY = 0.85f;
					} else {
						if (i == blueMarkerIndex) {
							bitmapToUse = R.drawable.pin_start_pushed;
						} else {
							bitmapToUse = R.drawable.pin_start_normal;
						}
						anchorX = 0.5f;
						anchorY = 0.84f;
					}
				} else if (i == mapPoints.size() - 1 && isArrayFinalized) {
					if (arrowToAssignment.containsKey(i)) {
						if (i == blueMarkerIndex) {
							bitmapToUse = R.drawable.pin_end_assignment_pushed;
						} else {
							bitmapToUse = R.drawable.pin_end_assignment_active;
						}
						anchorX = 0.42f;
						anchorY = 0.85f;
					} else {
						if (i == blueMarkerIndex) {
							bitmapToUse = R.drawable.pin_end_pushed;
						} else {
							bitmapToUse = R.drawable.pin_end_normal;
						}
						anchorX = 0.5f;
						anchorY = 0.84f;					}
				} else if (arrowToAssignment.containsKey(i)) {
					//intermediate point with assignment
					switch (arrowToAssignment.get(i).getType()) {
						case 2:
							if (i == blueMarkerIndex) {
								bitmapToUse = R.drawable.pin_question_assignment_pushed;
							} else {
								bitmapToUse = R.drawable.pin_question_assignment_normal;
							}
							anchorX = 0.5f;
							anchorY = 0.84f;
							break;
						case 0:
							if (i == blueMarkerIndex) {
								bitmapToUse = R.drawable.pin_do_assignment_pushed;
							} else {
								bitmapToUse = R.drawable.pin_do_assignment_normal;
							}
							anchorX = 0.5f;
							anchorY = 0.84f;
							break;
						case 1:
							if (i == blueMarkerIndex) {
								bitmapToUse = R.drawable.pin_photo_assignment_pushed;
							} else {
								bitmapToUse = R.drawable.pin_photo_assignment_normal;
							}
							anchorX = 0.5f;
							anchorY = 0.84f;
							break;
						case 4:
							if (i == blueMarkerIndex) {
								bitmapToUse = R.drawable.pin_timer_assignment_pushed;
							} else {
								bitmapToUse = R.drawable.pin_timer_assignment_normal;
							}
							anchorX = 0.5f;
							anchorY = 0.84f;
							break;
						// Any other type keeps the plain dot with a centred anchor, even when that
						// marker is selected.
						default:
							break;
					}
				} else { 
					if (i == blueMarkerIndex) {
						bitmapToUse = R.drawable.pin_dot_pushed;
					} else {
						bitmapToUse = R.drawable.pin_dot_normal;
					}
					anchorX = 0.5f;
					anchorY = 0.5f;
				} 

				Marker newMarker = map.addMarker(new MarkerOptions()
						.position(GeoFunctions.GetLatLng(onePoint.latitude, onePoint.longitude))							
						.icon(BitmapDescriptorFactory.fromResource(bitmapToUse))
						.anchor(anchorX, anchorY));
				allMarkers.add(newMarker);
				rectOptions.add(new LatLng(onePoint.latitude, onePoint.longitude));
				if (i > 0) { 
					float[] results = new float[1];
					Location.distanceBetween(lastPoint.latitude, lastPoint.longitude, onePoint.latitude, onePoint.longitude, results);
					totalDistance += results[0];
				}
				lastPoint = onePoint;
			}
			
			map.addPolyline(rectOptions);
			// Shows kilometres with one decimal, so 1234 m reads 1.2, and the assignment count
			// with two digits, such as 05.
			tvRouteLengthCalculated.setText(String.format("%.1f", (float) totalDistance / 1000f));
			tvRouteAssgnCalculated.setText(String.format("%02d", allAssignments.size()));
		}
	}
	
	/**
	 * Builds the dialogs requested through showDialog; any id outside the three cases returns
	 * null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CANCEL_HUNT_CREATION:
			dialog = getDraftDialog();
			break;
		case DIALOG_HUNT_WITH_NO_ASSIGNMENTS:
			dialog = getNoAssignmentsDialog();
			break;
		case DIALOG_ZOOM_LEVEL_TOO_LOW:
			dialog = getZoomLevelTooLowDialog();
			break;
		}

		return dialog;
	}

	/**
	 * Saves only when there is at least one point, since createTreasureHuntObject reads the first
	 * and last points.
	 */
	private void saveDraftHunt() {
		if (mapPoints.size() > 0) {
			TreasureHunt huntObj = createTreasureHuntObject();
			NewHuntPreserverManager.getInstance().setHunt(huntObj);
			NewHuntPreserverManager.getInstance().saveDraftHunt();
		}
	}
		
	/**
	 * No deletes the draft, then either returns -2 for a continued draft or returns OK to the
	 * caller. Yes saves the draft before returning OK. Cancel keeps the user on this screen.
	 */
	private AlertDialog getDraftDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"));
		builder.setMessage(TranslationManager.getInstance().getTranslation("SaveAsDraftMessage"));
		builder.setNegativeButton(TranslationManager.getInstance().getTranslation("NOTitle"),
		        new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		                NewHuntPreserverManager.getInstance().deleteDraftHunt();
				
						if (CreateHuntActivity.this.continuedDraft) {
							setResult(-2);
							finish();
						} else {
							goBackToMain();
						}		           
		           }
		       });
		builder.setPositiveButton(TranslationManager.getInstance().getTranslation("YESTitle"),
	        new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
					saveDraftHunt();
					goBackToMain();
	           }
	       });
		builder.setNeutralButton(TranslationManager.getInstance().getTranslation("CancelTitle"), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		return alert;
    	
    }
	
	/**
	 * Yes continues to the overview without assignments; No keeps the user here.
	 */
	private AlertDialog getNoAssignmentsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"));
		builder.setMessage(getResources().getString(R.string.hunt_no_assignments_message));
		builder.setNegativeButton(R.string.btnNoText,
		        new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		builder.setPositiveButton(R.string.btnYesText,
	        new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                goToHuntOverview();
	           }
	       });
		
		AlertDialog alert = builder.create();
		return alert;
		
	}
	
	/**
	 * The dialog cannot be cancelled, so one of its buttons must be chosen. Yes keeps the mega
	 * flag the caller already set; No undoes one command, or two when doubleUndo is true, as in
	 * the stock-assignment case.
	 */
	private void showDialogSpendMega(String message, final boolean doubleUndo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"));
        builder.setMessage(message);

        builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doUndo();
                
                if (doubleUndo) {
	                doUndo();
                }
            }
        });

        builder.setCancelable(false);
        
        AlertDialog dialog = builder.create();
        dialog.show();
		
	}
	
	/**
	 * Yes saves the camera and opens the purchase overlay; No undoes one command, or two when
	 * doubleUndo is true. The dialog cannot be cancelled.
	 */
	private void showDialogBuyMega(String message, final boolean doubleUndo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"));
        builder.setMessage(message);

        builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	if (map != null) {
            		NewHuntPreserverManager.getInstance().setLastCameraPosition(map.getCameraPosition());	
            	}
            	showBuyMegasOverlay();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                doUndo();

                if (doubleUndo) {
	                doUndo();
                }

            }
        });

        builder.setCancelable(false);
        
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Creates the purchase manager if the ready callback has not made one yet.
	 */
	private void showBuyMegasOverlay() {
		if (buyMegasManager == null) {
			buyMegasManager = new BuyMegasManager(this, this);
		}
		rlBuyOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * OK zooms to DEFAULT_ZOOM_LEVEL around the crosshair point so the user can tap again; Cancel
	 * does nothing.
	 */
	private AlertDialog getZoomLevelTooLowDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"));
		builder.setMessage(getResources().getString(R.string.proper_zoom_for_a_point_message));
		builder.setNegativeButton(R.string.btnCancelText,
		        new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		builder.setPositiveButton(R.string.btnOkText,
	        new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   CameraUpdate c = CameraUpdateFactory.newLatLngZoom(getPointFromCrosshairPosition(), DEFAULT_ZOOM_LEVEL);
	        	   map.animateCamera(c);
	           }
	       });
		
		AlertDialog alert = builder.create();
		return alert;
	}
			
	/**
	 * Clears only the local flag; onResume reads it again from the preserver.
	 */
	public void stopFollowingPlayer() {
		followPlayer = false;
		map.setMyLocationEnabled(true);
	}
	
	/**
	 * With points, asks what to do with the draft. With none, leaves at once, deleting the draft
	 * and returning -2 unless this is a continued draft.
	 */
	private void processBackButton() {
		if (mapPoints.size() > 0) {
			showDialog(DIALOG_CANCEL_HUNT_CREATION);
		} else {
			if (!continuedDraft) {
				NewHuntPreserverManager.getInstance().deleteDraftHunt();
				setResult(-2);
			}
			finish();
		}
	}
	
	/**
	 * Returns RESULT_OK with an empty intent and closes the screen.
	 */
	private void goBackToMain() {
		Intent data = new Intent();
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * Hardware Back finishes the activity directly, skipping the draft dialog that the header
	 * close button shows, and consumes the key; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		
		return result;
	}

	/**
	 * Stores a freshly built hunt in the preserver and opens SelectPrizeActivity; its result is
	 * handled in onActivityResult under PREPARE_THIS_ACTIVITY_FOR_KILL.
	 */
	private void goToHuntOverview() {
		TreasureHunt huntObj = createTreasureHuntObject();
		NewHuntPreserverManager.getInstance().setHunt(huntObj);
		
		Intent i = new Intent();	
		i.setClass(CreateHuntActivity.this, SelectPrizeActivity.class);
		startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);
	}
	
	/**
	 * Closes a generated route. It does nothing unless the GPS manager is connected, and it
	 * assumes at least one point.
	 */
	public void finishRouteGeneration() {
		if (GPSLocationManager.getInstance(this).isConnected()) {
			isArrayFinalized = true;
			instructionsShown = true;
			
			SerializableLocation point = mapPoints.get(0).getPoint();
			// A copy of the first point is appended as an arrow, so the route ends where it
			// starts; that happens before the redraw and the camera fit that use it.
			mapPoints.add(new MapPointItem(new SerializableLocation(point.latitude, point.longitude), TreasureLocation.LOCATION_TYPE_ARROW));
			updateTitleAndFooterButtons();
			updateCrosshairStatus();
			updateAllObjectsOnMap();
			stopFollowingPlayer();
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			for (int i = 0; i < mapPoints.size(); i++) {
				boundsBuilder.include(new LatLng(mapPoints.get(i).getPoint().latitude, mapPoints.get(i).getPoint().longitude));
			}
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 80));
			
			
			// Recorded after the route has been closed and drawn.
			commandManager.executeCommand(new GenerateRouteCommand(this));
		}
	}
	
	/**
	 * Re-enables or disables the generate button, which stays disabled while a route request is
	 * running.
	 */
	public void setBtnGenEnabled(boolean enabled) {
		btnGen.setEnabled(enabled);
	}

	public int getBlueMarkerIndex() {
		return blueMarkerIndex;
	}

	/**
	 * Changes the selection and redraws at once; setBlueMarkerIndex below changes it without a
	 * redraw.
	 */
	public void updateBlueMarkerIndex(int i) {
		blueMarkerIndex = i;
		updateAllObjectsOnMap();
	}

	public boolean isArrayFinalized() {
		return isArrayFinalized;
	}

	public void setArrayFinalized(boolean b) {
		isArrayFinalized = b;
	}
	
	/**
	 * These getters return the fields themselves, so changes made through them show in the next
	 * redraw and draft save.
	 */
	public ArrayList<MapPointItem> getMapPoints() {
		return mapPoints;
	}

	/**
	 * Replaces only the field; callers have to trigger the redraw themselves.
	 */
	public void setMapPoints(ArrayList<MapPointItem> m) {
		mapPoints = m;
	}

	public ArrayList<TreasureAssignment> getAllAssignments() {
		return allAssignments;
	}

	public void setAllAssignments(ArrayList<TreasureAssignment> all) {
		allAssignments = all;
	}

	public Map<Integer, TreasureAssignment> getArrowToAssignment() {
		return arrowToAssignment;
	}

	public void setArrowToAssignment(Map<Integer, TreasureAssignment> arrowToAssignment) {
		this.arrowToAssignment = arrowToAssignment;
	}

	public void setBlueMarkerIndex(int bmi) {
		blueMarkerIndex = bmi;
	}
	
	//follow player
	@Override
	public void onGPSLocationReceive(Location location) {
		// The location argument is ignored in favour of the GPS manager's last location. The first
		// fix zooms to DEFAULT_ZOOM_LEVEL; later ones pan only.
		if (followPlayer && map != null) {
			Location l = GPSLocationManager.getInstance(this).getLastLocation();
			if (l == null) {
				return;
			}
			LatLng px = new LatLng(l.getLatitude(), l.getLongitude());
			CameraUpdate c;
			if (isZoomLevelSetInitially) {
				c = CameraUpdateFactory.newLatLng(px);				
			} else {
				c = CameraUpdateFactory.newLatLngZoom(px, DEFAULT_ZOOM_LEVEL);
				isZoomLevelSetInitially = true;
			}
			map.animateCamera(c);
		}
	}
	
	/**
	 * Records the field into which a text-input result for request code 1337 is written.
	 */
	@Override
	public void setCurrentEditText(EditText editText) {
		etCurrent = editText;
	}

	
	/**
	 * Also called by the voucher handler after credits are added: it closes the buy overlay and
	 * shows the confirmation overlay.
	 */
	@Override
	public void onBuyMegasSuccess() {
		rlBuyOverlay.setVisibility(View.GONE);
		rlBoughtOverlay.setVisibility(View.VISIBLE);			
	}
}
