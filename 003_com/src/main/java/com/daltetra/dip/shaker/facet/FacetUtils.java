/*
 * Holds the value-count pair used to build facets, the sort orders applied to those pairs, and a
 * helper that truncates facet arrays.
 */
package com.daltetra.dip.shaker.facet;

import java.util.Comparator;

import org.apache.commons.lang.ArrayUtils;

public class FacetUtils {

	public static class FacetValue {
		public String key;
		public int value;
	}


	public static enum Sort implements Comparator<FacetValue> {
		ALPHANUM{
			public int compare(FacetValue o1, FacetValue o2) {
				// lexicographic order, with case insensitive comparison then case sensitive tie-break (case: A < b < E)
				String lco1 = o1.key.toLowerCase();
				String lco2 = o2.key.toLowerCase();
				
				int res = lco1.compareTo(lco2);
				return res == 0 ? o1.key.compareTo(o2.key) : res;
			}
		},
		COUNT_FAST{
			public int compare(FacetValue o1, FacetValue o2) {
				// Sorts by descending count only, with no order among equal counts.
				return -Integer.compare(o1.value, o2.value);
			}
		},
		COUNT{
			public int compare(FacetValue o1, FacetValue o2) {
				// Sorts by descending count, with ties broken in ALPHANUM order.
				if (o1.value == o2.value) return ALPHANUM.compare(o1, o2);
				return -Integer.compare(o1.value, o2.value);
			}
		};

		public abstract int compare(FacetValue o1, FacetValue o2);
	}


	/**
	 * Trims all four arrays to len entries; when counts has fewer than len entries, it returns
	 * without changing anything.
	 */
	public static void clip(AlphanumLikeFacet f, int len) {
		if (f.counts.length < len) {
			return;
		}
		f.counts = ArrayUtils.subarray(f.counts, 0, len);
		f.values = (String[]) ArrayUtils.subarray(f.values, 0, len);
		f.percentages = ArrayUtils.subarray(f.percentages, 0, len);
		f.cumPercentages = ArrayUtils.subarray(f.cumPercentages, 0, len);
	}
}
