/*
 * Builds and shows an AlertDialog whose single OK button calls the listener. start always makes
 * the dialog non-cancelable, while show lets ChoiceDialog choose. Dismissing a cancelable dialog
 * does not call the listener.
 */
package com.obvifen.x3dgame.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Shows a title and a message; confirming calls the listener. */
public final class ConfirmDialog {

    private ConfirmDialog() {
    }

    public static void start(Context context, X3DListener listener, String title, String message) {
        show(context, listener, title, message, false);
    }

    static void show(Context context, final X3DListener listener, String title, String message, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the UI thread when OK is tapped, so the listener must be
                        // non-null by then.
                        listener.x3dCallback();
                    }
                })
                .show();
    }
}
