/*
 * Selects which MLflowOrigin constructor's set of fields applies.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
enum MLflowOriginType {
    EXPERIMENT_TRACKING_RUN,
    DATABRICKS_IMPORTED_MODEL
}
