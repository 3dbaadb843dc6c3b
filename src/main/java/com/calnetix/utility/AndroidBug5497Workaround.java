package com.calnetix.utility;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * In a full-screen activity the window is not resized when the soft keyboard opens (Android issue
 * 5497), so input fields end up under it. This watches the visible part of the window and sets the
 * height of the activity's content view to it while the keyboard is shown.
 */
public class AndroidBug5497Workaround {

    private View contentView;
    private int previousVisibleHeight;

    /**
     * The instance is kept only by the layout listener it registers. Call this once per activity,
     * after its content is set, because the content view's first child must already exist.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeContentView();
            }
        });
    }

    private void resizeContentView() {
        Rect visible = new Rect();
        contentView.getWindowVisibleDisplayFrame(visible);
        int visibleHeight = visible.bottom - visible.top;
        // Global layout fires on every layout pass, including the one requestLayout below causes.
        // Comparing with the last height turns that pass into a no-op.
        if (visibleHeight != previousVisibleHeight) {
            int fullHeight = contentView.getRootView().getHeight();
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            // A loss of more than a quarter of the screen is taken to be the keyboard.
            if (fullHeight - visibleHeight > fullHeight / 4) {
                params.height = visibleHeight;
            } else {
                params.height = fullHeight;
            }
            contentView.requestLayout();
            previousVisibleHeight = visibleHeight;
        }
    }
}
