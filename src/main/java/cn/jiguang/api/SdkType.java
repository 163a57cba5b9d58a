/*
 * Names of the SDKs whose app keys the settings store by name.
 */
package cn.jiguang.api;

public enum SdkType {
    JCORE, JPUSH, JMESSAGE, JANALYTICS, JSHARE
}
