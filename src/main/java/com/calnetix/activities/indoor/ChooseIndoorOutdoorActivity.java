/*
 * Shows two image buttons for choosing where to play. Indoor opens IndoorSelectThemeActivity, and
 * outside opens SelectThemeActivity, each through an explicit intent. This screen stays on the
 * back stack, so Back returns here.
 */
package com.calnetix.activities.indoor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.calnetix.R;
import com.calnetix.activities.BaseActivity;
import com.calnetix.activities.SelectThemeActivity;

public class ChooseIndoorOutdoorActivity extends BaseActivity {

	private ImageButton btnIndoor;
	private ImageButton btnOutside;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_indoor_outdoor);
		// Must follow setContentView, because the buttons are looked up in the inflated layout.
		setupViews();
	}

	private void setupViews() {

		btnIndoor = (ImageButton) findViewById(R.id.btnIndoor);
		btnOutside = (ImageButton) findViewById(R.id.btnOutside);

		btnIndoor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent i = new Intent(ChooseIndoorOutdoorActivity.this,
						IndoorSelectThemeActivity.class);
				startActivity(i);

			}
		});

		btnOutside.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ChooseIndoorOutdoorActivity.this,
						SelectThemeActivity.class);
				startActivity(i);
			}
		});

	}
}
