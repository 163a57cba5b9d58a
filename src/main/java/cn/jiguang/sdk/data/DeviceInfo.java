/*
 * Typed getters over ConfigStore that read their key with location 3 and fall back to a default
 * when it is unset: uid 0, state -1, state-ready false and a heartbeat interval of 60 seconds.
 */
package cn.jiguang.sdk.data;

import cn.jiguang.sdk.state.ConfigStore;

/** Device values kept in the settings. */
public final class DeviceInfo {

    private static final int DEFAULT_HEARTBEAT_INTERVAL = 60;

    private DeviceInfo() {
    }

    public static long getUid() {
        return ConfigStore.getInstance().getValue(ConfigStore.KEY_UID, 0L, 3);
    }

    public static int getStateValue() {
        return ConfigStore.getInstance().getValue(ConfigStore.KEY_STATE, -1, 3);
    }

    public static boolean isStateReady() {
        return ConfigStore.getInstance().getValue(ConfigStore.KEY_STATE_READY, false, 3);
    }

    /** Seconds between heartbeats. */
    public static int getHeartbeatInterval() {
        return ConfigStore.getInstance().getValue(ConfigStore.KEY_HEARTBEAT_INTERVAL, DEFAULT_HEARTBEAT_INTERVAL, 3);
    }
}
