/*
 * Carries two batch frequencies to the UI, system metrics in seconds and endpoints in minutes; the
 * constructor copies both as given, with no range checks.
 */
package com.daltetra.dip.dao;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class UnifiedMonitoringBatchIntervalsDTO {
    private int systemMetricsBatchFrequencyInSeconds;
    private int endpointsBatchFrequencyInMinutes;

    public UnifiedMonitoringBatchIntervalsDTO(int systemMetricsBatchFrequencyInSeconds, int endpointsBatchFrequencyInMinutes) {
        this.systemMetricsBatchFrequencyInSeconds = systemMetricsBatchFrequencyInSeconds;
        this.endpointsBatchFrequencyInMinutes = endpointsBatchFrequencyInMinutes;
    }
}
