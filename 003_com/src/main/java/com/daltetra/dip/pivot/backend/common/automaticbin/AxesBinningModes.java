/*
 * Maps an axis index to a date binning mode. An empty map is the default, and any axis without an
 * entry falls back to BinningModeComputer.SMALLEST_BINNING_MODE.
 */
package com.daltetra.dip.pivot.backend.common.automaticbin;

import com.daltetra.dip.pivot.backend.model.DateAxisParams;

import java.util.HashMap;
import java.util.Map;

public class AxesBinningModes extends HashMap<Integer, DateAxisParams.BinningMode> {

    private AxesBinningModes() {
    }

    AxesBinningModes(int axisIndex, DateAxisParams.BinningMode mode) {
        this.put(axisIndex, mode);
    }

    static AxesBinningModes defaultAxisBinningMode() {
        return new AxesBinningModes();
    }

    DateAxisParams.BinningMode getMode(int axisIndex) {
        if (this.containsKey(axisIndex)) {
            return this.get(axisIndex);
        } else {
            return BinningModeComputer.SMALLEST_BINNING_MODE;
        }
    }

    @Override
    public String toString() {
        if (this.isEmpty()) {
            return "{defaultAxisBinningMode}";
        } else {
            // Only the first entry in iteration order is printed; the one-entry constructor yields
            // exactly one.
            Map.Entry<Integer, DateAxisParams.BinningMode> entry = entrySet().iterator().next();
            return String.format("{Axis index: %s, Mode: %s}", entry.getKey(), entry.getValue());
        }
    }
}
