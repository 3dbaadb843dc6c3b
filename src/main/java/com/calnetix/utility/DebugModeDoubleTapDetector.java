/*
 * Detects four quick two-finger taps, then asks a LoadingResourcesActivity to show its debug
 * dialog. onTouchEvent must receive every touch event of the view: the first ACTION_DOWN starts a
 * gesture, each release while exactly two pointers are down counts one tap, and ACTION_UP ends a
 * tap.
 */
package com.calnetix.utility;

import android.app.Activity;
import android.view.MotionEvent;

import com.calnetix.activities.LoadingResourcesActivity;

public class DebugModeDoubleTapDetector {
    /**
     * Window in milliseconds, measured from the gesture's first down event.
     */
    private static final int TIMEOUT = 750;

    private long mFirstDownTime = 0;
    private boolean mSeparateTouches = false;
    private byte mTwoFingerTapCount = 0;
    private Activity activity;

    public DebugModeDoubleTapDetector(Activity activity) {
        this.activity = activity;
    }

    private void reset(long time) {
        mFirstDownTime = time;
        mSeparateTouches = false;
        mTwoFingerTapCount = 0;
    }

    public boolean onTouchEvent(MotionEvent event) {
     
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A down within 750 ms of the start continues the gesture; a later one starts a new
            // count.
            if (mFirstDownTime == 0
                    || event.getEventTime() - mFirstDownTime > TIMEOUT) {
                reset(event.getDownTime());
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            if (event.getPointerCount() == 2) {
                mTwoFingerTapCount++;
            } else {
                mFirstDownTime = 0;
            }
            break;
        case MotionEvent.ACTION_UP:
            // The first release after a reset only arms the check; the fourth tap's release, for
            // example at 600 ms, fires with count 4.
            if (!mSeparateTouches) {
                mSeparateTouches = true;
                break;
            }
            
            if (mTwoFingerTapCount == 4
                    && event.getEventTime() - mFirstDownTime < TIMEOUT) {
                onTwoFingerQuadTap();
                mFirstDownTime = 0;
                return true;
            }
            break;
        }
        
        return false;
    }

    public void onTwoFingerQuadTap() {
        if (activity instanceof LoadingResourcesActivity) {
            ((LoadingResourcesActivity) activity).showDebugDialog();
        }
    }
}
