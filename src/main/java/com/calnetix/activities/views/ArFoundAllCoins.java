/*
 * Shows one image that, when tapped, asks the delegate to move to the next step. When the theme
 * manager reports a valid theme for 1, a themed drawable loaded by file name replaces the image's
 * background. The layout is inflated first because both the listener setup and the theming find
 * the image by id among the inflated children.
 */
package com.calnetix.activities.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melletix.interfaces.IARViewAction;
import com.calnetix.R;
import com.calnetix.managers.ThemeManager;

public class ArFoundAllCoins extends LinearLayout {
	
	/**
	 * Null until setDelegate is called, so taps before then do nothing; the listener reads this
	 * field at click time.
	 */
	private IARViewAction iARViewAction = null;

	public ArFoundAllCoins(Context context) {
		super(context);
		init(context);
	}

	public ArFoundAllCoins(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		View.inflate(context, R.layout.ar_found_all_coins, this);
		setListeners();		
		setTheme();
	}
	
	private void setTheme(){
		if(ThemeManager.getInstance().hasValidTheme(1)){
			ImageView ivFound = (ImageView) findViewById(R.id.ivFound);
			
			Drawable ivFoundDrawable = (Drawable) ThemeManager.getInstance().getImageForFileName("ar_pirate_found_all_colectables.png");
			if(ivFoundDrawable != null){
				ivFound.setBackgroundDrawable(ivFoundDrawable);
			}
		}
	}
	
	private void setListeners(){
		ImageView ivFound = (ImageView) findViewById(R.id.ivFound);
		
		ivFound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(iARViewAction != null){
					iARViewAction.moveToNextStepAction();
				}
			}
		});
		
	}
	
	public void setDelegate(IARViewAction iARViewAction){
		this.iARViewAction = iARViewAction;
	}
}
