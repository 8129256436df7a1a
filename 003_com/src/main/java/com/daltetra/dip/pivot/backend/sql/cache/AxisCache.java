package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.GenericDataTensor;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.builders.InMemoryResultSet;
import com.daltetra.dip.pivot.backend.sql.utils.AxisUtils;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.utils.JSON;

import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches AxisData (described by an AxisDef + a set of row filters) previously calculated. Only stores the last x axis added
 *
 */
public class AxisCache {

	/**
	 * AxisDef + a set of row filters + result.
	 */
	public static class CachedAxis {
		public List<RowFilter> filters;
		public AxisUtils.ExtendedAxisDef def;
		public InMemoryResultSet imrs;
		public FilterUtils.AggregationFilterAxisContext aggregationFilterAxisContext;
	}

	private LRUList<CachedAxis> data;
	private FacetCache facetCache;

	public AxisCache(FacetCache facetCache, int size) {
		this.facetCache = facetCache;
		this.data = new LRUList<>(size);
	}

	/**
	 * Caches the axis; a non-pruned alphanum axis without null values is also cached as a facet.
	 */
	public synchronized void put(List<RowFilter> rfs, AxisUtils.ExtendedAxisDef def, InMemoryResultSet imrs, FilterUtils.AggregationFilterAxisContext aggregationFilterAxisContext) {
		CachedAxis ca = new CachedAxis();
		ca.imrs = imrs;
		// Filters are stored intersected and sorted, so later lookups compare against one
		// canonical form.
		ca.filters = FilterUtils.intersectAndSort(rfs, aggregationFilterAxisContext);
		ca.def = def;
		ca.aggregationFilterAxisContext = aggregationFilterAxisContext;
		data.addAndCollect(ca);
		// axes[0] is read as a list of strings; this path runs only for ALPHANUM axes that carry
		// counts.
		if (def.def != null && def.def.type == AxisDef.Type.ALPHANUM && imrs.counts != null) {
			boolean hasNull = false;
			@SuppressWarnings("unchecked")
			ArrayList<String> axisValues = (ArrayList<String>)imrs.axes[0];
			for(String s: axisValues) {
				if (s == null) {
					hasNull = true;
				}
			}
			// With maxValues 20 and 20 values returned, the list may have been cut, so no facet is
			// stored.
			if (!hasNull && (!def.def.sortPrune.isMaxValuesDefined() || def.def.sortPrune.maxValues > imrs.count)) { // exclude pruned values
				putAsFacet(rfs, def, imrs);
			}
		}
	}

	/**
	 * Use to find if an aggregation is present in an axis.
	 */
	private static class AggregationMapping {

		/**
		 * The index in the aggregations of the candidate's InMemoryResultSet.
		 */
		public int aggrIndexInCandidate;
		public CachedAxis candidate;
	}

