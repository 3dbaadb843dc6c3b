package com.calnetix.activities.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.GPSLocationManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.Utils;

/**
 * Waits for a GPS fix with sufficient accuracy before letting the Hunt continue.
 * If no good fix is found before the timer counts down, a failed state with a
 * retry button is shown.
 */
public class GameGPSAccuracyActivity extends Activity {

	public static final String TAG = "GameGPSAccuracyActivity";
	
	public static final int	DIALOG_FINISH_HUNT = 0;
	
	/**
	 * Seconds on the countdown; 180 shows as three minutes on the button before the first tick.
	 */
	public static final int COUNTER_STARTING_VALUE = 180;
	
	public static final int UI_STATE_INITIAL = 0;
	public static final int UI_STATE_RED = 1;
	public static final int UI_STATE_ORANGE = 2;
	public static final int UI_STATE_GREEN = 3;
	public static final int UI_STATE_FAILED = 4;
	
	private Typeface tf;
	
	/**
	 * Started once per activity instance; the loop only stops when counterRunning goes false in
	 * continueGame or onDestroy.
	 */
	private Runnable counterThread = null;
	private boolean counterRunning = false;
	private boolean counterVisible = false;
	/**
	 * Written both by the background loop and by the UI thread (green reset, retry), with no
	 * synchronization between them.
	 */
	private int counter = 0;
	
	private int accuracy = 0;
	
	private RelativeLayout rlGPSStatus, rlGPSAccuracy;
	
	private TextView tvTitle;
	private TextView tvDescription;
	private TextView tvFailed;
	private ImageView ivFrame;
	private ImageView ivGPSSignal, ivGPSStatus, ivGPSAccuracy;
	private TextView tvGPSStatus, tvGPSAccuracy;
	private Button btnCounter;

	/**
	 * Guards checkGPSAccuracy so the loop never touches views before setupViews has finished in
	 * onCreate.
	 */
	private boolean initialized;
	
	private int currentUIState = UI_STATE_INITIAL;
	/**
	 * Counts consecutive non-green readings while green is shown, so a brief dip in accuracy does
	 * not drop the state at once.
	 */
	private int orangeFromGreenCounter = 0;
	
	/**
	 * Used by continueGame to report how long this screen was shown.
	 */
	private long timeCreated;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialized = false;
        timeCreated = System.currentTimeMillis();
        
        setContentView(R.layout.game_gps_warning_activity);
        setupViews();
        currentUIState = UI_STATE_INITIAL; 
        initialized = true;
        
