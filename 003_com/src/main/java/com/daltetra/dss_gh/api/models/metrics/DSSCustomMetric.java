package com.daltetra.dss_gh.api.models.metrics;

/**
 * An initial custom metric of a saved model version. The value and its standard deviation are
 * null when the metric failed to compute.
 */
public class DSSCustomMetric {
    public String name;
    public Double value;
    public Double valuestd;

    public static DSSCustomMetric build(String name, Double value, Double valuestd) {
        DSSCustomMetric metric = new DSSCustomMetric();
        metric.name = name;
        metric.value = value;
        metric.valuestd = valuestd;
        return metric;
    }

    @Override
    public String toString() {
        return "DSSCustomMetric{" +
                "name='" + name + '\'' +
                ", value=" + value +
                ", valuestd=" + valuestd +
                '}';
    }
}
