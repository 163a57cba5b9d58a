package com.obvifen.x3dgame.lib;

import android.content.Context;

public final class X3DResUtil {

    private X3DResUtil() {
    }

    /** The string resource of that name in the app's package. */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
