/*
 * Help panel whose close button and help image each forward taps to a different delegate callback:
 * the button calls cancelHelpAction and the image calls helpAction. Construction inflates the
 * layout, attaches the listeners and then applies the theme. The listeners read the delegate at
 * click time, so setDelegate can be called after construction. Theming runs only when the theme
 * manager reports a valid theme for 1. It swaps the backgrounds of the map container, the help
 * image, the top and bottom text images and the close button.
 */
package com.calnetix.activities.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melletix.interfaces.IARViewAction;
import com.calnetix.R;
import com.calnetix.managers.ThemeManager;

public class ArHelpView extends LinearLayout {
	
	/**
	 * Null until setDelegate is called; both click handlers ignore taps while it is null.
	 */
	private IARViewAction iARViewAction = null;
	
	public ArHelpView(Context context) {
		super(context);
		init(context);
	}

	public ArHelpView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		View.inflate(context, R.layout.ar_help_layout, this);
		setListeners();
		setTheme();
	}
	
	private void setTheme(){
		// Each drawable is checked on its own, so a missing file leaves only that view with its
		// layout background while the others still change.
		if(ThemeManager.getInstance().hasValidTheme(1)){
			ImageView ivHelp = (ImageView) findViewById(R.id.ivHelp);
			ImageView ivHelpTop = (ImageView) findViewById(R.id.ivHelpTop);
			ImageView ivHelpBottom = (ImageView) findViewById(R.id.ivHelpBottom);
			RelativeLayout mapRelLayout = (RelativeLayout) findViewById(R.id.mapRelLayout);
			Button btClose = (Button) findViewById(R.id.btClose);
			
			Drawable mapRelLayoutDrawable = (Drawable) ThemeManager.getInstance().getImageForFileName("bg_2spot.png");
			if(mapRelLayoutDrawable != null){
				mapRelLayout.setBackgroundDrawable(mapRelLayoutDrawable);
			}
			
			Drawable ivHelpDrawable = (Drawable) ThemeManager.getInstance().getImageForFileName("girl_pirate.png");
			if(ivHelpDrawable != null){
				ivHelp.setBackgroundDrawable(ivHelpDrawable);
			}
			
			Drawable ivHelpTopDrawable = (Drawable) ThemeManager.getInstance().getImageForFileName("help_text_top.png");
			if(ivHelpTopDrawable != null){
				ivHelpTop.setBackgroundDrawable(ivHelpTopDrawable);
			}
			
			Drawable ivHelpBottomDrawable = (Drawable) ThemeManager.getInstance().getImageForFileName("help_text_bottom.png");
			if(ivHelpBottomDrawable != null){
				ivHelpBottom.setBackgroundDrawable(ivHelpBottomDrawable);
			}
			
			// The close button gets a state list built from a normal image and a pressed image, so
			// it looks different while held down.
			StateListDrawable btCloseDrawable = (StateListDrawable) ThemeManager.getInstance().getResourceForStates("cancel_button.png", "cancel_button_pressed.png");
			if(btCloseDrawable != null){
				btClose.setBackgroundDrawable(btCloseDrawable);
			}
		}
	}
	
	private void setListeners(){
		Button btClose = (Button) findViewById(R.id.btClose);
		ImageView ivHelp = (ImageView) findViewById(R.id.ivHelp);
		
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(iARViewAction != null){
					iARViewAction.cancelHelpAction();
				}
			}
		});
		
		ivHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(iARViewAction != null){
					iARViewAction.helpAction();
				}
			}
		});
	}
		
	public void setDelegate(IARViewAction iARViewAction){
		this.iARViewAction = iARViewAction;
	}
}
