/*
 * Drives the on-foot hunt screen: it takes compass angles and location fixes from its
 * compass-based parent, points an arrow toward the next target, and moves the UI between states as
 * the player gets closer. GamePlayManager holds hunt progress (next point, proximity flags,
 * timers, photos) and GameUIStateManager switches the views; onCreate builds both fresh, through
 * restoreGame from stored hunt info, or from the instance-state bundle. Each fix flows from
 * onNewLocation into checkDistance, which updates the battery level and fires the 45, 30 and 15 m
 * states once each, guarded by the passed flags. Results from started activities then advance the
 * point and re-register the compass listener. A polling thread and an inaccuracy counter open the
 * GPS accuracy page; onPause saves progress and onResume restarts the thread and any paused timer.
 */
package com.calnetix.activities.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.melletix.entities.Theme;
import com.calnetix.R;
import com.calnetix.activities.HomeMenuActivity;
import com.calnetix.listeners.CompassPositionListener;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.managers.GPSLocationManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.utility.InterruptedHuntInfo;

import java.io.File;

/**
 * Compass angles and location fixes both arrive through CompassPositionListener; the activity
 * registers itself with setCompassPositionListener in onCreate and onResume, and again after most
 * activity results that return to the search.
 */
public class GameMainActivity extends GameCompassActivity implements CompassPositionListener
{
  // Generic
  // #######
  public static final String TAG = "GameMainActivity";

  // Variables
  // #########
  private float currentAngle = 0;
  /**
   * Time of the last location fix; setupUpdateThread sets it on each resume, and the polling
   * thread compares the clock with it to detect more than 10 seconds without a fix.
   */
  private long lastLocationUpdateTimestamp = -1;

  /**
   * Hunt progress and the per-point proximity flags; written to the bundle in onSaveInstanceState,
   * read back in onCreate, and replaced outright by restoreGame.
   */
  private GamePlayManager gamePlayManager;
  /**
   * Switches the views between game states; its constructor receives this activity, which exposes
   * the views through the getters below, so setupUI must run before initializeUI.
   */
  private GameUIStateManager stateManager;

  // UI elements
  // ###########
  // Main
  private RelativeLayout rlMainHeader;
  private FrameLayout flMainFooter;
  private ImageButton btnUpperLeft;
  private ImageView ivArrow;
  private ImageView ivBackground;
  private ImageView ivUpperMiddle;
  private ImageButton btnUpperRight;
  private ImageView ivContentFull, ivContentBackground, ivContentCentered;
  private ImageView ivCollectable1, ivCollectable2, ivCollectable3, ivCollectable4;
  private ImageButton btnBottomMiddle;
  // Help
  private FrameLayout flHelpFooter;
  private ImageButton btnHelpBack, btnHelpHelp;
  private FrameLayout flHelpHeader;
  private ImageView ivHelpHeader;
  private ImageView ivHelpContentBackground, ivHelpContentCentered;
  // Slider assignment
  private RelativeLayout rlSlider;
  private ImageView ivSliderBackground, ivSliderHandle;
  // Simple assignment
  private LinearLayout llSAContent;
  private ImageView ivSATitle, ivSADescription;
  private TextView tvSATitle, tvSADescription;
  // Quiz assignment
  private LinearLayout llQAContent;
  private ImageView ivQATop, ivQAMiddle;
  private ImageView ivQAAnswer1, ivQAAnswer2, ivQAAnswer3, ivQAAnswer4;
  private TextView tvQAAnswer1, tvQAAnswer2, tvQAAnswer3, tvQAAnswer4;
  private TextView tvQATitle;
  private RelativeLayout rlQAAnswer1, rlQAAnswer2, rlQAAnswer3, rlQAAnswer4;
  // Timer assignment
  private RelativeLayout rlTAContent;
  private ImageView ivTATop, ivTAMiddle, ivTABottom;
  private TextView tvTATitle, tvTADescription, tvTATimer;
  // Photo assignment
  private RelativeLayout rlPAContent;
  private ImageView ivPATitle, ivPADescription;
  private ImageView ivTakePhoto;
  private TextView tvPATitle, tvPADescription;
  // Photo result
  private RelativeLayout rlPAResultContent;
  private ImageView ivPAResultTitle;
  private ImageView ivPAResultPhoto;
  private ImageView ivPAResultFrame;
  private ImageView ivPAResultBottom;
  private TextView tvPAResultTitle;
  // Video assignment
  private ImageView ivVideoFrame;
  private VideoView vvContentVideo;

  // functionality objects
  private Thread updateThread;
  /**
   * Loop condition of updateThread; cleared in onPause so the loop ends after its current sleep or
   * interrupt.
   */
  private boolean updateThreadAlive;

  /**
   * Largest accepted accuracy radius in meters, compared with Location.getAccuracy in
   * onNewLocation; fixes worse than this count toward the GPS warning.
   */
  private static final int MIN_ACCURANCY = 25;

  /**
   * Set true only at the end of onCreate; checkDistance does nothing before that, so fixes
   * arriving during setup are ignored.
   */
  private boolean initialized;
  
  // used for drawing debugging info
  private boolean debug;

  /**
   * Flag whether the progress should be saved on interrupt or not.
   */
  private boolean shouldSaveGameProgress;

  // activity request codes
  // ######################
  public static final int BATTERY_REQUEST_CODE = 0; // battery found
  /**
   * Request codes 1 to 4 match the collectable number passed to setCollectablesFound in
   * onActivityResult.
   */
  public static final int COLLECTABLE_1_REQUEST_CODE = 1;
  public static final int COLLECTABLE_2_REQUEST_CODE = 2;
  public static final int COLLECTABLE_3_REQUEST_CODE = 3;
  public static final int COLLECTABLE_4_REQUEST_CODE = 4;
  /**
   * Handled in onActivityResult by moving to the drag-and-drop intro state.
   */
  public static final int FINISH_REQUEST_CODE = 5;
  public static final int CAMERA_REQUEST_CODE = 6; // camera opened for photo assignment
  public static final int GPS_ACCURACY_REQUEST_CODE = 7; // GPS quality activity
  public static final int CAMERA_OVERLAY_REQUEST_CODE = 8; // camera overlay
  
  // request codes for dialogs
  // ##########################
  public static final int DIALOG_CLOSE_HUNT = 0;

