/*
 * Shows a compass arrow that swings back and forth instead of pointing anywhere. Construction
 * inflates the layout, keeps the arrow image, applies a themed arrow if one exists, and registers
 * a layout listener. That listener starts the swing once the arrow's size is known.
 */
package com.calnetix.activities.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnetix.R;
import com.calnetix.managers.ThemeManager;

public class ArCompassBroken extends LinearLayout
{
    private ImageView compasImageView = null;

    public ArCompassBroken(Context context)
    {
        super(context);
        init(context);
    }

    public ArCompassBroken(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        View.inflate(context, R.layout.ar_compas_broken, this);
        compasImageView = (ImageView)findViewById(R.id.ivCompasPosition);
        setTheme();

        // The listener stays registered, so every global layout pass calls startRotation again and
        // restarts the swing from 0 degrees.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                startRotation();
            }
        });
    }

    private void setTheme(){
        if(ThemeManager.getInstance().hasValidTheme(1))
        {
            ImageView ivCompasPossition = (ImageView)findViewById(R.id.ivCompasPosition);
            final Drawable ivCompasPossitionDrawable = ThemeManager.getInstance().getImageForFileName("arrow.png");
            if (ivCompasPossitionDrawable != null)
                ivCompasPossition.setBackgroundDrawable(ivCompasPossitionDrawable);
        }
    }

    private void startRotation()
    {
        if(compasImageView != null)
        {
            // The pivot is half the measured width and height in pixels, using integer division; a
            // 101 by 60 arrow pivots at (50, 30). Before layout both sizes are 0, which would
            // place the pivot on the corner, hence the wait for layout.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                    compasImageView.getWidth() / 2,
                    compasImageView.getHeight() / 2);

            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(500);
            rotateAnimation.setRepeatMode(Animation.REVERSE);
            // Twenty repeats mean 21 runs of 500 ms, about 10.5 seconds in total, alternating from
            // 0 to 360 and back because of REVERSE.
            rotateAnimation.setRepeatCount(20);
            rotateAnimation.setFillAfter(true);

            compasImageView.startAnimation(rotateAnimation);
        }
    }
}
