/*
 * Keeps running cost and query totals for each LLM cost-limiting quota and persists them as one
 * JSON object that is rewritten on a fixed schedule. State lives in memory as a map from quota ID
 * to BucketCounter, loaded lazily by init and written by flushData, which first prunes counters of
 * deleted quotas and out-of-window periods. Each BucketCounter stores one PeriodData per time
 * bucket, such as a day or a minute, and a query sums the buckets of the rolling window ending at
 * a reference date. Scoped quotas also keep CounterDetails entries per dimension-value combination
 * inside every bucket. Callers lock the repository first and then the counter, and the report
 * types are built from those sums.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO.LLMCostLimitingQuota;
import com.daltetra.dip.dao.GeneralSettingsDAO.LLMCostLimitingScopeDimension;
import com.daltetra.dip.dao.GeneralSettingsDAO.LLMCostLimitingScopeType;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.NativeCache;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Persist cost-limiting counters to a JSON file.
 */
@Service
public class LLMCostLimitingCountersRepository {

    /**
     * Source of the current quota definitions; flushData and the bulk read methods ask it for the
     * list instead of trusting what the stored counters remember.
     */
    @Autowired
    private LLMCostLimitingQuotasRepository quotasRepository;

    /**
     * Relative file, resolved against the base folder given to the cache in init, that holds the
     * whole serialized CostLimitingCountersData.
     */
    private final static RelFile DATA_FILE = new RelFile(RelFile.global("cost-limiting"), "counters.json");

    private final static String CURRENT_DATA_VERSION = "2";
    private static final int DEFAULT_FLUSH_INTERVAL_SEC = 60;
    /**
     * Number of periods kept beyond the rolling window when pruning; with 3 rolling periods,
     * prunePeriods keeps the 4 most recent bucket IDs.
     */
    private static final int EXTRA_BUCKET_RETENTION = 1;
    /**
     * A scoped counter whose cost is at least this fraction of the limit, but below the limit,
     * counts as a warning; with a limit of 100 the threshold is 75.
     */
    private static final double WARNING_QUOTA_RATIO = 0.75;

    /**
     * Null until init runs with the feature enabled; every read and write of the data file goes
     * through it.
     */
    private ReadWriteFS cache;

    private ScheduledExecutorService flushScheduler;

    /**
     * Handle of the periodic flush task, kept so that destroy can cancel it before the final
     * flush.
     */
    private ScheduledFuture<?> flushExecutor;

    /**
     * Root of the persisted JSON, holding the data format version and the counters keyed by quota
     * ID.
     */
    public static class CostLimitingCountersData {
        String version = CURRENT_DATA_VERSION;
        Map<String, BucketCounter> counters = new HashMap<>();
    }

    /**
     * Null means not initialized; isInitialized and initIfNeeded test exactly this field, so it
     * must only be set once loading has finished.
     */
    private CostLimitingCountersData data = null;

    /**
     * Does nothing while the feature is disabled, leaving the repository uninitialized, and runs
     * its body once otherwise; being synchronized, concurrent callers cannot load the file twice
     * or start two schedulers.
     */
    @PostConstruct
    public synchronized void init() throws IOException {
        if (!LLMCostLimitingService.isFeatureEnabled()) {
            return;
        }
        if (!isInitialized()) {
            logger.info("Initializing cost limiting counters repository");
            cache = NativeCache.build(DKUApp.getBaseFolderF());
            try {
                // The read happens before the scheduler starts, so the first flush can never write
                // an empty object over data that has not been loaded yet.
                this.data = (CostLimitingCountersData)cache.readObjectDefault(DATA_FILE, CostLimitingCountersData.class);
            } catch (Exception e) {
                logger.error("Error while loading counters data", e);
                // A failed load starts from empty counters instead of failing startup, and the
                // next flush then overwrites the file with this empty state.
                this.data = new CostLimitingCountersData();
            }
            // With the default of 60 seconds, at most about one minute of increments is lost if
            // the process stops without destroy running.
            long flushIntervalSec = DKUApp.getParams().getIntParam("dku.llm.costLimiting.counters.flushIntervalSeconds", DEFAULT_FLUSH_INTERVAL_SEC);
            this.flushScheduler = Executors.newSingleThreadScheduledExecutor(
                        new ThreadFactoryBuilder()
                        .setNameFormat("llm-costlimiting-counters-flusher-%d")
                        .build());
            // The first flush runs one full interval after startup, and later runs keep a fixed
            // rate on a single named thread, so two flushes never overlap.
            this.flushExecutor = this.flushScheduler
                    .scheduleAtFixedRate(this::flushData, flushIntervalSec, flushIntervalSec, TimeUnit.SECONDS);
        }
    }