	/**
	 * Returns null when not found or when the requested aggregations can't be built from the candidates.<br>
	 * Otherwise returns an axis merged from the candidates.
	 */
	public synchronized CachedAxis get(List<RowFilter> rfs, AxisUtils.ExtendedAxisDef def, boolean withAggregations, FilterUtils.AggregationFilterAxisContext aggregationFilterAxisContext) {
		List<CachedAxis> candidates = new ArrayList<>();
		for (CachedAxis ca : data) {
			// same axis def and equivalent filters (might not be sorted since we took it from the request)
			if (AxisUtils.produceSameSQLAxis(ca.def, def) && FilterUtils.isEquivalent(ca.filters, rfs, false, ca.aggregationFilterAxisContext, aggregationFilterAxisContext)) {
				// Without aggregations, the first matching stored entry is returned as is, not a
				// merged copy.
				if (!withAggregations) {
					return ca;
				} else {
					candidates.add(ca);
				}
			}
		}
		if (candidates.size() == 0) {
			return null;
		}

		// Each requested aggregation is looked up in the candidates; the first equivalent one is used.
		// Counts are taken from the candidates, and a missing COUNT aggregation is rebuilt from them.
		// The axis values are taken from the first candidate since they are equivalent.

		List<AggregationMapping> aggregationMapping = new ArrayList<>();
		// Ends up holding the counts of the last candidate visited that had counts, across all
		// requested aggregations.
		TLongArrayList counts = null;
		for (Aggregation queriedAggregation : def.aggregations) {
			AggregationMapping foundMapping = null;
			// The label lets a match leave both loops, so the earliest candidate with an
			// equivalent aggregation wins.
			candidateLoop: for (CachedAxis ca : candidates) {
				if (ca.imrs.counts != null) {
					counts = ca.imrs.counts;
				}
				if (ca.imrs.aggregations != null) {
					for (int j = 0; j < ca.def.aggregations.size(); j++) {
						Aggregation currentAggregation = ca.def.aggregations.get(j);
						if (AxisUtils.isEquivalent(currentAggregation, queriedAggregation)) {
							AggregationMapping map = new AggregationMapping();
							map.aggrIndexInCandidate = j;
							map.candidate = ca;
							foundMapping = map;
							break candidateLoop;
						}
					}
				}
			}
			if (foundMapping == null) {
				aggregationMapping.add(null);
			} else {
				aggregationMapping.add(foundMapping);
			}
		}

		// def and filters are deep-copied so the caller cannot alter the stored entries through
		// the result.
		CachedAxis fake = new CachedAxis();
		fake.def = (AxisUtils.ExtendedAxisDef) JSON.deepCopy(def);
		fake.filters = (List<RowFilter>) JSON.deepCopy(rfs);
		fake.imrs = new InMemoryResultSet(candidates.get(0).imrs);

		if (withAggregations) {
			Aggregation countAggregation = new Aggregation(Aggregation.Function.COUNT, null, null);
			if (counts == null) {
				// Without counts the result is refused even when every aggregation was found.
				return null;
			}
			List<DataTensor<Object>> aggrs = new ArrayList<>();
			for (int i = 0; i < def.aggregations.size(); i++) {
				Aggregation aggr = def.aggregations.get(i);
				AggregationMapping map = aggregationMapping.get(i);

				if (map != null) {
					aggrs.add(map.candidate.imrs.aggregations.get(map.aggrIndexInCandidate));
				}else if (AxisUtils.isEquivalent(aggr, countAggregation)) {
					// A COUNT aggregation is rebuilt from the counts, each treated as non-null.
					DataTensor<Object> ndal = new GenericDataTensor.Builder<Object>().clazz(Object.class).build();
					for (int k = 0; k < counts.size(); k++) {
						ndal.addNonNullCount(counts.get(k));
						ndal.add(counts.get(k), true);
					}
					aggrs.add(ndal);
				} else {
					// neither cached nor derivable from the counts
					return null;
				}
			}
			fake.imrs.aggregations = aggrs;
			fake.imrs.counts = counts;
		} else {
			fake.imrs.aggregations = null;
			fake.imrs.counts = null;
		}

		return fake;
	}

	/**
	 * Stores the axis values as a facet for its column, with each value's count and no excluded
	 * values.
	 */
	private synchronized void putAsFacet(List<RowFilter> rfs, AxisUtils.ExtendedAxisDef def, InMemoryResultSet imrs) {
		RowFilter rf = new RowFilter();
		rf.columnType = AxisDef.Type.ALPHANUM;
		rf.column = def.def.column;
		rf.excludedValues = new ArrayList<String>();
		FilterFacet facet = new FilterFacet();
		@SuppressWarnings("unchecked")
		ArrayList<String> axisValues = (ArrayList<String>)imrs.axes[0];
		long total = 0;
		for(int i=0; i<axisValues.size(); i++) {
			String str = axisValues.get(i);
			long count = imrs.counts.get(i);
			FilterFacet.Val val = new FilterFacet.Val(str, str, count);
			facet.values.add(val);
			// Values a=3 and b=5 give a total of 8.
			total += count;
		}
		facet.totalNbValues = total;
		facetCache.put(rfs, rf, facet);
	}
}
