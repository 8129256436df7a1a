/*
 * Caches record counts per filter set and forwards per-column minimum and maximum values to the
 * shared FacetCache. put splits a BasicStats into non-alphanumeric column facets, the filtered
 * total under the given filters, and the unfiltered total under an empty filter list. get rebuilds
 * a BasicStats only when every requested column has a facet and both totals can be found, and
 * returns null otherwise. A total is found either from an entry with equivalent filters or, when
 * none exists, from a pair of entries on either side of the requested filters that hold the same
 * count.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicStatsCache {

	private FacetCache facetCache;
	private LRUList<CachedStats> data;

	private static class CachedStats {
		public List<RowFilter> filters;
		public long totalAfterFiltering;
	}

	public BasicStatsCache(int size, FacetCache facetCache) {
		this.facetCache = facetCache;
		this.data = new LRUList<>(size);
	}

	public synchronized void put(List<RowFilter> filters, BasicStatsBuilder.BasicStats stats) {
		List<RowFilter> noFilter = new ArrayList<>();
		// Arrange non-alphanum facets
		for (Map.Entry<String, BasicStatsBuilder.ColStats> entry : stats.columnStats.entrySet()) {
			// Alphanumeric columns are skipped here, so only min and max facets for other types
			// come from basic stats.
			if (entry.getValue().type != AxisDef.Type.ALPHANUM) {
				RowFilter rf = new RowFilter();
				rf.column = entry.getKey();
				rf.columnType = entry.getValue().type;
				FilterFacet ff = new FilterFacet();
				ff.maxValue = entry.getValue().maxValue;
				ff.minValue = entry.getValue().minValue;
				facetCache.put(filters, rf, ff);
			}
		}
		// Arrange nb of records
		put(filters, stats.totalAfterFiltering);
		// The unfiltered total is keyed by an empty filter list, which is the key get uses at its
		// own lookup.
		put(noFilter, stats.totalBeforeFiltering);
	}

	public synchronized void put(List<RowFilter> filters, long count) {
		CachedStats cs = new CachedStats();
		cs.totalAfterFiltering = count;
		// Filters are normalised before storage, so later equivalence and inclusion checks compare
		// the normalised form.
		cs.filters = FilterUtils.intersectAndSort(filters);
		data.addAndCollect(cs);
	}

	/**
	 * Returns the entries whose stored filters satisfy isIncludedIn with the requested filters as
	 * first argument; findWithMoreRestrictiveFilters tests the reverse order.
	 */
	public synchronized List<CachedStats> findWithLessRestrictiveFilters(List<RowFilter> filters) {
		List<CachedStats> rfs = new ArrayList<>();
		for (CachedStats cf : data) {
			if (FilterUtils.isIncludedIn(filters, cf.filters)) {
				rfs.add(cf);
			}
		}
		return rfs;
	}

	public synchronized List<CachedStats> findWithMoreRestrictiveFilters(List<RowFilter> filters) {
		List<CachedStats> rfs = new ArrayList<>();
		for (CachedStats cf : data) {
			if (FilterUtils.isIncludedIn(cf.filters, filters)) {
				rfs.add(cf);
			}
		}
		return rfs;
	}

	/**
	 * The synchronized helpers it calls take the same lock again, which Java monitors allow.
	 */
	private synchronized Long findNumberOfRecords(List<RowFilter> filters) {
		for (CachedStats cs : data) {
			if (FilterUtils.isEquivalent(cs.filters, filters)) {
				return cs.totalAfterFiltering;
			}
		}

		// Try to infer the number of records based on the filters
		List<CachedStats> lessRestrictives = findWithLessRestrictiveFilters(filters);
		List<CachedStats> moreRestrictives = findWithMoreRestrictiveFilters(filters);
		// If an entry from one side and one from the other both hold 500, every filter set between
		// them is taken to yield 500 too. The first such match in iteration order wins.
		for (CachedStats less : lessRestrictives) {
			for (CachedStats more : moreRestrictives) {
				if (less.totalAfterFiltering == more.totalAfterFiltering) {
					return less.totalAfterFiltering;
				}
			}
		}

		return null;
	}

	public synchronized BasicStatsBuilder.BasicStats get(List<RowFilter> filters, List<AxisDef> columnDefinitions) {
		BasicStatsBuilder.BasicStats stats = new BasicStatsBuilder.BasicStats();
		stats.columnStats = new HashMap<>();
		// Find facets
		for (AxisDef columnDefinition : columnDefinitions) {
			RowFilter rf = new RowFilter();
			rf.column = columnDefinition.column;
			rf.columnType = columnDefinition.type;
			FilterFacet ff = facetCache.get(filters, rf);
			// A single column without a cached facet makes the whole lookup fail, so partial stats
			// are never returned.
			if (ff == null) {
				return null;
			}
			BasicStatsBuilder.ColStats colStat = new BasicStatsBuilder.ColStats();
			// Only the bounds are copied into the column stats.
			colStat.maxValue = ff.maxValue;
			colStat.minValue = ff.minValue;
			stats.columnStats.put(columnDefinition.column, colStat);
		}

		// Find rows count (unfiltered)
		List<RowFilter> noFilter = new ArrayList<>();
		// The unfiltered total must also be cached or resolvable, even when the filtered total is
		// known.
		Long totalUnfiltered = findNumberOfRecords(noFilter);
		if (totalUnfiltered == null) {
			return null;
		} else {
			stats.totalBeforeFiltering = totalUnfiltered;
		}
		// Find rows count (filtered)
		Long totalFiltered = findNumberOfRecords(filters);
		if (totalFiltered == null) {
			return null;
		} else {
			stats.totalAfterFiltering = totalFiltered;
		}

		return stats;
	}
}
