/*
 * Lets the user set three hunt values with plus and minus buttons: duration, number of children
 * and number of adults. Values are read from NewHuntPreserverManager in onResume and written back
 * by saveMetadata on pause, on destroy and before moving on. One touch listener stores the pressed
 * button's target view and direction in tvCurrent and currentDirection, which updateTimerValue
 * then reads, both from the listener and from the repeating updateTask. Next may show
 * CrosshairTutorialActivity first; its OK result leads to CreateHuntActivity, and an OK result
 * from that closes this screen with the same data.
 */
package com.calnetix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.FontManager;

public class CreateHuntMetadataActivity extends BaseActivity {

	/**
	 * Request code for CreateHuntActivity; an OK result under it finishes this activity and passes
	 * the returned intent back.
	 */
	private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 3203;
	/**
	 * Request code for the tutorial; an OK result under it moves on to CreateHuntActivity.
	 */
	private static final int SHOW_TUTORIAL_REQUEST = 3204;

	/**
	 * Value view of the last touched stepper button, which selects the counter updateTimerValue
	 * changes; it is null after a touch on any other view, and the step then does nothing.
	 */
	private TextView tvCurrent;

	private ImageButton btTimerMinus;
	private ImageButton btTimerPlus;
	private ImageButton btChildrenMinus;
	private ImageButton btChildrenPlus;
	private ImageButton btAdultsMinus;
	private ImageButton btAdultsPlus;

	private TextView tvTimerValue;
	/**
	 * Timer runs from 30 to 120 in steps of 15, e.g. 105 plus one step gives 120, and 120 plus one
	 * step gives 135, which is clamped to 120.
	 */
	private int timerMinValue = 30;
	private int timerMaxValue = 120;
	/**
	 * The zero starting values are overwritten from the manager in onResume before anything is
	 * shown.
	 */
	private int timerValue = 0;
	private int timerDifference = 15;

	private TextView tvChildrenValue;
	private int childrenMinValue = 1;
	private int childrenMaxValue = 99;
	private int childrenValue = 0;
	private int childrenDifference = 1;

	private TextView tvAdultsValue;
	private int adultsMinValue = 1;
	private int adultsMaxValue = 99;
	private int adultsValue = 0;
	private int adultsDifference = 1;

	/**
	 * Multiplier for the step size: -1 for minus, 1 for plus, 0 for no button.
	 */
	private int currentDirection = 0;
	
