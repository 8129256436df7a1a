/*
 * Turns metric values into monitoring statuses. evaluate grades one value against soft and hard
 * thresholds. evaluateSections resolves a threshold per metric id through
 * MiraMonitoringThresholdService, grades each metric, keeps the worst graded metric per section,
 * and derives the global status as the worst of the operational, usage and business winners. Worst
 * is decided by isWorse, which orders by severity, then bucket date, then metric id. Each call
 * builds its own maps, so no state is shared between calls.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class MiraAgentMonitoringStatusService {
    private final MiraMonitoringThresholdService monitoringThresholdService;

    public MiraAgentMonitoringStatusService(
            MiraMonitoringThresholdService monitoringThresholdService) {
        this.monitoringThresholdService = monitoringThresholdService;
    }

    /**
     * The returned MetricStatus always echoes the input value and threshold, even when no grade
     * can be given.
     */
    public MetricStatus evaluate(Double value, KnownAgent.MonitoringMetricThreshold threshold) {
        MetricStatus metric = new MetricStatus();
        metric.value = value;
        metric.threshold = threshold;

        // Without a value, threshold or direction, or with neither limit set, the result is
        // NO_STATUS and no breach check runs.
        if (value == null || threshold == null || threshold.direction == null
                || (threshold.softThreshold == null && threshold.hardThreshold == null)) {
            metric.status = AgentMonitoringStatus.NO_STATUS;
        } else if (monitoringThresholdService.isThresholdBreached(value, threshold.hardThreshold, threshold.direction)) {
            metric.status = AgentMonitoringStatus.ERROR;
        } else if (monitoringThresholdService.isThresholdBreached(value, threshold.softThreshold, threshold.direction)) {
            metric.status = AgentMonitoringStatus.WARNING;
        } else {
            metric.status = AgentMonitoringStatus.HEALTHY;
        }
        return metric;
    }

    public MonitoringStatuses evaluateSections(
            MiraSettings miraSettings,
            AbstractMiraInfra infra,
            KnownAgent agent,
            Map<String, Double> valuesByMetricId,
            Map<String, String> bucketDatesByMetricId,
            Map<String, String> sectionsByMetricId) {
        MonitoringStatuses monitoringStatuses = new MonitoringStatuses();
        // Filled as metrics are graded; a section appears only once some metric in it gets a
        // status other than NO_STATUS.
        Map<String, StatusCandidate> worstBySection = new LinkedHashMap<>();
        for (Map.Entry<String, Double> entry : valuesByMetricId.entrySet()) {
            // The threshold is resolved per metric id; its source is stored on the metric so the
            // UI can show where the limit came from.
            MiraMonitoringThresholdService.ResolvedThreshold resolved = monitoringThresholdService.resolveThreshold(entry.getKey(), miraSettings, infra, agent);
            MetricStatus metricStatus = evaluate(entry.getValue(), resolved.threshold());
            metricStatus.thresholdSource = resolved.source();
            metricStatus.bucketDate = bucketDatesByMetricId.get(entry.getKey());
            // Every value gets an entry, including NO_STATUS ones and those without a section, in
            // valuesByMetricId's iteration order.
            monitoringStatuses.metrics.put(entry.getKey(), metricStatus);

            String section = sectionsByMetricId.get(entry.getKey());
            // Metrics with no section or NO_STATUS are kept in metrics but never influence section
            // or global results.
            if (section == null || metricStatus.status == AgentMonitoringStatus.NO_STATUS) {
                continue;
            }
            StatusCandidate candidate = new StatusCandidate(entry.getKey(), metricStatus.status, metricStatus.bucketDate);
            if (isWorse(candidate, worstBySection.get(section))) {
                worstBySection.put(section, candidate);
            }
        }

        // Only these three section keys are read; candidates stored under any other section name
        // are ignored.
        StatusCandidate operational = worstBySection.get(OPERATIONAL);
        StatusCandidate usage = worstBySection.get(USAGE);
        StatusCandidate business = worstBySection.get(BUSINESS);
        monitoringStatuses.operationalStatus = statusOf(operational);
        monitoringStatuses.usageStatus = statusOf(usage);
        monitoringStatuses.businessStatus = statusOf(business);
        monitoringStatuses.operationalBucketDate = bucketDateOf(operational);
        monitoringStatuses.usageBucketDate = bucketDateOf(usage);
        monitoringStatuses.businessBucketDate = bucketDateOf(business);

        // Starts empty, so when all three sections are empty the global status is NO_STATUS with a
        // null bucket date.
        StatusCandidate global = null;
        // isWorse accepts the first non-null candidate and replaces it only with a strictly worse
        // one, breaking ties by date and then id.
        for (StatusCandidate candidate : new StatusCandidate[]{operational, usage, business}) {
            if (isWorse(candidate, global)) {
                global = candidate;
            }
        }
        monitoringStatuses.globalStatus = statusOf(global);
        monitoringStatuses.globalBucketDate = bucketDateOf(global);
        return monitoringStatuses;
    }

    // Higher severity wins, then the later bucket date, then the lexicographically smaller metric id
    private boolean isWorse(StatusCandidate candidate, StatusCandidate current) {
        if (candidate == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        int statusComparison = Integer.compare(candidate.status().severity, current.status().severity);
        if (statusComparison != 0) {
            return statusComparison > 0;
        }
        int bucketDateComparison = compareBucketDates(candidate.bucketDate(), current.bucketDate());
        if (bucketDateComparison != 0) {
            return bucketDateComparison > 0;
        }
        return candidate.metricId().compareTo(current.metricId()) < 0;
    }

    private int compareBucketDates(String a, String b) {
        // A missing date sorts before any present date, so at equal severity a dated candidate
        // beats an undated one.
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        // Plain string comparison; a later date wins only as far as the date strings order
        // lexicographically.
        return a.compareTo(b);
    }

    private AgentMonitoringStatus statusOf(StatusCandidate candidate) {
        return candidate == null ? AgentMonitoringStatus.NO_STATUS : candidate.status();
    }

    private String bucketDateOf(StatusCandidate candidate) {
        return candidate == null ? null : candidate.bucketDate();
    }

    /**
     * The minimal data isWorse needs to rank one graded metric.
     */
    private record StatusCandidate(String metricId, AgentMonitoringStatus status, String bucketDate) {
    }

    @UIModel
    public static class MetricStatus {
        public Double value;
        public String bucketDate;
        public KnownAgent.MonitoringMetricThreshold threshold;
        /**
         * Filled from the resolved threshold's source in evaluateSections; evaluate alone leaves
         * it null.
         */
        public String thresholdSource;
        public AgentMonitoringStatus status = AgentMonitoringStatus.NO_STATUS;
    }

    @UIModel
    public static class MonitoringStatuses {
        public Map<String, MetricStatus> metrics = new LinkedHashMap<>();
        public AgentMonitoringStatus operationalStatus = AgentMonitoringStatus.NO_STATUS;
        public String operationalBucketDate;
        public AgentMonitoringStatus usageStatus = AgentMonitoringStatus.NO_STATUS;
        public String usageBucketDate;
        public AgentMonitoringStatus businessStatus = AgentMonitoringStatus.NO_STATUS;
        public String businessBucketDate;
        public AgentMonitoringStatus globalStatus = AgentMonitoringStatus.NO_STATUS;
        public String globalBucketDate;
    }

    /**
     * Compared by string equality against the values of sectionsByMetricId, so section names must
     * match exactly.
     */
    public static final String OPERATIONAL = "operational";
    public static final String USAGE = "usage";
    public static final String BUSINESS = "business";
}
