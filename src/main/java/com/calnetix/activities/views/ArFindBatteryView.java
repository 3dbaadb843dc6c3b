/*
 * Shows a full-size themed background image, taken from the theme region named ARLocation, over
 * the find-object layout. All work happens once at construction; the view keeps no listeners or
 * state afterwards.
 */
package com.calnetix.activities.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calnetix.R;
import com.calnetix.managers.ThemeManager;

/**
 * This is the Special identification view that is used to find the Battery HotSpot
 */
public class ArFindBatteryView extends LinearLayout
{
    public ArFindBatteryView(Context context)
    {
        super(context);
        init(context);
    }

    public ArFindBatteryView(Context context, AttributeSet attrs)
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
        // setImageDrawable accepts null and then leaves the image view empty, so a missing theme
        // item shows no image here.
        final Drawable d = ThemeManager.getInstance().getImageForRegionAndItemName("ARLocation", "Background");

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ivFindObjectInfo.setLayoutParams(rlp);
        // FIT_CENTER keeps the whole picture visible with its aspect ratio, leaving empty bands
        // where the shapes differ. This differs from the crop used by the collectable view.
        ivFindObjectInfo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivFindObjectInfo.setImageDrawable(d);
    }
}
