/*
 * Plans and persists per-infra, per-agent operational metrics fetches, using a saved watermark for
 * each time bucket. A subclass first sets the computation settings, then calls
 * prepareOperationalMetricsFetchContexts, which loads or resets the fetch state and returns one
 * context per window to query. For each context it builds rows with
 * buildPlatformOperationalMetricRow and passes them to writePlatformOperationalMetricRows, which
 * upserts them in committed batches and only then advances that bucket's watermark. The fetchState
 * field is shared between these calls, so prepare must run before any write in the same run.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.FilesBasedMiraOperationalMetricsFetchStateDAO;
import com.daltetra.dip.mira.MiraUtils;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.OperationalMetricsFetchState;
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

public abstract class ScheduleBaseOperationalMetricsFetcher {

    /**
     * Passed as the default to MiraUtils.getSQLiteInsertBatchSize; the value it returns sets how
     * many rows are queued before each executeBatch and commit.
     */
    private static final int DEFAULT_SQLITE_INSERT_BATCH_SIZE = 1000;

    /**
     * Opens write connections and provides lockWrites, which wraps each batch execute and commit.
     */
    @Autowired
    protected MiraSQLiteStore miraSQLiteStore;

    @Autowired
    protected MiraPlatformOperationalMetricsTable platformOperationalMetricsTable;

    /**
     * Stores fetch state keyed by infra name and agent id; it is read once per prepare and saved
     * after each written window.
     */
    @Autowired
    protected FilesBasedMiraOperationalMetricsFetchStateDAO operationalMetricsFetchStateDAO;

    /** Watermark state for the current {@code (infraName, agentId)} pair.
     *  Loaded by {@link #prepareOperationalMetricsFetchContexts} and updated and saved by
     *  {@link #writePlatformOperationalMetricRows}. Not thread-safe and not safe to reuse
     *  across overlapping runs. */
    private OperationalMetricsFetchState fetchState;

    /** Metrics computation settings, set through setMetricsComputationSettings().
     *  Default to UTC and MiraSettingsService's default week start day. */
    private String timezone = "UTC";
    private DayOfWeek metricsWeekStartDay = MiraSettingsService.DEFAULT_METRICS_WEEK_START_DAY;

    /** Must be called before {@link #prepareOperationalMetricsFetchContexts} so that the
     *  fetch state is stamped with these settings. */
    public void setMetricsComputationSettings(@NonNull String timezone,
                                              @NonNull DayOfWeek metricsWeekStartDay) {
        // The timezone is only parsed with ZoneId.of later, in
        // prepareOperationalMetricsFetchContexts, so an invalid zone id fails there and not here.
        this.timezone = timezone;
        this.metricsWeekStartDay = metricsWeekStartDay;
    }

    /** Per-infra entry point: each subclass queries the source, adapts the rows into
     *  {@link MiraPlatformOperationalMetricsRow} and delegates persistence to
     *  {@link #writePlatformOperationalMetricRows}. */
    public abstract DamOperationalMetricsFetchResult fetchAndWrite() throws Exception;

    /**
     * Minutes subtracted from the current time before bucket truncation, so a bucket is only
     * queried once its end lies at least this far in the past.
     */
    public abstract int getQueryStabilizationGracePeriodMinutes();

    /** Plans the fetch window for each supported bucket granularity. Incremental fetches read from a
     *  persisted watermark; first runs derive the initial lookback window from the infra's configured
     *  lookback days. Each returned context contains the already-lagged end boundary that fetchers
     *  must query against and that is saved as the next watermark. */
    protected List<OperationalMetricsFetchContext> prepareOperationalMetricsFetchContexts(
            @NonNull AbstractMiraInfra infra,
            @NonNull KnownAgent agent) throws Exception {
        int queryStabilizationGracePeriodMinutes = getQueryStabilizationGracePeriodMinutes();
        ZoneId metricsComputationZone = ZoneId.of(timezone);
        // Example: with a 15-minute grace period just after midnight in the metrics zone, the
        // reference time falls in the previous day, so that day's bucket is not yet treated as
        // complete.
        Instant stableReferenceTime = Instant.now().minus(queryStabilizationGracePeriodMinutes, ChronoUnit.MINUTES);
        List<OperationalMetricsFetchContext> contexts = new ArrayList<>();

        this.fetchState = operationalMetricsFetchStateDAO.getOrNull(infra.name, agent.id);
        boolean stateChanged = false;
        // Bucket boundaries depend on the zone, so a changed timezone throws away every watermark
        // and each bucket falls back to the initial lookback.
        if (this.fetchState == null || !timezone.equals(this.fetchState.timezone)) {
            this.fetchState = new OperationalMetricsFetchState();
            this.fetchState.timezone = timezone;
            this.fetchState.metricsWeekStartDay = metricsWeekStartDay;
            stateChanged = true;
        } else if (metricsWeekStartDay != this.fetchState.metricsWeekStartDay) {
            // Only week boundaries depend on the week start day, so only the WEEK watermark is
            // dropped; it is then rebuilt from the lookback below.
            this.fetchState.queryEndExclusive.remove(TimeBucket.WEEK);
            this.fetchState.metricsWeekStartDay = metricsWeekStartDay;
            stateChanged = true;
        }

        for (TimeBucket timeBucket : TimeBucket.ALL) {
            // Truncating the stable reference time gives the start of the bucket that contains it,
            // so the still-open bucket is excluded from the query.
            OffsetDateTime stableQueryEndExclusive = OffsetDateTime.ofInstant(
                    timeBucket.truncateToBucketStart(stableReferenceTime, metricsComputationZone, metricsWeekStartDay),
                    ZoneOffset.UTC);
            String watermark = this.fetchState.queryEndExclusive.get(timeBucket);
            OffsetDateTime queryStartInclusive;
            if (watermark == null) {
                // First run for this bucket: go back the infra's lookback days from the end, then
                // align to a bucket start.
                Instant initialLookbackStart = stableQueryEndExclusive.toInstant().minus(infra.getInitialLookbackDays(), ChronoUnit.DAYS);
                queryStartInclusive = OffsetDateTime.ofInstant(
                        timeBucket.truncateToBucketStart(initialLookbackStart, metricsComputationZone, metricsWeekStartDay),
                        ZoneOffset.UTC);

                if (timeBucket == TimeBucket.MONTH) {
                    // caps the initial monthly back-fill to six months.
                    OffsetDateTime maxInitialMonthlyQueryStart =
                            OffsetDateTime.ofInstant(stableQueryEndExclusive.toInstant().atZone(metricsComputationZone).minusMonths(6).toInstant(), ZoneOffset.UTC);
                    // Example: with 365 lookback days the monthly start would be about twelve
                    // months back, so it is moved up to six months before the end.
                    if (queryStartInclusive.isBefore(maxInitialMonthlyQueryStart)) {
                        queryStartInclusive = maxInitialMonthlyQueryStart;
                    }
                }

                // The start, not the end, is stored here and saved at the end of this method
                // before any data is written, so a first run that fails later resumes from the
                // same start.
                this.fetchState.queryEndExclusive.put(timeBucket, DKUDateUtils.isoFormatUTC(queryStartInclusive.toInstant().toEpochMilli()));
                stateChanged = true;
            } else {
                // Incremental run: the window starts exactly where the last written window ended.
                queryStartInclusive = OffsetDateTime.ofInstant(Instant.parse(watermark), ZoneOffset.UTC);
            }
            OperationalMetricsFetchContext context = new OperationalMetricsFetchContext(
                    timeBucket,
                    timezone,
                    metricsWeekStartDay,
                    queryStabilizationGracePeriodMinutes,
                    queryStartInclusive,
                    stableQueryEndExclusive);
            // DAY, WEEK and MONTH windows are split into one context per bucket; other buckets
            // stay as one context.
            contexts.addAll(splitOperationalMetricsFetchContext(context));
        }
        // The state is only written when a reset or a first-run watermark changed it.
        if (stateChanged) {
            operationalMetricsFetchStateDAO.save(infra.name, agent.id, this.fetchState);
        }
        return contexts;
    }

    /** Builds the metrics row for one bucket of the given fetch context. */
    protected @NonNull MiraPlatformOperationalMetricsRow buildPlatformOperationalMetricRow(
            @NonNull AbstractMiraInfra infra,
            @NonNull KnownAgent agent,
            @NonNull OperationalMetricsFetchContext fetchContext,
            @NonNull OffsetDateTime bucketStart,
            long platformQueriesCount,
            long platformErrorsCount,
            @Nullable Long throttlesCount,
            @Nullable Double platformAvgLatencyMs,
            @Nullable Double platformP95LatencyMs,
            @Nullable Long platformLatencySampleCount) {
        TimeBucket timeBucket = fetchContext.timeBucket();
        String formattedBucketStart = DKUDateUtils.isoFormatUTC(bucketStart.toInstant().toEpochMilli());
        // Each row is stamped with the time it was built, so the rows of one write can carry
        // slightly different values.
        String computedAt = DKUDateUtils.isoFormatUTC(Instant.now().toEpochMilli());
        return new MiraPlatformOperationalMetricsRow(
                infra.name,
                agent.id,
                timeBucket,
                fetchContext.timezone(),
                fetchContext.weekStartDayStorageValue(),
                formattedBucketStart,
                platformQueriesCount,
                platformErrorsCount,
                throttlesCount,
                platformAvgLatencyMs,
                platformP95LatencyMs,
                platformLatencySampleCount,
                computedAt);
    }

    /** Upserts the supplied rows in batches, then — and only then — saves the context's end
     *  boundary as the watermark for its time bucket. A failed upsert leaves the watermark
     *  untouched so the next run re-fetches the same window. */
    protected @NonNull DamOperationalMetricsFetchResult writePlatformOperationalMetricRows(
            @NonNull AbstractMiraInfra infra,
            @NonNull KnownAgent agent,
            @NonNull OperationalMetricsFetchContext fetchContext,
            @NonNull Collection<MiraPlatformOperationalMetricsRow> rows) throws Exception {
        DamOperationalMetricsFetchResult result = new DamOperationalMetricsFetchResult();
        result.metricsRowsWrittenCount = 0L;

        // An empty collection skips the database but still advances the watermark, so a window
        // with no source data is not fetched again.
        if (!rows.isEmpty()) {
            SQLConnectionProvider.SQLConnectionWrapper connection = null;
            try {
                connection = miraSQLiteStore.openConnection();
                try (PreparedStatement statement = platformOperationalMetricsTable.prepareUpsertPlatformMetrics(connection)) {
                    int sqliteInsertBatchSize = MiraUtils.getSQLiteInsertBatchSize(DEFAULT_SQLITE_INSERT_BATCH_SIZE);
                    int pendingRows = 0;
                    for (MiraPlatformOperationalMetricsRow row : rows) {
                        platformOperationalMetricsTable.addUpsertToBatch(statement, row);
                        pendingRows++;
                        // Example: with a batch size of 1000 and 2500 rows, batches of 1000, 1000
                        // and 500 are executed, the last one by the check after the loop.
                        if (pendingRows >= sqliteInsertBatchSize) {
                            result.metricsRowsWrittenCount += executePlatformOperationalMetricBatch(connection, statement);
                            pendingRows = 0;
                        }
                    }
                    if (pendingRows > 0) {
                        result.metricsRowsWrittenCount += executePlatformOperationalMetricBatch(connection, statement);
                    }
                }
            } catch (Exception e) {
                // Nulling the connection after rollback-and-close stops the finally block from
                // closing it a second time.
                SQLUtils.unsafeRollbackAndClose(connection);
                connection = null;
                throw e;
            } finally {
                closeConnection(connection);
            }
        }
        // The check sits after the rows are written and before the watermark moves, so an
        // interrupted run re-fetches this window next time.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Operational metrics fetch interrupted before saving its watermark");
        }
        
        // The end used here is the possibly clamped end of this split context, so each bucket's
        // watermark advances one completed window at a time.
        fetchState.queryEndExclusive.put(
                fetchContext.timeBucket(),
                DKUDateUtils.isoFormatUTC(fetchContext.stableQueryEndExclusive().toInstant().toEpochMilli()));
        operationalMetricsFetchStateDAO.save(infra.name, agent.id, fetchState);

        return result;
    }

    private long executePlatformOperationalMetricBatch(SQLConnectionProvider.SQLConnectionWrapper connection, PreparedStatement statement) throws Exception {
        // The write lock is held only for execute and commit, so building the batch does not hold
        // it.
        try (var ignored = miraSQLiteStore.lockWrites()) {
            try {
                int[] counts = statement.executeBatch();
                // Each batch is committed on its own, so batches committed before a later failure
                // stay written while the watermark does not move.
                connection.commit();
                return MiraUtils.countAffectedSQLiteBatchRows(counts);
            } catch (Exception e) {
                // Rolls back only the failed batch and then rethrows the original exception.
                rollback(connection, e);
                throw e;
            }
        }
    }

    private static void rollback(SQLConnectionProvider.SQLConnectionWrapper connection, Exception originalFailure) {
        try {
            connection.rollback();
        } catch (SQLException rollbackException) {
            // A failed rollback is attached to the original exception so that the original still
            // propagates.
            originalFailure.addSuppressed(rollbackException);
        }
    }

    private @NonNull List<OperationalMetricsFetchContext> splitOperationalMetricsFetchContext(
            @NonNull OperationalMetricsFetchContext context) {
        // Returns the context unchanged when its start is not before its end, for example on a
        // rerun inside the same bucket.
        if (context.lacksStableCompletedBucket() || !shouldSplitOperationalMetricsFetchContext(context)) {
            return List.of(context);
        }

        List<OperationalMetricsFetchContext> contexts = new ArrayList<>();
        OffsetDateTime queryStartInclusive = context.queryStartInclusive();
        // Example: a DAY window that starts three days before its end yields three one-day
        // contexts.
        while (queryStartInclusive.isBefore(context.stableQueryEndExclusive())) {
            OffsetDateTime queryEndExclusive = context.getBucketEndExclusive(queryStartInclusive);
            // The end is clamped so that no piece extends past the stable end.
            contexts.add(new OperationalMetricsFetchContext(
                    context.timeBucket(),
                    context.timezone(),
                    context.metricsWeekStartDay(),
                    context.queryStabilizationGracePeriodMinutes(),
                    queryStartInclusive,
                    queryEndExclusive.isAfter(context.stableQueryEndExclusive()) ? context.stableQueryEndExclusive() : queryEndExclusive));
            // The next piece starts at the unclamped bucket end, and the loop stops once that
            // reaches the stable end.
            queryStartInclusive = queryEndExclusive;
        }
        return contexts;
    }

    /**
     * Protected so that a subclass can choose which buckets are split into single-bucket windows.
     */
    protected boolean shouldSplitOperationalMetricsFetchContext(@NonNull OperationalMetricsFetchContext context) {
        return context.timeBucket() == TimeBucket.DAY
            || context.timeBucket() == TimeBucket.WEEK
            || context.timeBucket() == TimeBucket.MONTH;
    }

    /**
     * Accepts null because the write path clears the connection after rollback-and-close.
     */
    private static void closeConnection(SQLConnectionProvider.@Nullable SQLConnectionWrapper connection) throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }

    /** Fetch window for one time bucket, produced by {@link #prepareOperationalMetricsFetchContexts}.
     *  {@code stableQueryEndExclusive} is the upper-exclusive end of the query, saved as the
     *  watermark once the window has been written. */
    public record OperationalMetricsFetchContext(
            TimeBucket timeBucket,
            String timezone,
            DayOfWeek metricsWeekStartDay,
            int queryStabilizationGracePeriodMinutes,
            OffsetDateTime queryStartInclusive,
            OffsetDateTime stableQueryEndExclusive) {

        /**
         * False when the start equals or is after the end, meaning no bucket has completed since
         * the last watermark.
         */
        public boolean hasStableCompletedBucket() {
            return queryStartInclusive.isBefore(stableQueryEndExclusive);
        }

        public boolean lacksStableCompletedBucket() {
            return !hasStableCompletedBucket();
        }

        /**
         * The duration is measured from the query start in the context's zone, so month lengths
         * and zone offset shifts follow that start.
         */
        public long bucketDurationSeconds() {
            return timeBucket.getBucketDurationSeconds(queryStartInclusive, ZoneId.of(timezone));
        }

        /**
         * Converts the instant to UTC first and then truncates using the context's zone and week
         * start day.
         */
        public OffsetDateTime truncateToBucketStart(@NonNull Instant timestamp) {
            return timeBucket.truncateToBucketStart(
                    OffsetDateTime.ofInstant(timestamp, ZoneOffset.UTC), ZoneId.of(timezone), metricsWeekStartDay);
        }

        public OffsetDateTime getBucketEndExclusive(@NonNull OffsetDateTime bucketStart) {
            return timeBucket.getBucketEndExclusive(bucketStart, ZoneId.of(timezone));
        }

        /**
         * Only WEEK rows carry the week start day name; every other bucket gets the same empty
         * value, so their stored rows do not vary with that setting.
         */
        public String weekStartDayStorageValue() {
            return timeBucket == TimeBucket.WEEK
                    ? metricsWeekStartDay.name()
                    : "";
        }
    }
}
