/*
 * Checks ConfigStore's save and load by location. With the service's binder present, a value saved
 * at location 3 lands in the preferences file and reads back at locations 1, 2 and 3. With the
 * binder cleared, location 1 stays out of the file, location 2 is filed and location 0 saves
 * nothing.
 */
package cn.jiguang.e.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.TestThreads;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.core.storage.DataShareImpl;
import cn.jiguang.sdk.state.ConfigStore;
import cn.jpush.android.service.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ShareStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences file() {
        return context.getSharedPreferences(ConfigStore.PREF_NAME, 0);
    }

    @Test
    public void savesAndLoadsThroughTheServiceBinder() throws Exception {
        // The test expects the created service to provide the DataShareImpl binder, so that loads
        // and saves go through it.
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
        try {
            ConfigStore store = ConfigStore.getInstance();
            assertTrue(store.saveValue("JPUSH", "key-1", 3));
            assertEquals("key-1", file().getString("JPUSH", null));
            assertEquals("key-1", store.getValue("JPUSH", "", 2));
            assertEquals("key-1", store.getValue("JPUSH", "", 1));
            assertEquals("key-1", store.getString("JPUSH", ""));
        } finally {
            // Joins any StartupTask thread before destroy, so its work ends within the test.
            TestThreads.joinStartup();
            service.destroy();
        }
    }

    @Test
    public void withoutTheServiceSavesLocallyByLocation() throws Exception {
        // Clears the static binder by reflection, so getRemote returns null and the store runs
        // without the service.
        Field remote = DataShareImpl.class.getDeclaredField("remote");
        remote.setAccessible(true);
        remote.set(null, null);
        assertTrue(JCoreInterface.init(context, false));
        ConfigStore store = ConfigStore.getInstance();

        store.saveValue("cached", "c", 1);
        assertFalse(file().contains("cached"));
        assertEquals("c", store.getValue("cached", "", 1));
        // Expected: location 2 misses a value kept only at location 1 and returns the default.
        assertEquals("", store.getValue("cached", "", 2));

        store.saveValue("filed", 7, 2);
        assertEquals(7, file().getInt("filed", 0));
        assertEquals(7, (int) store.getValue("filed", 0, 2));
        assertEquals(7, (int) store.getValue("filed", 0, 3));

        // Location 0 is expected to store nowhere, so save returns false and both loads fall back
        // to their defaults.
        assertFalse(store.saveValue("none", "x", 0));
        assertEquals("def", store.getValue("none", "def", 3));
        assertEquals("def", store.getValue("cached", "def", 0));
    }
}
