/*
 * Runs the report cycle end to end against a local ReportServer. setUp points ConfigStore at that
 * server and sets uid 4242. The first three tests start PushService, wait until it stops itself,
 * then check the saved app key and the reports the server recorded: one acknowledged, one rejected
 * and one with the server unreachable. The last test checks the status queries when no SDK is
 * detected.
 */
package cn.jiguang.sdk.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import cn.jiguang.TestThreads;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.sdk.data.Digest;
import cn.jpush.android.service.PushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ReportCycleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ReportServer server;
    private ConfigStore config;
    private ServiceController<PushService> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for a free port, and getPort reads back the one it chose for the
        // settings.
        server = new ReportServer(0);
        JCoreInterface.init(app, false);
        config = ConfigStore.getInstance();
        config.saveValue(ConfigStore.KEY_REPORT_HOST, "127.0.0.1", 3);
        config.saveValue(ConfigStore.KEY_REPORT_PORT, server.getPort(), 3);
        config.saveValue(ConfigStore.KEY_UID, 4242L, 3);
    }

    @After
    public void tearDown() throws Exception {
        // Joins the StartupTask thread first, so its work ends before the service and the server
        // go away.
        TestThreads.joinStartup();
        if (controller != null) {
            controller.destroy();
        }
        server.close();
    }

    private void startService() {
        controller = Robolectric.buildService(PushService.class).create();
    }

    private void waitForStop() throws InterruptedException {
        // isStoppedBySelf turns true once the service calls stopSelf, as ReportSender.stop does;
        // TestThreads.waitFor polls every 20 ms for up to 15 s.
        TestThreads.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void reportsEachChangedAppKeyOnceAndSavesItWhenAcknowledged() throws Exception {
        config.saveValue("JPUSH", "key-push", 3);
        startService();
        TestThreads.waitFor(() -> "key-push".equals(Digest.getSavedAppKey("JPUSH")));
        waitForStop();

        ReportServer.Report report = server.reports.get(0);
        assertEquals(0, report.code);
        assertEquals(4242L, report.uid);
        assertEquals(1, report.service);
        assertEquals("key-push", report.appKey);
        // For the 8-character key this is 36 bytes: 28 fixed plus one per key character.
        assertEquals(2 + 26 + "key-push".length(), report.length);

        SdkStatusManager manager = SdkStatusManager.getInstance();
        // Nothing has changed since the first report, so this init should send nothing; the total
        // of three below checks that.
        manager.init(app);
        config.saveValue("JSHARE", "key-share", 3);
        manager.init(app);
        TestThreads.waitFor(() -> "key-share".equals(Digest.getSavedAppKey("JSHARE")));
        config.saveValue("JPUSH", "key-push-2", 3);
        manager.init(app);
        TestThreads.waitFor(() -> "key-push-2".equals(Digest.getSavedAppKey("JPUSH")));

        // Three reports: the first key, the new JSHARE key and the changed JPUSH key; keys that
        // did not change are not sent again.
        assertEquals(3, server.reports.size());
        assertEquals(5, server.reports.get(1).service);
        assertEquals("key-share", server.reports.get(1).appKey);
        assertEquals("key-push-2", server.reports.get(2).appKey);
    }

    @Test
    public void rejectedReportLeavesTheKeyUnsavedAndStopsTheService() throws Exception {
        // The 16-bit length field overflows, so the server sees a malformed packet.
        String longKey = new String(new char[65530]).replace('\0', 'k');
        config.saveValue("JPUSH", longKey, 3);
        startService();
        waitForStop();

        // A nonzero code goes to onAckResult, and the test expects no key to be saved after it.
        assertNotEquals(0, server.reports.get(0).code);
        assertEquals("", Digest.getSavedAppKey("JPUSH"));
    }

    @Test
    public void unreachableServerTimesOutAndStopsTheService() throws Exception {
        // Binding and then closing a socket leaves a port with nothing listening, so connect
        // fails, the code stays -1 and onTimeout runs.
        try (ServerSocket closed = new ServerSocket(0)) {
            config.saveValue(ConfigStore.KEY_REPORT_PORT, closed.getLocalPort(), 3);
        }
        config.saveValue("JPUSH", "key-push", 3);
        startService();
        waitForStop();

        assertTrue(server.reports.isEmpty());
        assertEquals("", Digest.getSavedAppKey("JPUSH"));
    }

    @Test
    public void queriesReportNoSdkWhenNoneIsDetected() {
        SdkStatusManager manager = SdkStatusManager.getInstance();
        assertFalse(manager.hasActiveSdk(app));
        assertFalse(manager.isAnySdkEnabled());
        assertEquals(0, manager.getAllFlags());
        assertEquals(0, manager.getSdkFlags());
        assertEquals(0, manager.getDeviceFlags());
        assertFalse(SdkStatusManager.isConfigFlagSet());
        // A flags value of 1 sets bit 0 and a value of 2 sets only bit 1, so isConfigFlagSet is
        // expected to test bit 0.
        config.saveValue(ConfigStore.KEY_FLAGS, 1, 3);
        assertTrue(SdkStatusManager.isConfigFlagSet());
        config.saveValue(ConfigStore.KEY_FLAGS, 2, 3);
        assertFalse(SdkStatusManager.isConfigFlagSet());
    }
}
