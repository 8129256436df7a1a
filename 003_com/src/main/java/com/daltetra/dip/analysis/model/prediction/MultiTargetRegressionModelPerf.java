/*
 * Extends regression performance with a string-keyed map of per-target performance.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.Map;

public class MultiTargetRegressionModelPerf extends RegressionModelPerf {
    public Map<String, RegressionModelPerf> perTargetPerf;
}
