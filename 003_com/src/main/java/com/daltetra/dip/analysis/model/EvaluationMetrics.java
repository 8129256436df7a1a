package com.daltetra.dip.analysis.model;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * Interface describing a metrics object that is used for evaluating predictions.
 */
@UIModel
public interface EvaluationMetrics {
}
