package com.daltetra.dip.pivot.backend.common.datebinner;

/**
 * Helper to put together different min/max.
 * This value object holds the number of bins to generate and expose methods useful to extract useful information regarding those bins.
 * It handles issues with UNDEFINED_MIN_VALUE & UNDEFINED_MAX_VALUE.
 */
public class BinInterval {
    /**
     * Bin counts are clamped to this value because getNbBins returns an int.
     */
    private static final int MAX_NUMBER_OF_BINS = (int) (Integer.MAX_VALUE);
    /**
     * The sentinels are inverted so the first addBinId sets both bounds.
     */
    private static final long UNDEFINED_MIN_VALUE = Long.MAX_VALUE;
    private static final long UNDEFINED_MAX_VALUE = Long.MIN_VALUE;
    private long minBin = UNDEFINED_MIN_VALUE;
    private long maxBin = UNDEFINED_MAX_VALUE;

    BinInterval addBinId(long binId) {
        minBin = Math.min(minBin, binId);
        maxBin = Math.max(maxBin, binId);
        return this;
    }

    public int getNbBins() {
        // An interval with no bin added has zero bins.
        boolean isUndefined = minBin == UNDEFINED_MIN_VALUE && maxBin == UNDEFINED_MAX_VALUE;
        if (isUndefined) {
            return 0;
        }

        // The count is inclusive and computed in long before clamping. For example, min 3 and max
        // 5 give 3 bins.
        long result = maxBin - minBin + 1L;
        boolean isMaxNumberOfBinsReached = result > MAX_NUMBER_OF_BINS;
        return isMaxNumberOfBinsReached ? Integer.MAX_VALUE : (int) result;
    }

    public long getMinBin() {
        return minBin;
    }

    long getMaxBin() {
        return maxBin;
    }
}
