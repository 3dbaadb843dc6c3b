/*
 * Plays the intro video from a path supplied by ThemeManager and then moves on to
 * GameAreYouReadyActivity. The same move happens when the video completes, when playback reports
 * an error, or when the path lookup throws a NullPointerException. The MediaPlayer handed over in
 * onPrepared is kept so the lifecycle callbacks can pause and resume it and onDestroy can release
 * it.
 */
package com.calnetix.activities.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.calnetix.R;
import com.calnetix.managers.ThemeManager;

/**
 * This class is responsible for displaying the intro movie at the start of the 
 * experience.
 * 
 */
public class GameIntroMovieActivity extends Activity {

	private VideoView vvIntro = null;
	/**
	 * Stays null until onPrepared runs, so an early onResume or onPause call throws, and the empty
	 * catch absorbs that.
	 */
	private MediaPlayer hiddenMP = null;
	private MediaController mc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("IntroMovie", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_intro_movie);
		setupViews();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onResume() {
		try {
			hiddenMP.start();
		} catch (Exception ex) {
			
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		try {
			hiddenMP.pause();
		} catch (Exception ex) {
			
		}
		super.onPause();
	}
	
	private void setupViews() {
		// setup media controller
		mc = new MediaController(this);
		
		// setup video view
		vvIntro = (VideoView)findViewById(R.id.vvIntro);
		// setup video file
		try {
			// A NullPointerException here skips the video and opens the next screen directly.
			vvIntro.setVideoPath(ThemeManager.getInstance().getResourceLocalPath("IntroMovie", "Video"));
		}
		catch (NullPointerException npe) {
			Intent i = new Intent();
    		i.setClass(GameIntroMovieActivity.this, GameAreYouReadyActivity.class);
    		startActivity(i);
    		finish();	
		}
		vvIntro.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Keeps the prepared player for pause, resume and release, which VideoView does
				// not otherwise expose here.
				hiddenMP = mp;
				vvIntro.setMediaController(mc);
		        vvIntro.requestFocus();
		        vvIntro.start();
				
			}
		});
		vvIntro.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
            	Intent i = new Intent();
        		i.setClass(GameIntroMovieActivity.this, GameAreYouReadyActivity.class);
        		startActivity(i);
        		finish();
            }
        });
		vvIntro.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				Intent i = new Intent();
        		i.setClass(GameIntroMovieActivity.this, GameAreYouReadyActivity.class);
        		startActivity(i);
        		finish();
				// Returning true marks the error as handled, so VideoView does not also call the
				// completion listener and start the next screen twice.
				return true;
			}
		});
	}
	
	/**
	 * Stop and release each have their own catch, so release still runs if stop throws
	 * IllegalStateException, and nulling the field prevents a second release.
	 */
	private void releaseVideo() {
		if (hiddenMP != null) {
			try {
				hiddenMP.stop();
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
			try {
				hiddenMP.release();
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
			hiddenMP = null;
		}
	}
	
	@Override
	protected void onStop() {
		Log.d("IntroMovie", "onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseVideo();
	}
	
}