        setupUpdateThread();
    }
    
    private void setupViews() {
    	// set custom font
		tf = Typeface.createFromAsset(MainApplicationClass.getAppContext().getAssets(), "fonts/Bariol_Bold.otf");
    	
		rlGPSStatus = (RelativeLayout) this.findViewById(R.id.rlGPSStatus);
		rlGPSAccuracy = (RelativeLayout) this.findViewById(R.id.rlGPSAccuracy);
		
		tvGPSStatus = (TextView) this.findViewById(R.id.tvGPSStatus);
		tvGPSStatus.setTypeface(tf);
		tvGPSAccuracy = (TextView) this.findViewById(R.id.tvGPSAccuracy);
		tvGPSAccuracy.setTypeface(tf);
		
		tvTitle = (TextView) this.findViewById(R.id.tvGPSWarningTitle);
		tvTitle.setTypeface(tf);
		tvDescription = (TextView) this.findViewById(R.id.tvGPSWarningDescription);
		tvDescription.setTypeface(tf);
		tvDescription.setMovementMethod(new ScrollingMovementMethod());
		tvFailed = (TextView) this.findViewById(R.id.tvFailed);
		tvFailed.setTypeface(tf);
		tvFailed.setMovementMethod(new ScrollingMovementMethod());
		ivFrame = (ImageView) this.findViewById(R.id.ivFrame);
		
		// set animation drawable for different GPS states
		ivGPSSignal = (ImageView) this.findViewById(R.id.ivGPSSignal);
		ivGPSSignal.setImageResource(R.drawable.gps_signal_red_animation);
		
		ivGPSStatus = (ImageView) this.findViewById(R.id.ivGPSStatus);
		ivGPSAccuracy = (ImageView) this.findViewById(R.id.ivGPSAccuracy);
		
		btnCounter = (Button) this.findViewById(R.id.btnGPSWarning);
		btnCounter.setTypeface(tf);
		
		btnCounter.setText(Utils.secondsToMinutesColonSeconds(COUNTER_STARTING_VALUE));
    }
    
    private void setupUpdateThread() {
    	// setup counter, set start values and mark it as enabled and visible
        counter = COUNTER_STARTING_VALUE;
        counterRunning = true;
        counterVisible = true;
        
        // Only one counting thread is created; a second call merely resets the counter and flags.
        if (counterThread == null) {
        	counterThread = new Runnable() {
				public void run() {
					// Checked once up front so the first state is drawn without waiting a second.
					checkGPSAccuracy();
					while (counterRunning) {
						// Decremented before sleeping, so the first tick after the initial check
						// shows 179.
						counter--;
						try {
							// The interrupt is ignored; the loop keeps ticking until
							// counterRunning is cleared.
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							
						}
						
						checkGPSAccuracy();
					}
				}
			};
        	new Thread(counterThread).start();
        }
    }
    
    private void checkGPSAccuracy() {
    	if (!initialized) {
    		return;
    	}
    	// All state changes and reads of counter happen on the UI thread, though the loop
    	// decrements it from its own thread.
    	runOnUiThread(new Runnable() {
			public void run() {
				// if counter ended, failed
		    	if (counter < 1) {
		    		setFailedState();
		    	}
		    	else {
		    		// check if the GPS signal is on.  if not, red.
		    		if (GPSLocationManager.getInstance(GameGPSAccuracyActivity.this).isGPSTurnedOn() 
		    				&& 
		    			GPSLocationManager.getInstance(GameGPSAccuracyActivity.this).isGPSFix()) {
			    		// get the current location
			    		Location location = GPSLocationManager.getCurrentLocation();
			    		
			    		// check GPS accuracy
			    		if (location != null) {
			    			accuracy = (int)location.getAccuracy();
			    		}
			    		else {
			    			// A missing location is treated as accuracy 0, which the green check
			    			// below rejects.
			    			accuracy = 0;
			    		}
			    		// check if we are below the threshold
			    		if ((counterVisible && accuracy != 0 && accuracy <= 25)) { 
			    			// if so - set green!
			    			setGreenState();
			    		}
			    		else {
			    			// else set orange
			    			setOrangeState();
			    		}
			    	}
			    	else {
			    		// GPS signal not found!
			    		setRedState();
			    	}
		    	}
			}
		});
    	
    }
    
    private void setRedState() {
    	// check if already shown
    	if (currentUIState == UI_STATE_RED) {
    		accuracy = 0;
    		setAccuracyText();
    		setTimerText();
        	return;
        }
    	// set new state
    	currentUIState = UI_STATE_RED;
    	
    	// set required text
    	tvTitle.setText(TranslationManager.getInstance().getTranslation("SearchForGPSTitle"));
    	
    	// set and start animated signal
    	ivGPSSignal.setImageResource(R.drawable.gps_signal_red_animation);
    	((AnimationDrawable)ivGPSSignal.getDrawable()).start();
    	
    	// set red text and gps not found ui elements
    	tvGPSStatus.setTextColor(getResources().getColor(R.color.red));
    	tvGPSStatus.setText(TranslationManager.getInstance().getTranslation("SearchForGPSIndicatorTxt"));
    	ivGPSStatus.setImageResource(R.drawable.thumbsdown_red);
    	
    	// set red and bad gps accuracy
    	tvGPSAccuracy.setTextColor(getResources().getColor(R.color.red));
    	ivGPSAccuracy.setImageResource(R.drawable.thumbsdown_red);
    	setAccuracyText();
    	
    	// set red description
    	tvDescription.setText(TranslationManager.getInstance().getTranslation("SearchForGPSDesc"));
    	
    	// set timer text
    	setTimerText();
    	
    	// disable button
    	btnCounter.setOnClickListener(null);
    	
    	// set red frame
    	ivFrame.setImageResource(R.drawable.frame_grey_red);
    }
    
    private void setOrangeState() {
    	// set gps accuracy
    	setAccuracyText();
    	
    	// coming from green, only switch to orange after 5 orange readings
    	if (currentUIState == UI_STATE_GREEN) {
    		orangeFromGreenCounter++;
    		if (orangeFromGreenCounter < 5) {
    			return;
    		}
    	}
    	
    	// check if already shown
    	if (currentUIState == UI_STATE_ORANGE) {
        	return;
        }
    	// set new state
    	currentUIState = UI_STATE_ORANGE;
    	
    	// set required text
    	tvTitle.setText(TranslationManager.getInstance().getTranslation("SearchForGPSAccuracyTitle")); 
    	
    	// set and start animation drawable for orange signal
    	ivGPSSignal.setImageResource(R.drawable.gps_signal_orange_animation);
    	((AnimationDrawable)ivGPSSignal.getDrawable()).start();
    	
    	// set green and gps found ui items
    	tvGPSStatus.setTextColor(getResources().getColor(R.color.green));
		tvGPSStatus.setText(TranslationManager.getInstance().getTranslation("GPSFoundIndicatorTxt"));
    	ivGPSStatus.setImageResource(R.drawable.thumbsup_green);
    	
    	// set red and bad gps accuracy
    	tvGPSAccuracy.setTextColor(getResources().getColor(R.color.red));
    	ivGPSAccuracy.setImageResource(R.drawable.thumbsdown_red);
    	setAccuracyText();
    	
    	// set orange description
    	tvDescription.setText(TranslationManager.getInstance().getTranslation("SearchForGPSAccuracyDesc"));
    	
    	// set button as on and not clickable
    	btnCounter.setBackgroundResource(R.drawable.button_rectangle_red_pushed);
    	btnCounter.setText(TranslationManager.getInstance().getTranslation("SearchForGPSAccuracyBtn"));
    	// The button does nothing in orange; only green attaches a continue action.
    	btnCounter.setOnClickListener(null);
    	
    	// set red frame
    	ivFrame.setImageResource(R.drawable.frame_grey_red);
    }
    
    private void setGreenState() {
    	// check if already shown
    	if (currentUIState == UI_STATE_GREEN) {
    		counter = COUNTER_STARTING_VALUE;
    		setAccuracyText();
    		return;
        }
    	
    	// set new state
    	currentUIState = UI_STATE_GREEN;
    	// zero out orange from green counter
    	orangeFromGreenCounter = 0;
    			
    	// set required text
    	tvTitle.setText(TranslationManager.getInstance().getTranslation("GPSFoundTitle"));
    	
    	// set and start animation drawable for green signal
    	ivGPSSignal.setImageResource(R.drawable.gps_signal_green_animation);
    	((AnimationDrawable)ivGPSSignal.getDrawable()).start();
    	
    	// set green and gps found ui items
    	tvGPSStatus.setTextColor(getResources().getColor(R.color.green));
		tvGPSStatus.setText(TranslationManager.getInstance().getTranslation("GPSFoundIndicatorTxt"));
    	ivGPSStatus.setImageResource(R.drawable.thumbsup_green);
    	
    	// set green and good gps accuracy
    	tvGPSAccuracy.setTextColor(getResources().getColor(R.color.green));
    	ivGPSAccuracy.setImageResource(R.drawable.thumbsup_green);
    	setAccuracyText();
    	
    	// set green details
    	tvDescription.setText(TranslationManager.getInstance().getTranslation("GPSFoundDesc"));
    	
    	// set button as green with action
    	btnCounter.setBackgroundResource(R.drawable.button_rectangle_green_selector);
    	btnCounter.setText(TranslationManager.getInstance().getTranslation("GPSFoundBtn"));
    	btnCounter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// false marks a normal continue after a good fix.
				continueGame(false);
			}
		});
    	
    	// set green frame
    	ivFrame.setImageResource(R.drawable.frame_grey_green);
    }
    
    private void setFailedState() {
    	// check if already shown
    	if (currentUIState == UI_STATE_FAILED) {
        	return;
        }
    	// set new state
    	currentUIState = UI_STATE_FAILED;
    	
    	// set title
    	tvTitle.setText(TranslationManager.getInstance().getTranslation("NoGPSFoundTitle"));
    	
    	// set red thumb sign in the GPS signal icon place
    	ivGPSSignal.setImageResource(R.drawable.thumbsdown_red_big);
    	
    	// hide accuracy related items
    	rlGPSStatus.setVisibility(View.INVISIBLE);
    	rlGPSAccuracy.setVisibility(View.INVISIBLE);
    	tvDescription.setVisibility(View.INVISIBLE);
    	
    	tvFailed.setVisibility(View.VISIBLE);
    	// Partner builds get a different failure text.
    	if (PreferencesManager.getInstance().CPBuild) {
    		tvFailed.setText(TranslationManager.getInstance().getTranslation("NoGPSFoundPartner"));
    	}
    	else {
    		tvFailed.setText(TranslationManager.getInstance().getTranslation("NoGPSFound"));
    	}
    	
    	// setup green button to try again
    	btnCounter.setBackgroundResource(R.drawable.button_rectangle_green_selector);
    	btnCounter.setText(TranslationManager.getInstance().getTranslation("NoGPSFoundBtn"));
    	btnCounter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				rlGPSStatus.setVisibility(View.VISIBLE);
		    	rlGPSAccuracy.setVisibility(View.VISIBLE);
		    	tvDescription.setVisibility(View.VISIBLE);
		    	
				tvFailed.setVisibility(View.GONE);
				
				// Resetting the counter lets the running loop leave the failed state on its next
				// check; the loop itself never stopped.
				counter = COUNTER_STARTING_VALUE;
				
				checkGPSAccuracy();
			}
		});
    	
    	// set red frame
    	ivFrame.setImageResource(R.drawable.frame_grey_red);
    }
    
    private void setAccuracyText() {
    	String accuracyTXT = TranslationManager.getInstance().getTranslation("SearchForGPSAccuracyTxt");
    	if (accuracyTXT != null) {
    		// The translated text carries a %M placeholder replaced with the metres value, e.g. 12
    		// gives 12M.
    		tvGPSAccuracy.setText(accuracyTXT.replace("%M", accuracy + "M"));
    	}
    }
    
    private void setTimerText() {
    	// set default red-pushed button
    	btnCounter.setBackgroundResource(R.drawable.button_rectangle_red_pushed);
    	    	
    	// After timeout the button shows the full starting time instead of zero or a negative
    	// value.
    	if (counter < 1) {
    		btnCounter.setText(Utils.secondsToMinutesColonSeconds(COUNTER_STARTING_VALUE));
    		return;
    	}
    	btnCounter.setText(Utils.secondsToMinutesColonSeconds(counter));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Builds the dialogs shown by this activity.
     */
    @Override
    public Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch(id) {
    	case DIALOG_FINISH_HUNT:
    		dialog = getCloseQuestionDialog();
    		break;
    	default:
    		dialog = null;
    		break;
    	}
    	return dialog;
    }
    
    private AlertDialog getCloseQuestionDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getResources().getString(R.string.end_game_message));
    	builder.setTitle(getResources().getString(R.string.question_title));
    	builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		}
    	});

    	builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    			setResult(RESULT_CANCELED);
    		    finish();
    		}
    	});

    	AlertDialog alert = builder.create();
    	return alert;
    }
    
    private void continueGame(boolean forcedContinue) {
    	counterRunning = false;
    	
    	Intent i = new Intent();
    	// Milliseconds spent on this screen plus a fixed 2000, e.g. 30 seconds shown gives 32000.
    	i.putExtra("extraTime", System.currentTimeMillis() + 2000 - timeCreated);
    	i.putExtra("forcedContinue", forcedContinue);
		setResult(RESULT_OK, i);
		finish();
    }
    
    @Override
    protected void onDestroy() {
    	// stop the counter thread
    	counterRunning = false;
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	// ask before leaving on back
    	if (keyCode == KeyEvent.KEYCODE_BACK) { 
    		// The back key is consumed here so the dialog decides whether to leave.
    		showDialog(DIALOG_FINISH_HUNT);
    		return true;
    	}
    	return super.onKeyDown(keyCode, event); 
    }
}
