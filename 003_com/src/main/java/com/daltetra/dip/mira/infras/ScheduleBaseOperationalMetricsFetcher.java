/*
 * Turns per-agent platform metrics (queries, errors, throttles, average and p95 latency) into
 * stored rows, one per time bucket, and uses the stored rows as checkpoints for the next run.
 * Subclasses call prepareOperationalMetricsFetchContexts to get the time ranges still to fetch,
 * query their platform for each range, turn the results into rows with
 * buildPlatformOperationalMetricRow and persist them with writePlatformOperationalMetricRows.
 * Checkpoints are keyed by infra name, agent id, bucket, timezone and a week-start value, so the
 * settings given to setMetricsComputationSettings must stay the same between runs or earlier
 * checkpoints are not found. setPublicationToken must be called before any rows are written,
 * because each batch commit checks it.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.MiraAgentPublicationGuard;
import com.daltetra.dip.mira.MiraUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.metrics.OperationalMetricsTimeBucket;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchResult;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsRow;
import com.daltetra.dip.mira.storage.MiraPlatformOperationalMetricsTable;
import com.daltetra.dip.mira.storage.MiraSQLiteStore;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKUDateUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared base for fetchers of platform operational metrics.
 * <p>
 * Each subclass retrieves requests, errors, latencies and throttles in its own way, while the checkpointing,
 * bucket splitting and SQLite persistence are shared here.
 */
public abstract class ScheduleBaseOperationalMetricsFetcher {

    /**
     * Used when MiraUtils.getSQLiteInsertBatchSize has no configured value; it is the number of
     * rows sent per executeBatch and commit.
     */
    private static final int DEFAULT_SQLITE_INSERT_BATCH_SIZE = 1000;

    @Autowired
    protected MiraSQLiteStore miraSQLiteStore;

    @Autowired
    protected MiraPlatformOperationalMetricsTable platformOperationalMetricsTable;

    /**
     * Must be a valid ZoneId string, because it is parsed with ZoneId.of on every context
     * preparation and in each record helper.
     */
    private String metricsComputationTimezone = "UTC";
    private DayOfWeek metricsWeekStartDay = MiraSettingsService.DEFAULT_METRICS_WEEK_START_DAY;

    /**
     * Checked under the write lock before every batch commit; once it is invalid, no further
     * batches are committed.
     */
    private MiraAgentPublicationGuard.PublicationToken publicationToken;

    /**
     * Subclasses fetch from their platform and persist, usually through the protected helpers
     * below.
     */
    public abstract DamOperationalMetricsFetchResult fetchAndWrite() throws Exception;

    /**
     * Minutes subtracted from the current time before truncating, so buckets that end within this
     * window are not fetched yet.
     */
    public abstract int getQueryStabilizationGracePeriodMinutes();

    /**
     * Both values are copied into every fetch context and every stored row, and they also form
     * part of the checkpoint lookup key.
     */
    public void setMetricsComputationSettings(@NonNull String metricsComputationTimezone,
                                              @NonNull DayOfWeek metricsWeekStartDay) {
        this.metricsComputationTimezone = metricsComputationTimezone;
        this.metricsWeekStartDay = metricsWeekStartDay;
    }

    public void setPublicationToken(MiraAgentPublicationGuard.PublicationToken publicationToken) {
        this.publicationToken = publicationToken;
    }