    /**
     * Lazy entry used by getCounter, so the counters load on first use even if the container did
     * not call init; the checked IOException is wrapped to keep callers free of it.
     */
    private void initIfNeeded() {
        if (!isInitialized()) {
            try {
                init();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private synchronized boolean isInitialized() {
        return this.data != null;
    }

    /**
     * Cancelling without interruption lets a running flush finish, and the explicit flushData
     * afterwards writes increments made since the last scheduled run.
     */
    @PreDestroy
    public void destroy() {
        if (isInitialized()) {
            flushExecutor.cancel(false);
            flushScheduler.shutdown();
            flushData();
        }
    }

    /**
     * Called by the scheduler and by destroy; prune and write failures are logged and swallowed so
     * a single bad run does not cancel the periodic task.
     */
    private void flushData() {
        assert isInitialized();
        logger.debug("Flushing LLM counters data");
        // The quota list is fetched before taking the repository lock, so the lock is not held
        // during that lookup.
        List<LLMCostLimitingQuota> quotas = quotasRepository.getAllQuotas();
        synchronized (this) {
            try {
                // Pruning runs inside its own try so that a pruning failure still lets the write
                // below happen.
                pruneDeprecatedCounters(quotas, this.data, LocalDateTime.now());
            } catch (Exception ex) {
                logger.error("Error pruning deprecated counters", ex);
            }
            try {
                // Serializing while holding the lock means no increment can change the maps
                // halfway through the write.
                cache.writeObject(DATA_FILE, this.data);
            } catch (IOException e) {
                logger.warn("Failed to flush LLM counters data", e);
            }
        }
    }

    /**
     * Drops counters whose quota ID is absent from the given list, and for the rest applies the
     * current quota settings and then trims old periods; static and given an explicit date so it
     * can run on any data at any reference time.
     */
    static void pruneDeprecatedCounters(List<LLMCostLimitingQuota> upToDateQuotas, CostLimitingCountersData data, LocalDateTime referenceDate) {
        // Collectors.toMap throws IllegalStateException on two quotas with the same ID; inside
        // flushData that is caught and logged and nothing is pruned.
        Map<String, LLMCostLimitingQuota> validQuotas = upToDateQuotas.stream().collect(Collectors.toMap(LLMCostLimitingQuota::getId, Function.identity()));
        // Iterating over a copy of the keys allows removing entries from data.counters inside the
        // loop without a ConcurrentModificationException.
        Set<String> foundQuotaIds = new HashSet<>(data.counters.keySet());
        foundQuotaIds.forEach(foundQuotaId -> {
            LLMCostLimitingQuota quota = validQuotas.get(foundQuotaId);
            if (quota == null) {
                data.counters.remove(foundQuotaId);
            } else {
                BucketCounter counter = data.counters.get(foundQuotaId);
                // Settings are applied before pruning so the window used for trimming reflects the
                // quota's current aggregation type and rolling period count.
                counter.updateSettings(quota);
                counter.prunePeriods(referenceDate);
            }
        });
    }

    /**
     * Creates the counter from the quota on first use; a counter created this way already matches
     * the quota, so the settings check below clears only counters whose stored scope or
     * aggregation type differs from the quota passed in.
     */
    private synchronized BucketCounter getCounter(LLMCostLimitingQuota quota) {
        initIfNeeded();
        BucketCounter counter = data.counters.computeIfAbsent(quota.getId(), (k) -> new BucketCounter(quota));
        if (counter.updateSettings(quota)) {
            logger.warn("Cleared counter data for quota: " + quota.getLogIdentifier());
        }
        return counter;
    }

    /**
     * Guards against applying an identity built for one quota to another quota's counter, which
     * would mix their totals.
     */
    private void validateIdentityQuotaId(LLMCostLimitingQuota quota, LLMCostLimitingCounterIdentity identity) {
        if (!quota.getId().equals(identity.quotaId())) {
            throw new IllegalArgumentException("Counter identity quota ID does not match quota definition ID");
        }
    }

    /**
     * Returns the window total seen by this identity: the whole quota total for a global quota, or
     * only this dimension combination for a scoped one.
     */
    synchronized AggregatedData getAggregatedData(LLMCostLimitingQuota quota, LLMCostLimitingCounterIdentity identity) {
        validateIdentityQuotaId(quota, identity);
        return getCounter(quota).get(identity);
    }

    /**
     * The optional debug copy keeps period totals but drops the per-dimension lists so the
     * response stays small; the status uses the current time as reference.
     */
    public synchronized AggregatedDataWithDetails getAggregatedDataWithDetails(LLMCostLimitingQuota quota, boolean includeDebugCounterData) {
        BucketCounter counter = getCounter(quota);
        BucketCounter debugCounterData = includeDebugCounterData ? counter.copyWithoutDetails() : null;
        QuotaCounterStatus status = counter.getStatus(quota.costLimit);
        return new AggregatedDataWithDetails(quota, status.aggregatedData, status.counterCount, status.warningCounterCount, status.reachedCounterCount, debugCounterData);
    }

    public synchronized AuthorizedProgressData getProgressData(LLMCostLimitingQuota quota) {
        QuotaCounterStatus status = getCounter(quota).getStatus(quota.costLimit);
        return new AuthorizedProgressData(quota, status.aggregatedData, status.counterCount, status.warningCounterCount, status.reachedCounterCount);
    }

    /**
     * Each quota is read under its own lock acquisition, so the returned map is not one atomic
     * snapshot across quotas; duplicate quota IDs make toMap throw.
     */
    public Map<String, AggregatedDataWithDetails> getAllAggregatedData(boolean includeDebugCounterData) {
        List<LLMCostLimitingQuota> quotas = quotasRepository.getAllQuotas();
        return quotas.stream()
                .collect(Collectors.toMap(
                        q -> q.getId(),
                        q -> getAggregatedDataWithDetails(q, includeDebugCounterData))
                );
    }

    /**
     * Only quotas the context is authorized for are included, and the security exception from that
     * lookup is passed on to the caller.
     */
    public Map<String, AuthorizedProgressData> getAuthorizedProgressData(AuthCtx authCtx) throws DKUSecurityException {
        List<LLMCostLimitingQuota> quotas = quotasRepository.getAuthorizedQuotas(authCtx, true);
        return quotas.stream()
                .collect(Collectors.toMap(
                        q -> q.getId(),
                        q -> getProgressData(q))
                );
    }

    /**
     * Same summaries as getAllAggregatedData but over the available quotas, as a list, and never
     * with debug counter data.
     */
    public List<AggregatedDataWithDetails> getAggregatedDataFromAvailableQuotas() {
        List<LLMCostLimitingQuota> quotas = quotasRepository.getAvailableQuotas();
        return quotas.stream().map(q -> getAggregatedDataWithDetails(q, false)).toList();
    }

    /**
     * Per-instance rows are built only for PER_DIMENSION quotas; for any other scope type the
     * returned counters list is null.
     */
    public synchronized CounterDetailsData getCounterDetails(LLMCostLimitingQuota quota) {
        BucketCounter counter = getCounter(quota);
        LocalDateTime referenceDate = LocalDateTime.now();
        boolean includeCounterInstances = quota.scopeType == LLMCostLimitingScopeType.PER_DIMENSION;
        QuotaCounterStatus status = counter.getStatus(referenceDate, quota.costLimit, includeCounterInstances);
        AggregatedDataWithDetails aggregate = new AggregatedDataWithDetails(
                quota, status.aggregatedData, status.counterCount, status.warningCounterCount, status.reachedCounterCount, null);
        return new CounterDetailsData(aggregate, status.counterInstances);
    }

    /**
     * Goes through getCounter, so this also creates empty counters for quotas that had none;
     * counters of quotas missing from the list are left untouched until the next pruning.
     */
    public void clearAllCounters() {
        List<LLMCostLimitingQuota> quotas = quotasRepository.getAllQuotas();
        for (LLMCostLimitingQuota quota: quotas) {
            logger.info("Clearing data from cost limit quota: " + quota.getLogIdentifier());
            BucketCounter counter = getCounter(quota);
            counter.clearData();
        }
    }

    /**
     * Returns the updated window total for this identity, after adding the amounts to the bucket
     * of the current time.
     */
    synchronized AggregatedData increment(LLMCostLimitingQuota quota, LLMCostLimitingCounterIdentity identity, AggregatedData data) {
        validateIdentityQuotaId(quota, identity);
        return getCounter(quota).increment(identity, data);
    }

    /**
     * Convenience form that packages the raw amounts into an AggregatedData before delegating.
     */
    AggregatedData increment(LLMCostLimitingQuota quota, LLMCostLimitingCounterIdentity identity, double estimatedCost, int allowedQueries, int blockedQueries) {
        AggregatedData aggData = new AggregatedData(estimatedCost, allowedQueries, blockedQueries);
        return increment(quota, identity, aggData);
    }

    /**
     * Counts cost and queries of a quota in buckets, one per aggregation period,
     * with optional per-dimension details for scoped quotas.
     */
    public static class BucketCounter {
        /**
         * Public fields with defaults form the serialized shape of a counter; the defaults
         * describe a global counter with one-minute buckets and a window of one period.
         */
        public LLMCostLimitingScopeType scopeType = LLMCostLimitingScopeType.GLOBAL;
        public EnumSet<LLMCostLimitingScopeDimension> scopeDimensions = EnumSet.noneOf(LLMCostLimitingScopeDimension.class);
        public String name;
        public AggregationType type = AggregationType.MINUTE;
        public int rollingPeriods = 1;
        /**
         * Keyed by the period ID from AggregationType.generateAggregationId, such as the formatted
         * day for DAY, so every date in the same period maps to the same bucket.
         */
        public Map<String, PeriodData> countersByPeriod = new HashMap<>();

        public BucketCounter() {
        }

        public BucketCounter(AggregationType aggregationType) {
            this(aggregationType, 1);
        }

        public BucketCounter(AggregationType aggregationType, int rollingPeriods) {
            this.type = aggregationType;
            this.rollingPeriods = rollingPeriods;
        }

        /**
         * Copies every setting that updateSettings later compares, so a fresh counter is never
         * cleared by the first settings check.
         */
        BucketCounter(LLMCostLimitingQuota quota) {
            this.scopeType = quota.scopeType;
            this.scopeDimensions = quota.getEffectiveScopeDimensions();
            this.name = quota.getName();
            this.type = quota.periodicity.aggregationType;
            this.rollingPeriods = quota.rollingPeriods;
        }

        /**
         * Returns true when stored data was discarded, which happens when the scope type, scope
         * dimensions or aggregation type change, because old bucket IDs or detail keys no longer
         * fit; a name or rolling count change keeps the data.
         */
        synchronized boolean updateSettings(LLMCostLimitingQuota quota) {
            boolean cleared = false;
            LLMCostLimitingScopeType newScopeType = quota.scopeType;
            EnumSet<LLMCostLimitingScopeDimension> newScopeDimensions = quota.getEffectiveScopeDimensions();
            if (scopeType != newScopeType || !scopeDimensions.equals(newScopeDimensions)) {
                logger.warn("Scope has changed from " + scopeType + " " + scopeDimensions + " to " + newScopeType + " " + newScopeDimensions);
                this.scopeType = newScopeType;
                this.scopeDimensions = newScopeDimensions;
                this.clearData();
                cleared = true;
            }
            name = quota.getName();
            AggregationType newType = quota.periodicity.aggregationType;
            int newRollingPeriods = quota.rollingPeriods;
            if (type != newType) {
                logger.warn("Aggregation type has changed from " + type + " to " + newType);
                this.type = newType;
                this.clearData();
                cleared = true;
            }
            // Changing only the window length keeps the buckets: a shorter window ignores older
            // ones, and a longer one counts only older buckets that survived pruning.
            if (rollingPeriods != newRollingPeriods) {
                logger.info("Number of rolling periods has changed from " + rollingPeriods + " to " + newRollingPeriods);
                rollingPeriods = newRollingPeriods;
            }
            return cleared;
        }

        /**
         * All dates inside one period share a bucket; for MONTH, every day of the same month
         * returns the same PeriodData.
         */
        private PeriodData getOrCreatePeriodData(LocalDateTime date) {
            return countersByPeriod.computeIfAbsent(
                    type.generateAggregationId(date),
                    (d) -> new PeriodData()
            );
        }

        private boolean isGlobalQuota() {
            return scopeType == LLMCostLimitingScopeType.GLOBAL;
        }

        synchronized AggregatedData get(LocalDateTime date) {
            // Sum of all rolling periods ending at the given date; empty data if none recorded
            return this.aggregateAllPeriods(date);
        }

        synchronized AggregatedData get() {
            return get(LocalDateTime.now());
        }

        /**
         * Throws if the identity's dimension keys differ from the scope, and for a global quota
         * ignores the dimension values and returns the quota-wide total.
         */
        synchronized AggregatedData get(LocalDateTime date, LLMCostLimitingCounterIdentity identity) {
            validateDimensions(identity.dimensions());
            if (isGlobalQuota()) {
                return get(date);
            } else {
                // Creating an empty details entry makes this identity show up in getStatus as a
                // counter instance even before it has spent anything.
                getOrCreatePeriodData(date).getOrCreateDetails(identity.dimensions());
                return aggregatePeriods(date, identity.dimensions());
            }
        }

        synchronized AggregatedData get(LLMCostLimitingCounterIdentity identity) {
            return get(LocalDateTime.now(), identity);
        }

        private AggregatedData aggregateAllPeriods(LocalDateTime date) {
            return aggregatePeriods(date, periodData -> periodData);
        }

        private AggregatedData aggregatePeriods(
                LocalDateTime date,
                Map<LLMCostLimitingScopeDimension, String> dimensions) {
            return aggregatePeriods(date, periodData -> periodData.getDetails(dimensions));
        }

        /**
         * Sums the selected data over the window's period IDs; missing buckets and a null
         * selection, when an identity has no entry in that bucket, add nothing, so an empty
         * counter yields all zeros.
         */
        private AggregatedData aggregatePeriods(
                LocalDateTime date,
                Function<PeriodData, AggregatedData> dataSelector) {
            AggregatedData aggregatedData = new AggregatedData();
            for (String periodId : this.type.generateAggregationIds(date, this.rollingPeriods)) {
                PeriodData periodData = this.countersByPeriod.get(periodId);
                if (periodData == null) {
                    continue;
                }

                AggregatedData data = dataSelector.apply(periodData);
                if (data != null) {
                    aggregatedData.aggregate(data);
                }
            }

            return aggregatedData;
        }

        synchronized QuotaCounterStatus getStatus(double costLimit) {
            return getStatus(LocalDateTime.now(), costLimit);
        }

        synchronized QuotaCounterStatus getStatus(LocalDateTime referenceDate, double costLimit) {
            return getStatus(referenceDate, costLimit, false);
        }

        /**
         * For scoped quotas each distinct dimension combination is one counter instance, summed
         * across the window, and classified against the limit; the overall total is still the sum
         * of the period totals.
         */
        private synchronized QuotaCounterStatus getStatus(
                LocalDateTime referenceDate,
                double costLimit,
                boolean includeCounterInstances) {
            AggregatedData aggregatedData = aggregateAllPeriods(referenceDate);
            // A global quota is a single instance, so counterCount is 1, its warning count is
            // always 0, and the reached count is 1 once the total cost is at least the limit.
            if (this.scopeType == LLMCostLimitingScopeType.GLOBAL) {
                return new QuotaCounterStatus(
                        aggregatedData,
                        1,
                        0,
                        aggregatedData.accruedCost >= costLimit ? 1 : 0,
                        null);
            }

            Map<Map<LLMCostLimitingScopeDimension, String>, AggregatedData> dataByDimensions = new HashMap<>();
            for (String periodId : this.type.generateAggregationIds(referenceDate, this.rollingPeriods)) {
                PeriodData periodData = this.countersByPeriod.get(periodId);
                if (periodData == null) {
                    continue;
                }
                for (CounterDetails details : periodData.details) {
                    // A new EnumMap is used as key, so the map never holds a stored details map as
                    // its key and combinations match regardless of their map type.
                    EnumMap<LLMCostLimitingScopeDimension, String> dimensions = new EnumMap<>(LLMCostLimitingScopeDimension.class);
                    dimensions.putAll(details.dimensions);
                    dataByDimensions
                            .computeIfAbsent(dimensions, ignore -> new AggregatedData())
                            .aggregate(details);
                }
            }

            int reachedCounterCount = 0;
            int warningCounterCount = 0;
            // With a limit of 100 the warning limit is 75: an instance at 100 is reached, one at
            // 80 is a warning, and one at 50 is neither.
            double warningCostLimit = costLimit * WARNING_QUOTA_RATIO;
            for (AggregatedData counterData : dataByDimensions.values()) {
                if (counterData.accruedCost >= costLimit) {
                    reachedCounterCount++;
                } else if (counterData.accruedCost >= warningCostLimit) {
                    warningCounterCount++;
                }
            }
            // Instance rows are sorted by dimension values so the order is stable from call to
            // call, rather than following hash order.
            List<CounterInstanceData> counterInstances = includeCounterInstances
                    ? dataByDimensions.entrySet().stream()
                            .map(entry -> new CounterInstanceData(entry.getKey(), entry.getValue(), costLimit))
                            .sorted(CounterInstanceData::compareDimensions)
                            .toList()
                    : null;
            return new QuotaCounterStatus(
                    aggregatedData,
                    dataByDimensions.size(),
                    warningCounterCount,
                    reachedCounterCount,
                    counterInstances);
        }

        /**
         * The period total always grows, so it equals the sum over all identities in that bucket;
         * scoped quotas also add to the identity's own entry and return that identity's window
         * total.
         */
        synchronized AggregatedData increment(LocalDateTime date, LLMCostLimitingCounterIdentity identity, AggregatedData data) {
            validateDimensions(identity.dimensions());
            PeriodData periodData = getOrCreatePeriodData(date);
            periodData.aggregate(data);

            if (isGlobalQuota()) {
                return get(date);
            }
            CounterDetails details = periodData.getOrCreateDetails(identity.dimensions());
            details.aggregate(data);
            return aggregatePeriods(date, identity.dimensions());
        }

        synchronized AggregatedData increment(LLMCostLimitingCounterIdentity identity, AggregatedData data) {
            return increment(LocalDateTime.now(), identity, data);
        }

        /**
         * Identity-less increment, allowed only for global quotas, since a scoped counter cannot
         * know which details entry to update.
         */
        synchronized AggregatedData increment(LocalDateTime date, AggregatedData data) {
            if (!isGlobalQuota()) {
                throw new IllegalStateException("A scoped LLM cost-limiting counter requires a counter identity");
            }
            PeriodData periodData = getOrCreatePeriodData(date);
            periodData.aggregate(data);
            return get(date);
        }

        /**
         * The identity must supply exactly the scope's dimensions, no fewer and no more, or
         * per-dimension totals could not be compared.
         */
        private void validateDimensions(Map<LLMCostLimitingScopeDimension, String> dimensions) {
            if (!dimensions.keySet().equals(scopeDimensions)) {
                throw new IllegalArgumentException(
                        "Counter identity dimensions do not match quota scope dimensions " + scopeDimensions);
            }
        }

        synchronized void clearData() {
            this.countersByPeriod.clear();
        }

        /**
         * Keeps the window plus EXTRA_BUCKET_RETENTION; with DAY and 3 rolling periods, the
         * reference day and the 3 days before it survive and all older buckets are removed.
         */
        synchronized void prunePeriods(LocalDateTime referenceDate) {
            Set<String> expectedPeriodIds = this.type.generateAggregationIds(
                    referenceDate,
                    this.rollingPeriods + EXTRA_BUCKET_RETENTION);
            this.countersByPeriod.keySet().removeIf(periodId -> !expectedPeriodIds.contains(periodId));
        }

        /**
         * Copies settings and period totals, with a cloned dimension set so the snapshot cannot
         * change the live counter, while leaving every details list empty.
         */
        private synchronized BucketCounter copyWithoutDetails() {
            BucketCounter snapshot = new BucketCounter();
            snapshot.scopeType = this.scopeType;
            snapshot.scopeDimensions = this.scopeDimensions.clone();
            snapshot.name = this.name;
            snapshot.type = this.type;
            snapshot.rollingPeriods = this.rollingPeriods;
            this.countersByPeriod.forEach((periodId, periodData) -> snapshot.countersByPeriod.put(
                    periodId,
                    periodData.copyWithoutDetails()));
            return snapshot;
        }
    }

    /**
     * Totals of one dimension-value combination inside one period bucket, keyed by its dimensions
     * map.
     */
    public static class CounterDetails extends AggregatedData {
        public EnumMap<LLMCostLimitingScopeDimension, String> dimensions = new EnumMap<>(LLMCostLimitingScopeDimension.class);

        public CounterDetails() {
        }

        CounterDetails(Map<LLMCostLimitingScopeDimension, String> dimensions) {
            this.dimensions.putAll(dimensions);
        }
    }

    /**
     * Totals of one period bucket across all identities, plus the per-combination entries used
     * only by scoped quotas.
     */
    public static class PeriodData extends AggregatedData {
        public List<CounterDetails> details = new ArrayList<>();

        /**
         * Copying through aggregate transfers only the three totals, so the copy's details list
         * starts empty.
         */
        private PeriodData copyWithoutDetails() {
            PeriodData copy = new PeriodData();
            copy.aggregate(this);
            return copy;
        }

        /**
         * Linear search by map equality, so any Map with the same entries matches; returns null
         * when this combination has no entry in the bucket.
         */
        CounterDetails getDetails(Map<LLMCostLimitingScopeDimension, String> dimensions) {
            return details.stream()
                    .filter(detail -> detail.dimensions.equals(dimensions))
                    .findFirst()
                    .orElse(null);
        }

        /**
         * Creates an entry with zero totals for an unseen combination, so later increments and
         * status calls find it.
         */
        CounterDetails getOrCreateDetails(Map<LLMCostLimitingScopeDimension, String> dimensions) {
            CounterDetails counterDetails = getDetails(dimensions);
            if (counterDetails == null) {
                counterDetails = new CounterDetails(dimensions);
                this.details.add(counterDetails);
            }
            return counterDetails;
        }
    }

    /**
     * Basic cost and query totals, used both as stored data and as values returned to callers.
     */
    public static class AggregatedData {
        public double accruedCost = 0;
        public int allowedQueries = 0;
        public int blockedQueries = 0;

        public AggregatedData() {
        }

        public AggregatedData(double accruedCost, int allowedQueries) {
            this(accruedCost, allowedQueries, 0);
        }

        public AggregatedData(double accruedCost, int allowedQueries, int blockedQueries) {
            this.accruedCost = accruedCost;
            this.allowedQueries = allowedQueries;
            this.blockedQueries = blockedQueries;
        }

        /**
         * Adds field by field into this object; the argument is left unchanged.
         */
        void aggregate(AggregatedData data) {
            this.accruedCost += data.accruedCost;
            this.allowedQueries += data.allowedQueries;
            this.blockedQueries += data.blockedQueries;
        }
    }

    /**
     * Summary of one quota for reporting: the quota's identity and scope, instance counts and
     * window totals.
     */
    public static class AggregatedDataWithDetails extends AggregatedData {
        public String id;
        public String name;
        public LLMCostLimitingScopeType scopeType;
        public Set<LLMCostLimitingScopeDimension> scopeDimensions;
        public int counterCount;
        public int warningCounterCount;
        public int reachedCounterCount;
        public BucketCounter counters; // debug copy of the counter, without per-dimension details to keep it small

        /**
         * Shorter form for callers without a warning count, which sets it to 0.
         */
        public AggregatedDataWithDetails(LLMCostLimitingQuota quota, AggregatedData data, int counterCount, int reachedCounterCount, BucketCounter counterData) {
            this(quota, data, counterCount, 0, reachedCounterCount, counterData);
        }

        public AggregatedDataWithDetails(LLMCostLimitingQuota quota, AggregatedData data, int counterCount, int warningCounterCount, int reachedCounterCount, BucketCounter counterData) {
            this.id = quota.getId();
            this.name = quota.getName();
            this.scopeType = quota.scopeType;
            this.scopeDimensions = quota.getEffectiveScopeDimensions();
            this.counterCount = counterCount;
            this.warningCounterCount = warningCounterCount;
            this.reachedCounterCount = reachedCounterCount;
            this.aggregate(data);
            this.counters = counterData;
        }
    }

    /**
     * Result of BucketCounter.getStatus; counterInstances is null unless instance rows were
     * requested for a scoped counter.
     */
    static class QuotaCounterStatus {
        final AggregatedData aggregatedData;
        final int counterCount;
        final int warningCounterCount;
        final int reachedCounterCount;
        final @Nullable List<CounterInstanceData> counterInstances;

        QuotaCounterStatus(
                AggregatedData aggregatedData,
                int counterCount,
                int warningCounterCount,
                int reachedCounterCount,
                @Nullable List<CounterInstanceData> counterInstances) {
            this.aggregatedData = aggregatedData;
            this.counterCount = counterCount;
            this.warningCounterCount = warningCounterCount;
            this.reachedCounterCount = reachedCounterCount;
            this.counterInstances = counterInstances;
        }
    }

    /**
     * One scoped counter instance with its window totals and whether it has reached the limit.
     */
    public static class CounterInstanceData extends AggregatedData {
        public final EnumMap<LLMCostLimitingScopeDimension, String> dimensions = new EnumMap<>(LLMCostLimitingScopeDimension.class);
        public final boolean reachedQuotaAmount;

        public CounterInstanceData(Map<LLMCostLimitingScopeDimension, String> dimensions, AggregatedData data, double costLimit) {
            this.dimensions.putAll(dimensions);
            // Reached means cost at least the limit, the same test getStatus uses for its reached
            // count.
            this.reachedQuotaAmount = data.accruedCost >= costLimit;
            aggregate(data);
        }

        /**
         * EnumMap iterates in enum declaration order, so values are compared dimension by
         * dimension in that order, and on a shared prefix the map with fewer entries sorts first.
         */
        private static int compareDimensions(CounterInstanceData left, CounterInstanceData right) {
            Iterator<String> leftValues = left.dimensions.values().iterator();
            Iterator<String> rightValues = right.dimensions.values().iterator();
            while (leftValues.hasNext() && rightValues.hasNext()) {
                int comparison = leftValues.next().compareTo(rightValues.next());
                if (comparison != 0) {
                    return comparison;
                }
            }
            return Integer.compare(left.dimensions.size(), right.dimensions.size());
        }
    }

    public static class CounterDetailsData {
        public final AggregatedDataWithDetails aggregate;
        public final @Nullable List<CounterInstanceData> counters;

        public CounterDetailsData(AggregatedDataWithDetails aggregate, @Nullable List<CounterInstanceData> counters) {
            this.aggregate = aggregate;
            this.counters = counters;
        }
    }

    /**
     * Progress report whose raw totals are boxed so they can stay null when the quota does not
     * grant full access.
     */
    public static class AuthorizedProgressData {
        public Double accruedCost;
        public Integer allowedQueries;
        public Integer blockedQueries;
        public Double progress;
        public String id;
        public String name;
        public LLMCostLimitingScopeType scopeType;
        public Set<LLMCostLimitingScopeDimension> scopeDimensions;
        public int counterCount;
        public int warningCounterCount;
        public int reachedCounterCount;

        AuthorizedProgressData(LLMCostLimitingQuota quota, AggregatedData data, int counterCount, int warningCounterCount, int reachedCounterCount) {
            this(data, quota.getId(), quota.getName(), quota.costLimit, quota.withFullAccess);
            this.scopeType = quota.scopeType;
            this.scopeDimensions = quota.getEffectiveScopeDimensions();
            this.counterCount = counterCount;
            this.warningCounterCount = warningCounterCount;
            this.reachedCounterCount = reachedCounterCount;
        }

        /**
         * Progress is cost divided by limit, so a limit of 200 with cost 50 gives 0.25; a limit of
         * zero or below leaves progress null.
         */
        AuthorizedProgressData(AggregatedData data, String id, String name, double costLimit, boolean withFullAccess) {
            this.id = id;
            this.name = name;
            if (costLimit > 0) {
                this.progress = data.accruedCost / costLimit;
                // An infinite quotient is reported as 0.0 instead of infinity.
                if (Double.isInfinite(progress)) {
                    this.progress = 0.0;
                }
            } else {
                this.progress = null;
            }
            // Without full access only the ID, name and progress are filled in, and the cost and
            // query fields stay null.
            if (withFullAccess) {
                this.accruedCost = data.accruedCost;
                this.allowedQueries = data.allowedQueries;
                this.blockedQueries = data.blockedQueries;
            }
        }
    }

    /**
     * Each constant pairs a pattern that turns a date into its period ID with a function that
     * moves a date back by one period.
     */
    public enum AggregationType {
        YEAR("yyyy", d -> d.minusYears(1)),
        QUARTER("yyyy-'Q'q", d -> d.minusMonths(3)),
        MONTH("yyyy-MM", d -> d.minusMonths(1)),
        DAY("yyyy-MM-dd", d -> d.minusDays(1)),
        MINUTE("yyyy-MM-dd'T'HH:mm", d -> d.minusMinutes(1)),
        /**
         * NONE uses one constant ID and does not shift, so all usage falls into a single bucket
         * that never leaves the window.
         */
        NONE("'default'", d -> d);

        private final DateTimeFormatter formatter;
        private final Function<LocalDateTime, LocalDateTime> shiftBackFunction;

        AggregationType(String pattern, Function<LocalDateTime, LocalDateTime> shiftBackFunction) {
            this.formatter = DateTimeFormatter.ofPattern(pattern);
            this.shiftBackFunction = shiftBackFunction;
        }

        /**
         * Generate a string identifier for aggregation based on the given date.
         *
         * @param dateTime The date to use for generating the identifier.
         * @return A string representing the aggregation period.
         */
        public String generateAggregationId(LocalDateTime dateTime) {
            return dateTime.format(formatter);
        }

        /**
         * Gets the date-time for the previous period.
         *
         * Will shift back the given date by the appropriate duration based on the aggregation type.
         * E.g. for the month aggregation id, gets the same date minus 1 month.
         *
         * @param dateTime The current date-time.
         * @return The date-time for the previous period.
         */
        private LocalDateTime previousPeriod(LocalDateTime dateTime) {
            return shiftBackFunction.apply(dateTime);
        }

        /**
         * Generate a set of string identifiers for aggregation over a given number of rolling periods.
         *
         * @param referenceDate Starting point to consider for generating identifiers. Referenced period is the most recent.
         * @param nbRollingPeriods The exact number of periods (e.g., months, days) for which identifiers are to be generated.
         * @return A set of string IDs representing aggregation periods, starting with the one based on the reference date.
         */
        public Set<String> generateAggregationIds(LocalDateTime referenceDate, int nbRollingPeriods) {
            Preconditions.checkArgument(nbRollingPeriods >= 1, "Expecting nbRollingPeriods to be at least 1");

            // A LinkedHashSet keeps the most recent ID first and merges repeats, so for NONE any
            // period count yields one ID.
            Set<String> aggregationIds = new LinkedHashSet<>();
            LocalDateTime localDateTime = referenceDate;
            aggregationIds.add(this.generateAggregationId(localDateTime));
            for (int i = 1; i < nbRollingPeriods; i++) {
                localDateTime = this.previousPeriod(localDateTime);
                aggregationIds.add(this.generateAggregationId(localDateTime));
            }

            return aggregationIds;
        }
    }

    /**
     * Shared by the repository and its nested counters, which log settings changes and clears
     * through it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.costlimiting");
}
