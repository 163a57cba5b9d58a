package com.obvifen.x3dgame.lib;

import android.content.Context;

/** Shows the title of the string resource titleName and a message; choosing calls the listener. */
public final class ChoiceDialog {

    private ChoiceDialog() {
    }

    public static void start(Context context, X3DListener listener, String titleName, String message,
            boolean cancelable) {
        ConfirmDialog.show(context, listener, context.getString(X3DResUtil.getStringId(context, titleName)), message,
                cancelable);
    }
}
