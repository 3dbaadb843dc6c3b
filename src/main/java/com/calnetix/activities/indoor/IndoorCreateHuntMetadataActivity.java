/*
 * Edits three settings of a new indoor hunt: its duration and its counts of children and adults.
 * Each has plus and minus buttons that step once per tap and repeat while held. onResume loads the
 * values from NewHuntPreserverManager, and saveMetadata writes them back on pause, on destroy and
 * before moving on. All six buttons share one touch listener that stores a direction and a target
 * view in currentDirection and tvCurrent. updateTimerValue reads those two fields to step, clamp,
 * show and store the matching value. The next screen is started for a result, and an OK result
 * from it closes this screen too.
 */
package com.calnetix.activities.indoor;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.activities.BaseActivity;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.FontManager;

public class IndoorCreateHuntMetadataActivity extends BaseActivity {

	/**
	 * Request code for the next screen; when it returns RESULT_OK this screen passes the same data
	 * back and finishes as well.
	 */
	private static final int PREPARE_THIS_ACTIVITY_FOR_KILL = 3203;
	private static final int SHOW_TUTORIAL_REQUEST = 3204;
	
	private TextView tvTimerValue;
	private TextView tvChildrenValue;
	private TextView tvAdultsValue;
	private ImageButton btTimerMinus;
	private ImageButton btTimerPlus;
	private ImageButton btChildrenMinus;
	private ImageButton btChildrenPlus;
	private ImageButton btAdultsMinus;
	private ImageButton btAdultsPlus;
	
	/**
	 * Duration runs from 30 to 120 in steps of 15; it stays 0 until onResume loads the stored
	 * value.
	 */
	private int timerMinValue = 30;
	private int timerMaxValue = 120;
	private int timerValue = 0;
	private int timerDifference = 15;

	/**
	 * Children and adults both run from 1 to 99 in steps of 1.
	 */
	private int childrenMinValue = 1;
	private int childrenMaxValue = 99;
	private int childrenValue = 0;
	private int childrenDifference = 1;

	private int adultsMinValue = 1;
	private int adultsMaxValue = 99;
	private int adultsValue = 0;
	private int adultsDifference = 1;
	
	/**
	 * Set by the touch listener: -1 for a minus button, 1 for a plus button, and 0 with a null
	 * tvCurrent for any other view. Both updateTimerValue and the repeating task read them.
	 */
	private int currentDirection = 0;
	private TextView tvCurrent;
	
	private String timerValueFormat = "%d";
	private String childrenValueFormat = "%d";
	private String adultsValueFormat = "%d";
	
	/**
	 * Created without a Looper argument, so it posts to the thread that builds the activity, the
	 * UI thread, which lets updateTask change views.
	 */
	private Handler handler = new Handler();

	private Runnable updateTask = new Runnable() {

		@Override
		public void run() {
			// Applies one step, then reschedules itself 100 ms later. Removing pending copies
			// first keeps at most one queued, so a held button steps about ten times a second.
			updateTimerValue(currentDirection);
			handler.removeCallbacks(updateTask);
			handler.postAtTime(this, SystemClock.uptimeMillis() + 100);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.indoor_create_hunt_metadata_activity);
        
		setupViews();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setupViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloaded on every resume, so values saved in onPause survive a trip to another screen.
		// Stored values are shown as they are and are only clamped once a step is applied: a
		// stored 0 children becomes 1 after a tap on minus (0 - 1 = -1, clamped to 1).
		timerValue = NewHuntPreserverManager.getInstance().getHuntDuration();
		childrenValue = NewHuntPreserverManager.getInstance().getHuntNumberOfChildren();
		adultsValue = NewHuntPreserverManager.getInstance().getHuntNumberOfAdults();

		tvTimerValue.setText(String.format(timerValueFormat, timerValue));
		tvChildrenValue.setText(String.format(childrenValueFormat, childrenValue));
		tvAdultsValue.setText(String.format(adultsValueFormat, adultsValue));
	}
	
