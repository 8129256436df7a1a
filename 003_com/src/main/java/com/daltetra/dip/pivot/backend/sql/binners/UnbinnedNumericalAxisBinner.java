/*
 * Gives every non-null raw double value its own single-point axis element, with min, max and sort
 * value all equal to the value. The map from value to element index is built by the constructor,
 * and assign only reads it. Optional others and total bins are appended after the values and are
 * both stored under the null key.
 */
package com.daltetra.dip.pivot.backend.sql.binners;

import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.NumericalAxisElt;
import com.daltetra.dip.pivot.backend.sql.utils.NullableDoubleArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UnbinnedNumericalAxisBinner implements DoubleAxisBinner {

    private HashMap<Double, Integer> map = new HashMap<Double, Integer>();
    private List<AxisElt> elts = new ArrayList<AxisElt>();
    private AxisElt otherBin;
    private NumericalAxisElt allBin;

    public UnbinnedNumericalAxisBinner(NullableDoubleArrayList values, boolean createOthers, boolean createAllBin) {
        int currentBinIndex = 0;
        for (int i = 0; i < values.size(); i++) {
            // Nulls are skipped, so indexes stay contiguous over the non-null values.
            Double val = values.getNullable(i);
            if (val != null) {
                // Keys are compared with Double.equals, so 0.0 and -0.0 get separate entries and
                // NaN matches NaN; a repeated value keeps the index of its last occurrence.
                map.put(val, currentBinIndex);
                NumericalAxisElt elt = new NumericalAxisElt();
                elt.binIndex = currentBinIndex;
                elt.max = val;
                elt.sortValue = val;
                elt.min = val;
                elt.label = "" + val;
                elts.add(elt);
                currentBinIndex++;
            }
        }
        if (createOthers) {
            otherBin = new AxisElt();
            otherBin.binIndex = elts.size();
            otherBin.label = "___dku_others_value___";
            map.put(null, elts.size());
            elts.add(otherBin);
        }

        if (createAllBin) {
            allBin = new NumericalAxisElt();
            allBin.max = Double.MAX_VALUE;
            allBin.min = -Double.MAX_VALUE;
            allBin.sortValue = Double.MAX_VALUE;
            allBin.binIndex = elts.size();
            allBin.label = "___dku_total_value___";
            // When both extra bins exist this replaces the others entry, so assign(null) returns
            // the total bin's index.
            map.put(null, elts.size());
            elts.add(allBin);
        }
    }

    @Override
    public int assign(Double val) {
        // val must be a registered value; an unknown one makes the lookup null, and unboxing it
        // throws.
        return map.get(val);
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
