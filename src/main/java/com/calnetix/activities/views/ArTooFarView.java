/*
 * Shows one image that calls the delegate's showCompassOnFarAwayAction when tapped. When the theme
 * manager reports a valid theme for 1, a themed drawable loaded by file name replaces the image's
 * background.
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

public class ArTooFarView extends LinearLayout {
	
	/**
	 * Null until setDelegate is called, and taps are dropped until then; the listener reads it at
	 * click time.
	 */
	private IARViewAction iARViewAction = null;
	
	public ArTooFarView(Context context) {
		super(context);
		init(context);
	}

	public ArTooFarView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		View.inflate(context, R.layout.ar_too_far_layout, this);
		setListeners();
		setTheme();
	}
	
	private void setTheme(){
		if(ThemeManager.getInstance().hasValidTheme(1)){
			ImageView ivTooFar = (ImageView) findViewById(R.id.ivTooFar);
			
			Drawable ivTooFarDrawable = (Drawable) ThemeManager.getInstance().getImageForFileName("little_gusar.png");
			// If the themed file is missing, the layout's own background stays.
			if(ivTooFarDrawable != null){
				ivTooFar.setBackgroundDrawable(ivTooFarDrawable);
			}
		}
	}
	
	private void setListeners(){
		ImageView ivTooFar = (ImageView) findViewById(R.id.ivTooFar);
		
		ivTooFar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(iARViewAction != null){
					iARViewAction.showCompassOnFarAwayAction();
				}
			}
		});
		
	}
	
	public void setDelegate(IARViewAction iARViewAction){
		this.iARViewAction = iARViewAction;
	}
}
