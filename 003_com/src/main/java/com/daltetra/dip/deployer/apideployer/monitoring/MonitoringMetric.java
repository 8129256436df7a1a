/*
 * A metric value whose type enum names its RRD field.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

public interface MonitoringMetric<T extends Enum<T> & MetricType> {
    T getType();
    double getValue();
    void setValue(double value);
}
