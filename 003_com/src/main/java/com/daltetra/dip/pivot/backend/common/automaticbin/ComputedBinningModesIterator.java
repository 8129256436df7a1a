/*
 * Walks the axes of a ComputedBinningModes from the highest index down, and each next() proposes
 * one axis moved to the level after its current one in
 * BinningModeComputer.VALID_AGGREGATION_LEVELS. hasNext() searches for that axis and caches it.
 * next() uses the cached axis, clears the cache and marks the axis processed, so this iterator
 * proposes each axis at most once. An axis with at most one bin, or already at the last level, is
 * skipped and also marked processed.
 */
package com.daltetra.dip.pivot.backend.common.automaticbin;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Generates an iterator with the properties:
 * - Gives next biggest aggregation level for automatic dates in descending automatic axes index order
 * - <code>hasNext()</code> returns false when all available aggregation levels have been found for automatic axes
 */
public class ComputedBinningModesIterator implements Iterator<AxesBinningModes> {

    private static final int NO_ELEMENT_INDEX = -1;

    private final ComputedBinningModes invalidBinningModes;
    /**
     * Search cache: null means not yet searched since the last next(), NO_ELEMENT_INDEX means
     * nothing is left, and any other value is the axis next() will return.
     */
    private Integer currentAutomaticAxisIndexToProcess;
    /**
     * Axes already proposed or ruled out; this iterator never examines them again.
     */
    private final Set<Integer> processedAxesIndices = new HashSet<>();

    ComputedBinningModesIterator(ComputedBinningModes invalidBinningModes) {
        this.invalidBinningModes = invalidBinningModes;
    }

    @Override
    public boolean hasNext() {
        return getAutomaticAxisIndexToProcess() != NO_ELEMENT_INDEX;
    }

    private Integer getAutomaticAxisIndexToProcess() {
        if (currentAutomaticAxisIndexToProcess != null) {
            return currentAutomaticAxisIndexToProcess;
        }
        if (invalidBinningModes.isEmpty()) {
            logger.debug("No computed binning mode to process.");
            return NO_ELEMENT_INDEX;
        }
        // The loop condition needs the sentinel set first. If no axis is found, the sentinel stays
        // cached, so later hasNext() calls return false without scanning again.
        currentAutomaticAxisIndexToProcess = NO_ELEMENT_INDEX;
        Iterator<Integer> descendingAutomaticAxesIndicesIterator = invalidBinningModes.getDescendingAxesIndicesIterator();
        while (currentAutomaticAxisIndexToProcess == NO_ELEMENT_INDEX && descendingAutomaticAxesIndicesIterator.hasNext()) {
            Integer lastAutomaticAxisIndex = descendingAutomaticAxesIndicesIterator.next();
            // Axes already proposed or rejected are passed over so that the search always moves on
            // to a lower index.
            if (processedAxesIndices.contains(lastAutomaticAxisIndex)) {
                logger.debugV("Attempt to reduce cardinality for automatic axis (index=%s) already failed: moving to next automatic axis.", lastAutomaticAxisIndex);
                continue;
            }
            ComputedBinningModes.AxisComputedBinningMode invalidBinningMode = invalidBinningModes.get(lastAutomaticAxisIndex);
            // An axis with zero or one bin has nothing left to merge, so it is ruled out for good.
            if (invalidBinningMode.getNumberOfBin() <= 1) {
                logger.debugV("Not enough bins in computed binning mode for automatic axis (index=%s): skipping next bigger binning analysis for this automatic axis.", lastAutomaticAxisIndex);
                processedAxesIndices.add(lastAutomaticAxisIndex);
                continue;
            }
            int indexOfInvalidMode = BinningModeComputer.VALID_AGGREGATION_LEVELS.indexOf(invalidBinningMode.getMode());
            // At the last level there is no following entry at index + 1 for next() to pick.
            boolean isLastValidAggregationLevel = indexOfInvalidMode == BinningModeComputer.VALID_AGGREGATION_LEVELS.size() - 1;
            if (isLastValidAggregationLevel) {
                logger.debugV("Could not find a bigger binning mode for automatic axis (index=%s): moving to next automatic axis.", lastAutomaticAxisIndex);
                processedAxesIndices.add(lastAutomaticAxisIndex);
                continue;
            }
            currentAutomaticAxisIndexToProcess = lastAutomaticAxisIndex;
        }
        if (currentAutomaticAxisIndexToProcess == NO_ELEMENT_INDEX) {
            logger.warn("Could not find any bigger binning mode for automatic axes.");
        }
        return currentAutomaticAxisIndexToProcess;
    }

    @Override
    public AxesBinningModes next() {

        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        // Calling this again returns the cached value, so hasNext() above did the search only
        // once.
        Integer automaticAxisIndex = getAutomaticAxisIndexToProcess();
        // Clearing the cache forces the next hasNext() to search again, this time without this
        // axis.
        currentAutomaticAxisIndexToProcess = null;
        ComputedBinningModes.AxisComputedBinningMode invalidBinningMode = invalidBinningModes.get(automaticAxisIndex);
        int indexOfInvalidMode = BinningModeComputer.VALID_AGGREGATION_LEVELS.indexOf(invalidBinningMode.getMode());
        // For example, if the current mode is at index 2 of VALID_AGGREGATION_LEVELS, the result
        // maps this axis to the level at index 3.
        AxesBinningModes result = new AxesBinningModes(automaticAxisIndex, BinningModeComputer.VALID_AGGREGATION_LEVELS.get(indexOfInvalidMode + 1));
        logger.debugV("Next bigger binning mode for axis found: %s", result);
        processedAxesIndices.add(automaticAxisIndex);
        return result;
    }

    @Override
    public void remove() {
        // Removal is not supported; the iterator only reads the computed modes.
        throw new NotImplementedException();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.charts.automaticbin");
}
