package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.dss.PivotUtils;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.facet.CountMap;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * FIXME : 
 * - Anum currently does not place a cap on the number of values it can return
 */
public class AnumAxisFaceter implements AxisFaceter{
    private final RowFilter filter;
    /**
     * Occurrences of each distinct string value, null and empty folded into one key.
     */
    CountMap<String> counts = new CountMap<>();
    
    /**
     * Create a FilterFacet for a row filter.
     * @param filter the filter for which we want the facet.
     */
    public AnumAxisFaceter(RowFilter filter){
        this.filter = filter;
    }
    
    private void observe(String v) {
        // Null and empty strings share one sentinel key, so they appear as a single "no value"
        // facet entry.
        if(v==null || v.isEmpty()) {
            v="___dku_no_value___";
        }
        
        counts.inc(v);
    }
    
    private void register(String v) {
        // Records a value excluded by the other filters with a count of 0.
        if(v==null || v.isEmpty()) {
            v="___dku_no_value___";
        }
        
        counts.initIfAbsent(v);
    }
    
    /**
     * Observe the data needed by the FilterFacet.
     * @param block the block of data to observe.
     * @param filters the current status for the filters, or null to keep every record.
     */
    @Override
    public void observe(ColumnBlock block,  boolean[] filters) {
        // Only string blocks are supported; any other memory type throws.
        if(block.getMemoryType() == ColumnBlock.MemoryType.STRING) {
            for(int i = 0; i < block.nbRecords(); ++i) {
                // A null filters array keeps every record.
                if (filters == null || filters[i]) {
                    observe(block.getAsStringSlow(i));
                } else {
                    register(block.getAsStringSlow(i));
                }
            }
        } else {
            throw new NotImplementedException(String.format("Type mismatch, found type: %s but the filter: %s type is supposed to be: %s", block.getMemoryType(), filter.column, filter.columnType));
        }
    }
 
    /**
     * Returns the final FilterFacet.
     * @param shouldKeepRelevantValuesOnly tells if removable values should be removed from the results
     * @return final FilterFacet
     */
    @Override
    public FilterFacet compute(boolean shouldKeepRelevantValuesOnly){
        FilterFacet ff = new FilterFacet();
        for(Map.Entry<String,MutableInt> count : counts.getMap().entrySet()) {
	          // Entries counted 0 are dropped only when relevant-only results are requested.
	          boolean isNonRelevant = count.getValue().longValue() == 0L;
            if (isNonRelevant && shouldKeepRelevantValuesOnly) {
                continue;
            }
            ff.values.add(new FilterFacet.Val(count.getKey(), count.getKey(), count.getValue().longValue()));
        }

        // Sorts by descending count when the filter gives no sorting.
        ff.values.sort(PivotUtils.buildStringComparator(Objects.requireNonNullElse(filter.facetSorting, ChartFilter.FilterSortingOptions.COUNT_DESC)));
        return ff;
    }
}
