/*
 * Tensor response adding one validation flag, false unless set.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class ValidationPivotTableTensorResponse extends PivotTableTensorResponse {

    public boolean hasExpressionPlusWithNotNumeric = false;
}
