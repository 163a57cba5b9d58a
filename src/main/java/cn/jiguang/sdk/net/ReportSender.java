/*
 * Queues each report on a HandlerThread that is started on first use. The task connects to the
 * configured host and port, writes the packet, then reads an 8-byte uid and an unsigned 16-bit
 * code. It passes the outcome to SdkStatusManager under that object's lock: code -1 (no answer)
 * goes to onTimeout, 0 goes to onAck and any other code goes to onAckResult. release ends the
 * thread, and the next send starts a new one.
 */
package cn.jiguang.sdk.net;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cn.jiguang.log.Logger;
import cn.jiguang.sdk.state.ConfigStore;
import cn.jiguang.sdk.state.SdkStatusManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Sends report packets over TCP to the report server named in ConfigStore, off the calling thread,
 * and hands each answer (uid, result code) to SdkStatusManager.
 */
public final class ReportSender {

    private static final String TAG = "ReportSender";
    private static final int TIMEOUT_MS = 5000;
    private static final ReportSender INSTANCE = new ReportSender();

    /**
     * Application context, so an Activity passed to init is not held.
     */
    private Context context;
    private Service service;
    private HandlerThread thread;
    private Handler handler;

    private ReportSender() {
    }

    public static ReportSender getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void setService(Service service) {
        this.service = service;
    }

    public synchronized void send(final byte[] data, String sdk, int flag) {
        // The thread starts here; release clears handler, so the send after it builds a new
        // thread.
        if (handler == null) {
            thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        // Copies the field now, so the task uses the context that was current when send was
        // called.
        final Context context = this.context;
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(context, data);
            }
        });
    }

    private static void deliver(Context context, byte[] data) {
        // Packet bytes 4 to 11 hold the uid as a big-endian long; a packet shorter than 12 bytes
        // throws here, before any connection.
        long uid = ByteBuffer.wrap(data, 4, 8).getLong();
        long answerUid = 0;
        // Stays -1 if connecting, writing or reading fails, including a partial answer, and so
        // selects onTimeout below.
        int code = -1;
        ConfigStore config = ConfigStore.getInstance();
        String host = config.getString(ConfigStore.KEY_REPORT_HOST, "");
        int port = config.getValue(ConfigStore.KEY_REPORT_PORT, 0, 3);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            socket.getOutputStream().write(data);
            DataInputStream answer = new DataInputStream(socket.getInputStream());
            answerUid = answer.readLong();
            code = answer.readUnsignedShort();
        } catch (IOException e) {
            Logger.warn(TAG, "report failed: " + e);
        }
        SdkStatusManager manager = SdkStatusManager.getInstance();
        // init holds this lock while it sends and records the report as pending.
        synchronized (manager) {
            if (code < 0) {
                manager.onTimeout(context, uid);
            } else if (code == 0) {
                manager.onAck(context, answerUid);
            } else {
                manager.onAckResult(context, answerUid, code);
            }
        }
    }

    /** Stops the service and the sender. */
    public synchronized void stop() {
        // With no service set, only the thread is released.
        if (service != null) {
            service.stopSelf();
        }
        release();
    }

    /** Ends the sender thread once the reports already queued are sent. */
    public synchronized void release() {
        if (thread != null) {
            thread.quitSafely();
        }
        thread = null;
        handler = null;
    }
}
