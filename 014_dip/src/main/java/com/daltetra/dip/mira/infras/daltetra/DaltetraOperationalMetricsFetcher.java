/*
 * Fetches operational metrics for one Daltetra agent from a remote DSS node and writes them as
 * platform metric rows through the schedule-based base fetcher. fetchAndWrite checks the agent's
 * remote saved model identifiers, looks up the remote connection inside a read transaction, opens
 * a client and checks the remote DSS version. It then asks the base class for fetch contexts,
 * keeps those with a stable completed bucket, and queries each over [queryStartInclusive,
 * stableQueryEndExclusive) with the matching remote aggregation. buildRows groups the returned
 * points by timestamp into rows, and the row counts from each write are summed into the returned
 * result.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.RemoteDSSNodeConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsAggregation;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsDataPoint;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsRow;
import com.daltetra.dip.nodeclients.RemoteNodeClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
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
     * The caller's identity, used both for the connection lookup and for opening the remote
     * client.
     */
    private final AuthCtx authCtx;
    private final DaltetraDamInfra infra;
    private final DaltetraKnownAgent agent;

    /**
     * Field-injected, so this and transactionService stay null until the autowire call at the end
     * of the constructor has run.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private TransactionService transactionService;

    public DaltetraOperationalMetricsFetcher(AuthCtx authCtx, DaltetraDamInfra infra, DaltetraKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public int getQueryStabilizationGracePeriodMinutes() {
        return infra.getQueryStabilizationGracePeriodMinutes();
    }

    @Override
    protected boolean shouldSplitOperationalMetricsFetchContext(OperationalMetricsFetchContext context) {
        return false;
    }

    @Override
    public DamOperationalMetricsFetchResult fetchAndWrite() throws Exception {
        // Runs before any connection lookup or network call, so an agent missing its identifiers
        // fails without contacting the remote node.
        validateConfiguration();

        final RemoteDSSNodeConnection conn;
        // The read transaction covers only the connection lookup and closes before the client
        // opens, so the remote calls below run outside it.
        try (Transaction t = transactionService.beginRead()) {
            conn = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, RemoteDSSNodeConnection.class);
        }

        // The client is closed by try-with-resources once every bucket is done, including when a
        // fetch or write throws.
        try (final RemoteNodeClient client = conn.getClient(authCtx,
                    DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                    DeployerUtils.getUnifiedMonitoringSocketTimeout())) {

            validateRemoteDSSVersion(client);

            List<OperationalMetricsFetchContext> fetchContexts = prepareOperationalMetricsFetchContexts(infra, agent);
            List<OperationalMetricsFetchContext> stableFetchContexts = new ArrayList<>();
            DamOperationalMetricsFetchResult fetchResult = new DamOperationalMetricsFetchResult();
            // Starts the running total at zero, so a result returned with no stable contexts
            // reports zero rows written.
            fetchResult.metricsRowsWrittenCount = 0L;

            for (OperationalMetricsFetchContext fetchContext : fetchContexts) {
                // A context with no stable completed bucket is logged at debug level and left out;
                // nothing is fetched for it.
                if (!fetchContext.hasStableCompletedBucket()) {
                    logger.debugV("Skipping Daltetra operational metrics fetch for agent %s because there is no stable completed %s bucket after %s",
                            agent.id, fetchContext.timeBucket().getDatasetValue(), fetchContext.queryStartInclusive());
                    continue;
                }
                stableFetchContexts.add(fetchContext);
            }

            // With no stable context the method returns the zero count, although the client was
            // already opened and the version check already ran.
            if (stableFetchContexts.isEmpty()) {
                return fetchResult;
            }

            for (OperationalMetricsFetchContext fetchContext : stableFetchContexts) {
                AgentOperationalMetricsAggregation remoteAggregation = getRemoteAggregation(fetchContext.timeBucket());
                logger.infoV("Fetching Daltetra operational metrics for agent %s from remote saved model %s.%s from %s to %s through remote aggregation %s for bucket %s",
                        agent.id,
                        agent.projectKey,
                        agent.savedModelId,
                        fetchContext.queryStartInclusive(),
                        fetchContext.stableQueryEndExclusive(),
                        remoteAggregation.name(),
                        fetchContext.timeBucket().getDatasetValue());
                // Window bounds are sent as epoch milliseconds, with the context's timezone and
                // week start day passed alongside the aggregation.
                List<AgentOperationalMetricsDataPoint> datapoints = client.getAgentOperationalMetricsSeries(
                        agent.projectKey,
                        agent.savedModelId,
                        fetchContext.queryStartInclusive().toInstant().toEpochMilli(),
                        fetchContext.stableQueryEndExclusive().toInstant().toEpochMilli(),
                        remoteAggregation,
                        fetchContext.timezone(),
                        fetchContext.metricsWeekStartDay());
                // A null series aborts the whole fetch with an IOException, including any buckets
                // not yet processed; an empty list is not an error.
                if (datapoints == null) {
                    throw new IOException("Remote DSS returned no operational metrics series for agent " + agent.id);
                }

                List<MiraPlatformOperationalMetricsRow> metricRows = buildRows(datapoints, fetchContext);
                // An empty row list is only logged; it is still passed to
                // writePlatformOperationalMetricRows below.
                if (metricRows.isEmpty()) {
                    logger.debugV("No Daltetra operational metrics datapoints found for agent %s in window [%s, %s) through remote aggregation %s",
                            agent.id,
                            fetchContext.queryStartInclusive(),
                            fetchContext.stableQueryEndExclusive(),
                            remoteAggregation.name());
                }

                DamOperationalMetricsFetchResult bucketResult = writePlatformOperationalMetricRows(infra, agent, fetchContext, metricRows);
                fetchResult.metricsRowsWrittenCount += bucketResult.metricsRowsWrittenCount;
            }

            return fetchResult;
        }
    }

    /**
     * Turns raw datapoints into one row per distinct timestamp, skipping null points, points with
     * negative callsTotal and points outside the half-open window. The TreeMap keeps rows in
     * ascending time order. For example, two points stamped 10:00 with 3 and 5 calls become a
     * single 10:00 row with 8 calls.
     */
    protected List<MiraPlatformOperationalMetricsRow> buildRows(List<AgentOperationalMetricsDataPoint> datapoints,
                                                               OperationalMetricsFetchContext fetchContext) {
        if (datapoints == null) {
            return List.of();
        }

        Map<OffsetDateTime, BucketAggregation> buckets = new TreeMap<>();
        for (AgentOperationalMetricsDataPoint datapoint : datapoints) {
            if (datapoint == null || datapoint.callsTotal < 0) {
                continue;
            }
            // Timestamps are read as UTC; isBefore compares instants, so the offset of the context
            // bounds does not affect the window test.
            OffsetDateTime pointTimestamp = OffsetDateTime.ofInstant(Instant.ofEpochMilli(datapoint.timestampMs), ZoneOffset.UTC);
            if (pointTimestamp.isBefore(fetchContext.queryStartInclusive()) || !pointTimestamp.isBefore(fetchContext.stableQueryEndExclusive())) {
                continue;
            }
            OffsetDateTime bucketStart = pointTimestamp;
            if (bucketStart.isBefore(fetchContext.queryStartInclusive()) || !bucketStart.isBefore(fetchContext.stableQueryEndExclusive())) {
                continue;
            }
            // Points sharing an exact timestamp merge into the same BucketAggregation.
            buckets.computeIfAbsent(bucketStart, k -> new BucketAggregation()).add(datapoint);
        }

        List<MiraPlatformOperationalMetricsRow> rows = new ArrayList<>();
        for (Map.Entry<OffsetDateTime, BucketAggregation> entry : buckets.entrySet()) {
            BucketAggregation bucket = entry.getValue();
            // Error count and average latency are derived by the aggregation; the average may be
            // null when no point carried latency.
            rows.add(buildPlatformOperationalMetricRow(
                    infra,
                    agent,
                    fetchContext,
                    entry.getKey(),
                    bucket.callsTotal,
                    bucket.getErrorsTotal(),
                    null,
                    bucket.getAvgLatencyMs(),
                    bucket.p95LatencyMs,
                    bucket.latencySampleCount));
        }
        return rows;
    }

    private void validateConfiguration() {
        // Both values identify the remote saved model in the series request, so a blank one is
        // rejected up front.
        if (StringUtils.isBlank(agent.projectKey) || StringUtils.isBlank(agent.savedModelId)) {
            throw new IllegalArgumentException("Missing remote saved model identifier on Daltetra agent " + KnownAgent.describeAgent(agent));
        }
    }

    private void validateRemoteDSSVersion(RemoteNodeClient client) throws Exception {
        // When the skip flag is set the version check is bypassed, with only a warning logged.
        if (DaltetraDamInfra.shouldSkipOperationalMetricsDSSVersionCheck()) {
            logger.warnV("Skipping remote DSS version check before fetching Daltetra operational metrics for agent %s because dip.properties %s=true",
                    agent.id,
                    "dku.mira.daltetra.operationalMetrics.skipDSSVersionCheck");
            return;
        }
        final String remoteDSSVersion;
        // Any failure reading the node info is rethrown as IllegalArgumentException, keeping the
        // original exception as its cause.
        try {
            remoteDSSVersion = client.getDSSNodeInfo().dssVersion;
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Cannot determine the remote DSS version from /publicapi/instance-info. Operational metrics fetch for Daltetra agents requires remote DSS 14.7.4 or later.",
                    e
            );
        }
        if (StringUtils.isBlank(remoteDSSVersion)) {
            throw new IllegalArgumentException(
                    "Cannot determine the remote DSS version from /publicapi/instance-info. Operational metrics fetch for Daltetra agents requires remote DSS 14.7.4 or later."
            );
        }
        // The remote version must be at least 14.7.4; the comparison itself is done by
        // DaltetraDSSVersionUtils.
        if (!DaltetraDSSVersionUtils.isVersionAtLeast(remoteDSSVersion, "14.7.4")) {
            throw new IllegalArgumentException(
                    "Operational metrics fetch for Daltetra agents requires remote DSS 14.7.4 or later. Remote DSS version is " + remoteDSSVersion + "."
            );
        }
    }

    private static AgentOperationalMetricsAggregation getRemoteAggregation(TimeBucket timeBucket) {
        // Maps each TimeBucket to the remote aggregation of the same name; the switch expression
        // has no default, so every TimeBucket constant needs a case here.
        return switch (timeBucket) {
            case HOUR -> AgentOperationalMetricsAggregation.HOUR;
            case DAY -> AgentOperationalMetricsAggregation.DAY;
            case WEEK -> AgentOperationalMetricsAggregation.WEEK;
            case MONTH -> AgentOperationalMetricsAggregation.MONTH;
        };
    }

    /**
     * Accumulates the datapoints of one bucket; the average latency is weighted by each datapoint's sample count
     * and the p95 latency keeps the largest reported value.
     */
    private static class BucketAggregation {
        /**
         * Sum of callsTotal over the bucket's points; successesTotal is summed the same way.
         */
        private long callsTotal;
        private long successesTotal;
        /**
         * Counts only samples from points that reported an average latency, so it can be lower
         * than callsTotal.
         */
        private long latencySampleCount;
        private double weightedLatencyMsTotal;
        private Double p95LatencyMs;

        private void add(AgentOperationalMetricsDataPoint datapoint) {
            callsTotal += datapoint.callsTotal;
            successesTotal += datapoint.successesTotal;

            // A missing sample count falls back to callsTotal. For example, points averaging 100
            // ms over 2 samples and 200 ms over 6 give (200 + 1200) / 8 = 175 ms.
            long sampleCount = datapoint.latencySampleCount == null ? datapoint.callsTotal : datapoint.latencySampleCount;
            // Points with no samples or no average add no weight, so they do not pull the average
            // toward zero.
            if (sampleCount > 0 && datapoint.avgLatencyMs != null) {
                latencySampleCount += sampleCount;
                weightedLatencyMsTotal += datapoint.avgLatencyMs * sampleCount;
            }

            // Only points with at least one call contribute a p95 value.
            if (datapoint.callsTotal > 0 && datapoint.p95LatencyMs != null) {
                p95LatencyMs = p95LatencyMs == null ? datapoint.p95LatencyMs : Math.max(p95LatencyMs, datapoint.p95LatencyMs);
            }
        }

        private long getErrorsTotal() {
            // Clamped at zero, so inconsistent input such as 5 calls with 7 successes reports 0
            // errors rather than -2.
            return Math.max(0, callsTotal - successesTotal);
        }

        private Double getAvgLatencyMs() {
            // Returns null when no sample was counted instead of dividing by zero.
            return latencySampleCount == 0 ? null : weightedLatencyMsTotal / latencySampleCount;
        }
    }

    /**
     * Shared by every instance for the debug, info and warning messages above.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.daltetra.operationalmetricsfetcher");
}
