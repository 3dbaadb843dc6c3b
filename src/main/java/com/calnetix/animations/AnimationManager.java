/*
 * Holds one AR animation and two lazy image animations, main and help, in a lazily created
 * singleton so that screens can start, rescale and stop them through shared slots. Starting an AR
 * animation always stops and recycles the previous one first. A new lazy animation stops the old
 * one in its slot only when interruptPrevious is true; otherwise the old one keeps running with no
 * reference left here.
 */
package com.calnetix.animations;

import android.widget.ImageView;

import com.melletix.entities.ThemeItem;
import com.calnetix.activities.game.ar.DrawSurfaceView;
import com.calnetix.utility.Utils;

public class AnimationManager {

    private static AnimationManager instance = null;

    LazyAnimation mHelpLazyAnimation;
    LazyAnimation mMainLazyAnimation;

    ARAnimation mARAnimation;

    private AnimationManager() {
    }

    public static AnimationManager getInstance() {
        Utils.checkIfSingletonsAlive();
        if (instance == null) {
            instance = new AnimationManager();
        }
        return instance;
    }

    public void startARAnimation(DrawSurfaceView view, ThemeItem ti) {
        // Killing first stops the old frame thread and recycles its bitmaps, except the one the
        // view is drawing, before the new frames load.
        if (mARAnimation != null) {
            releaseARAnimation();
        }
        mARAnimation = new ARAnimation(view, ti);

    }

    public void scaleARAnimation(float scaleFactor) {
        // Does nothing when no AR animation is held.
        if (mARAnimation != null) {
            mARAnimation.scaleARAnimationBitmaps(scaleFactor);
        }
    }

    public void releaseARAnimation() {
        if (mARAnimation != null) {
            mARAnimation.killAnimation();
            // Clearing the slot lets later scale or release calls see that there is nothing to act
            // on.
            mARAnimation = null;
        }
    }

    /**
     * This overload always loops.
     */
    public void startMainLazyAnimation(ImageView view, ThemeItem item, boolean interruptPrevious) {
        if (interruptPrevious && mMainLazyAnimation != null) {
            mMainLazyAnimation.killAnimation();
        }
        mMainLazyAnimation = new LazyAnimation(view, item, true);
    }

    public void startMainLazyAnimation(ImageView view, ThemeItem item, boolean interruptPrevious, boolean loop) {
        if (interruptPrevious && mMainLazyAnimation != null) {
            mMainLazyAnimation.killAnimation();
        }
        mMainLazyAnimation = new LazyAnimation(view, item, loop);
    }

    /**
     * Same rules as the main slot, applied to the separate help slot.
     */
    public void startHelpLazyAnimation(ImageView view, ThemeItem item, boolean interruptPrevious) {
        if (interruptPrevious && mHelpLazyAnimation != null) {
            mHelpLazyAnimation.killAnimation();
        }
        mHelpLazyAnimation = new LazyAnimation(view, item, true);
    }

    public void startHelpLazyAnimation(ImageView view, ThemeItem item, boolean interruptPrevious, boolean loop) {
        if (interruptPrevious && mHelpLazyAnimation != null) {
            mHelpLazyAnimation.killAnimation();
        }
        mHelpLazyAnimation = new LazyAnimation(view, item, loop);
    }
}
