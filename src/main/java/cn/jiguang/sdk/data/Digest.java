package cn.jiguang.sdk.data;

import android.os.Process;

import cn.jiguang.sdk.state.ConfigStore;

/** The clock, the process id and the app keys that the report server has acknowledged. */
public final class Digest {

    private static final String SAVED_APP_KEY_PREFIX = "saved_app_key.";

    private Digest() {
    }

    public static long getTime() {
        return System.currentTimeMillis();
    }

    public static int getPid() {
        return Process.myPid();
    }

    /** The app key last acknowledged for the SdkType of that name, or "" when none was. */
    public static String getSavedAppKey(String sdk) {
        return ConfigStore.getInstance().getString(SAVED_APP_KEY_PREFIX + sdk, "");
    }

    public static void saveAppKey(String sdk, String appKey) {
        ConfigStore.getInstance().saveValue(SAVED_APP_KEY_PREFIX + sdk, appKey, 3);
    }
}
