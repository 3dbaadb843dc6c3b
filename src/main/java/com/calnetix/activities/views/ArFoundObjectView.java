/*
 * Shows a found-object image and forwards taps on it to the delegate's hideAction. Its background
 * comes from the theme manager, looked up by the region held in page and the item name Content.
 * The page string has to be set before init runs, because setupUI reads it during construction;
 * the attribute-set constructor never assigns it, so that path does the lookup with a null region.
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
import com.calnetix.utility.Utils;

public class ArFoundObjectView extends LinearLayout {
    String page;
	private IARViewAction iARViewAction = null;

	public ArFoundObjectView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}

    public ArFoundObjectView(Context context, String page) {
        super(context);
        // Assigned before init because setupUI reads page while the view is being built.
        this.page=page;
        init(context);
    }

    private void init(Context context) {
		View.inflate(context, R.layout.ar_found_layout, this);
		setupUI();
		setListeners();
	}

    private void setupUI() {
        ImageView ivFindObjectInfo= (ImageView) findViewById(R.id.ivFound);
        Drawable background = ThemeManager.getInstance().getImageForRegionAndItemName( page, "Content" );
        Utils.setViewBackground(ivFindObjectInfo,background);
    }
	
	/**
	 * Only makes the image visible; nothing in this class hides it, so its starting visibility
	 * comes from the layout.
	 */
	public void showFoundObject(){
		((ImageView) findViewById(R.id.ivFound)).setVisibility(VISIBLE);
	}
	
	private void setListeners(){
		ImageView ivFound = (ImageView) findViewById(R.id.ivFound);
		
		ivFound.setOnClickListener(new View.OnClickListener() {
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
	
	/**
	 * Returns the delegate last passed to setDelegate, or null if none was set.
	 */
	public IARViewAction getDelegate(){
		return iARViewAction;
	}
}
