/*
 * Holds residual diagnostics for one timeseries: lists of target, fitted values, residuals,
 * standardized residuals, theoretical quantiles and dates, plus normality and autocorrelation
 * statistics. The constructor starts every list empty, stats null and isSample false, and fixes
 * the identifier.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.ArrayList;
import java.util.List;

public class TimeseriesResiduals {

    public static class Stats {
        Double jarqueBera;
        Double jarqueBeraPValue;
        Double skew;
        Double kurtosis;

        Double ljungBox;
        Double ljungBoxPValue;
        ACF acf;
    }

    public static class ACF {
        List<Double> x;
        /**
         * Each inner list holds the bounds for the matching entry of x.
         */
        List<List<Double>> confint; // upper and lower bounds for the confidence interval.
    }

    public List<Double> target;
    public List<Double> fittedValues;
    public List<Double> residuals;
    public List<Double> stdResiduals;
    public List<Double> theoreticalQuantiles;
    public List<String> dates;
    public Stats stats;
    public final String identifier;
    public boolean isSample;

    public TimeseriesResiduals(String identifier) {
        this.identifier = identifier;
        this.fittedValues = new ArrayList<>();
        this.residuals = new ArrayList<>();
        this.stdResiduals = new ArrayList<>();
        this.theoreticalQuantiles = new ArrayList<>();
        this.dates = new ArrayList<>();
        this.target = new ArrayList<>();
        this.isSample = false;
    }

    /**
     * Public, static and not final, so any code can reassign this limit.
     */
    public static int MAX_SAMPLE_SIZE = 10000;
}
