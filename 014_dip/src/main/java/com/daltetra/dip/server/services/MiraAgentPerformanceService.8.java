package com.daltetra.dip.server.services;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.MonitoringObservation;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.metrics.MiraOperationalMetricsQueryService;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.j2ts.annotations.UIModel;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentPerformanceService {

        private static class BusinessKPIDatasetLoadResult {
        private Dataset dataset;
        private String emptyReason;
        private Exception failure;

        /**
         * A load result is usable only when a dataset was obtained. Otherwise emptyReason or
         * failure explains why.
         */
        private boolean isValid() {
            return dataset != null;
        }
    }
        private record ParsedInstant(Instant instant, String rawValue) {}

    public record BusinessKPITimeSeriesRow(@NonNull Instant timestamp, double value) {}
        private record TimedValue(ParsedInstant timestamp, double value) {}
        private record OperationalMonitoringRow(
        @NonNull Instant windowStartInclusive,
        @NonNull Instant windowEndExclusive,
        @Nullable Instant platformComputedAt,
        @Nullable Long interactionQueriesCount,
        @Nullable Long interactionErrorsCount,
        @Nullable Long platformQueriesCount,
        @Nullable Long platformErrorsCount,
        @Nullable Long throttlesCount,
        @Nullable Double interactionAvgLatencyMs,
        @Nullable Double interactionP95LatencyMs,
        @Nullable Double platformAvgLatencyMs,
        @Nullable Double platformP95LatencyMs,
        @Nullable Long inputTokens,
        @Nullable Long outputTokens,
        @Nullable Long totalTokens,
        @Nullable Long interactionLatencySampleCount,
        @Nullable Long inputTokensSampleCount,
        @Nullable Long outputTokensSampleCount,
        @Nullable Long totalTokensSampleCount,
        @Nullable Long platformLatencySampleCount) {}
        @UIModel
    public static class OperationalRow {
        private ParsedInstant timestamp;
        private ParsedInstant bucketEndExclusive;
        private Long interactionQueriesCount;
        private Long interactionErrorsCount;
        private Long platformQueriesCount;
        private Long platformErrorsCount;
        private Double interactionAvgLatencyMs;
        private Double interactionP95LatencyMs;
        private Double platformAvgLatencyMs;
        private Double platformP95LatencyMs;
        private Long inputTokens;
        private Long outputTokens;
        private Long totalTokens;
    }

    /**
     * Returns null when either window bound is missing or unparseable. A missing
     * platformComputedAt is allowed and stays null.
     */
    private OperationalMonitoringRow toOperationalMonitoringRow(MiraOperationalMetricsQueryService.OperationalMetricRow metricRow) {
        ParsedInstant windowStartInclusive = parseTimestamp(metricRow.bucketStart());
        ParsedInstant windowEndExclusive = parseTimestamp(metricRow.bucketEndExclusive());
        // Rows without a parseable bucket window are dropped
        if (windowStartInclusive == null || windowEndExclusive == null) {
            return null;
        }
        ParsedInstant platformComputedAt = parseTimestamp(metricRow.platformComputedAt());
        return new OperationalMonitoringRow(
            windowStartInclusive.instant,
            windowEndExclusive.instant,
            platformComputedAt == null ? null : platformComputedAt.instant,
            metricRow.interactionQueriesCount(),
            metricRow.interactionErrorsCount(),
            metricRow.platformQueriesCount(),
            metricRow.platformErrorsCount(),
            metricRow.throttlesCount(),
            metricRow.interactionAvgLatencyMs(),
            metricRow.interactionP95LatencyMs(),
            metricRow.platformAvgLatencyMs(),
            metricRow.platformP95LatencyMs(),
            metricRow.inputTokens(),
            metricRow.outputTokens(),
            metricRow.totalTokens(),
            metricRow.interactionLatencySampleCount(),
            metricRow.inputTokensSampleCount(),
            metricRow.outputTokensSampleCount(),
            metricRow.totalTokensSampleCount(),
            metricRow.platformLatencySampleCount()
        );
    }

    /**
     * Histories are searched finest first (hourly, daily, weekly, monthly). A coarser history is
     * consulted only if no finer one had a qualifying row, so interaction and platform values may
     * come from different granularities.
     */
    private void applyLatestOperationalMetrics(OperationalMetricsSection section) {
        OperationalRow latestInteractionRow = null;
        OperationalRow latestPlatformRow = null;
        for (List<OperationalRow> rows : List.of(section.hourlyHistory, section.dailyHistory, section.weeklyHistory, section.monthlyHistory)) {
            if (latestInteractionRow == null) {
                // Each history is scanned from its end, so the last qualifying row in list order
                // wins.
                for (int index = rows.size() - 1; index >= 0; index--) {
                    OperationalRow row = rows.get(index);
                    // A row counts as an interaction row if any one interaction or token field is
                    // set. The other fields may still be null and are copied as such.
                    if (row.interactionQueriesCount != null || row.interactionErrorsCount != null
                        || row.interactionAvgLatencyMs != null || row.interactionP95LatencyMs != null
                        || row.inputTokens != null || row.outputTokens != null || row.totalTokens != null) {
                        latestInteractionRow = row;
                        break;
                    }
                }
            }
            if (latestPlatformRow == null) {
                for (int index = rows.size() - 1; index >= 0; index--) {
                    OperationalRow row = rows.get(index);
                    if (hasPlatformMetric(row)) {
                        latestPlatformRow = row;
                        break;
                    }
                }
            }
        }

        // The displayed timestamp is the later of the two chosen rows. On a tie, or when there is
        // no platform row, the interaction row is used.
        OperationalRow latestRow = latestInteractionRow;
        if (latestRow == null || (latestPlatformRow != null && latestPlatformRow.timestamp.instant.isAfter(latestRow.timestamp.instant))) {
            latestRow = latestPlatformRow;
        }
        if (latestRow != null) {
            section.latestTimestamp = latestRow.timestamp.rawValue;
        }

        if (latestInteractionRow != null) {
            section.latestInteractionAvgLatencyMs = latestInteractionRow.interactionAvgLatencyMs;
            section.latestInteractionP95LatencyMs = latestInteractionRow.interactionP95LatencyMs;
            section.latestInteractionQueriesCount = latestInteractionRow.interactionQueriesCount;
            section.latestInteractionErrorsCount = latestInteractionRow.interactionErrorsCount;
            section.latestInteractionErrorRatePct = computeErrorRatePct(latestInteractionRow.interactionQueriesCount, latestInteractionRow.interactionErrorsCount);
            section.inputTokens = latestInteractionRow.inputTokens;
            section.outputTokens = latestInteractionRow.outputTokens;
            section.totalTokens = latestInteractionRow.totalTokens;
        }
        if (latestPlatformRow != null) {
            section.latestPlatformAvgLatencyMs = latestPlatformRow.platformAvgLatencyMs;
            section.latestPlatformP95LatencyMs = latestPlatformRow.platformP95LatencyMs;
            section.latestPlatformQueriesCount = latestPlatformRow.platformQueriesCount;
            section.latestPlatformErrorsCount = latestPlatformRow.platformErrorsCount;
            section.latestPlatformErrorRatePct = computeErrorRatePct(latestPlatformRow.platformQueriesCount, latestPlatformRow.platformErrorsCount);
        }
    }

    /**
     * Returns null when there is no positive request count, so a zero denominator never occurs.
     * Missing errors count as 0. For example, 5 errors out of 200 requests gives 2.5.
     */
    private Double computeErrorRatePct(Long requestsCount, Long errorsCount) {
        if (requestsCount == null || requestsCount <= 0L) {
            return null;
        }
        long safeErrorsCount = errorsCount == null ? 0L : errorsCount;
        return 100.0 * safeErrorsCount / requestsCount;
    }

    /**
     * Only surrounding whitespace is removed, so comparisons stay case-sensitive.
     */
    private static String normalizeIdentifier(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Blank input yields null. The trimmed text is kept as rawValue so callers can show it back
     * exactly as read.
     */
    private ParsedInstant parseTimestamp(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return null;
        }
        String rawTimestamp = rawValue.trim();
        try {
            // Any text that parses as a long is taken as an epoch value. Date formats are tried
            // only when this parse fails.
            long numericTimestamp = Long.parseLong(rawTimestamp);
            // Short numeric values are epoch seconds, longer ones epoch milliseconds
            if (rawTimestamp.length() <= 10) {
                numericTimestamp *= 1000L;
            }
            return new ParsedInstant(Instant.ofEpochMilli(numericTimestamp), rawTimestamp);
        } catch (NumberFormatException ignored) {
            // Fallbacks run in a fixed order: ISO date-time, then SQL date-time, then a bare
            // year-month-day read as midnight UTC. Zone-less text is read as UTC.
            Instant parsedInstant = DKUDateUtils.parseIsoDateTimeToInstantOrNull(rawTimestamp, ZoneOffset.UTC);
            if (parsedInstant == null) {
                parsedInstant = DKUDateUtils.parseSqlDateTimeToInstantOrNull(rawTimestamp, ZoneOffset.UTC);
            }
            if (parsedInstant != null) {
                return new ParsedInstant(parsedInstant, rawTimestamp);
            }
            try {
                DateTime parsedDate = DKUDateUtils.ymdDashOrSlash().parseLocalDate(rawTimestamp).toDateTimeAtStartOfDay(DateTimeZone.UTC);
                return new ParsedInstant(Instant.ofEpochMilli(parsedDate.getMillis()), rawTimestamp);
            } catch (IllegalArgumentException ignoredAsWell) {
                return null;
            }
        }
    }

    /**
     * Double.parseDouble also accepts "NaN" and "Infinity", so non-finite values can get through
     * here.
     */
    private Double parseDouble(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return null;
        }
        try {
            return Double.parseDouble(rawValue.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * latestSourceTimestamp is a one-element array used as an out-parameter. Its slot holds the
     * newest timestamp among the values actually averaged.
     */
    private static void accumulateBusinessKPIAverage(
        DoubleSummaryStatistics average,
        Instant[] latestSourceTimestamp,
        BusinessKPITimeSeriesRow row
    ) throws Exception {
        // NaN and infinite values are skipped entirely, so they neither skew the average nor
        // advance the latest timestamp.
        if (!Double.isFinite(row.value())) {
            return;
        }
        average.accept(row.value());
        if (latestSourceTimestamp[0] == null || row.timestamp().isAfter(latestSourceTimestamp[0])) {
            latestSourceTimestamp[0] = row.timestamp();
        }
    }

    private enum PortfolioCostRange {
        LAST_24_HOURS("24HOURS", 24, ChronoUnit.HOURS),
        LAST_7_DAYS("7DAYS", 7, ChronoUnit.DAYS),
        LAST_30_DAYS("30DAYS", 30, ChronoUnit.DAYS),
        LAST_6_MONTHS("6MONTHS", 6, ChronoUnit.MONTHS);

        private final String value;
        private final int amount;
        private final ChronoUnit unit;

        PortfolioCostRange(String value, int amount, ChronoUnit unit) {
            this.value = value;
            this.amount = amount;
            this.unit = unit;
        }

        /**
         * Instant.minus does not support MONTHS, so month ranges go through the zone's calendar.
         * There the day is clamped, so 31 August minus 6 months lands on the last day of February.
         */
        private Instant subtractFrom(Instant instant, ZoneId timezone) {
            if (unit == ChronoUnit.MONTHS) {
                return instant.atZone(timezone).minusMonths(amount).toInstant();
            }
            return instant.minus(amount, unit);
        }

        /**
         * An unknown or null value throws rather than falling back to a default range.
         */
        private static PortfolioCostRange fromValue(String value) {
            for (PortfolioCostRange range : values()) {
                if (range.value.equals(value)) {
                    return range;
                }
            }
            throw new IllegalArgumentException("Unsupported MIRA portfolio cost range: " + value);
        }
    }
        private record PortfolioCostWindow(
        PortfolioCostRange range,
        Instant currentStartInclusive,
        Instant currentEndExclusive,
        Instant previousStartInclusive
    ) {}

        private record HomeDashboardMetricTotals(
        @Nullable Long calls,
        @Nullable Long tokens
    ) {}

        @FunctionalInterface
    private interface MonitoringSectionLoader {
        void load(
            Map<Instant, MonitoringInputs> sectionInputs,
            List<Exception> failures
        ) throws Exception;
    }
        private static class MonitoringInputs {
        private final boolean includeCurrentBucket;
        private final Map<String, Double> values = new LinkedHashMap<>();
        private final Map<String, MonitoringObservation> observations = new LinkedHashMap<>();
        private final List<Exception> failures = new ArrayList<>();
        private final Set<AlertMetricCatalog.Source> failedSections = new LinkedHashSet<>();

        private MonitoringInputs() {
            this(false);
        }

        private MonitoringInputs(boolean includeCurrentBucket) {
            this.includeCurrentBucket = includeCurrentBucket;
        }

        /**
         * On duplicate keys, values and observations from other replace the existing ones. The
         * failure lists and section sets are merged together.
         */
        private void addAll(MonitoringInputs other) {
            values.putAll(other.values);
            observations.putAll(other.observations);
            failures.addAll(other.failures);
            failedSections.addAll(other.failedSections);
        }
    }

    private class BusinessKPIStreamOutput implements ProcessorOutput {
        private final Column timestampColumn;
        private final Column valueColumn;
        private final Column kpiIdColumn;
        private final Column infraNameColumn;
        private final Column agentIdColumn;
        private final boolean hasKpiIdColumn;
        private final boolean hasInfraNameColumn;
        private final boolean hasAgentIdColumn;
        private final boolean hasDeclaredColumns;
        private final boolean conversationKPI;
        private final KnownAgent agent;
        private final BusinessKPIDatasetGroup group;
        private final Instant startInclusive;
        private final Instant endExclusive;
        private int remainingTrendBuckets;
        private boolean hasSchemalessRowWithKPIId;
        private boolean hasSchemalessRelevantRowWithoutKPIId;

        private BusinessKPIStreamOutput(
            StreamColumnFactory columnFactory,
            Dataset dataset,
            KnownAgent agent,
            BusinessKPIDatasetGroup group,
            boolean conversationKPI,
            @Nullable Instant startInclusive,
            @Nullable Instant endExclusive,
            int remainingTrendBuckets
        ) {
            // Conversation KPIs are timed by conversation start, and kpi_id is always treated as
            // present for them.
            timestampColumn = columnFactory.column(conversationKPI
                ? "conversation_start_time"
                : "timestamp");
            valueColumn = columnFactory.column("value");
            kpiIdColumn = columnFactory.column("kpi_id");
            infraNameColumn = columnFactory.column("infra_name");
            agentIdColumn = columnFactory.column("agent_id");
            hasKpiIdColumn = conversationKPI || mayHaveBusinessKPIColumn(dataset, "kpi_id");
            hasInfraNameColumn = mayHaveBusinessKPIColumn(dataset, "infra_name");
            hasAgentIdColumn = mayHaveBusinessKPIColumn(dataset, "agent_id");
            hasDeclaredColumns = conversationKPI || hasDeclaredBusinessKPIColumns(dataset);
            this.conversationKPI = conversationKPI;
            this.agent = agent;
            this.group = group;
            this.startInclusive = startInclusive;
            this.endExclusive = endExclusive;
            this.remainingTrendBuckets = remainingTrendBuckets;
        }

        @Override
        public void emitRow(Row row) throws Exception {
            // Checking the interrupt flag on every row lets a cancelled request stop a long
            // dataset scan.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            if (row == null || row.isDeleted()) {
                return;
            }
            // Agent filters run first, then KPI matching, then the time window. The schemaless
            // flags below are recorded only for rows that pass all three.
            if (mismatchesOptionalFilterValue(row.get(infraNameColumn), agent.infrastructureName, hasInfraNameColumn)
                || mismatchesOptionalFilterValue(row.get(agentIdColumn), agent.id, hasAgentIdColumn)) {
                return;
            }
            BusinessKPIContextMatch contextMatch = getMatchingBusinessKPIContexts(row);
            if (contextMatch.contexts.isEmpty()) {
                return;
            }
            ParsedInstant timestamp = parseTimestamp(row.get(timestampColumn));
            if (timestamp == null || !isInRange(timestamp.instant, startInclusive, endExclusive)) {
                return;
            }
            applySchemalessKPIIdMatch(contextMatch);
            if (conversationKPI) {
                String value = row.get(valueColumn);
                if (StringUtils.isBlank(value)) {
                    return;
                }
                // Only "true", in any case, counts as 100. Any other non-blank text counts as 0,
                // so the average becomes a percentage. For example, 3 true out of 4 rows gives 75.
                double normalizedValue = Boolean.parseBoolean(value) ? 100.0d : 0.0d;
                for (BusinessKPIContext context : contextMatch.contexts) {
                    // The returned count replaces the shared budget, so each add starts from what
                    // earlier adds left, across all contexts.
                    remainingTrendBuckets = context.values.add(new TimedValue(timestamp, normalizedValue), remainingTrendBuckets);
                }
                return;
            }
            Double value = parseDouble(row.get(valueColumn));
            if (value == null) {
                return;
            }
            TimedValue timedValue = new TimedValue(timestamp, value);
            for (BusinessKPIContext context : contextMatch.contexts) {
                remainingTrendBuckets = context.values.add(timedValue, remainingTrendBuckets);
            }
        }

        /**
         * Without a kpi_id column, every row applies to every KPI on this dataset.
         */
        private BusinessKPIContextMatch getMatchingBusinessKPIContexts(Row row) {
            if (!hasKpiIdColumn) {
                return new BusinessKPIContextMatch(group.contexts, false, false);
            }
            String rawKpiId = row.get(kpiIdColumn);
            // A blank kpi_id in a dataset without declared columns is ambiguous. It goes to all
            // KPIs when only one distinct id is configured, and to none, but flagged, when several
            // are.
            boolean schemalessRow = !hasDeclaredColumns && StringUtils.isBlank(rawKpiId);
            if (schemalessRow && !group.multipleConfiguredKPIIds) {
                return new BusinessKPIContextMatch(group.contexts, false, false);
            }
            if (schemalessRow) {
                return new BusinessKPIContextMatch(List.of(), false, true);
            }
            List<BusinessKPIContext> contexts = group.contextsByNormalizedKPIId.get(normalizeIdentifier(rawKpiId));
            // An unknown kpi_id matches no KPI. Any non-blank id in a schemaless dataset marks it
            // as carrying ids, even if that id is unmatched.
            return new BusinessKPIContextMatch(contexts == null ? List.of() : contexts, !hasDeclaredColumns, false);
        }

        private void applySchemalessKPIIdMatch(BusinessKPIContextMatch contextMatch) {
            if (contextMatch.hasSchemalessRowWithKPIId) {
                hasSchemalessRowWithKPIId = true;
            }
            if (contextMatch.hasSchemalessRelevantRowWithoutKPIId) {
                hasSchemalessRelevantRowWithoutKPIId = true;
            }
        }

        /**
         * No filtering happens when the column cannot exist. In schemaless datasets a blank value
         * also passes, while any other value must equal the expected one after trimming.
         */
        private boolean mismatchesOptionalFilterValue(String rawValue, String expectedValue, boolean columnMayExist) {
            if (!columnMayExist) {
                return false;
            }
            if (!hasDeclaredColumns && StringUtils.isBlank(rawValue)) {
                return false;
            }
            return !StringUtils.equals(normalizeIdentifier(rawValue), normalizeIdentifier(expectedValue));
        }

        /**
         * The error is raised only when the dataset is schemaless, several KPI ids share it, no
         * row carried a kpi_id, and some relevant row lacked one. It is then set only on KPIs that
         * received no values and have no earlier reason.
         */
        private void applySchemalessValidationResult() {
            if (hasDeclaredColumns || !group.multipleConfiguredKPIIds || hasSchemalessRowWithKPIId || !hasSchemalessRelevantRowWithoutKPIId) {
                return;
            }
            for (BusinessKPIContext context : group.contexts) {
                if (context.values.isEmpty() && StringUtils.isBlank(context.card.emptyReason)) {
                    context.card.emptyReason = "The KPI dataset must include a kpi_id column when used by multiple KPIs.";
                }
            }
        }

        @Override
        public void lastRowEmitted() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public void setMaxMemoryUsed(long maxMemoryUsedMB) {
        }
    }

    private static class BusinessKPIDatasetGroup {
        private final BusinessKPIDatasetLoadResult datasetResult;
        private final List<BusinessKPIContext> contexts = new ArrayList<>();
        private final Map<String, List<BusinessKPIContext>> contextsByNormalizedKPIId = new LinkedHashMap<>();
        private boolean multipleConfiguredKPIIds;

        private BusinessKPIDatasetGroup(BusinessKPIDatasetLoadResult datasetResult) {
            this.datasetResult = datasetResult;
        }

        /**
         * multipleConfiguredKPIIds counts distinct trimmed ids, so two KPIs with the same id do
         * not count as multiple.
         */
        private void addContext(BusinessKPIContext context) {
            contexts.add(context);
            contextsByNormalizedKPIId.computeIfAbsent(context.normalizedKpiId, ignored -> new ArrayList<>()).add(context);
            multipleConfiguredKPIIds = contextsByNormalizedKPIId.size() > 1;
        }
    }

    private record BusinessKPIContextMatch(
        List<BusinessKPIContext> contexts,
        boolean hasSchemalessRowWithKPIId,
        boolean hasSchemalessRelevantRowWithoutKPIId
    ) {}

    private record BusinessKPIContext(
        BusinessKPICard card,
        String normalizedKpiId,
        boolean conversation,
        BusinessKPIValues values
    ) {}
}
