/*
 * Shows a themed background image from the region ARCollectable1 over the find-object layout. It
 * is set up once at construction and has no listeners or state.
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
 * This is the find collectable view that shows a logo (it does not do anything)
 */
public class ArFindCollectableView extends LinearLayout
{
    public ArFindCollectableView(Context context)
    {
        super(context);
        init(context);
    }

    public ArFindCollectableView(Context context, AttributeSet attrs)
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
        // A null drawable from the theme leaves the image view empty, since setImageDrawable
        // accepts null.
        final Drawable d = ThemeManager.getInstance().getImageForRegionAndItemName("ARCollectable1", "Background");

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ivFindObjectInfo.setLayoutParams(rlp);
        // CENTER_CROP fills the whole area while keeping the aspect ratio and cuts off whatever
        // overflows. For example, a square image on a tall screen loses its left and right edges.
        ivFindObjectInfo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ivFindObjectInfo.setImageDrawable(d);
    }
}
