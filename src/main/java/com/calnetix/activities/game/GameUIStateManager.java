/*
 * Drives every screen state of the location hunt game inside GameMainActivity by swapping themed
 * images, animations, videos and sounds that ThemeManager looks up by region and item name. Each
 * setXxxState method redraws the shared views and installs a new listener on the bottom main
 * button, so each press leads to the next state. The chain runs from the tutorial through the
 * collectable intros, the distance-based search states, the AR hunts, the found screens and the
 * assignments to the finish. Flags such as ignoringProximities, timeTicking, canSlide and
 * sliderTriggered carry state between these steps and the activity. Every sound path that starts
 * playing goes into loadedSounds, so releaseAllResources can stop and release them all at once.
 */
package com.calnetix.activities.game;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.melletix.entities.ThemeItem;
import com.melletix.entities.TreasureAssignment;
import com.calnetix.R;
import com.calnetix.animations.AnimationManager;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.squarecamera.SquareCameraWithAwardActivity;
import com.calnetix.utility.MemoryUtils;
import com.calnetix.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Every method touches views of the owning activity, so calls must come from the UI thread. The
 * one extra thread, started by the timer assignment, hands all of its view and sound work back
 * through runOnUiThread.
 */
public class GameUIStateManager {

    /**
     * Only stored and read through isArrowSpinning and setArrowSpinning. This class sets it to
     * false in the constructor and never changes it itself.
     */
    boolean arrowSpinning;
    /**
     * Only stored and read through isArrowSlowlyTurning and setArrowSlowlyTurning. It starts false
     * by Java default, and nothing else in this class writes it.
     */
    boolean arrowSlowlyTurning;
    /**
     * Records whether the arrow was visible at the moment setHelpPageState hid it. hideHelpPage
     * reads it to decide whether to show the arrow again, so the restore is only right when the
     * help page was opened through setHelpPageState.
     */
    boolean arrowVisible;
    /**
     * True while the timer assignment countdown runs. The background countdown thread loops on it,
     * and three places end that loop by setting it false: a second press on the timer button, the
     * countdown reaching zero, and the slider being pushed past its trigger point.
     */
    boolean timeTicking;
    /**
     * Gate for slider dragging. ACTION_MOVE events move the handle only while this is true;
     * enableSlider sets it and disableSlider clears it.
     */
    boolean canSlide;
    /**
     * Latches once the handle passes the trigger point, so assignmentCompleted runs only once per
     * enable. It also stops a finger release from snapping the handle back. Both enableSlider and
     * disableSlider reset it to false.
     */
    boolean sliderTriggered;
    boolean timerInterrupted;
    /**
     * Whether the running countdown has already switched from the slow to the fast ticking sound.
     * It is reset to false each time the timer starts, so the switch happens at most once per run.
     */
    boolean tickingFast;
    /**
     * Set to true only by the help page's assist button when the next point is a waypoint. It is
     * exposed through isReachedWaypoint and setReachedWaypoint; this class never clears it.
     */
    boolean reachedWaypoint;
    /**
     * Flag the rest of the game reads through isIgnoringProximities. It starts true and becomes
     * false only in setDefaultArrowState and hideHelpPage. The help page, the assignment intro,
     * the battery found screen, the two arrow help states and the collectable AR hunt set it back
     * to true.
     */
    boolean ignoringProximities;
    /**
     * Scratch drawable that nearly every method reuses to hold an image just fetched from
     * ThemeManager before it goes into a view. No method reads it before writing it, so it carries
     * nothing from one call to the next.
     */
    Drawable imgTemp;
    /**
     * Scratch state-list drawable, used the same way for two-state pushed/active buttons and
     * rebuilt by enableMainButton.
     */
    StateListDrawable sldTemp;
    StateListDrawable sldMainActive;
    AnimationDrawable tutorialAnimation;
    /**
     * Holds the last looping AnimationDrawable created by enableMainButton or by a
     * setCollectableNCaught method. Each call overwrites it, so releaseAllResources can only
     * release the animation stored last.
     */
    AnimationDrawable animationTemp;
    /**
     * MediaPlayer of the centre video, captured in onPrepared. The completion listener and the
     * refresh button use it to restart playback, and releaseVideoIfNeeded stops and releases it.
     * It is null until a video has been prepared and again after release.
     */
    MediaPlayer mpTemp = null;
    /**
     * Owning activity. Its getters supply every view touched here, its GamePlayManager supplies
     * game progress and the next point, and it launches the AR, camera and drag-and-drop
     * activities.
     */
    GameMainActivity activity;

    /**
     * Smaller side, in pixels, of the photo result area, captured once by the layout listener in
     * initializeUI. It stays 0 until the first layout pass with a positive width, and
     * setResultPhotoInsideFrame floors it at 300.
     */
    private int measuredFrameWidth = 0;
    /**
     * Local paths of every cached sound and background track started here, so releaseAllResources
     * can stop and release them together. Because it is a set, a sound played many times is listed
     * once.
     */
    Set<String> loadedSounds = new HashSet<String>();

    // energy images
    Drawable imgEnergy0;
    Drawable imgEnergy1;
    Drawable imgEnergy2;
    Drawable imgEnergy3;
    Drawable imgEnergy4;
    Drawable imgEnergy5;
    Drawable imgEnergy6;

    /**
     * Bold font loaded once from the app assets. It is applied to the assignment titles,
     * descriptions, answers and timer text.
     */
    Typeface tf;

    /**
     * Only stores the activity and preloads the energy images and the font; no view changes here,
     * so initializeUI must still be called. Flags not set explicitly start false by Java default.
     */
    public GameUIStateManager(GameMainActivity gameActivity) {
        activity = gameActivity;
        arrowSpinning = false;
        timeTicking = false;
        timerInterrupted = false;
        ignoringProximities = true;

        // The indices run in reverse: imgEnergy0 holds ThemeManager's image 6 and imgEnergy6 holds
        // image 0. So updateEnergyLevel(100) shows image 0, and a level under 14 shows image 6.
        imgEnergy0 = ThemeManager.getInstance().getImageForEnergy(6);
        imgEnergy1 = ThemeManager.getInstance().getImageForEnergy(5);
        imgEnergy2 = ThemeManager.getInstance().getImageForEnergy(4);
        imgEnergy3 = ThemeManager.getInstance().getImageForEnergy(3);
        imgEnergy4 = ThemeManager.getInstance().getImageForEnergy(2);
        imgEnergy5 = ThemeManager.getInstance().getImageForEnergy(1);
        imgEnergy6 = ThemeManager.getInstance().getImageForEnergy(0);

        // Asset lookups are case-sensitive, so the file name, including its upper-case extension,
        // must match the asset exactly.
        tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Aharoni_Bold.TTF");
    }


    /**
     * Shows the energy image matching the percentage of energy remaining
     */
    public void updateEnergyLevel(float percentage) {
        // Thresholds sit about one seventh of 100 apart and are tested from the top down, so the
        // first match wins. For example, 50 fails 85, 71 and 57, passes 42, and shows imgEnergy3.
        // Values above 100 still show the top image, and negative values show imgEnergy0. A NaN
        // fails every comparison and also lands on imgEnergy0.
        if (percentage >= 85) {
            activity.getIvUpperMiddle().setImageDrawable(imgEnergy6);
        } else if (percentage >= 71) {
            activity.getIvUpperMiddle().setImageDrawable(imgEnergy5);
        } else if (percentage >= 57) {
            activity.getIvUpperMiddle().setImageDrawable(imgEnergy4);
        } else if (percentage >= 42) {
            activity.getIvUpperMiddle().setImageDrawable(imgEnergy3);
        } else if (percentage >= 28) {
            activity.getIvUpperMiddle().setImageDrawable(imgEnergy2);
        } else if (percentage >= 14) {
            activity.getIvUpperMiddle().setImageDrawable(imgEnergy1);
        } else {
            activity.getIvUpperMiddle().setImageDrawable(imgEnergy0);
        }
    }

