/*
 * Guides the player to the selected hunt's start point with a rotating compass arrow and a
 * walking-steps countdown, then opens GameARActivity once the player is within 15 metres. It
 * relies on state kept by GameCompassActivity (currentLocation, searchedLocation, bearing,
 * heading, currentDegree, GPSInaccuracyCounter), which feeds it through onCompassReceiveData and
 * onNewLocation. A background thread, running only between onResume and onPause, watches for stale
 * locations or a lost fix and opens the GPS accuracy page. Cancelling that page, or confirming the
 * close dialog, ends the hunt and returns to the home menu.
 */
package com.calnetix.activities.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.entities.TreasureHunt;
import com.melletix.utility.Logger;
import com.calnetix.R;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.listeners.CompassPositionListener;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.managers.GPSLocationManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.managers.ThemeManager;

public class GameFindStartActivity extends GameCompassActivity implements CompassPositionListener {
	
	/**
	 * Passed to startActivityForResult and matched in onActivityResult to recognise the GPS
	 * accuracy page's result.
	 */
	public static final int GPS_ACCURACY_REQUEST_CODE = 7;
	
	public static final int DIALOG_CLOSE_HUNT = 0;

	private TreasureHunt selectedHunt = null;

	private ImageView compassImgView = null;

	private TextView tvSteps = null;

	/**
	 * Arrival radius in metres, set to 15 in onCreate; checkDistance never auto-starts while it is
	 * 0.
	 */
	private int minDistance = 0;

	/**
	 * Guards doStart so the AR activity is launched at most once, even when several location
	 * updates or debug taps arrive.
	 */
	private boolean started = false;

	/**
	 * When the GPS warning page was last shown or dismissed; the checks suppress another warning
	 * within 5000 ms of it.
	 */
	private long GPSWarningLastShownTime = 0;

	/**
	 * Refreshed by each location update and on resume; the watchdog thread shows the GPS page when
	 * it is more than 10 s old.
	 */
	private long lastLocationUpdateTimestamp = -1;

	private Thread updateThread;

	private boolean updateThreadAlive;
	
	private boolean debug = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the player walks with the phone.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.game_find_start_layout);
		debug = PreferencesManager.getInstance().compassDebug;
		minDistance = 15;
		selectedHunt = CurrentGameManager.getInstance().getCurrentGameHunt();
		// Without a current hunt there is no target, so the activity closes before any view or
		// listener is set up.
		if (selectedHunt == null) {
			Toast.makeText(GameFindStartActivity.this, "Hunt details not found, please try again.", Toast.LENGTH_LONG).show();
			finish();
		} else {
			setSearchedLocation(selectedHunt.getStartPoint().getLocation().getLatitude(),selectedHunt.getStartPoint().getLocation().getLongitude());
			setCompassPositionListener(this);
			compassImgView = (ImageView) findViewById(R.id.ivCompasPosition);
			setupViews();

			SoundProviderManager.getInstance(GameFindStartActivity.this).loadAndPlayCachedSound(ThemeManager.getInstance().getThemeItem("ARStart", "FindObject"));

			if (debug) {
				((ViewGroup) findViewById(R.id.debug_layout)).setVisibility(View.VISIBLE);
			}
			
			SoundProviderManager.getInstance(GameFindStartActivity.this).resumeCachedSound("ARStart", "FindObject");
			
			// With GPS off or no fix, the accuracy page is opened first; otherwise the step count
			// is drawn right away from the last known location.
			if (!GPSLocationManager.getInstance(this).isGPSTurnedOn()
					|| !GPSLocationManager.getInstance(this).isGPSFix()) {
				showGPSAccuracyPage();
			} else {
				checkDistance(currentLocation);
			}
		}
	}

	@Override
	public void onResume(){
		// Resetting the timestamp inside setupUpdateThread gives a fresh 10 s window after each
		// pause, so the watchdog does not fire at once on return.
		setupUpdateThread();
		
		setCompassPositionListener(this);
		
		super.onResume();
	}

	@Override
	public void onPause(){
		// Stops compass callbacks and the watchdog; the interrupt wakes the thread from its sleep,
		// it sees the cleared flag and exits, and nulling it lets onResume start a new one.
		setCompassPositionListener(null);
		updateThreadAlive = false;
		if (updateThread != null) {
			updateThread.interrupt();
			updateThread = null;
		}
		super.onPause();
	}

	private void setupViews() {
		ImageView ivBackground = (ImageView) findViewById(R.id.ivBackground);
		
		Drawable background = ThemeManager.getInstance().getImageForRegionAndItemName("ARStart", "Background");
		ivBackground.setImageDrawable(background);
		ivBackground.setClickable(true);
		// Tapping the background skips straight to the AR stage, but only when AR or compass debug
		// is enabled.
		ivBackground.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
//				DEBUG BUTTONS
				if(PreferencesManager.getInstance().ARDebug || PreferencesManager.getInstance().compassDebug){
					Toast.makeText(GameFindStartActivity.this, "DEBUG: skip to start.", Toast.LENGTH_SHORT).show();
					doStart();
				}
			}
		});

		ImageButton btnX = (ImageButton)findViewById(R.id.btX);
		StateListDrawable sld = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames("ARStart", "ButtonExitActive", "ButtonExitPushed");
		btnX.setImageDrawable(sld);
		btnX.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showDialog(DIALOG_CLOSE_HUNT);
			}
		});

		Drawable arrowImage = ThemeManager.getInstance().getImageForRegionAndItemName("ARStart", "DirectionArrow");
		compassImgView.setImageDrawable(arrowImage);
		compassImgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
