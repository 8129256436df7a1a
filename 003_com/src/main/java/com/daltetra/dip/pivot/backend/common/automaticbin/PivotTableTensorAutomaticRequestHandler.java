/*
 * Specializes the column-store handler for tensor requests. It takes the axes from the request and
 * passes the computed modes to `PostPruneSafetyChecks`, which declares `SecurityAbortedException`.
 */
package com.daltetra.dip.pivot.backend.common.automaticbin;

import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.highcardinality.PostPruneSafetyChecks;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.SecurityAbortedException;

public class PivotTableTensorAutomaticRequestHandler extends DssEngineAutomaticRequestHandler<PivotTableTensorRequest> {

    public PivotTableTensorAutomaticRequestHandler(PivotTableTensorRequest request, LinoReader linoReader) {
        super(request, linoReader);
    }

    @Override
    protected void checkComputedBinningModes(PivotTableTensorRequest request, ComputedBinningModes result)
        throws SecurityAbortedException {
        // Any `SecurityAbortedException` from the shared check propagates to the caller.
        PostPruneSafetyChecks.checkComputedBinningModes(request, result);
    }

    @Override
    protected AxisDef[] getAxesDef() {
        // Returns the request's array itself.
        return request.axes;
    }
}
