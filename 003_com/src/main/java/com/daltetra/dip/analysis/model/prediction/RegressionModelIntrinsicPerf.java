/*
 * Subtype of PredictionModelIntrinsicPerf that adds no fields or methods of its own.
 */
package com.daltetra.dip.analysis.model.prediction;

public class RegressionModelIntrinsicPerf extends PredictionModelIntrinsicPerf {
}
