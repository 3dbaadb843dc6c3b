package com.calnetix.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds a plain two-button alert dialog. A null button text leaves that button out; a null
 * listener lets the button just close the dialog.
 */
public class DialogFactory {

    /**
     * Returns the dialog without showing it, so the caller calls show(). The context must be able
     * to host a window, such as an Activity.
     */
    public static AlertDialog createDialog(Context context, String title, String message, String negativeText, String positiveText,
            DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        return builder.create();
    }
}
