/*
 * Welcome screen that saves in preferences that it has been shown, then wires a next button that
 * opens HomeMenuActivity and finishes this screen. The title and description texts come from
 * translation keys, and their fonts come from FontManager. setupViews runs again on configuration
 * change, so the listener, the texts and the fonts are reapplied to the existing views.
 */
package com.calnetix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calnetix.R;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.utility.FontManager;

public class BetaInfoActivity extends BaseActivity 
{
	private ImageButton btNext;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.beta_info_activity);
        
        // Save welcome page is shown.
        PreferencesManager.getInstance().setWelcomeScreenShown(true);
        
        setupViews();
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	   super.onConfigurationChanged(newConfig);
	   
	   // setContentView is not called again here, so the views created in onCreate are reused and
	   // only their listener and texts are set again.
	   setupViews();
	} 
	
	private void setupViews()
	{
		btNext = (ImageButton)findViewById(R.id.btnNext);
        final Context activity = this;
        btNext.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{	
			    Intent i = new Intent();
				i.setClass(activity, HomeMenuActivity.class);
				startActivity(i);
				// Finishing removes this screen from the back stack, so pressing back in the home
				// menu does not return to the welcome page.
				BetaInfoActivity.this.finish(); 											
			}
		});
        
        // Localize title text
        TextView tvTitle = (TextView)findViewById(R.id.tvInfoTitle);
        tvTitle.setText(TranslationManager.getInstance().getTranslation("MenuWelcomeText")); 
        tvTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());
        
        // Localize description text
        TextView tvDescription = (TextView)findViewById(R.id.tvInfoDescription);
        tvDescription.setText(TranslationManager.getInstance().getTranslation("MenuNoteText"));  
        tvDescription.setTypeface(FontManager.getInstance(this).getLunchboxNormal());
	}
}
