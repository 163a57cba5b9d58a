package cn.jiguang.sdk.state;

import android.content.Context;

import cn.jiguang.core.ContextHolder;
import cn.jiguang.e.storage.ShareStore;

/**
 * The SDK's settings: the app key of each SdkType under its name, the report server, the heartbeat
 * interval and the uid. Kept in one preferences file.
 */
public final class ConfigStore extends ShareStore {

    public static final String PREF_NAME = "cn.jiguang.sdk.config";
    public static final String KEY_REPORT_HOST = "report_host";
    public static final String KEY_REPORT_PORT = "report_port";
    public static final String KEY_HEARTBEAT_INTERVAL = "heartbeat_interval";
    public static final String KEY_UID = "uid";
    public static final String KEY_STATE = "state";
    public static final String KEY_STATE_READY = "state_ready";
    public static final String KEY_FLAGS = "flags";

    private static ConfigStore sInstance;
    private final Context context;

    private ConfigStore(Context context) {
        super(context, PREF_NAME);
        this.context = context;
    }

    /** The store of the context that ContextHolder holds, made and registered on first use. */
    public static synchronized ConfigStore getInstance() {
        Context context = ContextHolder.get();
        if (sInstance == null || sInstance.context != context) {
            sInstance = new ConfigStore(context);
            register(sInstance);
        }
        return sInstance;
    }

    public String getString(String key, String def) {
        return getValue(key, def, 3);
    }

    /** Bit index of the flags setting. */
    public boolean getFlag(int index) {
        return (getValue(KEY_FLAGS, 0, 3) & (1 << index)) != 0;
    }
}
