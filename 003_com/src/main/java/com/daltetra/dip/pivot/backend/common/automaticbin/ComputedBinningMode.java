/*
 * Immutable pair of a chosen date binning mode and its bin count. When the interval is empty, or
 * no level fits, the count is the configured maximum rather than a computed number.
 */
package com.daltetra.dip.pivot.backend.common.automaticbin;

import com.daltetra.dip.pivot.backend.model.DateAxisParams;

public class ComputedBinningMode {
    public ComputedBinningMode(DateAxisParams.BinningMode mode, int numberOfBin) {
        this.mode = mode;
        this.numberOfBin = numberOfBin;
    }

    public DateAxisParams.BinningMode getMode() {
        return mode;
    }

    int getNumberOfBin() {
        return numberOfBin;
    }

    @Override
    public String toString() {
        return "ComputedBinningMode{" +
                "mode=" + mode +
                ", numberOfBin=" + numberOfBin +
                '}';
    }

    private final DateAxisParams.BinningMode mode;
    private final int numberOfBin;
}