  /**
   * Order matters: the window flag and fields are set before super.onCreate, the layout is set
   * before any restore so setupUI can find its views, and initialized is set last so checkDistance
   * skips fixes that arrive mid-setup.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // keep the screen alive
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Log.d(TAG, "Started main game activity.");
    initialized = false;
    // Each new activity instance starts with no streak of inaccurate fixes.
    GPSInaccuracyCounter = 0;
    debug = PreferencesManager.getInstance().compassDebug;
    shouldSaveGameProgress = true;

    super.onCreate(savedInstanceState);
    setContentView(R.layout.game_standard_layout);

    // restore the hunt
    Bundle extras = getIntent().getExtras();
    // An interrupted hunt is restored only if the intent asks for it and the preferences still
    // hold one; restoreGame builds new managers and binds the UI.
    if (extras != null)
      if (extras.getBoolean("interruptedHuntAvailable") && PreferencesManager.getInstance().isInterruptedHuntAvailable())
        restoreGame(PreferencesManager.getInstance().restoreInterruptedHunt());
    
    if (extras != null)
    {
      // A started hunt is looked up by the id passed in the intent; if both an interrupted and a
      // started hunt are restored, the second restoreGame call replaces the first one's managers.
      if (extras.getBoolean("startedHuntAvailable") && extras.getString("startedHuntId") != null)
      {
        String currentHuntId = extras.getString("startedHuntId");

        if (PreferencesManager.getInstance().isStartedHuntAvailable(currentHuntId))
          restoreGame(PreferencesManager.getInstance().restoreStartedHunt(currentHuntId));
      }
    }
    
    // A recreated activity takes its theme and GamePlayManager from the bundle filled by
    // onSaveInstanceState, replacing any manager built by a restore above.
    if (savedInstanceState != null)
    {
      Theme t = (Theme) savedInstanceState.getSerializable("theme");
      if (t != null)
        ThemeManager.getInstance().setCurrentThemeObject(t);

      GamePlayManager gpm = (GamePlayManager) savedInstanceState.getSerializable("gamePlayManager");
      gamePlayManager = gpm;
    }

    // Fresh hunt when neither a restore nor the bundle supplied a manager.
    if (gamePlayManager == null)
    {
      gamePlayManager = new GamePlayManager();
    }

    // Skipped when restoreGame already built the state manager and UI, so views are not bound and
    // initialized twice.
    if (stateManager == null)
    {
      stateManager = new GameUIStateManager(this);
      setupUI();
      stateManager.initializeUI();
    }

    setCompassPositionListener(this);
    // Points the compass at the manager's current next point; without a target the arrow has
    // nothing to point at.
    setSearchedLocation(gamePlayManager.getNextLocationLat(), gamePlayManager.getNextLocationLng());

    // restoreGame marks hunts as tutorial-done, so only newly started hunts enter the tutorial
    // state.
    if (!gamePlayManager.isTutorialDone())
    {
      stateManager.setTutorialState();
    }

    initialized = true;
    Log.d(TAG, "On create finished.");
  }
  
  /**
   * Save the state of the activity
   */
  protected void onSaveInstanceState(Bundle savedInstanceState) {
	  	// Theme and GamePlayManager go in as Serializable objects under the keys onCreate reads
	  	// back after recreation.
	  	savedInstanceState.putSerializable("theme", ThemeManager.getInstance().getCurrentThemeObject());  	
	  	savedInstanceState.putSerializable("gamePlayManager", gamePlayManager);
	  	super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Binds every view field from game_standard_layout; it must run after setContentView and before
   * GameUIStateManager.initializeUI, the order both onCreate and restoreGame keep.
   */
  private void setupUI()
  {
    // Main header
    rlMainHeader = (RelativeLayout) findViewById(R.id.rlMainHeader);
    // Main footer
    flMainFooter = (FrameLayout) findViewById(R.id.flMainFooter);
    // Video frame and video content
    ivVideoFrame = (ImageView) findViewById(R.id.ivVideoFrame);
    vvContentVideo = (VideoView) findViewById(R.id.vvContentVideo);
    // Arrow
    ivArrow = (ImageView) findViewById(R.id.ivArrow);
    // Background/Backdrop
    ivBackground = (ImageView) findViewById(R.id.ivBackground);
    // Header elements
    ivUpperMiddle = (ImageView) findViewById(R.id.ivUpperMiddle);
    btnUpperLeft = (ImageButton) findViewById(R.id.btnUpperLeft);
    // Buttons
    btnUpperRight = (ImageButton) findViewById(R.id.btnUpperRight);
    // Content elements
    ivContentFull = (ImageView) findViewById(R.id.ivContentFull);
    ivContentBackground = (ImageView) findViewById(R.id.ivContentBackground);
    ivContentCentered = (ImageView) findViewById(R.id.ivContentCentered);
    ivCollectable1 = (ImageView) findViewById(R.id.ivCollectable1);
    // In ARDebug or compassDebug mode, tapping the first collectable slot ends the tutorial; in
    // normal play the tap does nothing.
    ivCollectable1.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (PreferencesManager.getInstance().ARDebug || PreferencesManager.getInstance().compassDebug)
        {
          Toast.makeText(GameMainActivity.this, "DEBUG: skip tutorial.", Toast.LENGTH_SHORT).show();
          stateManager.endTutorialState();
        }
      }
    });
    ivCollectable2 = (ImageView) findViewById(R.id.ivCollectable2);
    ivCollectable2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
      }
    });
    ivCollectable3 = (ImageView) findViewById(R.id.ivCollectable3);
    // Debug shortcut: stops and hides the full-content image, then opens the help page.
    ivCollectable3.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (PreferencesManager.getInstance().ARDebug || PreferencesManager.getInstance().compassDebug)
        {
          Toast.makeText(GameMainActivity.this, "DEBUG: help.", Toast.LENGTH_SHORT).show();
          ivContentFull.clearAnimation();
          ivContentFull.setVisibility(View.INVISIBLE);
          stateManager.setHelpPageState();
        }
      }
    });
    ivCollectable4 = (ImageView) findViewById(R.id.ivCollectable4);
    // Debug shortcut to the drag-and-drop intro, the same state a FINISH_REQUEST_CODE result leads
    // to.
    ivCollectable4.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (PreferencesManager.getInstance().ARDebug || PreferencesManager.getInstance().compassDebug)
        {
          Toast.makeText(GameMainActivity.this, "DEBUG: finish hunt.", Toast.LENGTH_SHORT).show();
          stateManager.setDragAndDropIntroState();
        }
      }
    });
    
    // Help footer
    btnBottomMiddle = (ImageButton) findViewById(R.id.btnBottomMiddle);
    flHelpFooter = (FrameLayout) findViewById(R.id.flHelpFooter);
    // Buttons
    btnHelpBack = (ImageButton) findViewById(R.id.btnHelpBack);
    btnHelpHelp = (ImageButton) findViewById(R.id.btnHelpHelp);
    // Help header
    flHelpHeader = (FrameLayout) findViewById(R.id.flHelpHeader);
    ivHelpHeader = (ImageView) findViewById(R.id.ivHelpHeader);
    // Content elements
    ivHelpContentBackground = (ImageView) findViewById(R.id.ivHelpContentBackground);
    ivHelpContentCentered = (ImageView) findViewById(R.id.ivHelpContentCentered);

    // Slider assignment
    rlSlider = (RelativeLayout) findViewById(R.id.rlSlider);
    ivSliderBackground = (ImageView) findViewById(R.id.ivSliderBackground);
    ivSliderHandle = (ImageView) findViewById(R.id.ivSliderHandle);

    // Simple assignment
    llSAContent = (LinearLayout) findViewById(R.id.llSAContent);
    ivSATitle = (ImageView) findViewById(R.id.ivSATitle);
    ivSADescription = (ImageView) findViewById(R.id.ivSADescription);
    tvSATitle = (TextView) findViewById(R.id.tvSATitle);
    tvSADescription = (TextView) findViewById(R.id.tvSADescription);

    // Quiz assignment
    llQAContent = (LinearLayout) findViewById(R.id.llQAContent);
    // The quiz and timer top, middle and bottom fields are bound to ids named Title, Description
    // and Timer, so layout id changes must follow this mapping.
    ivQATop = (ImageView) findViewById(R.id.ivQATitle);
    ivQAMiddle = (ImageView) findViewById(R.id.ivQAMiddle);

    ivQAAnswer1 = (ImageView) findViewById(R.id.ivQAAnswer1);
    ivQAAnswer2 = (ImageView) findViewById(R.id.ivQAAnswer2);
    ivQAAnswer3 = (ImageView) findViewById(R.id.ivQAAnswer3);
    ivQAAnswer4 = (ImageView) findViewById(R.id.ivQAAnswer4);
    tvQAAnswer1 = (TextView) findViewById(R.id.tvQAAnswer1);
    tvQAAnswer2 = (TextView) findViewById(R.id.tvQAAnswer2);
    tvQAAnswer3 = (TextView) findViewById(R.id.tvQAAnswer3);
    tvQAAnswer4 = (TextView) findViewById(R.id.tvQAAnswer4);
    tvQATitle = (TextView) findViewById(R.id.tvQATitle);
    rlQAAnswer1 = (RelativeLayout) findViewById(R.id.rlQAAnswer1);
    rlQAAnswer2 = (RelativeLayout) findViewById(R.id.rlQAAnswer2);
    rlQAAnswer3 = (RelativeLayout) findViewById(R.id.rlQAAnswer3);
    rlQAAnswer4 = (RelativeLayout) findViewById(R.id.rlQAAnswer4);

    // Timer assignment
    rlTAContent = (RelativeLayout) findViewById(R.id.rlTAContent);
    ivTATop = (ImageView) findViewById(R.id.ivTATitle);
    ivTAMiddle = (ImageView) findViewById(R.id.ivTADescription);
    ivTABottom = (ImageView) findViewById(R.id.ivTATimer);
    tvTATitle = (TextView) findViewById(R.id.tvTATitle);
    tvTADescription = (TextView) findViewById(R.id.tvTADescription);
    tvTATimer = (TextView) findViewById(R.id.tvTATimer);

    // Photo assignment
    rlPAContent = (RelativeLayout) findViewById(R.id.rlPAContent);
    ivPATitle = (ImageView) findViewById(R.id.ivPATitle);
    ivPADescription = (ImageView) findViewById(R.id.ivPADescription);
    ivTakePhoto = (ImageView) findViewById(R.id.ivTakePhoto);
    tvPATitle = (TextView) findViewById(R.id.tvPATitle);
    tvPADescription = (TextView) findViewById(R.id.tvPADescription);

    // Photo Result
    rlPAResultContent = (RelativeLayout) findViewById(R.id.rlPAResultContent);
    ivPAResultTitle = (ImageView) findViewById(R.id.ivPAResultTitle);
    ivPAResultPhoto = (ImageView) findViewById(R.id.ivPAResultPhoto);
    ivPAResultFrame = (ImageView) findViewById(R.id.ivPAResultFrame);
    ivPAResultBottom = (ImageView) findViewById(R.id.ivPAResultBottom);
    tvPAResultTitle = (TextView) findViewById(R.id.tvPAResultTitle);
    
  }

  // Adjusts the rotating angle and starts rotating arrow's animation
  public void spinArrow()
  {
    // While the spinning flag is set, onCompassReceiveData skips its own rotation, so compass
    // readings cannot override the spin.
    stateManager.setArrowSpinning(true);
    // Turns five full rounds (1800 degrees) from the current angle around the arrow's center in
    // pixels, over 3000 ms at constant speed; fillAfter holds the end angle, which is the start
    // angle plus five rounds.
    RotateAnimation rotateAnimation = new RotateAnimation(currentAngle, currentAngle + 1800, ivArrow.getWidth() / 2, ivArrow
             .getHeight() / 2);

    rotateAnimation.setInterpolator(new LinearInterpolator());
    rotateAnimation.setDuration(3000);
    rotateAnimation.setFillAfter(true);
    rotateAnimation.setAnimationListener(new Animation.AnimationListener()
    {
      public void onAnimationRepeat(Animation animation)
      {}

      public void onAnimationEnd(Animation animation)
      {
        stateManager.setArrowSpinning(false);

        // After the spin, arrow points move to their 15 m state; other point types only clear the
        // spinning flag.
        if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.ARROW)
          stateManager.setArrow15State();
        else if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.ARROW_WITH_ASSIGNMENT)
          stateManager.setArrowWithAssignment15State();
      }

      public void onAnimationStart(Animation animation)
      {}
    });
    ivArrow.startAnimation(rotateAnimation);
  }

  // Adjusts the rotating angle and starts slowly rotating arrow's animation
  public void slowlyTurnArrow(float oldAngle, float newAngle)
  {
    // While this flag is set, onCompassReceiveData leaves the arrow alone until the animation
    // ends.
    stateManager.setArrowSlowlyTurning(true);
    // There is a chance that we originally had e.g. 345 degrees and now we want
    // to reach e.g. 12 degrees. We want to take the shorter way,
    // not to go back to 0 first
    if (-newAngle - oldAngle > 180)
      newAngle += 360;
    else if (-newAngle - oldAngle < -180)
      newAngle -= 360;

    // The target is -newAngle because the arrow keeps its angles negated, as currentAngle does.
    // Example: oldAngle -345 and newAngle 12 give -12 - (-345) = 333 > 180, so newAngle becomes
    // 372 and the arrow turns from -345 to -372, 27 degrees, instead of 333 degrees the other way.
    RotateAnimation rotateAnimation = new RotateAnimation(oldAngle, -newAngle, ivArrow.getWidth() / 2, ivArrow.getHeight() / 2);

    rotateAnimation.setInterpolator(new LinearInterpolator());
    // Half the spin's length; once it ends the flag clears and normal compass updates resume.
    rotateAnimation.setDuration(1500);
    rotateAnimation.setFillAfter(true);
    rotateAnimation.setAnimationListener(new Animation.AnimationListener()
    {
      public void onAnimationRepeat(Animation animation)
      {}

      public void onAnimationEnd(Animation animation)
      {
        stateManager.setArrowSlowlyTurning(false);
      }

      public void onAnimationStart(Animation animation)
      {}
    });
    ivArrow.startAnimation(rotateAnimation);
  }

  /**
   * Only DIALOG_CLOSE_HUNT is known; Activity caches dialogs created here, so the close dialog is
   * built once per instance and reused by later showDialog calls.
   */
  @Override
  public Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case DIALOG_CLOSE_HUNT:
        dialog = this.getCloseQuestionDialog();
        break;
      default:
        dialog = null;
    }
    return dialog;
  }

  // This method ensures the distance between next point location and current location
  // It reacts onNewLocation that's why is called so often (sometimes even several times in a second)
  public void checkDistance()
  {
    Log.d(TAG, "Entered checkDistance. Ignoring proximities: " + stateManager.isIgnoringProximities());

    // Don't try to find next point if current location hasn't been initialized yet
    // or if the activity has not been initialized yet
    if (currentLocation != null && initialized)
    {
      // Calculate distance between the current location and the searched location
      float dist[] =
      { 999 };

      // Location.distanceBetween writes the distance in meters into dist[0]; 999 is only the
      // array's starting value.
      Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
               gamePlayManager.getNextLocationLat(), gamePlayManager.getNextLocationLng(), dist);

      // responsible for battery discharging
      if (!stateManager.isIgnoringProximities())
      {
        Log.d(TAG, "Current distance to goal: " + dist[0] + ", initial distance to goal: "
                 + gamePlayManager.getDistanceToCurrentGoal());

        // Battery level is the percentage of the distance still left to the 15m proximity.
        float distTo15Prox = Math.max(0, dist[0] - 15);
        // Example: goal first 115 m away and now 65 m gives 50 / 100 = 50 percent. max(1, ...)
        // keeps the divisor positive when the starting distance was 16 m or less, and distTo15Prox
        // is 0 once inside 15 m, so the level reaches 0 there.
        float initialDistTo15Prox = Math.max(1, gamePlayManager.getDistanceToCurrentGoal() - 15);
        Log.d(TAG, "Updating battery to level: " + 100 * distTo15Prox / initialDistTo15Prox);

        // only arrows use the distance based level, other point types keep a full battery
        if (gamePlayManager.getNextPointType() != GamePlayManager.NextPointType.ARROW
                 && gamePlayManager.getNextPointType() != GamePlayManager.NextPointType.ARROW_WITH_ASSIGNMENT)
          stateManager.updateEnergyLevel(100);
        else
          stateManager.updateEnergyLevel(100 * distTo15Prox / initialDistTo15Prox);
      }

      Log.d(TAG, "Arrow visibility: " + ivArrow.getVisibility());

      // The debug panel is filled only while the arrow is shown.
      if (ivArrow != null && ivArrow.getVisibility() == View.VISIBLE)
      {
        Log.d(TAG, "Arrow visible entered.");

        // DEBUG INFO BEGIN
        if (debug)
        {
          Log.d(TAG, "Entered debugInfo.");
          System.out.println("Debug set values: ");

          // Debug views are looked up on each call rather than kept in fields.
          ViewGroup debugLayout = (ViewGroup) findViewById(R.id.debug_layout);

          TextView distanceTxt = (TextView) debugLayout.findViewById(R.id.distanceTxt);
          distanceTxt.setText("Calc.dictance: " + dist[0]);
          TextView searchedLocTxt = (TextView) debugLayout.findViewById(R.id.searchedLocTxt);
          searchedLocTxt.setText("Searched loc lat: " + searchedLocation.getLatitude() + " long: "
                   + searchedLocation.getLongitude());
          TextView currentLocTxt = (TextView) debugLayout.findViewById(R.id.currLocTxt);
          currentLocTxt.setText("Current loc lat: " + currentLocation.getLatitude() + " long: "
                   + currentLocation.getLongitude() + " accuracy:" + currentLocation.getAccuracy());

          TextView currLocTxt = (TextView) debugLayout.findViewById(R.id.headingTxt);
          currLocTxt.setText("Azimuth: " + heading);

          debugLayout.setVisibility(View.VISIBLE);
        }
        // DEBUG INFO END
      }
      else
        Log.d(TAG, "Arrow not visible.");

      Log.d(TAG, "Next point type: " + gamePlayManager.getNextPointType());

      // don't check for proximities if not needed
      if (!stateManager.isIgnoringProximities())
      {
        // this block checks the proximity to next point and does all state operations (passes the flag values)
        // go over three proximity distances, each point type has a necessary check

        if (dist[0] < 15 && !gamePlayManager.passed15) // If we have just entered the 15m radius for the first time, do the actions
        {
          // Bands are tested nearest first and setting a band's flag also sets the outer ones, so
          // each band fires at most once while its flag stays set; a jump from 50 m straight to 10
          // m runs only this 15 m branch.
          Log.d(TAG, "Entered 15m proximity for the first time.");

          // set all the flags
          gamePlayManager.passed15 = true;
          gamePlayManager.passed30 = true;
          gamePlayManager.passed45 = true;

          // we start the "transition" for the next segment
          if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.WAYPOINT)
          {
            // A waypoint has no screen of its own: reaching it advances to the next point,
            // retargets the compass, restarts the auto-help timer from here and sets
            // reachedWaypoint so the next compass reading turns the arrow slowly.
            gamePlayManager.calculateNextPointTypeAndLocation();
            setSearchedLocation(gamePlayManager.getNextLocationLat(), gamePlayManager.getNextLocationLng());
            gamePlayManager.setupAutoHelp(currentLocation); //refresh the timer for the autohelp
            stateManager.setReachedWaypoint(true);
          }
          else if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.ARROW || gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.ARROW_WITH_ASSIGNMENT)
          {
            // Arrow points show the empty battery on arrival, for both plain arrows and arrows
            // with an assignment.
            stateManager.setBatteryEmptyState();
          }
          else if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.COLLECTABLE)
          {
            stateManager.setCollectable15State();
          }
          else if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.COLLECTABLE_WITH_ASSIGNMENT)
          {
            stateManager.setCollectableWithAssignment15State();
          }
          else if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.CHEST)
          {
            stateManager.setFinish15State();
          }
          else if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.CHEST_WITH_ASSIGNMENT)
          {
            stateManager.setFinishWithAssignment15State();
          }
        }
        else if (dist[0] < 30 && !gamePlayManager.passed30) // only if not passed 30m for the first time
        {
          Log.d(TAG, "Entered 30m proximity for the first time.");
          // Entering 30 m also closes the 45 m band for this point.
          gamePlayManager.passed30 = true;
          gamePlayManager.passed45 = true;

          if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.ARROW
                   || gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.ARROW_WITH_ASSIGNMENT)
          {
            stateManager.setArrow30State();
          }
          else if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.COLLECTABLE
                   || gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.COLLECTABLE_WITH_ASSIGNMENT)
          {
            // Collectables use the same state at 45 and 30 m; waypoints do nothing in either band.
            stateManager.setCollectable45And30State();
          }
          else if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.WAYPOINT)
          {
          }
          else if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.CHEST
                   || gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.CHEST_WITH_ASSIGNMENT)
          {
            stateManager.setFinish30State();
          }
        }
        else if (dist[0] < 45 && !gamePlayManager.passed45) // only if not passed 45m for the first time
        {
          Log.d(TAG, "Entered 45m proximity for the first time.");
          // The 45 m band sets only its own flag, so the 30 and 15 m bands can still fire on a
          // later approach.
          gamePlayManager.passed45 = true;

          if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.WAYPOINT)
          {
          }
          else if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.ARROW
                   || gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.ARROW_WITH_ASSIGNMENT)
          {
            stateManager.setArrow45State();
          }
          else if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.COLLECTABLE
                   || gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.COLLECTABLE_WITH_ASSIGNMENT)
          {
            stateManager.setCollectable45And30State();
          }
          else if (gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.CHEST
                   || gamePlayManager.getNextPointType() == GamePlayManager.NextPointType.CHEST_WITH_ASSIGNMENT)
          {
            stateManager.setFinish45State();
          }
        }
      }
      else
      {
        Log.d(TAG, "Ignoring proximities. Stopping here.");
      }
    }
    else
    {
      Log.d(TAG, "Current location is null or activity is not initialized. Stopping here.");
    }
  }

  // Handles the results of the activities started from the game
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // cancel - basically the whole hunt is canceled
    if (resultCode == RESULT_CANCELED)
    {
      // a canceled camera keeps the game running
      if (requestCode == GameMainActivity.CAMERA_REQUEST_CODE)
      {
      }
      else
      {
        // Any other cancelled activity ends the game and clears the stored interrupted hunt; a
        // cancelled camera leaves the photo assignment as it was.
        finishGameWithoutSaving();
      }
    }
    // normal return
    else if (resultCode == RESULT_OK)
    {
      // for a specific request code it does not need to hide assignment (eg. for accuracy request code)
      if (requestCode != GPS_ACCURACY_REQUEST_CODE)
      {
        // hide all assignments
        stateManager.hideAllAssignments();
      }

      // Branches that resume the search ignore proximities, advance GamePlayManager to the next
      // point and retarget the compass before switching state; retargeting must follow
      // calculateNextPointTypeAndLocation so it reads the new coordinates.
      switch (requestCode)
      {
        case BATTERY_REQUEST_CODE:
          stateManager.setIgnoringProximities(true);
          gamePlayManager.calculateNextPointTypeAndLocation();
          setSearchedLocation(gamePlayManager.getNextLocationLat(), gamePlayManager.getNextLocationLng());
          setCompassPositionListener(this);

          stateManager.setBatteryFoundState();
          break;
        case COLLECTABLE_1_REQUEST_CODE:
          stateManager.setIgnoringProximities(true);
          gamePlayManager.calculateNextPointTypeAndLocation();
          setSearchedLocation(gamePlayManager.getNextLocationLat(), gamePlayManager.getNextLocationLng());
          setCompassPositionListener(this);

          // The count is set to the request code's number rather than incremented, so a repeated
          // result for the same collectable keeps the same count.
          gamePlayManager.setCollectablesFound(1);

          stateManager.setCollectable1FoundState();
          break;
        case COLLECTABLE_2_REQUEST_CODE:
          stateManager.setIgnoringProximities(true);
          gamePlayManager.calculateNextPointTypeAndLocation();
          setSearchedLocation(gamePlayManager.getNextLocationLat(), gamePlayManager.getNextLocationLng());
          setCompassPositionListener(this);

          gamePlayManager.setCollectablesFound(2);

          stateManager.setCollectable2FoundState();
          break;
        case COLLECTABLE_3_REQUEST_CODE:
          stateManager.setIgnoringProximities(true);
          gamePlayManager.calculateNextPointTypeAndLocation();
          setSearchedLocation(gamePlayManager.getNextLocationLat(), gamePlayManager.getNextLocationLng());
          setCompassPositionListener(this);

          gamePlayManager.setCollectablesFound(3);

          stateManager.setCollectable3FoundState();
          break;
        case COLLECTABLE_4_REQUEST_CODE:
          stateManager.setIgnoringProximities(true);
          gamePlayManager.calculateNextPointTypeAndLocation();
          setSearchedLocation(gamePlayManager.getNextLocationLat(), gamePlayManager.getNextLocationLng());
          setCompassPositionListener(this);

          gamePlayManager.setCollectablesFound(4);

          stateManager.setCollectable4FoundState();
          break;
        case FINISH_REQUEST_CODE:
          stateManager.setDragAndDropIntroState();
          break;
        // activity returned from the camera
        case CAMERA_REQUEST_CODE:
          // Proximities stay ignored so location fixes cannot change state while the photo result
          // is shown.
          stateManager.setIgnoringProximities(true);
          
          stateManager.hidePhotoAssignmentState();

          // take the image path from the activity result if it is there
          if (data != null && data.getData() != null)
          	gamePlayManager.setImagePath(data.getData().getPath());
          
          // Add the picture to the gallery
          galleryAddPic(gamePlayManager.getImagePath());
          
          // When the camera returned no data URI, the path already stored in GamePlayManager is
          // scanned and shown.
          stateManager.setPhotoResultState(gamePlayManager.getImagePath());
          setCompassPositionListener(this);
          break;
        // when the GPS inaccuracy warning finished
        case GPS_ACCURACY_REQUEST_CODE:
          // Restarts the 5 s pause used by onNewLocation and the update thread from the moment the
          // user came back.
          gamePlayManager.GPSWarningLastShown = System.currentTimeMillis();
          
          // return how many milliseconds the user spent on this task to adjust the timer
          if(data!= null && data.hasExtra("extraTime"))
          {
        	  long timeMillis = data.getExtras().getLong("extraTime");
        	  // Half the extra time is added to the assessed segment time; since the auto-help
        	  // deadline is start plus twice the assessed time, this moves it by the full time
        	  // spent. Example: 40000 ms away adds 20000 ms and moves the deadline 40000 ms later.
        	  gamePlayManager.setSegmentAssessedTimeMillis(gamePlayManager.getSegmentAssessedTimeMillis() + timeMillis/2);
        	  setCompassPositionListener(this);
          }
          break;
        case CAMERA_OVERLAY_REQUEST_CODE:
        	stateManager.setIgnoringProximities(true);

            // The imagePath extra is the fallback and a data URI path, when present, replaces it;
            // with no data at all the path stays null and null is passed on.
            String uriPath = data != null ? data.getStringExtra("imagePath") : null;
            
            // prefer the path of the returned data uri if there is one
            if (data != null && data.getData() != null)
              uriPath = data.getData().getPath();
            
            gamePlayManager.setImagePath(uriPath);
            stateManager.hidePhotoAssignmentState();
            stateManager.setPhotoResultState(uriPath);
            setCompassPositionListener(this);
          
          break;
        default:
          break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Refreshes the gallery
   * @param path
   */
  private void galleryAddPic(String path) {
	    // Broadcasting a media scan for the file's URI lets the system gallery index the new
	    // photo.
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(path);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);
}

  /**
   * Saves the game into the preferences. Called when game is interrupted.
   */
  public void saveInterruptedGame()
  {
    // Stores hunt, photo paths, player position and player count as the interrupted hunt, which
    // onCreate restores when the intent sets interruptedHuntAvailable; the result only decides the
    // log message.
    if(PreferencesManager.getInstance().storeInterruptedHunt(gamePlayManager.getCurrentHunt(), gamePlayManager.getPhotoPaths(), gamePlayManager.getPlayerPositionIndex(), CurrentGameManager.getInstance().getNumberOfPlayers()))
      Log.d("PHOTOS", "Saving interrupted hunt was successful.");
    else
      Log.d("PHOTOS", "Saving interrupted hunt was not successful.");
  }
  
  /**
   * Saves the game into the preferences. Called when game is paused.
   */
  public void saveStartedHunt()
  {
    // Same data as saveInterruptedGame but stored per hunt as a started hunt, found again through
    // startedHuntId; onPause calls this on every pause regardless of shouldSaveGameProgress.
    if(PreferencesManager.getInstance().storeStartedHunt(gamePlayManager.getCurrentHunt(), gamePlayManager.getPhotoPaths(), gamePlayManager.getPlayerPositionIndex(), CurrentGameManager.getInstance().getNumberOfPlayers()))
      Log.d("PHOTOS", "Saving started hunt was successful.");
    else
      Log.d("PHOTOS", "Saving started hunt was not successful.");
  }
  
  /**
   * Restores the game from the stored hunt info.
   * @param info interrupted hunt info retrieved from the preferences
   */
  public void restoreGame(InterruptedHuntInfo info)
  {
    // The stored hunt and player count go to the shared CurrentGameManager before the new
    // GamePlayManager is created.
    CurrentGameManager.getInstance().setCurrentGameHunt(info.getCurrentHunt());
    CurrentGameManager.getInstance().setNumberOfPlayers(info.getNumberOfPlayers());
    
    gamePlayManager = new GamePlayManager();
    // The saved index is stored minus one before calculateNextPointTypeAndLocation runs; the
    // tutorial is marked done so onCreate does not enter it again.
    gamePlayManager.setPlayerPositionIndex(info.getPlayerPositionIndex() - 1);
    gamePlayManager.calculateNextPointTypeAndLocation();
    gamePlayManager.setPhotoPaths(info.getPhotoPaths());
    gamePlayManager.setTutorialDone(true);
    gamePlayManager.updateCollectablesFound();
    
    // Rebuilds the state manager and rebinds the views, so onCreate's own UI setup is skipped
    // afterwards; setContentView must already have run.
    stateManager = new GameUIStateManager(this);
    setupUI();
    stateManager.initializeUI();
    stateManager.setDefaultArrowState();
    stateManager.resetFooter();
    // set the collectables that are found
    switch(gamePlayManager.getCollectablesFound())
    {
      // Cases fall through on purpose: a count of 3 marks collectables 3, 2 and 1 as caught, while
      // 0 or any count above 4 marks none.
      case 4: stateManager.setCollectable4Caught();
      case 3: stateManager.setCollectable3Caught();
      case 2: stateManager.setCollectable2Caught();
      case 1: stateManager.setCollectable1Caught();
    }
    stateManager.playBackgroundMusic("Search", "Music", true);
    // Auto-help timing restarts from currentLocation at the moment of the restore.
    gamePlayManager.setupAutoHelp(currentLocation);
  }

  /**
   * Doesn't save the progress of the game and finishes the activity.
   */
  public void finishGameWithoutSaving()
  {
    // Cleared before finish so the onPause that follows skips saveInterruptedGame; the stored
    // interrupted hunt is removed as well.
    shouldSaveGameProgress = false;
    PreferencesManager.getInstance().clearInterruptedHunt();
    finish();
  }
  
  /**
   * Doesn't save the progress of the game, closes the game and opens the home menu.
   * The intent flags clear the activity stack.
   */
  public void finishGameWithoutSavingAndGoHome()
  {
    shouldSaveGameProgress = false;
    PreferencesManager.getInstance().clearInterruptedHunt();
    
    // NEW_TASK with CLEAR_TASK clears the current task before the home menu starts, which removes
    // this activity without a finish call.
    Intent i = new Intent();
    i.setClass(this, HomeMenuActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    startActivity(i);
  }

  // show the close question dialog on back press
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back opens the close question dialog and consumes the key event. Other keys go to super.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      showDialog(DIALOG_CLOSE_HUNT);
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  private AlertDialog getCloseQuestionDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getResources().getString(R.string.end_game_message));
    builder.setTitle(getResources().getString(R.string.question_title));
    builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        dialog.cancel();

        // Closes the dialog, then leaves to the home menu without keeping the interrupted hunt.
        finishGameWithoutSavingAndGoHome();
      }
    });
    builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        dialog.cancel();
      }
    });

    AlertDialog alert = builder.create();

    return alert;
  }
  
  /**
   * Stops the timer and sounds, disables the compass, saves the started hunt, saves the
   * interrupted hunt only when shouldSaveGameProgress is true, then stops the update thread.
   */
  public void onPause()
  {
    // if the timer is ticking, stop it and mark it as interrupted
    // so that it can be resumed in onResume
    if(stateManager.timeTicking)
    {
      // this will stop the loop
      stateManager.timeTicking = false;
      // this will resume the timer tick
      stateManager.timerInterrupted = true;
    }
  
    // Sounds are paused rather than released so onResume can continue them.
    SoundProviderManager.getInstance(this).pauseCachedSounds(stateManager.getLoadedSounds());
    SoundProviderManager.getInstance(this).pauseBackgroundMusic();

    disableCompass();

    // save the state of game in the preferences
    saveStartedHunt();
    if(shouldSaveGameProgress)
    	saveInterruptedGame();

    // Clearing the flag and interrupting wakes the thread from its sleep so the loop ends
    // promptly; nulling the field lets setupUpdateThread start a fresh thread on resume.
    updateThreadAlive = false;
    if (updateThread != null)
    {
      updateThread.interrupt();
      updateThread = null;
    }

    super.onPause();
  }

  /**
   * Restarts sounds, the update thread and the compass listener; a timer stopped in onPause starts
   * again through setTimerAssignmentState.
   */
  public void onResume()
  {
    SoundProviderManager.getInstance(this).resumeAllPausedCachedSounds();
    SoundProviderManager.getInstance(this).resumeBackgroundMusic();

    // setupUpdateThread also resets the last-fix time, so the 10 s no-fix check counts from the
    // resume.
    setupUpdateThread();
    setCompassPositionListener(this);
    
    // resume the interrupted timer assignment
    if(stateManager.timerInterrupted)
    {
      stateManager.setTimerAssignmentState();
      // change the flag back to false
      stateManager.timerInterrupted = false;
    }
    
    super.onResume();
  }

  @Override
  protected void onDestroy()
  {
    Log.d(TAG, "onDestroy");

    // Cached sounds are released on every destroy; the state manager's other resources only when
    // the activity is finishing rather than being recreated.
    SoundProviderManager.getInstance(this).stopAndReleaseCachedSounds(stateManager.loadedSounds);
    stateManager.loadedSounds.clear();

    // release all the resources if the activity is finishing and not temp destroyed
    if(isFinishing())
    	stateManager.releaseAllResources();

    super.onDestroy();
  }
  
  // the following methods are made for other classes to be able to access
  // UI elements
  // #############################################################
  public ImageButton getBtnUpperLeft()
  {
    // Each getter returns the field bound in setupUI, which is null until setupUI has run.
    return btnUpperLeft;
  }

  public ImageButton getBtnUpperRight()
  {
    return btnUpperRight;
  }

  public ImageButton getBtnBottomMiddle()
  {
    return btnBottomMiddle;
  }

  public ImageView getIvBackground()
  {
    return ivBackground;
  }

  public ImageView getIvUpperMiddle()
  {
    return ivUpperMiddle;
  }

  public ImageView getIvContentFull()
  {
    return ivContentFull;
  }

  public ImageView getIvContentCentered()
  {
    return ivContentCentered;
  }

  public ImageView getIvCollectable1()
  {
    return ivCollectable1;
  }

  public ImageView getIvCollectable2()
  {
    return ivCollectable2;
  }

  public ImageView getIvCollectable3()
  {
    return ivCollectable3;
  }

  public ImageView getIvCollectable4()
  {
    return ivCollectable4;
  }

  public ImageView getIvArrow()
  {
    return ivArrow;
  }

  public GamePlayManager getGamePlayManager()
  {
    // Returns whichever instance is current; restoreGame and a restored bundle replace it.
    return gamePlayManager;
  }
  
  public float getCurrentAngle()
  {
    // The negated last compass angle stored by onCompassReceiveData.
    return currentAngle;
  }

  public GameUIStateManager getStateManager()
  {
    return stateManager;
  }

  // Main header and footer
  public RelativeLayout getRlMainHeader()
  {
    return rlMainHeader;
  }

  public FrameLayout getFlMainFooter()
  {
    return flMainFooter;
  }

  // Help footer and header
  public FrameLayout getFlHelpFooter()
  {
    return flHelpFooter;
  }

  public FrameLayout getFlHelpHeader()
  {
    return flHelpHeader;
  }

  // Help footer buttons
  public ImageButton getBtnHelpBack()
  {
    return btnHelpBack;
  }

  public ImageButton getBtnHelpHelp()
  {
    return btnHelpHelp;
  }

  // Simple assignment
  public LinearLayout getLlSAContent()
  {
    return llSAContent;
  }

  public ImageView getIvSATitle()
  {
    return ivSATitle;
  }

  public ImageView getIvSADescription()
  {
    return ivSADescription;
  }

  public TextView getTvSATitle()
  {
    return tvSATitle;
  }

  public TextView getTvSADescription()
  {
    return tvSADescription;
  }

  public ImageView getIvHelpHeader()
  {
    return ivHelpHeader;
  }

  public ImageView getIvHelpContentCentered()
  {
    return ivHelpContentCentered;
  }

  // Quiz assignment
  public LinearLayout getLlQAContent()
  {
    return llQAContent;
  }

  public ImageView getIvQAAnswer1()
  {
    return ivQAAnswer1;
  }

  public ImageView getIvQAAnswer2()
  {
    return ivQAAnswer2;
  }

  public ImageView getIvQAAnswer3()
  {
    return ivQAAnswer3;
  }

  public ImageView getIvQAAnswer4()
  {
    return ivQAAnswer4;
  }
  
  public TextView getTvQAAnswer1()
  {
	  return tvQAAnswer1;
  }
  
  public TextView getTvQAAnswer2()
  {
	  return tvQAAnswer2;
  }
  
  public TextView getTvQAAnswer3()
  {
	  return tvQAAnswer3;
  }
  
  public TextView getTvQAAnswer4()
  {
	  return tvQAAnswer4;
  }

  public ImageView getIvQATop()
  {
    return ivQATop;
  }

  public ImageView getIvQAMiddle()
  {
    return ivQAMiddle;
  }
  
  public TextView getTvQATitle()
  {
	  return tvQATitle;
  }
  
  public RelativeLayout getRlQAAnswer1()
  {
	  return rlQAAnswer1;
  }
  
  public RelativeLayout getRlQAAnswer2()
  {
	  return rlQAAnswer2;
  }
  
  public RelativeLayout getRlQAAnswer3()
  {
	  return rlQAAnswer3;
  }
  
  public RelativeLayout getRlQAAnswer4()
  {
	  return rlQAAnswer4;
  }

  // Timer assignment
  public RelativeLayout getRlTAContent()
  {
    return rlTAContent;
  }

  public ImageView getIvTATop()
  {
    return ivTATop;
  }

  public ImageView getIvTAMiddle()
  {
    return ivTAMiddle;
  }

  public ImageView getIvTABottom()
  {
    return ivTABottom;
  }

  public TextView getTvTATitle()
  {
    return tvTATitle;
  }

  public TextView getTvTADescription()
  {
    return tvTADescription;
  }

  public TextView getTvTATimer()
  {
    return tvTATimer;
  }

  // Photo assignment
  public RelativeLayout getLlPAContent()
  {
    // Returns rlPAContent, the photo assignment container.
    return rlPAContent;
  }

  public ImageView getIvPATitle()
  {
    return ivPATitle;
  }

  public ImageView getIvPADescription()
  {
    return ivPADescription;
  }

  public TextView getTvPATitle()
  {
    return tvPATitle;
  }

  public TextView getTvPADescription()
  {
    return tvPADescription;
  }

  // Photo result
  public RelativeLayout getRlPAResultContent()
  {
	  return rlPAResultContent;
  }
  
  public ImageView getIvPAResultTitle()
  {
	  return ivPAResultTitle;
  }
  
  public ImageView getIvPAResultFrame()
  {
	  return ivPAResultFrame;
  }
  
  public ImageView getIvPAResultPhoto()
  {
	  return ivPAResultPhoto;
  }
  
  public ImageView getIvPAResultBottom()
  {
	  return ivPAResultBottom;
  }
  
  public TextView getTvPAResultTitle()
  {
	  return tvPAResultTitle;
  }


  
  // Video assignment
  public ImageView getIvVideoFrame()
  {
    return ivVideoFrame;
  }

  public VideoView getVvContentVideo()
  {
    return vvContentVideo;
  }
  
  // Slider assignment
  public RelativeLayout getRlSlider()
  {
    return rlSlider;
  }

  public ImageView getIvSliderBackground()
  {
    return ivSliderBackground;
  }

  public ImageView getIvSliderHandle()
  {
    return ivSliderHandle;
  }
  
  // Photo assignment
  public ImageView getIvTakePhoto()
  {
	  return ivTakePhoto;
  }
  
  public ImageView getIvContentBackground()
  {
	  return ivContentBackground;
  }

  public ImageView getIvHelpContentBackground() {
	return ivHelpContentBackground;
  }

  /**
   * The condition onPause checks before calling saveInterruptedGame.
   */
  public boolean isShouldSaveGameProgress() {
	return shouldSaveGameProgress;
  }

  /**
   * Setting false keeps onPause from storing the interrupted hunt, as finishGameWithoutSaving
   * does.
   */
  public void setShouldSaveGameProgress(boolean shouldSaveGameProgress) {
	this.shouldSaveGameProgress = shouldSaveGameProgress;
  }

