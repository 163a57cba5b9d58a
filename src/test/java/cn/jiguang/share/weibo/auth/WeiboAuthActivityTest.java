/*
 * Robolectric test showing that a WeiboAuthActivity screen attached to a host Activity finishes
 * that host on back press, and calls the authorize helper once when one is set.
 */
package cn.jiguang.share.weibo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WeiboAuthActivityTest {

    private WeiboAuthActivity screenIn(Activity host) {
        WeiboAuthActivity screen = new WeiboAuthActivity();
        screen.setActivity(host);
        return screen;
    }

    @Test
    public void backCancelsTheSignInAndFinishes() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger cancels = new AtomicInteger();
        WeiboAuthActivity screen = screenIn(host);
        // The method reference counts each call, so the assertion below proves the helper ran
        // exactly once per back press.
        screen.setAuthorizeHelper(cancels::incrementAndGet);
        screen.onBackPress();
        assertTrue(host.isFinishing());
        assertEquals(1, cancels.get());

        // A fresh host is needed because the first one already reports finishing; this screen has
        // no helper set, and back must still finish it.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        screenIn(other).onBackPress();
        assertTrue(other.isFinishing());
    }
}