	private String timerValueFormat = "%d";
	private String childrenValueFormat = "%d";
	private String adultsValueFormat = "%d";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_hunt_metadata_activity);

		// Binds views, listeners and fonts; the three value texts are filled later, in onResume.
		setupViews();
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
	    super.onConfigurationChanged(newConfig);
	    // Finds the views again and re-attaches every listener, without inflating the layout
	    // again.
	    setupViews();
	    
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Read on every resume, so the screen shows whatever the manager currently holds,
		// including what onPause stored before another screen came to the front.
		timerValue = NewHuntPreserverManager.getInstance().getHuntDuration();
		childrenValue = NewHuntPreserverManager.getInstance().getHuntNumberOfChildren();
		adultsValue = NewHuntPreserverManager.getInstance().getHuntNumberOfAdults();
		
		// Stored values are shown unclamped; a stored timer of 0 shows 0, and the first plus gives
		// 15, which is raised to the minimum 30.
		tvTimerValue.setText(String.format(timerValueFormat, timerValue));
		tvChildrenValue.setText(String.format(childrenValueFormat, childrenValue));
		tvAdultsValue.setText(String.format(adultsValueFormat, adultsValue));
		
	}

	@Override
	protected void onPause() {
		
		// Saved before super.onPause so the manager holds the current values whenever this screen
		// leaves the foreground.
		saveMetadata();
		
		super.onPause();
		
	}

	@Override
	protected void onDestroy() {
		
		saveMetadata();
		
		super.onDestroy();
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// Results other than OK, such as backing out of the tutorial, leave this screen open
		// unchanged.
		if (resultCode == RESULT_OK) {
			
			switch (requestCode) {
			case PREPARE_THIS_ACTIVITY_FOR_KILL:
				setResult(RESULT_OK, data);
				finish();
				break;
			case SHOW_TUTORIAL_REQUEST:
				goToNextActivity();
				break;
			}
			
		}
		
	}
	
	private void setupViews() {
		
		ImageButton btHdrClose = (ImageButton) findViewById(R.id.btHdrClose);
		btHdrClose.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				
				showConfimationDialog();
				
			}
		});
		
		ImageButton btPrev = (ImageButton) findViewById(R.id.btnPrev);
		btPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Goes back without setting a result; onPause still saves the values.
				finish();
				
			}
		});
		
		// Captured because inside the anonymous listener this refers to the listener, not the
		// activity.
		final BaseActivity activity = this;		
		ImageButton btNext = (ImageButton) findViewById(R.id.btnNext);
		btNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Saved first so the following screens read the current counts from the manager.
				saveMetadata();
				
				if (PreferencesManager.getInstance().getShowCrosshairTutorial()) {
					
					Intent i = new Intent();
					i.setClass(activity, CrosshairTutorialActivity.class);
					startActivityForResult(i, SHOW_TUTORIAL_REQUEST);
					
				}
				else {
					
					goToNextActivity();
					
				}
				
			}
		});
		
		// Shared by all six stepper buttons; it finds the pressed button by comparing it with the
		// button fields, which are assigned below but read only at touch time.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View view, MotionEvent event) {
	        	
	        	if (view.equals(btTimerMinus)) {
	        		
	        		currentDirection = -1;
	        		tvCurrent = tvTimerValue;
	        		
	        	}
	        	else if (view.equals(btTimerPlus)) {
	        	
	        		currentDirection = 1;
	        		tvCurrent = tvTimerValue;
	        		
	        	}
	        	else if (view.equals(btChildrenMinus)) {
	        		
	        		currentDirection = -1;
	        		tvCurrent = tvChildrenValue;
	        		
	        	}
	        	else if (view.equals(btChildrenPlus)) {
	        	
	        		currentDirection = 1;
	        		tvCurrent = tvChildrenValue;
	        		
	        	}
	        	else if (view.equals(btAdultsMinus)) {
	        	
	        		currentDirection = -1;
	        		tvCurrent = tvAdultsValue;
	        		
	        	}
	        	else if (view.equals(btAdultsPlus)) {
	        	
	        		currentDirection = 1;
	        		tvCurrent = tvAdultsValue;
	        		
	        	}
	        	else {
	        		
	        		currentDirection = 0;
	        		tvCurrent = null;
	        		
	        	}
	        	
	        	// A quick tap gives one step, applied on release. A hold adds a step at 400 ms and
	        	// then every delta ms, plus the release step; releasing at 450 ms gives two steps
	        	// in all.
	        	switch(event.getAction()) {
	        	
	        		case MotionEvent.ACTION_DOWN :
	        			
	        			// start repeating after a short hold
	        			handler.removeCallbacks(updateTask);
	        	        handler.postAtTime(updateTask, SystemClock.uptimeMillis() + 400);
	        	        
	        			break;
	        			
	        		case MotionEvent.ACTION_UP :
	        			
	        			handler.removeCallbacks(updateTask);
	        			updateTimerValue(currentDirection);
	        			
	        			break;
	        			
	        		case MotionEvent.ACTION_CANCEL :
	        			
	        			handler.removeCallbacks(updateTask);
	        			
	        			break;
	        			
	        	}
	        	
	            // Returning false leaves the event unconsumed, so the button still handles it
	            // itself.
	            return false;
	        }
		};
		
	    btTimerMinus = (ImageButton) findViewById(R.id.btTimerMinus);
	    btTimerMinus.setOnTouchListener(touchListener);
	    
	    btTimerPlus = (ImageButton) findViewById(R.id.btTimerPlus);
	    btTimerPlus.setOnTouchListener(touchListener);
	    
	    btChildrenMinus = (ImageButton) findViewById(R.id.btChildrenMinus);
	    btChildrenMinus.setOnTouchListener(touchListener);
	    
	    btChildrenPlus = (ImageButton) findViewById(R.id.btChildrenPlus);
	    btChildrenPlus.setOnTouchListener(touchListener);
	    
	    btAdultsMinus = (ImageButton) findViewById(R.id.btAdultsMinus);
	    btAdultsMinus.setOnTouchListener(touchListener);
	    
	    btAdultsPlus = (ImageButton) findViewById(R.id.btAdultsPlus);
	    btAdultsPlus.setOnTouchListener(touchListener);
	    
	    tvTimerValue = (TextView) findViewById(R.id.tvTimerValue);
	    tvChildrenValue = (TextView) findViewById(R.id.tvChildrenValue);
	    tvAdultsValue = (TextView) findViewById(R.id.tvAdultsValue);
	    
	    // Outside mega hunts the timer buttons are hidden but keep their space, the duration value
	    // stays visible and a hint is shown instead.
	    if (!NewHuntPreserverManager.getInstance().isMegaHunt()) {
	    	
	    	btTimerMinus.setVisibility(View.INVISIBLE);
	    	btTimerPlus.setVisibility(View.INVISIBLE);
	    	
	    	TextView tvHintMetadataDuration = (TextView) findViewById(R.id.tvHintMetadataDuration);
	    	tvHintMetadataDuration.setVisibility(View.VISIBLE);
	    	
	    }
		
		setStyle();
		
	}
	
	private void setStyle() {
		
		TextView tvMainTitle = (TextView) findViewById(R.id.tvMainTitle);
		// Only the title and description get translated text here; the other labels just receive
		// fonts.
		tvMainTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		tvMainTitle.setText(TranslationManager.getInstance().getTranslation("StartInfoTitle"));

		TextView tvMainDescription = (TextView) findViewById(R.id.tvMainDescription);
		tvMainDescription.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		tvMainDescription.setText(TranslationManager.getInstance().getTranslation("StartInfoDescription"));
		
		TextView tvTitleTime = (TextView) findViewById(R.id.tvTitleTime);
		tvTitleTime.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		TextView tvTitleChildren = (TextView) findViewById(R.id.tvTitleChildren);
		tvTitleChildren.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		TextView tvTitleAdults = (TextView) findViewById(R.id.tvTitleAdults);
		tvTitleAdults.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		// These locals shadow the fields of the same name but look up the same views.
		TextView tvTimerValue = (TextView) findViewById(R.id.tvTimerValue);
		tvTimerValue.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		TextView tvChildrenValue = (TextView) findViewById(R.id.tvChildrenValue);
		tvChildrenValue.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		TextView tvAdultsValue = (TextView) findViewById(R.id.tvAdultsValue);
		tvAdultsValue.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		TextView tvHintMetadataDuration = (TextView) findViewById(R.id.tvHintMetadataDuration);
		tvHintMetadataDuration.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
	}

	private void saveMetadata() {
		
		NewHuntPreserverManager.getInstance().setHuntDuration(timerValue);
		NewHuntPreserverManager.getInstance().setHuntNumberOfChildren(childrenValue);
		NewHuntPreserverManager.getInstance().setHuntNumberOfAdults(adultsValue);
		
	}
	
	private void goToNextActivity() {
		
		Intent i = new Intent();
		i.setClass(this, CreateHuntActivity.class);
		startActivityForResult(i, PREPARE_THIS_ACTIVITY_FOR_KILL);
		
	}
	
	/**
	 * Applies one step to the counter matching tvCurrent: copies its value, step, bounds and
	 * format into locals, adds direction times step, clamps, displays and writes the result back.
	 * Children at 99 with plus gives 100, which is clamped to 99; direction 0 keeps the value but
	 * still clamps it.
	 */
	private void updateTimerValue(int direction) {
		
		int currentValue = 0;
		int currentDifference = 0;
		int currentMinValue = 0;
		int currentMaxValue = 0;
		String currentFormat = "";
		
		if (tvCurrent != null) {
		
			if (tvCurrent.equals(tvTimerValue)) {
				
				currentValue = timerValue;
				currentDifference = direction * timerDifference;
				currentMinValue = timerMinValue;
				currentMaxValue = timerMaxValue;
				currentFormat = timerValueFormat;
				
			}
			else if (tvCurrent.equals(tvChildrenValue)) {
				
				currentValue = childrenValue;
				currentDifference = direction * childrenDifference;
				currentMinValue = childrenMinValue;
				currentMaxValue = childrenMaxValue;
				currentFormat = childrenValueFormat;
				
			}
			else if (tvCurrent.equals(tvAdultsValue)) {
			
				currentValue = adultsValue;
				currentDifference = direction * adultsDifference;
				currentMinValue = adultsMinValue;
				currentMaxValue = adultsMaxValue;
				currentFormat = adultsValueFormat;
				
			}
			
			currentValue = currentValue + currentDifference;
			
			if (currentValue < currentMinValue) {
				
				currentValue = currentMinValue;
				
			}
			else if (currentValue > currentMaxValue) {
				
				currentValue = currentMaxValue;
				
			}
			
			tvCurrent.setText(String.format(currentFormat, currentValue));
			
			// Stores the clamped value in the matching field so saveMetadata persists what is
			// displayed.
			if (tvCurrent.equals(tvTimerValue)) {
				
				timerValue = currentValue;
				
			}
			else if (tvCurrent.equals(tvChildrenValue)) {
				
				childrenValue = currentValue;
				
			}
			else if (tvCurrent.equals(tvAdultsValue)) {
			
				adultsValue = currentValue;
				
			}
			
		}
		
	}
	
	/**
	 * No only closes the dialog; Yes sets RESULT_OK without data and finishes this screen.
	 */
	private void showConfimationDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"));
		builder.setMessage(TranslationManager.getInstance().getTranslation("CancelNewHuntMessage"));
		builder.setNegativeButton(TranslationManager.getInstance().getTranslation("NOTitle"),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						dialog.cancel();
						
					}
				});
		
		builder.setPositiveButton(TranslationManager.getInstance().getTranslation("YESTitle"),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						dialog.cancel();
						
						setResult(RESULT_OK);
						finish();
						
					}
				});
		
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Milliseconds between repeated steps while a button stays pressed.
	 */
	private int delta = 100;
	/**
	 * Created with the activity, so it is bound to the thread that builds it, and updateTask runs
	 * there too.
	 */
	private Handler handler = new Handler();
	private Runnable updateTask = new Runnable() {
	   
		public void run() {
	        
			updateTimerValue(currentDirection);
			
	        // Removing before reposting keeps at most one pending copy of the task, so steps never
	        // double up.
	        handler.removeCallbacks(updateTask);
	        handler.postAtTime(this, SystemClock.uptimeMillis() + delta);
	        
	    }
	};

}
