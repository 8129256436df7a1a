/*
 * Pipeline contract for numeric predictions, adding access to the regressor and a direct predict
 * call.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.util.RawObservation;

public interface RegressionPipeline extends Pipeline<Double, RegressionResult> {
    Regressor getModel();

    Try<RegressionResult> predict(RawObservation raw);
}
