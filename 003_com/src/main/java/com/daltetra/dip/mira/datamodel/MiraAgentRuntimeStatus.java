package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.mira.MiraAgentGlobalStatus;

import org.jspecify.annotations.Nullable;

/**
 * A new instance reports NOT_RUN for both tasks with zero timestamps.
 */
public class MiraAgentRuntimeStatus {

    /**
     * Status of a collection task.
     */
    public enum RuntimeStatus {
        /** The task has never been run. */
        NOT_RUN,
        /** The task is currently running. */
        RUNNING,
        /** The task completed successfully. */
        SUCCEEDED,
        /** The task failed. */
        FAILED
    }

    /** Status of the last "fetch logs" task. */
    public RuntimeStatus logFetchStatus = RuntimeStatus.NOT_RUN;
    /** Timestamp of the last change in logFetchStatus */
    public long logFetchTimestamp;

    /** Status of the last "fetch uptime" task. */
    public RuntimeStatus uptimeStatus = RuntimeStatus.NOT_RUN;
    /** Timestamp of the last change in uptimeStatus */
    public long uptimeTimestamp;

    /**
     * details starts as a fresh object and the timestamps start at zero, so a status that was
     * never computed serializes without nulls except metricBucketDate.
     */
    public static class MonitoringStatus {
        public MiraAgentGlobalStatus details = new MiraAgentGlobalStatus();
        public @Nullable String metricBucketDate;
        public long platformMetricsFetchTimestamp;
        public long computedAt;
    }

    /** Monitoring status of the agent. */
    public MonitoringStatus monitoringStatus = new MonitoringStatus();
}
