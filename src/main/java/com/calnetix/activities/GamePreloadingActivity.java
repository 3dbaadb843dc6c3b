/*
 * Shows a timed preloading checklist before a hunt starts and returns the player's choice to the
 * activity that started it. On creation it checks that a camera can be opened. If so, a message
 * chain on hRefresh ticks one of four checkboxes each second, and the last tick enables the start
 * button and swaps the loader animation for a static logo. Start finishes with RESULT_OK and Back
 * with RESULT_CANCELED; the camera-missing dialog instead sends the user to the home menu in a
 * cleared task. preloadFinished links the last tick to onConfigurationChanged, so a finished state
 * survives a layout rebuild.
 */
package com.calnetix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.splunk.mint.Mint;
import com.calnetix.R;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.FontManager;

public class GamePreloadingActivity extends BaseActivity {
	
	public static String TAG = "GamePreloadingActivity"; 
	
	/**
	 * Delay in milliseconds between checklist ticks; four ticks put the start button on screen
	 * about 4 s after onCreate.
	 */
	private static final int UPDATE_INTERVAL = 1000;
	
	/**
	 * Message ids for hRefresh, handled in this order; each case schedules the next one.
	 */
	private static final int HANDLER_PRELOADED_ADVENTURE = 0;
	private static final int HANDLER_PRELOADED_ROUTE = 1;
	private static final int HANDLER_PRELOADED_ASSIGNMENTS = 2;
	private static final int HANDLER_PRELOADED_PRIZE = 3;
	
	private ImageView ivPreloadingAdventure;
	private ImageView ivPreloadingRoute;
	private ImageView ivPreloadingAssignments;
	private ImageView ivPreloadingPrize;
	private Button btStart;	
	/**
	 * Loader animation on the logo view; setupViews creates and starts it, and the last tick stops
	 * it.
	 */
	private AnimationDrawable loaderAnimation = null;
	
	private ImageView ivCalnetixLogo = null;
	
