/*
 * Confirmation screen that closes with RESULT_OK and an empty result Intent, whether the user taps
 * the next button or presses Back.
 */
package com.calnetix.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.calnetix.R;

public class MegaBoughtActivity extends BaseActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mega_bought_activity);
		setupViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Rebinds the click listener; the layout itself is not inflated again.
		setupViews();
	}

	private void setupViews()
	{
		//Setup next button
		ImageButton btNext = (ImageButton) findViewById(R.id.btnNext);
		btNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/* Listen for back button press */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent data = new Intent();
			setResult(RESULT_OK, data);
			finish();
		}
		// Returns true for every key, so all key events are consumed here, not just Back.
		return true;
	}

}
