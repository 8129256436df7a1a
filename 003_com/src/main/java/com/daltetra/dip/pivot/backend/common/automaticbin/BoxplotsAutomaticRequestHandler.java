/*
 * Computes automatic date binning for boxplot requests. It keeps the modes only if the first axis
 * gives no more elements than the boxplot limit; otherwise the base class tries the next, coarser
 * step.
 */
package com.daltetra.dip.pivot.backend.common.automaticbin;

import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.highcardinality.PostPruneSafetyChecks;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.SecurityAbortedException;
import com.daltetra.dip.pivot.backend.model.boxplots.PTBoxplotsRequest;

public class BoxplotsAutomaticRequestHandler extends DssEngineAutomaticRequestHandler<PTBoxplotsRequest> {
    public BoxplotsAutomaticRequestHandler(PTBoxplotsRequest request, LinoReader linoReader, int maxDrawnBoxPlots) {
        super(request, linoReader);
        // This keeps the request's own axes array, so the base class's mode updates go into
        // request.axes directly.
        this.axesDefs = request.axes;
        this.maxDrawnBoxPlots = maxDrawnBoxPlots;
    }

    @Override
    protected void checkComputedBinningModes(PTBoxplotsRequest request, ComputedBinningModes result) throws SecurityAbortedException {
        // Only axis 0 is counted. The count follows the computed modes, so a finer date mode on
        // that axis gives more boxes.
        int elems = PostPruneSafetyChecks.getElementCountForAxisForComputedBinningModes(request.axes[0], result, 0);
        PostPruneSafetyChecks.checkSimple(elems, maxDrawnBoxPlots);
    }

    private final AxisDef[] axesDefs;
    private final int maxDrawnBoxPlots;

    @Override
    protected AxisDef[] getAxesDef() {
        return axesDefs;
    }
}
