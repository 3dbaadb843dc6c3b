/*
 * Shows a themed waiting screen: a background image and a looping animation taken from
 * ThemeManager's "Waiting" items. Both are applied in onStart, so they are set again each time the
 * activity becomes visible.
 */
package com.calnetix.activities.game;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.melletix.entities.ThemeItem;
import com.calnetix.R;
import com.calnetix.managers.ThemeManager;

public class GamePleaseWaitActivity extends Activity {
	
	private ImageView ivProgress = null;
	private ImageView ivBackground = null;
	private AnimationDrawable animation = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.game_please_wait);
	 }
	
	@Override 
	protected void onStart() {
		// Runs on every start, before super.onStart, so each start rebuilds the animation and
		// starts it again.
		setupViews();
		super.onStart();
	}
	
	private void setupViews() {
		// set background theme
		ivBackground = (ImageView)findViewById(R.id.ivPleaseWaitBackground);
		ThemeItem item = ThemeManager.getInstance().getThemeItem("Waiting", "Background");
		// If there is no themed background item, the image from the layout stays.
		if(item != null) {
			ivBackground.setImageDrawable(ThemeManager.getInstance().getImageForItem(item));
		}
		
		// set animation theme
		ivProgress = (ImageView)findViewById(R.id.ivPleaseWaitForeground);
		item = ThemeManager.getInstance().getThemeItem("Waiting", "Content");
		animation = ThemeManager.getInstance().getAnimationForItem(item);
		// Not one-shot, so the frames repeat until the activity goes away.
		animation.setOneShot(false);
		ivProgress.setImageDrawable(animation);
		animation.start();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
