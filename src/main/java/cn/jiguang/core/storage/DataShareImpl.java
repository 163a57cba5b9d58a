package cn.jiguang.core.storage;

import cn.jiguang.android.DataShareBinder;
import cn.jiguang.android.ShareValues;
import cn.jiguang.e.storage.ShareStore;

/** Runs IDataShare calls on the ShareStore registered under the given name. */
public class DataShareImpl extends DataShareBinder {

    private static volatile DataShareImpl remote;

    public DataShareImpl() {
        remote = this;
    }

    /** The binder that the service made, or null before it made one. */
    public static DataShareImpl getRemote() {
        return remote;
    }

    @Override
    public boolean save(String name, ShareValues values, boolean sync, int where) {
        ShareStore store = ShareStore.get(name);
        return store != null && store.save(values, where);
    }

    @Override
    public ShareValues load(String name, ShareValues defValues, int where) {
        ShareStore store = ShareStore.get(name);
        return store != null ? store.load(defValues, where) : defValues;
    }
}
