package cn.jiguang.sdk.state;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Sends the status broadcast on each beat (message 8000) and schedules the next one. */
final class HeartbeatHandler extends Handler {

    private final HeartbeatManager manager;

    HeartbeatHandler(HeartbeatManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 8000) {
            HeartbeatManager.sendStatusBroadcast(manager.mContext);
            HeartbeatManager.scheduleHeartbeat();
        }
    }
}
