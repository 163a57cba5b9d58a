/*
 * Keeps a named key-value store in two places: an in-memory ShareValues cache and a private
 * SharedPreferences file, chosen per call by a location mask where bit 1 is the cache and bit 2
 * the file. Subclass instances are registered in a static map under their preference name and
 * found again through get. The remote variants first call the cross-process IDataShare bridge from
 * DataShareImpl and fall back to the local save or load when there is no bridge or the call throws
 * RemoteException. A load checks the cache first and stops there if it already holds every
 * requested key; otherwise it reads the file, fills gaps from the defaults and writes the result
 * back into the cache. A static initializer fills the log text table and creates the registry.
 */
package cn.jiguang.e.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.jiguang.android.IDataShare;
import cn.jiguang.android.ShareValues;
import cn.jiguang.core.storage.DataShareImpl;
import cn.jiguang.log.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class ShareStore {

    private final String prefName;
    /**
     * In-memory cache for this store, shared with subclasses; filled from the file by init and
     * updated by cacheLocally on every save or load that includes bit 1.
     */
    protected final ShareValues shareValues;
    /**
     * Opened once in the constructor and opened again by init, so reads and writes use whichever
     * handle init set last.
     */
    private SharedPreferences preferences;
    /**
     * Registry keyed by preference name; created at the end of the static initializer, so register
     * and get only run after it exists.
     */
    private static Map<String, ShareStore> instances;

    protected ShareStore(Context context, String prefName) {
        this.prefName = prefName;
        shareValues = new ShareValues();
        this.preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * A null store is ignored; registering a second store with the same preference name replaces
     * the first.
     */
    public static void register(ShareStore store) {
        if (store != null) {
            instances.put(store.prefName, store);
        }
    }

    // Flag 1 selects the in-memory cache, flag 2 the SharedPreferences file.
    private static boolean isNoneLocation(int where) {
        // Only the low two bits count: where = 3 selects both places, 1 or 2 selects one, and 4 or
        // 0 selects none, so the callers return early.
        return (where & 3) == 0;
    }

    private static boolean hasFlag(int where, int flag) {
        return (where & flag) == flag;
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no store has that
     * name.
     */
    public static ShareStore get(String prefName) {
        if (!TextUtils.isEmpty(prefName) && instances != null) {
            return instances.get(prefName);
        }
        return null;
    }

    /**
     * Does nothing unless bit 1 is set, so a file-only save or load leaves the cache untouched.
     */
    private void cacheLocally(ShareValues values, int where) {
        if (hasFlag(where, 1)) {
            shareValues.merge(values, true);
            Logger.verbose(strings[1], strings[4] + values);
        }
    }

    /**
     * Returns false for null values or a mask with neither bit; with only bit 1 it returns true
     * after caching, and with bit 2 it returns the result of the file write.
     */
    public final boolean save(ShareValues values, int where) {
        if (values == null || isNoneLocation(where)) {
            return false;
        }

        cacheLocally(values, where);

        if (hasFlag(where, 2)) {
            Logger.verbose(strings[1], strings[6] + values);
            // The cache was already updated above, so a failed file write still leaves the new
            // values in memory.
            return values.writeToPreferences(preferences, true);
        }
        return true;
    }

    /**
     * Returns the result of saveRemote, which is true only when the bridge call itself reports
     * success.
     */
    public final <T extends Serializable> boolean saveValue(String key, T value, int where) {
        if (isNoneLocation(where)) {
            return false;
        }

        ShareValues values = new ShareValues().put(key, value);
        return saveRemote(values, where);
    }

    /**
     * The default is put under the key so the loaded ShareValues knows the key and its type;
     * values.get then falls back to def when nothing was found.
     */
    public final <T extends Serializable> T getValue(String key, T def, int where) {
        if (isNoneLocation(where)) {
            return def;
        }

        ShareValues values = new ShareValues().put(key, def);
        values = loadRemote(values, where);
        return values.get(key, def);
    }

    /**
     * success starts false and only the bridge call can set it, so both fallback paths below
     * return false even when the local save succeeds.
     */
    public final boolean saveRemote(ShareValues values, int where) {
        boolean success = false;
        IDataShare bridge = DataShareImpl.getRemote();
        if (bridge != null) {
            try {
                success = bridge.save(prefName, values, true, where);
            } catch (RemoteException e) {
                Logger.warn(strings[1], strings[2] + e.getMessage());

                // Falls back to a local save so the values are still stored in this process when
                // the bridge call fails.
                save(values, where);
            }
        } else {
            Logger.warn(strings[1], strings[3] + values);

            save(values, where);
        }

        return success;
    }

    /**
     * Returns defValues unchanged when it is null or the mask selects no location.
     */
    public final ShareValues load(ShareValues defValues, int where) {
        if (defValues == null || isNoneLocation(where)) {
            return defValues;
        }

        // Starts from a ShareValues built from the defaults and passed through emptyCopy; lookup
        // and readFromPreferences then fill it from each location.
        ShareValues currentValues = new ShareValues(defValues).emptyCopy();

        if (hasFlag(where, 1)) {
            currentValues = currentValues.lookup(shareValues);

            // A complete hit in the cache returns at once, without reading the file or merging
            // defaults.
            if (currentValues.isComplete()) {
                Logger.verbose(strings[1], strings[0] + currentValues);
                return currentValues;
            }
        }

        if (hasFlag(where, 2)) {
            // Also reached after a partial cache hit, so the file read builds on what the cache
            // lookup returned.
            currentValues = currentValues.readFromPreferences(preferences);
        }

        // Merges the loaded values onto a new ShareValues built from the defaults, so keys found
        // in neither place keep their defaults; the result then goes back into the cache when bit
        // 1 is set.
        defValues = new ShareValues(defValues);
        currentValues = defValues.merge(currentValues, false);
        cacheLocally(currentValues, where);
        return currentValues;
    }

    /**
     * A null context leaves the store as the constructor set it.
     */
    public final void init(Context context) {
        if (context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The returned handle is discarded; on Android, opening with MODE_MULTI_PROCESS makes
            // the system recheck the file on disk for changes by other processes before the
            // private handle below is taken.
            context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
        }
        preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        shareValues.readFromPreferences(preferences);
    }

    /**
     * Delegates to the bridge when one exists and defValues is non-null; otherwise, or after a
     * RemoteException, loads locally, so a null defValues yields null.
     */
    public final ShareValues loadRemote(ShareValues defValues, int where) {
        IDataShare bridge = DataShareImpl.getRemote();
        if (bridge != null && defValues != null) {
            try {
                return bridge.load(prefName, defValues, where);
            } catch (RemoteException e) {
                Logger.warn(strings[1], strings[5] + e.getMessage());
            }
        }

        return load(defValues, where);
    }

    /**
     * Text used in this class's log messages, indexed 0 to 6, filled by the static initializer
     * below.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table and creates the instance registry.
    static {
        // Each pass of the outer loop takes one source string, transforms it one character at a
        // time, stores it in the next slot of decoded, then advances stage and index; the first
        // pass (stage -1) fills slot 0 and stage 5 fills slot 6 and ends the loop.
        String[] decoded = new String[7];
        String source = "";
        int stage = -1;
        int index = 0;
        outer: while (true) {
            char[] chars = source.toCharArray();
            int length = chars.length;
            int position = 0;
            int decoding;
            if (length == 1) {
                decoding = 1;
            } else {
                decoding = 0;
            }
            while (true) {
                if (decoding != 0) {
                    int keyIndex = position;
                    while (true) {
                        char ch = chars[position];
                        int keySlot = keyIndex % 5;
                        // The key depends on the character's position modulo 5, cycling through
                        // five values; for example, a character at position 7 uses slot 2.
                        chars[position] = (char) (ch ^ (keySlot != 0 ? keySlot != 1 ? keySlot != 2 ? keySlot != 3 ? 122 : 69 : 14 : 94 : 124));
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        position = length;
                    }
                    position = keyIndex;
                    decoding = 0;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    if (stage != 0) {
                        if (stage != 1) {
                            if (stage != 2) {
                                if (stage != 3) {
                                    if (stage != 4) {
                                        if (stage == 5) {
                                            decoded[index] = value;
                                            strings = decoded;
                                            // The registry is created only after the whole table
                                            // is built, at the end of class initialization.
                                            instances = new HashMap<>(2);
                                            break outer;
                                        }
                                        decoded[index] = value;
                                        source = "";
                                        stage = 0;
                                        index = 1;
                                    } else {
                                        decoded[index] = value;
                                        index = 6;
                                        source = "";
                                        stage = 5;
                                    }
                                } else {
                                    decoded[index] = value;
                                    source = "";
                                    stage = 4;
                                    index = 5;
                                }
                            } else {
                                decoded[index] = value;
                                source = "";
                                stage = 3;
                                index = 4;
                            }
                        } else {
                            decoded[index] = value;
                            source = "";
                            stage = 2;
                            index = 3;
                        }
                    } else {
                        decoded[index] = value;
                        source = "";
                        stage = 1;
                        index = 2;
                    }
                    break;
                }
                decoding = 1;
            }
        }
    }

}
