/*
 * Shows a static help layout whose only behaviour is a back button that closes the screen.
 * setupViews runs both on creation and after a configuration change, and rebinds the listener on
 * the same views.
 */
package com.calnetix.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.calnetix.R;

public class HuntUnfoldedHelpActivity extends Activity {

	private ImageButton btnBack = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hunt_unfolded_help_activity);

		setupViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupViews();
	}

	private void setupViews() {

		btnBack = (ImageButton) findViewById(R.id.btnBack);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
	}
}
