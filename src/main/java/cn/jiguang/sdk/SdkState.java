/*
 * Holds one int shared across threads in a volatile static field.
 */
package cn.jiguang.sdk;

public final class SdkState {

    public static volatile int value;

    private SdkState() {
    }
}