    protected List<OperationalMetricsFetchContext> prepareOperationalMetricsFetchContexts(@NonNull AbstractMiraInfra infra,
                                                                                          @NonNull KnownAgent agent) throws Exception {
        // Read once so that every context built in this call carries the same grace period.
        int queryStabilizationGracePeriodMinutes = getQueryStabilizationGracePeriodMinutes();
        ZoneId metricsComputationZone = ZoneId.of(this.metricsComputationTimezone);
        // Only buckets that ended before this reference time are considered stable.
        Instant stableReferenceTime = Instant.now().minus(queryStabilizationGracePeriodMinutes, ChronoUnit.MINUTES);
        List<OperationalMetricsFetchContext> contexts = new ArrayList<>();
        // Kept outside the try so the catch and finally blocks can reach it; it is null while
        // openConnection has not returned.
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            for (OperationalMetricsTimeBucket timeBucket : OperationalMetricsTimeBucket.ALL) {
                // The bucket that contains the reference time is still open, so its start becomes
                // the exclusive end of the query range. For example, with a 30 minute grace period
                // at 10:10, a day bucket ends at the start of that same day.
                OffsetDateTime stableQueryEndExclusive = OffsetDateTime.ofInstant(timeBucket.truncateToBucketStart(
                        stableReferenceTime, metricsComputationZone, metricsWeekStartDay), ZoneOffset.UTC);
                // Only weekly buckets depend on the week start day; other buckets store an empty
                // value. This must match weekStartDayStorageValue in the record, or the lookup
                // would not find rows written for the same bucket.
                String weekStartDayStorageValue = timeBucket == OperationalMetricsTimeBucket.ONE_WEEK
                        ? this.metricsWeekStartDay.name() : "";
                // Missing checkpoints fall back to the infra's initial lookback days, while existing checkpoints
                // resume after the latest stored bucket.
                Instant latestBucketStart = platformOperationalMetricsTable.getLatestPlatformMetricBucketStart(connection,
                        infra.name, agent.id, timeBucket, this.metricsComputationTimezone,
                        weekStartDayStorageValue);
                OffsetDateTime queryStartInclusive;
                if (latestBucketStart == null) {
                    // Measured back from the stable end, not from now, so the first run covers
                    // whole stable buckets only.
                    Instant initialLookbackStart = stableQueryEndExclusive.toInstant()
                            .minus(infra.getInitialLookbackDays(), ChronoUnit.DAYS);
                    // Align the first query start on a bucket boundary.
                    queryStartInclusive = OffsetDateTime.ofInstant(timeBucket.truncateToBucketStart(
                            initialLookbackStart, metricsComputationZone, metricsWeekStartDay), ZoneOffset.UTC);
                    if (timeBucket == OperationalMetricsTimeBucket.ONE_MONTH) {
                        // Monthly buckets look back at most six months on the first run.
                        OffsetDateTime maxInitialMonthlyQueryStart = OffsetDateTime.ofInstant(
                                stableQueryEndExclusive.toInstant()
                                        .atZone(metricsComputationZone)
                                        .minusMonths(6)
                                        .toInstant(),
                                ZoneOffset.UTC);
                        // The cap only moves the start later; a shorter lookback keeps its own
                        // truncated start.
                        if (queryStartInclusive.isBefore(maxInitialMonthlyQueryStart)) {
                            queryStartInclusive = maxInitialMonthlyQueryStart;
                        }
                    }
                } else {
                    // Resume at the bucket following the last stored checkpoint.
                    queryStartInclusive = OffsetDateTime.ofInstant(timeBucket.getBucketEndExclusive(
                            latestBucketStart, metricsComputationZone, metricsWeekStartDay), ZoneOffset.UTC);
                }
                OperationalMetricsFetchContext context = new OperationalMetricsFetchContext(timeBucket,
                        this.metricsComputationTimezone, this.metricsWeekStartDay,
                        queryStabilizationGracePeriodMinutes, queryStartInclusive, stableQueryEndExclusive);
                // Day, week and month ranges become one context per bucket; other buckets stay as
                // one range.
                contexts.addAll(splitOperationalMetricsFetchContext(context));
            }
            // The connection is only read from here; committing ends its transaction before it is
            // closed.
            connection.commit();
            return contexts;
        } catch (Exception e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            // Set to null so the finally block does not close a connection that has already been
            // closed.
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
    }

