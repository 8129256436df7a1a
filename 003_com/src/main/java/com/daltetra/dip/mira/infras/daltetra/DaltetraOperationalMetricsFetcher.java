/*
 * Fetches an agent's operational metrics (calls, errors and latency) from a remote DSS node for
 * one saved model and writes them as platform metric rows. fetchAndWrite first checks the agent's
 * configuration. It then reads the connection in a read transaction, opens a client and checks the
 * remote version. After that it takes the fetch contexts from the base class and keeps only those
 * with a stable completed bucket. For each kept context it requests a series at the matching
 * remote aggregation, folds the datapoints into one row per timestamp in buildRows, writes them
 * through the base class and adds up the written counts.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.RemoteDSSNodeConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsAggregation;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsDataPoint;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.mira.metrics.OperationalMetricsTimeBucket;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsRow;
import com.daltetra.dip.nodeclients.RemoteNodeClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DaltetraOperationalMetricsFetcher extends ScheduleBaseOperationalMetricsFetcher {
    /**
     * Used both to look up the connection and to open the remote client as the same identity.
     */
    private final AuthCtx authCtx;
    /**
     * Supplies the connection name and the grace period, and is passed to the base class when
     * contexts and rows are built.
     */
    private final DaltetraDamInfra infra;
    /**
     * Supplies the remote project key and saved model id that every series request targets.
     */
    private final DaltetraKnownAgent agent;

    /**
     * Filled by the autowire call in the constructor rather than through a constructor argument.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private TransactionService transactionService;


    public DaltetraOperationalMetricsFetcher(AuthCtx authCtx, DaltetraDamInfra infra, DaltetraKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;

        // Injects both @Autowired fields into this instance; fetchAndWrite uses them, so they must
        // be set before it runs.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public int getQueryStabilizationGracePeriodMinutes() {
        return infra.getQueryStabilizationGracePeriodMinutes();
    }

    @Override
    protected boolean shouldSplitOperationalMetricsFetchContext(OperationalMetricsFetchContext context) {
        // Returns false for every context, so the base class never splits a fetch context.
        return false;
    }

    @Override
    public DamOperationalMetricsFetchResult fetchAndWrite() throws Exception {
        // Runs before any connection lookup, so an agent without project key or saved model id
        // fails before any remote call.
        validateConfiguration();

        RemoteDSSNodeConnection connection;
        // The read transaction covers only the connection lookup and ends at the closing brace,
        // before any network call is made.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, RemoteDSSNodeConnection.class);
        }
        // Try-with-resources closes the client on every exit, including the early return with no
        // stable contexts and any exception.
        try (RemoteNodeClient client = connection.getClient(authCtx, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout())) {
            validateRemoteDSSVersion(client);

            // Contexts are built only after the version check has passed, so an unsupported or
            // unreadable remote version stops the fetch first.
            List<OperationalMetricsFetchContext> fetchContexts = prepareOperationalMetricsFetchContexts(infra, agent);

            List<OperationalMetricsFetchContext> stableFetchContexts = new ArrayList<>();
            DamOperationalMetricsFetchResult fetchResult = new DamOperationalMetricsFetchResult();
            // Starts at zero, so a run that skips every context returns a count of 0.
            fetchResult.metricsRowsWrittenCount = 0L;
            for (OperationalMetricsFetchContext fetchContext : fetchContexts) {
                // A context without a stable completed bucket is logged at debug level and
                // skipped, with no remote request for it.
                if (!fetchContext.hasStableCompletedBucket()) {
                    logger.debugV("Skipping Daltetra operational metrics fetch for agent %s because there is no stable completed %s bucket after %s", agent.id, fetchContext.timeBucket().getDatasetValue(), fetchContext.queryStartInclusive());
                    continue;
                }

                stableFetchContexts.add(fetchContext);
            }

            // Returns the zero count without issuing any series request.
            if (stableFetchContexts.isEmpty()) {
                return fetchResult;
            }

            for (OperationalMetricsFetchContext fetchContext : stableFetchContexts) {
                AgentOperationalMetricsAggregation remoteAggregation = getRemoteAggregation(fetchContext.timeBucket());
                logger.infoV(
                    "Fetching Daltetra operational metrics for agent %s from remote saved model %s.%s from %s to %s through remote aggregation %s for bucket %s",
                    agent.id,
                    agent.projectKey,
                    agent.savedModelId,
                    fetchContext.queryStartInclusive(),
                    fetchContext.stableQueryEndExclusive(),
                    remoteAggregation.name(),
                    fetchContext.timeBucket().getDatasetValue()
                );

                // The window is sent as epoch milliseconds, start inclusive and end exclusive. The
                // context's timezone and week start day are sent with it for the remote
                // aggregation.
                List<AgentOperationalMetricsDataPoint> datapoints = client.getAgentOperationalMetricsSeries(
                    agent.projectKey,
                    agent.savedModelId,
                    fetchContext.queryStartInclusive().toInstant().toEpochMilli(),
                    fetchContext.stableQueryEndExclusive().toInstant().toEpochMilli(),
                    remoteAggregation,
                    fetchContext.metricsComputationTimezone(),
                    fetchContext.metricsWeekStartDay()
                );

                // An empty row list is still passed to the writer; only a debug message marks it.
                List<MiraPlatformOperationalMetricsRow> metricRows = buildRows(datapoints, fetchContext);
                if (metricRows.isEmpty()) {
                    logger.debugV("No Daltetra operational metrics datapoints found for agent %s in window [%s, %s) through remote aggregation %s", agent.id, fetchContext.queryStartInclusive(), fetchContext.stableQueryEndExclusive(), remoteAggregation.name());
                }

                DamOperationalMetricsFetchResult bucketResult = writePlatformOperationalMetricRows(metricRows);
                // Adds this bucket's written count to the running total returned at the end.
                fetchResult.metricsRowsWrittenCount += bucketResult.metricsRowsWrittenCount;
            }

            return fetchResult;
        }
    }

    /**
     * Returns an empty list for a null input. Null datapoints and datapoints with zero or negative
     * calls are dropped, as are points outside the context window. The rest are grouped by exact
     * timestamp in a TreeMap, so the rows come out in ascending time order, one per distinct
     * timestamp.
     */
    private List<MiraPlatformOperationalMetricsRow> buildRows(List<AgentOperationalMetricsDataPoint> datapoints, OperationalMetricsFetchContext fetchContext) {
        if (datapoints == null) {
            return List.of();
        }

        Map<OffsetDateTime, BucketAggregation> buckets = new TreeMap<>();
        for (AgentOperationalMetricsDataPoint datapoint : datapoints) {
            if (datapoint == null || datapoint.callsTotal <= 0L) {
                continue;
            }

            // The epoch milliseconds are read as UTC, so 3600000 becomes 1970-01-01T01:00Z.
            OffsetDateTime pointTimestamp = OffsetDateTime.ofInstant(Instant.ofEpochMilli(datapoint.timestampMs), ZoneOffset.UTC);
            // Half-open window: a point exactly at queryStartInclusive is kept, and a point
            // exactly at stableQueryEndExclusive is dropped.
            if (pointTimestamp.isBefore(fetchContext.queryStartInclusive()) || !pointTimestamp.isBefore(fetchContext.stableQueryEndExclusive())) {
                continue;
            }

            // No truncation is applied, so two points are merged only when their timestamps are
            // identical.
            OffsetDateTime bucketStart = pointTimestamp;
            if (bucketStart.isBefore(fetchContext.queryStartInclusive()) || !bucketStart.isBefore(fetchContext.stableQueryEndExclusive())) {
                continue;
            }

            buckets.computeIfAbsent(bucketStart, ignored -> new BucketAggregation()).add(datapoint);
        }

        List<MiraPlatformOperationalMetricsRow> rows = new ArrayList<>();
        for (Map.Entry<OffsetDateTime, BucketAggregation> entry : buckets.entrySet()) {
            BucketAggregation bucket = entry.getValue();
            if (bucket.callsTotal <= 0L) {
                continue;
            }

            // Errors are derived from calls minus successes. Average latency is the call-weighted
            // mean and p95 is the largest p95 seen in the bucket.
            rows.add(buildPlatformOperationalMetricRow(
                infra,
                agent,
                fetchContext,
                entry.getKey(),
                bucket.callsTotal,
                bucket.getErrorsTotal(),
                null,
                bucket.getAvgLatencyMs(),
                bucket.p95LatencyMs
            ));
        }

        return rows;
    }

    private void validateConfiguration() {
        // StringUtils.isBlank rejects null, empty and whitespace-only values for either
        // identifier.
        if (StringUtils.isBlank(agent.projectKey) || StringUtils.isBlank(agent.savedModelId)) {
            throw new IllegalArgumentException("Missing remote saved model identifier on Daltetra agent " + agent.id);
        }
    }

    private void validateRemoteDSSVersion(RemoteNodeClient client) throws Exception {
        // When the property is set, the version check is skipped entirely and only a warning is
        // logged.
        if (DaltetraDamInfra.shouldSkipOperationalMetricsDSSVersionCheck()) {
            logger.warnV(
                "Skipping remote DSS version check before fetching Daltetra operational metrics for agent %s because dip.properties %s=true",
                agent.id,
                "dku.mira.daltetra.operationalMetrics.skipDSSVersionCheck"
            );
            return;
        }

        RemoteNodeClient.DSSNodeInfo nodeInfo;
        // Any failure while reading node info is rethrown as IllegalArgumentException with the
        // original exception as its cause.
        try {
            nodeInfo = client.getDSSNodeInfo();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot determine the remote DSS version from /publicapi/instance-info. Operational metrics fetch for Daltetra agents requires remote DSS 14.7.4 or later.", e);
        }

        String remoteDSSVersion = nodeInfo.dssVersion;
        // A reachable node that reports a null or blank version is rejected the same way as an
        // unreachable one.
        if (StringUtils.isBlank(remoteDSSVersion)) {
            throw new IllegalArgumentException("Cannot determine the remote DSS version from /publicapi/instance-info. Operational metrics fetch for Daltetra agents requires remote DSS 14.7.4 or later.");
        }

        if (!DaltetraDSSVersionUtils.isVersionAtLeast(remoteDSSVersion, "14.7.4")) {
            throw new IllegalArgumentException(
                "Operational metrics fetch for Daltetra agents requires remote DSS 14.7.4 or later. Remote DSS version is " + remoteDSSVersion + "."
            );
        }
    }

    /**
     * An exhaustive switch expression over the enum with no default, so adding a bucket constant
     * stops compilation until a mapping is added here.
     */
    private static AgentOperationalMetricsAggregation getRemoteAggregation(OperationalMetricsTimeBucket timeBucket) {
        return switch (timeBucket) {
            case ONE_HOUR -> AgentOperationalMetricsAggregation.HOUR;
            case ONE_DAY -> AgentOperationalMetricsAggregation.DAY;
            case ONE_WEEK -> AgentOperationalMetricsAggregation.WEEK;
            case ONE_MONTH -> AgentOperationalMetricsAggregation.MONTH;
        };
    }

    /**
     * Accumulates all datapoints that share one timestamp into the values of a single row.
     */
    private static class BucketAggregation {
        private long callsTotal;
        private long successesTotal;
        private long avgLatencyWeight;
        private double weightedLatencyMsTotal;
        private Double p95LatencyMs;

        private void add(AgentOperationalMetricsDataPoint datapoint) {
            callsTotal += datapoint.callsTotal;
            successesTotal += datapoint.successesTotal;
            if (datapoint.avgLatencyMs != null) {
                // Average latency is weighted by call count, with a minimum weight of 1
                long weight = datapoint.callsTotal > 0 ? datapoint.callsTotal : 1;
                avgLatencyWeight += weight;
                weightedLatencyMsTotal += datapoint.avgLatencyMs * weight;
            }
            if (datapoint.p95LatencyMs != null) {
                // Keeps the maximum p95 across merged points; it stays null only if no point
                // carried one.
                p95LatencyMs = p95LatencyMs == null ? datapoint.p95LatencyMs : Math.max(p95LatencyMs, datapoint.p95LatencyMs);
            }
        }

        private long getErrorsTotal() {
            // Clamped at zero, so calls 5 with successes 7 gives 0 errors, not -2.
            return Math.max(0L, callsTotal - successesTotal);
        }

        private Double getAvgLatencyMs() {
            // Returns null when no point carried an average latency. Otherwise, points (calls 10,
            // avg 100) and (calls 30, avg 200) give (1000 + 6000) / 40 = 175.
            return avgLatencyWeight == 0L ? null : weightedLatencyMsTotal / avgLatencyWeight;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.daltetra.operationalmetricsfetcher");
}
