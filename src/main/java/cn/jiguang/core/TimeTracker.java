package cn.jiguang.core;

import android.os.SystemClock;

import cn.jiguang.log.Logger;

/** Logs the time passed since it was made. */
public final class TimeTracker {

    private final long start = SystemClock.elapsedRealtime();

    public void log(String tag, String msg) {
        Logger.debug(tag, msg + (SystemClock.elapsedRealtime() - start) + "ms");
    }
}
