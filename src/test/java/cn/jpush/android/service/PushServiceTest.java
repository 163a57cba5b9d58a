/*
 * Robolectric tests for PushService. A start command re-broadcasts its intent's action and extras
 * inside the app's own package, and binding returns an IDataShare. With a saved heartbeat
 * interval, the service broadcasts an empty-action intent once per interval until it is destroyed.
 * Every test must create the service through start, because the @After method destroys the
 * controller that start stores.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jiguang.TestThreads;
import cn.jiguang.android.IDataShare;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.sdk.state.ConfigStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PushService> controller;

    /**
     * Calling create runs onCreate, and joinStartup waits for the service's startup threads so
     * that the assertions see what they did.
     */
    private ServiceController<PushService> start(Intent intent) throws InterruptedException {
        controller = Robolectric.buildService(PushService.class, intent).create();
        TestThreads.joinStartup();
        return controller;
    }

    private List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    /**
     * The main looper's clock moves forward first, then background loopers drain, so timers posted
     * on either side get to fire.
     */
    private void runFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        TestThreads.idleBackgroundLoopers();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    @Test
    public void startCommandDispatchesTheActionWithItsExtras() throws Exception {
        Intent ping = new Intent("com.example.PING").putExtra("n", 2);
        start(ping).startCommand(0, 1);

        List<Intent> sent = broadcasts("com.example.PING");
        assertEquals(1, sent.size());
        assertEquals(2, sent.get(0).getIntExtra("n", 0));
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
        assertTrue(controller.get().onBind(ping) instanceof IDataShare);
    }

    @Test
    public void startCommandWithoutExtrasBroadcastsNothing() throws Exception {
        // The intent carries an action but no extras, and the start command must then send no
        // broadcast at all.
        start(new Intent("com.example.PING")).startCommand(0, 1);
        assertTrue(broadcasts("com.example.PING").isEmpty());
    }

    @Test
    public void heartbeatBroadcastsEachIntervalUntilDestroyed() throws Exception {
        JCoreInterface.init(app, false);
        // The timing below shows the interval is read as one second.
        ConfigStore.getInstance().saveValue(ConfigStore.KEY_HEARTBEAT_INTERVAL, 1, 3);
        start(new Intent());

        // Trace: nothing at 900 ms, one broadcast at 1100 ms and a second at 2100 ms; after
        // destroy, three more seconds add none.
        runFor(Duration.ofMillis(900));
        // Heartbeat broadcasts carry an empty action, so the filter matches on "".
        assertEquals(0, broadcasts("").size());
        runFor(Duration.ofMillis(200));
        assertEquals(1, broadcasts("").size());
        assertEquals(app.getPackageName(), broadcasts("").get(0).getPackage());
        runFor(Duration.ofSeconds(1));
        assertEquals(2, broadcasts("").size());

        controller.destroy();
        runFor(Duration.ofSeconds(3));
        assertEquals(2, broadcasts("").size());
    }
}
