/*
 * Computes agent cost metrics from stored usage: a per-bucket cost series for one agent, a list of
 * unpriced models, a portfolio overview comparing a current and a previous period with a history,
 * and paged per-agent and per-model cost tables. Each public method turns its Instants into UTC
 * comparison strings or bucket windows and builds pricing rows from the configured models plus
 * prices held on the infra object. It sends both to the storage readers and folds the returned
 * rows into small accumulator classes. Model token costs come from the pricing service or the
 * readers, while platform units (credits, conversations) cost quantity times a unit price from the
 * infra. A cost stays null until a non-null value is added, so "unknown" stays distinct from zero.
 * No state survives between calls; every accumulator is local to one call.
 */
package com.daltetra.dip.mira.metrics;

import com.daltetra.dip.mira.datamodel.MiraModelPricingConfig;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.databricks.DatabricksMiraInfra;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.MicrosoftCopilotStudioMiraInfra;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceMiraInfra;
import com.daltetra.dip.mira.infras.vertex.VertexMiraInfra;
import com.daltetra.dip.mira.storage.MiraModelUsageStorageReader;
import com.daltetra.dip.mira.storage.MiraPlatformUsage;
import com.daltetra.dip.mira.storage.MiraPlatformUsageStorageReader;
import com.daltetra.dip.mira.storage.MiraPortfolioCostStorageReader;
import com.daltetra.dip.mira.storage.MiraSQLiteQueryUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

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

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraCostMetricsQueryService {

    /**
     * Set once by the constructor and shared by every call: three readers query stored usage, and
     * the pricing service builds resolvers, prices model rows and lists pricing identifiers.
     */
    private final MiraModelUsageStorageReader modelUsageStorageReader;
    private final MiraPortfolioCostStorageReader portfolioCostStorageReader;
    private final MiraPlatformUsageStorageReader platformUsageStorageReader;
    private final MiraModelPricingService pricingService;

    @Autowired
    public MiraCostMetricsQueryService(@NonNull MiraModelUsageStorageReader modelUsageStorageReader,
                                      @NonNull MiraPortfolioCostStorageReader portfolioCostStorageReader,
                                      @NonNull MiraPlatformUsageStorageReader platformUsageStorageReader,
                                      @NonNull MiraModelPricingService pricingService) {
        this.modelUsageStorageReader = modelUsageStorageReader;
        this.portfolioCostStorageReader = portfolioCostStorageReader;
        this.platformUsageStorageReader = platformUsageStorageReader;
        this.pricingService = pricingService;
    }

    /**
     * Returns one row per time bucket in [bucketStartInclusive, bucketEndExclusive) for one agent,
     * combining model-token cost and platform-unit cost. Buckets come from buildWindows and are
     * seeded before any data is read, so a bucket with no usage still appears, with null cost,
     * zero interactions and pricing source UNPRICED.
     */
    public @NonNull List<CostMetricRow> listAgentRows(@NonNull AbstractMiraInfra infra,
                                                      @NonNull String agentId,
                                                      @NonNull OperationalMetricsTimeBucket timeBucket,
                                                      @NonNull ZoneId viewTimezone,
                                                      @NonNull DayOfWeek weekStartDay,
                                                      @NonNull List<MiraModelPricingConfig> modelPricingModels,
                                                      @NonNull Instant bucketStartInclusive,
                                                      @NonNull Instant bucketEndExclusive) throws Exception {
        List<MiraModelUsageStorageReader.ModelUsageWindowRequest> windows = buildWindows(
                timeBucket,
                viewTimezone,
                weekStartDay,
                bucketStartInclusive,
                bucketEndExclusive
        );

        // Copies the caller's list so that appending the VertexMiraInfra's own pricing entries
        // never changes the argument; the same merged list feeds both the resolver and the pricing
        // rows sent to the reader.
        List<MiraModelPricingConfig> effectiveModelPricing = new ArrayList<>(modelPricingModels);
        if (infra instanceof VertexMiraInfra vertexInfra) {
            effectiveModelPricing.addAll(vertexInfra.getModelPricingModels());
        }

        MiraModelPricingService.PricingResolver pricingResolver = pricingService.buildResolver(effectiveModelPricing);
        // A TreeMap keyed by the bucket-start string orders the output by that string, which is
        // chronological as long as every key shares the same fixed-width UTC format.
        Map<String, BucketAccumulator> buckets = new TreeMap<>();
        for (MiraModelUsageStorageReader.ModelUsageWindowRequest window : windows) {
            buckets.put(window.bucketStart(), new BucketAccumulator(window.bucketStart()));
        }

        // computeIfAbsent below also accepts a row whose bucketStart was not seeded from the
        // windows; such a bucket is created on demand and sorted into place by its key.
        for (MiraModelUsageStorageReader.ModelUsageSourceRow sourceRow : modelUsageStorageReader.listRows(
                infra.name,
                agentId,
                windows,
                toPricingRows(effectiveModelPricing)
        )) {
            // For a DatabricksMiraInfra its currency-per-DBU rate is passed as the last argument
            // to price; every other infra passes 1.
            buckets.computeIfAbsent(sourceRow.bucketStart(), BucketAccumulator::new)
                    .add(sourceRow, pricingService.price(
                            sourceRow,
                            pricingResolver,
                            infra instanceof DatabricksMiraInfra databricksInfra ? databricksInfra.getCurrencyPerDbu() : 1D
                    ));
        }
        for (MiraPlatformUsageStorageReader.PlatformUsageSourceRow sourceRow : platformUsageStorageReader.listAgentRows(
                infra.name,
                agentId,
                windows
        )) {
            // A unit gets its price only when the infra has the matching class; otherwise the
            // price is 0, which still adds a cost of 0 and so makes the bucket cost non-null.
            // Example: 120 FLEX_CREDIT at 0.1 per credit adds 12.0 to the bucket. The switch has
            // no default, so a new Unit constant will not compile until it gets a case here.
            double unitPrice = switch (sourceRow.unit()) {
                case COPILOT_CREDIT -> infra instanceof MicrosoftCopilotStudioMiraInfra copilotInfra
                        ? copilotInfra.getCostPerCopilotCredit()
                        : 0D;
                case FLEX_CREDIT -> infra instanceof AgentforceMiraInfra agentforceInfra
                        ? agentforceInfra.getCostPerFlexCredit()
                        : 0D;
                case CONVERSATION -> infra instanceof AgentforceMiraInfra agentforceInfra
                        ? agentforceInfra.getCostPerConversation()
                        : 0D;
            };
            buckets.computeIfAbsent(sourceRow.bucketStart(), BucketAccumulator::new)
                    .add(sourceRow, unitPrice);
        }
        // Builds every bucket in key order into an unmodifiable list.
        return buckets.values().stream().map(BucketAccumulator::build).toList();
    }

    /**
     * Returns the model ids that have usage without a reported cost in [startInclusive,
     * endExclusive) and for which the effective pricing has no entry. distinct is case-sensitive
     * but the sort is not, so ids differing only by case both stay, placed next to each other.
     */
    public @NonNull List<String> listUnpricedModelIds(@NonNull AbstractMiraInfra infra,
                                                      @NonNull String agentId,
                                                      @NonNull List<MiraModelPricingConfig> modelPricingModels,
                                                      @NonNull Instant startInclusive,
                                                      @NonNull Instant endExclusive) throws Exception {
        List<MiraModelPricingConfig> effectiveModelPricing = new ArrayList<>(modelPricingModels);
        if (infra instanceof VertexMiraInfra vertexInfra) {
            effectiveModelPricing.addAll(vertexInfra.getModelPricingModels());
        }
        MiraModelPricingService.PricingResolver pricingResolver = pricingService.buildResolver(effectiveModelPricing);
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

    /**
     * Builds the portfolio overview: total and per-platform-type cost for the current and previous
     * periods, active agent counts, an unpriced-model flag and a cost history. History windows
     * cover only the current range; both readers get the same windows, so their history rows share
     * bucket keys and are summed per bucket below.
     */
    public @NonNull PortfolioCostRows getPortfolioRows(
            @NonNull Collection<PortfolioCostAgentRef> agents,
            @NonNull Instant currentStartInclusive,
            @NonNull Instant currentEndExclusive,
            @NonNull Instant previousStartInclusive,
            @NonNull Instant previousEndExclusive,
            @NonNull OperationalMetricsTimeBucket timeBucket,
            @NonNull ZoneId viewTimezone,
            @NonNull DayOfWeek weekStartDay,
            @NonNull List<MiraModelPricingConfig> modelPricingModels
    ) throws Exception {
        // Agent filter rows carry each agent's currency-per-DBU factor, computed once and reused
        // for the overview query.
        List<MiraPortfolioCostStorageReader.PortfolioCostAgentFilterRow> agentFilters = toAgentFilters(agents);
        List<MiraModelUsageStorageReader.ModelUsageWindowRequest> historyWindows = buildWindows(
                timeBucket,
                viewTimezone,
                weekStartDay,
                currentStartInclusive,
                currentEndExclusive
        );
        // Pricing rows are built per infra name, so agents on different infras can be priced from
        // different model lists in one query.
        MiraPortfolioCostStorageReader.PortfolioCostOverviewStorageRows sourceRows = portfolioCostStorageReader.readOverviewRows(
                agentFilters,
                toPricingRows(agents, modelPricingModels),
                MiraSQLiteQueryUtils.formatUtcForComparison(currentStartInclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(currentEndExclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(previousStartInclusive),
                MiraSQLiteQueryUtils.formatUtcForComparison(previousEndExclusive),
                historyWindows
        );
        // Platform usage is priced from unit prices on each agent's infra; agents whose infra has
        // none add no rows here.
        MiraPlatformUsageStorageReader.PortfolioPlatformUsageRows platformUsageRows =
                platformUsageStorageReader.listPortfolioRows(
                        toPlatformPricingRows(agents),
                        MiraSQLiteQueryUtils.formatUtcForComparison(currentStartInclusive),
                        MiraSQLiteQueryUtils.formatUtcForComparison(currentEndExclusive),
                        MiraSQLiteQueryUtils.formatUtcForComparison(previousStartInclusive),
                        MiraSQLiteQueryUtils.formatUtcForComparison(previousEndExclusive),
                        historyWindows
                );

        // Both accumulators are filled before build, because build reads the previous one to
        // attach prior costs to each current platform type.
        PortfolioOverviewAccumulator current = new PortfolioOverviewAccumulator();
        PortfolioOverviewAccumulator previous = new PortfolioOverviewAccumulator();
        for (MiraPortfolioCostStorageReader.PortfolioOverviewSourceRow sourceRow : sourceRows.usageRows()) {
            periodAccumulator(sourceRow.period(), current, previous).add(sourceRow);
        }
        for (MiraPortfolioCostStorageReader.PortfolioPlatformAgentCountRow sourceRow : sourceRows.platformAgentCountRows()) {
            periodAccumulator(sourceRow.period(), current, previous).setPlatformAgentCount(sourceRow);
        }
        // Platform period rows mark their period with a string, not the enum; any value other than
        // "current", null included, goes to the previous accumulator.
        for (MiraPlatformUsageStorageReader.PortfolioPlatformPeriodRow sourceRow : platformUsageRows.periodRows()) {
            (("current".equals(sourceRow.period()) ? current : previous))
                    .addPlatformCost(sourceRow.infraType(), sourceRow.estimatedCost());
        }

        // A LinkedHashMap seeded in window order keeps the history chronological and gives empty
        // buckets a null cost; a row whose bucket was not seeded is appended after all seeded
        // buckets.
        Map<String, CostAccumulator> historyByBucket = new LinkedHashMap<>();
        historyWindows.forEach(window -> historyByBucket.put(window.bucketStart(), new CostAccumulator()));
        for (MiraPortfolioCostStorageReader.PortfolioCostHistorySourceRow sourceRow : sourceRows.historyRows()) {
            historyByBucket.computeIfAbsent(sourceRow.bucketStart(), ignored -> new CostAccumulator())
                    .add(sourceRow.estimatedCost());
        }
        // Platform history is added into the same buckets as model history. Example: a bucket with
        // model cost 3.5 and platform cost 1.5 reports 5.0.
        platformUsageRows.historyRows().forEach(platformSourceRow ->
                historyByBucket.computeIfAbsent(platformSourceRow.bucketStart(), ignored -> new CostAccumulator())
                        .add(platformSourceRow.estimatedCost()));

        List<PortfolioCostHistoryRow> history = historyByBucket.entrySet().stream()
                .map(entry -> new PortfolioCostHistoryRow(entry.getKey(), entry.getValue().estimatedCost()))
                .toList();
        return current.build(previous, history);
    }

    /**
     * Returns one zero-based page of per-agent rows whose costs include platform costs for both
     * periods. Math.max(1, ...) keeps the reader's limit at least 1 even when the agent collection
     * is empty.
     */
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
        // Read every agent at once: platform costs are merged in afterwards, so sorting and paging happen in memory
        MiraPortfolioCostStorageReader.PortfolioAgentCostPageRow sourcePage = portfolioCostStorageReader.readAgentPage(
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
        // An empty window list is passed because only period totals per agent are needed here, not
        // history.
        MiraPlatformUsageStorageReader.PortfolioPlatformUsageRows platformUsageRows =
                platformUsageStorageReader.listPortfolioRows(
                        toPlatformPricingRows(agents),
                        MiraSQLiteQueryUtils.formatUtcForComparison(currentStartInclusive),
                        MiraSQLiteQueryUtils.formatUtcForComparison(currentEndExclusive),
                        MiraSQLiteQueryUtils.formatUtcForComparison(previousStartInclusive),
                        MiraSQLiteQueryUtils.formatUtcForComparison(previousEndExclusive),
                        List.of()
                );
        // Keys join infra and agent id with a NUL character, so pairs such as ("a", "bc") and
        // ("ab", "c") cannot collide. merge with Double::sum folds several units for one agent,
        // such as FLEX_CREDIT and CONVERSATION, into one cost per period. The lookup below builds
        // its key from infraName, so infraId must carry the same value for costs to attach.
        Map<String, Double> currentPlatformCosts = new LinkedHashMap<>();
        Map<String, Double> previousPlatformCosts = new LinkedHashMap<>();
        for (MiraPlatformUsageStorageReader.PortfolioPlatformPeriodRow row : platformUsageRows.periodRows()) {
            (("current".equals(row.period()) ? currentPlatformCosts : previousPlatformCosts))
                    .merge(row.infraId() + "\0" + row.agentId(), row.estimatedCost(), Double::sum);
        }
        List<PortfolioAgentCostRow> rows = sourcePage.rows().stream()
                .map(source -> {
                    String key = source.infraName() + "\0" + source.agentId();
                    return toAgentCostRow(source, currentPlatformCosts.get(key), previousPlatformCosts.get(key));
                })
                .sorted(agentComparator(sort, descending))
                .toList();
        // The long multiplication keeps page * pageSize from overflowing int before it is clamped
        // to the row count. Example: 25 rows, page 2, size 10 gives from 20 and to 25; page 5
        // gives from = to = 25, an empty page.
        int from = (int) Math.min((long) page * pageSize, rows.size());
        int to = Math.min(from + pageSize, rows.size());
        // totalCount is the count of all rows, not of the page returned.
        return new PortfolioAgentPage(rows.size(), rows.subList(from, to));
    }

    /**
     * Sorting and paging are left to the reader here, because no platform costs are merged into
     * model rows that could change their order.
     */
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
        MiraPortfolioCostStorageReader.PortfolioModelCostPageRow sourcePage = portfolioCostStorageReader.readModelPage(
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
                sourcePage.rows().stream()
                        .map(MiraCostMetricsQueryService::toModelCostRow)
                        .toList()
        );
    }

    /**
     * Maps each agent to a reader filter row; a DatabricksMiraInfra supplies its currency-per-DBU
     * rate, and any other infra supplies 1.
     */
    private static List<MiraPortfolioCostStorageReader.PortfolioCostAgentFilterRow> toAgentFilters(
            Collection<PortfolioCostAgentRef> agents
    ) {
        return agents.stream()
                .map(agent -> new MiraPortfolioCostStorageReader.PortfolioCostAgentFilterRow(
                        agent.infraName(),
                        agent.agentId(),
                        agent.infraType(),
                        agent.agentName(),
                        agent.infra() instanceof DatabricksMiraInfra databricksInfra ? databricksInfra.getCurrencyPerDbu() : 1D
                ))
                .toList();
    }

    /**
     * Emits one block of pricing rows per distinct infra name, each row tagged with that name.
     * Each block holds the shared identifiers plus, for a VertexMiraInfra, its own. Example: three
     * agents on two infras give two blocks, each repeating every shared identifier.
     */
    private List<MiraPortfolioCostStorageReader.PortfolioPricingRow> toPricingRows(
            Collection<PortfolioCostAgentRef> agents,
            List<MiraModelPricingConfig> modelPricingModels
    ) {
        // putIfAbsent keeps the first infra seen for a name, so later agents naming the same infra
        // never replace it.
        Map<String, AbstractMiraInfra> infrasByName = new LinkedHashMap<>();
        agents.forEach(agent -> infrasByName.putIfAbsent(agent.infraName(), agent.infra()));
        List<MiraPortfolioCostStorageReader.PortfolioPricingRow> rows = new ArrayList<>();
        for (Map.Entry<String, AbstractMiraInfra> entry : infrasByName.entrySet()) {
            List<MiraModelPricingConfig> effectiveModelPricing = new ArrayList<>(modelPricingModels);
            if (entry.getValue() instanceof VertexMiraInfra vertexInfra) {
                effectiveModelPricing.addAll(vertexInfra.getModelPricingModels());
            }
            pricingService.listPricingIdentifiers(effectiveModelPricing).stream()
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
                            entry.getKey()
                    ))
                    .forEach(rows::add);
        }
        return rows;
    }

    /**
     * Builds per-agent unit prices: a MicrosoftCopilotStudioMiraInfra agent gets one
     * COPILOT_CREDIT row, an AgentforceMiraInfra agent gets FLEX_CREDIT and CONVERSATION rows, and
     * any other agent gets none, so the reader has no price for its platform usage.
     */
    private static List<MiraPlatformUsageStorageReader.PlatformPricingRow> toPlatformPricingRows(
            Collection<PortfolioCostAgentRef> agents
    ) {
        List<MiraPlatformUsageStorageReader.PlatformPricingRow> rows = new ArrayList<>();
        for (PortfolioCostAgentRef agent : agents) {
            if (agent.infra() instanceof MicrosoftCopilotStudioMiraInfra copilotInfra) {
                rows.add(new MiraPlatformUsageStorageReader.PlatformPricingRow(
                        agent.infraName(),
                        agent.agentId(),
                        agent.infraType(),
                        MiraPlatformUsage.Unit.COPILOT_CREDIT,
                        copilotInfra.getCostPerCopilotCredit()
                ));
            } else if (agent.infra() instanceof AgentforceMiraInfra agentforceInfra) {
                rows.add(new MiraPlatformUsageStorageReader.PlatformPricingRow(
                        agent.infraName(),
                        agent.agentId(),
                        agent.infraType(),
                        MiraPlatformUsage.Unit.FLEX_CREDIT,
                        agentforceInfra.getCostPerFlexCredit()
                ));
                rows.add(new MiraPlatformUsageStorageReader.PlatformPricingRow(
                        agent.infraName(),
                        agent.agentId(),
                        agent.infraType(),
                        MiraPlatformUsage.Unit.CONVERSATION,
                        agentforceInfra.getCostPerConversation()
                ));
            }
        }
        return rows;
    }

    /**
     * Single-agent variant: rows use the constructor without an infra name, because every row here
     * applies to the one infra being queried.
     */
    private List<MiraPortfolioCostStorageReader.PortfolioPricingRow> toPricingRows(
            List<MiraModelPricingConfig> modelPricingModels
    ) {
        return pricingService.listPricingIdentifiers(modelPricingModels).stream()
                .map(MiraCostMetricsQueryService::toPricingRow)
                .toList();
    }

    private static MiraPortfolioCostStorageReader.PortfolioPricingRow toPricingRow(
            MiraModelPricingService.PricingIdentifier pricing
    ) {
        return new MiraPortfolioCostStorageReader.PortfolioPricingRow(
                pricing.providerKey(),
                pricing.identifierKey(),
                pricing.canonicalModelId(),
                pricing.pricingUnit().name(),
                pricing.unitTokens(),
                pricing.inputCost(),
                pricing.outputCost(),
                pricing.cacheReadInputCost(),
                pricing.cacheWriteInputCost()
        );
    }

    /**
     * Total tokens are input plus output only; cache tokens are not added. Each period cost adds
     * the agent's platform cost: model 2.0 with no platform cost gives 2.0, and null with null
     * stays null.
     */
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

    /**
     * Both typed comparators are built up front, and the switch picks one per sort key. Because
     * nullsLast wraps the reversed order too, rows with no value sort last whether ascending or
     * descending. The switch has no default, so a new sort constant will not compile until it is
     * handled.
     */
    private static Comparator<PortfolioAgentCostRow> agentComparator(
            MiraPortfolioCostStorageReader.PortfolioAgentSort sort,
            boolean descending
    ) {
        Comparator<String> stringComparator = descending
                ? String.CASE_INSENSITIVE_ORDER.reversed()
                : String.CASE_INSENSITIVE_ORDER;
        Comparator<Double> doubleComparator = Comparator.nullsLast(descending
                ? Comparator.<Double>reverseOrder()
                : Comparator.<Double>naturalOrder());
        Comparator<PortfolioAgentCostRow> comparator = switch (sort) {
            case AGENT -> Comparator.comparing(PortfolioAgentCostRow::agentName, stringComparator);
            case PROVIDER -> Comparator.comparing(PortfolioAgentCostRow::infraType, stringComparator);
            case CALLS -> descending
                    ? Comparator.comparingLong(PortfolioAgentCostRow::interactions).reversed()
                    : Comparator.comparingLong(PortfolioAgentCostRow::interactions);
            // Cost per call is null for a row with no cost or zero interactions, which also avoids
            // a division by zero. Example: cost 6.0 over 3 calls gives 2.0.
            case COST_PER_CALL -> Comparator.comparing(
                    row -> row.estimatedCost() == null || row.interactions() == 0L
                            ? null
                            : row.estimatedCost() / row.interactions(),
                    doubleComparator
            );
            // PERCENTAGE uses exactly the COST ordering.
            case COST, PERCENTAGE -> Comparator.comparing(PortfolioAgentCostRow::estimatedCost, doubleComparator);
            // Delta is the relative change from the previous period, null when either cost is
            // missing or the previous cost is 0. Example: previous 4.0 and current 5.0 give 0.25.
            case DELTA -> Comparator.comparing(
                    row -> row.estimatedCost() == null
                            || row.previousEstimatedCost() == null
                            || row.previousEstimatedCost() == 0D
                            ? null
                            : (row.estimatedCost() - row.previousEstimatedCost()) / row.previousEstimatedCost(),
                    doubleComparator
            );
        };
        // Tie-breakers always run ascending, whatever descending says: agent name
        // case-insensitive, then infraName and agentId in natural order, so equal rows still come
        // out in a fixed order across pages.
        return comparator
                .thenComparing(PortfolioAgentCostRow::agentName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(PortfolioAgentCostRow::infraName)
                .thenComparing(PortfolioAgentCostRow::agentId);
    }

    /**
     * Copies the reader's model row as is, adding total tokens as input plus output, which is null
     * only when both are null.
     */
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

    /**
     * Any period other than CURRENT is routed to the previous accumulator.
     */
    private static PortfolioOverviewAccumulator periodAccumulator(
            MiraPortfolioCostStorageReader.PortfolioCostPeriod period,
            PortfolioOverviewAccumulator current,
            PortfolioOverviewAccumulator previous
    ) {
        return period == MiraPortfolioCostStorageReader.PortfolioCostPeriod.CURRENT ? current : previous;
    }

    /**
     * Splits [rangeStartInclusive, rangeEndExclusive) into buckets aligned by timeBucket in the
     * given zone and week start. Each window keeps its unclipped bucket start as key but is
     * clipped to the range. Example: with day buckets, 10:00 on day 1 to 06:00 on day 3 gives
     * three windows: day 1 from 10:00, all of day 2, day 3 until 06:00.
     */
    private static List<MiraModelUsageStorageReader.ModelUsageWindowRequest> buildWindows(OperationalMetricsTimeBucket timeBucket,
                                                                                          ZoneId timezone,
                                                                                          DayOfWeek weekStartDay,
                                                                                          Instant rangeStartInclusive,
                                                                                          Instant rangeEndExclusive) {
        List<MiraModelUsageStorageReader.ModelUsageWindowRequest> windows = new ArrayList<>();
        Instant bucketStart = timeBucket.truncateToBucketStart(rangeStartInclusive, timezone, weekStartDay);
        // The loop ends only because getBucketEndExclusive returns an instant after bucketStart; a
        // bucket end equal to its start would never reach rangeEndExclusive.
        while (bucketStart.isBefore(rangeEndExclusive)) {
            Instant bucketEndExclusive = timeBucket.getBucketEndExclusive(bucketStart, timezone, weekStartDay);
            Instant windowStart = bucketStart.isBefore(rangeStartInclusive) ? rangeStartInclusive : bucketStart;
            Instant windowEndExclusive = bucketEndExclusive.isAfter(rangeEndExclusive) ? rangeEndExclusive : bucketEndExclusive;
            windows.add(new MiraModelUsageStorageReader.ModelUsageWindowRequest(
                    DKUDateUtils.isoFormatUTC(bucketStart.toEpochMilli()),
                    DKUDateUtils.isoFormatUTC(windowStart.toEpochMilli()),
                    DKUDateUtils.isoFormatUTC(windowEndExclusive.toEpochMilli())
            ));
            bucketStart = bucketEndExclusive;
        }
        return windows;
    }

    /**
     * Cost for one bucket: estimatedCost is null when nothing in it was priced, and pricingSource
     * is the single source seen, MIXED for several, or UNPRICED for none.
     */
    public record CostMetricRow(@NonNull String bucketStart,
                                @Nullable Double estimatedCost,
                                long totalInteractions,
                                @NonNull String pricingSource,
                                @Nullable Long inputTokens,
                                @Nullable Long outputTokens,
                                @Nullable Long cacheReadInputTokens,
                                @Nullable Long cacheEligibleInputTokens,
                                @Nullable Long cacheWriteInputTokens,
                                @NonNull List<ModelCostRow> models,
                                @NonNull List<PlatformCostRow> platformUsages) {
    }

    /**
     * unit holds the Unit enum's name; estimatedCost is the summed quantity times unit price and
     * is 0, not null, when the price was 0.
     */
    public record PlatformCostRow(@NonNull String usageType,
                                  @NonNull String unit,
                                  double quantity,
                                  double estimatedCost,
                                  long interactions) {
    }

    /**
     * One model within a bucket: hasUnpricedUsage is true when any of its rows had no cost, even
     * if estimatedCost is non-null from other rows.
     */
    public record ModelCostRow(@NonNull String providerId,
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
                               @NonNull String pricingSource) {
    }

    /**
     * infraName groups agents for pricing rows and platform cost keys, while infra is only checked
     * by class for prices and rates.
     */
    public record PortfolioCostAgentRef(@NonNull String infraName,
                                        @NonNull String agentId,
                                        @NonNull String agentName,
                                        @NonNull String infraType,
                                        @NonNull AbstractMiraInfra infra) {
    }

    /**
     * Agent counts are sums of the per-platform-type counts; platforms lists only types seen in
     * the current period.
     */
    public record PortfolioCostRows(@Nullable Double estimatedCost,
                                    @Nullable Double previousEstimatedCost,
                                    int activeAgentCount,
                                    int previousActiveAgentCount,
                                    boolean hasUnpricedModels,
                                    @NonNull List<PortfolioCostHistoryRow> history,
                                    @NonNull List<PortfolioPlatformCostRow> platforms) {
    }

    /**
     * estimatedCost is null for a bucket with no cost rows.
     */
    public record PortfolioCostHistoryRow(@NonNull String bucketStart, @Nullable Double estimatedCost) {
    }

    /**
     * previousEstimatedCost is null when the type had no entry in the previous period.
     */
    public record PortfolioPlatformCostRow(@NonNull String infraType,
                                           int agentCount,
                                           @Nullable Double estimatedCost,
                                           @Nullable Double previousEstimatedCost) {
    }

    /**
     * Costs include platform costs; totalTokens is input plus output.
     */
    public record PortfolioAgentCostRow(@NonNull String infraName,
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
                                        @Nullable Double previousEstimatedCost) {
    }

    /**
     * Values as read from the reader, except totalTokens, which is input plus output.
     */
    public record PortfolioModelCostRow(@NonNull String providerId,
                                        @Nullable String modelId,
                                        @Nullable String resolvedModelId,
                                        long interactions,
                                        @Nullable Long inputTokens,
                                        @Nullable Long outputTokens,
                                        @Nullable Long cacheReadInputTokens,
                                        @Nullable Long cacheWriteInputTokens,
                                        @Nullable Long totalTokens,
                                        @Nullable Double estimatedCost,
                                        boolean hasUnpricedUsage) {
    }

    /**
     * totalCount counts every agent row, not just this page.
     */
    public record PortfolioAgentPage(int totalCount, @NonNull List<PortfolioAgentCostRow> rows) {
    }

    /**
     * totalCount comes from the reader and may exceed the rows on this page.
     */
    public record PortfolioModelPage(int totalCount, @NonNull List<PortfolioModelCostRow> rows) {
    }

    /**
     * Collects one period of the overview: a running total, a per-platform-type breakdown kept in
     * first-seen order, and a sticky flag for unpriced models.
     */
    private static final class PortfolioOverviewAccumulator {
        private final CostAccumulator total = new CostAccumulator();
        private final Map<String, PortfolioOverviewPlatformAccumulator> platformsByType = new LinkedHashMap<>();
        private boolean hasUnpricedModels;

        private void add(MiraPortfolioCostStorageReader.PortfolioOverviewSourceRow sourceRow) {
            total.add(sourceRow.estimatedCost());
            // Once set, the flag stays true for the rest of the period.
            hasUnpricedModels |= sourceRow.hasUnpricedModel();
            platformsByType.computeIfAbsent(sourceRow.infraType(), PortfolioOverviewPlatformAccumulator::new)
                    .cost.add(sourceRow.estimatedCost());
        }

        /**
         * Platform cost goes into both the total and its type, so the total matches the sum of the
         * per-type costs.
         */
        private void addPlatformCost(String infraType, double estimatedCost) {
            total.add(estimatedCost);
            platformsByType.computeIfAbsent(infraType, PortfolioOverviewPlatformAccumulator::new).cost.add(estimatedCost);
        }

        /**
         * Assigns rather than adds: if two count rows share a type, the last one read wins.
         */
        private void setPlatformAgentCount(MiraPortfolioCostStorageReader.PortfolioPlatformAgentCountRow sourceRow) {
            platformsByType.computeIfAbsent(sourceRow.infraType(), PortfolioOverviewPlatformAccumulator::new)
                    .agentCount = sourceRow.agentCount();
        }

        /**
         * Platform rows come only from this period's types; a type seen only in the previous
         * period is left out of the list, though its cost and count stay in the previous totals.
         * Rows sort by cost descending with nulls last, then by infraType.
         */
        private PortfolioCostRows build(PortfolioOverviewAccumulator previous, @NonNull List<PortfolioCostHistoryRow> history) {
            List<PortfolioPlatformCostRow> platformRows = platformsByType.values().stream()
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

    /**
     * One platform type within a period; agentCount stays 0 unless a count row for the type
     * arrives.
     */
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

    /**
     * Sums costs while remembering whether any was given. Example: add(null), add(2.5), add(0.0)
     * gives 2.5; only nulls give null.
     */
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

    /**
     * Collects every model and platform row for one bucket into totals, a per-model breakdown and
     * a per-platform-unit breakdown, each kept in first-seen order.
     */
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

        private void add(MiraModelUsageStorageReader.ModelUsageSourceRow usage,
                         MiraModelPricingService.PricingResult pricing) {
            // Takes the maximum rather than the sum, so model rows reporting the same bucket total
            // count it once; platform rows never change it.
            totalInteractions = Math.max(totalInteractions, usage.totalInteractions());
            pricingSources.add(pricing.source());

            cost.add(pricing);
            inputTokens = addNullable(inputTokens, usage.inputTokens());
            outputTokens = addNullable(outputTokens, usage.outputTokens());
            cacheReadInputTokens = addNullable(cacheReadInputTokens, usage.cacheReadInputTokens());
            cacheEligibleInputTokens = addNullable(cacheEligibleInputTokens, usage.cacheEligibleInputTokens());
            cacheWriteInputTokens = addNullable(cacheWriteInputTokens, usage.cacheWriteInputTokens());

            // A row with no usable model id still counts toward the bucket's cost and tokens but
            // gets no per-model entry.
            if (StringUtils.isBlank(canonicalModelId(usage.modelId(), pricing))) {
                return;
            }

            // Grouping by provider and canonical id merges raw ids that resolve to the same model;
            // the first such row fixes the entry's modelId and resolvedModelId.
            String modelKey = modelKey(usage.providerId(), usage.modelId(), pricing);
            modelsByKey.computeIfAbsent(modelKey, ignored -> new ModelAccumulator(
                            usage.providerId(),
                            canonicalModelId(usage.modelId(), pricing),
                            pricing.resolvedModelId()
                    ))
                    .add(usage, pricing);
        }

        /**
         * Platform rows always record the OVERRIDE source, so a bucket that also has model rows
         * from another source reports MIXED.
         */
        private void add(MiraPlatformUsageStorageReader.PlatformUsageSourceRow usage, double unitPrice) {
            cost.add(usage.quantity() * unitPrice);
            pricingSources.add("OVERRIDE");
            // The NUL separator keeps usage type and unit apart in the key; equal pairs share one
            // breakdown entry.
            String key = usage.usageType() + "\0" + usage.unit();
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

    /**
     * Sums one platform usage type and unit within a bucket, using plain doubles, so the cost is 0
     * rather than null when nothing was priced.
     */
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
            estimatedCost += usage.quantity() * unitPrice;
            interactions += usage.interactions();
        }

        private PlatformCostRow build() {
            return new PlatformCostRow(usageType, unit, quantity, estimatedCost, interactions);
        }
    }

    /**
     * Sums one model within a bucket; unlike the bucket total, interactions here are added across
     * rows.
     */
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

        private ModelAccumulator(String providerId,
                                 @Nullable String modelId,
                                 @Nullable String resolvedModelId) {
            this.providerId = providerId;
            this.modelId = modelId;
            this.resolvedModelId = resolvedModelId;
        }

        private void add(MiraModelUsageStorageReader.ModelUsageSourceRow usage,
                         MiraModelPricingService.PricingResult pricing) {
            interactions += usage.modelInteractions();
            pricingSources.add(pricing.source());
            inputTokens = addNullable(inputTokens, usage.inputTokens());
            outputTokens = addNullable(outputTokens, usage.outputTokens());
            cacheReadInputTokens = addNullable(cacheReadInputTokens, usage.cacheReadInputTokens());
            cacheEligibleInputTokens = addNullable(cacheEligibleInputTokens, usage.cacheEligibleInputTokens());
            cacheWriteInputTokens = addNullable(cacheWriteInputTokens, usage.cacheWriteInputTokens());
            // A null cost marks the model as having unpriced usage without stopping other rows
            // from adding to its cost.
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

    /**
     * Example: {} and {"UNPRICED"} give UNPRICED, {"OVERRIDE"} gives OVERRIDE, and {"UNPRICED",
     * "OVERRIDE"} gives MIXED. An empty set happens for a seeded bucket that got no rows.
     */
    private static String summarizePricingSource(Set<String> sources) {
        if (sources.isEmpty() || sources.equals(Set.of("UNPRICED"))) {
            return "UNPRICED";
        }
        return sources.size() == 1 ? sources.iterator().next() : "MIXED";
    }

    /**
     * defaultString turns a null canonical id into an empty string, so the key never has the text
     * "null" in it.
     */
    private static String modelKey(String providerId, @Nullable String modelId, MiraModelPricingService.PricingResult pricing) {
        return providerId + '\0' + StringUtils.defaultString(canonicalModelId(modelId, pricing));
    }

    /**
     * Prefers the resolved id from pricing unless it is null or blank, then falls back to the raw
     * id, which may itself be null.
     */
    private static @Nullable String canonicalModelId(@Nullable String modelId, MiraModelPricingService.PricingResult pricing) {
        return StringUtils.defaultIfBlank(pricing.resolvedModelId(), modelId);
    }

    /**
     * Returns null only when both are null, so a missing count on one side does not wipe out the
     * other.
     */
    private static @Nullable Long addNullable(@Nullable Long left, @Nullable Long right) {
        if (left == null) {
            return right;
        }
        return right == null ? left : left + right;
    }

    /**
     * Same rule for costs: a null side is ignored, and null is returned only when both are null.
     */
    private static @Nullable Double addNullableCosts(@Nullable Double left, @Nullable Double right) {
        if (left == null) {
            return right;
        }
        return right == null ? left : left + right;
    }
}
