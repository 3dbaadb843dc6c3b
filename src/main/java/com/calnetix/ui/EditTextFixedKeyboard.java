/*
 * An EditText that gives up focus when the Back key is pressed while it is being edited.
 * onKeyPreIme runs before the soft keyboard sees the key. The constructors only forward to
 * EditText.
 */
package com.calnetix.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextFixedKeyboard extends EditText {

    public EditTextFixedKeyboard(Context context) {
        super(context);
    }

    public EditTextFixedKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextFixedKeyboard(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextFixedKeyboard(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Focus is cleared here but the event still goes on to super, so the keyboard keeps its
        // own Back handling and closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
