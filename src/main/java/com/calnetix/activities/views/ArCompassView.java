package com.calnetix.activities.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnetix.R;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.utility.Utils;

/**
 * This is the Compass view (an overlay view to the camera) and it is used to get more precise
 * direction to the finding location.
 */
public class ArCompassView extends LinearLayout
{
    private ImageView compasImageView = null;

    // Last angle for the drawing
    private float currentAngle = 0;

    public ArCompassView(Context context)
    {
        super(context);
        init(context);
    }

    public ArCompassView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        View.inflate(context, R.layout.ar_compas_layout, this);
        compasImageView = (ImageView)findViewById(R.id.ivCompasPosition);
        setTheme();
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

    /**
     * Calculate the new rotate point (in degree) and rotate the compas image to the correct point
     * @param currentLocation User location for this calculation
     * @param azimuthInDegrees Angle that the user is actual facing and uses as the "ZERO" angle
     */
    public void rotateImage(Location currentLocation, float azimuthInDegrees)
    {
        // The call chain assumes a current hunt with a next object location; only the final
        // Location is null-checked.
        Location locationToFind = CurrentGameManager.getInstance().getCurrentGameHunt().getNextObjectLocation().getLocationData();
        if(currentLocation != null && locationToFind != null)
        {
            // The heading is brought into [0,360) before subtracting the azimuth. The result is
            // wrapped again, for example heading 30 with azimuth 90 gives -60 + 360 = 300.
            double angleToTurnTo = Utils.headingInDegrees(currentLocation, locationToFind);
            double deltaAngle = angleToTurnTo;

            if(deltaAngle<0)
                deltaAngle +=360;

            // A single +360 is enough only if the azimuth is at most 360 more than the heading. An
            // azimuth below -360 or above 720 would leave the value outside [0,360).
            float artDeltaAngle = (float)deltaAngle - azimuthInDegrees;

            if(artDeltaAngle<0)
                artDeltaAngle +=360;

            if(compasImageView != null)
            {
                // The animation starts from the last target angle, so successive updates continue
                // smoothly. Crossing 0/360, for example from 350 to 10, spins the long way back.
                final RotateAnimation rotateAnim = new RotateAnimation(currentAngle, artDeltaAngle, compasImageView.getWidth()/2, compasImageView.getHeight()/2);
                rotateAnim.setInterpolator(new LinearInterpolator());
                // 10 ms makes each update almost instant, while fill-after keeps the arrow at the
                // new angle.
                rotateAnim.setDuration(10);
                rotateAnim.setFillAfter(true);
                compasImageView.startAnimation(rotateAnim);
            }

            // Updated even when the image is null, so the next animation starts from the latest
            // target.
            currentAngle = artDeltaAngle;
        }
    }
}
