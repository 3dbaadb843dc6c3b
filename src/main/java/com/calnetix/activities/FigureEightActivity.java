/*
 * Shows a compass calibration screen with a translated title and description, plus an info overlay
 * that appears by itself only on the first visit, tracked by a PreferencesManager flag, and that
 * the help icon reopens. The continue icon returns RESULT_OK; the exit icon asks for confirmation
 * in an AlertDialog before returning RESULT_CANCELED, while the back key returns RESULT_CANCELED
 * without asking.
 */
package com.calnetix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FontManager;

public class FigureEightActivity extends BaseActivity
{
	/**
	 * Loaded from the asset font on each onCreate and used only for the title and description; the
	 * overlay texts and its button take their bold font from FontManager instead.
	 */
	private Typeface tfBold;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.figure_eight_activity);
		
		tfBold = Typeface.createFromAsset(getAssets(), "fonts/Lunchbox_Bold.otf");
		
		setupViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void setupViews() 
	{
		final RelativeLayout rlInfoDialogOverlay = (RelativeLayout) findViewById(R.id.rlInfoDialogOverlay);
		
		// The flag is saved as soon as the overlay is shown, not when it is closed, so leaving the
		// screen with the overlay open still counts as shown.
		if (!PreferencesManager.getInstance().getInfoDialogShownCompass())
		{
			rlInfoDialogOverlay.setVisibility(View.VISIBLE);
			
			PreferencesManager.getInstance().setInfoDialogShownCompass(true);
		}
		
		ImageView ivCloseInfoOverlay = (ImageView) findViewById(R.id.ivCloseInfoOverlay);
		// The close icon and the OK button both just hide the overlay; neither changes the
		// preference flag.
		ivCloseInfoOverlay.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				rlInfoDialogOverlay.setVisibility(View.GONE);
			}
		});
		
		ResponsiveButton btnInfoOK = (ResponsiveButton) findViewById(R.id.btnInfoOK);
		btnInfoOK.setTypeface(FontManager.getInstance(this).getLunchboxBold());
		btnInfoOK.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				rlInfoDialogOverlay.setVisibility(View.GONE);
			}
		});
		
		TextView tvInfoTitle = (TextView) findViewById(R.id.tvInfoTitle);
		tvInfoTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold() );
		tvInfoTitle.setText(TranslationManager.getInstance().getTranslation("PopupPlayTitle"));
		
		TextView tvInfoDescription = (TextView) findViewById(R.id.tvInfoDescription);
		tvInfoDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold() );
		tvInfoDescription.setText(TranslationManager.getInstance().getTranslation("PopupPlayText"));
		
		ImageView btnHelp = (ImageView) findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) {
				rlInfoDialogOverlay.setVisibility(View.VISIBLE);
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
		tvTitle.setTypeface(tfBold);
		tvDescription.setTypeface(tfBold);
		tvTitle.setText(TranslationManager.getInstance().getTranslation("CompassCalibrationTitle"));
		// Only the description passes through unescape, so its translation may carry literal
		// backslash sequences; the title is set as is.
		tvDescription.setText(unescape(TranslationManager.getInstance().getTranslation("CompassCalibrationDescription")));
		
		ImageView ivContinue = (ImageView) findViewById(R.id.ivContinue);
		ivContinue.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The only path in this class that returns RESULT_OK.
				FigureEightActivity.this.setResult(RESULT_OK);
				FigureEightActivity.this.finish();
				
			}
		});
		
		ImageView ivExit = (ImageView) findViewById(R.id.ivExit);
		ivExit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(FigureEightActivity.this);
				builder.setMessage(FigureEightActivity.this.getResources().getString(R.string.end_game_message));
				builder.setTitle(FigureEightActivity.this.getResources().getString(R.string.question_title));
				builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() 
				{
	           	   	public void onClick(DialogInterface dialog, int id) 
	           	   	{
	           	   		// Yes cancels the dialog before finishing; No only cancels it and leaves
	           	   		// the screen open.
	           	   		dialog.cancel();
	           	   		FigureEightActivity.this.setResult(RESULT_CANCELED);
	           	   		FigureEightActivity.this.finish();
	           	   	}
				});
				builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						
						dialog.cancel();
					}
				});
		    
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	// Turns literal "\n" and "\t" sequences from the translation into real line breaks and tabs
	private String unescape(String description) 
	{
		// Example: a translation holding a backslash followed by n becomes a real line break; the
		// regex "\\\\n" matches one backslash then n, and in the replacement the backslash escapes
		// the newline after it. A null description throws NullPointerException here.
		return description.replaceAll("\\\\n", "\\\n").replaceAll("\\\\t", "\\\t");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Back skips the confirmation dialog that the exit icon shows, and returning true
			// stops the default back handling.
			FigureEightActivity.this.setResult(RESULT_CANCELED);
			FigureEightActivity.this.finish();	
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
