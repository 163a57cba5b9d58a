package cn.jiguang.android;

import android.os.RemoteException;

/** Saves and loads the values of a named ShareStore where the store lives. */
public interface IDataShare {

    boolean save(String name, ShareValues values, boolean sync, int where) throws RemoteException;

    ShareValues load(String name, ShareValues defValues, int where) throws RemoteException;
}
