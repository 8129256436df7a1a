/*
 * Counts the non-empty cells of one column over the non-deleted rows in a CountMap, keeps the
 * values counted more than once, sorts them with FacetUtils.Sort.COUNT, then fills an
 * AlphanumFacetWithMap from the first maxValues of them and puts the remaining repeated values in
 * its infrequent set.
 */
package com.daltetra.dip.shaker.facet;

import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;

/**
 * Builds the coloring facet of a column: the maxValues most frequent values that appear more
 * than once (values appearing once, "hapaxes", are never listed), by descending count then
 * alphabetically. Empty cells are not counted as a value.
 */
public class AlphanumFacetBuilderNoHapax {

    public AlphanumFacetWithMap build(MemTable table, MemColumn col, int maxValues) {
        CountMap<String> m = new CountMap<>();
        int numRows = 0;
        int missing = 0;
        for (MemRow row : table.rows) {
            if (row.isDeleted()) continue;
            numRows++;
            // The empty default makes a cell with no value count as missing, just like an empty
            // string.
            String str = row.get(col, "");
            if (str.isEmpty()) {
                missing++;
            } else {
                m.inc(str);
            }
        }
        List<FacetUtils.FacetValue> repeated = new ArrayList<>();
        for (Map.Entry<String, MutableInt> en : m) {
            // Only counts above one are kept: with counts a=3, b=1, c=2, the values a and c
            // survive.
            if (en.getValue().intValue() > 1) {
                FacetUtils.FacetValue v = new FacetUtils.FacetValue();
                v.key = en.getKey();
                v.value = en.getValue().intValue();
                repeated.add(v);
            }
        }
        Collections.sort(repeated, FacetUtils.Sort.COUNT);

        AlphanumFacetWithMap facet = new AlphanumFacetWithMap();
        // maxValues must not be negative, since len would then be negative and the arrays below
        // could not be allocated.
        int len = Math.min(repeated.size(), maxValues);
        // Counts every distinct non-empty value, values seen once included, so it can exceed the
        // number of values listed or marked infrequent.
        facet.totalNbValues = m.size();
        facet.totalRows = numRows;
        // Shares are taken over all non-deleted rows, empty ones included; a table with no such
        // rows gives zero rather than a division by zero.
        facet.missing = numRows == 0 ? 0 : missing / (double) numRows;
        facet.values = new String[len];
        facet.counts = new int[len];
        facet.percentages = new double[len];
        facet.cumPercentages = new double[len];
        int cur = 0;
        // Example: repeated counts 5, 3, 2 over 10 rows with maxValues 2 give percentages 0.5 and
        // 0.3 and cumPercentages 0.5 and 0.8, while the third value goes to infrequent.
        for (int i = 0; i < repeated.size(); i++) {
            FacetUtils.FacetValue v = repeated.get(i);
            if (i < len) {
                cur += v.value;
                facet.values[i] = v.key;
                facet.counts[i] = v.value;
                facet.percentages[i] = numRows == 0 ? 0 : v.value / (double) numRows;
                facet.cumPercentages[i] = numRows == 0 ? 0 : cur / (double) numRows;
                facet.frequent.add(v.key);
                facet.frequentIndex.put(v.key, i);
            } else {
                facet.infrequent.add(v.key);
            }
        }
        return facet;
    }
}
