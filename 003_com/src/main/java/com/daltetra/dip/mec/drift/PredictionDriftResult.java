/*
 * Plain holder for drift test statistics and p-values; each public Double field stays null until
 * assigned.
 */
package com.daltetra.dip.mec.drift;

public class PredictionDriftResult {
    public Double chiSquareTestPvalue;
    public Double chiSquareTestStatistic;
    public Double ksTestPvalue;
    public Double ksTestStatistic;
    public Double populationStabilityIndex;
}
