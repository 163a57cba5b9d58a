package cn.jiguang.api;

import android.content.Context;

import cn.jiguang.core.ContextHolder;
import cn.jiguang.sdk.state.ConfigStore;

/** Entry point that sets the SDK up. */
public final class JCoreInterface {

    private JCoreInterface() {
    }

    /** Holds the application context and opens the settings; false when there is no context. */
    public static boolean init(Context context, boolean force) {
        if (context == null) {
            return false;
        }
        ContextHolder.init(context.getApplicationContext());
        ConfigStore.getInstance();
        return true;
    }
}
