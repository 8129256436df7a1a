/*
 * Classification pipeline whose predict returns a result without probabilities, wrapped in a Try.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.util.RawObservation;

public interface NonProbabilisticClassificationPipeline extends ClassificationPipeline<NonProbabilisticClassificationResult> {
    Try<NonProbabilisticClassificationResult> predict(RawObservation r);
}
