/*
 * Runs a repeating heartbeat timer on its own background thread. start creates a HandlerThread and
 * a HeartbeatHandler on its looper, then scheduleHeartbeat queues message 8000 after the
 * configured interval. stop clears that queue, quits the looper and drops the handler, so later
 * scheduling does nothing until start runs again. The handler and the started flag are static, so
 * every instance shares one timer. sendStatusBroadcast is separate: it pushes a small status
 * Bundle through EventDispatcher.
 */
package cn.jiguang.sdk.state;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import cn.jiguang.log.Logger;
import cn.jiguang.sdk.data.DeviceInfo;

/**
 * 心跳定时管理器
 *
 * 在独立的 HandlerThread 上按间隔投递心跳消息。
 */
public final class HeartbeatManager {

    private static HeartbeatManager sInstance;

    /** 加密存放的字符串常量，类加载时还原 */
    private static final String[] STRINGS;

    static {
        // Each entry is passed through decode once at class load; the indices are used below as
        // log tags, log text, the thread name and Bundle keys.
        String[] encoded = {
                "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            decoded[n] = decode(encoded[n]);
        }
        STRINGS = decoded;
    }

    private static boolean sStarted = false;
    private static Handler mHandler;
    Context mContext;

    public static HeartbeatManager getInstance() {
        if (sInstance == null) {
            sInstance = new HeartbeatManager();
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
            // Each character is XORed with one of five constants chosen by its position modulo 5,
            // so positions 0, 5 and 10 share a key; running the same pass twice gives back the
            // input.
            int slot = position % 5;
            chars[position] = (char) ((slot != 0 ? slot != 1 ? slot != 2 ? slot != 3 ? 66 : 56 : 82 : 89 : 54)
                    ^ chars[position]);
            position++;
        } while (position < length);
        return new String(chars).intern();
    }

    /**
     * 启动心跳定时任务
     */
    public final void start(Context context) {
        // This check comes before the context check, so a second start is a no-op even if it
        // passes a different context.
        if (sStarted) {
            return;
        }
        if (context == null) {
            Logger.notice(STRINGS[1], STRINGS[3]);
            return;
        }
        sStarted = true;
        this.mContext = context;
        try {
            HandlerThread thread = new HandlerThread(STRINGS[2]);
            thread.start();
            mHandler = new HeartbeatHandler(this, thread.getLooper());
            scheduleHeartbeat();
        } catch (Throwable e) {
            Logger.error(STRINGS[1], STRINGS[0] + e);
        }
    }

    /**
     * 调度下一次心跳
     */
    public static void scheduleHeartbeat() {
        // The hasMessages check stops repeated calls from stacking timers; the interval is
        // multiplied by 1000, so a value of 60 becomes a 60000 ms delay.
        if (mHandler != null && !mHandler.hasMessages(8000)) {
            mHandler.sendEmptyMessageDelayed(8000, DeviceInfo.getHeartbeatInterval() * 1000);
        }
    }

    /**
     * 通过事件分发器发送状态事件
     *
     * @param context 上下文
     */
    public static void sendStatusBroadcast(Context context) {
        Bundle data = new Bundle();
        data.putInt(STRINGS[7], 0);
        data.putString(STRINGS[5], STRINGS[5]);
        EventDispatcher.getInstance().dispatch(context, STRINGS[6], data);
    }

    /**
     * 停止心跳
     */
    public static void stop() {
        sStarted = false;
        try {
            if (mHandler != null) {
                // Removing every message first keeps a queued heartbeat from firing; quitting the
                // looper ends the HandlerThread, and nulling mHandler lets a later start build a
                // fresh one.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.getLooper().quit();
            }
            mHandler = null;
        } catch (Throwable e) {
            Logger.warn(STRINGS[1], STRINGS[4] + e.getMessage());
        }
    }
}
