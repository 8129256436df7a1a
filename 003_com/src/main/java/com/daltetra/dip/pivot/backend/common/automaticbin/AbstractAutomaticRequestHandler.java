/*
 * Replaces the AUTOMATIC binning mode on a request's date axes with a concrete mode chosen from
 * each axis's time interval. Subclasses supply the axes, how the time interval is read and the
 * mode computer. Modes are computed for all automatic axes together and then checked. A subclass
 * may throw from the check to reject the combination, and a rejected combination is retried with
 * the next step of the modes iterator until one passes or the steps run out. Only after that are
 * the chosen modes written into the axes.
 */
package com.daltetra.dip.pivot.backend.common.automaticbin;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.DateAxisParams;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.SecurityAbortedException;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public abstract class AbstractAutomaticRequestHandler<TRequest extends PivotTableRequest> implements IAutomaticRequestHandler {

    protected AbstractAutomaticRequestHandler(TRequest request) {
        this.request = request;
    }

    abstract TimeInterval buildTimeInterval(AxisDef axisDef) throws IOException;

    abstract BinningModeComputer buildBinningModeComputer(int maxBinNumberForAutomaticMode);

    @Override
    public void replaceAutomaticAggregationLevels() throws IOException {
        AxisDef[] axesDef = getAxesDef();

        // Passing null starts from the default modes for all axes; the retries below continue from
        // the result's iterator.
        ComputedBinningModes computedBinningModes = highCardinalityAdaptiveComputedAutomaticBinningModes(null);
        for (ComputedBinningModes.AxisComputedBinningMode axisMode : computedBinningModes.axisModes()) {
            // The axis index came from the same getAxesDef() array during computation, so the
            // subclass must return the array it wants updated. Setting the mode here also means
            // the axis no longer counts as automatic.
            AxisDef automaticAxisToUpdate = axesDef[axisMode.getAxisIndex()];
            automaticAxisToUpdate.dateParams.mode = axisMode.getMode();
            logger.infoV("Automatic axis '%s' (index=%s) updated with computed mode '%s'",
                    automaticAxisToUpdate.column, axisMode.getAxisIndex(), axisMode.getMode());
        }
    }


    void logTimeInterval(AxisDef axisDef) {
        logger.debugV("Building timestamp interval for axis: '%s'", axisDef.column);
    }

    /**
     * The request whose axes are changed in place; subclasses also receive it in
     * checkComputedBinningModes.
     */
    protected final TRequest request;

    private ComputedBinningModes highCardinalityAdaptiveComputedAutomaticBinningModes(@Nullable ComputedBinningModesIterator computedBinningModesIterator) throws IOException {
        // An IOException from the computation is not caught here; only a rejection by the check
        // leads to a retry.
        ComputedBinningModes result = computeAutomaticBinningModes(computedBinningModesIterator);
        try {
            // Rejects binning modes that would produce too many drawable elements.
            checkComputedBinningModes(request, result);
            return result;
        } catch (SecurityAbortedException e) {
            logger.debugV("Too many drawable elements expected for the chart configuration and computed automatic date binning modes '%s'", result);
            // Each retry takes the next step from the same iterator, so the recursion ends once
            // hasNext() is false and the last rejection is rethrown.
            if (result.getIterator().hasNext()) {
                logger.debug("New attempt with reduced cardinality on automatic date dimensions");
                // Retry with more aggregated bins, so we don't forward
                // the exception at this stage.
                return highCardinalityAdaptiveComputedAutomaticBinningModes(result.getIterator());
            }

            logger.warn("Could not find a valid chart configuration to reduce enough the drawable elements count");
            throw e;
        }
    }

    /**
     * The base check accepts everything, so without an override the first computed modes are
     * always used.
     */
    protected void checkComputedBinningModes(TRequest request, ComputedBinningModes result) throws SecurityAbortedException {
        // No check by default
    }
    /**
     * When an iterator is passed as parameter, this iterator represents successive status of iteration.
     * The algorithm will continue computation by polling that iterator.
     * When no iterator is passed, the initial target level for binning computation is the default one.
     * */
    protected ComputedBinningModes computeAutomaticBinningModes(@Nullable ComputedBinningModesIterator computedBinningModesIterator) throws IOException {
        ComputedBinningModes result = new ComputedBinningModes();
        // The AxesBinningModes step holds the starting mode for each axis index, and that mode is
        // the lowest level the computer may return for the axis.
        AxesBinningModes computedBinningMode = computedBinningModesIterator == null ? AxesBinningModes.defaultAxisBinningMode() : computedBinningModesIterator.next();

        AxisDef[] axesDef = getAxesDef();
        for (int axisIndex = 0; axisIndex < axesDef.length; axisIndex++) {
            AxisDef axisDef = axesDef[axisIndex];
            // Only DATE axes whose mode is AUTOMATIC get a computed entry; all other axes are left
            // out of the result.
            if (isAutomaticDateAxis(axisDef)) {
                logger.debugV("Automatic date axis found at index %s: '%s'", axisIndex, axisDef.column);
                // Each axis gets its own computer, because the largest bin count allowed is set
                // per axis.
                BinningModeComputer binningModeComputer = buildBinningModeComputer(getMaxBinNumberForAutomaticMode(axisDef));
                TimeInterval timeInterval = buildTimeInterval(axisDef);
                ComputedBinningMode computedBinningModeForAxis = binningModeComputer.compute(timeInterval, computedBinningMode.getMode(axisIndex));
                result.add(axisIndex, computedBinningModeForAxis);
            }
        }

        // The result keeps the iterator, or a new one on the first call, so a rejection can resume
        // from where this step left off.
        result.setOrCreateIterator(computedBinningModesIterator);

        return result;
    }

    protected abstract AxisDef[] getAxesDef();

    private int getMaxBinNumberForAutomaticMode(AxisDef axisDef) {
        return axisDef.dateParams.maxBinNumberForAutomaticMode;
    }

    /**
     * A DATE axis is assumed to have non-null dateParams; an axis with a null dateParams would
     * fail here with a NullPointerException.
     */
    private boolean isAutomaticDateAxis(AxisDef axisDef) {
        return AxisDef.Type.DATE.equals(axisDef.type) && DateAxisParams.BinningMode.AUTOMATIC.equals(axisDef.dateParams.mode);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.charts.automaticbin");

}
