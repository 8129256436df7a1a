/*
 * Extends regression intrinsic performance with a string-keyed map of per-target intrinsic
 * performance.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.Map;

public class MultiTargetRegressionModelIntrinsicPerf extends RegressionModelIntrinsicPerf {
    public Map<String, RegressionModelIntrinsicPerf> perTargetPerf;
}
