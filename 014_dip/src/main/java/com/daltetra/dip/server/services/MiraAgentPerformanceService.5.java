package com.daltetra.dip.server.services;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.metrics.MiraMetricsDatamodel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.j2ts.annotations.UINullable;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentPerformanceService {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.performance");


    @Autowired
    private MiraSettingsService miraSettingsService;

    /**
     * Groups the KPIs reading the same dataset so it is loaded and streamed once for all of them.
     */
    private static class BusinessKPIDatasetGroup {
        private final BusinessKPIDatasetLoadResult datasetResult;
        private final List<BusinessKPIContext> contexts = new ArrayList<>();
        private final Map<String, List<BusinessKPIContext>> contextsByNormalizedKPIId = new LinkedHashMap<>();
        private boolean multipleConfiguredKPIIds;

        private BusinessKPIDatasetGroup(BusinessKPIDatasetLoadResult datasetResult) {
            this.datasetResult = datasetResult;
        }

        private void addContext(BusinessKPIContext context) {
            contexts.add(context);
            contextsByNormalizedKPIId.computeIfAbsent(context.normalizedKpiId, ignored -> new ArrayList<>()).add(context);
            // The flag becomes true once two distinct normalized KPI ids share the dataset.
            multipleConfiguredKPIIds = contextsByNormalizedKPIId.size() > 1;
        }
    }

    private record BusinessKPIContext(BusinessKPICard card, String normalizedKpiId, boolean conversation,
                                      BusinessKPIValues values) {
    }

    private static class BusinessKPIDatasetLoadResult {
        private Dataset dataset;
        private String emptyReason;
        private Exception failure;

        /**
         * A null dataset marks the load as unusable. emptyReason then explains why, and failure
         * holds any error raised.
         */
        private boolean isValid() {
            return dataset != null;
        }
    }

    private record ParsedInstant(Instant instant, String rawValue) {
    }

    public record BusinessKPITimeSeriesRow(@NonNull Instant timestamp, double value) {
    }

    private record TimedValue(ParsedInstant timestamp, double value) {
    }

    public static class BusinessKPITrendPoint {
        public String date;
        public double value;
        @UINullable
        public Long sampleCount;
        /**
         * Transient, so it is excluded from serialization.
         */
        private transient Instant latestSourceTimestamp;
    }

    public List<BusinessKPICard> loadBusinessKPIBuckets(AuthCtx authCtx,
                                                        KnownAgent agent,
                                                        MiraSettings settings,
                                                        ZoneId viewTimezone,
                                                        TimeBucket timeBucket,
                                                        Instant startInclusive,
                                                        Instant endExclusive,
                                                        Set<String> metricIds) throws Exception {
        // Snaps the range to whole buckets: the first bucket starting on or after startInclusive,
        // through the end of the bucket holding the last instant before endExclusive.
        Instant firstBucketStart = timeBucket.firstBucketStartOnOrAfter(startInclusive, viewTimezone,
                settings.metricsWeekStartDay);
        Instant lastBucketStart = timeBucket.truncateToBucketStart(endExclusive.minusNanos(1), viewTimezone,
                settings.metricsWeekStartDay);
        Instant lastBucketEnd = timeBucket.getBucketEndExclusive(lastBucketStart, viewTimezone);
        // Integer.MAX_VALUE leaves trend points uncapped, and a null failure list means read
        // errors only show on the cards.
        return loadBusinessKPIs(authCtx, agent, settings, viewTimezone,
                Map.of(timeBucket, firstBucketStart), lastBucketEnd, Integer.MAX_VALUE, metricIds, null);
    }

    List<BusinessKPICard> loadBusinessKPIs(AuthCtx authCtx,
                                           KnownAgent agent,
                                           MiraSettings settings,
                                           ZoneId viewTimezone,
                                           Map<TimeBucket, Instant> historyStarts,
                                           Instant endExclusive,
                                           int maxTrendPoints,
                                           @Nullable Set<String> metricIdsToEvaluate,
                                           @Nullable List<Exception> evaluationFailures) throws Exception {
        // The scan covers the earliest history start across buckets. An empty historyStarts map
        // throws NoSuchElementException.
        Instant startInclusive = historyStarts.values().stream().min(Comparator.naturalOrder()).orElseThrow();
        // Keyed by effective id, so a later global KPI with the same id replaces an earlier one.
        Map<String, BusinessKPI> referencedKPIs = new LinkedHashMap<>();
        for (BusinessKPI kpi : settings.businessKPIs) {
            if (kpi != null && StringUtils.isNotBlank(kpi.getEffectiveId())) {
                referencedKPIs.put(kpi.getEffectiveId(), kpi);
            }
        }
        List<BusinessKPICard> cards = new ArrayList<>();
        List<BusinessKPIContext> contexts = new ArrayList<>();
        Map<String, BusinessKPIDatasetGroup> datasetGroups = new LinkedHashMap<>();
        Map<String, Set<String>> configuredKPIIdsByDatasetId = new LinkedHashMap<>();
        for (BusinessKPI configuredKPI : agent.businessKPIs == null ? List.<BusinessKPI>of() : agent.businessKPIs) {
            if (configuredKPI == null || StringUtils.isBlank(configuredKPI.getEffectiveId())) {
                continue;
            }
            BusinessKPI resolved = resolveBusinessKPIDefinition(configuredKPI, referencedKPIs);
            if (resolved == null) {
                continue;
            }
            String datasetId = getBusinessKPIDatasetId(agent, configuredKPI, resolved);
            // Every configured KPI id is recorded per dataset before the metric filter skips any
            // of them. The kpi_id validation must see every KPI sharing the dataset, not only
            // those being evaluated.
            if (metricIdsToEvaluate != null) {
                configuredKPIIdsByDatasetId.computeIfAbsent(datasetId, ignored -> new LinkedHashSet<>())
                        .add(normalizeIdentifier(configuredKPI.getEffectiveId()));
                if (!metricIdsToEvaluate.contains(AlertMetricCatalog.businessKPIMetricId(configuredKPI.getEffectiveId()))) {
                    continue;
                }
            }
            BusinessKPICard card = new BusinessKPICard();
            card.id = configuredKPI.getEffectiveId();
            card.label = StringUtils.defaultIfBlank(resolved.label, configuredKPI.getEffectiveId());
            card.description = resolved.description;
            card.type = resolved.valueType == null ? BusinessKPI.ValueType.AMOUNT : resolved.valueType;
            card.higherIsBetter = resolved.higherIsBetter;
            // Each dataset id is loaded once and shared by every KPI that points to it.
            BusinessKPIDatasetGroup datasetGroup = datasetGroups.get(datasetId);
            if (datasetGroup == null) {
                datasetGroup = new BusinessKPIDatasetGroup(loadBusinessKPIDataset(datasetId));
                datasetGroups.put(datasetId, datasetGroup);
            }
            if (!datasetGroup.datasetResult.isValid()) {
                card.emptyReason = datasetGroup.datasetResult.emptyReason;
                // One failure entry is added per affected card, so a single dataset failure can be
                // reported several times.
                if (evaluationFailures != null
                        && datasetGroup.datasetResult.failure != null
                        && (metricIdsToEvaluate == null
                        || metricIdsToEvaluate.contains(AlertMetricCatalog.businessKPIMetricId(card.id)))) {
                    evaluationFailures.add(new Exception("Failed to load dataset " + datasetId
                            + " for business KPI " + card.id, datasetGroup.datasetResult.failure));
                }
                cards.add(card);
                continue;
            }
            boolean conversation = resolved.type == BusinessKPI.Type.CONVERSATION;
            boolean missingRequiredColumns = conversation
                    ? !hasDeclaredColumn(datasetGroup.datasetResult.dataset, "conversation_start_time")
                    || !hasDeclaredColumn(datasetGroup.datasetResult.dataset, "kpi_id")
                    || !hasDeclaredColumn(datasetGroup.datasetResult.dataset, "value")
                    : isMissingRequiredBusinessKPIColumns(datasetGroup.datasetResult.dataset);
            if (missingRequiredColumns) {
                List<String> missingColumns = new ArrayList<>();
                // Lists exactly which required columns are absent so the card can name them.
                for (String columnName : conversation
                        ? List.of("conversation_start_time", "kpi_id", "value")
                        : List.of("timestamp", "value")) {
                    if (!hasDeclaredColumn(datasetGroup.datasetResult.dataset, columnName)) {
                        missingColumns.add(columnName);
                    }
                }
                card.emptyReason = "The KPI dataset is missing required columns: "
                        + String.join(", ", missingColumns) + ".";
                cards.add(card);
                continue;
            }
            BusinessKPIContext context = new BusinessKPIContext(card,
                    normalizeIdentifier(configuredKPI.getEffectiveId()), conversation,
                    new BusinessKPIValues(historyStarts, viewTimezone, settings.metricsWeekStartDay, conversation));
            contexts.add(context);
            datasetGroup.addContext(context);
            cards.add(card);
        }
        for (Map.Entry<String, BusinessKPIDatasetGroup> datasetGroupEntry : datasetGroups.entrySet()) {
            BusinessKPIDatasetGroup datasetGroup = datasetGroupEntry.getValue();
            // With a metric filter, contexts hold only the evaluated KPIs, so the group flag is
            // recomputed from the full set. The get cannot return null, because each group is
            // created after its dataset id was recorded above.
            if (metricIdsToEvaluate != null) {
                datasetGroup.multipleConfiguredKPIIds = configuredKPIIdsByDatasetId
                        .get(datasetGroupEntry.getKey()).size() > 1;
            }
            applyBusinessKPIDatasetGroupValidation(datasetGroup);
            if (!datasetGroup.datasetResult.isValid() || datasetGroup.contexts.isEmpty()) {
                continue;
            }
            try {
                streamBusinessKPIValues(authCtx, datasetGroup.datasetResult.dataset, agent, datasetGroup,
                        startInclusive, endExclusive);
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                logger.warnV(e, "Failed to read business KPI dataset %s for %s/%s", datasetGroupEntry.getKey(),
                        agent.infrastructureName, agent.id);
                if (evaluationFailures != null) {
                    evaluationFailures.add(new Exception("Failed to read business KPI dataset "
                            + datasetGroupEntry.getKey(), e));
                }
                for (BusinessKPIContext context : datasetGroup.contexts) {
                    context.card.emptyReason = "The KPI dataset could not be read.";
                }
                // Removing the group's contexts discards any values gathered before the failure,
                // so these cards show no partial trend.
                contexts.removeAll(datasetGroup.contexts);
            }
        }
        // One trend point budget is shared by all KPIs in configuration order, so earlier cards
        // consume it first. For example, a budget of 10 with the first card taking 7 leaves 3 for
        // the rest.
        int remainingTrendPointsToView = maxTrendPoints;
        for (BusinessKPIContext context : contexts) {
            remainingTrendPointsToView -= applyBusinessKPIValues(context, remainingTrendPointsToView);
        }
        return cards;
    }

    public MiraMetricsDatamodel.@Nullable MiraMetricAggregationResult computeBusinessKPIAverage(AuthCtx authCtx,
                                                                                                  KnownAgent agent,
                                                                                                  MiraSettings settings,
                                                                                                  String kpiId,
                                                                                                  Instant startInclusive,
                                                                                                  Instant endExclusive) throws Exception {
        DoubleSummaryStatistics average = new DoubleSummaryStatistics();
        // Single-element arrays let the lambdas update a result while the captured variable stays
        // effectively final.
        Instant[] latestSourceTimestamp = new Instant[1];
        forEachBusinessKPIValue(authCtx, agent, settings, kpiId, startInclusive, endExclusive, row -> {
            average.accept(row.value());
            if (latestSourceTimestamp[0] == null || row.timestamp().isAfter(latestSourceTimestamp[0])) {
                latestSourceTimestamp[0] = row.timestamp();
            }
        });
        // An interrupt flag set during the scan raises an exception instead of returning an
        // average from possibly partial data.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        // Null means no rows matched, which is kept distinct from an average of zero.
        return average.getCount() == 0 ? null
                : new MiraMetricsDatamodel.MiraMetricAggregationResult(average.getAverage(), average.getCount(),
                latestSourceTimestamp[0]);
    }

    public void forEachBusinessKPIValue(AuthCtx authCtx,
                                        KnownAgent agent,
                                        String kpiId,
                                        @Nullable Instant startInclusive,
                                        @Nullable Instant endExclusive,
                                        Consumer<BusinessKPITimeSeriesRow> consumer) throws Exception {
        forEachBusinessKPIValue(authCtx, agent, miraSettingsService.getSettingsUnsafe_AutoTXN(), kpiId,
                startInclusive, endExclusive, consumer::accept);
    }

    public void forEachBusinessKPIValue(AuthCtx authCtx,
                                        KnownAgent agent,
                                        MiraSettings settings,
                                        String kpiId,
                                        @Nullable Instant startInclusive,
                                        @Nullable Instant endExclusive,
                                        ExceptionUtils.ThrowingConsumer<BusinessKPITimeSeriesRow, Exception> consumer) throws Exception {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        // The KPI is found by exact effective id, while rows are matched on normalized ids.
        BusinessKPI configuredKPI = (agent.businessKPIs == null ? List.<BusinessKPI>of() : agent.businessKPIs)
                .stream()
                .filter(kpi -> kpi != null
                        && StringUtils.equals(kpi.getEffectiveId(), kpiId))
                .findFirst()
                .orElse(null);
        if (configuredKPI == null) {
            return;
        }
        // A GLOBAL KPI takes its definition from settings. If it cannot be resolved, no rows are
        // produced.
        BusinessKPI businessKPI = configuredKPI.origin == BusinessKPI.Origin.GLOBAL
                ? configuredKPI.resolveDefinition(settings.businessKPIs)
                : configuredKPI;
        if (businessKPI == null) {
            return;
        }
        BusinessKPIDatasetLoadResult datasetResult = loadBusinessKPIDataset(
                getBusinessKPIDatasetId(agent, configuredKPI, businessKPI));
        // A dataset load failure is thrown here, whereas loadBusinessKPIs records it on the card.
        if (datasetResult.failure != null) {
            throw datasetResult.failure;
        }
        boolean conversation = businessKPI.type == BusinessKPI.Type.CONVERSATION;
        // An invalid dataset or one missing required columns produces no rows and no error.
        if (!datasetResult.isValid() || (conversation
                ? !hasDeclaredColumn(datasetResult.dataset, "conversation_start_time")
                || !hasDeclaredColumn(datasetResult.dataset, "kpi_id")
                || !hasDeclaredColumn(datasetResult.dataset, "value")
                : isMissingRequiredBusinessKPIColumns(datasetResult.dataset))) {
            return;
        }
        // Conversation datasets are read in full without a pushdown filter or agent matching. Time
        // range and kpi_id are checked per row.
        if (conversation) {
            Dataset dataset = datasetResult.dataset;
            StreamColumnFactory traitColumnFactory = new StreamColumnFactory(dataset.getSchema());
            Column traitTimestampColumn = traitColumnFactory.column("conversation_start_time");
            Column traitKpiIdColumn = traitColumnFactory.column("kpi_id");
            Column traitValueColumn = traitColumnFactory.column("value");
            UniversalSingleThreadPusher.push(authCtx, dataset, StreamableDatasetSelection.full(), new ProcessorOutput() {
                @Override
                public void emitRow(Row row) throws Exception {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    ParsedInstant conversationStart = parseTimestamp(row.get(traitTimestampColumn));
                    String conversationValue = row.get(traitValueColumn);
                    if (conversationStart == null
                            || !isInRange(conversationStart.instant, startInclusive, endExclusive)
                            || !StringUtils.equals(normalizeIdentifier(row.get(traitKpiIdColumn)),
                            normalizeIdentifier(kpiId))
                            || StringUtils.isBlank(conversationValue)) {
                        return;
                    }
                    // Conversation traits are booleans, reported as 100 (true) or 0 (false)
                    consumer.accept(new BusinessKPITimeSeriesRow(conversationStart.instant,
                            Boolean.parseBoolean(conversationValue) ? 100.0 : 0.0));
                }

                @Override
                public void lastRowEmitted() {
                }

                @Override
                public void cancel() {
                }

                @Override
                public void setMaxMemoryUsed(long maxMemoryUsedB) {
                }
            }, traitColumnFactory, new StreamRowFactory());
            return;
        }
        Dataset dataset = datasetResult.dataset;
        // Counts distinct normalized KPI ids sharing this KPI's raw datasetId. With more than one,
        // rows need a kpi_id to be told apart.
        boolean requiresKpiIdentifier = (agent.businessKPIs == null ? List.<BusinessKPI>of()
                : agent.businessKPIs)
                .stream()
                .filter(kpi -> kpi != null
                        && StringUtils.equals(kpi.datasetId, configuredKPI.datasetId)
                        && StringUtils.isNotBlank(kpi.getEffectiveId()))
                .map(kpi -> normalizeIdentifier(kpi.getEffectiveId()))
                .distinct()
                .count() > 1;
        // This mirrors the group validation in loadBusinessKPIs: a shared dataset with declared
        // columns but no kpi_id yields no rows.
        if (requiresKpiIdentifier && hasDeclaredBusinessKPIColumns(dataset) && !hasDeclaredColumn(dataset, "kpi_id")) {
            return;
        }
        Schema datasetSchema = dataset.getSchema();
        // Without a schema the column factory starts empty.
        StreamColumnFactory columnFactory = datasetSchema == null
                ? new StreamColumnFactory() : new StreamColumnFactory(datasetSchema);
        StreamableDatasetSelection selection = StreamableDatasetSelection.full();
        List<String> filterExpressions = new ArrayList<>();
        // Pushdown filters are added only for declared columns. The same conditions are rechecked
        // per row, since undeclared columns may still appear.
        if (hasDeclaredColumn(dataset, "infra_name")) {
            filterExpressions.add(getTrimmedStringEqualityExpression("infra_name",
                    normalizeIdentifier(agent.infrastructureName)));
        }
        if (hasDeclaredColumn(dataset, "agent_id")) {
            filterExpressions.add(getTrimmedStringEqualityExpression("agent_id", normalizeIdentifier(agent.id)));
        }
        if (hasDeclaredColumn(dataset, "kpi_id")) {
            filterExpressions.add(getTrimmedStringEqualityExpression("kpi_id", normalizeIdentifier(kpiId)));
        }
        addBusinessKPITimestampFilters(filterExpressions, dataset, startInclusive, endExclusive);
        if (!filterExpressions.isEmpty()) {
            selection.filter = FilterDesc.grelFilter(String.join(" && ", filterExpressions));
        }
        Column timestampColumn = columnFactory.column("timestamp");
        Column valueColumn = columnFactory.column("value");
        Column rowKpiIdColumn = columnFactory.column("kpi_id");
        Column rowInfraNameColumn = columnFactory.column("infra_name");
        Column rowAgentIdColumn = columnFactory.column("agent_id");
        boolean declaredColumns = hasDeclaredBusinessKPIColumns(dataset);
        boolean mayContainKpiId = mayHaveBusinessKPIColumn(dataset, "kpi_id");
        boolean mayContainInfraName = mayHaveBusinessKPIColumn(dataset, "infra_name");
        boolean mayContainAgentId = mayHaveBusinessKPIColumn(dataset, "agent_id");
        UniversalSingleThreadPusher.push(authCtx, dataset, selection, new ProcessorOutput() {
            @Override
            public void emitRow(Row row) throws Exception {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                if (row == null || row.isDeleted()) {
                    return;
                }
                String infraName = row.get(rowInfraNameColumn);
                String rowAgentId = row.get(rowAgentIdColumn);
                // A row is kept when each of infra_name and agent_id either cannot be present, or
                // is blank in a dataset without declared columns, or matches the agent after
                // normalizing. With declared columns a blank value never matches, so it is
                // rejected.
                if ((!mayContainInfraName || !(declaredColumns || StringUtils.isNotBlank(infraName))
                        || StringUtils.equals(normalizeIdentifier(infraName), normalizeIdentifier(agent.infrastructureName)))
                        && (!mayContainAgentId || !(declaredColumns || StringUtils.isNotBlank(rowAgentId))
                        || StringUtils.equals(normalizeIdentifier(rowAgentId), normalizeIdentifier(agent.id)))) {
                    String rowKpiId = mayContainKpiId ? row.get(rowKpiIdColumn) : null;
                    // A row without kpi_id is accepted only when the dataset serves a single KPI.
                    // A row with kpi_id must match the requested KPI after normalizing.
                    if (StringUtils.isBlank(rowKpiId) && requiresKpiIdentifier
                            || StringUtils.isNotBlank(rowKpiId)
                            && !StringUtils.equals(normalizeIdentifier(rowKpiId), normalizeIdentifier(kpiId))) {
                        return;
                    }
                    ParsedInstant timestamp = parseTimestamp(row.get(timestampColumn));
                    Double value = parseDouble(row.get(valueColumn));
                    // Rows with an unparsable timestamp or value are skipped. The range is
                    // rechecked because the pushdown filter may not apply.
                    if (timestamp == null || value == null || !isInRange(timestamp.instant, startInclusive, endExclusive)) {
                        return;
                    }
                    consumer.accept(new BusinessKPITimeSeriesRow(timestamp.instant, value));
                }
            }

            @Override
            public void lastRowEmitted() {
            }

            @Override
            public void cancel() {
            }

            @Override
            public void setMaxMemoryUsed(long maxMemoryUsedB) {
            }
        }, columnFactory, new StreamRowFactory());
    }

    public @Nullable BusinessKPITimeSeriesRow getLatestBusinessKPIValue(AuthCtx authCtx,
                                                                         KnownAgent agent,
                                                                         String kpiId,
                                                                         @Nullable Instant startInclusive,
                                                                         @Nullable Instant endExclusive) throws Exception {
        BusinessKPITimeSeriesRow[] latest = new BusinessKPITimeSeriesRow[1];
        forEachBusinessKPIValue(authCtx, agent, kpiId, startInclusive, endExclusive, value -> {
            // Only a strictly later timestamp replaces the current one, so among equal timestamps
            // the first row seen wins.
            if (latest[0] == null || value.timestamp().isAfter(latest[0].timestamp())) {
                latest[0] = value;
            }
        });
        return latest[0];
    }

    /**
     * A dataset with declared columns, used by several KPI ids and lacking kpi_id, cannot
     * attribute rows to a KPI, so every card in the group is emptied. Groups containing a
     * conversation KPI are left as they are.
     */
    private void applyBusinessKPIDatasetGroupValidation(BusinessKPIDatasetGroup datasetGroup) {
        if (!datasetGroup.datasetResult.isValid()
                || !datasetGroup.multipleConfiguredKPIIds
                || datasetGroup.contexts.stream().anyMatch(BusinessKPIContext::conversation)) {
            return;
        }
        if (!hasDeclaredBusinessKPIColumns(datasetGroup.datasetResult.dataset)
                || hasDeclaredColumn(datasetGroup.datasetResult.dataset, "kpi_id")) {
            return;
        }
        for (BusinessKPIContext context : datasetGroup.contexts) {
            context.card.emptyReason =
                    "The KPI dataset must include a kpi_id column when used by multiple KPIs.";
        }
        // Cleared contexts stay in the outer contexts list. They collect no values, and their
        // emptyReason survives because applyBusinessKPIValues only fills a blank reason.
        datasetGroup.contexts.clear();
        datasetGroup.contextsByNormalizedKPIId.clear();
    }

    private int applyBusinessKPIValues(BusinessKPIContext context, int remainingTrendPointsToView) {
        BusinessKPICard card = context.card;
        BusinessKPIValues values = context.values;
        // Conversation values are prepared before the emptiness check.
        values.prepareConversationValues();
        if (values.isEmpty()) {
            if (StringUtils.isBlank(card.emptyReason)) {
                card.emptyReason = "No valid KPI data is available for this agent.";
            }
            return 0;
        }
        TimedValue latest = values.latest;
        TimedValue previous = values.previous;
        card.currentValue = latest.value;
        card.latestTimestamp = latest.timestamp.rawValue;
        // Previous and delta stay unset when only one value exists.
        if (previous != null) {
            card.previousValue = previous.value;
            card.deltaValue = latest.value - previous.value;
        }
        int returnedPoints = 0;
        // Buckets are filled in historyStarts order, each taking what remains of the budget, and
        // the total added is returned.
        for (TimeBucket timeBucket : values.historyStarts.keySet()) {
            List<BusinessKPITrendPoint> trend =
                    values.aggregateTrend(timeBucket, remainingTrendPointsToView - returnedPoints);
            card.trend(timeBucket).addAll(trend);
            returnedPoints += trend.size();
        }
        return returnedPoints;
    }

    /**
     * The range is half-open, and a null bound leaves that side open.
     */
    private boolean isInRange(Instant instant, @Nullable Instant startInclusive, @Nullable Instant endExclusive) {
        return (startInclusive == null || !instant.isBefore(startInclusive))
                && (endExclusive == null || instant.isBefore(endExclusive));
    }
}