//				DEBUG BUTTONS
				if (PreferencesManager.getInstance().ARDebug || PreferencesManager.getInstance().compassDebug) {
					Toast.makeText(GameFindStartActivity.this, "DEBUG: skip to start.", Toast.LENGTH_SHORT).show();
						doStart();
					}
			}
		});
		
		tvSteps = (TextView)findViewById(R.id.tvSteps);
		tvSteps.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Bariol_Bold.otf"));
		tvSteps.setTextSize(32);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only DIALOG_CLOSE_HUNT is handled; any other id yields no dialog.
		switch (id) {
			case DIALOG_CLOSE_HUNT:
				dialog = getCloseQuestionDialog();
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted so leaving mid-hunt always asks for confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(DIALOG_CLOSE_HUNT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private AlertDialog getCloseQuestionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.end_game_message));
		builder.setTitle(getResources().getString(R.string.question_title));
		builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finishTheHunt();
			}
		});
		builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}

	private void finishTheHunt() {
		Intent i = new Intent();
		i.setClass(GameFindStartActivity.this, HomeMenuActivity.class);
		// NEW_TASK with CLEAR_TASK empties the back stack, leaving the home menu as the only
		// activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Releases the sound loaded and played in onCreate.
		SoundProviderManager.getInstance(this).stopAndReleaseCachedSound("ARStart", "FindObject");
		super.onDestroy();
	}

	private void doStart() {
		if (!started) {
			// The compass is disabled before launching; started is set only after startActivity
			// succeeds, so a failed launch is retried on the next qualifying update.
			disableCompass();
			try {
				Intent i = new Intent();
				i.putExtra("PAGE", "ARDevice");
				i.setClass(GameFindStartActivity.this, GameARActivity.class);
				startActivity(i);
				started = true;
				finish();
			} catch (Exception e) {
				Logger.log("MainActivity.showSearchActivity Exception" + e.getMessage(), 10);
			}
		}
	}
	

	@Override
	public void onCompassReceiveData(float degreeToTurn) {
		// create a rotation animation (reverse turn degree degrees)
		if (compassImgView != null) {
			// Rotates the arrow about its centre from the last shown angle to the negated turn;
			// for currentDegree 0 and degreeToTurn 90 it animates 0 to -90, then stores -90 so the
			// next animation starts there.
			RotateAnimation ra = new RotateAnimation(currentDegree, -degreeToTurn, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			// how long the animation will take place
			ra.setDuration(210);
			// keep the end state after the animation
			ra.setFillAfter(true);
			// Start the animation
			compassImgView.startAnimation(ra);
			currentDegree = -degreeToTurn;
		}

		if (debug) {
			showCompassDebugInfo(degreeToTurn);
		}
	}

	private void checkDistance(Location location) {

		double distance = location.distanceTo(searchedLocation);
		// The cast happens before doubling: 40.7 m gives 25.7, cast to 25, times 2 is 50 steps; 10
		// m gives -5 then -10, clamped to 0.
		int steps = Math.max(0, (int) (distance - minDistance) * 2);
		tvSteps.setText(getString(R.string.steps_to_start, steps));

		if(debug){
			showDistanceDebugInfo(distance);
		}

		// Within the arrival radius, for example 14.2 m against 15, the AR stage starts.
		if(minDistance != 0 && distance <= minDistance){
			doStart();
		}
	}

	private void showCompassDebugInfo(float degreeToTurn) {
		ViewGroup debugLayout = (ViewGroup)findViewById(R.id.debug_layout);
		TextView rotationTxt = (TextView)debugLayout.findViewById(R.id.rotationAngleTxt);
		rotationTxt.setText("New angle: " + degreeToTurn);
		TextView searchedAngleTxt = (TextView)debugLayout.findViewById(R.id.searchedAngleTxt);
		searchedAngleTxt.setText("Calc.bearing angle: " + bearing);
		TextView headingTxt = (TextView)debugLayout.findViewById(R.id.headingTxt);
		headingTxt.setText("Azimuth: " + heading);
	}

	private void showDistanceDebugInfo(double distance) {
		ViewGroup debugLayout = (ViewGroup)findViewById(R.id.debug_layout);
		TextView distanceTxt = (TextView)debugLayout.findViewById(R.id.distanceTxt);
		distanceTxt.setText("Calc.dictance: " + distance);
		TextView stepsTxt = (TextView)debugLayout.findViewById(R.id.stepsCountTxt);
		stepsTxt.setText("Steps count:  " + Math.max(0, (int) (distance - minDistance) * 2));
		TextView mindistanceTxt = (TextView)debugLayout.findViewById(R.id.mindistanceTxt);
		mindistanceTxt.setText("Min distance: " + minDistance + " diff.dist:" + (distance - minDistance));
		TextView searchedLocTxt = (TextView)debugLayout.findViewById(R.id.searchedLocTxt);
		searchedLocTxt.setText("Searched loc lat: " + searchedLocation.getLatitude() + " long: " + searchedLocation.getLongitude());
		TextView currentLocTxt = (TextView)debugLayout.findViewById(R.id.currLocTxt);
		currentLocTxt.setText("Current loc lat: " + currentLocation.getLatitude() + " long: " + currentLocation.getLongitude() + " accuracy:" + currentLocation.getAccuracy());
		TextView currLocTxt= (TextView)debugLayout.findViewById(R.id.headingTxt);
		currLocTxt.setText("Azimuth: " + heading);
	}

	@Override
	public void onNewLocation(Location location) {
		// Feeds the watchdog thread, which treats a gap over 10 s as lost location.
		lastLocationUpdateTimestamp = System.currentTimeMillis();
		// checkAccuracy reads the inherited currentLocation rather than the argument, then the
		// distance is recomputed from the new location.
		checkAccuracy();
		checkDistance(location);
	}

	//go to GPS accuracy page if accuracy is worse than 25 meters for 5 times
	private void checkAccuracy(){
		if(currentLocation != null) {
			// Readings worse than 25 m increment the counter and any better reading resets it, so
			// five bad readings in a row are needed, and the page still waits 5 s after the last
			// warning.
			if(currentLocation.getAccuracy() > 25) {
				GPSInaccuracyCounter++;
			} else {
				GPSInaccuracyCounter = 0;
			}
			if(GPSInaccuracyCounter >= 5) {
				if((System.currentTimeMillis() - GPSWarningLastShownTime) > 5000){
					showGPSAccuracyPage();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == GPS_ACCURACY_REQUEST_CODE){
			// Cancelling the accuracy page ends the hunt; any other result stamps the time so
			// warnings stay quiet for 5 s.
			if(resultCode == RESULT_CANCELED){
				finishTheHunt();
			}else{
				GPSWarningLastShownTime = System.currentTimeMillis();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showGPSAccuracyPage() {
		// Skipped in either debug mode; resetting the counter and stamping the time restart both
		// throttles.
		if(!PreferencesManager.getInstance().compassDebug && !PreferencesManager.getInstance().isARDebug()){
			GPSInaccuracyCounter = 0;
			GPSWarningLastShownTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setClass(GameFindStartActivity.this, GameGPSAccuracyActivity.class);
			// REORDER_TO_FRONT brings an already open accuracy page forward instead of stacking
			// another.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(i, GPS_ACCURACY_REQUEST_CODE);
		}
	}

	private void setupUpdateThread(){
		updateThreadAlive = true;
		lastLocationUpdateTimestamp = System.currentTimeMillis();
		
		if(updateThread == null){
			//this thread checks every 2 secs whether a location update came in the last 10 secs
			//if not, or if there is no GPS fix, it shows the gps warning
			Runnable updateRunnable = new Runnable() {
				@Override
				public void run() {
					while (updateThreadAlive) {
						// Because && binds tighter than ||, a location gap over 10 s triggers the
						// page regardless of the 5 s throttle, while a missing fix only triggers
						// it when the last warning is over 5 s old.
						if(System.currentTimeMillis() - lastLocationUpdateTimestamp > 10000 
								||!GPSLocationManager.getInstance(GameFindStartActivity.this).isGPSFix()
								&& System.currentTimeMillis() - GPSWarningLastShownTime > 5000){
							// The page is opened from the UI thread, as activity starts and view
							// work belong there.
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									showGPSAccuracyPage();
								}
							});
						}
						try {
							// Polls every 2 s; an interrupt from onPause only ends the sleep
							// early, and the loop then exits on the cleared flag.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							// nothing to do here
						}
					}
				}
			};
			updateThread = new Thread(updateRunnable);
			updateThread.start();
		}
	}
}
