package com.calnetix.activities.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnetix.R;
import com.calnetix.managers.CurrentGameManager;
import com.calnetix.utility.Utils;

/**
 * This is the Compass view (an overlay view to the camera) to get the direction from the start point
 */
public class ArFindStartView extends LinearLayout
{
    /**
     * There is no theme step here, so the arrow always comes from the layout.
     */
    private ImageView compasImageView = null;

    // Last angle for the drawing
    private float currentAngle = 0;

    public ArFindStartView(Context context)
    {
        super(context);
        init(context);
    }

    public ArFindStartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        View.inflate(context, R.layout.ar_find_start_layout, this);
        compasImageView = (ImageView)findViewById(R.id.ivCompasPosition);
    }

    /**
     * Calculate the new rotate point (in degree) and rotate the compas image to the correct point
     * @param currentLocation User location for this calculation
     * @param azimuthInDegrees Angle that the user is actual facing and uses as the "ZERO" angle
     */
    public void rotateImage(Location currentLocation, float azimuthInDegrees)
    {
        // The target location is fetched twice; both calls must return the same object for the
        // null check to cover the value actually used.
        Location locationToFind = CurrentGameManager.getInstance().getCurrentGameHunt().getNextObjectLocation().getLocationData();
        if(currentLocation != null && locationToFind != null)
        {
            double angleToTurnTo = Utils.headingInDegrees(currentLocation, CurrentGameManager.getInstance().getCurrentGameHunt().getNextObjectLocation().getLocationData());
            double deltaAngle = angleToTurnTo;

            // The heading is normalized to [0,360) and then the azimuth is subtracted. For
            // example, heading 10 with azimuth 40 gives -30 + 360 = 330.
            if(deltaAngle<0)
                deltaAngle +=360;

            float artDeltaAngle = (float)deltaAngle - azimuthInDegrees;

            if(artDeltaAngle<0)
                artDeltaAngle +=360;

            if(compasImageView != null)
            {
                final RotateAnimation rotateAnim = new RotateAnimation(currentAngle, artDeltaAngle, compasImageView.getWidth()/2, compasImageView.getHeight()/2);
                rotateAnim.setInterpolator(new LinearInterpolator());
                // A duration of 0 snaps the arrow to the new angle, and fill-after holds it there
                // until the next update.
                rotateAnim.setDuration(0);
                rotateAnim.setFillAfter(true);
                compasImageView.startAnimation(rotateAnim);
            }

            // The stored angle is the start of the next animation, so it must stay in step with
            // what fill-after left on screen.
            currentAngle = artDeltaAngle;
        }
    }
}
