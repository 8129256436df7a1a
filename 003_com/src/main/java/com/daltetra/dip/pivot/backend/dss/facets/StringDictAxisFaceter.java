/*
 * Counts rows per code of a dictionary-encoded string column and turns the counts into facet
 * values. counts tracks masked rows by code. rawCounts, built only when all values in the sample
 * are wanted with count sorting, tracks every row and hides codes never seen. compute filters,
 * sorts and then truncates to the safety threshold.
 */
package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoMetaFile;
import com.daltetra.dip.pivot.backend.dss.PivotUtils;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.Objects;

public class StringDictAxisFaceter implements AxisFaceter {

    final List<String> linoDict;
    private final ChartFilter.FilterSortingOptions sortingOptions;

    /**
     * Indexed by dictionary code, so counts[i] belongs to linoDict.get(i).
     */
    final long[] counts;
    final long[] rawCounts;
    final String columName;

    public StringDictAxisFaceter(LinoMetaFile.ColumnHeader header, RowFilter rowFilter) {
        this.columName = header.name;
        this.linoDict = header.stringDict;
        this.sortingOptions = rowFilter.facetSorting;
        this.counts = new long[linoDict.size()];
        // A null sort option counts as descending count here, matching the default used when
        // sorting.
        this.rawCounts = rowFilter.allValuesInSample &&
                Objects.requireNonNullElse(rowFilter.facetSorting, ChartFilter.FilterSortingOptions.COUNT_DESC)
                        .getType() == ChartFilter.FilterSortingType.COUNT ?
                new long[linoDict.size()] : null;
    }

    @Override
    public void observe(ColumnBlock block, boolean[] filters) {
        // Checked only when assertions are enabled. The codes in block.ints must lie within the
        // dictionary size.
        assert block.getMemoryType() == ColumnBlock.MemoryType.STRING_DICT;
        for (int i = 0; i < block.nbRecords(); i++) {
            if (rawCounts != null) {
                rawCounts[block.ints[i]]++;
            }
            if (filters == null || filters[i]) {
                counts[block.ints[i]]++;
            }
        }
    }

    @Override
    public FilterFacet compute(boolean shouldKeepRelevantValuesOnly) {
        long facetsSafetyThreshold = FilterUtils.getAlphanumFacetsSafetyThreshold();
        FilterFacet ff = new FilterFacet();
        for (int i =0; i < counts.length; ++i) {
            // With relevant-only off, a code with count 0 and raw count 3 is listed with count 0.
            // A raw count of 0 always hides the code.
            if ((counts[i] != 0 || !shouldKeepRelevantValuesOnly) && (rawCounts == null || rawCounts[i] != 0)) {
                ff.values.add(new FilterFacet.Val(linoDict.get(i), getLabel(linoDict.get(i)), counts[i],
                        rawCounts == null ? null : rawCounts[i]));
            }
        }
        // Counted before truncation, so it reports every listed value.
        ff.count = ff.values.size();
        // Sorting happens first so that truncation keeps the leading entries in sort order.
        ff.values.sort(PivotUtils.buildStringComparator(Objects.requireNonNullElse(sortingOptions, ChartFilter.FilterSortingOptions.COUNT_DESC)));
        if (rawCounts != null) {
            // Don't display the row number in the front-end!
            ff.values.forEach(v -> v.rowCount = null);
        }
        if (ff.values.size() > facetsSafetyThreshold) {
            // Clears the tail in place, leaving exactly the threshold number of values.
            ff.values.subList((int) facetsSafetyThreshold, ff.values.size()).clear();
            ff.isTruncated = true;
            logger.error("Truncated alpha-numerical facet on column \"" + columName +
                    "\" (too many values: > " + facetsSafetyThreshold + ")");
        }
        return ff;
    }
    
    private String getLabel(String value) {
        // Only the label changes; the value itself stays the marker, so filters built from it
        // still match.
        if ("___dku_no_value___".equals(value)) {
            return "No value";
        }
        return value;
    }

    private static final DKULogger logger = DKULogger.getLogger(StringDictAxisFaceter.class);
}
