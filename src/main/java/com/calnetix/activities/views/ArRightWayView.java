/*
 * Shows one image that reflects the current object type and forwards taps to the delegate's
 * hideAction. The image is themed once during construction with type 0. setObjectState stores a
 * new type and runs the theming again so the picture follows it.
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

public class ArRightWayView extends LinearLayout {
	
	private IARViewAction iARViewAction = null;
	private int objectType = 0;
	
	public ArRightWayView(Context context) {
		super(context);
		init(context);
	}

	public ArRightWayView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		View.inflate(context, R.layout.ar_right_way_layout, this);
		setListeners();
		setTheme();
	}
	
	public void setObjectState(int objectType){
		this.objectType = objectType;
		// If the theme manager reports no valid theme for 1, this call changes nothing, not even
		// the chest fallback, since both branches sit inside that check.
		setTheme();
	}
	
	private void setTheme(){
		if(ThemeManager.getInstance().hasValidTheme(1)){
			ImageView ivParrot = (ImageView) findViewById(R.id.ivParrot);
			
			// type 3 is the treasure chest
			if(objectType == 3){
				Drawable ivParrotChestDrawable = (Drawable) ThemeManager.getInstance().getImageForFileName("parrot_item_treasurechest.png");
				if(ivParrotChestDrawable != null){
					ivParrot.setBackgroundDrawable(ivParrotChestDrawable);
				}else{
					// Only the chest branch falls back to a bundled resource when the themed file
					// is missing. Other types keep the current background: for example, going from
					// 3 back to 0 with no parrot_item.png leaves the chest image showing.
					ivParrot.setBackgroundResource(R.drawable.parrot_item_treasurechest);
				}
			}else{
				Drawable ivParrotDrawable = (Drawable) ThemeManager.getInstance().getImageForFileName("parrot_item.png");
				if(ivParrotDrawable != null){
					ivParrot.setBackgroundDrawable(ivParrotDrawable);
				}
			}
		}
	}
	
	private void setListeners(){
		ImageView ivParrot = (ImageView) findViewById(R.id.ivParrot);

		ivParrot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(iARViewAction != null){
					iARViewAction.hideAction();
				}
			}
		});
	}
		
	public void setDelegate(IARViewAction iARViewAction){
		this.iARViewAction = iARViewAction;
	}
}