    protected @NonNull MiraPlatformOperationalMetricsRow buildPlatformOperationalMetricRow(@NonNull AbstractMiraInfra infra,
                                                                                           @NonNull KnownAgent agent,
                                                                                           @NonNull OperationalMetricsFetchContext fetchContext,
                                                                                           @NonNull OffsetDateTime bucketStart,
                                                                                           long platformQueriesCount,
                                                                                           long platformErrorsCount,
                                                                                           @Nullable Long throttlesCount,
                                                                                           @Nullable Double platformAvgLatencyMs,
                                                                                           @Nullable Double platformP95LatencyMs) {
        OperationalMetricsTimeBucket timeBucket = fetchContext.timeBucket();
        // The bucket start is stored as a UTC ISO string, whatever zone the buckets were computed
        // in.
        String formattedBucketStart = DKUDateUtils.isoFormatUTC(bucketStart.toInstant().toEpochMilli());
        // Records when the row was built; it does not affect the checkpoint key.
        String computedAt = DKUDateUtils.isoFormatUTC(Instant.now().toEpochMilli());
        return new MiraPlatformOperationalMetricsRow(infra.name, agent.id, timeBucket,
                fetchContext.metricsComputationTimezone(), fetchContext.weekStartDayStorageValue(),
                formattedBucketStart, platformQueriesCount, platformErrorsCount, throttlesCount,
                platformAvgLatencyMs, platformP95LatencyMs, computedAt);
    }

    protected @NonNull DamOperationalMetricsFetchResult writePlatformOperationalMetricRows(@NonNull Collection<MiraPlatformOperationalMetricsRow> rows) throws Exception {
        DamOperationalMetricsFetchResult result = new DamOperationalMetricsFetchResult();
        result.metricsRowsWrittenCount = 0L;
        // With no rows, no connection is opened and the count is zero.
        if (rows.isEmpty()) {
            return result;
        }
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = miraSQLiteStore.openConnection();
            try (PreparedStatement statement = platformOperationalMetricsTable.prepareUpsertPlatformMetrics(connection)) {
                // Rows are written and committed in batches of configurable size.
                int insertBatchSize = MiraUtils.getSQLiteInsertBatchSize(DEFAULT_SQLITE_INSERT_BATCH_SIZE);
                int pendingRows = 0;
                for (MiraPlatformOperationalMetricsRow row : rows) {
                    platformOperationalMetricsTable.addUpsertToBatch(statement, row);
                    pendingRows++;
                    // Each full batch is executed and committed at once. For 2500 rows with a
                    // batch size of 1000, commits happen after rows 1000 and 2000, and the final
                    // 500 are committed after the loop. A later failure does not undo earlier
                    // commits.
                    if (pendingRows >= insertBatchSize) {
                        // The count adds up the affected rows reported by the database, which may
                        // differ from the number of rows passed in.
                        result.metricsRowsWrittenCount += executePlatformOperationalMetricBatch(connection, statement);
                        pendingRows = 0;
                    }
                }
                if (pendingRows > 0) {
                    result.metricsRowsWrittenCount += executePlatformOperationalMetricBatch(connection, statement);
                }
            }
        } catch (Exception e) {
            // Covers failures while opening the connection, preparing the statement and running
            // the batches. The rollback only affects work that has not been committed.
            SQLUtils.unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
        return result;
    }

    private long executePlatformOperationalMetricBatch(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                       PreparedStatement statement) throws Exception {
        // The store's write lock is held across the token check, the execute and the commit, so no
        // other writer can run between them.
        try (AutoCloseable ignored = miraSQLiteStore.lockWrites()) {
            try {
                // Thrown inside the inner try so that the pending batch is rolled back like any
                // other failure.
                if (!publicationToken.isValid()) throw new InterruptedException(
                        "DAM telemetry publication was invalidated");
                int[] batchCounts = statement.executeBatch();
                connection.commit();
                // The per-statement counts from executeBatch are reduced to one total by
                // MiraUtils.
                return MiraUtils.countAffectedSQLiteBatchRows(batchCounts);
            } catch (Exception failure) {
                // The failure is rethrown after the rollback, so the caller's catch also runs its
                // own rollback and close.
                rollback(connection, failure);
                throw failure;
            }
        }
    }

    /**
     * A failed rollback is attached to the original exception as suppressed, so the first cause is
     * the one that propagates.
     */
    private static void rollback(SQLConnectionProvider.SQLConnectionWrapper connection, Exception originalFailure) {
        try {
            connection.rollback();
        } catch (SQLException rollbackException) {
            originalFailure.addSuppressed(rollbackException);
        }
    }

