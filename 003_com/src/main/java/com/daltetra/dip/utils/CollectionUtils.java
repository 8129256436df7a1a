package com.daltetra.dip.utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Helpers on collections and maps.
 */
public class CollectionUtils {

    /** A string to string map built by chained puts */
    public static class AppendableSSMap {
        private final Map<String, String> map = new LinkedHashMap<>();

        public AppendableSSMap put(String key, String value) {
            map.put(key, value);
            return this;
        }

        public Map<String, String> get() {
            return map;
        }
    }

    public static AppendableSSMap appendableSSMap() {
        return new AppendableSSMap();
    }

    /** True if both are null or empty, or if they are equal */
    public static boolean equalsOrBothEmpty(Collection<?> a, Collection<?> b) {
        if ((a == null || a.isEmpty()) && (b == null || b.isEmpty())) {
            return true;
        }
        return Objects.equals(a, b);
    }

    /** True if both are null or empty, or if they are equal */
    public static boolean equalsOrBothEmpty(Map<?, ?> a, Map<?, ?> b) {
        if ((a == null || a.isEmpty()) && (b == null || b.isEmpty())) {
            return true;
        }
        return Objects.equals(a, b);
    }

    /** The single value of a map that must hold exactly one entry */
    public static <V> V getMapOnlyValue(Map<?, V> map) {
        if (map == null || map.size() != 1) {
            throw ErrorContext.iaef("Expected exactly one entry, got %d", map == null ? 0 : map.size());
        }
        return map.values().iterator().next();
    }
}
