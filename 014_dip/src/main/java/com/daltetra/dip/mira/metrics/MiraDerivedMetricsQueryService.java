/*
 * Computes, for one agent, a time series of aggregated buckets for each requested metric over the
 * range from inclusive to to exclusive. It first cuts the range into consecutive calendar buckets,
 * then checks each requested id against the built-in metrics available for that agent. Total cost
 * comes from the cost service as per-bucket rows. Other cost metrics come from its distribution
 * query, and all remaining metrics come from the interaction metrics storage reader, queried in
 * batches of windows.
 */
package com.daltetra.dip.mira.metrics;

import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraMetricAggregationResult;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraMetricBucket;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel.MiraMetricWindow;
import com.daltetra.dip.mira.storage.MiraInteractionMetricsStorageReader;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraDerivedMetricsQueryService {
    /**
     * This is the largest number of windows sent in one backend query. For example, 600 daily
     * windows go out as batches of 250, 250 and 100.
     */
    private static final int WINDOWS_PER_QUERY = 250;

    @Autowired
    private MiraInteractionMetricsStorageReader interactionMetricsStorageReader;

    @Autowired
    private MiraCostMetricsQueryService costMetricsQueryService;

    public Map<String, List<MiraMetricBucket>> listRows(AbstractMiraInfra infra,
                                                        KnownAgent agent,
                                                        MiraSettings settings,
                                                        Collection<String> metricIds,
                                                        TimeBucket bucket,
                                                        ZoneId timezone,
                                                        Instant from,
                                                        Instant to) throws Exception {
        List<MiraMetricWindow> windows = new ArrayList<>();
        // Each window's end becomes the next start, so the windows tile the range with no gaps or
        // overlaps. The loop only checks starts, so the last window may end after to. If the first
        // start is not before to, the list stays empty.
        Instant start = bucket.firstBucketStartOnOrAfter(from, timezone, settings.metricsWeekStartDay);
        while (start.isBefore(to)) {
            Instant end = bucket.getBucketEndExclusive(start, timezone);
            windows.add(new MiraMetricWindow(start, end));
            start = end;
        }

        Set<String> supported = AlertMetricCatalog.listBuiltInMetricsForAgent(infra, agent).stream()
                .map(AlertMetricCatalog.MetricMetadata::id)
                .collect(Collectors.toSet());
        // LinkedHashMap keeps the caller's metric order. A repeated id is computed again, and put
        // replaces its earlier list.
        Map<String, List<MiraMetricBucket>> rows = new LinkedHashMap<>();
        for (String metricId : metricIds) {
            List<MiraMetricBucket> metricRows = new ArrayList<>();
            rows.put(metricId, metricRows);
            // Unsupported metrics, and ranges with no windows, still get an entry, holding an
            // empty list.
            if (!supported.contains(metricId) || windows.isEmpty())
                continue;
            // Total cost takes one query over the whole span, from the first window's start to the
            // last window's end. Each returned row's window is rebuilt from its bucketStart.
            if (metricId.equals("consumption.cost.total")) {
                for (MiraCostMetricsQueryService.CostMetricRow row : costMetricsQueryService.listAgentRows(
                        infra,
                        agent.id,
                        bucket,
                        timezone,
                        settings.metricsWeekStartDay,
                        settings.modelPricingModels,
                        windows.get(0).startInclusive(),
                        windows.get(windows.size() - 1).endExclusive())) {
                    // Instant.parse needs an ISO-8601 instant such as 2024-01-01T00:00:00Z and
                    // throws DateTimeParseException otherwise.
                    Instant rowStart = Instant.parse(row.bucketStart());
                    metricRows.add(new MiraMetricBucket(
                            new MiraMetricWindow(rowStart, bucket.getBucketEndExclusive(rowStart, timezone)),
                            row.estimatedCost() == null ? null : new MiraMetricAggregationResult(row.estimatedCost().doubleValue(), row.totalInteractions(), null)));
                }
                continue;
            }
            for (int offset = 0; offset < windows.size(); offset += WINDOWS_PER_QUERY) {
                // subList gives a view of the window list, and the last batch may be shorter than
                // WINDOWS_PER_QUERY.
                List<MiraMetricWindow> batch = windows.subList(offset, Math.min(offset + WINDOWS_PER_QUERY, windows.size()));
                metricRows.addAll(AlertMetricCatalog.isCostMetric(metricId)
                        ? costMetricsQueryService.listCostDistribution(infra, agent.id, settings.modelPricingModels, metricId, batch)
                        : interactionMetricsStorageReader.listRows(infra.name, agent.id, metricId, batch));
            }
        }
        return rows;
    }
}
