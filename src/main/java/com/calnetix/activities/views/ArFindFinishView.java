/*
 * Shows the themed background from the region ARFinish as the image content of the find-object
 * layout's target view. It is set once at construction with no listeners or state afterwards.
 */
package com.calnetix.activities.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnetix.R;
import com.calnetix.managers.ThemeManager;

/**
 * This is the find finish view that shows a logo (it does not do anything)
 */
public class ArFindFinishView extends LinearLayout
{
    public ArFindFinishView(Context context)
    {
        super(context);
        init(context);
    }

    public ArFindFinishView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        View.inflate(context, R.layout.ar_find_object, this);
        setupUI();
    }


    ///////////////////////////////////////////
    /////// Private Functions
    private void setupUI()
    {
        ImageView ivFindObjectInfo = (ImageView)findViewById(R.id.ivFindObjectTarget);
        final Drawable d = ThemeManager.getInstance().getImageForRegionAndItemName("ARFinish", "Background");
        // No layout params or scale type are set, so the layout file's sizing applies. A null
        // drawable from the theme leaves the view without image content.
        ivFindObjectInfo.setImageDrawable(d);
    }
}
