/*
 * Maps String keys to Long values and holds at most 512 entries. Lookups and removals given a key
 * that is not a String, or a value that is not a Long, return false, null or the default without
 * touching the map.
 */
package app.support;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BoundedLongMap extends LinkedHashMap {
    @Override
    public final boolean containsKey(Object key) {
        if (!(key instanceof String)) {
            return false;
        }
        return super.containsKey(key);
    }

    @Override
    public final boolean containsValue(Object value) {
        if (!(value instanceof Long)) {
            return false;
        }
        return super.containsValue(value);
    }

    @Override
    public final Object get(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return (Long) super.get(key);
    }

    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        if (!(key instanceof String)) {
            return defaultValue;
        }
        // Once the key is a String, a default that is not a Long throws ClassCastException here.
        return (Long) super.getOrDefault(key, (Long) defaultValue);
    }

    @Override
    public final boolean remove(Object key, Object value) {
        if (!(key instanceof String)) {
            return false;
        }
        if (!(value instanceof Long)) {
            return false;
        }
        return super.remove(key, value);
    }

    /**
     * LinkedHashMap calls this after each insertion. With the default insertion order, the 513th
     * distinct key evicts the entry inserted first.
     */
    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        return super.size() > 512;
    }

    @Override
    public final Object remove(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return (Long) super.remove(key);
    }
}
