/*
 * Tensor-shaped aggregated response that holds one label list per axis, the axis definitions taken
 * from the request, and the request's sequence id.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@UIModel
public class PivotTableTensorResponse extends AggregatedPivotTableResponse {

    public List<AxisElt>[] axisLabels;
    public List<AxisDef> axisDefs;

    public int sequenceId;

    /**
     * The labels array has numAxes mutable empty lists. axisDefs is a fixed-size list view of
     * request.axes, so add and remove on it throw.
     */
    public PivotTableTensorResponse(int numAxes, PivotTableTensorRequest request) {
        this.axisDefs = Arrays.asList(request.axes);
        this.axisLabels = new List[numAxes];
        for(int i = 0; i < numAxes; ++i) {
            axisLabels[i] = new ArrayList<>();
        }
        sequenceId = request.sequenceId;
    }

    /**
     * Placeholder shape: no axis definitions and one axis holding a single default AxisElt, in an
     * immutable list.
     */
    public PivotTableTensorResponse() {
        axisDefs = Collections.emptyList();
        axisLabels = new List[1];
        axisLabels[0] = Collections.singletonList(new AxisElt());
    }
}
