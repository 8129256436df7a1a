/*
 * Counts the distinct cell strings of one column over non-deleted rows and turns them into an
 * AlphanumFacet. Counts go through a CountMap and are sorted with the given FacetUtils.Sort. The
 * first sampleMaxResults entries then fill the value, count, percentage and cumulative percentage
 * arrays. It also records the missing ratio, and the invalid ratio against the column's selected
 * type when one is set. It records values seen once, string length statistics and examples of
 * invalid values as well.
 */
package com.daltetra.dip.shaker.facet;

import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;

public class AlphanumFacetBuilder {
    public AlphanumFacet build(MemTable table, FacetUtils.Sort sort, int sampleMaxResults, MemColumn col) {
        CountMap<String> m = new CountMap<>();
        int missing = 0;
        int nok = 0;
        int unique = 0;
        int numRows = 0;

        List<Integer> stringLengths = new ArrayList<>();
        for (MemRow elt : table.rows) {
            if (elt.isDeleted()) continue;
            // Every non-deleted row is counted, and an empty key is later treated as missing.
            String str = elt.get(col, "");
            m.inc(str);
            stringLengths.add(str.length());
        }
        Collections.sort(stringLengths);
        List<FacetUtils.FacetValue> l = new ArrayList<>();
        for (Map.Entry<String, MutableInt> en : m) {
            FacetUtils.FacetValue v = new FacetUtils.FacetValue();
            v.key = en.getKey();
            v.value = en.getValue().intValue();
            l.add(v);
            numRows += v.value;
            // Empty keys are missing; a non-empty key is invalid only when a selected type exists
            // and rejects it.
            if (v.key.isEmpty()) {
                missing += v.value;
            } else if (col.selectedType != null && !col.selectedType.type.validates(v.key)) {
                nok += v.value;
            }
            if (v.value == 1) {
                unique++;
            }
        }
        Collections.sort(l, sort);
        // Median of the sorted lengths: for lengths [1,3,4,6] it is (3+4)/2=3.5, and for [1,3,4]
        // it is 3.
        double medianStringLength = 0;
        if (!stringLengths.isEmpty()) {
            if (stringLengths.size() % 2 == 1) {
                medianStringLength = stringLengths.get(stringLengths.size() / 2);
            } else {
                int num1 = stringLengths.get(stringLengths.size() / 2 - 1);
                int num2 = stringLengths.get(stringLengths.size() / 2);
                medianStringLength = (num1 + num2) / 2.0;
            }
        }
        double meanStringLength = stringLengths.stream().mapToInt(Integer::intValue).average().orElse(0.0);

        AlphanumFacet facet = new AlphanumFacet();
        // totalNbValues is the number of distinct strings, while the arrays hold at most
        // sampleMaxResults of them.
        facet.totalNbValues = m.size();
        int len = Math.min(m.size(), sampleMaxResults);
        facet.counts = new int[len];
        facet.values = new String[len];
        facet.percentages = new double[len];
        facet.cumPercentages = new double[len];
        if (!stringLengths.isEmpty()) {
            facet.stringLengthFacet = new StringLengthFacet(stringLengths.get(0), stringLengths.get(stringLengths.size() - 1), meanStringLength, medianStringLength);
        }
        // Ratios guard against zero rows, which happens when every row is deleted.
        facet.missing = numRows == 0 ? 0 : missing / (double) numRows;
        facet.nok = numRows == 0 ? 0 : nok / (double) numRows;
        facet.totalRows = numRows;

        if (col.selectedType != null) {
            facet.ok = new boolean[len];
        }

        int examplesMaxLen = Math.min(6, sampleMaxResults);
        List<String> examples = new ArrayList<>(examplesMaxLen);
        // Unique examples are the first values seen once in sort order, capped at six and at
        // sampleMaxResults.
        for (int i = 0; i < l.size() && examples.size() < examplesMaxLen; i++) {
            if (l.get(i).value == 1) {
                examples.add(l.get(i).key);
            }
        }
        facet.unique = unique;
        facet.uniqueRatio = numRows == 0 ? 0 : unique / (double) numRows;
        facet.uniqueExamples = examples.toArray(new String[examples.size()]);

        // cur accumulates counts in sort order, so counts 5, 3 and 2 out of 10 rows give
        // cumulative percentages of 0.5, 0.8 and 1.0.
        int cur = 0;
        for (int i = 0; i < sampleMaxResults && i < l.size(); i++) {
            FacetUtils.FacetValue v = l.get(i);
            cur += v.value;
            facet.values[i] = v.key;
            facet.counts[i] = v.value;
            facet.percentages[i] = numRows == 0 ? 0 : v.value / (double) numRows;
            facet.cumPercentages[i] = numRows == 0 ? 0 : cur / (double) numRows;
            if (col.selectedType != null) {
                // Blank values are marked not ok here, whereas the nok ratio leaves out only empty
                // keys.
                facet.ok[i] = !StringUtils.isBlank(v.key) && col.selectedType.type.validates(v.key);
            }
        }

        if (col.selectedType != null) {
            int badsLen = Math.min(8, sampleMaxResults);
            List<String> bads = new ArrayList<>(badsLen);
            List<Integer> badsCounts = new ArrayList<>(badsLen);
            // Scans all sorted values, not just the sampled ones, for up to eight non-blank
            // invalid examples, and at most sampleMaxResults. Sampled entries reuse the ok flags
            // already computed; later entries are validated here.
            for (int i = 0; i < l.size() && bads.size() < badsLen; i++) {
                String s = l.get(i).key;
                if (!StringUtils.isBlank(s)) {
                    boolean ok = i < sampleMaxResults ? facet.ok[i] : col.selectedType.type.validates(s);
                    if (!ok) {
                        bads.add(s);
                        badsCounts.add(l.get(i).value);
                    }
                }
            }
            facet.nokExamples = bads.toArray(new String[bads.size()]);
            facet.nokCounts = new int[badsCounts.size()];
            for (int i = 0; i < badsCounts.size(); i++) {
                facet.nokCounts[i] = badsCounts.get(i);
            }
        }

        return facet;
    }
}
