/*
 * Parses each non-empty cell as a JSON array, collects its distinct items, and counts in a
 * CountMap how many rows hold each item. The items are then sorted by the given comparator, and
 * the first sampleMaxResults of them fill the ArrayFacet arrays. Empty cells count as missing and
 * cells that fail to parse as an array count as nok.
 */
package com.daltetra.dip.shaker.facet;

import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableInt;

public class ArrayFacetBuilder {
    /**
     * Counts, over the non-deleted rows, the rows that hold each array item, and keeps at most
     * sampleMaxResults items in sort order. String items count by their text, other items by their
     * JSON.
     */
    public ArrayFacet build(MemTable table, FacetUtils.Sort sort, int sampleMaxResults, MemColumn col) {
        CountMap<String> m = new CountMap<>();
        int missing = 0;
        int nok = 0;
        int numRows = 0;
        for (MemRow elt : table.rows) {
            if (elt.isDeleted()) continue;
            numRows++;
            String str = elt.get(col, "");
            if (str.isEmpty()) {
                missing++;
                continue;
            }
            // A set per row counts an item repeated within one cell once: ["a","a","b"] adds one
            // to a and one to b.
            Set<String> items = new HashSet<>();
            try {
                // Gson throws a runtime exception both on malformed JSON and when getAsJsonArray
                // meets a number, string or object, so every such cell lands in the catch.
                for (JsonElement item : JsonParser.parseString(str).getAsJsonArray()) {
                    // A primitive counts by its text, so the string "1" and the number 1 are the
                    // same item, while arrays and objects count by their serialized JSON.
                    items.add(item.isJsonPrimitive() ? item.getAsString() : item.toString());
                }
            } catch (RuntimeException e) {
                nok++;
                continue;
            }
            // Counting waits until the whole cell has parsed, so a cell that fails partway adds
            // nothing.
            items.forEach(m::inc);
        }
        List<FacetUtils.FacetValue> l = new ArrayList<>();
        for (Map.Entry<String, MutableInt> en : m) {
            FacetUtils.FacetValue v = new FacetUtils.FacetValue();
            v.key = en.getKey();
            v.value = en.getValue().intValue();
            l.add(v);
        }
        l.sort(sort);

        ArrayFacet facet = new ArrayFacet();
        facet.totalNbValues = m.size();
        facet.totalRows = numRows;
        facet.missing = numRows == 0 ? 0 : missing / (double) numRows;
        facet.nok = numRows == 0 ? 0 : nok / (double) numRows;
        // sampleMaxResults must not be negative, since len would then be negative and the arrays
        // could not be allocated.
        int len = Math.min(l.size(), sampleMaxResults);
        facet.values = new String[len];
        facet.counts = new int[len];
        facet.percentages = new double[len];
        facet.cumPercentages = new double[len];
        int cur = 0;
        // No zero guard is needed: len is positive only if some row held an item, so numRows is at
        // least one. Items in 3 and 1 of 4 rows give 0.75 and 0.25, and shares can add up past one
        // because a row counts for each item it holds.
        for (int i = 0; i < len; i++) {
            FacetUtils.FacetValue v = l.get(i);
            cur += v.value;
            facet.values[i] = v.key;
            facet.counts[i] = v.value;
            facet.percentages[i] = v.value / (double) numRows;
            facet.cumPercentages[i] = cur / (double) numRows;
        }
        return facet;
    }
}
