/*
 * Counts occurrences per key in a HashMap of mutable integers and also tracks the total number of
 * inc calls. Iteration runs over the map's entries.
 */
package com.daltetra.dip.shaker.facet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;

public class CountMap<K> implements Iterable<Map.Entry<K, MutableInt>> {
	private final Map<K, MutableInt> map = new HashMap<>();
	private long totalCount = 0L;

	public Map<K, MutableInt> getMap() {
		return map;
	}

	public void inc(K k) {
		MutableInt i = map.get(k);

		if (i == null) {
			i = new MutableInt(1);
			map.put(k, i);
		} else {
			i.increment();
		}

		totalCount++;
	}

	/**
	 * Adds a zero count without touching totalCount, so the key shows up in iteration and in size.
	 */
	public void initIfAbsent(K k) {
		map.computeIfAbsent(k, (K) -> new MutableInt(0));
	}

	public int size() {
		return map.size();
	}

	public long getTotalCount() {
		return totalCount;
	}

	public Iterator<Map.Entry<K, MutableInt>> iterator() {
		return map.entrySet().iterator();
	}

	public boolean containsKey(K k) {
		return map.containsKey(k);
	}
}
