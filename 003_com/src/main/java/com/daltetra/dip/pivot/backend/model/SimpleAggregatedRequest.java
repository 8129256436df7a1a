/*
 * Aggregated request adding a formula-validation flag to the inherited fields.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class SimpleAggregatedRequest extends PivotTableAggregatedRequest {
    public boolean formulaValidation;
}
