package com.calnetix.animations;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.melletix.entities.ThemeItem;
import com.melletix.entities.ThemeResource;
import com.calnetix.managers.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads a theme item's frames one by one while showing them, so display can begin before every
 * image is read, then can replay the loaded frames as an AnimationDrawable.
 */
public class LazyAnimation {

    ImageView view;

    final AnimationDrawable animation;

    List<BitmapDrawable> frameImages;

    int frameCount;

    int currentFrameIndex;

    int frameDuration;

    boolean alive;

    boolean loop;

    ThemeItem ti;

    public LazyAnimation(ImageView view, ThemeItem ti, boolean loop) {
        this.view = view;
        this.ti = ti;
        animation = new AnimationDrawable();
        alive = true;
        this.loop = loop;
        currentFrameIndex = 0;
        frameCount = ti.getItemResources().size();
        frameImages = new ArrayList<BitmapDrawable>();
        // Total duration in seconds spread over the frames, for example 3 seconds over 6 frames
        // gives 500 ms each; an item with no resources divides by zero.
        frameDuration = ti.getDuration() * 1000 / frameCount;
        startAnimating();
    }

    private void startAnimating() {

        // The first frame is loaded and shown on the calling thread, which must be the UI thread
        // because the view is set directly.
        frameImages.add(ThemeManager.getInstance().getImageForFileName(((ThemeResource) ti.getItemResources().get(0)).getName()));
        view.setImageDrawable(frameImages.get(0));

        Runnable r = new Runnable() {

            @Override
            public void run() {
                // Frame i-1 is shown while frame i loads, so each image is on screen while the
                // next one is read.
                for (int i = 1; i < frameCount; i++) {
                    // Checked once per frame, so a kill stops loading at the next frame rather
                    // than at once.
                    if (!alive) {
                        return;
                    }
                    long startTime = System.currentTimeMillis();
                    // Show the previously loaded frame
                    SetFrameImageRunnable setFrameRunnable =
                            new SetFrameImageRunnable(view, frameImages.get(i-1));
                    ((Activity) view.getContext()).runOnUiThread(setFrameRunnable);
                    // Then load the next image
                    frameImages.add(ThemeManager.getInstance().getImageForFileName(((ThemeResource) ti.getItemResources().get(i)).getName()));
                    try {
                        // Wait until we need to show the next frame
                        // The "- (System.currentTimeMillis() - startTime)" part is to fit the timing
                        // of the animation exactly - without it there is a time leak - the animation
                        // is too long
                        Thread.sleep(Math.max(0, frameDuration - (System.currentTimeMillis() - startTime) ));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Set the last image
                long startTime = System.currentTimeMillis();
                // The last loaded frame gets its own full frame duration, which the loop above
                // never gives it.
                SetFrameImageRunnable setFrameRunnable =
                        new SetFrameImageRunnable(view, frameImages.get(frameImages.size() - 1));
                ((Activity) view.getContext()).runOnUiThread(setFrameRunnable);
                // The "- (System.currentTimeMillis() - startTime)" part is here also to fit the timing
                try {
                    // Let the last frame to be visible for some time
                    Thread.sleep(Math.max(0, frameDuration - (System.currentTimeMillis() - startTime) ));
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }

                // Replays all frames through the UI thread; alive is checked again there, since
                // killAnimation may have run during the last sleep.
                if (loop) {
                    ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AnimationDrawable animation = createAnimation();
                            if (alive) {
                                view.setImageDrawable(animation);
                                animation.start();
                            }
                        }
                    });
                }
            }
        };

        new Thread(r).start();
    }

    public AnimationDrawable createAnimation() {
        AnimationDrawable animation = new AnimationDrawable();
        // Without loop the replay plays once and stops on its last frame.
        animation.setOneShot(!loop);
        for (BitmapDrawable image: frameImages) {
            // Frames that failed to load are skipped, so the replay can be shorter than the item's
            // resource list.
            if (image != null) {
                animation.addFrame(image, frameDuration);
            }
        }
        return animation;
    }

    public void killAnimation() {
        // Only stops the loader thread and a pending replay; an AnimationDrawable already started
        // keeps running on the view.
        alive = false;
    }

    /**
     * Because ImageView.setImageDrawable must be called from the main UI thread,
     * setting a frame is made a runnable that is run on the UI thread.
     */
    private static class SetFrameImageRunnable implements Runnable {
        private final ImageView view;
        private final BitmapDrawable image;

        SetFrameImageRunnable(ImageView view, BitmapDrawable image) {
            this.view = view;
            this.image = image;
        }

        @Override
        public void run() {
            view.setImageDrawable(image);
        }
    }
}
