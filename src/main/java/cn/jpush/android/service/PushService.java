/*
 * Runs the SDK core as an Android service. onCreate sets up the core only if JCoreInterface.init
 * succeeds: it records the service in ServiceHolder, creates the DataShareImpl binder handed to
 * bound clients, initializes the context holder and report sender, and starts the startup task.
 * onStartCommand runs init again and passes any intent that has both an action and extras to
 * EventDispatcher, always asking to be restarted with START_STICKY. onDestroy releases the report
 * sender and stops the heartbeat. If init fails in onCreate, binder stays null and onBind returns
 * null.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.jiguang.android.DataShareBinder;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.sdk.SdkState;
import cn.jiguang.sdk.net.ReportSender;
import cn.jiguang.sdk.service.ServiceHolder;
import cn.jiguang.sdk.service.ServiceStatus;
import cn.jiguang.sdk.state.EventDispatcher;
import cn.jiguang.sdk.state.HeartbeatManager;
import cn.jiguang.log.Logger;
import cn.jiguang.core.storage.DataShareImpl;
import cn.jiguang.core.ContextHolder;
import cn.jiguang.core.TimeTracker;
import cn.jiguang.core.StartupTask;

public class PushService extends Service {

    private long mainThreadId;
    /**
     * Created only in onCreate after a successful init and returned by onBind, so binding clients
     * get the DataShareImpl instance or null.
     */
    private DataShareBinder binder = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind records this service in ServiceHolder again, keeping the holder current even
        // when binding comes before any start command.
        Logger.info(strings[1], strings[0]);
        ServiceHolder.set(this);
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.notice(strings[1], strings[12]);
        Logger.verbose(strings[1], strings[11] + Thread.currentThread().getId());
        TimeTracker track = new TimeTracker();
        boolean isInited = JCoreInterface.init(this, false);
        // On failure onCreate returns before the holder, binder and report sender are set up, and
        // before super.onCreate.
        if (!isInited) {
            Logger.error(strings[1], strings[9]);
            return;
        }

        ServiceHolder.set(this);
        mainThreadId = Thread.currentThread().getId();
        // The DataShareImpl binder is the endpoint that bound clients use for cross-process store
        // access.
        binder = new DataShareImpl();
        ContextHolder.init(this.getApplicationContext());
        ReportSender.getInstance().init(this);
        ReportSender.getInstance().setService(this);

        // Only OutOfMemoryError from the startup task is caught and logged, so service creation
        // goes on; any other error propagates.
        try {
            StartupTask.start(this.getApplicationContext(), 0L);
        } catch (OutOfMemoryError t) {
            Logger.warn(strings[1], strings[8]);
        }

        // Logs the time measured since track was created at the start of onCreate.
        track.log(strings[1], strings[10]);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Logs the process id so the teardown can be matched to a process in the logs.
        Logger.info(strings[1], strings[2] + android.os.Process.myPid());
        ReportSender.getInstance().release();
        // The report sender is released before the heartbeat stops, in that order.
        HeartbeatManager.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Logs the intent with the current SdkState value and the atomic ServiceStatus state.
        Logger.debug(strings[1], strings[3] + intent + strings[6] + SdkState.value + strings[4] + ServiceStatus.state.get());

        ServiceHolder.set(this);
        // Init runs on every start command, so a service whose onCreate init failed can still set
        // up on a later start.
        boolean isInited = JCoreInterface.init(this, false);
        if (!isInited) {
            Logger.error(strings[1], strings[7]);
            // START_STICKY even on failure, so Android recreates the service after the process is
            // killed and a later start can retry init.
            return START_STICKY;
        }

        String action = null;
        Bundle extras = null;
        // The intent is null when Android restarts a sticky service, so action and extras stay
        // null and nothing is dispatched.
        if (intent != null) {
            action = intent.getAction();
            extras = intent.getExtras();
        }

        if (extras != null) {
            Logger.verbose(strings[1], strings[5] + extras.toString());
        }

        // Dispatch needs both an action and extras; an intent missing either is only logged.
        if (action != null && extras != null) {
            EventDispatcher.getInstance().dispatch(this, action, extras);
        }

        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returns the base result; by Android's default this is false, so onRebind is not called
        // on later binds.
        Logger.trace(strings[1], strings[13]);
        return super.onUnbind(intent);
    }

    /**
     * Log text indexed 0 to 13, filled by the static initializer below.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        // Each outer pass transforms one source string character by character with a five-value
        // key cycled by position; the default branch (stage -1) fills slot 0, cases 0 to 11 fill
        // slots 1 to 12, and case 12 fills slot 13, publishes the table and ends the loop.
        String[] decoded = new String[14];
        String source = "";
        int stage = -1;
        int index = 0;
        outer: while (true) {
            char[] chars = source.toCharArray();
            int length = chars.length;
            int position = 0;
            int decoding;
            if (length == 1) {
                decoding = 1;
            } else {
                decoding = 0;
            }
            while (true) {
                if (decoding != 0) {
                    int keyIndex = position;
                    while (true) {
                        char ch = chars[position];
                        int keySlot = keyIndex % 5;
                        chars[position] = (char) (ch ^ (keySlot != 0 ? keySlot != 1 ? keySlot != 2 ? keySlot != 3 ? 14 : 31 : 32 : 41 : 48));
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        position = length;
                    }
                    position = keyIndex;
                    decoding = 0;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    switch (stage) {
                        case 0:
                            decoded[index] = value;
                            source = "";
                            stage = 1;
                            index = 2;
                            break;
                        case 1:
                            decoded[index] = value;
                            source = "";
                            stage = 2;
                            index = 3;
                            break;
                        case 2:
                            decoded[index] = value;
                            source = "";
                            stage = 3;
                            index = 4;
                            break;
                        case 3:
                            decoded[index] = value;
                            source = "";
                            stage = 4;
                            index = 5;
                            break;
                        case 4:
                            decoded[index] = value;
                            source = "";
                            stage = 5;
                            index = 6;
                            break;
                        case 5:
                            decoded[index] = value;
                            source = "";
                            stage = 6;
                            index = 7;
                            break;
                        case 6:
                            decoded[index] = value;
                            source = "";
                            stage = 7;
                            index = 8;
                            break;
                        case 7:
                            decoded[index] = value;
                            source = "";
                            stage = 8;
                            index = 9;
                            break;
                        case 8:
                            decoded[index] = value;
                            source = "";
                            stage = 9;
                            index = 10;
                            break;
                        case 9:
                            decoded[index] = value;
                            source = "";
                            stage = 10;
                            index = 11;
                            break;
                        case 10:
                            decoded[index] = value;
                            source = "";
                            stage = 11;
                            index = 12;
                            break;
                        case 11:
                            decoded[index] = value;
                            index = 13;
                            source = "";
                            stage = 12;
                            break;
                        case 12:
                            decoded[index] = value;
                            strings = decoded;
                            break outer;
                        default:
                            decoded[index] = value;
                            source = "";
                            stage = 0;
                            index = 1;
                            break;
                    }
                    break;
                }
                decoding = 1;
            }
        }
    }
}
