package cn.jiguang.android;

import android.os.Binder;

/** The binder that a service hands out for IDataShare calls. */
public abstract class DataShareBinder extends Binder implements IDataShare {
}
