/*
 * Keeps the last Service passed to set in a volatile static field.
 */
package cn.jiguang.sdk.service;

import android.app.Service;

/** The running service. */
public final class ServiceHolder {

    private static volatile Service sService;

    private ServiceHolder() {
    }

    public static void set(Service service) {
        sService = service;
    }
}
