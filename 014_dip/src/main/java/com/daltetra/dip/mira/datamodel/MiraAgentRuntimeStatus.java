/*
 * Mutable per-agent record of background activities. Log fetching and uptime each hold a
 * RuntimeStatus with a timestamp, and monitoring keeps its own nested object. Field initializers
 * make a new instance read NOT_RUN, with non-null nested objects.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.mira.MiraAgentGlobalStatus;

import org.jspecify.annotations.Nullable;

/**
 * Agent related async activities
 */
public class MiraAgentRuntimeStatus {

    public enum RuntimeStatus {
        NOT_RUN,
        RUNNING,
        SUCCEEDED,
        FAILED;
    }

    public static class MonitoringStatus {
        public MiraAgentGlobalStatus details = new MiraAgentGlobalStatus();
        public @Nullable String metricBucketDate;
        public long platformMetricsFetchTimestamp;
        public long computedAt;
    }


    /**
     * Each status is paired with the long field after it; a fresh instance has status NOT_RUN and
     * timestamp 0.
     */
    public RuntimeStatus logFetchStatus = RuntimeStatus.NOT_RUN;
    public long logFetchTimestamp;

    public RuntimeStatus uptimeStatus = RuntimeStatus.NOT_RUN;
    public long uptimeTimestamp;

    public MonitoringStatus monitoringStatus = new MonitoringStatus();

    /**
     * ID of the platform activation process, if any.
     */
    public @Nullable String platformActivationProcessId;

}
