/*
 * Runs the SDK's startup once on a fresh HandlerThread after a delay: SdkStatusManager.init first,
 * then the heartbeat start, in that order.
 */
package cn.jiguang.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import cn.jiguang.sdk.state.HeartbeatManager;
import cn.jiguang.sdk.state.SdkStatusManager;

/** After a delay, off the main thread, reports the app keys and starts the heartbeat. */
public final class StartupTask {

    private StartupTask() {
    }

    public static void start(final Context context, long delay) {
        HandlerThread thread = new HandlerThread("StartupTask");
        thread.start();
        new Handler(thread.getLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkStatusManager.getInstance().init(context);
                    HeartbeatManager.getInstance().start(context);
                } finally {
                    // Quits in finally, so the thread ends after its single task even if either
                    // step throws.
                    Looper.myLooper().quit();
                }
            }
        }, delay);
    }
}