/**
 * Called for each compass reading. Normally the arrow jumps to the negated angle; while it spins,
 * turns slowly or has just reached a waypoint it is left alone, and a pending waypoint starts one
 * slow turn instead. currentAngle is updated on every call.
 */
@Override
public void onCompassReceiveData(float angleInDegrees)
{
	
	  if(ivArrow!= null 
			 && ivArrow.getVisibility() == View.VISIBLE
			 && !stateManager.isArrowSpinning() 
			 && !stateManager.isReachedWaypoint()
			 && !stateManager.isArrowSlowlyTurning())
	  {       
		  // Start and end angles are equal, so the arrow is set straight to -angleInDegrees around
		  // its own center and held there by fillAfter; the 210 ms produces no visible turn.
		  RotateAnimation ra = new RotateAnimation(-angleInDegrees, -angleInDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		  
		  ra.setDuration(210);
		  ra.setFillAfter(true);
		  
		  ivArrow.startAnimation(ra);
		  	
		  currentDegree = -angleInDegrees;
		  
	      if(debug)
	      {
	          ViewGroup debugLayout = (ViewGroup) findViewById(R.id.debug_layout);

	          TextView rotationTxt = (TextView) debugLayout.findViewById(R.id.rotationAngleTxt);
	          if(currentLocation!= null)
	          {
	        	  // Example: a segment started at T with 60000 ms assessed shows 90 s left at T +
	        	  // 30000, since the deadline is start plus twice the assessed time.
	        	  long timeToAutoHelp = (gamePlayManager.getCurrentSegmentStartedAt() + gamePlayManager.getSegmentAssessedTimeMillis() * 2
	  	                 - System.currentTimeMillis());
	        	  rotationTxt.setText("Lat:" + currentLocation.getLatitude() + "\nLng:" + currentLocation.getLongitude() 
	        	                     + "\nTime to autohelp:" + (timeToAutoHelp/1000) + "\nHelp already shown: " + gamePlayManager.isAutoHelpAlreadyShown()
	        			             + "\nNew angle: " + angleInDegrees);
	          }
	          else
	        	  rotationTxt.setText("Lat: UNKNOWN" + "\nLng: UNKNOWN" + "\nNew angle: " + angleInDegrees);

	          TextView searchedAngleTxt = (TextView) debugLayout.findViewById(R.id.searchedAngleTxt);
	          searchedAngleTxt.setText("Calc.bearing angle: " + bearing);

	          TextView headingTxt = (TextView) debugLayout.findViewById(R.id.headingTxt);
	          headingTxt.setText("Ignoring loc:" + stateManager.ignoringProximities + "\nArrow spinning:" + stateManager.isArrowSpinning() + "\nAzimuth: " + heading);
	          
	          debugLayout.setVisibility(View.VISIBLE);
	      }
	  }
	  else
	  {
		  // The first reading after a waypoint starts a slow turn from the previous angle and
		  // clears the flag, so only one turn starts; the slowly-turning flag then keeps the
		  // normal branch out until the turn ends.
		  if(stateManager.isReachedWaypoint())
		  {
			  slowlyTurnArrow(currentAngle, angleInDegrees);
			  stateManager.setReachedWaypoint(false);		  
		  }
			  
		  // debug
		  ViewGroup debugLayout = (ViewGroup) findViewById(R.id.debug_layout);
		  // Outside the normal branch the debug panel is hidden.
		  debugLayout.setVisibility(View.GONE);
	  }
	  
      // Stored negated to match the arrow's rotation, and used as the start angle of the next slow
      // turn.
      currentAngle = -angleInDegrees;
}

/**
 * Records the fix time for the update thread, tracks a run of inaccurate fixes, opens the GPS
 * accuracy page after five in a row, then runs checkDistance for every fix.
 */
@Override
public void onNewLocation(Location location)
{
        Log.d(TAG, "on new location: " + location.getLatitude() + "-" + location.getLongitude());

	    lastLocationUpdateTimestamp = System.currentTimeMillis();
	    
	    // Accuracy worse than MIN_ACCURANCY grows the streak and any better fix resets it, so only
	    // consecutive bad fixes count.
	    if(currentLocation.getAccuracy() > MIN_ACCURANCY)
	    {
	    	GPSInaccuracyCounter++;
	    }
	    else
	    {
	    	GPSInaccuracyCounter = 0;
	    }

	    // Example: the fifth bad fix in a row opens the page only if the last warning is over 5000
	    // ms old, the arrow is visible and proximities are not ignored; otherwise the counter
	    // keeps growing and each further fix checks again.
	    if(GPSInaccuracyCounter >= 5 && System.currentTimeMillis() - gamePlayManager.GPSWarningLastShown > 5000 
	    		&& ivArrow.getVisibility() == View.VISIBLE && !stateManager.isIgnoringProximities())
	    {
	    	showGPSAccuracyPage();
	    }
		
	  checkDistance();
}

/**
 * Does nothing in compass or AR debug mode; otherwise it resets the streak and the warning time,
 * restarting the 5 s pause used by onNewLocation, and REORDER_TO_FRONT brings an existing page
 * forward instead of stacking another.
 */
private void showGPSAccuracyPage()
  {
	if (!PreferencesManager.getInstance().compassDebug && !PreferencesManager.getInstance().isARDebug())
    {
      GPSInaccuracyCounter = 0;
      gamePlayManager.GPSWarningLastShown = System.currentTimeMillis();
      
      Intent i = new Intent();
      i.setClass(this, GameGPSAccuracyActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      
      startActivityForResult(i, GPS_ACCURACY_REQUEST_CODE);
    }
  }

/**
 * Starts the polling thread only when none exists; while one is still set, a call just re-arms the
 * flag and the timestamp.
 */
private void setupUpdateThread()
{
  updateThreadAlive = true;
  lastLocationUpdateTimestamp = System.currentTimeMillis();

  if (updateThread == null)
  {
    Runnable updateRunnable = new Runnable()
    {

      @Override
      public void run()
      {
        while (updateThreadAlive)
        {
          // Every 2 s the thread checks for more than 10000 ms without a fix, or no GPS fix while
          // the last warning is over 5000 ms old.
          if (System.currentTimeMillis() - lastLocationUpdateTimestamp > 10000 || 
        		  (!GPSLocationManager.getInstance(GameMainActivity.this).isGPSFix() && System.currentTimeMillis() - gamePlayManager.GPSWarningLastShown > 5000
        		  ))
          {
        	// only if arrow is visible
        	// and only if no proximities are ignored
            if (ivArrow.getVisibility() == View.VISIBLE && !stateManager.isIgnoringProximities())
            {
              // The page is opened through runOnUiThread because starting an activity and touching
              // views belong on the main thread.
              GameMainActivity.this.runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  showGPSAccuracyPage(); 
                }
              });
            }
          }
          try
          {
            // An interrupt from onPause ends the sleep early; the loop then sees the cleared flag
            // and stops.
            Thread.sleep(2000);
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    };
    updateThread = new Thread(updateRunnable);
    updateThread.start();
  }
}

}