	boolean notAccurate = false;
	boolean checked = false;
	/**
	 * Set at the last tick so onConfigurationChanged knows to replay it.
	 */
	private boolean preloadFinished = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_preloading_activity);
        setupViews();
        // Without a camera the chain never starts, so the start button stays hidden and the dialog
        // is the only way out.
        if (checkIsCameraAvailable()) 
		{
        	hRefresh.sendEmptyMessageDelayed(HANDLER_PRELOADED_ADVENTURE, UPDATE_INTERVAL);
		} else {
			showCameraNotAvailableDialog();
		}        
    }
    
    /**
     * Reports whether a camera could be obtained; any exception counts as unavailable.
     */
    private boolean checkIsCameraAvailable() {
		boolean available = false;
		Camera cam = null;
		try {					
			cam = Camera.open();
			// Camera.open() returns null when there is no back-facing camera, so a second open
			// call is tried with the back-facing constant as the id.
			if (cam == null){
				cam = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			}
			
			if (cam != null) available = true;
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), "Failed to open Camera.");
			e.printStackTrace();
		} finally {
			if (cam != null) 
			{
				cam.release();
			}
		}
		return available;
	}
    
    /**
     * The dialog cannot be cancelled, so OK is the only exit; it opens the home menu in a new,
     * cleared task and finishes this screen.
     */
    private void showCameraNotAvailableDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(TranslationManager.getInstance().getTranslation("CameraNotAvailable"))
			.setTitle(TranslationManager.getInstance().getTranslation("WarningTitle"))
				.setCancelable(false)
				.setPositiveButton(R.string.btnOkText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
				               	Intent i = new Intent();
								i.setClass(GamePreloadingActivity.this, HomeMenuActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);
								GamePreloadingActivity.this.finish();
							}
						}
			);

		AlertDialog alert = builder.create();
		alert.show();
	}
    
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may update
	 * views.
	 */
	private Handler hRefresh = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) {
			// Each case posts the next tick before marking its own row, which gives adventure at 1
			// s, route at 2 s, assignments at 3 s and prize at 4 s.
			case HANDLER_PRELOADED_ADVENTURE:
				hRefresh.sendEmptyMessageDelayed(HANDLER_PRELOADED_ROUTE, UPDATE_INTERVAL);
				ivPreloadingAdventure.setBackgroundResource(R.drawable.lr_checkbox_checked);
				break;
			case HANDLER_PRELOADED_ROUTE:
				hRefresh.sendEmptyMessageDelayed(HANDLER_PRELOADED_ASSIGNMENTS, UPDATE_INTERVAL);
				ivPreloadingRoute.setBackgroundResource(R.drawable.lr_checkbox_checked);
				break;
			case HANDLER_PRELOADED_ASSIGNMENTS:
				hRefresh.sendEmptyMessageDelayed(HANDLER_PRELOADED_PRIZE, UPDATE_INTERVAL);
				ivPreloadingAssignments.setBackgroundResource(R.drawable.lr_checkbox_checked);
				break;
			// The last tick posts nothing further, which ends the chain; onConfigurationChanged
			// may send it again, so it only sets state and views that can be set twice.
			case HANDLER_PRELOADED_PRIZE:
				ivPreloadingPrize.setBackgroundResource(R.drawable.lr_checkbox_checked);
				preloadFinished = true;
				btStart.setEnabled(true);
				btStart.setVisibility(View.VISIBLE);
				// loaderAnimation here is the one created by the most recent setupViews call.
				if (loaderAnimation != null){
					loaderAnimation.stop();
				}
				if (ivCalnetixLogo != null){
					ivCalnetixLogo.setImageResource(R.drawable.hmmn_logo);
				}
				
				break;
			default:
			}
		}
	};
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig);
    	// Rebuilding the views disables and hides the start button and resets the logo animation;
    	// once the last tick has run it is replayed to restore them, but ticks already shown are
    	// not redone if the layout is reinflated.
    	setupViews();
    	if (preloadFinished) {
    		hRefresh.sendEmptyMessage(HANDLER_PRELOADED_PRIZE);
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		boolean handled = false;
		// Back cancels, and GamePlayersChooserActivity reacts to that cancel by unblocking its
		// background music.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			setResult(RESULT_CANCELED);
			finish();
			handled = true;
		}
		// Any other key falls through to the default handling.
		return (handled) ? handled : super.onKeyDown(keyCode, event);
	}
    
    private void setupViews() 
	{
		// The button starts disabled and invisible; only the prize tick reveals it.
		btStart = (Button) findViewById(R.id.btStart);
		btStart.setEnabled(false);
		btStart.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Logs the hunt-start event through the Mint library, then returns RESULT_OK,
					// which makes the chooser play the intro.
					Mint.logEvent(CalnetixConstants.EVENT_HUNT_STARTED);
					setResult(RESULT_OK);
					finish();
				}
			}
		);
		btStart.setVisibility(View.INVISIBLE);
		
		ivPreloadingAdventure = (ImageView) findViewById(R.id.ivPreloadingAdventure);
		ivPreloadingRoute = (ImageView) findViewById(R.id.ivPreloadingRoute);
		ivPreloadingAssignments = (ImageView) findViewById(R.id.ivPreloadingAssignments);
		ivPreloadingPrize = (ImageView) findViewById(R.id.ivPreloadingPrize);
				
		ivCalnetixLogo = (ImageView) findViewById(R.id.ivCalnetixLogo);
		
		//start the loader animation
		
		ivCalnetixLogo.setImageDrawable(getResources().getDrawable(R.drawable.waiting_screen_animation));
		loaderAnimation = (AnimationDrawable)ivCalnetixLogo.getDrawable();
		
		if (loaderAnimation != null){
			loaderAnimation.start();
		}
		
		TextView tvPreloadingTitle = (TextView) findViewById(R.id.tvPreloadingTitle);
		TextView tvPreloadingAdventure = (TextView) findViewById(R.id.tvPreloadingAdventure);
		TextView tvPreloadingRoute = (TextView) findViewById(R.id.tvPreloadingRoute);
		TextView tvPreloadingAssignments = (TextView) findViewById(R.id.tvPreloadingAssignments);
		TextView tvPreloadingPrize = (TextView) findViewById(R.id.tvPreloadingPrize);
		tvPreloadingTitle.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		tvPreloadingAdventure.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		tvPreloadingRoute.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		tvPreloadingAssignments.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		tvPreloadingPrize.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
		
		tvPreloadingTitle.setText(TranslationManager.getInstance().getTranslation("ThemeLoadingDescription"));
		tvPreloadingAdventure.setText(TranslationManager.getInstance().getTranslation("ThemeLoadingFirstTitle"));
		tvPreloadingRoute.setText(TranslationManager.getInstance().getTranslation("ThemeLoadingSecondTitle"));
		tvPreloadingAssignments.setText(TranslationManager.getInstance().getTranslation("ThemeLoadingThirdTitle"));
		tvPreloadingPrize.setText(TranslationManager.getInstance().getTranslation("ThemeLoadingFourthTitle"));
	}
}
