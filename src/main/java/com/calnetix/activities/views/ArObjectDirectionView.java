/*
 * Shows a rotating shine image behind a small compass image, plus a button that asks the delegate
 * to move to the next step. Construction inflates the layout and starts the rotation animation,
 * loaded from resources, on the shine image. It then applies the theme and wires up the button.
 * Theming runs only when the theme manager reports a valid theme for 1, and replaces the
 * backgrounds of the shine image, the compass text image and the button.
 */
package com.calnetix.activities.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melletix.interfaces.IARViewAction;
import com.calnetix.R;
import com.calnetix.managers.ThemeManager;

public class ArObjectDirectionView extends LinearLayout{
	
	/**
	 * Read at click time, so a delegate set after construction still receives the tap; while it is
	 * null, taps are ignored.
	 */
	private IARViewAction iARViewAction = null;
	
	public ArObjectDirectionView(Context context) {
		super(context);
		init(context);
	}

	public ArObjectDirectionView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		View.inflate(context, R.layout.ar_arrow_layout, this);
		
		// The animation starts before theming; setTheme changes only the background, so the
		// rotation keeps running on the same view.
		Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.rotation);
        ImageView ivShineImage = (ImageView) findViewById(R.id.ivShineImage);
        ivShineImage.startAnimation(rotation);
        
        setTheme();
        setListeners();
	}
	
	private void setTheme(){
		
        if(ThemeManager.getInstance().hasValidTheme(1)){
        	
        	ImageView ivShineImage = (ImageView) findViewById(R.id.ivShineImage);
    		ImageView ivImageText = (ImageView) findViewById(R.id.ivImageText);
        	Button btnVolg = (Button) findViewById(R.id.btnVolg);
        	
        	Drawable ivShineImageDrawable = (Drawable) ThemeManager.getInstance().getImageForFileName("shine.png");
        	if(ivShineImageDrawable != null){
        		ivShineImage.setBackgroundDrawable(ivShineImageDrawable);
        	} 
        	
        	Drawable ivImageTextDrawable = (Drawable) ThemeManager.getInstance().getImageForFileName("compass_small.png");
        	if(ivImageTextDrawable != null){
        		ivImageText.setBackgroundDrawable(ivImageTextDrawable);
        	}
        	
        	// The same file is given for both the normal and the pressed state, so the button
        	// looks the same when pressed.
        	StateListDrawable btnVolgDrawable = (StateListDrawable) ThemeManager.getInstance().getResourceForStates("volg_button.png", "volg_button.png");
        	if(btnVolgDrawable != null){
        		btnVolg.setBackgroundDrawable(btnVolgDrawable);
        	}
        }		
	}
	
	private void setListeners(){
		Button btnVolg = (Button) findViewById(R.id.btnVolg);
		
		btnVolg.setOnClickListener(new View.OnClickListener() {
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
