/*
 * Lets a metric type name the RRD field it writes.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

public interface MetricType {
    String getRrdFieldName();
}
