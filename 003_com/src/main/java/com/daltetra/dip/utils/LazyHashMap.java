package com.daltetra.dip.utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * A map whose missing values are created (with the no-argument constructor of the value class)
 * when first asked for.
 */
public class LazyHashMap<K, V> extends HashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final transient Class<V> valueClass;

    public LazyHashMap(Class<V> valueClass) {
        this.valueClass = valueClass;
    }

    public V getOrCreate(K key) {
        V value = get(key);
        if (value == null) {
            try {
                Constructor<V> c = valueClass.getDeclaredConstructor();
                c.setAccessible(true);
                value = c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create a " + valueClass.getName(), e);
            }
            put(key, value);
        }
        return value;
    }
}
