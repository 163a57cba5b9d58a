/*
 * Tracks which companion SDKs are bundled with the app and reports changed app keys to the server.
 * The constructor probes each SDK's class once. init compares each configured app key with the
 * saved one through getAppKey. For each key that differs, sendReport builds a binary packet, hands
 * it to ReportSender and records the uid in pendingSdks. onAck, onAckResult and onTimeout later
 * remove that entry; only onAck also saves the key, so it is not reported again. Each of them may
 * stop ReportSender. The flag getters turn the probed presence into bit masks.
 */
package cn.jiguang.sdk.state;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.api.SdkType;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.log.Logger;
import cn.jiguang.sdk.data.DeviceInfo;
import cn.jiguang.sdk.data.Digest;
import cn.jiguang.sdk.net.ReportSender;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 状态管理器（单例）
 *
 * 负责：SDK 存在性检测、AppKey 差异上报、上报应答处理、标志位查询。
 */
public final class SdkStatusManager {

    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a half-built instance.
     */
    private static volatile SdkStatusManager sInstance;

    /** 加密存放的字符串常量，类加载时还原 */
    private static final String[] STRINGS;

    static {
        // Decoded once at class load; the indices serve as log tags, log text and the class names
        // used for probing.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            decoded[n] = decode(encoded[n]);
        }
        STRINGS = decoded;
    }

    private static final Object sLock = new Object();

    /** SDK 存在性标志 */
    private boolean hasJPush;
    private boolean hasJMessage;
    private boolean hasJAnalytics;
    private boolean hasJShare;

    /** 待确认的上报：uid -> SDK 名称 */
    private Map<Long, String> pendingSdks = new HashMap<Long, String>();

    /**
     * Presence is probed only here, and the four flags are never reassigned, so every getter below
     * gives a fixed answer for the life of the process.
     */
    private SdkStatusManager() {
        hasJPush = checkJPushAvailable();
        hasJMessage = checkJMessageAvailable();
        hasJAnalytics = checkJAnalyticsAvailable();
        hasJShare = checkJShareAvailable();
    }

    /**
     * The outer check skips locking once the instance exists; the inner check, under sLock, stops
     * two threads that both saw null from each building one.
     */
    public static SdkStatusManager getInstance() {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new SdkStatusManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 按位置循环异或还原一个字符串
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int position = 0;
        if (length == 0) return encoded;
        do {
            // Same position-modulo-5 XOR scheme as in HeartbeatManager, but with a different set
            // of five constants; the result is interned.
            int slot = position % 5;
            chars[position] = (char) (chars[position]
                    ^ (slot != 0 ? slot != 1 ? slot != 2 ? slot != 3 ? 4 : 53 : 75 : 62 : 63));
            position++;
        } while (position < length);
        return new String(chars).intern();
    }

    // ======== SDK 存在性检测 ========

    private static boolean checkJPushAvailable() {
        boolean available = false;
        try {
            // Class.forName succeeds only if the class can be loaded, so a missing SDK yields
            // false instead of an error; the outcome is logged either way.
            Class.forName(STRINGS[22]);
            available = true;
        } catch (ClassNotFoundException e) {
            Logger.verbose(STRINGS[1], STRINGS[21] + e.getMessage());
        }
        Logger.verbose(STRINGS[1], STRINGS[21] + available);
        return available;
    }

    private static boolean checkJMessageAvailable() {
        boolean available = false;
        try {
            Class.forName(STRINGS[24]);
            available = true;
        } catch (ClassNotFoundException e) {
            Logger.verbose(STRINGS[1], STRINGS[25] + e.getMessage());
        }
        Logger.verbose(STRINGS[1], STRINGS[25] + available);
        return available;
    }

    private static boolean checkJAnalyticsAvailable() {
        boolean available = false;
        try {
            Class.forName(STRINGS[26]);
            available = true;
        } catch (ClassNotFoundException e) {
            Logger.verbose(STRINGS[1], STRINGS[27] + e.getMessage());
        }
        Logger.verbose(STRINGS[1], STRINGS[27] + available);
        return available;
    }

    private static boolean checkJShareAvailable() {
        boolean available = false;
        try {
            Class.forName(STRINGS[11]);
            available = true;
        } catch (ClassNotFoundException e) {
            Logger.verbose(STRINGS[1], STRINGS[10] + e.getMessage());
        }
        Logger.verbose(STRINGS[1], STRINGS[10] + available);
        return available;
    }

    /**
     * 读取配置中的开关
     */
    public static boolean isConfigFlagSet() {
        // Reads flag 0 from ConfigStore on every call; nothing is cached here.
        return ConfigStore.getInstance().getFlag(0);
    }

    // ======== 初始化 ========

    /**
     * 检测各 SDK 的 AppKey，与已记录的不一致则上报
     */
    public final synchronized void init(Context context) {
        // With a null context nothing is reported and nothing is added to pendingSdks.
        if (context == null) {
            Logger.warn(STRINGS[1], STRINGS[6]);
            return;
        }
        // Each lookup returns "" unless the configured key is non-empty and differs from the saved
        // one, so only changed keys lead to a report below.
        String jgAppkey = getAppKey(SdkType.JPUSH.name());
        String jmAppkey = getAppKey(SdkType.JMESSAGE.name());
        String jaAppkey = getAppKey(SdkType.JANALYTICS.name());
        String jsAppkey = getAppKey(SdkType.JSHARE.name());

        if (!TextUtils.isEmpty(jgAppkey)) {
            // The codes 1, 2, 4 and 5 identify the SDK inside the packet; the SDK name itself is
            // kept only in pendingSdks.
            sendReport((short) 1, jgAppkey, SdkType.JPUSH.name());
        }
        if (!TextUtils.isEmpty(jmAppkey)) {
            sendReport((short) 2, jmAppkey, SdkType.JMESSAGE.name());
        }
        if (!TextUtils.isEmpty(jaAppkey)) {
            sendReport((short) 4, jaAppkey, SdkType.JANALYTICS.name());
        }
        if (!TextUtils.isEmpty(jsAppkey)) {
            sendReport((short) 5, jsAppkey, SdkType.JSHARE.name());
        }
    }

    // ======== AppKey 操作 ========

    private static String getAppKey(String sdk) {
        String configAppkey = ConfigStore.getInstance().getString(sdk, "");
        String savedAppkey = Digest.getSavedAppKey(sdk);

        // A key equal to the saved one counts as already reported: config "A1" with saved "A1"
        // gives "", while config "B2" with saved "A1" gives "B2". An empty config also gives ""
        // and is logged.
        if (!TextUtils.isEmpty(configAppkey) && !configAppkey.equals(savedAppkey)) {
            return configAppkey;
        } else {
            Logger.verbose(STRINGS[1], STRINGS[15] + sdk + STRINGS[14] + (TextUtils.isEmpty(configAppkey) ? STRINGS[13] : configAppkey));
            return "";
        }
    }

    // ======== 上报处理 ========

    /**
     * 上报 AppKey 状态信息
     *
     * @param service 服务类型（1 推送、2 消息、4 统计、5 分享）
     * @param info AppKey
     * @param ext2 扩展字段（SDK 名称）
     */
    private void sendReport(short service, String info, String ext2) {
        Logger.debug(STRINGS[1], STRINGS[18] + ext2 + STRINGS[17] + service + STRINGS[16]
                + info);

        long time = Digest.getTime();
        int pid = Digest.getPid();
        long uid = DeviceInfo.getUid();

        // 26 equals the bytes of the fixed fields written below: 2 for the length, 1 and 1, 8 for
        // uid, 4 for pid, 8 for time, then 1 and 1.
        int bodyLen = 26;

        OutputDataUtil sendData = new OutputDataUtil(1024 * 20);
        // 总长度占位，写完后回填
        sendData.writeU16(0);

        int tlv = 0;
        sendData.writeU8(tlv);

        sendData.writeU8(bodyLen);

        sendData.writeU64(uid);

        sendData.writeU32(pid);
        sendData.writeU64(time);

        sendData.writeU8(service);
        sendData.writeU8(1);

        // String.getBytes() uses the platform default charset.
        sendData.writeByteArrayincludeLength(info.getBytes());

        // current() is the write position after the last field: 26 plus the key bytes and their
        // length prefix. That total is written into the two placeholder bytes at offset 0.
        sendData.writeU16At(sendData.current(), 0);
        byte[] data = sendData.toByteArray();

        ReportSender.getInstance().send(data, SdkType.JCORE.name(), 0);
        // The uid becomes the key that onAck, onAckResult and onTimeout use to find this report.
        pendingSdks.put(uid, ext2);
    }

    /**
     * 处理 ACK 确认
     *
     * @param context 上下文
     * @param uid 用户 ID
     */
    public final void onAck(Context context, long uid) {
        // remove returns null for a uid that is not pending; TextUtils.isEmpty treats null as
        // empty, so such a uid takes the else branch.
        String sdkKey = pendingSdks.remove(uid);
        if (!TextUtils.isEmpty(sdkKey)) {
            Logger.debug(STRINGS[1], STRINGS[9] + uid + STRINGS[0] + sdkKey);
            String appKey = ConfigStore.getInstance().getString(sdkKey, "");
            if (!TextUtils.isEmpty(appKey)) {
                // Saving the configured key makes getAppKey return "" for this SDK from now on,
                // because config and saved keys match, so init will not report it again.
                Digest.saveAppKey(sdkKey, appKey);
            } else {
                Logger.debug(STRINGS[1], STRINGS[8] + sdkKey);
            }
        } else {
            Logger.debug(STRINGS[1], STRINGS[7] + uid);
        }
        // The sender is stopped unless hasActiveSdk reports that something still needs it.
        if (!hasActiveSdk(context)) {
            ReportSender.getInstance().stop();
        }
    }

    /**
     * 处理 ACK 确认结果（含错误码）
     *
     * @param context 上下文
     * @param uid 用户 ID
     * @param errCode 错误码
     */
    public final void onAckResult(Context context, long uid, int errCode) {
        // Unlike onAck, the key is not saved here, so the next init reports it again.
        String sdk = pendingSdks.remove(uid);
        if (!TextUtils.isEmpty(sdk)) {
            Logger.debug(STRINGS[1], STRINGS[2]
                    + uid + STRINGS[0]
                    + sdk + STRINGS[3] + errCode);
            String appKey = ConfigStore.getInstance().getString(sdk, "");
            if (TextUtils.isEmpty(appKey)) {
                Logger.debug(STRINGS[1], STRINGS[5] + sdk);
            }
        } else {
            Logger.debug(STRINGS[1], STRINGS[4] + uid);
        }
        // This stops the sender only when no reports are pending and neither JMessage nor JPush is
        // present; here analytics or share presence does not keep it running.
        if ((pendingSdks == null || pendingSdks.isEmpty()) && !hasJMessage && !hasJPush) {
            ReportSender.getInstance().stop();
        }
    }

    /**
     * 上报超时处理
     *
     * @param context 上下文
     * @param uid 用户 ID
     */
    public final void onTimeout(Context context, long uid) {
        Logger.debug(STRINGS[1], STRINGS[12] + uid);
        // A timed-out report is dropped without saving its key, so it is sent again on the next
        // init.
        pendingSdks.remove(uid);
        if ((pendingSdks == null || pendingSdks.isEmpty()) && !hasJMessage && !hasJPush) {
            ReportSender.getInstance().stop();
        }
    }

    // ======== 状态查询 ========

    /**
     * 是否有激活的 SDK
     *
     * @param context 上下文
     */
    public final boolean hasActiveSdk(Context context) {
        // JMessage or JPush presence alone counts as active, whatever the app keys are.
        if (hasJMessage || hasJPush) {
            return true;
        } else {
            if (context == null) {
                Logger.notice(STRINGS[1], STRINGS[23]);
            } else {
                // Analytics and share count only while their configured key differs from the saved
                // one. For example, JAnalytics is bundled and its key "K" has not yet been
                // acknowledged, so this returns true.
                if (hasJAnalytics && !TextUtils.isEmpty(getAppKey(SdkType.JANALYTICS.name()))) {
                    return true;
                }
                if (hasJShare && !TextUtils.isEmpty(getAppKey(SdkType.JSHARE.name()))) {
                    return true;
                }
                if (hasJPush && !TextUtils.isEmpty(getAppKey(SdkType.JPUSH.name()))) {
                    return true;
                }
                if (hasJMessage && !TextUtils.isEmpty(getAppKey(SdkType.JMESSAGE.name()))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 获取状态字符串
     */
    public final String getState() {
        // The choice depends only on whether JMessage was found.
        return hasJMessage ? STRINGS[19] : STRINGS[20];
    }

    /**
     * 获取设备标志位（推送、消息）
     */
    public final short getDeviceFlags() {
        int type = 0;
        if (hasJPush) {
            type |= 1;
        }
        if (hasJMessage) {
            // JMessage sets 0x20 when the device state value is non-negative or the state is
            // ready, and 0x40 otherwise.
            if (DeviceInfo.getStateValue() >= 0 || DeviceInfo.isStateReady()) {
                type |= 0x20;
            } else {
                type |= 0x40;
            }
        }
        return (short) type;
    }

    /**
     * 获取 SDK 标志位（推送、消息、分析、分享）
     */
    public final short getSdkFlags() {
        // Bits are 1 for JPush, 4 for JAnalytics, 8 for JShare and 0x20 for JMessage; JPush plus
        // JShare gives 1|8 = 9.
        int type = 0;
        if (hasJPush) {
            type |= 1;
        }
        if (hasJAnalytics) {
            type |= 4;
        }
        if (hasJShare) {
            type |= 8;
        }
        if (hasJMessage) {
            type |= 0x20;
        }
        return (short) type;
    }

    /**
     * 获取完整标志位
     */
    public final short getAllFlags() {
        // Combines both masks, using the state-dependent JMessage bit; JPush, JMessage in a ready
        // state and JAnalytics give 1|0x20|4 = 0x25 = 37.
        int type = 0;
        if (hasJPush) {
            type |= 1;
        }
        if (hasJMessage) {
            if (DeviceInfo.getStateValue() >= 0 || DeviceInfo.isStateReady()) {
                type |= 0x20;
            } else {
                type |= 0x40;
            }
        }
        if (hasJAnalytics) {
            type |= 4;
        }
        if (hasJShare) {
            type |= 8;
        }
        return (short) type;
    }

    /**
     * 是否有任何 SDK 启用
     */
    public final boolean isAnySdkEnabled() {
        // Same test as the first branch of hasActiveSdk, without the app-key checks.
        return hasJMessage || hasJPush;
    }
}
