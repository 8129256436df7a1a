/*
 * Builds a one-axis pivot response by hand and runs PivotPostprocessor.computeFromSQL on it. The
 * request has a text aggregation, OBJECT_MAX on name, before a numeric SUM set to cumulative mode,
 * and the response holds one tensor per aggregation in the same order. The test thus shows that
 * the compute mode is taken from the aggregation at the matching index, even when an earlier
 * aggregation is not numeric.
 */
package com.daltetra.dip.pivot.backend.common;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.DoubleDataTensor;
import com.daltetra.dip.pivot.backend.dss.GenericDataTensor;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PivotPostprocessorTest {

    @Test
    void appliesTheComputeModeOfAnAggregationThatFollowsATextOne() {
        PivotTableTensorRequest request = new PivotTableTensorRequest();
        AxisDef axis = new AxisDef();
        axis.column = "cat";
        axis.type = AxisDef.Type.ALPHANUM;
        request.axes = new AxisDef[]{axis};
        request.aggregations.add(new Aggregation(Aggregation.Function.OBJECT_MAX, "name", AxisDef.Type.ALPHANUM));
        Aggregation cumulative = new Aggregation(Aggregation.Function.SUM, "amount", AxisDef.Type.NUMERICAL);
        cumulative.computeMode = Aggregation.ComputeMode.CUMULATIVE;
        request.aggregations.add(cumulative);

        PivotTableTensorResponse resp = new PivotTableTensorResponse(1, request);
        // Labels a, b and c give the axis its three positions.
        for (String label : new String[]{"a", "b", "c"}) {
            AxisElt elt = new AxisElt();
            elt.label = label;
            resp.axisLabels[0].add(elt);
        }
        // An Object tensor for OBJECT_MAX, left empty; it takes index 0, so the sums tensor is at
        // index 1.
        resp.aggregations.add(new GenericDataTensor.Builder<Object>().clazz(Object.class).axisLengths(3).build());
        DataTensor<Double> sums = new DoubleDataTensor.Builder().axisLengths(3).build();
        sums.setAsDouble(0, 1);
        sums.setAsDouble(1, 3);
        // Per-category sums 1, 3 and 2.
        sums.setAsDouble(2, 2);
        resp.aggregations.add(sums);

        // The tensors are updated in place, so the checks below read the same sums object.
        PivotPostprocessor.computeFromSQL(request, resp);

        // Running totals in axis order: 1, then 1 + 3 = 4, then 4 + 2 = 6.
        assertEquals(1.0, sums.getAsDouble(0));
        assertEquals(4.0, sums.getAsDouble(1));
        assertEquals(6.0, sums.getAsDouble(2));
    }
}
