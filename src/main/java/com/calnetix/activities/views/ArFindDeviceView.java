/*
 * Shows the themed background from the region ARDevice on the target image of the find-object
 * layout. It is set once at construction and nothing changes it afterwards.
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
import com.calnetix.utility.Utils;

/**
 * This is the find device view that shows a logo (it does not do anything)
 */
public class ArFindDeviceView extends LinearLayout
{
    public ArFindDeviceView(Context context)
    {
        super(context);
        init(context);
    }

    public ArFindDeviceView(Context context, AttributeSet attrs)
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

        final Drawable d = ThemeManager.getInstance().getImageForRegionAndItemName("ARDevice", "Background");

        // The drawable goes through the shared helper as a background rather than as image
        // content. No layout params or scale type are set here, so sizing follows the layout file
        // and the helper.
        Utils.setViewBackground(ivFindObjectInfo, d);
    }
}
