/*
 * A Map whose contents belong to a session. It is held in a SessionLocalObject and created on
 * first use in each session, either as an empty HashMap or as a copy of a default state. Each Map
 * call is synchronized on this wrapper and delegated to the current session's map, so entrySet,
 * keySet and values return views of that map.
 */
package com.daltetra.hproxy.server.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class SessionLocalMap<K, V> implements Map<K, V> {

	private SessionLocalObject<Map<K, V>> slo;

	public SessionLocalMap(String name) {
		slo = new SessionLocalObject<>(new Callable<Map<K, V>>() {

			@Override
			public Map<K, V> call() throws Exception {
				return new HashMap<K, V>();
			}
		}, name);
	}
	
	/**
	 * defaultState is copied afresh for each session, so changes in one session's map reach
	 * neither another session's map nor defaultState. The copy is taken at first use in a session,
	 * not at construction.
	 */
	public SessionLocalMap(String name, final Map<K,V> defaultState) {
		slo = new SessionLocalObject<>(new Callable<Map<K, V>>() {

			@Override
			public Map<K, V> call() throws Exception {
				return new HashMap<K, V>(defaultState);
			}
		}, name);
	}

	private synchronized Map<K, V> getMap() {
		return slo.get();
	}

	/**
	 * Forgets this session's map, so a later call rebuilds it, from the default state if one was
	 * given.
	 */
	public synchronized void removeFromSession() {
		slo.removeFromSession();
	}

	@Override
	public synchronized void clear() {
		getMap().clear();
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return getMap().containsKey(key);
	}

	@Override
	public synchronized boolean containsValue(Object value) {
		return getMap().containsValue(value);
	}

	@Override
	public synchronized Set<Map.Entry<K, V>> entrySet() {
		return getMap().entrySet();
	}

	@Override
	public synchronized V get(Object key) {
		return getMap().get(key);
	}

	@Override
	public synchronized boolean isEmpty() {
		return getMap().isEmpty();
	}

	@Override
	public synchronized Set<K> keySet() {
		return getMap().keySet();
	}

	@Override
	public synchronized V put(K key, V value) {
		return getMap().put(key, value);
	}

	@Override
	public synchronized void putAll(Map<? extends K, ? extends V> m) {
		getMap().putAll(m);
	}

	@Override
	public synchronized V remove(Object key) {
		return getMap().remove(key);
	}

	@Override
	public synchronized int size() {
		return getMap().size();
	}

	@Override
	public synchronized Collection<V> values() {
		return getMap().values();
	}

}
