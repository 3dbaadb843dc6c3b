package com.calnetix.activities.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.melletix.entities.ThemeItem;
import com.calnetix.R;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.managers.ThemeManager;

/**
 * Shown after the intro movie: asks the players whether they are ready, then sends them on to
 * find the start of the hunt.
 */
public class GameAreYouReadyActivity extends Activity {

	private ImageView ivBackground = null;
	private ImageView ivContent = null;
	private Button btnReady = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_are_you_ready_activity);
		setupViews();

		// Released in onDestroy under the same region and item names, so the two pairs must stay
		// the same.
		SoundProviderManager.getInstance(this).loadAndPlayCachedSound(ThemeManager.getInstance().getThemeItem("IntroAnimation", "Sound"));
	}

	private void setupViews() {
		// Theme images replace the layout's colours only where the theme has them.
		ivBackground = (ImageView) findViewById(R.id.ivBackground);
		Drawable background = ThemeManager.getInstance().getImageForRegionAndItemName("IntroAnimation", "Background");
		if (background != null) {
			ivBackground.setImageDrawable(background);
		}

		ivContent = (ImageView) findViewById(R.id.ivContent);
		ThemeItem item = ThemeManager.getInstance().getThemeItem("IntroAnimation", "Content");
		if (item != null) {
			AnimationDrawable animation = ThemeManager.getInstance().getAnimationForItem(item);
			ivContent.setImageDrawable(animation);
			animation.start();
		}

		btnReady = (Button) findViewById(R.id.btnReady);
		// Only the active image is checked; the state drawable is then built from the active and
		// the pushed images.
		if (ThemeManager.getInstance().getImageForRegionAndItemName("IntroAnimation", "MainButtonActive") != null) {
			btnReady.setBackgroundDrawable(ThemeManager.getInstance().getResourceForStatesByRegionAndItemNames("IntroAnimation", "MainButtonActive", "MainButtonPushed"));
		}
		btnReady.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(GameAreYouReadyActivity.this, GameFindStartActivity.class);
				// Whatever this screen was started with goes on to the find-start screen.
				i.putExtras(getIntent());
				startActivity(i);
				// Finished so back from the find-start screen does not return here.
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		SoundProviderManager.getInstance(this).stopAndReleaseCachedSound("IntroAnimation", "Sound");
		super.onDestroy();
	}
}
