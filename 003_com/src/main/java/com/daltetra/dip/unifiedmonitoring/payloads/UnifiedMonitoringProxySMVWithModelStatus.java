/*
 * Wraps a proxy saved model version with an optional model status. The proxy is fixed at
 * construction, while modelStatus starts null and can be set afterwards.
 */
package com.daltetra.dip.unifiedmonitoring.payloads;

import com.daltetra.dip.unifiedmonitoring.ModelStatus;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringProxySMV;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class UnifiedMonitoringProxySMVWithModelStatus {
    public final @NonNull UnifiedMonitoringProxySMV proxySmv;
    public @Nullable ModelStatus modelStatus;

    public UnifiedMonitoringProxySMVWithModelStatus(UnifiedMonitoringProxySMV proxySmv) {
        this.proxySmv = proxySmv;
    }
}
