package com.calnetix.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * This class is used in order to simulate a better behaviour of a button by
 * shifting its content down while pressed and returning it to original position when not
 * in use.
 */
public class ResponsiveButton extends Button {

    /**
     * Padding captured at construction. Each touch resets the view to these values, so padding set
     * later by other code is lost on the next touch.
     */
    private int initialPaddingLeft;
    private int initialPaddingRight;
    private int initialPaddingTop;
    private int initialPaddingBottom;

    private int paddingInPixels = 0;

    /**
     * Shift in dp. It is converted to pixels once, e.g. 5dp at density 2.0 gives 10px.
     */
    private static final int EXTRA_PADDING = 5;

    public ResponsiveButton(Context context) {
        super(context);
        setPadding();
    }

    public ResponsiveButton(final Context context, final AttributeSet set) {
        super(context, set);
        setPadding();
    }

    public ResponsiveButton(final Context context, final AttributeSet set,
                            final int id) {
        super(context, set, id);
        setPadding();
    }

    /**
     * Gets initial padding for the view so that it can be used to simulate button pressed
     * and restoring the button initial state.
     */
    private void setPadding() {
        initialPaddingLeft = getPaddingLeft();
        initialPaddingRight = getPaddingRight();
        initialPaddingTop = getPaddingTop();
        initialPaddingBottom = getPaddingBottom();
        // Must run after super(), once the padding from attributes and style is in place.
        paddingInPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, EXTRA_PADDING, getResources()
                        .getDisplayMetrics());
    }


    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = super.onTouchEvent(event);

        // Moves the content down by adding to top padding and taking the same amount off bottom
        // padding, so the total height does not change.
        if (isPressed()) {
            setPadding(initialPaddingLeft, initialPaddingTop + paddingInPixels,
                    initialPaddingRight, initialPaddingBottom - paddingInPixels);
        } else {

            setPadding(initialPaddingLeft, initialPaddingTop,
                    initialPaddingRight, initialPaddingBottom);
        }
        return retVal;
    }

    @Override
    public boolean performClick() {
        // Restores the padding after a click, as well as on touch.
        boolean retVal = super.performClick();
        setPadding(initialPaddingLeft, initialPaddingTop, initialPaddingRight,
                initialPaddingBottom);
        return retVal;
    }

    // Getters for initial padding values
    public int getInitialPaddingLeft() {
        return initialPaddingLeft;
    }

    public int getInitialPaddingRight() {
        return initialPaddingRight;
    }

    public int getInitialPaddingTop() {
        return initialPaddingTop;
    }

    public int getInitialPaddingBottom() {
        return initialPaddingBottom;
    }
}