	/**
	 * Stores the values when the screen leaves the foreground, so onResume reloads the current edits.
	 */
	@Override
	protected void onPause() {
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

		// Only OK results act; any other result leaves this screen open with its values.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PREPARE_THIS_ACTIVITY_FOR_KILL:
				// -1 is Activity.RESULT_OK, so this screen hands the next screen's OK result and
				// data on to its own caller and closes.
				setResult(-1, data); 
				finish();
				break;
			case SHOW_TUTORIAL_REQUEST:
				goToNextActivity();
				break;
			}
		}
	}
	
	/**
	 * Called again on configuration changes against the same layout; the set...Listener calls
	 * replace the earlier listeners rather than adding more.
	 */
	private void setupViews() {
		ImageButton btHdrClose = (ImageButton)findViewById(R.id.btHdrClose);
		btHdrClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// show dialog box
				final AlertDialog.Builder builder = new AlertDialog.Builder(IndoorCreateHuntMetadataActivity.this);
				
				builder.setMessage(TranslationManager.getInstance().getTranslation("CancelNewHuntMessage"));
				builder.setNegativeButton(TranslationManager.getInstance().getTranslation("NOTitle"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.setPositiveButton(TranslationManager.getInstance().getTranslation("YESTitle"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Reports RESULT_OK with no data and closes; onPause still saves the
						// current values.
						setResult(-1);
						finish();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		ImageButton btPrev  = (ImageButton)findViewById(R.id.btnPrev);
		btPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is saved here; onPause stores the values as the screen leaves.
				finish();
			}
		});
		
		ImageButton btNext = (ImageButton)findViewById(R.id.btnNext);
		btNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stores the values at once, before the next screen is started.
				saveMetadata();
				goToNextActivity();
			}
		});
		
		// Maps the touched view to a direction and a target, then uses the action to schedule,
		// cancel or apply steps.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (v.equals(btTimerMinus)) {
					currentDirection = -1;
					tvCurrent = tvTimerValue;
				} else if (v.equals(btTimerPlus)) {
					currentDirection = 1;
					tvCurrent = tvTimerValue;
				} else if (v.equals(btChildrenMinus)) {
					currentDirection = -1;
					tvCurrent = tvChildrenValue;
				} else if (v.equals(btChildrenPlus)) {
					currentDirection = 1;
					tvCurrent = tvChildrenValue;
				} else if (v.equals(btAdultsMinus)) {
					currentDirection = -1;
					tvCurrent = tvAdultsValue;
				} else if (v.equals(btAdultsPlus)) {
					currentDirection = 1;
					tvCurrent = tvAdultsValue;
				} else {
					currentDirection = 0;
					tvCurrent = null;
				}
				
				int action = event.getAction();
				
				// A press schedules the first repeat 400 ms out, so a short tap never repeats. The
				// removal first drops any task left over from an earlier press.
				if (action == MotionEvent.ACTION_DOWN) {
					handler.removeCallbacks(updateTask);
					handler.postAtTime(updateTask, SystemClock.uptimeMillis() + 400);
				} else if (action == MotionEvent.ACTION_UP) {
					handler.removeCallbacks(updateTask);
					updateTimerValue(currentDirection);
				} else if (action == MotionEvent.ACTION_CANCEL) {
					handler.removeCallbacks(updateTask);
				}
				
				// Returning false lets the button's own touch handling run as well.
				return false;
			}
		};
		
		btTimerMinus = (ImageButton)findViewById(R.id.btTimerMinus);
		btTimerMinus.setOnTouchListener(onTouchListener);
		
		btTimerPlus = (ImageButton)findViewById(R.id.btTimerPlus);
		btTimerPlus.setOnTouchListener(onTouchListener);

		
		btChildrenMinus = (ImageButton)findViewById(R.id.btChildrenMinus);
		btChildrenMinus.setOnTouchListener(onTouchListener);
		
		btChildrenPlus = (ImageButton)findViewById(R.id.btChildrenPlus);
		btChildrenPlus.setOnTouchListener(onTouchListener);

		
		btAdultsMinus = (ImageButton)findViewById(R.id.btAdultsMinus);
		btAdultsMinus.setOnTouchListener(onTouchListener);
		
		btAdultsPlus = (ImageButton)findViewById(R.id.btAdultsPlus);
		btAdultsPlus.setOnTouchListener(onTouchListener);
		
		tvTimerValue = (TextView)findViewById(R.id.tvTimerValue);
		tvChildrenValue = (TextView)findViewById(R.id.tvChildrenValue);
		tvAdultsValue = (TextView)findViewById(R.id.tvAdultsValue);

		// Without isMega the duration buttons are hidden and a hint is shown, so the duration
		// stays at its loaded value.
		if(!PurchasesManager.getInstance().isMega()) {
			btTimerMinus.setVisibility(View.INVISIBLE);
			btTimerPlus.setVisibility(View.INVISIBLE);
			
			ImageView ivHintMetadataDuration = (ImageView)findViewById(R.id.ivHintMetadataDuration);
			ivHintMetadataDuration.setVisibility(View.VISIBLE);
			
			TextView tvHintMetadataDuration = (TextView)findViewById(R.id.tvHintMetadataDuration);
			tvHintMetadataDuration.setVisibility(View.VISIBLE);
		}
		
		setStyle();
	}
	
	/**
	 * The value views only get a font here; their numbers come from onResume and updateTimerValue.
	 */
	private void setStyle() {

		TextView tvMainTitle = (TextView) findViewById(R.id.tvMainTitle);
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

		TextView tvTimerValue = (TextView) findViewById(R.id.tvTimerValue);
		tvTimerValue.setTypeface(FontManager.getInstance(this).getLunchboxBold());

		TextView tvChildrenValue = (TextView) findViewById(R.id.tvChildrenValue);
		tvChildrenValue.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		
		TextView tvAdultsValue = (TextView) findViewById(R.id.tvAdultsValue);
		tvAdultsValue.setTypeface(FontManager.getInstance(this).getLunchboxBold());

		TextView tvHintMetadataDuration = (TextView) findViewById(R.id.tvHintMetadataDuration);
		tvHintMetadataDuration.setTypeface(FontManager.getInstance(this).getLunchboxBold());
	}
	
	/**
	 * Writes the three current values to the shared NewHuntPreserverManager instance that onResume
	 * reads from.
	 */
	private void saveMetadata() {
		NewHuntPreserverManager.getInstance().setHuntDuration(timerValue);
		NewHuntPreserverManager.getInstance().setHuntNumberOfChildren(childrenValue);
		NewHuntPreserverManager.getInstance().setHuntNumberOfAdults(adultsValue);
	}
	
	/**
	 * Uses PREPARE_THIS_ACTIVITY_FOR_KILL so that onActivityResult closes this screen when the
	 * next one returns OK.
	 */
	private void goToNextActivity(){
		Intent nextIntent = new Intent();
		nextIntent.setClass(IndoorCreateHuntMetadataActivity.this, IndoorCreateHuntActivity.class);
		
		startActivityForResult(nextIntent, PREPARE_THIS_ACTIVITY_FOR_KILL);
	}
	
	/**
	 * Moves the value shown in tvCurrent one step in the given direction, clamps it to that
	 * value's range, shows it and stores it in the matching field. A direction of 0 just shows the
	 * value again.
	 */
	private void updateTimerValue(int direction) {
		int currentValue = 0;
		int currentDifference = 0;
		int currentMinValue = 0;
		int currentMaxValue = 0;
		String currentFormat = "";

		// With no target, as after touching a view other than the six buttons, nothing changes.
		if (tvCurrent != null) {
			if (tvCurrent.equals(tvTimerValue)) {
				currentValue = timerValue;
				currentDifference = direction * timerDifference;
				currentMinValue = timerMinValue;
				currentMaxValue = timerMaxValue;
				currentFormat = timerValueFormat;
			} else if (tvCurrent.equals(tvChildrenValue)) {
				currentValue = childrenValue;
				currentDifference = direction * childrenDifference;
				currentMinValue = childrenMinValue;
				currentMaxValue = childrenMaxValue;
				currentFormat = childrenValueFormat;
			} else if (tvCurrent.equals(tvAdultsValue)) {
				currentValue = adultsValue;
				currentDifference = direction * adultsDifference;
				currentMinValue = adultsMinValue;
				currentMaxValue = adultsMaxValue;
				currentFormat = adultsValueFormat;
			}
	
			// Timer 120 plus 15 gives 135, which is set back to 120. Timer 30 minus 15 gives 15,
			// which is set back to 30. A stored 50 plus 15 gives 65, which is kept.
			currentValue += currentDifference;
			
			if (currentValue < currentMinValue) {
				currentValue =  currentMinValue;
			} else if (currentValue > currentMaxValue) {
				currentValue =  currentMaxValue;
			}
	
			tvCurrent.setText(String.format(currentFormat, currentValue));

			// The clamped result goes back to its field, where the next step and saveMetadata read
			// it.
			if (tvCurrent.equals(tvTimerValue)) {
				timerValue = currentValue;
			} else if (tvCurrent.equals(tvChildrenValue)) {
				childrenValue = currentValue;
			} else if (tvCurrent.equals(tvAdultsValue)) {
				adultsValue = currentValue;
			}
		}	
	}
}
