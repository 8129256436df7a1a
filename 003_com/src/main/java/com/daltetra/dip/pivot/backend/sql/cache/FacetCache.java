/*
 * Caches value-range facets keyed by a list of row filters plus the filter on the faceted column.
 * A lookup first tries an entry with equivalent filters on the same facet. For numerical or
 * date-range columns it can otherwise derive min and max from cached entries with less and more
 * restrictive filters. Entries live in an LRUList, so memory reclamation can also drop them.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class FacetCache {
    /**
     * One stored result: the filter list in intersectAndSort form, the faceted column's filter,
     * and its facet.
     */
    public static class CachedFacet {
        public List<RowFilter> filters;
        public RowFilter       rf;
        public FilterFacet     facet;
    }

    private LRUList<CachedFacet> data;
    
    public FacetCache(int size) {
        this.data = new LRUList<>(size);
    }

    /**
     * Walks a snapshot oldest first and returns the first match, or null.
     */
    public synchronized CachedFacet findExactMatch(List<RowFilter> filters, RowFilter rf) {
        for (CachedFacet cf : this.data) {
            if (FilterUtils.isEquivalent(filters, cf.filters) && FilterUtils.isSameFacet(rf, cf.rf)) {
                return cf;
            }
        }
        return null;
    }

    /**
     * Pairs every less restrictive entry with every more restrictive one; a minimum or maximum
     * that a pair agrees on is taken for the requested filters, which lie between the two.
     */
    public synchronized FilterFacet reconstructFacet(List<RowFilter> filters, RowFilter rf) {
        if (rf.columnType == AxisDef.Type.NUMERICAL || (rf.columnType == AxisDef.Type.DATE && rf.dateFilterType == ChartFilter.DateFilterType.RANGE)) {
            List<CachedFacet> lessRestrictive = findWithLessRestrictiveFilters(filters, rf);
            List<CachedFacet> moreRestrictive = findWithMoreRestrictiveFilters(filters, rf);
            // These are not reset for each outer entry, so the two bounds may come from different
            // pairs.
            Double minValue = null;
            Double maxValue = null;
            for (CachedFacet less : lessRestrictive) {
                for (CachedFacet more : moreRestrictive) {
                    if (less.facet.minValue == more.facet.minValue) {
                        minValue = less.facet.minValue;
                    }
                    if (less.facet.maxValue == more.facet.maxValue) {
                        maxValue = less.facet.maxValue;
                    }
                }
                // Returns as soon as both bounds are known; the result carries only min and max.
                if (maxValue != null && minValue != null) {
                    FilterFacet output = new FilterFacet();
                    output.maxValue = maxValue;
                    output.minValue = minValue;
                    return output;
                }
            }
        }
        return null;
    }

    /**
     * Yields null when there is no exact entry and no reconstruction, for example for a column
     * type other than numerical or date range.
     */
    public synchronized FilterFacet get(List<RowFilter> filters, RowFilter rf) {
        CachedFacet cachedFacet = findExactMatch(filters, rf);
        if (cachedFacet != null)
            return cachedFacet.facet;
        FilterFacet facet = reconstructFacet(filters, rf);
        if (facet != null) {
            return facet;
        }
        return null;
    }

    public synchronized List<CachedFacet> findWithLessRestrictiveFilters(List<RowFilter> filters, RowFilter rf) {
        List<CachedFacet> rfs = new ArrayList<CachedFacet>();
        for (CachedFacet cf : this.data) {
            if (FilterUtils.isIncludedIn(filters, cf.filters) && FilterUtils.isSameFacet(rf, cf.rf)) {
                rfs.add(cf);
            }
        }
        return rfs;
    }

    /**
     * Same as the method above, with the arguments to isIncludedIn swapped.
     */
    public synchronized List<CachedFacet> findWithMoreRestrictiveFilters(List<RowFilter> filters, RowFilter rf) {
        List<CachedFacet> rfs = new ArrayList<CachedFacet>();
        for (CachedFacet cf : this.data) {
            if (FilterUtils.isIncludedIn(cf.filters, filters) && FilterUtils.isSameFacet(rf, cf.rf)) {
                rfs.add(cf);
            }
        }
        return rfs;
    }

    public synchronized void put(List<RowFilter> filters, RowFilter rf, FilterFacet facet) {
        CachedFacet cf = new CachedFacet();
        cf.facet = JSON.deepCopy(facet);
        cf.rf = JSON.deepCopy(rf);
        cf.filters = FilterUtils.intersectAndSort(filters);
        // The entry is always a new object, so addAndCollect never replaces an earlier one;
        // equivalent filters can be stored twice, and only the size limit evicts.
        this.data.addAndCollect(cf);
    }
}