    private @NonNull List<OperationalMetricsFetchContext> splitOperationalMetricsFetchContext(@NonNull OperationalMetricsFetchContext context) {
        // A range without a stable bucket is still returned unchanged, so callers can check
        // hasStableCompletedBucket themselves.
        if (context.lacksStableCompletedBucket() || !shouldSplitOperationalMetricsFetchContext(context)) {
            return List.of(context);
        }
        // One context per bucket, the last one capped at the stable end.
        List<OperationalMetricsFetchContext> contexts = new ArrayList<>();

        OffsetDateTime queryStartInclusive = context.queryStartInclusive();
        // For example, a day range from Monday 00:00 to Wednesday 00:00 yields Monday to Tuesday
        // and Tuesday to Wednesday, provided getBucketEndExclusive moves forward by one day.
        while (queryStartInclusive.isBefore(context.stableQueryEndExclusive())) {
            OffsetDateTime queryEndExclusive = context.getBucketEndExclusive(queryStartInclusive);
            contexts.add(new OperationalMetricsFetchContext(context.timeBucket(),
                    context.metricsComputationTimezone(), context.metricsWeekStartDay(),
                    context.queryStabilizationGracePeriodMinutes(), queryStartInclusive,
                    queryEndExclusive.isAfter(context.stableQueryEndExclusive())
                            ? context.stableQueryEndExclusive() : queryEndExclusive));
            // Each step starts at the previous bucket end, not at the capped end, so the loop
            // always advances and ends once it reaches the stable end.
            queryStartInclusive = queryEndExclusive;
        }

        return contexts;
    }

    /**
     * Protected so subclasses can widen or narrow which buckets are fetched one at a time.
     */
    protected boolean shouldSplitOperationalMetricsFetchContext(@NonNull OperationalMetricsFetchContext context) {
        return context.timeBucket() == OperationalMetricsTimeBucket.ONE_DAY
                || context.timeBucket() == OperationalMetricsTimeBucket.ONE_WEEK
                || context.timeBucket() == OperationalMetricsTimeBucket.ONE_MONTH;
    }

    /**
     * Accepts null because callers clear the reference after rollbackAndClose has already closed
     * it.
     */
    private static void closeConnection(SQLConnectionProvider.@Nullable SQLConnectionWrapper connection) throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Describes one query range for one bucket type. The start is inclusive, the end exclusive,
     * and both are UTC offsets; timezone and week start are carried so bucket arithmetic matches
     * what is stored.
     */
    public record OperationalMetricsFetchContext(OperationalMetricsTimeBucket timeBucket,
                                                 String metricsComputationTimezone,
                                                 DayOfWeek metricsWeekStartDay,
                                                 int queryStabilizationGracePeriodMinutes,
                                                 OffsetDateTime queryStartInclusive,
                                                 OffsetDateTime stableQueryEndExclusive) {
        public boolean hasStableCompletedBucket() {
            return queryStartInclusive.isBefore(stableQueryEndExclusive);
        }

        public boolean lacksStableCompletedBucket() {
            return !hasStableCompletedBucket();
        }

        /**
         * Measured from queryStartInclusive, because calendar buckets such as months can differ in
         * length.
         */
        public long bucketDurationSeconds() {
            return timeBucket.getBucketDurationSeconds(queryStartInclusive, ZoneId.of(metricsComputationTimezone),
                    metricsWeekStartDay);
        }

        /**
         * The timestamp is converted to a UTC OffsetDateTime before the bucket type truncates it
         * in the computation zone.
         */
        public OffsetDateTime truncateToBucketStart(@NonNull Instant timestamp) {
            return timeBucket.truncateToBucketStart(OffsetDateTime.ofInstant(timestamp, ZoneOffset.UTC),
                    ZoneId.of(metricsComputationTimezone), metricsWeekStartDay);
        }

        public OffsetDateTime getBucketEndExclusive(@NonNull OffsetDateTime bucketStart) {
            return timeBucket.getBucketEndExclusive(bucketStart, ZoneId.of(metricsComputationTimezone),
                    metricsWeekStartDay);
        }

        /**
         * Must give the same value as the lookup in prepareOperationalMetricsFetchContexts,
         * because rows built from this context are later read back with that key.
         */
        public String weekStartDayStorageValue() {
            return timeBucket == OperationalMetricsTimeBucket.ONE_WEEK ? metricsWeekStartDay.name() : "";
        }
    }
}
