/*
 * Describes a user-defined evaluation metric and two scoring flags, both false by default.
 */
package com.daltetra.dip.analysis.model.core;

public class CustomEvaluationMetric {
    public String name;
    public String metricCode;
    public String description;
    public boolean greaterIsBetter = false;

    public boolean needsProbability = false;
}
