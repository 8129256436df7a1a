/*
 * Keeps a Guava multimap whose keys are dot-joined chunk paths, so values can be added under a
 * path and whole subtrees dropped by prefix. putAt and clearPrefix build keys the same way,
 * joining the chunks with "." and adding a trailing "."; every other method hands straight off to
 * the backing map. Keys stored through plain put or putAll get no trailing dot.
 */
package com.daltetra.dip.activity;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class HierarchicalMultimap<V> implements Multimap<String, V> {

    /**
     * A HashMultimap holds each key-value pair at most once, so putting the same value twice under
     * one key leaves one entry and put returns false.
     */
    Multimap<String, V> backend = HashMultimap.create();

    public void putAt(V value, String ...keyChunks) {
        // The trailing dot marks where a path segment ends: putAt(v, "a", "bc") stores under
        // "a.bc.", which clearPrefix("a", "b") (prefix "a.b.") will not match.
        String key = StringUtils.join(keyChunks, ".") + ".";
        backend.put(key, value);
    }

    public void clearPrefix(String ...keyChunks) {
        // keySet() is the backing map's live key view, so matching keys are gathered first and
        // removed only after the scan ends, not while iterating.
        List<String> keysToDelete = new ArrayList<>();
        String key = StringUtils.join(keyChunks, ".") + ".";
        for (String k : keySet()) {
            // A path matches itself and its descendants: prefix "a.b." matches "a.b." and "a.b.c."
            // but not "a.bc.".
            if (k.startsWith(key))  {
                keysToDelete.add(k);
            }
        }
        for (String k : keysToDelete) {
            // removeAll drops every value stored under the key.
            backend.removeAll(k);
        }
    }

    @Override
    public Map<String, Collection<V>> asMap() {
        return backend.asMap();
    }

    @Override
    public void clear() {
        backend.clear();
    }

    @Override
    public boolean containsEntry(Object key, Object value) {
        return backend.containsEntry(key, value);
    }

    @Override
    public boolean containsKey(Object key) {
        return backend.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return backend.containsValue(value);
    }

    @Override
    public Collection<Map.Entry<String, V>> entries() {
        return backend.entries();
    }

    @Override
    public Collection<V> get(String key) {
        return backend.get(key);
    }

    @Override
    public boolean isEmpty() {
        return backend.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return backend.keySet();
    }

    @Override
    public Multiset<String> keys() {
        return backend.keys();
    }

    @Override
    public boolean put(String key, V value) {
        return backend.put(key, value);
    }

    @Override
    public boolean putAll(Multimap<? extends String, ? extends V> multimap) {
        return backend.putAll(multimap);
    }

    @Override
    public boolean putAll(String key, Iterable<? extends V> values) {
        return backend.putAll(key, values);
    }

    @Override
    public boolean remove(Object key, Object value) {
        return backend.remove(key, value);
    }

    @Override
    public Collection<V> removeAll(Object key) {
        return backend.removeAll(key);
    }

    @Override
    public Collection<V> replaceValues(String key, Iterable<? extends V> values) {
        return backend.replaceValues(key, values);
    }

    @Override
    public int size() {
        return backend.size();
    }

    @Override
    public Collection<V> values() {
        return backend.values();
    }


}
