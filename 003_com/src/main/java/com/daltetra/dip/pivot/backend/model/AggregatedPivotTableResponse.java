/*
 * Response model holding a list of data tensors of any element type plus a long-valued tensor of
 * counts.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.GenericDataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UIType;

import java.util.ArrayList;
import java.util.List;

@UIModel
public abstract class AggregatedPivotTableResponse extends PivotTableResponse {
    /**
     * The annotation gives GenericDataTensor[] as the UI type of this list of wildcard tensors.
     */
    @UIType(value = "GenericDataTensor[]", manualImports = GenericDataTensor.class)
    public List<DataTensor<?>> aggregations = new ArrayList<DataTensor<?>>();
    public LongDataTensor counts;
}