    /**
     * Initiates all UI components that will be displayed in ths Activity.
     */
    public void initializeUI() {
        //Get the measured width of the frameview for later bitmap rescaling
        ViewTreeObserver vto = activity.findViewById(R.id.rlPAResultMiddle).getRootView().getViewTreeObserver();

        // The listener sits on the root view's tree observer and is never removed, so it runs on
        // every layout pass. The measuredFrameWidth == 0 check lets only the first pass with a
        // positive width store a value.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Sizes are read inside the callback because before the first layout both are 0.
                int w = activity.findViewById(R.id.rlPAResultMiddle).getWidth();
                int h = activity.findViewById(R.id.rlPAResultMiddle).getHeight();

                // Example: a result area 720 wide and 640 high stores 640. If the height were
                // still 0 on that pass, 0 is stored, and a later pass tries again because the
                // field is still 0.
                if (w > 0 && measuredFrameWidth == 0) {
                    measuredFrameWidth = Math.min(w, h);
                }
            }
        });

        // Background
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Tutorial",
                "Background");
        Utils.setViewBackground(activity.getIvBackground(), imgTemp);

        // Energy level
        updateEnergyLevel(100);

        // Main upper left btn
        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames("Tutorial",
                "ButtonHelpActive",
                "ButtonHelpPushed");

        // The help button image is set here without a listener. The distance states
        // setArrow45State, setArrow30State, setFinish45State, setFinish30State and
        // setCollectable45And30State attach one that opens the help page.
        activity.getBtnUpperLeft().setImageDrawable(sldTemp);

        // Main upper right btn
        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames("Tutorial",
                "ButtonExitActive",
                "ButtonExitPushed");

        activity.getBtnUpperRight().setImageDrawable(sldTemp);
        // The exit listener is installed once and never replaced, unlike the upper left and main
        // buttons, whose listeners change with each state. showDialog(0) asks the activity for its
        // dialog with id 0.
        activity.getBtnUpperRight().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showDialog(0);
            }
        });

        // collectables
        if (activity.getGamePlayManager().getCollectablesFound() > 0) {
            // The four blocks rebuild the footer from the saved count. With getCollectablesFound()
            // == 2, containers 1 and 2 get their looping full animation and containers 3 and 4 get
            // the empty image.
            setCollectable1Caught();
        } else {
            imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Tutorial",
                    "Collectable1ContainerEmpty");
            activity.getIvCollectable1().setImageDrawable(imgTemp);
        }

        if (activity.getGamePlayManager().getCollectablesFound() > 1) {
            setCollectable2Caught();
        } else {
            imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Tutorial",
                    "Collectable2ContainerEmpty");
            activity.getIvCollectable2().setImageDrawable(imgTemp);
        }

        if (activity.getGamePlayManager().getCollectablesFound() > 2) {
            setCollectable3Caught();
        } else {
            imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Tutorial",
                    "Collectable3ContainerEmpty");
            activity.getIvCollectable3().setImageDrawable(imgTemp);
        }

        if (activity.getGamePlayManager().getCollectablesFound() > 3) {
            setCollectable4Caught();
        } else {
            imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Tutorial",
                    "Collectable4ContainerEmpty");
            activity.getIvCollectable4().setImageDrawable(imgTemp);
        }

        // Main button
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("FirstSearch",
                "MainButtonInactive");
        // The main button starts with the inactive image and no listener. The tutorial or a later
        // state gives it its first action.
        activity.getBtnBottomMiddle().setImageDrawable(imgTemp);

        // Compass
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("FirstSearch", "Arrow");
        activity.getIvArrow().setImageDrawable(imgTemp);

        // clearAnimation runs before hiding, so no view animation stays attached to the hidden
        // arrow. The same pair of calls appears in most states below.
        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        // Centred content stays hidden until setDefaultArrowState or another state fills it
        // through setCenterContent.
        activity.getIvContentCentered().setVisibility(View.INVISIBLE);

        // Video frame overlay
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("CollectableIntro",
                "ContentOverlay");
        // The video frame overlay image is set only here and again on photo results.
        // setCenterContent only toggles its visibility.
        activity.getIvVideoFrame().setImageDrawable(imgTemp);


        // Each page initializer only themes a hidden panel and sets fonts or fixed listeners.
        // Nothing becomes visible; the matching assignment state later fills in the text and shows
        // its panel.
        initHelpPage();
        initSlider();
        initStandardAssignmentPage();
        initQuestionAssignmentPage();
        initTimerAssignmentPage();
        initPhotoAssignmentPage();
        initPhotoResultPage();

    }

    /**
     * Creates the content of the Help layout page
     */
    public void initHelpPage() {
        // Header
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("HelpIntro",
                "Header");
        // The help page has its own header, content background and footer buttons, separate from
        // the main header and footer. setHelpPageState and hideHelpPage swap between the two sets.
        activity.getIvHelpHeader().setImageDrawable(imgTemp);
        // Background
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("HelpIntro",
                "ContentBackground");
        activity.getIvHelpContentBackground().setImageDrawable(imgTemp);

        // Back button
        activity.getBtnHelpBack().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Back only closes the help page; hideHelpPage restores the main header, footer
                // and arrow visibility and clears ignoringProximities.
                hideHelpPage();
            }
        });
        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames("HelpIntro",
                "ButtonBackActive",
                "ButtonBackPushed");
        activity.getBtnHelpBack().setImageDrawable(sldTemp);

        // Help button
        activity.getBtnHelpHelp().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // hideHelpPage runs first, restoring the main screen and clearing
                // ignoringProximities. The chosen help state then redraws the centre, and the
                // arrow help states set the flag true again.
                hideHelpPage();

                // Each next point type maps to its own help state. The _WITH_ASSIGNMENT types lead
                // on to the assignment intro; the others lead to an AR hunt once the main button
                // is pressed. A type not listed here only closes the page.
                if (activity.getGamePlayManager().getNextPointType() == GamePlayManager.NextPointType.ARROW) {
                    setHelpArrowState();
                } else if (activity.getGamePlayManager().getNextPointType() == GamePlayManager.NextPointType.ARROW_WITH_ASSIGNMENT) {
                    setHelpArrowWithAssignmentState();
                } else if (activity.getGamePlayManager().getNextPointType() == GamePlayManager.NextPointType.COLLECTABLE) {
                    setHelpCollectableState();
                } else if (activity.getGamePlayManager().getNextPointType() == GamePlayManager.NextPointType.COLLECTABLE_WITH_ASSIGNMENT) {
                    setHelpCollectableWithAssignmentState();
                } else if (activity.getGamePlayManager().getNextPointType() == GamePlayManager.NextPointType.CHEST) {
                    setHelpFinishState();
                } else if (activity.getGamePlayManager().getNextPointType() == GamePlayManager.NextPointType.CHEST_WITH_ASSIGNMENT) {
                    setHelpFinishWithAssignmentState();
                } else if (activity.getGamePlayManager().getNextPointType() == GamePlayManager.NextPointType.WAYPOINT) {

                    // Waypoint case: the next point must be recalculated before its latitude and
                    // longitude are read for setSearchedLocation. Auto help is then set up again
                    // from the current location before the search screen returns.
                    activity.getGamePlayManager().calculateNextPointTypeAndLocation();

                    activity.setSearchedLocation(activity.getGamePlayManager().getNextLocationLat(), activity.getGamePlayManager().getNextLocationLng());

                    activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);

                    setDefaultArrowState();

                    // This is the only place that sets reachedWaypoint.
                    reachedWaypoint = true;
                }
            }
        });
        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames("HelpIntro",
                "ButtonAssistActive",
                "ButtonAssistPushed");
        activity.getBtnHelpHelp().setImageDrawable(sldTemp);
    }

    /**
     * Initiates slider
     */
    public void initSlider() {
        // Background image
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("StandardAssignment",
                "Slider");
        // The slider is shared by the standard, question, timer and photo result screens.
        // enableSlider and disableSlider switch its look and its canSlide gate.
        activity.getIvSliderBackground().setImageDrawable(imgTemp);

        // Handle
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("StandardAssignment",
                "SliderButtonInactive");
        activity.getIvSliderHandle().setImageDrawable(imgTemp);

        // The layout params object is fetched once and captured by the touch listener, which
        // changes its left margin in place and reapplies it on every update.
        final LayoutParams handleParams = (RelativeLayout.LayoutParams) activity.getIvSliderHandle().getLayoutParams();

        // Handle dragging
        activity.getIvSliderHandle().setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                // The background's screen position is read on every event, so the margin math
                // follows the slider wherever it sits on screen.
                int[] backgroundLocation = new int[2];
                activity.getIvSliderBackground().getLocationOnScreen(backgroundLocation);

                // ACTION_DOWN is accepted without moving anything; the handle moves only on
                // ACTION_MOVE and resets only on ACTION_UP. Other actions fall through and are
                // ignored.
                if (arg1.getAction() != MotionEvent.ACTION_DOWN) {
                    if (arg1.getAction() == MotionEvent.ACTION_UP) {
                        if (!sliderTriggered) {
                            // Lifting the finger before the trigger point snaps the handle back to
                            // the 5 px start margin. After a trigger, the handle stays where it
                            // was.
                            handleParams.setMargins(5, 0, 0, 0);
                            activity.getIvSliderHandle().setLayoutParams(handleParams);
                        }

                    } else if (arg1.getAction() == MotionEvent.ACTION_MOVE) {

                        if (canSlide) {

                            // Centres the handle under the finger: left margin = finger x −
                            // background left − half the handle width. For example, with the
                            // background at x = 100, a handle 100 wide and the finger at 400, the
                            // margin is 400 − 100 − 50 = 250.
                            int leftMargin = (int) arg1.getRawX() - backgroundLocation[0]
                                    - (activity.getIvSliderHandle().getWidth() / 2);

                            // The clamp keeps a 5 px gap at both ends. With a background 600 wide
                            // and a handle 100 wide, the margin stays between 5 and 600 − 100 − 5
                            // = 495.
                            if (leftMargin < 5) {
                                leftMargin = 5;
                            } else if (leftMargin > activity.getIvSliderBackground().getWidth() - activity.getIvSliderHandle().getWidth() - 5) {
                                leftMargin = activity.getIvSliderBackground().getWidth() - activity.getIvSliderHandle().getWidth() - 5;
                            }

                            // Moves reported at a raw x of 20 px or less are not applied. The
                            // margin is already clamped, so this only skips updates near the
                            // screen's left edge.
                            if (arg1.getRawX() > 20) {
                                handleParams.setMargins(leftMargin, 0, 0, 0);
                                activity.getIvSliderHandle().setLayoutParams(handleParams);
                            }

                            // The trigger point is the background's right edge minus half the
                            // handle. With the numbers above, that is 100 + 600 − 50 = 650. The
                            // sliderTriggered check makes it fire only once until the slider is
                            // enabled again.
                            if (arg1.getRawX() > backgroundLocation[0] + activity.getIvSliderBackground().getWidth()
                                    - activity.getIvSliderHandle().getWidth() / 2 && !sliderTriggered) {

                                // Clearing timeTicking ends a running countdown thread before the
                                // assignment completes. That thread then posts its own reset of
                                // the timer button and sounds.
                                sliderTriggered = true;
                                timeTicking = false;

                                // photo assignment
                                if (activity.getGamePlayManager().getNextAssignment().getType() == 1) {
                                    activity.getGamePlayManager().getPhotoPaths().add(activity.getGamePlayManager().getImagePath());
                                }

                                // assignmentCompleted picks the AR hunt from the next point type
                                // and starts it with afterAssignment set to true.
                                assignmentCompleted();
                            }
                        }
                    }
                }
                // Returning true claims the whole gesture, so the handle keeps receiving move and
                // up events after the initial down.
                return true;
            }
        });

    }

    /**
     * Set slider to clickable state
     */
    public void enableSlider() {
        // Handle
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("StandardAssignment",
                "SliderButtonActive");
        // Swaps in the active handle image, puts the handle back at the 5 px start, and allows one
        // new trigger. Standard, timer and photo result screens call this on entry; the question
        // screen calls it only after a correct answer.
        activity.getIvSliderHandle().setImageDrawable(imgTemp);

        LayoutParams handleParams = (RelativeLayout.LayoutParams) activity.getIvSliderHandle().getLayoutParams();
        handleParams.setMargins(5, 0, 0, 0);
        activity.getIvSliderHandle().setLayoutParams(handleParams);

        canSlide = true;
        sliderTriggered = false;
    }

    /**
     * Set slider to inactive state
     */
    public void disableSlider() {
        // Handle
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("StandardAssignment",
                "SliderButtonInactive");
        // The question screen uses this until a correct answer. The handle still receives touches,
        // but with canSlide false, moves are ignored and a release just snaps it back to 5 px.
        activity.getIvSliderHandle().setImageDrawable(imgTemp);

        LayoutParams handleParams = (RelativeLayout.LayoutParams) activity.getIvSliderHandle().getLayoutParams();
        handleParams.setMargins(5, 0, 0, 0);
        activity.getIvSliderHandle().setLayoutParams(handleParams);

        canSlide = false;
        sliderTriggered = false;
    }

    /**
     * Initiates standard assignment page layout
     */
    public void initStandardAssignmentPage() {
        // Top
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("StandardAssignment", "Top");
        // Title and description sit over themed Top and Middle images; setStandardAssignmentState
        // fills in the text later.
        activity.getIvSATitle().setImageDrawable(imgTemp);

        // ScrollingMovementMethod lets text longer than the fixed TextView scroll inside it
        // instead of being cut off.
        activity.getTvSATitle().setMovementMethod(new ScrollingMovementMethod());
        activity.getTvSATitle().setTypeface(tf);
        // Middle
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("StandardAssignment", "Middle");
        activity.getIvSADescription().setImageDrawable(imgTemp);

        activity.getTvSADescription().setMovementMethod(new ScrollingMovementMethod());
        activity.getTvSADescription().setTypeface(tf);
    }

    /**
     * Initiates question assignment page layout
     */
    public void initQuestionAssignmentPage() {
        // Top
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                "Top");
        // Same layout as the standard page, with up to four answer rows under the question.
        activity.getIvQATop().setImageDrawable(imgTemp);

        activity.getTvQATitle().setMovementMethod(new ScrollingMovementMethod());
        activity.getTvQATitle().setTypeface(tf);
        // Middle
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                "Middle");
        activity.getIvQAMiddle().setImageDrawable(imgTemp);

        // Answer texts get the font but no movement method, so long answers do not scroll.
        activity.getTvQAAnswer1().setTypeface(tf);
        activity.getTvQAAnswer2().setTypeface(tf);
        activity.getTvQAAnswer3().setTypeface(tf);
        activity.getTvQAAnswer4().setTypeface(tf);
    }

    /**
     * Initiates timer assignment page layout
     */
    public void initTimerAssignmentPage() {
        // Top
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("TimerAssignment",
                "Top");
        // The timer page adds a countdown text and a bottom image that works as the start/stop
        // button.
        activity.getIvTATop().setImageDrawable(imgTemp);

        activity.getTvTATitle().setMovementMethod(new ScrollingMovementMethod());
        activity.getTvTATitle().setTypeface(tf);
        // Middle
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("TimerAssignment",
                "Middle");
        activity.getIvTAMiddle().setImageDrawable(imgTemp);

        activity.getTvTADescription().setTypeface(tf);
        activity.getTvTADescription().setMovementMethod(new ScrollingMovementMethod());

        // Bottom
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("TimerAssignment",
                "BottomStart");
        // BottomStart is the idle image. setTimerAssignmentState switches it to BottomStop while
        // counting and back again when the countdown ends.
        activity.getIvTABottom().setImageDrawable(imgTemp);

        // The countdown text gets the same font; its value and colour are set each time the timer
        // runs.
        activity.getTvTATimer().setTypeface(tf);
    }

    /**
     * Initiates photo assignment page layout
     */
    public void initPhotoAssignmentPage() {
        // Top
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("PhotoAssignment", "Top");
        // The photo page shows the task text and a button that opens the camera.
        activity.getIvPATitle().setImageDrawable(imgTemp);

        activity.getTvPATitle().setMovementMethod(new ScrollingMovementMethod());
        activity.getTvPATitle().setTypeface(tf);
        // Middle
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("PhotoAssignment", "Middle");
        activity.getIvPADescription().setImageDrawable(imgTemp);

        activity.getTvPADescription().setMovementMethod(new ScrollingMovementMethod());
        activity.getTvPADescription().setTypeface(tf);

        // Bottom button
        sldTemp = ThemeManager
                .getInstance()
                .getResourceForStatesByRegionAndItemNames("PhotoAssignment", "ButtonPhotoActive",
                        "ButtonPhotoPushed");
        // The photo button's listener comes from setPhotoAssignmentState, which chooses between
        // the overlay camera and the plain camera.
        activity.getIvTakePhoto().setImageDrawable(sldTemp);
    }

    /**
     * Initiates photo result page layout
     */
    public void initPhotoResultPage() {
        // Top
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("PhotoAssignment", "Top");
        // The result page reuses the photo assignment's Top image above the framed photo.
        activity.getIvPAResultTitle().setImageDrawable(imgTemp);

        activity.getTvPAResultTitle().setMovementMethod(new ScrollingMovementMethod());
        activity.getTvPAResultTitle().setTypeface(tf);
        // Middle
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("PhotoAssignment",
                "ResultMiddle");
        // setResultPhotoInsideFrame resizes this frame and reapplies the same image after placing
        // the photo.
        activity.getIvPAResultFrame().setImageDrawable(imgTemp);

        // Bottom button
        sldTemp = ThemeManager
                .getInstance()
                .getResourceForStatesByRegionAndItemNames("PhotoAssignment", "ButtonRetakeActive",
                        "ButtonRetakePushed");
        // The retake button's listener comes from setPhotoResultState.
        activity.getIvPAResultBottom().setImageDrawable(sldTemp);
    }


    /**
     * Starts the AR Activity and the hunt for the collectables, the point
     */
    public void huntCollectableInAR(boolean afterAssignment) {

        // Sets ignoringProximities and turns the compass off before the AR activity covers this
        // screen. The two sibling hunts below turn the compass off but leave the flag unchanged.
        ignoringProximities = true;
        activity.disableCompass();

        Intent i = new Intent();
        i.setClass(activity, GameARActivity.class);

        // The number already found picks both the page name and the request code the activity's
        // onActivityResult receives. With 0 found, page ARCollectable1 goes out with code 1, 1
        // found gives code 2, and 2 found gives code 3. Any other count, including 3 or more,
        // gives ARCollectable4 with code 4. The Assignment suffix marks a hunt started after an
        // assignment.
        if (activity.getGamePlayManager().getCollectablesFound() == 0) {
            if (afterAssignment) {
                i.putExtra("PAGE", "ARCollectable1Assignment");
            } else {
                i.putExtra("PAGE", "ARCollectable1");
            }
            activity.startActivityForResult(i, 1);
        } else if (activity.getGamePlayManager().getCollectablesFound() == 1) {
            if (afterAssignment) {
                i.putExtra("PAGE", "ARCollectable2Assignment");
            } else {
                i.putExtra("PAGE", "ARCollectable2");
            }
            activity.startActivityForResult(i, 2);
        } else if (activity.getGamePlayManager().getCollectablesFound() == 2) {
            if (afterAssignment) {
                i.putExtra("PAGE", "ARCollectable3Assignment");
            } else {
                i.putExtra("PAGE", "ARCollectable3");
            }
            activity.startActivityForResult(i, 3);
        } else {
            if (afterAssignment) {
                i.putExtra("PAGE", "ARCollectable4Assignment");
            } else {
                i.putExtra("PAGE", "ARCollectable4");
            }
            activity.startActivityForResult(i, 4);
        }
    }

    /**
     * Starts the AR Activity and the hunt for the battery location
     */
    public void huntBatteryInAR(boolean afterAssignment) {

        // The battery location hunt always uses request code 0, so the result comes back to the
        // activity under that code.
        activity.disableCompass();

        Intent i = new Intent();
        i.setClass(activity, GameARActivity.class);

        // Only the page name differs between a plain hunt and one started from
        // assignmentCompleted.
        if (afterAssignment) {
            i.putExtra("PAGE", "ARLocationAssignment");
        } else {
            i.putExtra("PAGE", "ARLocation");
        }
        activity.startActivityForResult(i, 0);
    }

    /**
     * Starts the AR Activity and the hunt for the treasure chest / finish point
     */
    public void huntFinishInAR(boolean afterAssignment) {

        // The finish hunt always uses request code 5. As with the battery hunt, only the page name
        // depends on afterAssignment.
        activity.disableCompass();

        Intent i = new Intent();
        i.setClass(activity, GameARActivity.class);

        if (afterAssignment) {
            i.putExtra("PAGE", "ARFinishAssignment");
        } else {
            i.putExtra("PAGE", "ARFinish");
        }
        activity.startActivityForResult(i, 5);
    }

    /**
     * Starts the assignment state matching the next assignment's type
     */
    public void startAssignment() {

        // Any centre video and its frame are hidden first because the assignment panels take over
        // the screen.
        activity.getVvContentVideo().setVisibility(View.INVISIBLE);
        activity.getIvVideoFrame().setVisibility(View.INVISIBLE);

        // Background music goes quiet here. assignmentCompleted or hideHelpPage turns it up again.
        SoundProviderManager.getInstance(activity).setBackgroundMusicQuiet(true);

        // With no next assignment, nothing more happens, leaving the video hidden and the music
        // quiet. Types other than 0, 1, 2 and 4 fall back to the standard assignment.
        if (activity.getGamePlayManager().getNextAssignment() != null) {
            // 0 standard, 1 photo, 2 question, 4 timer
            if (activity.getGamePlayManager().getNextAssignment().getType() == 0) {
                setStandardAssignmentState();
            } else if (activity.getGamePlayManager().getNextAssignment().getType() == 1) {
                setPhotoAssignmentState();
            } else if (activity.getGamePlayManager().getNextAssignment().getType() == 2) {
                setQuestionAssignmentState();
            } else if (activity.getGamePlayManager().getNextAssignment().getType() == 4) {
                setTimerAssignmentState();
            } else {
                setStandardAssignmentState();
            }
        }
    }

    /**
     * Initializes the tutorial state - animation and sound
     */
    public void setTutorialState() {

        // The tutorial animation plays full screen over everything while its sound plays. The
        // tutorial has no button: it ends when the sound finishes.
        ThemeItem item = ThemeManager.getInstance().getThemeItem("Tutorial", "Animation");

        AnimationManager.getInstance().startMainLazyAnimation(activity.getIvContentFull(), item, true);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("Tutorial", "Sound");

        // If the sound cannot be loaded and played, endTutorialState runs at once. So a missing
        // sound skips the tutorial instead of leaving the player stuck on the animation.
        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            OnCompletionListener soundListener = new MediaPlayer.OnCompletionListener() {
                public void onCompletion(android.media.MediaPlayer mp) {
                    endTutorialState();
                }
            };

            // The completion listener is attached after playback starts and is keyed by the sound
            // item. Its path is recorded so the final release covers it.
            SoundProviderManager.getInstance(activity).setCachedSoundOnCompletitionListener(soundItem, soundListener);

            loadedSounds.add(ThemeManager.getInstance().getResourceLocalPath(soundItem));

        } else {
            endTutorialState();
        }
    }

    /**
     * Ends the tutorial state by reseting the content full image view and releasing the tutorial sound
     */
    public void endTutorialState() {

        // Records the tutorial as done in the game play manager before anything else. This runs
        // both from the sound's completion callback and directly when the sound failed.
        activity.getGamePlayManager().setTutorialDone(true);

        activity.getIvContentFull().setVisibility(View.INVISIBLE);
        activity.getIvContentFull().setImageDrawable(null);
        MemoryUtils.releaseAnimationDrawable(tutorialAnimation);

        // The tutorial sound is stopped and released by region and item name instead of by path.
        // It remains listed in loadedSounds for the final release.
        SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound("Tutorial", "Sound");

        // The game continues straight into the first collectable's step-one screen.
        setCollectable1Step1State();
    }

	/* Collectables intro */

    /**
     * Initializes the state of the first collectable intro step
     */
    public void setCollectable1Step1State() {

        // The four step-one states show the same shared CollectableIntro content and sound. They
        // differ only in which intro state the main button leads to; this first one also clears
        // and hides the arrow.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        // setCenterContent decides from the item's type whether this appears as an image, a lazy
        // animation or a video.
        final ThemeItem item = ThemeManager.getInstance().getThemeItem("CollectableIntro", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("CollectableIntro", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("CollectableIntro", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        // The path is recorded only if playback started. The button below works either way,
        // stopping the sound by path and moving on to collectable 1's own intro.
        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        // enableMainButton builds the pressed, animated and fallback images for the
        // CollectableIntro region; the next call sets the action.
        enableMainButton("CollectableIntro");

        // Replaces whatever listener the previous state left on the main button.
        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setCollectable1IntroState();
            }
        });
    }

    /**
     * Initializes the state of the second collectable intro step
     */
    public void setCollectable2Step1State() {

        // Same as step one for the second collectable, except the arrow is not touched here. The
        // button leads to setCollectable2IntroState.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("CollectableIntro", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("CollectableIntro", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("CollectableIntro", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("CollectableIntro");

        // Stops the shared intro sound by path before collectable 2's intro starts its own sound.
        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setCollectable2IntroState();
            }
        });
    }

    /**
     * Initializes the state of the third collectable intro step
     */
    public void setCollectable3Step1State() {
        // Step one for the third collectable; the button leads to setCollectable3IntroState.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("CollectableIntro", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("CollectableIntro", "ContentBackground"), item);


        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("CollectableIntro", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("CollectableIntro");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setCollectable3IntroState();
            }
        });
    }

    /**
     * Initializes the state of the fourth collectable intro step
     */
    public void setCollectable4Step1State() {

        // Step one for the fourth collectable; the button leads to setCollectable4IntroState.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("CollectableIntro", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("CollectableIntro", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("CollectableIntro", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("CollectableIntro");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setCollectable4IntroState();
            }
        });
    }

    /**
     * Initializes the state of the first collectable intro step
     */
    public void setCollectable1IntroState() {
        // Collectable 1's own intro. The main button gets the inactive image and no listener
        // first, so presses do nothing until one of the branches below installs the action that
        // starts the search.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);
        final ThemeItem item = ThemeManager.getInstance().getThemeItem("Collectable1Intro", "Content");
        setCenterContent(ThemeManager.getInstance().getThemeItem("Collectable1Intro", "ContentBackground"), item);

        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Collectable1Intro",
                "MainButtonInactive");
        activity.getBtnBottomMiddle().setImageDrawable(imgTemp);
        activity.getBtnBottomMiddle().setOnClickListener(null);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("Collectable1Intro", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        // The CollectableSearch sound is looked up now and played only when the player leaves the
        // intro.
        final ThemeItem soundItemToPlayAfter = ThemeManager.getInstance().getThemeItem("CollectableSearch",
                "Sound");

        // There are three outcomes. If the sound played and its loop value is nonzero, the button
        // stays inactive until the sound ends. If the sound played with loop value 0, the button
        // activates now. If the sound failed, the button activates unless the content is a video,
        // in which case it stays disabled until the video completes.
        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);

            // Clearing the listener again here keeps the button dead until the completion callback
            // below runs.
            if (soundItem.getLoop() != 0) {
                activity.getBtnBottomMiddle().setOnClickListener(null);

                // When the sound ends, a refresh button appears in the upper left to replay the
                // intro sound from the start. The main button then becomes active, and background
                // music volume is adjusted again.
                OnCompletionListener soundListener = new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(android.media.MediaPlayer mp) {

                        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames(
                                "Collectable1Intro", "ButtonRefreshActive",
                                "ButtonRefreshPushed");
                        activity.getBtnUpperLeft().setImageDrawable(sldTemp);
                        activity.getBtnUpperLeft().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SoundProviderManager.getInstance(activity).playCachedSoundFromStart(path, false);
                            }
                        });
                        activity.getBtnUpperLeft().setVisibility(View.VISIBLE);

                        // The main button animation is built only once the sound has finished, so
                        // the player sees it switch from inactive to active at that moment.
                        enableMainButton("Collectable1Intro");

                        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Continuing hides the refresh button and stops and releases the
                                // intro sound. It then sets up auto help from the current
                                // location, starts looping Search music, plays the search sound,
                                // and returns to the search screen.
                                activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);
                                SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound(path);
                                activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                                // Only collectable 1's intro starts the background music. Unlike
                                // collectables 2 to 4, it never goes through the multi-player
                                // handover.
                                playBackgroundMusic("Search", "Music", true);
                                playSoundAndAddToList(soundItemToPlayAfter);
                                setDefaultArrowState();
                            }
                        });
                        SoundProviderManager.getInstance(activity).adjustBackgroundMusicVolume();
                    }
                };

                SoundProviderManager.getInstance(activity).setCachedSoundOnCompletitionListener(path, soundListener);

            } else {
                // Loop value 0: the button activates immediately with the same continue action as
                // the completion path, but with no refresh button.
                enableMainButton("Collectable1Intro");

                activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);
                        SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound(path);
                        activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                        SoundProviderManager.getInstance(activity).stopCachedSound(path);
                        playBackgroundMusic("Search", "Music", true);
                        playSoundAndAddToList(soundItemToPlayAfter);
                        setDefaultArrowState();
                    }
                });
            }

        } else {

            Log.d("UI", "Intro 1 false");

            // 2 = video content
            if (item.getThemeItemType() != 2) {
                // Sound failed and the content is not a video (the item type check): the button
                // activates at once.
                enableMainButton("Collectable1Intro");
            } else {
                // Video content: the button stays disabled. The completion listener in
                // setCenterContent calls setEnabled(true) when the video ends.
                activity.getBtnBottomMiddle().setEnabled(false);
            }

            // The listener is installed even while disabled, so it takes effect as soon as the
            // video completes.
            activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);
                    SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound(path);
                    activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                    playBackgroundMusic("Search", "Music", true);
                    playSoundAndAddToList(soundItemToPlayAfter);
                    setDefaultArrowState();
                }
            });
        }
    }

    /**
     * Initializes the state of the second collectable intro step
     */
    public void setCollectable2IntroState() {

        // Same structure as collectable 1's intro, with two differences: no background music is
        // started, and with more than one player, continuing goes through setNextPlayerState.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("Collectable2Intro", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("Collectable2Intro", "ContentBackground"), item);

        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Collectable2Intro",
                "MainButtonInactive");
        activity.getBtnBottomMiddle().setImageDrawable(imgTemp);
        activity.getBtnBottomMiddle().setOnClickListener(null);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("Collectable2Intro", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        final ThemeItem soundItemToPlayAfter = ThemeManager.getInstance().getThemeItem("CollectableSearch",
                "Sound");

        // Path recorded only on successful playback, as in every state.
        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);

            if (soundItem.getLoop() != 0) {
                activity.getBtnBottomMiddle().setOnClickListener(null);
                OnCompletionListener soundListener = new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(android.media.MediaPlayer mp) {

                        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames(
                                "Collectable2Intro", "ButtonRefreshActive",
                                "ButtonRefreshPushed");
                        activity.getBtnUpperLeft().setImageDrawable(sldTemp);
                        activity.getBtnUpperLeft().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SoundProviderManager.getInstance(activity).playCachedSoundFromStart(path, false);
                            }
                        });
                        activity.getBtnUpperLeft().setVisibility(View.VISIBLE);

                        enableMainButton("Collectable2Intro");

                        // Continue action for the nonzero loop case, installed only after the
                        // sound has finished.
                        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

                                SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound(path);

                                // With several players, setNextPlayerState shows the handover
                                // screen and holds the search sound and auto help until the next
                                // player presses the button. A single player goes straight back to
                                // searching.
                                if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                                    setNextPlayerState(soundItemToPlayAfter);
                                } else {
                                    activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                                    playSoundAndAddToList(soundItemToPlayAfter);
                                    setDefaultArrowState();
                                }
                            }
                        });
                        SoundProviderManager.getInstance(activity).adjustBackgroundMusicVolume();
                    }
                };

                SoundProviderManager.getInstance(activity).setCachedSoundOnCompletitionListener(path, soundListener);
            } else {
                enableMainButton("Collectable2Intro");

                activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

                        SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound(path);
                        if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                            setNextPlayerState(soundItemToPlayAfter);
                        } else {
                            activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                            playSoundAndAddToList(soundItemToPlayAfter);
                            setDefaultArrowState();
                        }
                    }
                });
            }
        } else {
            if (item.getThemeItemType() != 2) {
                enableMainButton("Collectable2Intro");
            } else {
                activity.getBtnBottomMiddle().setEnabled(false);
            }

            activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);
                    SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound(path);

                    if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                        setNextPlayerState(soundItemToPlayAfter);
                    } else {
                        activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                        playSoundAndAddToList(soundItemToPlayAfter);
                        setDefaultArrowState();
                    }
                }
            });
        }
    }

    /**
     * Initializes the state of the third collectable intro step
     */
    public void setCollectable3IntroState() {

        // Collectable 3's intro follows the same three-branch pattern and handover rule as
        // collectable 2's.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("Collectable3Intro", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("Collectable3Intro", "ContentBackground"), item);

        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Collectable3Intro",
                "MainButtonInactive");
        activity.getBtnBottomMiddle().setImageDrawable(imgTemp);
        activity.getBtnBottomMiddle().setOnClickListener(null);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("Collectable3Intro", "Sound");

        // Here the path comes from the region and item names rather than from soundItem. The item
        // still drives playback, while this path keys the stop, release, completion listener and
        // replay calls.
        final String path = ThemeManager.getInstance().getResourceLocalPathForRegionAndItemName("Collectable3Intro",
                "Sound");

        final ThemeItem soundItemToPlayAfter = ThemeManager.getInstance().getThemeItem("CollectableSearch",
                "Sound");

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);

            if (soundItem.getLoop() != 0) {
                activity.getBtnBottomMiddle().setOnClickListener(null);

                OnCompletionListener soundListener = new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(android.media.MediaPlayer mp) {

                        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames(
                                "Collectable3Intro", "ButtonRefreshActive",
                                "ButtonRefreshPushed");
                        activity.getBtnUpperLeft().setImageDrawable(sldTemp);
                        activity.getBtnUpperLeft().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SoundProviderManager.getInstance(activity).playCachedSoundFromStart(path, false);
                            }
                        });
                        activity.getBtnUpperLeft().setVisibility(View.VISIBLE);

                        enableMainButton("Collectable3Intro");

                        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

                                SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound(path);
                                if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                                    setNextPlayerState(soundItemToPlayAfter);
                                } else {
                                    activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                                    playSoundAndAddToList(soundItemToPlayAfter);
                                    setDefaultArrowState();
                                }

                            }
                        });
                        SoundProviderManager.getInstance(activity).adjustBackgroundMusicVolume();
                    }
                };

                SoundProviderManager.getInstance(activity).setCachedSoundOnCompletitionListener(path, soundListener);

            } else {
                enableMainButton("Collectable3Intro");
                activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

                        SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound(path);
                        if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                            setNextPlayerState(soundItemToPlayAfter);
                        } else {
                            activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                            playSoundAndAddToList(soundItemToPlayAfter);
                            setDefaultArrowState();
                        }
                    }
                });
            }

        } else {
            if (item.getThemeItemType() != 2) {
                enableMainButton("Collectable3Intro");
            } else {
                activity.getBtnBottomMiddle().setEnabled(false);
            }

            activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);
                    SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound(path);

                    if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                        setNextPlayerState(soundItemToPlayAfter);
                    } else {
                        activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                        playSoundAndAddToList(soundItemToPlayAfter);
                        setDefaultArrowState();
                    }
                }
            });
        }
    }

    /**
     * Initializes the state of the fourth collectable intro step
     */
    public void setCollectable4IntroState() {
        // Collectable 4's intro, the same three-branch pattern and handover rule as collectables 2
        // and 3.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("Collectable4Intro", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("Collectable4Intro", "ContentBackground"), item);

        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Collectable4Intro",
                "MainButtonInactive");
        activity.getBtnBottomMiddle().setImageDrawable(imgTemp);
        activity.getBtnBottomMiddle().setOnClickListener(null);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("Collectable4Intro", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        final ThemeItem soundItemToPlayAfter = ThemeManager.getInstance().getThemeItem("CollectableSearch",
                "Sound");

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);

            if (soundItem.getLoop() != 0) {
                activity.getBtnBottomMiddle().setOnClickListener(null);

                OnCompletionListener soundListener = new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(android.media.MediaPlayer mp) {

                        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames(
                                "Collectable4Intro", "ButtonRefreshActive",
                                "ButtonRefreshPushed");
                        activity.getBtnUpperLeft().setImageDrawable(sldTemp);
                        activity.getBtnUpperLeft().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SoundProviderManager.getInstance(activity).playCachedSoundFromStart(path, false);
                            }
                        });
                        activity.getBtnUpperLeft().setVisibility(View.VISIBLE);

                        enableMainButton("Collectable4Intro");

                        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);
                                SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound(path);
                                if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                                    setNextPlayerState(soundItemToPlayAfter);
                                } else {
                                    activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                                    playSoundAndAddToList(soundItemToPlayAfter);
                                    setDefaultArrowState();
                                }

                            }
                        });
                        SoundProviderManager.getInstance(activity).adjustBackgroundMusicVolume();
                    }
                };

                SoundProviderManager.getInstance(activity).setCachedSoundOnCompletitionListener(path, soundListener);

            } else {
                enableMainButton("Collectable4Intro");
                activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);
                        SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound(path);
                        if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                            setNextPlayerState(soundItemToPlayAfter);
                        } else {
                            activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                            playSoundAndAddToList(soundItemToPlayAfter);
                            setDefaultArrowState();
                        }
                    }
                });
            }

        } else {
            if (item.getThemeItemType() != 2) {
                enableMainButton("Collectable4Intro");
            } else {
                activity.getBtnBottomMiddle().setEnabled(false);
            }

            activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);
                    SoundProviderManager.getInstance(activity).stopAndReleaseCachedSound(path);

                    if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                        setNextPlayerState(soundItemToPlayAfter);
                    } else {
                        activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                        playSoundAndAddToList(soundItemToPlayAfter);
                        setDefaultArrowState();
                    }
                }
            });
        }
    }

	/* Basic search */

    /**
     * Sets the arrow in its default state, when far away from target
     */
    public void setDefaultArrowState() {

        // Returns to the plain search screen: arrow visible, FirstSearch content, and an inactive
        // main button with no action.
        activity.getIvArrow().setVisibility(View.VISIBLE);

        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("FirstSearch",
                "MainButtonInactive");
        activity.getBtnBottomMiddle().setImageDrawable(imgTemp);
        // The search screen's main button has no action; the distance states reached from here
        // install one.
        activity.getBtnBottomMiddle().setOnClickListener(null);

        // Made visible before setCenterContent, which shows it again for image and animation items
        // and hides it for a video item.
        activity.getIvContentCentered().setVisibility(View.VISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("FirstSearch", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("FirstSearch", "ContentBackground"), item);

        // Clearing the flag before the compass listener and the distance check means the first
        // distance result after the return is already acted on.
        ignoringProximities = false;

        // Start the process to update the arrows direction and active state

        activity.setCompassPositionListener(activity);
        // Control passes back to the activity's compass and distance checks, which pick the next
        // state.
        activity.checkDistance();

    }

    /**
     * Sets the arrow state for 45 to 30 meters
     */
    public void setArrow45State() {
        // The javadoc ties this to 45–30 m; the caller chooses the distance. The upper left button
        // opens the help page. The arrow is hidden while the OuterLocation content and sound play,
        // and the main button stops the sound and returns to the search screen.
        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames("OuterLocation",
                "ButtonHelpActive",
                "ButtonHelpPushed");
        activity.getBtnUpperLeft().setImageDrawable(sldTemp);
        activity.getBtnUpperLeft().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setHelpPageState();
            }
        });
        activity.getBtnUpperLeft().setVisibility(View.VISIBLE);

        // Hidden here and shown again by setDefaultArrowState when the player continues.
        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("OuterLocation", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("OuterLocation", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("OuterLocation", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        // The button activates immediately; these distance notices do not wait for their sound to
        // end.
        enableMainButton("OuterLocation");

        // Continuing only stops the sound by path and returns to searching; the sound is not
        // released until releaseAllResources.
        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setDefaultArrowState();
            }
        });
    }

    /**
     * Sets the arrow state for 30 to 15 meters
     */
    public void setArrow30State() {
        // Same as setArrow45State with the MiddleLocation region; the main button again returns to
        // searching.
        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames("MiddleLocation",
                "ButtonHelpActive",
                "ButtonHelpPushed");
        activity.getBtnUpperLeft().setImageDrawable(sldTemp);
        activity.getBtnUpperLeft().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setHelpPageState();
            }
        });
        activity.getBtnUpperLeft().setVisibility(View.VISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("MiddleLocation", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("MiddleLocation", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("MiddleLocation", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("MiddleLocation");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setDefaultArrowState();
            }
        });
    }

    /**
     * Arrow state for when less than 15 meters left to the location
     */
    public void setArrow15State() {

        // Close to the battery location there is no help button. The main button stops the
        // InnerLocation sound and starts the battery AR hunt without an assignment.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("InnerLocation", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("InnerLocation", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("InnerLocation", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("InnerLocation");

        // huntBatteryInAR(false) sends the page ARLocation under request code 0 and leaves
        // ignoringProximities unchanged.
        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                huntBatteryInAR(false);
            }
        });
    }

    /**
     * Arrow state for when less than 15 meters left to target with assignment
     */
    public void setArrowWithAssignment15State() {

        // Same as setArrow15State, but the main button opens the assignment intro. After the
        // assignment, assignmentCompleted leads to huntBatteryInAR(true).
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("InnerLocationAssignment", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("InnerLocationAssignment", "ContentBackground"),
                item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("InnerLocationAssignment", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("InnerLocationAssignment");

        // The intro's OK then runs startAssignment, which picks the assignment screen by type.
        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setAssignmentIntroState();
            }
        });
    }

    /**
     * Arrow state in case the battery is gone
     */
    public void setBatteryEmptyState() {
        // Plays the LostLocation sound, resets to the search screen, then asks the activity to
        // spin the arrow. The arrow only becomes visible in setDefaultArrowState, so the spin has
        // to come after it.
        playSoundAndAddToList("LostLocation", "Sound");
        setDefaultArrowState();
        activity.spinArrow();
    }

    /**
     * Shows the help button while the collectable is 45 to 15 meters away
     */
    public void setCollectable45And30State() {
        // Only swaps in the help button that opens the help page. Unlike the arrow distance
        // states, it leaves the content, arrow and main button as they are.
        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames("OuterLocation",
                "ButtonHelpActive",
                "ButtonHelpPushed");
        activity.getBtnUpperLeft().setImageDrawable(sldTemp);
        activity.getBtnUpperLeft().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setHelpPageState();
            }
        });
        activity.getBtnUpperLeft().setVisibility(View.VISIBLE);
    }

    /**
     * Collectable state for when less than 15 meters left to target
     */
    public void setCollectable15State() {

        // Close to a collectable: the InnerCollectable content plays and the main button starts
        // the collectable AR hunt without an assignment.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("InnerCollectable", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("InnerCollectable", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("InnerCollectable", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("InnerCollectable");

        // huntCollectableInAR picks the collectable and request code from the number already
        // found.
        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                huntCollectableInAR(false);
            }
        });
    }

    /**
     * Collectable state with assignment for when less than 15 meters left to target
     */
    public void setCollectableWithAssignment15State() {

        // Same as setCollectable15State, but the main button leads to the assignment intro and,
        // after it, to huntCollectableInAR(true).
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("InnerCollectableAssignment", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("InnerCollectableAssignment", "ContentBackground"),
                item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("InnerCollectableAssignment", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("InnerCollectableAssignment");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setAssignmentIntroState();
            }
        });
    }

    /**
     * Initializes the first collectable found state
     */
    public void setCollectable1FoundState() {
        // Shown after the first collectable is caught. It uses the same three-branch pattern as
        // the intros, but without the refresh button or handover; continuing fills container 1 and
        // moves to collectable 2's step one.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("Collectable1Found", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("Collectable1Found", "ContentBackground"), item);

        // disableMainButton only swaps the image; removing the listener below is what stops
        // presses.
        disableMainButton("Collectable1Found");

        activity.getBtnBottomMiddle().setOnClickListener(null);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("Collectable1Found", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {

            loadedSounds.add(path);

            // Nonzero loop value: the button waits for the sound to end before it activates.
            if (soundItem.getLoop() != 0) {

                OnCompletionListener soundListener = new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(android.media.MediaPlayer mp) {

                        // The active button animation and its continue action are installed only
                        // when the sound completes.
                        enableMainButton("Collectable1Found");

                        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The footer animation must start before the next step, since the
                                // step-one state does not touch the footer.
                                setCollectable1Caught();
                                setCollectable2Step1State();
                            }
                        });

                        SoundProviderManager.getInstance(activity).adjustBackgroundMusicVolume();
                    }
                };

                SoundProviderManager.getInstance(activity).setCachedSoundOnCompletitionListener(path, soundListener);
            } else {
                enableMainButton("Collectable1Found");

                activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setCollectable1Caught();
                        setCollectable2Step1State();
                    }
                });
            }
        } else {
            enableMainButton("Collectable1Found");

            activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    SoundProviderManager.getInstance(activity).stopCachedSound(path);
                    setCollectable1Caught();
                    setCollectable2Step1State();
                }
            });
        }
    }

    /**
     * Initializes the second collectable found state
     */
    public void setCollectable2FoundState() {

        // The second collectable's found screen; continuing fills container 2 and moves to
        // collectable 3's step one.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("Collectable2Found", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("Collectable2Found", "ContentBackground"), item);

        disableMainButton("Collectable2Found");

        activity.getBtnBottomMiddle().setOnClickListener(null);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("Collectable2Found", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {

            loadedSounds.add(path);

            if (soundItem.getLoop() != 0) {
                OnCompletionListener soundListener = new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(android.media.MediaPlayer mp) {

                        enableMainButton("Collectable2Found");

                        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                setCollectable2Caught();
                                setCollectable3Step1State();
                            }
                        });
                        SoundProviderManager.getInstance(activity).adjustBackgroundMusicVolume();
                    }
                };

                SoundProviderManager.getInstance(activity).setCachedSoundOnCompletitionListener(path, soundListener);
            } else {
                enableMainButton("Collectable2Found");

                activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // In the loop value 0 branch, the sound is stopped by path before moving
                        // on.
                        SoundProviderManager.getInstance(activity).stopCachedSound(path);

                        setCollectable2Caught();
                        setCollectable3Step1State();
                    }
                });
            }
        } else {
            enableMainButton("Collectable2Found");

            activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    setCollectable2Caught();
                    setCollectable3Step1State();
                }
            });
        }
    }

    /**
     * Initializes the third collectable found state
     */
    public void setCollectable3FoundState() {

        // The third collectable's found screen; continuing fills container 3 and moves to
        // collectable 4's step one.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("Collectable3Found", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("Collectable3Found", "ContentBackground"), item);

        disableMainButton("Collectable3Found");

        activity.getBtnBottomMiddle().setOnClickListener(null);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("Collectable3Found", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {

            loadedSounds.add(path);

            if (soundItem.getLoop() != 0) {

                OnCompletionListener soundListener = new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(android.media.MediaPlayer mp) {

                        enableMainButton("Collectable3Found");

                        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                setCollectable3Caught();
                                setCollectable4Step1State();
                            }
                        });

                        SoundProviderManager.getInstance(activity).adjustBackgroundMusicVolume();
                    }
                };

                SoundProviderManager.getInstance(activity).setCachedSoundOnCompletitionListener(path, soundListener);
            } else {
                enableMainButton("Collectable3Found");

                activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SoundProviderManager.getInstance(activity).stopCachedSound(path);

                        setCollectable3Caught();
                        setCollectable4Step1State();
                    }
                });
            }
        } else {
            enableMainButton("Collectable3Found");

            activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    setCollectable3Caught();
                    setCollectable4Step1State();
                }
            });
        }
    }

    /**
     * Initializes the fourth collectable found state
     */
    public void setCollectable4FoundState() {
        // The fourth collectable's found screen. Continuing fills container 4 and moves to the
        // finish intro instead of another step one.
        Log.d("HANDOVER_DEBUG", "setCollectable4FoundState: ");
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("Collectable4Found", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("Collectable4Found", "ContentBackground"), item);

        disableMainButton("Collectable4Found");

        activity.getBtnBottomMiddle().setOnClickListener(null);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("Collectable4Found", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {

            loadedSounds.add(path);

            if (soundItem.getLoop() != 0) {

                OnCompletionListener soundListener = new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(android.media.MediaPlayer mp) {

                        Log.d("HANDOVER_DEBUG", "setCollectable4FoundState sound finished playing.. - will enable btn ");

                        enableMainButton("Collectable4Found");

                        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Log.d("HANDOVER_DEBUG", "setCollectable4FoundState btn clicked - setting finishintro state ");
                                // The footer is completed first, then setFinishIntroState takes
                                // over the centre and main button.
                                setCollectable4Caught();
                                setFinishIntroState();
                            }
                        });

                        SoundProviderManager.getInstance(activity).adjustBackgroundMusicVolume();
                    }
                };

                SoundProviderManager.getInstance(activity).setCachedSoundOnCompletitionListener(path, soundListener);
            } else {
                enableMainButton("Collectable4Found");

                activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SoundProviderManager.getInstance(activity).stopCachedSound(path);

                        setCollectable4Caught();
                        setFinishIntroState();
                    }
                });
            }
        } else {
            Log.d("HANDOVER_DEBUG", "setCollectable4FoundState: not loaded and played sound ");

            enableMainButton("Collectable4Found");

            activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d("HANDOVER_DEBUG", "setCollectable4FoundState btn clicked - setting finishintro state ");

                    setCollectable4Caught();
                    setFinishIntroState();
                }
            });
        }
    }

	/* Finish */

    /**
     * Sets the state where the user already found all collectables, but before starting search for the finish point
     */
    public void setFinishIntroState() {
        // Shown after all four collectables are caught. It uses the three-branch pattern of the
        // intros, including the refresh button and the multi-player handover, and continuing
        // returns to the search screen.
        Log.d("HANDOVER_DEBUG", "setFinishIntroState:");

        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("AllCollectablesFound", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("AllCollectablesFound", "ContentBackground"), item);

        // Inactive image first; one of the branches below activates the button.
        disableMainButton("AllCollectablesFound");

        activity.getBtnBottomMiddle().setOnClickListener(null);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("AllCollectablesFound", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        // The sound played when the search resumes is the same CollectableSearch sound the
        // collectable intros use.
        final ThemeItem soundItemToPlayAfter = ThemeManager.getInstance().getThemeItem("CollectableSearch",
                "Sound");

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {

            loadedSounds.add(path);

            // Nonzero loop value: refresh button and continue action appear only after the sound
            // ends.
            if (soundItem.getLoop() != 0) {

                OnCompletionListener soundListener = new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(android.media.MediaPlayer mp) {

                        Log.d("HANDOVER_DEBUG", "setFinishIntroState: sound finished playing ");

                        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames(
                                "AllCollectablesFound", "ButtonRefreshActive",
                                "ButtonRefreshPushed");
                        activity.getBtnUpperLeft().setImageDrawable(sldTemp);
                        activity.getBtnUpperLeft().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SoundProviderManager.getInstance(activity).playCachedSoundFromStart(path, false);
                            }
                        });
                        activity.getBtnUpperLeft().setVisibility(View.VISIBLE);

                        enableMainButton("AllCollectablesFound");

                        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

                                // With more than one player, the handover screen comes first;
                                // otherwise auto help, the search sound and the search screen
                                // follow directly.
                                if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                                    Log.d("HANDOVER_DEBUG", "setFinishIntroState: btn clicked: NumberOfPlayers>1 - setNextPlayerState  ");
                                    setNextPlayerState(soundItemToPlayAfter);
                                } else {
                                    Log.d("HANDOVER_DEBUG", "setFinishIntroState: btn clicked: NumberOfPlayers==1  ");
                                    activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                                    playSoundAndAddToList(soundItemToPlayAfter);
                                    setDefaultArrowState();
                                }
                            }
                        });
                        SoundProviderManager.getInstance(activity).adjustBackgroundMusicVolume();
                    }
                };

                SoundProviderManager.getInstance(activity).setCachedSoundOnCompletitionListener(path, soundListener);

            } else {

                enableMainButton("AllCollectablesFound");

                activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SoundProviderManager.getInstance(activity).stopCachedSound(path);
                        if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                            setNextPlayerState(soundItemToPlayAfter);
                        } else {
                            activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                            playSoundAndAddToList(soundItemToPlayAfter);
                            setDefaultArrowState();
                        }
                    }
                });
            }

        } else {
            Log.d("HANDOVER_DEBUG", "setFinishIntroState: sound not started successfully ");
            // If the sound failed and the content is a video, the button stays disabled until
            // setCenterContent's completion listener enables it.
            if (item.getThemeItemType() != 2) {
                enableMainButton("AllCollectablesFound");
            } else {
                activity.getBtnBottomMiddle().setEnabled(false);
            }

            activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                        Log.d("HANDOVER_DEBUG", "setFinishIntroState: btn clicked:  NumberOfPlayers>1 - setNextPlayerState  ");
                        setNextPlayerState(soundItemToPlayAfter);
                    } else {
                        Log.d("HANDOVER_DEBUG", "setFinishIntroState: btn clicked: NumberOfPlayers==1  ");
                        activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                        playSoundAndAddToList(soundItemToPlayAfter);
                        setDefaultArrowState();
                    }
                }
            });
        }
    }

    /**
     * Finish arrow state for 45 to 30 meters left to target
     */
    public void setFinish45State() {

        // Finish counterpart of setArrow45State, using the OuterFinish region: help button, hidden
        // arrow, content and sound, and a main button that returns to searching.
        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames("OuterFinish",
                "ButtonHelpActive",
                "ButtonHelpPushed");
        activity.getBtnUpperLeft().setImageDrawable(sldTemp);
        activity.getBtnUpperLeft().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setHelpPageState();
            }
        });
        activity.getBtnUpperLeft().setVisibility(View.VISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("OuterFinish", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("OuterFinish", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("OuterFinish", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("OuterFinish");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setDefaultArrowState();
            }
        });
    }

    /**
     * Finish arrow state for 30 to 15 meters left to target
     */
    public void setFinish30State() {
        // Finish counterpart of setArrow30State, using the MiddleFinish region.
        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames("MiddleFinish",
                "ButtonHelpActive",
                "ButtonHelpPushed");
        activity.getBtnUpperLeft().setImageDrawable(sldTemp);
        activity.getBtnUpperLeft().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setHelpPageState();
            }
        });
        activity.getBtnUpperLeft().setVisibility(View.VISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("MiddleFinish", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("MiddleFinish", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("MiddleFinish", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("MiddleFinish");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setDefaultArrowState();
            }
        });
    }

    /**
     * Finish arrow state for 15 to 0 meters left to target
     */
    public void setFinish15State() {
        // Close to the finish: no help button, and the main button starts the finish AR hunt
        // without an assignment.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("InnerFinish", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("InnerFinish", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("InnerFinish", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("InnerFinish");

        // huntFinishInAR(false) sends page ARFinish under request code 5.
        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                huntFinishInAR(false);
            }
        });
    }

    /**
     * Finish arrow state with assignment for when less than 15 meters left to target
     */
    public void setFinishWithAssignment15State() {

        // Same as setFinish15State, but the main button leads to the assignment intro and, after
        // it, to huntFinishInAR(true).
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("InnerFinishAssignment", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("InnerFinishAssignment", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("InnerFinishAssignment", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("InnerFinishAssignment");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setAssignmentIntroState();
            }
        });
    }

    /**
     * Battery found state
     */
    public void setBatteryFoundState() {

        // Shown when the battery location is reached. It uses the three-branch pattern of the
        // intros, and continuing refills the energy display before the handover or the search.
        ignoringProximities = true;

        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);
        disableMainButton("LocationFound");
        activity.getBtnBottomMiddle().setOnClickListener(null);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        // imgEnergy0 is the image updateEnergyLevel uses below 14.
        activity.getIvUpperMiddle().setImageDrawable(imgEnergy0);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("LocationFound", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("LocationFound", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("LocationFound", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        // The sound queued for the resumed search is ArrowSearch, not the collectable search
        // sound.
        final ThemeItem soundItemToPlayAfter = ThemeManager.getInstance().getThemeItem("ArrowSearch", "Sound");

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);

            if (soundItem.getLoop() != 0) {
                OnCompletionListener soundListener = new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(android.media.MediaPlayer mp) {

                        sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames(
                                "LocationFound", "ButtonRefreshActive",
                                "ButtonRefreshPushed");
                        activity.getBtnUpperLeft().setImageDrawable(sldTemp);
                        activity.getBtnUpperLeft().setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SoundProviderManager.getInstance(activity).playCachedSoundFromStart(path, false);
                            }
                        });
                        activity.getBtnUpperLeft().setVisibility(View.VISIBLE);

                        enableMainButton("LocationFound");

                        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

                                // updateEnergyLevel(100) shows imgEnergy6 again before the
                                // handover screen or the search starts.
                                updateEnergyLevel(100);

                                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                                if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                                    setNextPlayerState(soundItemToPlayAfter);
                                } else {
                                    activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                                    playSoundAndAddToList(soundItemToPlayAfter);
                                    setDefaultArrowState();
                                }

                            }
                        });

                        SoundProviderManager.getInstance(activity).adjustBackgroundMusicVolume();
                    }
                };

                SoundProviderManager.getInstance(activity).setCachedSoundOnCompletitionListener(path, soundListener);
            } else {
                enableMainButton("LocationFound");

                activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SoundProviderManager.getInstance(activity).stopCachedSound(path);
                        updateEnergyLevel(100);

                        if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                            setNextPlayerState(soundItemToPlayAfter);
                        } else {
                            activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                            playSoundAndAddToList(soundItemToPlayAfter);
                            setDefaultArrowState();
                        }
                    }
                });
            }
        } else {
            enableMainButton("LocationFound");

            activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    updateEnergyLevel(100);

                    if (CurrentGameManager.getInstance().getNumberOfPlayers() > 1) {
                        setNextPlayerState(soundItemToPlayAfter);
                    } else {
                        activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                        playSoundAndAddToList(soundItemToPlayAfter);
                        setDefaultArrowState();
                    }
                }
            });
        }
    }

    /**
     * Sets the arrow to handover state
     */
    public void setNextPlayerState(final ThemeItem soundItemToPlayAfter) {
        // Handover between players. The passed sound item is held until the next player presses
        // the main button; then auto help, that sound and the search screen follow.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        // imgEnergy6 is the image updateEnergyLevel shows at 85 or more.
        activity.getIvUpperMiddle().setImageDrawable(imgEnergy6);
        final ThemeItem item = ThemeManager.getInstance().getThemeItem("Handover", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("Handover", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("Handover", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("Handover");

        // This listener is the only path back to the search from the handover screen.
        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                activity.getGamePlayManager().setupAutoHelp(activity.currentLocation);
                playSoundAndAddToList(soundItemToPlayAfter);
                setDefaultArrowState();
            }
        });
    }

	/* Help states */

    /**
     * Sets the help state for the battery location
     */
    public void setHelpArrowState() {
        // Help for a battery location: sets ignoringProximities, shows the low energy image, and
        // plays the HelpArrow content and sound. The main button starts the battery AR hunt.
        ignoringProximities = true;

        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        // Same low energy image as the battery found screen; it stays until updateEnergyLevel or
        // another state replaces it.
        activity.getIvUpperMiddle().setImageDrawable(imgEnergy0);
        final ThemeItem item = ThemeManager.getInstance().getThemeItem("HelpArrow", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("HelpArrow", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("HelpArrow", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("HelpArrow");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                huntBatteryInAR(false);
            }
        });
    }

    /**
     * Sets the help state for the battery location with assignment
     */
    public void setHelpArrowWithAssignmentState() {
        // Help for a battery location with an assignment. It is like setHelpArrowState, but the
        // main button opens the assignment intro.
        ignoringProximities = true;
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);
        activity.getIvUpperMiddle().setImageDrawable(imgEnergy0);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("HelpArrowAssignment", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("HelpArrowAssignment", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("HelpArrowAssignment", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("HelpArrowAssignment");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setAssignmentIntroState();
            }
        });
    }

    /**
     * Sets the help state for the collectable
     */
    public void setHelpCollectableState() {

        // Help for a collectable: the main button starts the collectable AR hunt. This state
        // leaves ignoringProximities as hideHelpPage left it, which is false.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("HelpCollectable", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("HelpCollectable", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("HelpCollectable", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("HelpCollectable");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                huntCollectableInAR(false);
            }
        });
    }

    /**
     * Sets the help state for the collectable with assignment
     */
    public void setHelpCollectableWithAssignmentState() {
        // Help for a collectable with an assignment; the main button opens the assignment intro
        // and leaves ignoringProximities unchanged.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("HelpCollectableAssignment", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("HelpCollectableAssignment", "ContentBackground"),
                item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("HelpCollectableAssignment", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("HelpCollectableAssignment");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setAssignmentIntroState();
            }
        });
    }

    /**
     * Sets finish help state for innner finish
     */
    public void setHelpFinishState() {

        // Help near the finish: the main button starts the finish AR hunt without an assignment.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("HelpFinish", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("HelpFinish", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("HelpFinish", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("HelpFinish");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                huntFinishInAR(false);
            }
        });
    }

    /**
     * Sets finish with assignment help state for innner finish
     */
    public void setHelpFinishWithAssignmentState() {
        // Help near the finish with an assignment; the main button opens the assignment intro.
        activity.getBtnUpperLeft().setVisibility(View.INVISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("HelpFinishAssignment", "Content");

        setCenterContent(ThemeManager.getInstance().getThemeItem("HelpFinishAssignment", "ContentBackground"), item);

        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("HelpFinishAssignment", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }

        enableMainButton("HelpFinishAssignment");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundProviderManager.getInstance(activity).stopCachedSound(path);
                setAssignmentIntroState();
            }
        });
    }

    /**
     * Resets all footer images to empty collectable containers.
     */
    public void resetFooter() {
        // Uses the same empty container images from the Tutorial region that initializeUI uses for
        // containers not yet filled.
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Tutorial",
                "Collectable1ContainerEmpty");
        activity.getIvCollectable1().setImageDrawable(imgTemp);

        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Tutorial",
                "Collectable2ContainerEmpty");
        activity.getIvCollectable2().setImageDrawable(imgTemp);

        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Tutorial",
                "Collectable3ContainerEmpty");
        activity.getIvCollectable3().setImageDrawable(imgTemp);

        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("Tutorial",
                "Collectable4ContainerEmpty");
        activity.getIvCollectable4().setImageDrawable(imgTemp);
    }

    /**
     * Shows the full container animation for the first collectable
     */
    public void setCollectable1Caught() {
        // The full container animation is set to repeat and started right after it is attached.
        ThemeItem item = ThemeManager.getInstance().getThemeItem("CollectableIntro",
                "Collectable1ContainerFull");
        animationTemp = ThemeManager.getInstance().getAnimationForItem(item);
        // setOneShot(false) makes the animation loop until the drawable is replaced or released.
        animationTemp.setOneShot(false);
        activity.getIvCollectable1().setImageDrawable(animationTemp);
        animationTemp.start();
    }

    /**
     * Shows the full container animation for the second collectable
     */
    public void setCollectable2Caught() {
        // Second container; same looping animation set-up.
        ThemeItem item = ThemeManager.getInstance().getThemeItem("CollectableIntro",
                "Collectable2ContainerFull");
        animationTemp = ThemeManager.getInstance().getAnimationForItem(item);
        animationTemp.setOneShot(false);
        activity.getIvCollectable2().setImageDrawable(animationTemp);
        animationTemp.start();
    }

    /**
     * Shows the full container animation for the third collectable
     */
    public void setCollectable3Caught() {
        // Third container; same looping animation set-up.
        ThemeItem item = ThemeManager.getInstance().getThemeItem("CollectableIntro",
                "Collectable3ContainerFull");
        animationTemp = ThemeManager.getInstance().getAnimationForItem(item);
        animationTemp.setOneShot(false);
        activity.getIvCollectable3().setImageDrawable(animationTemp);
        animationTemp.start();
    }

    /**
     * Shows the full container animation for the fourth collectable
     */
    public void setCollectable4Caught() {

        Log.d("HANDOVER_DEBUG", "setCollectable4Caught: animation loading and starting..");
        // Fourth container. Like the others, it overwrites animationTemp, so only the newest
        // animation is reachable for release.
        ThemeItem item = ThemeManager.getInstance().getThemeItem("CollectableIntro",
                "Collectable4ContainerFull");
        animationTemp = ThemeManager.getInstance().getAnimationForItem(item);
        animationTemp.setOneShot(false);
        activity.getIvCollectable4().setImageDrawable(animationTemp);
        animationTemp.start();
    }

	/* Help page */

    /**
     * Initializes the Help view page and its components
     */
    public void setHelpPageState() {
        // Opens the help page over the current state. The flag is set so the running state is kept
        // while help is shown.
        ignoringProximities = true;

        // Visibility must be read before the next lines hide the arrow; otherwise hideHelpPage
        // would never show it again.
        arrowVisible = (activity.getIvArrow().getVisibility() == View.VISIBLE);

        activity.getIvArrow().clearAnimation();
        activity.getIvArrow().setVisibility(View.INVISIBLE);

        // Swaps the main header and footer for the help header and footer. hideHelpPage reverses
        // exactly these four.
        activity.getRlMainHeader().setVisibility(View.INVISIBLE);
        activity.getFlMainFooter().setVisibility(View.INVISIBLE);
        activity.getFlHelpHeader().setVisibility(View.VISIBLE);
        activity.getFlHelpFooter().setVisibility(View.VISIBLE);
        activity.getIvContentCentered().setVisibility(View.INVISIBLE);

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("HelpIntro", "Content");

        // Video help content (item type 2) plays through setCenterContent in the main content area
        // with no background. The help panels stay hidden, and no help sound is started.
        if (item.getThemeItemType() == 2) {
            setCenterContent(null, item);
            activity.getIvHelpContentBackground().setVisibility(View.INVISIBLE);
            activity.getIvHelpContentCentered().setVisibility(View.INVISIBLE);

        } else {

            // Image or animation help: the help panels show, a lazy animation runs in the help
            // view, and the HelpIntro sound plays.
            activity.getIvHelpContentBackground().setVisibility(View.VISIBLE);
            activity.getIvHelpContentCentered().setVisibility(View.VISIBLE);

            AnimationManager.getInstance().startHelpLazyAnimation(activity.getIvHelpContentCentered(), item, true);

            // Sound
            final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("HelpIntro", "Sound");

            final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

            if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
                loadedSounds.add(path);
            }
        }
        // Music goes quiet in both cases; hideHelpPage turns it up again.
        SoundProviderManager.getInstance(activity).setBackgroundMusicQuiet(true);
    }

    /**
     * Hides the help page from the screen and returns the previous state
     */
    public void hideHelpPage() {
        // Leaves the help page. It clears ignoringProximities whatever state was showing before.
        ignoringProximities = false;

        // The arrow reappears only if setHelpPageState found it visible.
        if (arrowVisible) {
            activity.getIvArrow().setVisibility(View.VISIBLE);
        }

        activity.getFlHelpHeader().setVisibility(View.INVISIBLE);
        activity.getFlHelpFooter().setVisibility(View.INVISIBLE);
        activity.getRlMainHeader().setVisibility(View.VISIBLE);
        activity.getFlMainFooter().setVisibility(View.VISIBLE);

        activity.getIvHelpContentBackground().setVisibility(View.INVISIBLE);
        activity.getIvHelpContentCentered().setVisibility(View.INVISIBLE);
        activity.getVvContentVideo().setVisibility(View.INVISIBLE);
        activity.getIvVideoFrame().setVisibility(View.INVISIBLE);

        // Centred content is made visible again even if it was hidden before the help page opened.
        activity.getIvContentCentered().setVisibility(View.VISIBLE);

        // The help sound is stopped by region and item name but not released; it stays in
        // loadedSounds for the final release.
        SoundProviderManager.getInstance(activity).stopCachedSound("HelpIntro", "Sound");
        SoundProviderManager.getInstance(activity).setBackgroundMusicQuiet(false);
    }

	/* Assignments */

    /**
     * Starts the first assignment note - with an OK button
     */
    public void setAssignmentIntroState() {
        // Shows the assignment overlay on the centred view, over whatever background the previous
        // state left. The main button opens the assignment itself.
        ignoringProximities = true;

        final ThemeItem item = ThemeManager.getInstance().getThemeItem("AssignmentOverlay", "Content");

        // The overlay runs as a repeating lazy animation in the centred view rather than through
        // setCenterContent, so the content background is not changed.
        AnimationManager.getInstance().startMainLazyAnimation(activity.getIvContentCentered(), item, true);

        // The button works immediately; the overlay sound starts afterwards and nothing waits for
        // it.
        enableMainButton("AssignmentOverlay");

        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startAssignment();
            }
        });

        // Path recorded only when playback started.
        final ThemeItem soundItem = ThemeManager.getInstance().getThemeItem("AssignmentOverlay", "Sound");

        final String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }
    }

    /**
     * Sets up the standard assignment state
     */
    public void setStandardAssignmentState() {
        // The main content, footer and header are hidden so the standard panel and the slider have
        // the screen to themselves.
        activity.getIvContentBackground().setVisibility(View.INVISIBLE);
        activity.getIvContentCentered().setVisibility(View.INVISIBLE);
        activity.getFlMainFooter().setVisibility(View.INVISIBLE);
        activity.getRlMainHeader().setVisibility(View.INVISIBLE);
        activity.getRlSlider().setVisibility(View.VISIBLE);
        // The slider is active from the start; pushing it to the end completes the assignment.
        enableSlider();

        activity.getLlSAContent().setVisibility(View.VISIBLE);

        // A stock assignment needs an id that is non-null, not "0" and not empty. Its title and
        // description come from TranslationManager, and the helpers below turn a missing
        // translation into an empty string. Otherwise the assignment's own title and description
        // are shown.
        if (activity.getGamePlayManager().getNextAssignment().getStockAssignmentId() != null &&
                !activity.getGamePlayManager().getNextAssignment().getStockAssignmentId().equals("0")
                && !activity.getGamePlayManager().getNextAssignment().getStockAssignmentId().equals("")) {
            activity.getTvSATitle().setText(getStockAssignmentTitle(activity.getGamePlayManager().getNextAssignment().getStockAssignmentId()));
            activity.getTvSADescription()
                    .setText(getStockAssignmentDescription(activity.getGamePlayManager().getNextAssignment().getStockAssignmentId()));
        } else {
            activity.getTvSATitle().setText(activity.getGamePlayManager().getNextAssignment().getTitle());
            activity.getTvSADescription().setText(activity.getGamePlayManager().getNextAssignment().getDescription());
        }

        // The main button listener also completes the assignment, alongside the slider.
        activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                assignmentCompleted();
            }
        });

    }

    /**
     * Hides the standard assignment and returns to the previous state
     */
    public void hideStandardAssignmentState() {
        // GONE takes the panel out of the layout entirely, instead of leaving empty space.
        activity.getLlSAContent().setVisibility(View.GONE);
    }

    /**
     * Sets up the question assignment state with up to four answers
     */
    public void setQuestionAssignmentState() {
        // The main button loses its action, and the slider starts inactive until a correct answer
        // is chosen.
        activity.getBtnBottomMiddle().setOnClickListener(null);
        activity.getIvContentBackground().setVisibility(View.INVISIBLE);
        activity.getIvContentCentered().setVisibility(View.INVISIBLE);
        activity.getFlMainFooter().setVisibility(View.INVISIBLE);
        activity.getRlMainHeader().setVisibility(View.INVISIBLE);
        activity.getRlSlider().setVisibility(View.VISIBLE);

        disableSlider();


        activity.getLlQAContent().setVisibility(View.VISIBLE);

        // Captured as final for the answer listeners, which later read isCorrect from this same
        // answers list.
        final TreasureAssignment ta = activity.getGamePlayManager().getNextAssignment();

        // For a stock assignment, the title view shows the translated stock description. Otherwise
        // it shows the assignment's own title.
        if (ta.getStockAssignmentId() != null && !ta.getStockAssignmentId().equals("0") && !ta.getStockAssignmentId().equals("")) {
            activity.getTvQATitle().setText(getStockAssignmentDescription(ta.getStockAssignmentId()));
        } else {
            activity.getTvQATitle().setText(ta.getTitle());
        }

		/* First answer */

        if (ta.getAnswers() != null && ta.getAnswers().size() > 0 && ta.getAnswers().get(0).getAnswerText() != null
                && !ta.getAnswers().get(0).getAnswerText().equalsIgnoreCase("")) {
            // An answer row shows only if the list holds that index with non-empty text; otherwise
            // the row, its image and its text are GONE. For example, a list of two answers shows
            // rows A and B and hides C and D.
            imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                    "ButtonQuestionAActive");

            activity.getRlQAAnswer1().setVisibility(View.VISIBLE);
            activity.getIvQAAnswer1().setVisibility(View.VISIBLE);
            activity.getTvQAAnswer1().setVisibility(View.VISIBLE);

            activity.getIvQAAnswer1().setImageDrawable(imgTemp);


            // Stock text replaces only what is displayed; correctness still comes from the
            // assignment's own answer at the same index. A missing translation leaves the visible
            // row with empty text.
            if (ta.getStockAssignmentId() != null && !ta.getStockAssignmentId().equals("0") && !ta.getStockAssignmentId().equals("")) {
                String text = getStockAssignmentAnswer(ta.getStockAssignmentId(), 0);
                activity.getTvQAAnswer1().setText(text);
            } else {
                activity.getTvQAAnswer1().setText(ta.getAnswers().get(0).getAnswerText());
            }

            // Yellow marks an untouched answer, green a correct one and red a wrong one. Rows stay
            // tappable, so tapping a correct answer again replays the correct sound and resets the
            // slider handle.
            activity.getTvQAAnswer1().setTextColor(Color.YELLOW);

            activity.getRlQAAnswer1().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A correct answer turns green and enables the slider. A wrong one plays
                    // WrongSound and turns red without locking the other answers.
                    if (ta.getAnswers().get(0).isCorrect()) {
                        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                                "ButtonQuestionACorrect");
                        activity.getIvQAAnswer1().setImageDrawable(imgTemp);
                        activity.getTvQAAnswer1().setTextColor(Color.GREEN);
                        enableSliderForCorrectAnswer();
                    } else {
                        playSoundAndAddToList(ThemeManager.getInstance().getThemeItem("QuestionAssignment",
                                "WrongSound"));

                        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                                "ButtonQuestionAIncorrect");
                        activity.getIvQAAnswer1().setImageDrawable(imgTemp);
                        activity.getTvQAAnswer1().setTextColor(Color.RED);
                    }
                }
            });

        } else {

            // Hiding all three views keeps an unused row from taking space.
            activity.getRlQAAnswer1().setVisibility(View.GONE);
            activity.getIvQAAnswer1().setVisibility(View.GONE);
            activity.getTvQAAnswer1().setVisibility(View.GONE);
        }

		/* Second answer */

        if (ta.getAnswers() != null && ta.getAnswers().size() > 1 && ta.getAnswers().get(1).getAnswerText() != null
                && !ta.getAnswers().get(1).getAnswerText().equalsIgnoreCase("")) {

            // Second answer row, built the same way as the first with index 1 and the B images.
            imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                    "ButtonQuestionBActive");

            activity.getRlQAAnswer2().setVisibility(View.VISIBLE);
            activity.getIvQAAnswer2().setVisibility(View.VISIBLE);
            activity.getTvQAAnswer2().setVisibility(View.VISIBLE);
            activity.getIvQAAnswer2().setImageDrawable(imgTemp);

            if (ta.getStockAssignmentId() != null && !ta.getStockAssignmentId().equals("0") && !ta.getStockAssignmentId().equals("")) {
                String text = getStockAssignmentAnswer(ta.getStockAssignmentId(), 1);
                activity.getTvQAAnswer2().setText(text);
            } else {
                activity.getTvQAAnswer2().setText(ta.getAnswers().get(1).getAnswerText());
            }
            activity.getTvQAAnswer2().setTextColor(Color.YELLOW);

            activity.getRlQAAnswer2().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (ta.getAnswers().get(1).isCorrect()) {
                        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                                "ButtonQuestionBCorrect");
                        activity.getIvQAAnswer2().setImageDrawable(imgTemp);
                        activity.getTvQAAnswer2().setTextColor(Color.GREEN);
                        enableSliderForCorrectAnswer();
                    } else {
                        playSoundAndAddToList(ThemeManager.getInstance().getThemeItem("QuestionAssignment",
                                "WrongSound"));
                        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                                "ButtonQuestionBIncorrect");
                        activity.getIvQAAnswer2().setImageDrawable(imgTemp);
                        activity.getTvQAAnswer2().setTextColor(Color.RED);
                    }
                }
            });
        } else {
            activity.getRlQAAnswer2().setVisibility(View.GONE);
            activity.getIvQAAnswer2().setVisibility(View.GONE);
            activity.getTvQAAnswer2().setVisibility(View.GONE);
        }

		/* Third answer */

        if (ta.getAnswers() != null && ta.getAnswers().size() > 2 && ta.getAnswers().get(2).getAnswerText() != null
                && !ta.getAnswers().get(2).getAnswerText().equalsIgnoreCase("")) {

            // Third answer row, index 2, C images.
            imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                    "ButtonQuestionCActive");
            activity.getRlQAAnswer3().setVisibility(View.VISIBLE);
            activity.getIvQAAnswer3().setVisibility(View.VISIBLE);
            activity.getTvQAAnswer3().setVisibility(View.VISIBLE);
            activity.getIvQAAnswer3().setImageDrawable(imgTemp);

            if (ta.getStockAssignmentId() != null && !ta.getStockAssignmentId().equals("0") && !ta.getStockAssignmentId().equals("")) {
                String text = getStockAssignmentAnswer(ta.getStockAssignmentId(), 2);
                activity.getTvQAAnswer3().setText(text);
            } else {
                activity.getTvQAAnswer3().setText(ta.getAnswers().get(2).getAnswerText());
            }
            activity.getTvQAAnswer3().setTextColor(Color.YELLOW);

            activity.getRlQAAnswer3().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (ta.getAnswers().get(2).isCorrect()) {
                        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                                "ButtonQuestionCCorrect");
                        activity.getIvQAAnswer3().setImageDrawable(imgTemp);
                        activity.getTvQAAnswer3().setTextColor(Color.GREEN);
                        enableSliderForCorrectAnswer();
                    } else {
                        playSoundAndAddToList(ThemeManager.getInstance().getThemeItem("QuestionAssignment",
                                "WrongSound"));

                        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                                "ButtonQuestionCIncorrect");
                        activity.getIvQAAnswer3().setImageDrawable(imgTemp);
                        activity.getTvQAAnswer3().setTextColor(Color.RED);
                    }
                }
            });
        } else {
            activity.getRlQAAnswer3().setVisibility(View.GONE);
            activity.getIvQAAnswer3().setVisibility(View.GONE);
            activity.getTvQAAnswer3().setVisibility(View.GONE);
        }

		/* Fourth answer */

        if (ta.getAnswers() != null && ta.getAnswers().size() > 3 && ta.getAnswers().get(3).getAnswerText() != null
                && !ta.getAnswers().get(3).getAnswerText().equalsIgnoreCase("")) {

            // Fourth answer row, index 3, D images.
            imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                    "ButtonQuestionDActive");
            activity.getRlQAAnswer4().setVisibility(View.VISIBLE);
            activity.getIvQAAnswer4().setVisibility(View.VISIBLE);
            activity.getTvQAAnswer4().setVisibility(View.VISIBLE);
            activity.getIvQAAnswer4().setImageDrawable(imgTemp);

            if (ta.getStockAssignmentId() != null && !ta.getStockAssignmentId().equals("0") && !ta.getStockAssignmentId().equals("")) {
                String text = getStockAssignmentAnswer(ta.getStockAssignmentId(), 3);
                activity.getTvQAAnswer4().setText(text);
            } else {
                activity.getTvQAAnswer4().setText(ta.getAnswers().get(3).getAnswerText());
            }
            activity.getTvQAAnswer4().setTextColor(Color.YELLOW);

            activity.getRlQAAnswer4().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (ta.getAnswers().get(3).isCorrect()) {
                        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                                "ButtonQuestionDCorrect");
                        activity.getIvQAAnswer4().setImageDrawable(imgTemp);
                        activity.getTvQAAnswer4().setTextColor(Color.GREEN);
                        enableSliderForCorrectAnswer();
                    } else {
                        playSoundAndAddToList(ThemeManager.getInstance().getThemeItem("QuestionAssignment",
                                "WrongSound"));
                        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("QuestionAssignment",
                                "ButtonQuestionDIncorrect");
                        activity.getIvQAAnswer4().setImageDrawable(imgTemp);
                        activity.getTvQAAnswer4().setTextColor(Color.RED);
                    }
                }
            });
        } else {
            activity.getRlQAAnswer4().setVisibility(View.GONE);
            activity.getIvQAAnswer4().setVisibility(View.GONE);
            activity.getTvQAAnswer4().setVisibility(View.GONE);
        }

        // theme 8 uses black answer text
        if (ThemeManager.getInstance().getCurrentThemeObject().getId() == 8) {
            activity.getTvQAAnswer1().setTextColor(Color.BLACK);
            activity.getTvQAAnswer2().setTextColor(Color.BLACK);
            activity.getTvQAAnswer3().setTextColor(Color.BLACK);
            activity.getTvQAAnswer4().setTextColor(Color.BLACK);
        }
    }


    /**
     * Plays the theme's CorrectSound and records its path, then enables the slider so the player
     * can finish the assignment.
     */
    public void enableSliderForCorrectAnswer() {
        ThemeItem soundItem =
                ThemeManager.getInstance().getThemeItem(
                        "QuestionAssignment",
                        "CorrectSound");
        playSoundAndAddToList(soundItem);

        enableSlider();
    }

    /**
     * Hides the question assignment and returns to the previous state
     */
    public void hideQuestionAssignmentState() {
        // Besides hiding the panel, this shows the centred content again.
        activity.getLlQAContent().setVisibility(View.GONE);
        activity.getIvContentCentered().setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the timer assignment state, with counter
     */

    public void setTimerAssignmentState() {

        // Captured as final because the timer listener and its thread read the assignment's time
        // limit later.
        final TreasureAssignment ta = activity.getGamePlayManager().getNextAssignment();

        activity.getIvContentBackground().setVisibility(View.INVISIBLE);
        activity.getIvContentCentered().setVisibility(View.INVISIBLE);
        activity.getFlMainFooter().setVisibility(View.INVISIBLE);
        activity.getRlMainHeader().setVisibility(View.INVISIBLE);
        activity.getRlSlider().setVisibility(View.VISIBLE);
        // The slider is enabled on entry, so the assignment can be completed without running the
        // timer.
        enableSlider();

        activity.getRlTAContent().setVisibility(View.VISIBLE);

        if (ta.getStockAssignmentId() != null && !ta.getStockAssignmentId().equals("0") && !ta.getStockAssignmentId().equals("")) {
            activity.getTvTATitle().setText(getStockAssignmentTitle(ta.getStockAssignmentId()));
            activity.getTvTADescription().setText(getStockAssignmentDescription(ta.getStockAssignmentId()));
        } else {
            activity.getTvTATitle().setText(ta.getTitle());
            activity.getTvTADescription().setText(ta.getDescription());

        }

        // The main button has no action until the countdown expires; the expiry handler then makes
        // it complete the assignment.
        activity.getBtnBottomMiddle().setOnClickListener(null);

        // Paths of both ticking sounds are resolved up front so the timer code can stop them by
        // path.
        final ThemeItem soundItemSlowTicking = ThemeManager.getInstance().getThemeItem("TimerAssignment",
                "SlowSound");

        final String pathSlowTicking = ThemeManager.getInstance().getResourceLocalPath(soundItemSlowTicking);

        final ThemeItem soundItemFastTicking = ThemeManager.getInstance().getThemeItem("TimerAssignment",
                "FastSound");

        final String pathFastTicking = ThemeManager.getInstance().getResourceLocalPath(soundItemFastTicking);


        final ThemeItem soundItemFailed = ThemeManager.getInstance().getThemeItem("TimerAssignment", "FailSound");

        // set the timer for the current assignment
        activity.getTvTATimer().setText((ta.getTimerAsLong() / 60) + " : " + ta.getTimerAsLong() % 60);

        // The bottom image toggles the countdown. Time shows as minutes and seconds without zero
        // padding, so 125 seconds appears as "2 : 5".
        activity.getIvTABottom().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // First press (not ticking) starts a run from the full time; a press while ticking
                // stops it.
                if (!timeTicking) {

                    timeTicking = true;
                    tickingFast = false;

                    imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("TimerAssignment",
                            "BottomStop");
                    activity.getIvTABottom().setImageDrawable(imgTemp);
                    activity.getTvTATimer().setText((ta.getTimerAsLong() / 60) + " : " + ta.getTimerAsLong() % 60);

                    activity.getTvTATimer().setTextColor(Color.WHITE);

                    // The slow ticking sound starts together with the countdown.
                    SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItemSlowTicking);

                    // A plain worker thread only sleeps and posts; all view and sound changes
                    // happen in the runnables it posts to the UI thread.
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            // Remaining time is recomputed from the start timestamp on each tick
                            // rather than by counting ticks, so late updates do not drift.
                            final long startTime = System.currentTimeMillis();
                            // The limit is narrowed from long to int before the arithmetic.
                            final int totalSeconds = (int) ta.getTimerAsLong();

                            // The loop ends only when one of the three stop paths clears
                            // timeTicking; it checks the flag every 200 ms.
                            while (timeTicking) {
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Example: with 125 s total and 7.5 s elapsed, the elapsed
                                        // part truncates to 7, giving 118, shown as "1 : 58".
                                        int currentSeconds = totalSeconds - (int) ((System.currentTimeMillis() - startTime) / 1000);
                                        activity.getTvTATimer().setText((currentSeconds / 60) + " : " + currentSeconds % 60);

                                        // Fast ticking starts once, when the time left drops below
                                        // a tenth of the total with integer division. For 125 s,
                                        // 125 / 10 = 12, so it switches at 11 s left. For totals
                                        // under 10 s the threshold is 0.
                                        if (currentSeconds < totalSeconds / 10 && !tickingFast) {
                                            tickingFast = true;

                                            SoundProviderManager.getInstance(activity).stopCachedSound(pathSlowTicking);
                                            SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItemFastTicking);

                                        }

                                        // At 0 s the text turns red, both ticking sounds stop, the
                                        // fail sound plays, the button image resets and the loop
                                        // ends.
                                        if (currentSeconds < 1) {
                                            activity.getTvTATimer().setTextColor(Color.RED);

                                            SoundProviderManager.getInstance(activity).stopCachedSound(pathSlowTicking);
                                            SoundProviderManager.getInstance(activity).stopCachedSound(pathFastTicking);

                                            SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItemFailed);

                                            imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName(
                                                    "TimerAssignment",
                                                    "BottomStart");
                                            activity.getIvTABottom().setImageDrawable(imgTemp);

                                            timeTicking = false;

                                            // The slider and the main button both let the player
                                            // continue after a failed run.
                                            enableSlider();

                                            activity.getBtnBottomMiddle().setOnClickListener(new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    assignmentCompleted();
                                                }
                                            });
                                        }
                                    }
                                });
                                try {
                                    // Sleeping 200 ms gives about five display updates per second.
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs once after the loop ends, whichever stop path ended it. It
                            // repeats the button reset, sound stop and slider enable that the
                            // expiry or stop press already did.
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("TimerAssignment",
                                            "BottomStart");
                                    activity.getIvTABottom().setImageDrawable(imgTemp);

                                    SoundProviderManager.getInstance(activity).stopCachedSound(pathSlowTicking);
                                    SoundProviderManager.getInstance(activity).stopCachedSound(pathFastTicking);

                                    timeTicking = false;

                                    enableSlider();
                                }
                            });
                        }
                    });
                    t.start();
                } else {

                    // Stop press: reset the button, stop both ticking sounds and end the loop. The
                    // thread notices within one 200 ms sleep and posts its own reset.
                    imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("TimerAssignment",
                            "BottomStart");
                    activity.getIvTABottom().setImageDrawable(imgTemp);

                    SoundProviderManager.getInstance(activity).stopCachedSound(pathSlowTicking);
                    SoundProviderManager.getInstance(activity).stopCachedSound(pathFastTicking);

                    timeTicking = false;

                    enableSlider();
                }
            }
        });

    }

    /**
     * Hides the timer assignment and returns to the previous state
     */
    public void hideTimerAssignmentState() {
        activity.getRlTAContent().setVisibility(View.GONE);
        activity.getIvContentCentered().setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the photo assignment state
     */
    public void setPhotoAssignmentState() {
        // Captured as final so the photo button can read the overlay name when pressed.
        final TreasureAssignment ta = activity.getGamePlayManager().getNextAssignment();

        activity.getIvContentBackground().setVisibility(View.INVISIBLE);
        activity.getIvContentCentered().setVisibility(View.INVISIBLE);
        activity.getFlMainFooter().setVisibility(View.INVISIBLE);
        activity.getRlMainHeader().setVisibility(View.INVISIBLE);

        activity.getLlPAContent().setVisibility(View.VISIBLE);

        // Same stock rule as the other assignments: a non-null id that is neither "0" nor empty
        // selects the translated texts.
        if (ta.getStockAssignmentId() != null && !ta.getStockAssignmentId().equals("0") && !ta.getStockAssignmentId().equals("")) {
            activity.getTvPATitle().setText(getStockAssignmentTitle(ta.getStockAssignmentId()));
            activity.getTvPADescription().setText(getStockAssignmentDescription(ta.getStockAssignmentId()));

        } else {
            activity.getTvPATitle().setText(ta.getTitle());
            activity.getTvPADescription().setText(ta.getDescription());
        }

        // This screen has no slider. The slider appears on the result screen once a photo has been
        // taken.
        activity.getIvTakePhoto().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The overlay camera is used when the overlay name is non-null and is not "img
                // link", "null" or empty; otherwise the plain camera opens.
                if (ta.getOverlayImage() != null && !ta.getOverlayImage().equals("img link") && !ta.getOverlayImage().equals("null") && !ta.getOverlayImage().equals("")) {
                    startPhotoOverlayAssignment();
                } else {
                    startCamera();
                }
            }
        });
    }


    /**
     * Hides the photo assignment and returns to the previous state
     */
    public void hidePhotoAssignmentState() {
        // Only the photo task panel is hidden; the header and footer are left as they are.
        activity.getLlPAContent().setVisibility(View.GONE);
    }

    /**
     * Opens the camera with the assignment's overlay image
     */
    private void startPhotoOverlayAssignment() {
        // Opens the square camera with the assignment's overlay file name, under request code 8.
        Intent intent = new Intent(activity, SquareCameraWithAwardActivity.class);
        intent.putExtra("show_overlay", true);
        intent.putExtra("overlay_file_name", activity.getGamePlayManager().getNextAssignment().getOverlayImage());
        activity.startActivityForResult(intent, 8);
    }

    /**
     * Sets up the photo assignment result state
     */
    public void setPhotoResultState(String photoPath) {
        // Shows the taken photo framed, with the slider enabled so the player can accept it.
        final TreasureAssignment ta = activity.getGamePlayManager().getNextAssignment();

        // GONE rather than INVISIBLE, so the centred content no longer takes space under the
        // result panel.
        activity.getIvContentCentered().setVisibility(View.GONE);
        activity.getFlMainFooter().setVisibility(View.INVISIBLE);
        activity.getRlMainHeader().setVisibility(View.INVISIBLE);

        activity.getVvContentVideo().setVisibility(View.INVISIBLE);
        activity.getIvVideoFrame().setVisibility(View.INVISIBLE);
        activity.getRlSlider().setVisibility(View.VISIBLE);

        // Enabling resets the handle and trigger, so each new result needs a fresh slide.
        enableSlider();
        activity.getRlPAResultContent().setVisibility(View.VISIBLE);

        if (ta.getStockAssignmentId() != null && !ta.getStockAssignmentId().equals("0") && !ta.getStockAssignmentId().equals("")) {
            activity.getTvPAResultTitle().setText(getStockAssignmentTitle(ta.getStockAssignmentId()));
        } else {
            activity.getTvPAResultTitle().setText(ta.getTitle());
        }

        // A null or empty path leaves the frame without a photo.
        setResultPhotoInsideFrame(photoPath);

        activity.getIvPAResultBottom().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (ta.getOverlayImage() != null && !ta.getOverlayImage().equals("img link") && !ta.getOverlayImage().equals("null") && !ta.getOverlayImage().equals("")) {
                    startPhotoOverlayAssignment();
                } else {
                    startCamera();
                }
            }
        });

    }

    /**
     * Hides the photo result and returns to the previous state
     */
    public void hidePhotoResultState() {
        // Besides hiding the result panel, this shows the upper left, upper middle and upper right
        // header items again.
        activity.getRlPAResultContent().setVisibility(View.GONE);
        // turn on main header buttons
        activity.getBtnUpperLeft().setVisibility(View.VISIBLE);
        activity.getIvUpperMiddle().setVisibility(View.VISIBLE);
        activity.getBtnUpperRight().setVisibility(View.VISIBLE);
    }

    /**
     * Passes the collected photo paths to the drag-and-drop activity inside a Bundle, then ends
     * this game without saving. The new activity is started before this one finishes.
     */
    public void setDragAndDropIntroState() {
        Intent i = new Intent();
        i.setClass(activity, GameDragAndDropActivity.class);

        Bundle infoBundle = new Bundle();
        // The list goes in as a Serializable extra; it holds the paths the slider added after each
        // photo assignment.
        infoBundle.putSerializable("photoPaths", activity.getGamePlayManager().getPhotoPaths());

        i.putExtras(infoBundle);

        activity.startActivity(i);
        activity.finishGameWithoutSaving();
    }

    /**
     * Hides the standard, question and timer panels and the photo result. It then hides the slider
     * and brings back the main header and footer.
     */
    public void hideAllAssignments() {
        hideStandardAssignmentState();
        hideQuestionAssignmentState();
        hideTimerAssignmentState();
        hidePhotoResultState();

        activity.getRlSlider().setVisibility(View.INVISIBLE);

        activity.getRlMainHeader().setVisibility(View.VISIBLE);
        activity.getFlMainFooter().setVisibility(View.VISIBLE);
    }


    /**
     * Loads and starts a background track found by region and item name, looping if asked. The
     * path is recorded only if playback started.
     */
    public void playBackgroundMusic(String region, String item, boolean loop) {
        String backgroundMusicPath = ThemeManager.getInstance().getResourceLocalPathForRegionAndItemName(region, item);


        if (SoundProviderManager.getInstance(activity).loadAndPlayBackgroundMusic(backgroundMusicPath, loop)) {
            loadedSounds.add(backgroundMusicPath);
        }
    }

    /**
     * Convenience overload that looks up the sound item by region and item name first.
     */
    private void playSoundAndAddToList(String region, String item) {

        ThemeItem soundItem = ThemeManager.getInstance().getThemeItem(region, item);

        playSoundAndAddToList(soundItem);
    }

    /**
     * Plays a cached sound and records its path only if playback started, so releaseAllResources
     * covers it.
     */
    private void playSoundAndAddToList(ThemeItem soundItem) {
        String path = ThemeManager.getInstance().getResourceLocalPath(soundItem);

        if (SoundProviderManager.getInstance(activity).loadAndPlayCachedSound(soundItem)) {
            loadedSounds.add(path);
        }
    }

    public void hideArrow() {
    }

    /**
     * Frees this screen's media and drawables before the activity goes away: first the video, then
     * the animations, then view drawables, the energy images and the sounds.
     */
    public void releaseAllResources() {
        Log.d("PHOTOS", "Releasing all resources.");
        // The video player is stopped and released first so it stops drawing before its views are
        // cleared.
        releaseVideoIfNeeded();

        // Animation Drawables
        MemoryUtils.releaseAnimationDrawable(tutorialAnimation);
        MemoryUtils.releaseAnimationDrawable(animationTemp);

        try {
            // The help view may hold a plain image rather than an AnimationDrawable. Any exception
            // from the cast or the release is ignored so the rest of the cleanup still runs.
            MemoryUtils.releaseAnimationDrawable((AnimationDrawable) activity.getIvHelpContentCentered().getDrawable());
        } catch (Exception e) {

        }

        // Image views
        activity.getIvArrow().setImageDrawable(null);
        // Clearing each view's drawable drops the view's reference to the image so its memory can
        // be reclaimed.
        activity.getIvBackground().setImageDrawable(null);
        activity.getIvCollectable1().setImageDrawable(null);
        activity.getIvCollectable2().setImageDrawable(null);
        activity.getIvCollectable3().setImageDrawable(null);
        activity.getIvCollectable4().setImageDrawable(null);
        activity.getIvContentCentered().setImageDrawable(null);
        activity.getIvContentFull().setImageDrawable(null);
        activity.getIvHelpContentCentered().setImageDrawable(null);
        activity.getIvHelpHeader().setImageDrawable(null);
        activity.getIvUpperMiddle().setImageDrawable(null);

        // Energy level images
        imgEnergy0 = null;
        // After this, updateEnergyLevel would set a null image, so no state method should run
        // after release.
        imgEnergy1 = null;
        imgEnergy2 = null;
        imgEnergy3 = null;
        imgEnergy4 = null;
        imgEnergy5 = null;
        imgEnergy6 = null;

        // Image buttons
        activity.getBtnUpperLeft().setImageDrawable(null);
        // Button drawables are cleared like the image views.
        activity.getBtnUpperRight().setImageDrawable(null);
        activity.getBtnHelpBack().setImageDrawable(null);
        activity.getBtnHelpHelp().setImageDrawable(null);
        activity.getBtnBottomMiddle().setImageDrawable(null);

        // Stop and release all playing sounds
        SoundProviderManager.getInstance(activity).stopAndReleaseLongSound();
        // Every path in loadedSounds is stopped and released, along with the long sound and the
        // background music.
        SoundProviderManager.getInstance(activity).stopAndReleaseCachedSounds(loadedSounds);
        SoundProviderManager.getInstance(activity).stopAndReleaseBackgroundMusic();

    }

    /**
     * Shows the photo at path as a centred square crop, sized to the measured result area.
     */
    private void setResultPhotoInsideFrame(String path) {

        // No photo path leaves the frame as it was.
        if (path == null || path.isEmpty()) {
            return;
        }

        // The frame and the photo views are both given the same square size so the photo fills the
        // frame.
        LayoutParams frameParams = (LayoutParams) activity.getIvPAResultFrame().getLayoutParams();

        // Sizes under 300, including 0 before the first layout, are raised to 300. This also keeps
        // frameSize / 2 at 150 or more, so the divisions below never divide by zero.
        int frameSize = measuredFrameWidth;

        Log.i("HUNT_DEBUG", "frame params width: " + frameSize);

		/* Operations are performed here for desired height and width */
        if (frameSize < 300) {
            // safety check
            frameSize = 300;
        }

        // Square frame, for example 640 × 640 when the measured size is 640.
        frameParams.width = frameSize;
        frameParams.height = frameSize;

        activity.getIvPAResultFrame().setLayoutParams(frameParams);

        LayoutParams photoParams = (LayoutParams) activity.getIvPAResultPhoto().getLayoutParams();
        photoParams.width = frameSize;
        photoParams.height = frameSize;
        activity.getIvPAResultPhoto().setLayoutParams(photoParams);

        Bitmap bitmap1;
        Bitmap bitmap2;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A bounds-only decode reads the photo's dimensions without loading pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);

        // Width and height come from the file header read just above.
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / (frameSize / 2), photoH / (frameSize / 2));

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        // Example: with a frame size of 600 and a 3000 × 4000 photo, 3000 / 300 = 10 and 4000 /
        // 300 = 13, so the sample size is 10. A photo smaller than half the frame gives 0, which
        // the decoder treats as no scaling.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        // The second decode loads the pixels at the reduced size.
        bitmap1 = BitmapFactory.decodeFile(path, bmOptions);

        // crop the bitmap to a centered square
        if (bitmap1.getWidth() < bitmap1.getHeight()) {
            // Crops a centred square whose side is the shorter dimension. Example: a 300 × 400
            // bitmap crops at y = 200 − 150 = 50 with side 300. A wide bitmap instead crops at x =
            // width/2 − height/2.
            bitmap2 = Bitmap.createBitmap(bitmap1, 0, bitmap1.getHeight() / 2 - bitmap1.getWidth() / 2, bitmap1.getWidth(), bitmap1.getWidth());
        } else {
            bitmap2 = Bitmap.createBitmap(bitmap1, bitmap1.getWidth() / 2 - bitmap1.getHeight() / 2, 0, bitmap1.getHeight(), bitmap1.getHeight());
        }

        // createBitmap can hand back the source itself when the square is the whole image. Only a
        // separate source is recycled, so the shown bitmap is never recycled.
        if (bitmap1 != bitmap2) {
            bitmap1.recycle();
        }

        // The photo view shows the square, and the frame image is reapplied on top.
        activity.getIvPAResultPhoto().setImageBitmap(bitmap2);

        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName("PhotoAssignment", "ResultMiddle");
        activity.getIvPAResultFrame().setImageDrawable(imgTemp);
    }


    /**
     * Creates the target image file and stores its path in the game play manager before opening
     * the camera under request code 6. The slider trigger later appends this path to the photo
     * list.
     */
    public void startCamera() {
        File file;
        try {
            // If the file cannot be created, the stack trace is printed and the camera is not
            // opened.
            file = Utils.createImageFile();
            activity.getGamePlayManager().setImagePath(file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(activity, SquareCameraWithAwardActivity.class);
        activity.startActivityForResult(intent, 6);
    }


    /**
     * Ends an assignment by starting the AR hunt for the current point type with afterAssignment
     * true. For a point type without an assignment, only the music changes.
     */
    public void assignmentCompleted() {
        // reset quiet state so the music starts again
        SoundProviderManager.getInstance(activity).setBackgroundMusicQuiet(false);

        // The three _WITH_ASSIGNMENT types map to the battery, collectable and finish hunts
        // respectively.
        if (activity.getGamePlayManager().getNextPointType() == GamePlayManager.NextPointType.ARROW_WITH_ASSIGNMENT) {
            huntBatteryInAR(true);
        } else if (activity.getGamePlayManager().getNextPointType() == GamePlayManager.NextPointType.COLLECTABLE_WITH_ASSIGNMENT) {
            huntCollectableInAR(true);
        } else if (activity.getGamePlayManager().getNextPointType() == GamePlayManager.NextPointType.CHEST_WITH_ASSIGNMENT) {
            huntFinishInAR(true);
        }

    }

    /**
     * Only the image changes; callers remove the listener themselves where presses must do
     * nothing.
     */
    public void disableMainButton(String region) {
        imgTemp = ThemeManager.getInstance().getImageForRegionAndItemName(region, "MainButtonInactive");
        activity.getBtnBottomMiddle().setImageDrawable(imgTemp);
    }

    /**
     * Builds the main button's look. A pressed button shows the Pushed image, an enabled button
     * shows the looping MainButtonActive animation, and any other state, such as disabled, falls
     * back to the Pushed image.
     */
    public void enableMainButton(String region) {
        sldTemp = new StateListDrawable();
        // A state list uses the first entry that matches, and a pressed button is also enabled. So
        // the pressed entry must come before the enabled one or it would never show.
        sldTemp.addState(new int[]{android.R.attr.state_pressed},
                ThemeManager.getInstance().getImageForRegionAndItemName(region, "MainButtonPushed"));
        ThemeItem item = ThemeManager.getInstance().getThemeItem(region, "MainButtonActive");
        animationTemp = ThemeManager.getInstance().getAnimationForItem(item);
        animationTemp.setOneShot(false);
        animationTemp.start();
        // The animation is started before it goes into the list, so it is already running when the
        // button draws it.
        sldTemp.addState(new int[]{android.R.attr.state_enabled}, animationTemp);
        // The empty state set matches every state, so it must stay last as the fallback.
        sldTemp.addState(new int[0], ThemeManager.getInstance().getImageForRegionAndItemName(region, "MainButtonPushed"));
        activity.getBtnBottomMiddle().setImageDrawable(sldTemp);
    }


    /**
     * Initializes the resource corresponding to the theme item as a background of the content view.
     */
    public void setContentBackground(ThemeItem item) {
        // A null item hides the content background; otherwise the item's image is shown.
        if (item == null) {
            activity.getIvContentBackground().setVisibility(View.INVISIBLE);
        } else {
            imgTemp = ThemeManager.getInstance().getImageForItem(item);
            activity.getIvContentBackground().setImageDrawable(imgTemp);
            activity.getIvContentBackground().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Initializes centered content as the resource corresponding to the theme item, over the background set to backgroundItem.
     * Item types: 1 image or animation, 3 lazy animation, 2 video.
     */
    public void setCenterContent(ThemeItem backgroundItem, final ThemeItem contentItem) {

        // Fills the main content area from an item whose type selects how it is shown. A null
        // content item changes nothing, and a type other than 1, 2 or 3 changes nothing either.
        if (contentItem != null) {

            // Image or animation: shows the background, hides any video and frame, and puts the
            // drawable in the centred view.
            if (contentItem.getThemeItemType() == 1) {
                setContentBackground(backgroundItem);

                activity.getVvContentVideo().setVisibility(View.INVISIBLE);
                activity.getIvVideoFrame().setVisibility(View.INVISIBLE);

                activity.getIvContentCentered().setVisibility(View.VISIBLE);
                activity.getIvContentCentered().setImageDrawable(ThemeManager.getInstance().getImageOrAnimationForItem(contentItem));

            } else if (contentItem.getThemeItemType() == 3) {
                // Lazy animation: same as the image case, but AnimationManager drives the centred
                // view as a repeating lazy animation.
                setContentBackground(backgroundItem);

                activity.getVvContentVideo().setVisibility(View.INVISIBLE);
                activity.getIvVideoFrame().setVisibility(View.INVISIBLE);

                activity.getIvContentCentered().setVisibility(View.VISIBLE);
                AnimationManager.getInstance().startMainLazyAnimation(activity.getIvContentCentered(), contentItem, true);

            } else if (contentItem.getThemeItemType() == 2) {

                // Video: the background and centred view are hidden, and the video view is shown
                // as a square inside the frame.
                activity.getIvContentBackground().setVisibility(View.INVISIBLE);
                activity.getIvContentCentered().setVisibility(View.INVISIBLE);

                activity.getVvContentVideo().setVisibility(View.VISIBLE);

                // The frame view's current size sets the video size. Before layout that size is 0.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.getVvContentVideo().getLayoutParams();

                // Example: a frame 800 wide and 600 high gives a 600 × 600 video.
                int smallerSide = Math.min(activity.getIvVideoFrame().getWidth(), activity.getIvVideoFrame().getHeight());

                params.width = smallerSide;
                params.height = smallerSide;
                // 40 px margins on all sides keep the video inside the frame's border.
                params.setMargins(40, 40, 40, 40);

                activity.getVvContentVideo().setLayoutParams(params);

                activity.getVvContentVideo().invalidate();

                activity.getIvVideoFrame().setVisibility(View.VISIBLE);

                // The listeners are installed before setVideoPath below, so they are in place when
                // loading starts.
                activity.getVvContentVideo().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The prepared player is stored so completion, replay and release can
                        // reach it, and SoundProviderManager is given it before playback starts.
                        mpTemp = mp;

                        SoundProviderManager.getInstance(activity).setMoviePlayer(mp);

                        activity.getVvContentVideo().start();

                        SoundProviderManager.getInstance(activity).adjustBackgroundMusicVolume();

                    }
                });

                // Completion: with loop value 0 the video restarts at once. Otherwise a refresh
                // button appears that replays it on demand.
                activity.getVvContentVideo().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        // mpTemp was stored in onPrepared, which runs before any completion.
                        if (contentItem.getLoop() == 0) {
                            mpTemp.start();
                        } else {
                            // The refresh and main button images always come from the
                            // Collectable1Intro region, whichever state started the video.
                            sldTemp = ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames(
                                    "Collectable1Intro", "ButtonRefreshActive",
                                    "ButtonRefreshPushed");
                            activity.getBtnUpperLeft().setImageDrawable(sldTemp);
                            activity.getBtnUpperLeft().setVisibility(View.VISIBLE);
                            activity.getBtnUpperLeft().setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mpTemp.start();
                                }
                            });
                        }
                        // Undoes the setEnabled(false) that the intro and finish states apply to
                        // video content, and gives the main button its active look. The listener
                        // the calling state installed stays in place.
                        activity.getBtnBottomMiddle().setEnabled(true);
                        enableMainButton("Collectable1Intro");
                    }
                });

                // The video source is set last, after the size and listeners are ready;
                // requestFocus gives the video view focus.
                activity.getVvContentVideo().setVideoPath(ThemeManager.getInstance().getResourceLocalPath(contentItem));
                activity.getVvContentVideo().requestFocus();
            }
        }
    }


    /**
     * Stops and releases the centre video's player if one was captured, then forgets it so a
     * second call does nothing.
     */
    private void releaseVideoIfNeeded() {

        if (mpTemp != null) {
            try {
                // stop can throw IllegalStateException when the player is not in a stoppable
                // state; that is ignored so release still runs.
                mpTemp.stop();
            } catch (IllegalStateException e) {

            }

            try {
                mpTemp.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Clearing the field makes repeated calls safe no-ops.
            mpTemp = null;
        }
    }

    /**
     * Returns the translated stock title, or an empty string when TranslationManager has none, so
     * setText never gets null.
     */
    private String getStockAssignmentTitle(String stockAssignmentId) {
        String result = TranslationManager.getInstance().getStockAssignmentTitle(stockAssignmentId);

        if (result == null) {
            return "";
        }
        return result;
    }

    /**
     * Returns the translated stock description, or an empty string when none exists.
     */
    private String getStockAssignmentDescription(String stockAssignmentId) {
        String result = TranslationManager.getInstance().getStockAssignmentDescription(stockAssignmentId);

        if (result == null) {
            return "";
        }
        return result;
    }

    /**
     * Returns the translated answer at the given 0-based index. A null or whitespace-only
     * translation becomes an empty string.
     */
    private String getStockAssignmentAnswer(String stockAssignmentId, int answerNo) {
        String result = TranslationManager.getInstance().getStockAssignmentAnswer(stockAssignmentId, answerNo);

        // trim means an answer of only spaces also counts as missing.
        if (result == null || result.trim().length() == 0) {
            return "";
        }
        return result;
    }

    /**
     * @return the arrowSpinning
     */
    public boolean isArrowSpinning() {
        // Plain read of the spin flag.
        return arrowSpinning;
    }

    /**
     * @param isArrowSpinning the arrowSpinning to set
     */
    public void setArrowSpinning(boolean isArrowSpinning) {
        // Plain write of the spin flag; nothing else in this class reacts to it.
        this.arrowSpinning = isArrowSpinning;
    }

    /**
     * Plain read of the slow-turning flag.
     */
    public boolean isArrowSlowlyTurning() {
        return arrowSlowlyTurning;
    }

    public void setArrowSlowlyTurning(boolean arrowSlowlyTurning) {
        this.arrowSlowlyTurning = arrowSlowlyTurning;
    }

    /**
     * Reads the waypoint flag that the help page's assist button sets.
     */
    public boolean isReachedWaypoint() {
        return reachedWaypoint;
    }

    public void setReachedWaypoint(boolean reachedWaypoint) {
        this.reachedWaypoint = reachedWaypoint;
    }

    /**
     * Returns the live set rather than a copy, so anything a caller adds or removes changes what
     * releaseAllResources releases.
     */
    public Set<String> getLoadedSounds() {
        return loadedSounds;
    }

    /**
     * Plain read of the proximity flag that the state methods set and clear.
     */
    public boolean isIgnoringProximities() {
        return ignoringProximities;
    }

    public void setIgnoringProximities(boolean ignoringProximities) {
        this.ignoringProximities = ignoringProximities;
    }
}
