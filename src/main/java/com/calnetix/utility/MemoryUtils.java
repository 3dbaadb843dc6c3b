package com.calnetix.utility;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Frees the memory held by theme animations, whose frames are decoded from files for each
 * animation and so belong to it alone.
 */
public class MemoryUtils {

    /**
     * Stops the animation and recycles the bitmaps of its frames. A null animation is ignored.
     */
    public static void releaseAnimationDrawable(AnimationDrawable animation) {
        if (animation == null) {
            return;
        }
        animation.stop();
        // Clearing the callbacks drops the drawables' references to their view, so that view can
        // be freed.
        animation.setCallback(null);
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            Drawable frame = animation.getFrame(i);
            frame.setCallback(null);
            if (frame instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) frame).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    // A recycled frame throws when drawn, so the animation must never be shown
                    // again after this.
                    bitmap.recycle();
                }
            }
        }
    }
}
