/*
 * Records when an alert configuration last ran and whether that run had errors. The config id is
 * marked file-transient.
 */
package com.daltetra.dip.unifiedmonitoring.alerting;

import com.daltetra.dip.utils.JSON;

import org.jspecify.annotations.NonNull;

public class UnifiedMonitoringAlertRunsInfo {
    @JSON.FileTransient
    public @NonNull String alertConfigId;
    public long lastRunTimestamp;
    public boolean lastRunHasErrors;

    public UnifiedMonitoringAlertRunsInfo(@NonNull String alertConfigId) {
        this.alertConfigId = alertConfigId;
    }

}
