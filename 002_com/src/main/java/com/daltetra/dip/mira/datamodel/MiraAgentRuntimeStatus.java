/*
 * Tracks an agent's runtime activities: log fetching and uptime each pair a RuntimeStatus, which
 * starts at NOT_RUN, with a timestamp serialized through MiraTimestampAdapter, while
 * MonitoringStatus nests the global monitoring details with the time platform metrics were
 * fetched.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.mira.MiraAgentGlobalStatus;
import com.daltetra.dip.mira.MiraTimestampAdapter;
import com.google.gson.annotations.JsonAdapter;

import org.jspecify.annotations.Nullable;

public class MiraAgentRuntimeStatus {

    public enum RuntimeStatus {
        NOT_RUN,
        RUNNING,
        SUCCEEDED,
        FAILED;
    }

    public RuntimeStatus logFetchStatus = RuntimeStatus.NOT_RUN;
    @JsonAdapter(MiraTimestampAdapter.class)
    public long logFetchTimestamp;

    public RuntimeStatus uptimeStatus = RuntimeStatus.NOT_RUN;
    @JsonAdapter(MiraTimestampAdapter.class)
    public long uptimeTimestamp;

    public MonitoringStatus monitoringStatus = new MonitoringStatus();

    public static class MonitoringStatus {
        public MiraAgentGlobalStatus details = new MiraAgentGlobalStatus();

        @JsonAdapter(MiraTimestampAdapter.class)
        public long platformMetricsFetchTimestamp;
    }

    /**
     * Nullable and left unset by default, unlike the other fields here.
     */
    public @Nullable String platformActivationProcessId;
}
