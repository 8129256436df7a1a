package com.daltetra.dip.pivot.backend.common.automaticbin;

import com.daltetra.dip.pivot.backend.common.datebinner.IDateBinner;
import com.daltetra.dip.pivot.backend.model.DateAxisParams;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Picks the finest date binning mode whose bin count over a time interval stays within a maximum.
 */
public class BinningModeComputer {
    /*package*/ static final DateAxisParams.BinningMode SMALLEST_BINNING_MODE = DateAxisParams.BinningMode.SECOND;
    /*package*/ static final List<DateAxisParams.BinningMode> VALID_AGGREGATION_LEVELS = ImmutableList.of(
            DateAxisParams.BinningMode.SECOND,
            DateAxisParams.BinningMode.QUARTER_OF_MINUTE,
            DateAxisParams.BinningMode.MINUTE,
            DateAxisParams.BinningMode.QUARTER_OF_HOUR,
            DateAxisParams.BinningMode.HOUR,
            DateAxisParams.BinningMode.QUARTER_OF_DAY,
            DateAxisParams.BinningMode.DAY,
            DateAxisParams.BinningMode.WEEK,
            DateAxisParams.BinningMode.MONTH,
            DateAxisParams.BinningMode.QUARTER,
            DateAxisParams.BinningMode.YEAR
    );

    private final int maxBinNumberForAutomaticMode;

    BinningModeComputer(int maxBinNumberForAutomaticMode) {
        this.maxBinNumberForAutomaticMode = maxBinNumberForAutomaticMode;
    }

    /**
     * Computes the smallest valid aggregation level given the current time range.
     * The chosen aggregation level is the first one, starting from {@code smallestValidBinningMode}, that produces at
     * most {@link #maxBinNumberForAutomaticMode} bins.
     * The aggregation levels before {@code smallestValidBinningMode} are not considered.
     * If no level fits, the largest mode defined by {@link #computeValidAggregationLevels()} is returned.
     * @param timeInterval the time interval
     * @param smallestValidBinningMode the smallest (or start) binning mode eligible for computation and aggregation.
     * @return the chosen mode and the number of points it generates for the interval
     * */
    public ComputedBinningMode compute(TimeInterval timeInterval, DateAxisParams.BinningMode smallestValidBinningMode) {
        logger.debugV("Computing the smallest aggregation level for data range %s with a maximum of %s bins.", timeInterval, maxBinNumberForAutomaticMode);
        // For a zero-length interval the count returned is the maximum bin number, not a measured
        // count.
        if (timeInterval.endTime().equals(timeInterval.startTime())) {
            logger.infoV("Interval %s is empty. Defaulting to the smallest valid binning mode '%s'.", timeInterval, smallestValidBinningMode);
            return new ComputedBinningMode(smallestValidBinningMode, maxBinNumberForAutomaticMode);
        }

        List<DateAxisParams.BinningMode> validAggregationLevels = computeValidAggregationLevels();
        // smallestValidBinningMode must be one of the valid levels. Otherwise indexOf gives -1 and
        // get(-1) throws.
        for (int i =  validAggregationLevels.indexOf(smallestValidBinningMode); i < validAggregationLevels.size(); i++) {
            final DateAxisParams.BinningMode mode = validAggregationLevels.get(i);
            final IDateBinner dateBinner = mode.getDateBinner();
            final int numberOfBin = dateBinner.getNbBinsFromTimeInterval(timeInterval);
            logger.traceV("Computed number of bins for data range %s and mode '%s': %s", timeInterval, mode, numberOfBin);
            // The limit is inclusive. With a maximum of 100, a range of exactly 100 days is kept
            // at DAY.
            final boolean validNumberOfBins = numberOfBin <= maxBinNumberForAutomaticMode;
            if (validNumberOfBins) {
                logger.infoV("Smallest aggregation level for data range %s found: '%s' numberOfBins=%s", timeInterval, mode, numberOfBin);
                return new ComputedBinningMode(mode, numberOfBin);
            }
        }

        // In this fallback the reported count is the maximum, not the real bin count of the
        // coarsest mode.
        final DateAxisParams.BinningMode defaultValue = validAggregationLevels.get(validAggregationLevels.size() -1);
        logger.warnV("Could not find a valid aggregation level for the time series. The range of data is too large %s. Defaulting to '%s'.", timeInterval, defaultValue);
        return new ComputedBinningMode(defaultValue, maxBinNumberForAutomaticMode);
    }

    /**
     * Overrides must keep the finest-to-coarsest order that compute relies on.
     */
    protected List<DateAxisParams.BinningMode> computeValidAggregationLevels() {
        return VALID_AGGREGATION_LEVELS;
    }

    protected DKULogger logger = DKULogger.getLogger("dku.charts.automaticbin");
}
