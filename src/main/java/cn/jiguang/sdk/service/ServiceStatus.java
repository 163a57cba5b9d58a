/*
 * One static AtomicInteger, shared and updated atomically across threads.
 */
package cn.jiguang.sdk.service;

import java.util.concurrent.atomic.AtomicInteger;

public final class ServiceStatus {

    public static final AtomicInteger state = new AtomicInteger();

    private ServiceStatus() {
    }
}
