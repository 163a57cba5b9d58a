/*
 * Turns an action and extras into an Intent that setPackage limits to receivers in the sender's
 * own package, then broadcasts it; one stateless instance serves every caller.
 */
package cn.jiguang.sdk.state;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Sends SDK events on as broadcasts kept to the app's package. */
public final class EventDispatcher {

    private static final EventDispatcher INSTANCE = new EventDispatcher();

    private EventDispatcher() {
    }

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public void dispatch(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        intent.putExtras(extras);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
