/*
 * Turns a one-row result set with no pivot axes into a response that holds one grand-total count
 * and one value per aggregation, each stored in a tensor of length one.
 */
package com.daltetra.dip.pivot.backend.sql.builders;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.GenericDataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;

public class NonBinnedBuilder {

    // we should only have 1 row resultset
    public PivotTableTensorResponse parseResponse (InMemoryResultSet imrs) {
        PivotTableTensorResponse resp = new PivotTableTensorResponse();
        resp.counts = new LongDataTensor(1);
        resp.counts.tensor[0] = imrs.counts.get(0);
        for (int i = 0; i < imrs.aggregations.size(); i++) {
            DataTensor<Object> destTensor = new GenericDataTensor.Builder<>().clazz(Object.class).axisLengths(1).build();
            // Only row 0 of each aggregation column is read, so any later rows in the result set
            // are ignored.
            destTensor.set(0, imrs.aggregations.get(i).get(0, true), true);
            resp.aggregations.add(destTensor);
        }
        // Invalid values are replaced only after every aggregation tensor has been filled.
        resp.aggregations.forEach(DataTensor::replaceInvalidValues);
        return resp;
    }
}
