package cn.jiguang.core;

import android.content.Context;

/** Holds the application context that the SDK runs with. */
public final class ContextHolder {

    private static volatile Context sContext;

    private ContextHolder() {
    }

    public static void init(Context context) {
        sContext = context;
    }

    public static Context get() {
        return sContext;
    }
}
