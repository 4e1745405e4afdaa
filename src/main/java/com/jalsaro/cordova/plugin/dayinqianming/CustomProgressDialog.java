/*
 * Keeps at most one progress dialog in a static field. Showing a new one first dismisses the
 * current one. Dismissing clears the field, so a repeated call does nothing.
 */
package com.jalsaro.cordova.plugin.dayinqianming;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog {
    private static ProgressDialog dialog;

    public static void ShowDialog(Context context, String message, boolean cancelable, int style) {
        DismissDialog();
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(style);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public static void DismissDialog() {
        if (dialog != null)
            dialog.dismiss();
        dialog = null;
    }
}
