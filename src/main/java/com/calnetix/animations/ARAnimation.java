package com.calnetix.animations;

import android.graphics.Bitmap;
import android.util.Log;

import com.melletix.entities.ThemeItem;
import com.calnetix.activities.game.ar.DrawSurfaceView;
import com.calnetix.managers.ThemeManager;

import java.util.List;

/**
 * Class ARAnimation - The class is used to animate an AR animation item. It has a
 * start and kill animation method. The bitmaps used to build the animation have to
 * be recycled manually. When scaling, the marker currently shown is not recycled.
 */
public class ARAnimation {

    List<Bitmap> frameBitmaps;

    DrawSurfaceView view;

    int frameCount;

    int currentFrameIndex;

    int frameDuration;

    boolean alive;

    ThemeItem ti;

    /**
     * The view is just needed to assign to it the bitmap to be drawn. The animation
     * is cycling endlessly. It is started right away if there are any frames.
     *
     * @param view Main view - it receives the current frame as its marker
     */
    public ARAnimation(DrawSurfaceView view, ThemeItem ti) {
        this.view = view;
        this.ti = ti;

        alive = true;
        currentFrameIndex = 0;

        frameBitmaps = ThemeManager.getInstance().getAnimationBitmapsInArrayList(ti);
        frameCount = ti.getItemResources().size();
        // Splits the total duration, in seconds, across the frames: 2 seconds over 4 resources
        // gives 500 ms per frame. Zero resources here throws ArithmeticException.
        frameDuration = ti.getDuration() * 1000 / frameCount;

        if (frameBitmaps.size() > 0) {
            startAnimating();
        } else {
            Log.d("AR animation", "Frame bitmaps list is empty.");
        }
    }

    /**
     * The animation is started after calling this method. Once released, the animation
     * can be restarted by creating a new one.
     */
    private void startAnimating() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // Keeps cycling until killAnimation clears alive; nothing else ends the thread.
                while (alive) {

                    // Locks the same monitor as scaleARAnimationBitmaps, so a frame is never
                    // picked while the list is cleared and refilled.
                    synchronized (ARAnimation.this) {
                        if (alive) {
                            view.setMarker(frameBitmaps.get(currentFrameIndex));
                        }
                    }
                    try {
                        // Wait until we need to show the next frame
                        Thread.sleep(frameDuration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Advanced outside the lock; after scaling sets frameCount to the new size,
                    // the modulo keeps the index in range for the next pass.
                    currentFrameIndex = (currentFrameIndex + 1) % frameCount;

                }
            }
        };

        new Thread(r).start();
    }

    /**
     * It destroys the animation by setting alive to false and recycles its memory.
     */
    public synchronized void killAnimation() {
        alive = false;
        recycleAnimation();
    }

    /**
     * It only recycles animation's bitmaps memory.
     */
    public synchronized void recycleAnimation() {
        for (Bitmap b: frameBitmaps) {
            // Don't recycle the current marker - since it's being drawn
            if (view.getMarker() != b) {
                b.recycle();
            }
        }
    }

    /**
     * It picks the source images and scales them again
     * applying the scale factor to them.
     *
     * @param scaleFactor - the factor in which the normal size of the bitmaps should change
     */
    public synchronized void scaleARAnimationBitmaps(float scaleFactor) {

        for (Bitmap b: frameBitmaps) {
            // Don't recycle the current marker - since it's being drawn
            if (view.getMarker() != b) {
                b.recycle();
            }
        }
        frameBitmaps.clear();

        List<Bitmap> newFrames = ThemeManager.getInstance().getAnimationBitmapsInArrayList(ti);

        Bitmap normalFrame = null;
        for (int i = 0; i < newFrames.size(); i++) {
            normalFrame = newFrames.get(i);
            // Create a new bitmap by scaling the original one
            frameBitmaps.add(Bitmap.createScaledBitmap(normalFrame,
                    (int) (normalFrame.getWidth() * scaleFactor), (int) (normalFrame.getHeight() * scaleFactor), true));
        }

        currentFrameIndex = 0;
        frameCount = frameBitmaps.size();
    }

}
