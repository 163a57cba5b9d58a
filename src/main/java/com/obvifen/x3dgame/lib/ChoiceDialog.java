package com.obvifen.x3dgame.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Shows the title of the string resource titleName and a message; choosing calls the listener. */
public final class ChoiceDialog {

    private ChoiceDialog() {
    }

    public static void start(Context context, final X3DListener listener, String titleName, String message,
            boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(X3DResUtil.getStringId(context, titleName)))
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.x3dCallback();
                    }
                })
                .show();
    }
}
