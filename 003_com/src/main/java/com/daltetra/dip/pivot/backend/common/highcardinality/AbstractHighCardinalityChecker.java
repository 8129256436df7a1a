/*
 * Guards against responses with too many drawable elements. For each limit in the request, check
 * multiplies per-axis element counts over that limit's axes and throws when the product exceeds
 * the limit. Subclasses decide where the counts come from, and whether to skip, through the
 * abstract hooks. All log lines are tagged with the subclass prefix.
 */
package com.daltetra.dip.pivot.backend.common.highcardinality;

import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.SecurityAbortedException;
import com.daltetra.dip.utils.DKULogger;

public abstract class AbstractHighCardinalityChecker {
    protected final PivotTableTensorRequest request;

    AbstractHighCardinalityChecker(PivotTableTensorRequest request) {
        this.request = request;
    }

    public void check() throws SecurityAbortedException {
        if (skipValidation()) {
            log("Skipping High cardinality check.");
            return;
        }

        log("Ensuring that the response won't contain too many drawable elements.");
        for (PivotTableTensorRequest.DrawableElementsLimit drawableElementsLimit : request.drawableElementsLimits) {
            // Starts at 1 so the product of axis counts is neutral for a limit with no axes.
            long numElems = 1;
            for (int axisIdx : drawableElementsLimit.axes) {
                int totalElementCountForAxis = computeTotalElementCountForAxis(axisIdx);
                log("Count of drawable elements for axis named '%s' with index %s: %s", request.axes[axisIdx].column, axisIdx, totalElementCountForAxis);
                // Accumulated in a long to hold products of int counts that would overflow an int.
                numElems *= totalElementCountForAxis;
            }

            log("Total count of drawable elements: %s", numElems);

            // Strictly greater, so a count equal to the limit passes.
            if (numElems > drawableElementsLimit.limit) {
                throw new SecurityAbortedException("Would need to draw %d objects, limit: %d", numElems, drawableElementsLimit.limit);
            }
        }
    }

    private int computeTotalElementCountForAxis(int axisIndex) {
        int elementCountForAxis = getElementCountForAxis(axisIndex);
        // Axis 0 is repeated once per aggregation; with 10 elements and 3 aggregations it counts
        // as 30.
        boolean isAggregationAxis = axisIndex == 0;
        if (isAggregationAxis) {
            return elementCountForAxis * request.aggregations.size();
        } else {
            return elementCountForAxis;
        }
    }

    protected abstract String prefix();

    protected abstract boolean skipValidation();

    protected abstract int getElementCountForAxis(int axisIndex);

    protected void log(String message, Object... params) {
        // Only the prefix and message are substituted here. Placeholders inside message are left
        // for debugV to fill from params.
        logger.debugV(String.format("%s check - %s", prefix(), message), params);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.charts.high.cardinality.checker");
}
