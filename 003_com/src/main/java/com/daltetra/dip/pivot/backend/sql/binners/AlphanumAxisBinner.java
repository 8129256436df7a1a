/*
 * Turns a list of strings into a pivot axis. Each non-null value gets the next bin index and its
 * own element, and the map records which index each string maps to. The optional "others" and
 * "total" bins are then appended in that order after the value bins. assign only looks up the map
 * filled by the constructor, so any string it is given must have been registered there.
 */
package com.daltetra.dip.pivot.backend.sql.binners;

import com.daltetra.dip.pivot.backend.model.AxisElt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlphanumAxisBinner implements StringAxisBinner {

    private HashMap<String, Integer> map = new HashMap<>();
    private List<AxisElt> elts = new ArrayList<AxisElt>();
    private AxisElt otherBin;
    private AxisElt allBin;

    public AlphanumAxisBinner(List<String> values, boolean createOthers, boolean generateTotalBin) {
        int currentBinIndex = 0;
        for (String val : values) {
            // Nulls are skipped without using up an index, so bins stay contiguous; for ["a",
            // null, "b"], "a" gets 0 and "b" gets 1.
            if (val == null) {
                continue;
            } else {
                // A repeated string adds a second element, and the map keeps the index of its last
                // occurrence.
                map.put(val, currentBinIndex);
                AxisElt elt = new AxisElt();
                elt.binIndex = currentBinIndex;
                // An empty string still gets its own bin but is shown with the no-value marker
                // label.
                elt.label = val.isEmpty() ? "___dku_no_value___" : val;
                elts.add(elt);
                currentBinIndex++;
            }
        }
        if (createOthers) {
            otherBin = new AxisElt();
            otherBin.binIndex = elts.size();
            otherBin.label = "___dku_others_value___";
            // The others bin is stored under the null key, so assign(null) returns its index.
            map.put(null, elts.size());
            elts.add(otherBin);
        }
        if (generateTotalBin) {
            allBin = new AxisElt();
            allBin.binIndex = elts.size();
            allBin.label = "___dku_total_value___";
            map.put("___dku_total_value___", elts.size());
            elts.add(allBin);
        }
    }

    @Override
    public int assign(String val) {
        Integer s = map.get(val);
        if (s == null) {
            // Strings that were never registered are rejected here instead of being silently put
            // in a bin.
            throw new RuntimeException("\"" + val + "\" is out of axis");
        }
        return s;
    }

    @Override
    public AxisElt getOtherBin() {
        return otherBin;
    }

    @Override
    public List<AxisElt> getAxisElts() {
        return elts;
    }
}
