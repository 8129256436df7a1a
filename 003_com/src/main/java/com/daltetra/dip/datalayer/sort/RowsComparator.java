/*
 * Orders numbered rows by a list of sort specs, with one value reader and one comparator per spec,
 * comparing key by key until one differs. Extracted key arrays are cached by row number, so
 * repeated comparisons during a sort skip re-reading values. count, cacheHit and cacheMiss record
 * how the cache is used.
 */
package com.daltetra.dip.datalayer.sort;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RowsComparator implements Comparator<NumberedRow> {
	
	public enum NullsOrdering { NULLS_FIRST, NULLS_LAST, AUTO };
	private final int n;
	private final List<RowValueAccessorFactory.ValueReader> valueReaders;
	private final List<Comparator<Object>> comparators;
	
	private class LRUMap extends LinkedHashMap<Long, Object[]> {
		private static final long serialVersionUID = 1L;
		private final int maxCapacity;
		LRUMap(int maxCapacity) {
			this.maxCapacity = maxCapacity;
		}
		/**
		 * Eviction runs after each put. Once the size reaches maxCapacity the eldest entry is
		 * dropped, so at most 1999 entries remain. With LinkedHashMap's default insertion order,
		 * the eldest entry is the one inserted first.
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, Object[]> eldest) {
			return size() >= maxCapacity;
		}
	}
	private final LRUMap cachedValues = new LRUMap(2000);

	protected long count = 0, cacheHit = 0, cacheMiss = 0;

	public RowsComparator(List<Sorter.SortSpec> specs, NullsOrdering nullsOrdering) {
		n = specs.size();
		comparators = Lists.newArrayList();
		valueReaders = Lists.newArrayList();
		for (Sorter.SortSpec spec: specs) {
			valueReaders.add(RowValueAccessorFactory.getReader(spec.schemaColumn, spec.factoryColumn));
			comparators.add(RowValueAccessorFactory.getComparator(spec.schemaColumn, spec.factoryColumn, spec.ascending, nullsOrdering));
		}
	}
	
	/**
	 * Rows are identified by their number only. On a miss, every sort column is read into a new
	 * array, which is then cached.
	 */
	private Object[] getKeys(NumberedRow row) {
		if (cachedValues.containsKey(row.number)) {
			cacheHit++;
			return cachedValues.get(row.number);
		} else {
			cacheMiss++;
		}
		Object[] values = new Object[n];
		for (int i = 0; i < n; i++) {
			values[i] = (Object) valueReaders.get(i).read(row.row);
		}
		cachedValues.put(row.number, values);
		return values;
	}
	
	public int compare(NumberedRow a, NumberedRow b) {
		count++;
		Object[] valuesA = getKeys(a);
		Object[] valuesB = getKeys(b);
		// Keys are compared in spec order and the first nonzero result wins. Rows equal on every
		// key compare as 0.
		for (int i = 0; i < n; i++) {
			int cmp = comparators.get(i).compare(valuesA[i], valuesB[i]);
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}
	
	public void sort(List<NumberedRow> rows) {
		// Collections.sort is stable, so rows equal on all keys keep their list order.
		Collections.sort(rows, this);
	}
}
