/*
 * Pairs an alert configuration with its run record for UI models. The config is declared non-null,
 * while the run record may be null.
 */
package com.daltetra.dip.unifiedmonitoring.alerting;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class UnifiedMonitoringAlertWithRunsInfo {
    public @NonNull UnifiedMonitoringAlertConfig alertConfig;
    /**
     * Null means no run record is attached. Readers must check before using the timestamp or the
     * error flag.
     */
    public @Nullable UnifiedMonitoringAlertRunsInfo alertRunsInfo;

    public UnifiedMonitoringAlertWithRunsInfo(@NonNull UnifiedMonitoringAlertConfig alertConfig, @Nullable UnifiedMonitoringAlertRunsInfo alertRunsInfo) {
        this.alertConfig = alertConfig;
        this.alertRunsInfo = alertRunsInfo;
    }

}
