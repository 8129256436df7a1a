/*
 * An ArrayList of KeyValue pairs that also offers map-like lookups. Keys may repeat, lookups scan
 * in list order and the first match wins. The static helpers also accept a null list.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

@SuppressWarnings("serial")
public class KeyValueList<K, V> extends ArrayList<KeyValue<K, V>> {

	/** appends a key/value pair **/
	public void add(K key, V value) {
		add(new KeyValue<K, V>(key, value));
	}

	@SafeVarargs
	public static <K, V> KeyValueList<K, V> of(KeyValue<K, V>... kvs) {
		final KeyValueList<K, V> result = new KeyValueList<>();
		Collections.addAll(result, kvs);

		return result;
	}

	/**
	 * of("a", 1) returns a one-element list, and get("a") on it returns 1.
	 */
	public static <K, V> KeyValueList<K, V> of(K key, V value) {
		final KeyValueList<K, V> result = new KeyValueList<>();
		result.add(key, value);
		return result;
	}

	public static <K, V> KeyValueList<K, V> of(K key1, V value1, K key2, V value2) {
		final KeyValueList<K, V> result = new KeyValueList<>();
		result.add(key1, value1);
		result.add(key2, value2);
		return result;
	}

	public static <K, V> KeyValueList<K, V> of(K key1, V value1, K key2, V value2, K key3, V value3) {
		final KeyValueList<K, V> result = new KeyValueList<>();
		result.add(key1, value1);
		result.add(key2, value2);
		result.add(key3, value3);
		return result;
	}

	/**
	 * A null list gives an empty Optional instead of throwing.
	 */
	public static <K, V> Optional<V> getOptional(KeyValueList<K, V> list, K key) {
		return list == null ? Optional.empty() : list.getOptional(key);
	}

	public static <K, V> V get(KeyValueList<K, V> list, K key) {
		return list == null ? null : list.getOptional(key).orElse(null);
	}

	/**
	 * Returns defaultValue both when the list is null and when no pair has the key.
	 */
	public static <K, V> V getOrDefault(KeyValueList<K, V> list, K key, V defaultValue) {
		return list == null ? defaultValue : list.getOptional(key).orElse(defaultValue);
	}

	public V get(K key) {
		return getOptional(key).orElse(null);
	}

	public V getOrDefault(K key, V defaultValue) {
		return getOptional(key).orElse(defaultValue);
	}

	public Optional<V> getOptional(K key) {
		// Compares keys with Objects.equals, so a null key matches a pair stored under null.
		for (KeyValue<K, V> kv : this) {
			if (Objects.equals(kv.key, key)) {
				return Optional.of(kv.value);
			}
		}
		return Optional.empty();
	}

}
