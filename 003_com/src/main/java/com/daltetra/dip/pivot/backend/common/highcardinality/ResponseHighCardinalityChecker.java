/*
 * Checks the actual response: each axis counts its returned labels, and validation is never
 * skipped.
 */
package com.daltetra.dip.pivot.backend.common.highcardinality;

import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;

public class ResponseHighCardinalityChecker extends AbstractHighCardinalityChecker {
    private final PivotTableTensorResponse response;

    public ResponseHighCardinalityChecker(PivotTableTensorRequest request, PivotTableTensorResponse response) {
        super(request);
        this.response = response;
    }

    @Override
    protected String prefix() {
        return "Response";
    }

    @Override
    protected boolean skipValidation() {
        return false;
    }

    @Override
    protected int getElementCountForAxis(int axisIndex) {
        // Indexed by the same axis index as request.axes, so the response must have labels for
        // every axis named in a limit.
        return response.axisLabels[axisIndex].size();
    }
}
