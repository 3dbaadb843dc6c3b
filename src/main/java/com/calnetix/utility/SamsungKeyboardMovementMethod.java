package com.calnetix.utility;

import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;

/**
 * Movement method set on the e-mail field of the CP build; it keeps the cursor movement of
 * ArrowKeyMovementMethod, shared as one instance.
 */
public class SamsungKeyboardMovementMethod extends ArrowKeyMovementMethod {

    private static SamsungKeyboardMovementMethod instance;

    /**
     * Created lazily with no lock. Call it from the main thread, where views are set up.
     */
    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new SamsungKeyboardMovementMethod();
        }
        return instance;
    }
}
