package com.daltetra.dip.mira.metrics;

import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.datamodel.MiraModelPricingConfig;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.databricks.DatabricksMiraInfra;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.MicrosoftCopilotStudioMiraInfra;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceMiraInfra;
import com.daltetra.dip.mira.storage.MiraModelUsageStorageReader;
import com.daltetra.dip.mira.storage.MiraPlatformUsage;
import com.daltetra.dip.mira.storage.MiraPlatformUsageStorageReader;
import com.daltetra.dip.mira.storage.MiraPortfolioCostStorageReader;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.common.collect.Range;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraCostMetricsQueryService {
    private final MiraModelUsageStorageReader modelUsageStorageReader;
    private final MiraPortfolioCostStorageReader portfolioCostStorageReader;
    private final MiraPlatformUsageStorageReader platformUsageStorageReader;
    private final MiraModelPricingService pricingService;

    @Autowired
    public MiraCostMetricsQueryService(
            @NonNull MiraModelUsageStorageReader modelUsageStorageReader,
            @NonNull MiraPortfolioCostStorageReader portfolioCostStorageReader,
            @NonNull MiraPlatformUsageStorageReader platformUsageStorageReader,
            @NonNull MiraModelPricingService pricingService
    ) {
        this.modelUsageStorageReader = modelUsageStorageReader;
        this.portfolioCostStorageReader = portfolioCostStorageReader;
        this.platformUsageStorageReader = platformUsageStorageReader;
        this.pricingService = pricingService;
    }

    public @NonNull List<CostMetricRow> listAgentRows(
            @NonNull AbstractMiraInfra infra,
            @NonNull String agentId,
            @NonNull TimeBucket timeBucket,
            @NonNull ZoneId viewTimezone,
            @NonNull DayOfWeek weekStartDay,
            @NonNull List<MiraModelPricingConfig> modelPricingModels,
            @NonNull Instant bucketStartInclusive,
            @NonNull Instant bucketEndExclusive
    ) throws Exception {
        var windows = buildWindows(timeBucket, viewTimezone, weekStartDay, bucketStartInclusive, bucketEndExclusive);
        var effectiveModelPricing = getEffectiveModelPricing(infra, modelPricingModels);
        var platformUnitPrices = getPlatformUnitPrices(infra);
        var pricingResolver = pricingService.buildResolver(effectiveModelPricing);
        var buckets = new TreeMap<String, BucketAccumulator>();
        for (var window : windows) {
            buckets.put(window.bucketStart(), new BucketAccumulator(window.bucketStart()));
        }
        for (var sourceRow : modelUsageStorageReader.listRows(
                infra.name,
                agentId,
                windows,
                toPricingRows(infra.name, effectiveModelPricing)
        )) {
            var pricing = pricingService.price(sourceRow, pricingResolver, getModelUsageCostMultiplier(infra));
            buckets.computeIfAbsent(sourceRow.bucketStart(), BucketAccumulator::new).add(sourceRow, pricing);
        }
        for (var sourceRow : platformUsageStorageReader.listAgentRows(infra.name, agentId, windows)) {
            double unitPrice = platformUnitPrices.getOrDefault(sourceRow.unit(), 0.0);
            buckets.computeIfAbsent(sourceRow.bucketStart(), BucketAccumulator::new).add(sourceRow, unitPrice);
        }
        return buckets.values().stream().map(BucketAccumulator::build).toList();
    }

    public List<MiraMetricsDatamodel.MiraMetricBucket> listCostDistribution(
            AbstractMiraInfra infra,
            String agentId,
            List<MiraModelPricingConfig> modelPricingModels,
            String metricId,
            List<MiraMetricsDatamodel.MiraMetricWindow> windows
    ) throws Exception {
        return portfolioCostStorageReader.listCostDistribution(
                infra.name,
                agentId,
                toPricingRows(infra.name, getEffectiveModelPricing(infra, modelPricingModels)),
                getPlatformUnitPrices(infra),
                getModelUsageCostMultiplier(infra),
                metricId,
                windows
        );
    }

    public Set<Range<Instant>> listAgentRangesWithPricedUsage(
            AbstractMiraInfra infra,
            String agentId,
            List<MiraModelPricingConfig> modelPricingModels,
            Collection<Range<Instant>> ranges
    ) throws Exception {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        return portfolioCostStorageReader.listAgentRangesWithPricedUsage(
                infra.name,
                agentId,
                toPricingRows(infra.name, getEffectiveModelPricing(infra, modelPricingModels)),
                getPlatformUnitPrices(infra),
                getModelUsageCostMultiplier(infra),
                ranges
        );
    }

    public MiraMetricsDatamodel.MiraMetricAggregationResult computeAgentCostAverage(
            AbstractMiraInfra infra,
            String agentId,
            List<MiraModelPricingConfig> modelPricingModels,
            Instant startInclusive,
            Instant endExclusive
    ) throws Exception {
        return portfolioCostStorageReader.computeAgentCostAverage(
                infra.name,
                agentId,
                toPricingRows(infra.name, getEffectiveModelPricing(infra, modelPricingModels)),
                getPlatformUnitPrices(infra),
                getModelUsageCostMultiplier(infra),
                startInclusive,
                endExclusive
        );
    }

    public MiraMetricsDatamodel.MiraMetricAggregationResult computeAgentCostP95(
            AbstractMiraInfra infra,
            String agentId,
            List<MiraModelPricingConfig> modelPricingModels,
            Instant startInclusive,
            Instant endExclusive
    ) throws Exception {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        return portfolioCostStorageReader.computeAgentCostP95(
                infra.name,
                agentId,
                toPricingRows(infra.name, getEffectiveModelPricing(infra, modelPricingModels)),
                getPlatformUnitPrices(infra),
                getModelUsageCostMultiplier(infra),
                startInclusive,
                endExclusive
        );
    }

    public @NonNull List<String> listUnpricedModelIds(
            @NonNull AbstractMiraInfra infra,
            @NonNull String agentId,
            @NonNull List<MiraModelPricingConfig> modelPricingModels,
            @NonNull Instant startInclusive,
            @NonNull Instant endExclusive
    ) throws Exception {
        var effectiveModelPricing = getEffectiveModelPricing(infra, modelPricingModels);
        var pricingResolver = pricingService.buildResolver(effectiveModelPricing);
        return modelUsageStorageReader.listUsageWithoutReportedCost(
                        infra.name,
                        agentId,
                        MiraSQLiteQueryUtils.formatUtcForComparison(startInclusive),
                        MiraSQLiteQueryUtils.formatUtcForComparison(endExclusive)
                ).stream()
                .filter(identifier -> !pricingService.hasPricing(identifier.providerId(), identifier.modelId(), pricingResolver))
                .map(MiraModelUsageStorageReader.ModelUsageIdentifier::modelId)
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public @NonNull PortfolioCostRows getPortfolioRows(
            @NonNull Collection<PortfolioCostAgentRef> agents,
            @NonNull Instant currentStartInclusive,
            @NonNull Instant currentEndExclusive,
            @NonNull Instant previousStartInclusive,
            @NonNull Instant previousEndExclusive,
            @NonNull TimeBucket timeBucket,
            @NonNull ZoneId viewTimezone,
            @NonNull DayOfWeek weekStartDay,
            @NonNull List<MiraModelPricingConfig> modelPricingModels
    ) throws Exception {
        var agentFilters = toAgentFilters(agents);
        var historyWindows = buildWindows(
                timeBucket,
                viewTimezone,
                weekStartDay,
                currentStartInclusive,
                currentEndExclusive
        );
        var sourceRows = portfolioCostStorageReader.readOverviewRows(
                agentFilters,
                toPricingRows(agents, modelPricingModels),
                MiraSQLiteQueryUtils.formatUtcForComparison(currentStartInclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(currentEndExclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(previousStartInclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(previousEndExclusive),
                historyWindows
        );
        var platformUsageRows = platformUsageStorageReader.listPortfolioRows(
                toPlatformPricingRows(agents),
                MiraSQLiteQueryUtils.formatUtcForComparison(currentStartInclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(currentEndExclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(previousStartInclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(previousEndExclusive),
                historyWindows
        );

        var current = new PortfolioOverviewAccumulator();
        var previous = new PortfolioOverviewAccumulator();
        for (var sourceRow : sourceRows.usageRows()) {
            periodAccumulator(sourceRow.period(), current, previous).add(sourceRow);
        }
        for (var sourceRow : sourceRows.platformAgentCountRows()) {
            periodAccumulator(sourceRow.period(), current, previous).setPlatformAgentCount(sourceRow);
        }
        for (var sourceRow : platformUsageRows.periodRows()) {
            ("current".equals(sourceRow.period()) ? current : previous)
                    .addPlatformCost(sourceRow.infraType(), sourceRow.estimatedCost());
        }

        var historyByBucket = new LinkedHashMap<String, CostAccumulator>();
        historyWindows.forEach(window -> historyByBucket.put(window.bucketStart(), new CostAccumulator()));
        for (var sourceRow : sourceRows.historyRows()) {
            historyByBucket
                    .computeIfAbsent(sourceRow.bucketStart(), ignored -> new CostAccumulator())
                    .add(sourceRow.estimatedCost());
        }
        platformUsageRows.historyRows().forEach(sourceRow ->
                historyByBucket
                        .computeIfAbsent(sourceRow.bucketStart(), ignored -> new CostAccumulator())
                        .add(sourceRow.estimatedCost())
        );
        var history = historyByBucket.entrySet().stream()
                .map(entry -> new PortfolioCostHistoryRow(entry.getKey(), entry.getValue().estimatedCost()))
                .toList();
        return current.build(previous, history);
    }

    public @NonNull PortfolioAgentPage getPortfolioAgentPage(
            @NonNull Collection<PortfolioCostAgentRef> agents,
            @NonNull Instant currentStartInclusive,
            @NonNull Instant currentEndExclusive,
            @NonNull Instant previousStartInclusive,
            @NonNull Instant previousEndExclusive,
            @NonNull List<MiraModelPricingConfig> modelPricingModels,
            int page,
            int pageSize,
            MiraPortfolioCostStorageReader.@NonNull PortfolioAgentSort sort,
            boolean descending
    ) throws Exception {
        var sourcePage = portfolioCostStorageReader.readAgentPage(
                toAgentFilters(agents),
                toPricingRows(agents, modelPricingModels),
                MiraSQLiteQueryUtils.formatUtcForComparison(currentStartInclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(currentEndExclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(previousStartInclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(previousEndExclusive),
                0,
                Math.max(1, agents.size()),
                sort,
                descending
        );
        var platformUsageRows = platformUsageStorageReader.listPortfolioRows(
                toPlatformPricingRows(agents),
                MiraSQLiteQueryUtils.formatUtcForComparison(currentStartInclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(currentEndExclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(previousStartInclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(previousEndExclusive),
                List.of()
        );
        var currentPlatformCosts = new LinkedHashMap<String, Double>();
        var previousPlatformCosts = new LinkedHashMap<String, Double>();
        for (var row : platformUsageRows.periodRows()) {
            ("current".equals(row.period()) ? currentPlatformCosts : previousPlatformCosts)
                    .merge(row.infraId() + "\u0000" + row.agentId(), row.estimatedCost(), Double::sum);
        }
        var rows = sourcePage.rows().stream()
                .map(source -> {
                    var key = source.infraName() + "\u0000" + source.agentId();
                    return toAgentCostRow(source, currentPlatformCosts.get(key), previousPlatformCosts.get(key));
                })
                .sorted(agentComparator(sort, descending))
                .toList();
        int from = (int) Math.min((long) page * pageSize, rows.size());
        int to = Math.min(from + pageSize, rows.size());
        return new PortfolioAgentPage(rows.size(), rows.subList(from, to));
    }

    public @NonNull PortfolioModelPage getPortfolioModelPage(
            @NonNull Collection<PortfolioCostAgentRef> agents,
            @NonNull Instant currentStartInclusive,
            @NonNull Instant currentEndExclusive,
            @NonNull List<MiraModelPricingConfig> modelPricingModels,
            int page,
            int pageSize,
            MiraPortfolioCostStorageReader.@NonNull PortfolioModelSort sort,
            boolean descending
    ) throws Exception {
        var sourcePage = portfolioCostStorageReader.readModelPage(
                toAgentFilters(agents),
                toPricingRows(agents, modelPricingModels),
                MiraSQLiteQueryUtils.formatUtcForComparison(currentStartInclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(currentEndExclusive),
                page,
                pageSize,
                sort,
                descending
        );
        return new PortfolioModelPage(
                sourcePage.totalCount(),
                sourcePage.rows().stream().map(MiraCostMetricsQueryService::toModelCostRow).toList()
        );
    }

    private static List<MiraPortfolioCostStorageReader.PortfolioCostAgentFilterRow> toAgentFilters(
            Collection<PortfolioCostAgentRef> agents
    ) {
        return agents.stream()
                .map(agent -> new MiraPortfolioCostStorageReader.PortfolioCostAgentFilterRow(
                        agent.infraName(),
                        agent.agentId(),
                        agent.infraType(),
                        agent.agentName(),
                        getModelUsageCostMultiplier(agent.infra())
                ))
                .toList();
    }

    private List<MiraPortfolioCostStorageReader.PortfolioPricingRow> toPricingRows(
            Collection<PortfolioCostAgentRef> agents,
            List<MiraModelPricingConfig> modelPricingModels
    ) {
        var infrasByName = new LinkedHashMap<String, AbstractMiraInfra>();
        agents.forEach(agent -> infrasByName.putIfAbsent(agent.infraName(), agent.infra()));
        var rows = new ArrayList<MiraPortfolioCostStorageReader.PortfolioPricingRow>();
        for (var entry : infrasByName.entrySet()) {
            var effectiveModelPricing = getEffectiveModelPricing(entry.getValue(), modelPricingModels);
            rows.addAll(toPricingRows(entry.getKey(), effectiveModelPricing));
        }
        return rows;
    }

    private static List<MiraPlatformUsageStorageReader.PlatformPricingRow> toPlatformPricingRows(
            Collection<PortfolioCostAgentRef> agents
    ) {
        List<MiraPlatformUsageStorageReader.PlatformPricingRow> rows = new ArrayList<>();
        for (var agent : agents) {
            for (var price : getPlatformUnitPrices(agent.infra()).entrySet()) {
                rows.add(new MiraPlatformUsageStorageReader.PlatformPricingRow(
                        agent.infraName(),
                        agent.agentId(),
                        agent.infraType(),
                        price.getKey(),
                        price.getValue()
                ));
            }
        }
        return rows;
    }

    public static boolean hasCostPricingChanged(
            @NonNull AbstractMiraInfra existing,
            @NonNull AbstractMiraInfra updated
    ) {
        return !JSON.toJsonElement(getInfraModelPricing(existing)).equals(JSON.toJsonElement(getInfraModelPricing(updated)))
                || Double.compare(getModelUsageCostMultiplier(existing), getModelUsageCostMultiplier(updated)) != 0
                || !getPlatformUnitPrices(existing).equals(getPlatformUnitPrices(updated));
    }

    public String costPricingFingerprint(
            @NonNull AbstractMiraInfra infra,
            @NonNull List<MiraModelPricingConfig> configuredPricing
    ) {
        var platformUnitPrices = new TreeMap<String, String>();
        getPlatformUnitPrices(infra).forEach((unit, price) -> platformUnitPrices.put(unit.name(), Double.toHexString(price)));
        var modelPricing = pricingService.listPricingIdentifiers(getEffectiveModelPricing(infra, configuredPricing)).stream()
                .sorted(Comparator.comparing(MiraModelPricingService.PricingIdentifier::providerKey)
                        .thenComparing(MiraModelPricingService.PricingIdentifier::identifierKey))
                .toList();
        var pricingInputs = new CostPricingInputs(
                modelPricing,
                Double.toHexString(getModelUsageCostMultiplier(infra)),
                platformUnitPrices
        );
        return DigestUtils.sha256Hex(JSON.stableJsonForHash(pricingInputs));
    }

    private record CostPricingInputs(
            List<MiraModelPricingService.PricingIdentifier> modelPricing,
            String modelUsageCostMultiplier,
            Map<String, String> platformUnitPrices
    ) {
    }

    private static List<MiraModelPricingConfig> getEffectiveModelPricing(
            AbstractMiraInfra infra,
            List<MiraModelPricingConfig> configuredPricing
    ) {
        var effectivePricing = new ArrayList<>(configuredPricing);
        effectivePricing.addAll(getInfraModelPricing(infra));
        return effectivePricing;
    }

    private static List<MiraModelPricingConfig> getInfraModelPricing(AbstractMiraInfra infra) {
        return infra.getModelPricingModels();
    }

    private static double getModelUsageCostMultiplier(AbstractMiraInfra infra) {
        return infra instanceof DatabricksMiraInfra databricksInfra ? databricksInfra.getCurrencyPerDbu() : 1.0;
    }

    private static Map<MiraPlatformUsage.Unit, Double> getPlatformUnitPrices(AbstractMiraInfra infra) {
        if (infra instanceof MicrosoftCopilotStudioMiraInfra copilotInfra) {
            return Map.of(MiraPlatformUsage.Unit.COPILOT_CREDIT, copilotInfra.getCostPerCopilotCredit());
        }
        if (infra instanceof AgentforceMiraInfra agentforceInfra) {
            return Map.of(
                    MiraPlatformUsage.Unit.FLEX_CREDIT, agentforceInfra.getCostPerFlexCredit(),
                    MiraPlatformUsage.Unit.CONVERSATION, agentforceInfra.getCostPerConversation()
            );
        }
        return Map.of();
    }

    private List<MiraPortfolioCostStorageReader.PortfolioPricingRow> toPricingRows(
            String infraName,
            List<MiraModelPricingConfig> modelPricingModels
    ) {
        return pricingService.listPricingIdentifiers(modelPricingModels).stream()
                .map(pricing -> new MiraPortfolioCostStorageReader.PortfolioPricingRow(
                        pricing.providerKey(),
                        pricing.identifierKey(),
                        pricing.canonicalModelId(),
                        pricing.pricingUnit().name(),
                        pricing.unitTokens(),
                        pricing.inputCost(),
                        pricing.outputCost(),
                        pricing.cacheReadInputCost(),
                        pricing.cacheWriteInputCost(),
                        infraName
                ))
                .toList();
    }

    private static PortfolioAgentCostRow toAgentCostRow(
            MiraPortfolioCostStorageReader.PortfolioAgentCostStorageRow source,
            @Nullable Double platformCost,
            @Nullable Double previousPlatformCost
    ) {
        return new PortfolioAgentCostRow(
                source.infraName(),
                source.agentId(),
                source.agentName(),
                source.infraType(),
                source.interactions(),
                source.inputTokens(),
                source.outputTokens(),
                source.cacheReadInputTokens(),
                source.cacheWriteInputTokens(),
                addNullable(source.inputTokens(), source.outputTokens()),
                addNullableCosts(source.estimatedCost(), platformCost),
                addNullableCosts(source.previousEstimatedCost(), previousPlatformCost)
        );
    }

    private static Comparator<PortfolioAgentCostRow> agentComparator(
            MiraPortfolioCostStorageReader.PortfolioAgentSort sort,
            boolean descending
    ) {
        var stringComparator = descending ? String.CASE_INSENSITIVE_ORDER.reversed() : String.CASE_INSENSITIVE_ORDER;
        var doubleComparator = Comparator.<Double>nullsLast(descending ? Comparator.reverseOrder() : Comparator.naturalOrder());
        Comparator<PortfolioAgentCostRow> comparator = switch (sort) {
            case AGENT -> Comparator.comparing(PortfolioAgentCostRow::agentName, stringComparator);
            case PROVIDER -> Comparator.comparing(PortfolioAgentCostRow::infraType, stringComparator);
            case CALLS -> descending
                    ? Comparator.comparingLong(PortfolioAgentCostRow::interactions).reversed()
                    : Comparator.comparingLong(PortfolioAgentCostRow::interactions);
            case COST_PER_CALL -> Comparator.comparing(
                    row -> row.estimatedCost() == null || row.interactions() == 0 ? null : row.estimatedCost() / row.interactions(),
                    doubleComparator
            );
            case COST, PERCENTAGE -> Comparator.comparing(PortfolioAgentCostRow::estimatedCost, doubleComparator);
            case DELTA -> Comparator.comparing(
                    row -> row.estimatedCost() == null
                            || row.previousEstimatedCost() == null
                            || row.previousEstimatedCost() == 0
                            ? null
                            : (row.estimatedCost() - row.previousEstimatedCost()) / row.previousEstimatedCost(),
                    doubleComparator
            );
        };
        return comparator
                .thenComparing(PortfolioAgentCostRow::agentName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(PortfolioAgentCostRow::infraName)
                .thenComparing(PortfolioAgentCostRow::agentId);
    }

    private static PortfolioModelCostRow toModelCostRow(
            MiraPortfolioCostStorageReader.PortfolioModelCostStorageRow source
    ) {
        return new PortfolioModelCostRow(
                source.providerId(),
                source.modelId(),
                source.resolvedModelId(),
                source.interactions(),
                source.inputTokens(),
                source.outputTokens(),
                source.cacheReadInputTokens(),
                source.cacheWriteInputTokens(),
                addNullable(source.inputTokens(), source.outputTokens()),
                source.estimatedCost(),
                source.hasUnpricedUsage()
        );
    }

    private static PortfolioOverviewAccumulator periodAccumulator(
            MiraPortfolioCostStorageReader.PortfolioCostPeriod period,
            PortfolioOverviewAccumulator current,
            PortfolioOverviewAccumulator previous
    ) {
        return period == MiraPortfolioCostStorageReader.PortfolioCostPeriod.CURRENT ? current : previous;
    }

    private static List<MiraModelUsageStorageReader.ModelUsageWindowRequest> buildWindows(
            TimeBucket timeBucket,
            ZoneId timezone,
            DayOfWeek weekStartDay,
            Instant rangeStartInclusive,
            Instant rangeEndExclusive
    ) {
        List<MiraModelUsageStorageReader.ModelUsageWindowRequest> windows = new ArrayList<>();
        var bucketStart = timeBucket.truncateToBucketStart(rangeStartInclusive, timezone, weekStartDay);
        while (bucketStart.isBefore(rangeEndExclusive)) {
            var bucketEnd = timeBucket.getBucketEndExclusive(bucketStart, timezone);
            var windowStart = bucketStart.isBefore(rangeStartInclusive) ? rangeStartInclusive : bucketStart;
            var windowEnd = bucketEnd.isAfter(rangeEndExclusive) ? rangeEndExclusive : bucketEnd;
            windows.add(new MiraModelUsageStorageReader.ModelUsageWindowRequest(
                    DKUDateUtils.isoFormatUTC(bucketStart.toEpochMilli()),
                    DKUDateUtils.isoFormatUTC(windowStart.toEpochMilli()),
                    DKUDateUtils.isoFormatUTC(windowEnd.toEpochMilli())
            ));
            bucketStart = bucketEnd;
        }
        return windows;
    }

    public record CostMetricRow(
            @NonNull String bucketStart,
            @Nullable Double estimatedCost,
            long totalInteractions,
            @NonNull String pricingSource,
            @Nullable Long inputTokens,
            @Nullable Long outputTokens,
            @Nullable Long cacheReadInputTokens,
            @Nullable Long cacheEligibleInputTokens,
            @Nullable Long cacheWriteInputTokens,
            @NonNull List<ModelCostRow> models,
            @NonNull List<PlatformCostRow> platformUsages
    ) {
    }

    public record PlatformCostRow(
            @NonNull String usageType,
            @NonNull String unit,
            double quantity,
            double estimatedCost,
            long interactions
    ) {
    }

    public record ModelCostRow(
            @NonNull String providerId,
            @Nullable String modelId,
            @Nullable String resolvedModelId,
            @Nullable Long inputTokens,
            @Nullable Long outputTokens,
            @Nullable Long cacheReadInputTokens,
            @Nullable Long cacheEligibleInputTokens,
            @Nullable Long cacheWriteInputTokens,
            @Nullable Double estimatedCost,
            long interactions,
            boolean hasUnpricedUsage,
            @NonNull String pricingSource
    ) {
    }

    public record PortfolioCostAgentRef(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull String agentName,
            @NonNull String infraType,
            @NonNull AbstractMiraInfra infra
    ) {
    }

    public record PortfolioCostRows(
            @Nullable Double estimatedCost,
            @Nullable Double previousEstimatedCost,
            int activeAgentCount,
            int previousActiveAgentCount,
            boolean hasUnpricedModels,
            @NonNull List<PortfolioCostHistoryRow> history,
            @NonNull List<PortfolioPlatformCostRow> platforms
    ) {
    }

    public record PortfolioCostHistoryRow(@NonNull String bucketStart, @Nullable Double estimatedCost) {
    }

    public record PortfolioPlatformCostRow(
            @NonNull String infraType,
            int agentCount,
            @Nullable Double estimatedCost,
            @Nullable Double previousEstimatedCost
    ) {
    }

    public record PortfolioAgentCostRow(
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull String agentName,
            @NonNull String infraType,
            long interactions,
            @Nullable Long inputTokens,
            @Nullable Long outputTokens,
            @Nullable Long cacheReadInputTokens,
            @Nullable Long cacheWriteInputTokens,
            @Nullable Long totalTokens,
            @Nullable Double estimatedCost,
            @Nullable Double previousEstimatedCost
    ) {
    }

    public record PortfolioModelCostRow(
            @NonNull String providerId,
            @Nullable String modelId,
            @Nullable String resolvedModelId,
            long interactions,
            @Nullable Long inputTokens,
            @Nullable Long outputTokens,
            @Nullable Long cacheReadInputTokens,
            @Nullable Long cacheWriteInputTokens,
            @Nullable Long totalTokens,
            @Nullable Double estimatedCost,
            boolean hasUnpricedUsage
    ) {
    }

    public record PortfolioAgentPage(int totalCount, @NonNull List<PortfolioAgentCostRow> rows) {
    }

    public record PortfolioModelPage(int totalCount, @NonNull List<PortfolioModelCostRow> rows) {
    }

    private static final class PortfolioOverviewAccumulator {
        private final CostAccumulator total = new CostAccumulator();
        private final Map<String, PortfolioOverviewPlatformAccumulator> platformsByType = new LinkedHashMap<>();
        private boolean hasUnpricedModels;

        private void add(MiraPortfolioCostStorageReader.PortfolioOverviewSourceRow sourceRow) {
            total.add(sourceRow.estimatedCost());
            hasUnpricedModels |= sourceRow.hasUnpricedModel();
            platformsByType.computeIfAbsent(sourceRow.infraType(), PortfolioOverviewPlatformAccumulator::new).cost.add(sourceRow.estimatedCost());
        }

        private void addPlatformCost(String infraType, double estimatedCost) {
            total.add(estimatedCost);
            platformsByType.computeIfAbsent(infraType, PortfolioOverviewPlatformAccumulator::new).cost.add(estimatedCost);
        }

        private void setPlatformAgentCount(MiraPortfolioCostStorageReader.PortfolioPlatformAgentCountRow sourceRow) {
            platformsByType.computeIfAbsent(sourceRow.infraType(), PortfolioOverviewPlatformAccumulator::new).agentCount = sourceRow.agentCount();
        }

        private PortfolioCostRows build(PortfolioOverviewAccumulator previous, @NonNull List<PortfolioCostHistoryRow> history) {
            var platformRows = platformsByType.values().stream()
                    .map(platform -> platform.build(previous.platformsByType.get(platform.infraType)))
                    .sorted(Comparator.comparing(
                            PortfolioPlatformCostRow::estimatedCost,
                            Comparator.nullsLast(Comparator.reverseOrder())
                    ).thenComparing(PortfolioPlatformCostRow::infraType))
                    .toList();
            return new PortfolioCostRows(
                    total.estimatedCost(),
                    previous.total.estimatedCost(),
                    platformsByType.values().stream().mapToInt(platform -> platform.agentCount).sum(),
                    previous.platformsByType.values().stream().mapToInt(platform -> platform.agentCount).sum(),
                    hasUnpricedModels,
                    history,
                    platformRows
            );
        }
    }

    private static final class PortfolioOverviewPlatformAccumulator {
        private final String infraType;
        private final CostAccumulator cost = new CostAccumulator();
        private int agentCount;

        private PortfolioOverviewPlatformAccumulator(String infraType) {
            this.infraType = infraType;
        }

        private PortfolioPlatformCostRow build(@Nullable PortfolioOverviewPlatformAccumulator previous) {
            return new PortfolioPlatformCostRow(
                    infraType,
                    agentCount,
                    cost.estimatedCost(),
                    previous == null ? null : previous.cost.estimatedCost()
            );
        }
    }

    private static final class CostAccumulator {
        private double totalCost;
        private boolean hasCost;

        private void add(MiraModelPricingService.PricingResult pricing) {
            add(pricing.cost());
        }

        private void add(@Nullable Double cost) {
            if (cost != null) {
                hasCost = true;
                totalCost += cost;
            }
        }

        private @Nullable Double estimatedCost() {
            return hasCost ? totalCost : null;
        }
    }

    private static final class BucketAccumulator {
        private final String bucketStart;
        private final CostAccumulator cost = new CostAccumulator();
        private final Map<String, ModelAccumulator> modelsByKey = new LinkedHashMap<>();
        private final Map<String, PlatformAccumulator> platformUsagesByKey = new LinkedHashMap<>();
        private final Set<String> pricingSources = new LinkedHashSet<>();
        private long totalInteractions;
        private @Nullable Long inputTokens;
        private @Nullable Long outputTokens;
        private @Nullable Long cacheReadInputTokens;
        private @Nullable Long cacheEligibleInputTokens;
        private @Nullable Long cacheWriteInputTokens;

        private BucketAccumulator(String bucketStart) {
            this.bucketStart = bucketStart;
        }

        private void add(MiraModelUsageStorageReader.ModelUsageSourceRow usage, MiraModelPricingService.PricingResult pricing) {
            totalInteractions = Math.max(totalInteractions, usage.totalInteractions());
            pricingSources.add(pricing.source());

            cost.add(pricing);

            inputTokens = addNullable(inputTokens, usage.inputTokens());
            outputTokens = addNullable(outputTokens, usage.outputTokens());
            cacheReadInputTokens = addNullable(cacheReadInputTokens, usage.cacheReadInputTokens());
            cacheEligibleInputTokens = addNullable(cacheEligibleInputTokens, usage.cacheEligibleInputTokens());
            cacheWriteInputTokens = addNullable(cacheWriteInputTokens, usage.cacheWriteInputTokens());

            if (StringUtils.isBlank(canonicalModelId(usage.modelId(), pricing))) {
                return;
            }
            var modelKey = modelKey(usage.providerId(), usage.modelId(), pricing);
            modelsByKey.computeIfAbsent(
                            modelKey,
                            ignored -> new ModelAccumulator(
                                    usage.providerId(),
                                    canonicalModelId(usage.modelId(), pricing),
                                    pricing.resolvedModelId()
                            )
                    )
                    .add(usage, pricing);
        }

        private void add(MiraPlatformUsageStorageReader.PlatformUsageSourceRow usage, double unitPrice) {
            cost.add(usage.quantity() * unitPrice);
            pricingSources.add("OVERRIDE");
            var key = usage.usageType() + "\u0000" + usage.unit();
            platformUsagesByKey.computeIfAbsent(key, ignored -> new PlatformAccumulator(usage.usageType(), usage.unit().name()))
                    .add(usage, unitPrice);
        }

        private CostMetricRow build() {
            return new CostMetricRow(
                    bucketStart,
                    cost.estimatedCost(),
                    totalInteractions,
                    summarizePricingSource(pricingSources),
                    inputTokens,
                    outputTokens,
                    cacheReadInputTokens,
                    cacheEligibleInputTokens,
                    cacheWriteInputTokens,
                    modelsByKey.values().stream().map(ModelAccumulator::build).toList(),
                    platformUsagesByKey.values().stream().map(PlatformAccumulator::build).toList()
            );
        }
    }

    private static final class PlatformAccumulator {
        private final String usageType;
        private final String unit;
        private double quantity;
        private double estimatedCost;
        private long interactions;

        private PlatformAccumulator(String usageType, String unit) {
            this.usageType = usageType;
            this.unit = unit;
        }

        private void add(MiraPlatformUsageStorageReader.PlatformUsageSourceRow usage, double unitPrice) {
            quantity += usage.quantity();
            estimatedCost += (usage.quantity() * unitPrice);
            interactions += usage.interactions();
        }

        private PlatformCostRow build() {
            return new PlatformCostRow(usageType, unit, quantity, estimatedCost, interactions);
        }
    }

    private static final class ModelAccumulator {
        private final String providerId;
        private final @Nullable String modelId;
        private final Set<String> pricingSources = new LinkedHashSet<>();
        private final CostAccumulator cost = new CostAccumulator();
        private long interactions;
        private @Nullable String resolvedModelId;
        private @Nullable Long inputTokens;
        private @Nullable Long outputTokens;
        private @Nullable Long cacheReadInputTokens;
        private @Nullable Long cacheEligibleInputTokens;
        private @Nullable Long cacheWriteInputTokens;
        private boolean hasUnpricedUsage;

        private ModelAccumulator(String providerId, @Nullable String modelId, @Nullable String resolvedModelId) {
            this.providerId = providerId;
            this.modelId = modelId;
            this.resolvedModelId = resolvedModelId;
        }

        private void add(MiraModelUsageStorageReader.ModelUsageSourceRow usage, MiraModelPricingService.PricingResult pricing) {
            interactions += usage.modelInteractions();
            pricingSources.add(pricing.source());

            inputTokens = addNullable(inputTokens, usage.inputTokens());
            outputTokens = addNullable(outputTokens, usage.outputTokens());
            cacheReadInputTokens = addNullable(cacheReadInputTokens, usage.cacheReadInputTokens());
            cacheEligibleInputTokens = addNullable(cacheEligibleInputTokens, usage.cacheEligibleInputTokens());
            cacheWriteInputTokens = addNullable(cacheWriteInputTokens, usage.cacheWriteInputTokens());
            hasUnpricedUsage |= pricing.cost() == null;
            cost.add(pricing);
        }

        private ModelCostRow build() {
            return new ModelCostRow(
                    providerId,
                    modelId,
                    resolvedModelId,
                    inputTokens,
                    outputTokens,
                    cacheReadInputTokens,
                    cacheEligibleInputTokens,
                    cacheWriteInputTokens,
                    cost.estimatedCost(),
                    interactions,
                    hasUnpricedUsage,
                    summarizePricingSource(pricingSources)
            );
        }
    }

    private static String summarizePricingSource(Set<String> sources) {
        if (sources.isEmpty() || sources.equals(Set.of("UNPRICED"))) {
            return "UNPRICED";
        }
        return (sources.size() == 1) ? sources.iterator().next() : "MIXED";
    }

    private static String modelKey(String providerId, @Nullable String modelId, MiraModelPricingService.PricingResult pricing) {
        return providerId + "\u0000" + StringUtils.defaultString(canonicalModelId(modelId, pricing));
    }

    private static @Nullable String canonicalModelId(@Nullable String modelId, MiraModelPricingService.PricingResult pricing) {
        return StringUtils.defaultIfBlank(pricing.resolvedModelId(), modelId);
    }

    private static @Nullable Long addNullable(@Nullable Long left, @Nullable Long right) {
        if (left == null) {
            return right;
        }
        return right == null ? left : left + right;
    }

    private static @Nullable Double addNullableCosts(@Nullable Double left, @Nullable Double right) {
        if (left == null) {
            return right;
        }
        return right == null ? left : left + right;
    }
}
