package cn.jiguang.android;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A set of key -> Serializable values that a ShareStore saves and loads. A key may be present with
 * a null value: it is asked for but not yet found.
 */
public class ShareValues {

    private final HashMap<String, Serializable> values = new HashMap<>();

    public ShareValues() {
    }

    public ShareValues(ShareValues other) {
        values.putAll(other.values);
    }

    public <T extends Serializable> ShareValues put(String key, T value) {
        values.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Serializable> T get(String key, T def) {
        Serializable value = values.get(key);
        return value != null ? (T) value : def;
    }

    /**
     * Copies the non-null values of the other set into this one. Keys this set lacks are added only
     * when addNew is set. Returns this set.
     */
    public ShareValues merge(ShareValues other, boolean addNew) {
        for (Map.Entry<String, Serializable> entry : other.values.entrySet()) {
            if (entry.getValue() != null && (addNew || values.containsKey(entry.getKey()))) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /** The same keys, each with no value. */
    public ShareValues emptyCopy() {
        ShareValues copy = new ShareValues();
        for (String key : values.keySet()) {
            copy.values.put(key, null);
        }
        return copy;
    }

    /** Fills this set's keys from the other set's values. Returns this set. */
    public ShareValues lookup(ShareValues other) {
        return merge(other, false);
    }

    /** True when every key has a value. */
    public boolean isComplete() {
        return !values.containsValue(null);
    }

    /** Fills this set's keys from the file, or takes the whole file when this set is empty. */
    public ShareValues readFromPreferences(SharedPreferences preferences) {
        Map<String, ?> all = preferences.getAll();
        for (String key : values.isEmpty() ? all.keySet() : new ArrayList<>(values.keySet())) {
            Object value = all.get(key);
            if (value instanceof Serializable) {
                values.put(key, (Serializable) value);
            }
        }
        return this;
    }

    /** Writes every value to the file; a null value removes its key. Commits when sync is set. */
    public boolean writeToPreferences(SharedPreferences preferences, boolean sync) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Serializable> entry : values.entrySet()) {
            String key = entry.getKey();
            Serializable value = entry.getValue();
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                editor.putString(key, value.toString());
            }
        }
        if (sync) {
            return editor.commit();
        }
        editor.apply();
        return true;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
