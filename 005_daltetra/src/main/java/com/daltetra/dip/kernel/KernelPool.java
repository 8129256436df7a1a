/*
 * Runs callers' work on pooled kernels, one pool of kernels per description hash, and decides when
 * to start, keep or kill them. handle() queues a request and returns its future. A dispatcher
 * thread hands queued requests to the least loaded READY kernel of the same description. A
 * maintenance thread runs on a fixed delay: it autoscales (per-description strategies, group and
 * global limits, reserved capacity), then refreshes states. Kernels move STARTING, READY,
 * SENTENCED, DYING and DEAD, and end in a bounded graveyard. All state is guarded by the pool's
 * own monitor. Controller futures finish on executor threads, and their callbacks re-enter
 * synchronized methods, so they run only once the current holder releases the monitor.
 */
package com.daltetra.dip.kernel;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.kernel.KernelPool.PoolDump.KernelDump;
import com.daltetra.dip.kernel.KernelPool.PoolDump.RequestDump;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.cache.Cache;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.collect.LinkedHashMultimap;
import com.daltetra.j2py.annotations.PyModel;
import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import static java.lang.Math.max;
import static java.time.temporal.ChronoUnit.DAYS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

/**
 * A pool of kernels. A kernel is typically used to provide execution capabilities. This class manages the execution of
 * kernels for each description. If possible, the same kernel will be used for requests with the same description. If no
 * kernel is available for a given description, a new kernel will be started. The kernels can be retained after use,
 * depending on a strategy, to reduce the cost of starting a new kernel.
 * 
 * KernelType is the type of a running kernel.
 * 
 * KernelDescType is the type of a kernel's description. Each unique description will lead to a different new kernel.
 * Kernels created using a description cannot be used to handle requests with a different description.
 * 
 * KernelGroupType is a type that can be used to group kernels together. Kernels from the same category share the same max 
 * kernel limit. There is no obligation that this is related with kernel descriptions.
 *
 * @param <KernelType>     The type of the kernel object, it can be whatever, a JVM-based process handler for instance
 * @param <KernelGroupType> The category type which allows to group related kernels together
 * @param <KernelDescType> The type holding a kernel description, this holds the kernel parameters used to start it
 */
public class KernelPool<KernelType, KernelGroupType, KernelDescType extends KernelGroupType> {
    // All fields need to be accessed under the lock
    // ... but we would need a total order on the locks taken when locking several locks
    // To reduce complexity, consider that all locks are actually the same lock. So that's a scheduler lock.

    private final ScheduledExecutorService maintenanceThreadPool;
    /**
     * Runs the endless dispatchForever loop submitted by the constructor.
     */
    private final ExecutorService dispatcherThreadPool;
    /**
     * Runs result-future completions and execution callbacks, so caller code never runs while this
     * pool's monitor is held by the completing thread.
     */
    private final ExecutorService requestCompletionHandlerThreadPool;
    /**
     * Supplies every kernel-specific operation and limit; almost every call to it is wrapped so
     * that a throwing controller degrades to a fallback value instead of aborting a maintenance
     * run.
     */
    private final KernelController<KernelType, KernelGroupType, KernelDescType> controller;

    /**
     * Group hash to the description hashes that still have at least one handle in kernels.
     * tryScaleUp adds the pair, and handleKilledKernel removes it when the last handle of a
     * description leaves. tryScaleUp and the group-limit fallback sum kernel counts over it.
     */
    private final LinkedHashMultimap<String, String> groupHashToDescHash = LinkedHashMultimap.create();
    /**
     * Every handle not yet DEAD, keyed by description hash, in any state from STARTING to DYING.
     * Only handleKilledKernel and shutdown remove entries. size() counts handles across all
     * descriptions.
     */
    private final LinkedHashMultimap<String, KernelHandle> kernels = LinkedHashMultimap.create();
    /**
     * Requests keyed by description hash in insertion (arrival) order. The queued-timeout loop
     * relies on that order to stop early. COMPLETED requests stay here until the next
     * updateKernelAndRequestStates purges them.
     */
    private final LinkedHashMultimap<String, Request<?>> requests = LinkedHashMultimap.create();
    /**
     * Time of the latest failed start per description hash; tryScaleUp refuses to start that
     * description again within the retry delay, and a successful start removes the entry.
     */
    private final HashMap<String, Instant> lastStartupFailure = new HashMap<>();

    /**
     * DEAD handles, oldest death first because handleKilledKernel appends them, kept for dumps,
     * log retrieval and id lookups; trimmed by age and by size.
     */
    private final LinkedList<KernelPool<KernelType, KernelGroupType, KernelDescType>.KernelHandle> graveyard = new LinkedList<>();

    /**
     * Scaling strategy and last reported parameters per description hash; entries for descriptions
     * with neither requests nor kernels are dropped after each strategy run.
     */
    private final Map<String, StrategyAndCurrentParams> scalingStrategies = new HashMap<>();
    private final KernelScalingStrategyBuilder<KernelGroupType, KernelDescType> scalingStrategyBuilder;

    /**
     * Set once by shutdown; handle() then returns failed futures.
     */
    private boolean closed = false;

    /**
     * Delay between maintenance runs; it also converts the strategy's idle ticks into seconds in
     * dump and fakes the previous tick on the first strategy run.
     */
    private final long schedulingPeriodInMs;

    private final DKULogger logger;

    //// Constants ////
    private static final long DEFAULT_SCHEDULING_PERIOD_IN_MS = 1000;
    /**
     * Maximum length passed to JSON.sampleJson when payloads and responses are logged.
     */
    private static final int MAX_JSON_SAMPLE_LOG_LENGTH = 120;
    /**
     * Retry delay used when the application parameter for start retries is not set.
     */
    private static final int DEFAULT_RETRY_START_IN_SEC = 30;
    /**
     * Limits how many extra autoscale runs dispatch may trigger between two maintenance runs;
     * maintainKernels resets the counter.
     */
    private static final int MAX_INTRA_TICK_AUTOSCALE = 1; // no more than 1 autoscale intra tick
    /**
     * One day in seconds, the upper bound applied to the autoscale time window.
     */
    private static final int MAX_AUTOSCALE_TIME_WINDOW = (int) DAYS.getDuration().getSeconds();

    //// Kernel ////

    @PyModel
    static public enum KernelState {
        /**
         * startKernel has not completed yet; such a kernel counts as live for limits but receives
         * no requests.
         */
        STARTING,
        /**
         * The only state dispatch sends requests to, and the only state where a request failure
         * can trigger the controller's failure action.
         */
        READY,
        SENTENCED, // the kernel will be killed as soon as it has no requests queued or processing
        /**
         * killKernel has been called and the pool is waiting for its future; the handle stays in
         * kernels until handleKilledKernel runs.
         */
        DYING,
        /**
         * Set by handleKilledKernel after removing the handle from kernels and just before adding
         * it to the graveyard.
         */
        DEAD
    }

    /**
     * Stored on the handle and shown in dumps. scaleDown and forceStopKernel overwrite it, while
     * the start and liveness failure paths set it only when it is still null.
     */
    public enum DeathReason {
        STRATEGY,
        PER_KERNEL_MAX_LIMIT,
        GLOBAL_MAX_LIMIT,
        ROOM_FOR_RESERVED_CAPACITY,
        ROOM_FOR_REQUEST,
        OUTDATED,
        USER_REQUEST,
        FAIL_START,
        FAIL_RUNNING,
        FAIL_REQUEST,
        DEBUG,
        UNKNOWN
    }

    /**
     * Mutable bookkeeping for one kernel, read and written under the pool monitor; the same handle
     * object is the key for removal from kernels and is later kept in the graveyard.
     */
    class KernelHandle {
        /**
         * Future returned by startKernel, or a failed future if that call threw; its completion
         * schedules handledKernelStarted on the maintenance pool.
         */
        CompletableFuture<Void> startingFuture;
        KernelType kernel;
        KernelSpec<KernelGroupType, KernelDescType> kernelSpec;
        KernelState state;
        /**
         * Hard cap on requests dispatched at once to this kernel; taken at creation and refreshed
         * on every maintenance run.
         */
        int maxRequests;
        /**
         * Requests dispatched here and not yet completed; handleResponse removes them, and a
         * SENTENCED kernel is killed only once this set is empty.
         */
        LinkedHashSet<Request<?>> requests = new LinkedHashSet<>();
        /**
         * Phase timestamps stay null until the phase is reached; dump derives phase durations from
         * them.
         */
        Instant startingAtTime = null;
        Instant readyAtTime = null;
        Instant sentencedAtTime = null;
        Instant diedAtTime = null;
        DeathReason deathReason = null;
        String deathError = null;

        /**
         * Lifetime outcome counters, incremented by handleResponse only for requests that had been
         * dispatched to this kernel.
         */
        int nbSuccessfulRequests;
        int nbCancelledRequests;
        int nbFailedRequests;
        int nbTimedOutRequests;

        /**
         * Rolling outcome counters advanced once per maintenance run; dump reports their counts as
         * the last-minute figures.
         */
        TickWindowCounter successfulRequestRateWindow = new TickWindowCounter(60);
        TickWindowCounter failedRequestRateWindow = new TickWindowCounter(60);
        TickWindowCounter cancelledRequestRateWindow = new TickWindowCounter(60);
        TickWindowCounter timedOutRequestRateWindow = new TickWindowCounter(60);

        /**
         * Only marks the kernel; the kill is issued by updateKernelAndRequestStates once no
         * dispatched request remains, and deathReason is left to the caller.
         */
        void sentence() {
            state = KernelState.SENTENCED;
            sentencedAtTime = Instant.now();
        }
    }

    //// Request ////

    public enum RequestState {
        /**
         * Waiting in requests with no kernelHandle.
         */
        QUEUED,
        /**
         * Has a kernelHandle and sits in that handle's requests set.
         */
        DISPATCHED,
        /**
         * Terminal; handleResponse ignores later calls for the request, and it leaves requests at
         * the next state update.
         */
        COMPLETED
    }

    /**
     * One call through the pool, from handle() until its result future is completed by
     * handleResponse or by a forced stop or shutdown.
     */
    class Request<ResponseType> {
        /**
         * Returned to the caller. If the caller fails or cancels it early, the listener in
         * handle() covers the queued case and the one in dispatchRequest cancels the running
         * execution.
         */
        CompletableFuture<ResponseType> resultFuture;
        Run<ResponseType, KernelType> run;
        KernelSpec<KernelGroupType, KernelDescType> kernelSpec;
        RequestState state;
        KernelPool<KernelType, KernelGroupType, KernelDescType>.KernelHandle kernelHandle;
        Object requestPayload;
        /**
         * System.nanoTime values where zero means not reached yet; dump tests them with > 0.
         */
        long arrivedAtTime;
        long dispatchedAtTime;
        long completedAtTime;
        /**
         * "R" followed by the pool-wide counter, unique within one pool.
         */
        String id;
    }

    //// Scaling ////

    private record ScalingResult(Set<String> up, Set<String> down) {}

    /**
     * Per-description strategy plus the latest inputs and report it was run with, kept so dump can
     * show them.
     */
    private static class StrategyAndCurrentParams {
        KernelScalingStrategy strategy;
        @Nullable
        Integer autoscalingTimeWindowSeconds;
        @Nullable
        Integer autoscalingTargetRequestsPerKernel;
        MovingAverageCapacityStrategy.@Nullable ScalingReport scalingReport;
        @Nullable
        Integer minimumRetentionTime;
        /**
         * Maintenance runs in a row with no request for the description; intra-tick runs leave it
         * unchanged, and it feeds canScaleDownOutdated.
         */
        int nConsecutiveIterationsWithNoRequest = 0;
    }

    /**
     * Incremented under the monitor in handle() to build request ids.
     */
    private long requestCounter;

    //// Logging ////
    private final Cache<String, Boolean> logCache = CacheBuilder.newBuilder().expireAfterWrite(Duration.ofSeconds(60)).build();

    //// Scaling ////
    private long recordedLastTick = -1;
    /**
     * Counts intra-tick autoscale runs triggered by dispatch since the last maintenance run.
     */
    private int intraTickAutoscaleCounter;

    //// General ////
    KernelPool(KernelController<KernelType, KernelGroupType, KernelDescType> controller, KernelScalingStrategyBuilder<KernelGroupType, KernelDescType> scalingStrategyBuilder, KernelPoolThreadFactory kernelPoolThreadFactory, DKULogger logger,
               long schedulingPeriodInMs) {
        this.logger = logger;
        this.controller = controller;
        this.scalingStrategyBuilder = scalingStrategyBuilder;
        this.maintenanceThreadPool = kernelPoolThreadFactory.buildMaintenanceThreadPool();
        this.dispatcherThreadPool = kernelPoolThreadFactory.buildDispatcherThreadPool();
        this.requestCompletionHandlerThreadPool = kernelPoolThreadFactory.buildRequestCompletionHandlerThreadPool();

        // The dispatch loop holds the pool monitor except while parked in wait(1000).
        dispatcherThreadPool.submit(this::dispatchForever);

        this.schedulingPeriodInMs = schedulingPeriodInMs;

        // First run is immediate; each later run starts one period after the previous one
        // finished, so slow runs never overlap.
        maintenanceThreadPool.scheduleWithFixedDelay(this::maintainKernels, 0, schedulingPeriodInMs, MILLISECONDS);
    }

    /**
     * Uses the default strategy builder, thread factory and a 1000 ms scheduling period.
     */
    public KernelPool(KernelController<KernelType, KernelGroupType, KernelDescType> controller, String kernelPoolName, DKULogger logger) {
        this(controller,
                new KernelScalingStrategyBuilder<>(),
                new KernelPoolThreadFactory(kernelPoolName),
                logger,
                DEFAULT_SCHEDULING_PERIOD_IN_MS);
    }

    /**
     * Builds a per-description snapshot sorted by description hash, covering live and graveyard
     * kernels, requests still held (including completed ones not yet purged) and the latest
     * scaling report; full adds descriptions and payloads.
     */
    public synchronized PoolDump dump(boolean full) {
        SortedMap<String, DescStateDump> descStatesMap = new TreeMap<>();

        Instant nowInstant = Instant.now();
        long nowLong = System.nanoTime();

        // Kernels are walked before requests so a description shared by both is dumped once and
        // reused for the request entries.
        List<KernelHandle> allKernels = new ArrayList<>(kernels.values());
        allKernels.addAll(graveyard);

        // Order is important: creates kernel desc map to avoid computing it for requests
        for (KernelHandle kernelHandle : allKernels) {
            DescStateDump descState = descStatesMap.computeIfAbsent(kernelHandle.kernelSpec.kernelDescHash, DescStateDump::new);
            if (full && descState.kernelDesc == null) {
                descState.kernelDesc = controller.dumpKernelDescForDebug(kernelHandle.kernelSpec.kernelDesc);
            }

            // STARTING kernels count as starting, READY and SENTENCED as active; DYING and DEAD
            // count in neither.
            if (kernelHandle.state == KernelState.STARTING) {
                descState.nbStartingKernels += 1;
            } else if (kernelHandle.state == KernelState.READY || kernelHandle.state == KernelState.SENTENCED) {
                descState.nbActiveKernels += 1;
            }

            KernelDump kernelDump = new KernelDump();

            kernelDump.kernelDescHash = kernelHandle.kernelSpec.kernelDescHash;
            kernelDump.deathError = kernelHandle.deathError;
            kernelDump.modelId = controller.getModelId(kernelHandle.kernel);
            kernelDump.state = kernelHandle.state;
            // Each phase ends at the next recorded timestamp, else now. Example: started at T,
            // ready at T+5 s, never sentenced: endOfStarting is T+5 s, so startupTimeMs is 5000,
            // and runningTimeMs runs to now. runningTimeMs ends at death, so it includes any
            // sentenced period.
            Instant endOfSentenced = Optional.ofNullable(kernelHandle.diedAtTime).orElse(nowInstant);
            Instant endOfReady = Optional.ofNullable(kernelHandle.sentencedAtTime).orElse(endOfSentenced);
            Instant endOfStarting = Optional.ofNullable(kernelHandle.readyAtTime).orElse(endOfReady);

            if (kernelHandle.startingAtTime != null) {
                kernelDump.startInstant = kernelHandle.startingAtTime;
                kernelDump.startingAtTime = kernelHandle.startingAtTime.toString();
                kernelDump.startupTimeMs = ChronoUnit.MILLIS.between(kernelHandle.startingAtTime, endOfStarting);
            }
            if (kernelHandle.readyAtTime != null) {
                kernelDump.readyInstant = kernelHandle.readyAtTime;
                kernelDump.readyAtTime = kernelHandle.readyAtTime.toString();
                kernelDump.runningTimeMs = ChronoUnit.MILLIS.between(kernelHandle.readyAtTime, endOfSentenced);
            }
            if (kernelHandle.sentencedAtTime != null) {
                kernelDump.sentencedAtTime = kernelHandle.sentencedAtTime.toString();
                kernelDump.sentencedTimeMs = ChronoUnit.MILLIS.between(kernelHandle.sentencedAtTime, endOfSentenced);
            }
            if (kernelHandle.diedAtTime != null) {
                kernelDump.diedAtTime = kernelHandle.diedAtTime.toString();
                kernelDump.deadSinceTimeMs = ChronoUnit.MILLIS.between(kernelHandle.diedAtTime, nowInstant);
            }

            kernelDump.deathReason = kernelHandle.deathReason;
            kernelDump.id = controller.getKernelId(kernelHandle.kernel);
            kernelDump.podName = controller.getPodName(kernelHandle.kernel);
            kernelDump.nbActiveRequests = kernelHandle.requests.size();
            kernelDump.nbSuccessfulRequests = kernelHandle.nbSuccessfulRequests;
            kernelDump.nbFailedRequests = kernelHandle.nbFailedRequests;
            kernelDump.nbCancelledRequests = kernelHandle.nbCancelledRequests;
            kernelDump.nbTimedOutRequests = kernelHandle.nbTimedOutRequests;
            kernelDump.nbSuccessfulRequestsLastMinute = kernelHandle.successfulRequestRateWindow.getCount();
            kernelDump.nbFailedRequestsLastMinute = kernelHandle.failedRequestRateWindow.getCount();
            kernelDump.nbCancelledRequestsLastMinute = kernelHandle.cancelledRequestRateWindow.getCount();
            kernelDump.nbTimedOutRequestsLastMinute = kernelHandle.timedOutRequestRateWindow.getCount();
            // Sum of the four rolling windows.
            kernelDump.nbRequestsLastMinute = kernelHandle.successfulRequestRateWindow.getCount()
                    + kernelHandle.failedRequestRateWindow.getCount()
                    + kernelHandle.cancelledRequestRateWindow.getCount()
                    + kernelHandle.timedOutRequestRateWindow.getCount();

            if (full) {
                kernelDump.kernelDesc = descState.kernelDesc;
            }

            descState.kernels.add(kernelDump);
        }

        for (Request<?> request : requests.values()) {
            DescStateDump descState = descStatesMap.computeIfAbsent(request.kernelSpec.kernelDescHash, DescStateDump::new);
            if (full && descState.kernelDesc == null) {
                descState.kernelDesc = controller.dumpKernelDescForDebug(request.kernelSpec.kernelDesc);
            }

            if (request.state == RequestState.QUEUED) {
                descState.nbPendingRequests += 1;
            } else if (request.state == RequestState.DISPATCHED) {
                descState.nbActiveRequests += 1;
            }

            RequestDump requestDump = new RequestDump();

            requestDump.id = request.id;
            requestDump.state = request.state;
            // Same fallback with nanoTime and zero as unset. Example: arrived at 1e9 ns,
            // dispatched at 3e9, not completed, now 4e9: totalTimeMs 3000, pendingTimeMs 2000,
            // processingTimeMs 1000.
            long endOfProcessing = request.completedAtTime > 0 ? request.completedAtTime : nowLong;
            long endOfQueued = request.dispatchedAtTime > 0 ? request.dispatchedAtTime : endOfProcessing;

            requestDump.totalTimeMs = NANOSECONDS.toMillis(endOfProcessing - request.arrivedAtTime);
            requestDump.pendingTimeMs = NANOSECONDS.toMillis(endOfQueued - request.arrivedAtTime);
            if (request.dispatchedAtTime > 0) {
                requestDump.processingTimeMs = NANOSECONDS.toMillis(endOfProcessing - request.dispatchedAtTime);
            }
            if (request.completedAtTime > 0) {
                requestDump.completedSinceTimeMs = NANOSECONDS.toMillis(nowLong - request.completedAtTime);
            }

            requestDump.kernelDescHash = request.kernelSpec.kernelDescHash;
            // Queued requests have no kernel yet, so "N/A" is reported.
            requestDump.kernelId = request.kernelHandle != null
                    ? controller.getKernelId(request.kernelHandle.kernel)
                    : "N/A";

            if (full) {
                requestDump.requestKernelDesc = descState.kernelDesc;
                requestDump.requestPayload = request.requestPayload;
            }

            descState.requests.add(requestDump);
        }

        for (Entry<String, StrategyAndCurrentParams> entry : scalingStrategies.entrySet()) {
            // Strategies whose description has no kernel and no request in this dump are skipped.
            DescStateDump descState = descStatesMap.get(entry.getKey());
            if (descState == null) continue;

            StrategyAndCurrentParams strategyAndParams = entry.getValue();
            if (strategyAndParams.autoscalingTimeWindowSeconds != null) {
                descState.autoscalingTimeWindowSeconds = strategyAndParams.autoscalingTimeWindowSeconds;
            }
            if (strategyAndParams.autoscalingTargetRequestsPerKernel != null) {
                descState.autoscalingTargetRequestsPerKernel = strategyAndParams.autoscalingTargetRequestsPerKernel;
            }

            if (strategyAndParams.scalingReport != null) {
                descState.currentCapacity = strategyAndParams.scalingReport.currentCapacity();
                descState.currentLoad = strategyAndParams.scalingReport.currentLoad();
                // Idle ticks times the period, truncated to whole seconds: 30 ticks at 1000 ms
                // gives 30 s.
                descState.idleTimeSeconds = strategyAndParams.scalingReport.idleTicks() * schedulingPeriodInMs / 1000;
                descState.minimumRetentionTimeSeconds = strategyAndParams.minimumRetentionTime;
            }
        }

        return new PoolDump(descStatesMap.values());
    }

    //// Maintenance ////

    @VisibleForTesting
    synchronized void maintainKernels() {
        // Resetting the counter first lets dispatch trigger one new intra-tick autoscale in the
        // coming period; autoscaling runs before the state update so its sentences are killed in
        // the same run.
        try {
            intraTickAutoscaleCounter = 0;

            autoscaleKernelPool(false);
            updateKernelAndRequestStates();

        } catch (Throwable e) {
            // Catching everything keeps the fixed-delay schedule alive, since a
            // ScheduledExecutorService stops repeating a task that throws.
            logger.error("KernelManager maintenance task failed", e);
        }
    }

    /**
     * Applies, in order: strategy and limit scale-downs, global-limit and reserved-capacity
     * scale-downs, reserved-capacity and strategy scale-ups, then fails queued requests that
     * cannot get a kernel. Runs under the monitor, from maintainKernels (intraTick false) or
     * dispatch (true).
     */
    private void autoscaleKernelPool(boolean intraTick) {
        // Gather information to be used including custom capacities set from the project level
        int tempMaxKernelCount;
        try {
            tempMaxKernelCount = controller.getGlobalMaxKernelCount();
        } catch (Throwable e) {
            // Falling back to the current handle count lets existing kernels stay but blocks any
            // start.
            tempMaxKernelCount = kernels.size();
            errorDedup("Failed to retrieve global instance max kernel capacity, " +
                            "falling back to using the current kernels count as limit (" + tempMaxKernelCount + ")"
                    , e);
        }
        // Effectively final copy so the lambdas below can read it.
        int maxKernelCount = tempMaxKernelCount;

        // Controller answers are memoised per hash for this run only; a failure counts as up to
        // date.
        KernelPoolCache<KernelDescType, Boolean> kernelDescIsOutdated = new KernelPoolCache<>((desc, descHash) -> {
            try {
                return controller.isOutdated(desc);
            } catch (Throwable e) {
                errorDedup("[" + descHash + "] Failed to assess outdatedness, kernel desc will be considered up-to-date", e);
                return false;
            }
        });

        // Null means no group limit. On failure the group's current handle count is used, which
        // keeps its kernels but blocks growth.
        KernelPoolCache<KernelGroupType, Integer> kernelGroupToMaxKernelCount = new KernelPoolCache<>((group, groupHash) -> {
            try {
                return controller.getMaxKernelCount(group);
            } catch (Throwable e) {
                int groupSize = groupHashToDescHash.get(groupHash).stream().mapToInt(descHash -> kernels.get(descHash).size()).sum();
                errorDedup("Failed to retrieve max capacity for kernels of group [" + groupHash +
                                "], falling back to using current group kernels count as limit (" + groupSize + ")"
                        , e);
                return groupSize;
            }
        });

        Collection<ReservedCapacityRequest<KernelGroupType, KernelDescType>> kernelsWithMinCountRaw;
        try {
            // Any null collection, item or field throws into the catch below, which drops every
            // reserved capacity for this run rather than just the bad entry.
            kernelsWithMinCountRaw = controller.getKernelsWithMinCount();

            if (kernelsWithMinCountRaw == null) {
                throw new NullPointerException("Expected getKernelsWithMinCount() to return a non-null Collection");
            }

            kernelsWithMinCountRaw.forEach(rcRequest -> {
                if (rcRequest == null) {
                    throw new NullPointerException("Expected getKernelsWithMinCount() returned collection to only contain non-null items");
                } else if (rcRequest.kernelDesc == null
                        || rcRequest.kernelDescHash == null
                        || rcRequest.kernelGroup == null
                        || rcRequest.kernelGroupHash == null) {
                    throw new NullPointerException("Expected getKernelsWithMinCount() returned collection items to only have non-null fields");
                }
            });
        } catch (Throwable e) {
            errorDedup("Failed to retrieve reserved capacities, proceeding without them", e);
            kernelsWithMinCountRaw = Collections.emptyList();
        }

        Map<String, ReservedCapacityRequest<KernelGroupType, KernelDescType>> kernelsWithMinCount = new HashMap<>();

        // Clamps each minimum to its group maximum: min 5 with group max 3 becomes a reservation
        // of 3. A later entry for the same description hash replaces an earlier one.
        kernelsWithMinCountRaw.forEach(rcRequest -> {
            Integer max = kernelGroupToMaxKernelCount.get(rcRequest.kernelGroup, rcRequest.kernelGroupHash);
            int min = rcRequest.minKernelCount;
            if (max != null && max < min) {
                ReservedCapacityRequest<KernelGroupType, KernelDescType> fixedRcRequest = new ReservedCapacityRequest<>(max, rcRequest);
                kernelsWithMinCount.put(rcRequest.kernelDescHash, fixedRcRequest);
            } else {
                kernelsWithMinCount.put(rcRequest.kernelDescHash, rcRequest);
            }
        });

        // Total reserved capacity after clamping, before the outdated-kernel entries added below.
        long reservedCapacityRequested = kernelsWithMinCount.values().stream().mapToLong(rcRequest -> rcRequest.minKernelCount).sum();

        // Scale up/down decisions: start/sentence/kill kernels
        // - Based on the autoscaling strategies
        // - Based on desired per-kernel desc max kernel count
        // - Based on desired global max kernel count
        // - Based on desired per-kernel desc min kernel count (a.k.a reserved capacity)
        // - Scale up if we need to meet reserved capacity
        // - Scale up
        // - Ensure a queued request for a non-maxed out kernel desc gets one

        ScalingResult scalingResult;
        // An intra-tick run only proposes scale-ups for descriptions with a queued request and no
        // live kernel; a regular run executes the strategies.
        if (intraTick) {
            scalingResult = proposeScaleUpBeforeNextTick();
        } else {
            scalingResult = updateAndExecuteAutoscalingStrategies();
        }

        // auto-scaling down if unusual number of kernel is active
        kernels.keySet().forEach(descHash -> {
            // Live here means not SENTENCED or DYING, so STARTING kernels count against the limit.
            List<KernelHandle> liveKernels = streamLive(kernels.get(descHash)).toList();
            long activeKernelsCountForHash = liveKernels.size();

            if (activeKernelsCountForHash > 0) { // just a minor optim
                // Any handle carries the description's spec, so the first is used for the lookups
                // below.
                KernelHandle kh = liveKernels.get(0); // the kernel handle can arbitrarily be the first in the set
                DeathReason reason = DeathReason.PER_KERNEL_MAX_LIMIT;
                // May create a strategy for a description that has kernels but no strategy yet.
                StrategyAndCurrentParams params = getOrCreateScalingStrategy(kh.kernelSpec);

                Integer maxKernelsForHash;
                if (requests.get(descHash).isEmpty()) {
                    // no request processed for this kernel desc -> deprive it from all its kernel ?
                    if (!intraTick) params.nConsecutiveIterationsWithNoRequest++;
                } else {
                    params.nConsecutiveIterationsWithNoRequest = 0;
                }
                // doesn't take into account different kernels having both a SENTENCED & non SENTENCED kernels for example

                boolean isKernelDescOutdated = Boolean.TRUE.equals(kernelDescIsOutdated.get(kh.kernelSpec.kernelDesc, kh.kernelSpec.kernelDescHash));
                if (isKernelDescOutdated && controller.canScaleDownOutdated(kh.kernelSpec.kernelDesc, params.nConsecutiveIterationsWithNoRequest)) {
                    maxKernelsForHash = 0;
                    reason = DeathReason.OUTDATED;
                } else {
                    if (isKernelDescOutdated) {
                        debugDedup("[%s] Kernel is outdated, yet retained".formatted(descHash));
                    }
                    maxKernelsForHash = kernelGroupToMaxKernelCount.get(kh.kernelSpec.kernelGroup, kh.kernelSpec.kernelGroupHash);
                }

                // A retained outdated description gets a reservation of one kernel, replacing any
                // configured entry, so the strategy and the global limit do not remove its last
                // live kernel.
                if (isKernelDescOutdated && (maxKernelsForHash == null || maxKernelsForHash > 0)) {
                    // We would risk not having an available kernel anymore when a misconfigured desc overwrites an old, valid one
                    // But we'll let the normal process fail the kernel if it can't start
                    kernelsWithMinCount.put(descHash, new ReservedCapacityRequest<>(1, kh.kernelSpec));
                }

                if (maxKernelsForHash != null) {
                    // Example: 4 live kernels with a limit of 2 gives an excess of 2, and
                    // scaleDown sentences the 2 that sort first in scalingDownComparator.
                    long excessKernelsCountForHash = activeKernelsCountForHash - maxKernelsForHash;

                    if (excessKernelsCountForHash > 0) {
                        logger.infoV("[%s] Scaling down %s kernels to comply with max kernels limit %s",
                                descHash, excessKernelsCountForHash, maxKernelsForHash);
                        scaleDown(descHash, excessKernelsCountForHash, reason, kernelsWithMinCount);
                    }
                }
            }
        });

        // A description that already has a SENTENCED or DYING kernel gets no new strategy
        // scale-down until those are gone.
        scalingResult.down().removeIf(descHash -> // do not scale down while processing previous orders
                kernels.get(descHash).stream().anyMatch(k ->
                        k.state == KernelState.SENTENCED || k.state == KernelState.DYING));

        // No strategy scale-down at or below the reservation: with a minimum of 2 and 2 live
        // kernels the vote is dropped.
        scalingResult.down().removeIf(descHash -> // "scaling below RC" is a normal behavior, not a choice
                kernelsWithMinCount.get(descHash) != null
                        && kernelsWithMinCount.get(descHash).minKernelCount >= streamLive(kernels.get(descHash)).count());

        // At most one kernel per voting description per run.
        for (String hash : scalingResult.down()) {
            logger.debugV("[%s] Scaling down 1 kernel to comply with strategy", hash);
            scaleDown(hash, 1, DeathReason.STRATEGY, kernelsWithMinCount);
        }

        // if the kernel pool is full, make room for scale up
        long activeKernelsCount = streamLive(kernels.values()).count();
        long roomToMake = activeKernelsCount - maxKernelCount;

        if (roomToMake > 0) {
            logger.infoV("Scaling down %s kernels to comply with global max kernels limit %s", roomToMake, maxKernelCount);
            scaleDown(roomToMake, DeathReason.GLOBAL_MAX_LIMIT, kernelsWithMinCount);
        }

        // Additional scale down to create room to meet reserved capacity requirements

        long activeKernelsAfterScaleDown = streamLive(kernels.values()).count();

        // Reserved kernels that exist, each description counting at most its minimum.
        long reservedCapacityFulfilled = kernelsWithMinCount.keySet().stream()
                .mapToLong(descHash -> Math.min(streamLive(kernels.get(descHash)).count(), kernelsWithMinCount.get(descHash).minKernelCount))
                .sum();

        // Example: limit 10, 10 live, 4 reserved requested, 1 fulfilled: availableRoom 0,
        // reclaimableRoom 9, needed 3, extra needed 3, so 3 kernels are sentenced. With
        // availableRoom 5 the extra need is -2 and nothing is sentenced.
        long availableRoom = maxKernelCount - activeKernelsAfterScaleDown;
        long reclaimableRoom = activeKernelsAfterScaleDown - reservedCapacityFulfilled;
        long neededRoomForReservedCapacity = reservedCapacityRequested - reservedCapacityFulfilled;
        long extraNeededRoomForReservedCapacity = neededRoomForReservedCapacity - availableRoom;
        long extraRoomToMake = Math.min(reclaimableRoom, extraNeededRoomForReservedCapacity);

        if (extraRoomToMake > 0) {
            logger.infoV("Scaling down additional %s kernels to make room for reserved capacity", extraRoomToMake);
            scaleDown(extraRoomToMake, DeathReason.ROOM_FOR_RESERVED_CAPACITY, kernelsWithMinCount);
        }

        // Scale up to meet reserved capacity requirements
        kernelsWithMinCount.forEach((descHash, rcRequest) -> {
            // Compared against all handles of the description, including STARTING, SENTENCED and
            // DYING, so kernels already starting are not started again on every run.
            int reservedCapacityForHash = rcRequest.minKernelCount;
            long kernelsCountForHash = kernels.get(descHash).size();

            if (reservedCapacityForHash > kernelsCountForHash) {
                debugDedup("[" + descHash + "] Kernel has not reached reserved capacity (" + kernelsCountForHash + "/" + reservedCapacityForHash + ")");

                for (int i = 0; i < reservedCapacityForHash - kernelsCountForHash; i++) {
                    // Each call may still refuse because of a recent start failure, a global or
                    // group limit, or an outdated description.
                    tryScaleUp(rcRequest, kernelGroupToMaxKernelCount, maxKernelCount, kernelDescIsOutdated);
                }
            }
        });

        // Scale up based on autoscale strategy

        scalingResult.up().removeIf(descHash -> // do not scale up while processing previous orders
                kernels.get(descHash).stream().anyMatch(k -> k.state == KernelState.STARTING));

        // Recomputed after the reserved scale-ups; their STARTING kernels count as live.
        long reservedCapacityFulfilledAfter = kernelsWithMinCount.keySet().stream()
                .mapToLong(h -> Math.min(streamLive(kernels.get(h)).count(), kernelsWithMinCount.get(h).minKernelCount))
                .sum();

        // Fewest kernels first, then most queued requests: A with 0 kernels goes before B with 1;
        // at equal kernels, B with 5 queued goes before A with 3.
        scalingResult.up().stream()
                .sorted(scalingUpComparator())
                .forEach(descHash -> {
                    // A strategy scale-up needs a queued or dispatched request; the first one
                    // supplies the spec.
                    Request<?> request = requests.get(descHash).stream()
                            .filter(req -> req.state == RequestState.QUEUED || req.state == RequestState.DISPATCHED)
                            .findFirst().orElse(null);

                    if (request == null) return;

                    // While reservations are not met, non-reserved kernels may use only limit
                    // minus reserved. Example: limit 10, 4 reserved requested, 2 fulfilled, 9
                    // live: room 6, non-reserved live 7, so no scale-up.
                    if (reservedCapacityRequested != reservedCapacityFulfilledAfter) {
                        long activeKernelsNow = streamLive(kernels.values()).count();
                        long nonReservedCapacityRoom = maxKernelCount - reservedCapacityRequested;
                        long activeNonReservedCapacity = activeKernelsNow - reservedCapacityFulfilledAfter;

                        if (activeNonReservedCapacity >= nonReservedCapacityRoom) {
                            debugDedup("[" + descHash + "] We want to scale up, but there is no room " +
                                    "as RC is taking the remaining room.");
                            return;
                        }
                    }

                    tryScaleUp(request.kernelSpec, kernelGroupToMaxKernelCount, maxKernelCount, kernelDescIsOutdated);
                });

        // Queued requests whose description is outdated or whose group limit is exactly 0, and
        // which have no live kernel, can never be served, so they are failed now.
        List<Request<?>> queuedRequestsWithoutLiveKernelTargetingExtinct = requests.values().stream()
                .filter(request -> request.state == RequestState.QUEUED
                        && (kernelDescIsOutdated.get(request.kernelSpec.kernelDesc, request.kernelSpec.kernelDescHash)
                        || Integer.valueOf(0).equals(kernelGroupToMaxKernelCount.get(request.kernelSpec.kernelGroup, request.kernelSpec.kernelGroupHash)))
                        && streamLive(kernels.get(request.kernelSpec.kernelDescHash)).findAny().isEmpty())
                .toList();

        queuedRequestsWithoutLiveKernelTargetingExtinct.forEach(request ->
                handleResponse(request, null, new RuntimeException("Can't start a new kernel for this request because the kernel settings are outdated or explicitly set max kernel limit to 0")));


        // When the pool is full and some queued requests have no live kernel:
        // fail them if no kernel can be freed, otherwise scale down an idle kernel
        // that is above its reserved capacity to make room for a new one.

        if (streamLive(kernels.values()).count() >= maxKernelCount) {
            List<Request<?>> queuedRequestsWithoutLiveKernel = requests.values().stream()
                    .filter(request -> request.state == RequestState.QUEUED
                            && streamLive(kernels.get(request.kernelSpec.kernelDescHash)).findAny().isEmpty())
                    .toList();

            if (!queuedRequestsWithoutLiveKernel.isEmpty()) {
                // Descriptions with no reservation, or with more live kernels than their minimum,
                // are the ones whose kernels may be reclaimed.
                Set<String> aboveReservedCapacityKernelHashes = kernels.keySet().stream()
                        .filter(descHash -> kernelsWithMinCount.get(descHash) == null
                                || streamLive(kernels.get(descHash)).count() > kernelsWithMinCount.get(descHash).minKernelCount)
                        .collect(Collectors.toSet());

                // True when no reserved description currently has a live kernel whose description
                // is outdated.
                boolean noLiveOutdated = kernelsWithMinCount.values().stream().noneMatch(rcRequest -> {
                    String descHash = rcRequest.kernelDescHash;
                    KernelDescType desc = rcRequest.kernelDesc;
                    return (streamLive(kernels.get(descHash)).findAny().isPresent() && kernelDescIsOutdated.get(desc, descHash));
                });

                // requests left in the queue, and nothing we can do to start fresh kernels
                if (aboveReservedCapacityKernelHashes.isEmpty() && noLiveOutdated) {
                    queuedRequestsWithoutLiveKernel.forEach(request ->
                            handleResponse(request, null, new RuntimeException("Can't find space to start a new kernel for this request")));
                } else {
                    kernels.values().stream()
                            .filter(k -> k.state == KernelState.READY)
                            .filter(k -> k.requests.isEmpty()) // we do this destruction only when no concurrent request will be lost, it can lead to queued requests piling up
                            .filter(k -> aboveReservedCapacityKernelHashes.contains(k.kernelSpec.kernelDescHash))
                            .findFirst()
                            .ifPresent(kernel -> {
                                logger.infoV("[%s] Scaling down kernel to free space for other required kernels", kernel.kernelSpec.kernelDescHash);
                                scaleDown(kernel, DeathReason.ROOM_FOR_REQUEST);
                            });
                }
            }
        }

        // "hard limit", when RC afford to take $MAX_NUMBER_OF_KERNELS or more, we prevent any scaling that does not obey the RC rule

        if (reservedCapacityRequested >= maxKernelCount) {
            List<Request<?>> queuedRequestsWithoutLiveKernelNonRC = requests.values().stream()
                    .filter(request -> request.state == RequestState.QUEUED && streamLive(kernels.get(request.kernelSpec.kernelDescHash)).findAny().isEmpty())
                    .filter(request -> !kernelsWithMinCount.containsKey(request.kernelSpec.kernelDescHash) || kernelsWithMinCount.get(request.kernelSpec.kernelDescHash).minKernelCount == 0)
                    .toList();

            queuedRequestsWithoutLiveKernelNonRC.forEach(request ->
                    handleResponse(request, null, new RuntimeException("Can't find space to start a new kernel for this request")));
        }
    }

    /**
     * scale up to avoid an extra tick wait, useful when there is an emergency
     */
    private ScalingResult proposeScaleUpBeforeNextTick() {
        // Collect the kernel descs with queued requests but no live kernel
        Set<String> kernelsNeeded = new LinkedHashSet<>();
        // Descriptions with a queued request, in arrival order; those with any STARTING or READY
        // kernel are then dropped. The down set stays empty, so an intra-tick run makes no
        // strategy scale-down.
        for (Request<?> request : requests.values()) {
            if (request.state == RequestState.QUEUED) {
                kernelsNeeded.add(request.kernelSpec.kernelDescHash);
            }
        }
        kernelsNeeded.removeIf(entry -> streamLive(kernels.get(entry)).findAny().isPresent());

        ScalingResult scalingResult = new ScalingResult(new HashSet<>(), new HashSet<>());
        kernelsNeeded.forEach(kernelDescHash -> {
            debugDedup("[" + kernelDescHash + "] Attempting immediate scale up");
            scalingResult.up.add(kernelDescHash);
        });

        return scalingResult;
    }

    /**
     * Runs each description's strategy with snapshots of its requests and kernels over the time
     * since the previous run, and collects the sign of each decision into up and down sets.
     */
    private @NonNull ScalingResult updateAndExecuteAutoscalingStrategies() {
        // On the first run the previous tick is faked one period back: with 1000 ms it is now
        // minus 1e9 ns.
        long lastTick = recordedLastTick == -1 ? System.nanoTime() - schedulingPeriodInMs * 1000000 : recordedLastTick;
        long currentTick = System.nanoTime();
        recordedLastTick = currentTick;

        // Gather the active kernel specs
        Map<String, KernelSpec<KernelGroupType, KernelDescType>> allKernelSpecs = new HashMap<>();
        // One spec per description from requests, then from kernels; a kernel's spec replaces a
        // request's spec for the same hash.
        for (String kernelDescHash : requests.keySet()) {
            for (Request<?> request : requests.get(kernelDescHash)) {
                allKernelSpecs.put(request.kernelSpec.kernelDescHash, request.kernelSpec);
                break; // just one spec by desc is enough
            }
        }
        for (String kernelDescHash : kernels.keySet()) {
            for (KernelHandle kernelHandle : kernels.get(kernelDescHash)) {
                allKernelSpecs.put(kernelHandle.kernelSpec.kernelDescHash, kernelHandle.kernelSpec);
                break; // same as above
            }
        }

        // Run the autoscaling strategies
        Set<String> kernelDescHashesToScaleUp = new HashSet<>();
        Set<String> kernelDescHashesToScaleDown = new HashSet<>();

        for (KernelSpec<KernelGroupType, KernelDescType> kernelSpec : allKernelSpecs.values()) {
            String kernelDescHash = kernelSpec.kernelDescHash;

            StrategyAndCurrentParams strategyAndCurrentParams = getOrCreateScalingStrategy(kernelSpec);
            KernelScalingStrategy strategy = strategyAndCurrentParams.strategy;

            List<RequestSnapshot> requestSnapshots = requests.get(kernelDescHash).stream()
                    .map(r -> new RequestSnapshot(r.state, r.arrivedAtTime, r.completedAtTime))
                    .toList();

            // The snapshots carry the soft parallel limit rather than the handles' hard
            // maxRequests; the value is also kept for dump.
            int softMaxParallelRequests = controller.getSoftMaxParallelRequests(kernelSpec.kernelDesc);
            strategyAndCurrentParams.autoscalingTargetRequestsPerKernel = softMaxParallelRequests;

            List<KernelSnapshot> kernelSnapshots = kernels.get(kernelDescHash).stream()
                    .map(k -> new KernelSnapshot(k.state, softMaxParallelRequests, k.requests.size()))
                    .toList();

            int requestedWindowSize = controller.getAutoscaleTimeWindowSeconds(kernelSpec.kernelDesc);
            // The dump shows the requested window, while the strategy gets the clamped one.
            strategyAndCurrentParams.autoscalingTimeWindowSeconds = requestedWindowSize;
            int usedWindowSize = requestedWindowSize;

            // Clamped to 1..86400 seconds: 0 becomes 1 and 100000 becomes 86400.
            if (usedWindowSize <= 0) {
                // The time window may not be respected ("small enough" to be processed sufficiently fast)
                // But we still need to feed the algorithm ("large enough" to contain at least one tick)
                // There's no real merit to support a zero window ("just do magic), so let's fall back to something reasonable
                usedWindowSize = 1;
                debugDedup("[" + kernelDescHash + "] Autoscale time window is too small (" + requestedWindowSize + "s), falling back to " + usedWindowSize + "s");
            }

            if (usedWindowSize > MAX_AUTOSCALE_TIME_WINDOW) {
                usedWindowSize = MAX_AUTOSCALE_TIME_WINDOW;
                debugDedup("[" + kernelDescHash + "] Autoscale time window is too large (" + requestedWindowSize + "s), falling back to " + usedWindowSize + "s");
            }

            int minimumRetentionTime = 0;
            try {
                // Negative values become 0; a controller failure also gives 0.
                minimumRetentionTime = max(0, controller.getMinimumRetentionTimeSeconds(kernelSpec.kernelDesc));
            } catch (Throwable e) {
                errorDedup("[" + kernelDescHash + "] Failed to retrieve minimum retention time, falling back to 0s", e);
            }
            strategyAndCurrentParams.minimumRetentionTime = minimumRetentionTime;

            MovingAverageCapacityStrategy.ScalingReport ret = strategy.execute(requestSnapshots, kernelSnapshots, usedWindowSize, lastTick, currentTick, minimumRetentionTime);
            strategyAndCurrentParams.scalingReport = ret;

            // Positive votes to grow, negative to shrink, zero to do nothing.
            if (ret.decision() > 0) {
                kernelDescHashesToScaleUp.add(kernelDescHash);
            } else if (ret.decision() < 0) {
                kernelDescHashesToScaleDown.add(kernelDescHash);
            }
        }

        // Clear the scaling strategies for removed kernel descriptions
        scalingStrategies.keySet().removeIf(descHash -> {
            if (!allKernelSpecs.containsKey(descHash)) {
                logger.infoV("[%s] Clearing scaling strategy", descHash);
                return true;
            }
            return false;
        });
        return new ScalingResult(kernelDescHashesToScaleUp, kernelDescHashesToScaleDown);
    }

    /**
     * Memoises a producer by hash string for one autoscale run. The containsKey test means a null
     * result is cached too. The producer receives both the key and its hash. There is no locking;
     * it relies on the pool monitor.
     */
    static class KernelPoolCache<K, V> {
        private final Map<String, V> hashToValue = new HashMap<>();
        BiFunction<K, String, V> producer;

        KernelPoolCache(BiFunction<K, String, V> producer) {
            this.producer = producer;
        }

        public V get(K key, String keyHash) {
            if (!hashToValue.containsKey(keyHash)) {
                hashToValue.put(keyHash, producer.apply(key, keyHash));
            }
            return hashToValue.get(keyHash);
        }
    }

    /**
     * getNbKernels counts handles in every state, not only live ones.
     */
    private Comparator<String> scalingUpComparator() {
        return Comparator
                .comparing(this::getNbKernels)
                .thenComparing(this::getNbPendingRequests, Comparator.reverseOrder());
    }

    // try order of scale down:
    // - kernels above their reserved capacity first
    // - STARTING kernels first
    // - lower load first
    private Comparator<KernelHandle> scalingDownComparator(Map<String, ReservedCapacityRequest<KernelGroupType, KernelDescType>> kernelsWithMinCount) {
        // min() picks the first. Kernels of descriptions at or below their reservation sort last.
        // Then STARTING before others, then lower load ratio: with maxRequests 4, a kernel holding
        // 1 (0.25) goes before one holding 3 (0.75). Counts are read on each comparison, so the
        // order shifts as kernels are sentenced.
        return Comparator
                .comparing((KernelHandle k) -> kernelsWithMinCount.get(k.kernelSpec.kernelDescHash) != null
                        && streamLive(kernels.get(k.kernelSpec.kernelDescHash)).count() <= kernelsWithMinCount.get(k.kernelSpec.kernelDescHash).minKernelCount
                        ? 1 : 0)
                .thenComparing(k -> k.state == KernelState.STARTING ? 0 : 1)
                .thenComparing(k -> k.requests.size() * 1.0 / k.maxRequests);
    }

    /**
     * Steps in order: advance windows, prune the graveyard, purge completed requests, refresh hard
     * limits, sentence dead kernels, kill idle sentenced ones, fail timed-out queued requests.
     */
    private void updateKernelAndRequestStates() {
        int graveyardTimeout = getGraveyardTimeout();
        int graveyardSizeLimit = getGraveyardMaxSize();

        // Advance time windows of kernel request windows
        Stream.concat(kernels.values().stream(), graveyard.stream()).forEach(kernelHandle -> {
            kernelHandle.successfulRequestRateWindow.advanceTick();
            kernelHandle.failedRequestRateWindow.advanceTick();
            kernelHandle.cancelledRequestRateWindow.advanceTick();
            kernelHandle.timedOutRequestRateWindow.advanceTick();
        });

        // Clear dead kernels from the graveyard
        while (!graveyard.isEmpty() && graveyard.get(0).diedAtTime.plus(graveyardTimeout, ChronoUnit.SECONDS).isBefore(Instant.now())) {
            graveyard.removeFirst();
        }
        while (graveyard.size() > graveyardSizeLimit) {
            graveyard.removeFirst();
        }

        // Remove completed requests
        requests.values().removeIf(request -> request.state == RequestState.COMPLETED);

        // Refresh the hard max parallel requests of every active kernel desc for this cycle

        Map<String, Integer> maxRequestsByDescHash = new HashMap<>();
        // The controller is asked once per description. On failure, the first handle's current
        // limit is kept and applied to every handle of that description.
        for (KernelHandle kernelHandle : kernels.values()) {
            String kernelDescHash = kernelHandle.kernelSpec.kernelDescHash;
            if (!maxRequestsByDescHash.containsKey(kernelDescHash)) {
                int maxRequests = kernelHandle.maxRequests;
                try {
                    maxRequests = controller.getHardMaxParallelRequests(kernelHandle.kernelSpec.kernelDesc);
                } catch (Throwable e) {
                    errorDedup("[" + kernelDescHash + "] Failed to refresh hard max parallel requests, retaining the previous limit (" + maxRequests + ")", e);
                }
                maxRequestsByDescHash.put(kernelDescHash, maxRequests);
            }
            kernelHandle.maxRequests = maxRequestsByDescHash.get(kernelDescHash);
        }

        // Sentence ready kernels that died
        for (KernelHandle kernelHandle : kernels.values()) {
            // Only READY and SENTENCED kernels are probed; a probe that throws counts as dead.
            if (kernelHandle.state != KernelState.READY && kernelHandle.state != KernelState.SENTENCED) continue;

            boolean isAlive;
            try {
                isAlive = controller.isAlive(kernelHandle.kernel);
            } catch (Throwable e) {
                logger.error("[" + kernelHandle.kernelSpec.kernelDescHash + "] Failed to assess if kernel " + controller.getKernelId(kernelHandle.kernel) + " is alive: kernel will be considered dead", e);
                isAlive = false;
            }

            if (!isAlive) {
                if (kernelHandle.deathReason == null) {
                    logger.error("[" + kernelHandle.kernelSpec.kernelDescHash + "] Kernel " + controller.getKernelId(kernelHandle.kernel) + " seems to have died");
                    kernelHandle.deathReason = DeathReason.FAIL_RUNNING;
                }
                // The kernel is sentenced before its requests are failed, so handleResponse skips
                // the controller failure action, which applies only to READY kernels. The copy is
                // needed because handleResponse removes each request from this set.
                kernelHandle.sentence();
                new ArrayList<>(kernelHandle.requests).forEach(r -> handleResponse(r, null, new RuntimeException("Kernel died")));
            }
        }

        // Kill the kernels that have been sentenced
        for (KernelHandle kernelHandle : kernels.values()) {
            // Also kills kernels sentenced just above. Removal from kernels happens later in
            // handleKilledKernel on another thread, which needs the monitor, so this loop is not
            // disturbed.
            if (kernelHandle.state == KernelState.SENTENCED && kernelHandle.requests.isEmpty()) {
                logger.info("[" + kernelHandle.kernelSpec.kernelDescHash + "] Killing kernel " + controller.getKernelId(kernelHandle.kernel));
                initiateKillKernel(kernelHandle);
            }
        }

        // Fail requests that have been timed out
        for (String kernelHash : requests.keySet()) {
            // The controller is asked with the first request's description; null means no queue
            // timeout for that description.
            Long queuedTimeout = requests.get(kernelHash).stream()
                    .filter(Objects::nonNull)
                    .findFirst()
                    .map(firstRequest -> controller.getQueuedRequestTimeoutInNs(firstRequest.kernelSpec.kernelDesc))
                    .orElse(null);

            if (queuedTimeout == null) {
                // Timeout not supported, or no request queued
                continue;
            }

            for (Request<?> request : requests.get(kernelHash)) {
                if (request.state != RequestState.QUEUED) continue;

                // Requests are in arrival order, so the first queued one still within the timeout
                // ends the scan. Example: timeout 5e9 ns; a request queued 6 s ago is failed with
                // TimeoutException, and one queued 3 s ago stops the loop.
                if (System.nanoTime() - request.arrivedAtTime < queuedTimeout) {
                    // The rest is newer
                    break;
                }

                logger.warn("[" + request.kernelSpec.kernelDescHash + "] Request " + request.id + " timed out, cancelling");
                handleResponse(request, null, new TimeoutException("Request timed out in queue"));
            }
        }
    }

    /**
     * Runs on the maintenance pool when a start future completes. A handle already removed from
     * kernels is ignored. A kernel sentenced while starting matches neither branch and is killed
     * by the next state update.
     */
    private synchronized void handledKernelStarted(KernelPool<KernelType, KernelGroupType, KernelDescType>.KernelHandle kernelHandle) {
        if (!kernels.values().contains(kernelHandle)) {
            // do nothing
            return;
        }

        // A kill issued before the start finished may not have taken effect, so it is issued
        // again.
        if (kernelHandle.state == KernelState.DYING) {
            logger.info("[" + kernelHandle.kernelSpec.kernelDescHash + "] Kernel was possibly killed while starting, re-killing it just in case");
            killKernelSafely(kernelHandle);

        } else if (kernelHandle.state == KernelState.STARTING) {
            try {
                // Throws when the start failed, sending control to the catch block.
                DKUCompletableFuture.collectResponse(kernelHandle.startingFuture);

                lastStartupFailure.remove(kernelHandle.kernelSpec.kernelDescHash);

                kernelHandle.readyAtTime = Instant.now();
                kernelHandle.state = KernelState.READY;
                logger.info("[" + kernelHandle.kernelSpec.kernelDescHash + "] Kernel started with id: " + controller.getKernelId(kernelHandle.kernel));
                // Wakes the dispatcher so queued requests reach the new READY kernel without
                // waiting out its 1 s wait.
                notifyAll();

            } catch (Throwable e) {
                if (kernelHandle.deathReason == null) kernelHandle.deathReason = DeathReason.FAIL_START;
                logger.error("[" + kernelHandle.kernelSpec.kernelDescHash + "] Failed to start kernel " + controller.getKernelId(kernelHandle.kernel) + ", aborting queued request(s)", e);
                // A STARTING kernel has no requests, so the next state update kills it.
                kernelHandle.sentence();

                lastStartupFailure.put(kernelHandle.kernelSpec.kernelDescHash, Instant.now());

                // Abort the requests waiting for this kind of kernel, if there does not exist a READY kernel for this kind
                abortQueuedRequestsIfNeeded(kernelHandle.kernelSpec.kernelDescHash, e);
            }
        }
    }

    /**
     * Fails the description's queued requests with the given error, but only when it has no READY
     * kernel left to serve them.
     */
    private void abortQueuedRequestsIfNeeded(String hash, Throwable e) {
        if (kernels.get(hash).stream().filter(k -> k.state == KernelState.READY).findFirst().isEmpty()) {
            List<Request<?>> queuedRequestsForHash = requests.get(hash).stream().filter(r -> r.state == RequestState.QUEUED).toList();

            queuedRequestsForHash.forEach(r -> handleResponse(r, null, e));
        }
    }

    /**
     * Marks the kernel DYING and kills it; the warning flags a kill issued before startKernel
     * finished.
     */
    private synchronized void initiateKillKernel(KernelHandle kernelHandle) {
        kernelHandle.state = KernelState.DYING;

        if (!kernelHandle.startingFuture.isDone()) {
            logger.warn("[" + kernelHandle.kernelSpec.kernelDescHash + "] Kernel " + controller.getKernelId(kernelHandle.kernel) + " is being killed before it started");
        }

        killKernelSafely(kernelHandle);
    }

    /**
     * A throwing kill, or one returning null, becomes a failed future, so handleKilledKernel
     * always runs and records the error.
     */
    private synchronized void killKernelSafely(KernelHandle kernelHandle) {
        CompletableFuture<Void> killFuture;

        try {
            killFuture = controller.killKernel(kernelHandle.kernel);
            if (killFuture == null) {
                throw new NullPointerException("Expected killKernel() to return a CompletableFuture but got null");
            }
        } catch (Throwable e) {
            killFuture = CompletableFuture.failedFuture(e);
        }

        killFuture.whenCompleteAsync((r, ex) -> handleKilledKernel(kernelHandle, ex), maintenanceThreadPool);
    }

    /**
     * Builds the strategy lazily on the first call for a description; it is removed again when the
     * description has no request and no kernel.
     */
    private synchronized StrategyAndCurrentParams getOrCreateScalingStrategy(KernelSpec<KernelGroupType, KernelDescType> kernelSpec) {
        return scalingStrategies.computeIfAbsent(kernelSpec.kernelDescHash, h -> {
            KernelScalingStrategy newStrategy = scalingStrategyBuilder.buildKernelStrategy(kernelSpec, logger);
            StrategyAndCurrentParams strategyAndCurrentParams = new StrategyAndCurrentParams();
            strategyAndCurrentParams.strategy = newStrategy;
            logger.infoV("[%s] Creating a new scaling strategy", kernelSpec.kernelDescHash);
            return strategyAndCurrentParams;
        });
    }

    private synchronized void handleKilledKernel(
            KernelPool<KernelType, KernelGroupType, KernelDescType>.KernelHandle kernelHandle,
            Throwable ex) {
        // remove() is false when the handle was already handled, for example after a repeated kill
        // or after shutdown cleared kernels, so a handle is added to the graveyard only once.
        if (!kernels.remove(kernelHandle.kernelSpec.kernelDescHash, kernelHandle)) {
            // already handled
            return;
        }

        // Drops the group link once the description has no handles left, keeping group sizes in
        // tryScaleUp exact.
        if (kernels.get(kernelHandle.kernelSpec.kernelDescHash).isEmpty()) {
            groupHashToDescHash.remove(kernelHandle.kernelSpec.kernelGroupHash, kernelHandle.kernelSpec.kernelDescHash);
        }

        if (ex != null) {
            logger.error("[" + kernelHandle.kernelSpec.kernelDescHash + "] Error while killing kernel " + controller.getKernelId(kernelHandle.kernel) + ". Resources may leak as a result.", ex);
            kernelHandle.deathError = ExceptionUtils.formatMessage(ex);
        }
        kernelHandle.state = KernelState.DEAD;
        kernelHandle.diedAtTime = Instant.now();

        int graveyardSizeLimit = getGraveyardMaxSize();
        // Trimming before the add keeps the graveyard at or below its size limit.
        while (graveyard.size() >= graveyardSizeLimit) {
            graveyard.removeFirst();
        }

        graveyard.add(kernelHandle);

        // Wakes the dispatcher, which may be waiting for capacity.
        notifyAll();
    }

    //// Requests Management ////

    private <ResponseType> void dispatchRequest(KernelHandle kernelHandle, Request<ResponseType> req) {
        logger.debug("[" + kernelHandle.kernelSpec.kernelDescHash + "] Dispatching request " + req.id + " to kernel " + controller.getKernelId(kernelHandle.kernel));
        // The request is attached and marked DISPATCHED before execute runs; completion callbacks
        // run on other threads and need the monitor, so they observe this state.
        req.kernelHandle = kernelHandle;
        kernelHandle.requests.add(req);
        req.state = RequestState.DISPATCHED;
        req.dispatchedAtTime = System.nanoTime();

        CompletableFuture<ResponseType> execFuture;
        try {
            // A throwing execute, or one returning null, is turned into a failed future so
            // completion goes through the same path.
            execFuture = req.run.execute(kernelHandle.kernel);
            if (execFuture == null) {
                throw new NullPointerException("Expected execute() to return a CompletableFuture but got null");
            }
        } catch (Throwable e) {
            execFuture = CompletableFuture.failedFuture(e);
        }

        try {
            Integer requestExecutionTimeoutSeconds = controller.getRequestExecutionTimeoutSeconds(kernelHandle.kernelSpec.kernelDesc);
            if (requestExecutionTimeoutSeconds != null) {
                // orTimeout fails this same future with a TimeoutException once the limit passes.
                execFuture.orTimeout(requestExecutionTimeoutSeconds, TimeUnit.SECONDS);
            }
        } catch (Throwable e) {
            logger.errorV(e, "[%s] Couldn't retrieve execution timeout for request %s dispatched to kernel %s. " +
                            "Defaulting to none.",
                    kernelHandle.kernelSpec.kernelDescHash, req.id, controller.getKernelId(kernelHandle.kernel));
        }

        CompletableFuture<ResponseType> finalExecFuture = execFuture;

        // When the result future finishes first, for example when the caller cancels a dispatched
        // request or the kernel is force stopped, the execution is cancelled. The execution
        // callback below then reaches handleResponse with a CancellationException.
        req.resultFuture.whenCompleteAsync((responseType, throwable) -> {
            if (!finalExecFuture.isDone()) {
                finalExecFuture.cancel(true);
            }
        }, requestCompletionHandlerThreadPool);

        execFuture.whenCompleteAsync((responseType, throwable) -> {
            if (throwable instanceof TimeoutException) {
                // The execution timeout is relabelled to tell it apart from a queue timeout; it is
                // still counted as a timeout.
                handleResponse(req, responseType, new TimeoutException("Request timed out during execution"));
            } else {
                handleResponse(req, responseType, throwable);
            }
        }, requestCompletionHandlerThreadPool);
    }

    /**
     * Dispatches, then parks in wait(1000), which releases the monitor. notifyAll in handle(),
     * handleResponse, handledKernelStarted and handleKilledKernel wakes it early, and an interrupt
     * from shutdownNow ends it.
     */
    private synchronized void dispatchForever() {
        while (true) {
            try {
                dispatch();
            } catch (Throwable e) {
                logger.error("KernelPool dispatcher loop failed", e);
            }

            try {
                wait(1000);
            } catch (InterruptedException e) {
                logger.error("KernelPool dispatcher thread interrupted", e);
                return;
            }
        }
    }

    @VisibleForTesting
    synchronized void dispatch() {
        boolean missingKernel = false;
        for (String hash : requests.keySet()) {
            // The READY list is taken once per description, but load is read live, so each
            // dispatch raises the next choice's view. Example with maxRequests 2 and loads 0 and
            // 1: three requests fill both kernels to 2, and a fourth sets missingKernel.
            List<KernelHandle> availableKernels = kernels.get(hash).stream()
                    .filter(k -> k.state == KernelState.READY)
                    .toList();
            for (Request<?> request : requests.get(hash)) {
                if (request.state == RequestState.QUEUED) {
                    KernelHandle leastBusyKernel = availableKernels.stream()
                            .filter(k -> k.requests.size() < k.maxRequests && controller.isAlive(k.kernel))
                            .min(Comparator.comparingInt(k -> k.requests.size()))
                            .orElse(null);
                    if (leastBusyKernel == null) {
                        missingKernel = true;
                        break;
                    }
                    dispatchRequest(leastBusyKernel, request);
                }
            }
        }

        // A queued request found no kernel: try scaling up without waiting for the next maintenance tick
        if (missingKernel && intraTickAutoscaleCounter < MAX_INTRA_TICK_AUTOSCALE) {
            intraTickAutoscaleCounter++;
            autoscaleKernelPool(true);
        }
    }

    /**
     * Idempotent. It stops the three executors, fails dispatched and queued futures directly
     * without counting outcomes, issues kills, and clears kernels, requests and group links. The
     * graveyard is kept.
     */
    public synchronized void shutdown() {
        logger.info("Shutting down kernel pool");
        if (closed) {
            logger.info("KernelPool is already closed");
            return;
        }
        closed = true;

        maintenanceThreadPool.shutdownNow();
        dispatcherThreadPool.shutdownNow();
        requestCompletionHandlerThreadPool.shutdownNow();

        for (KernelHandle kernelHandle : kernels.values()) {
            for (Request<?> req : kernelHandle.requests) {
                // Futures already completed stay as they are, since completeExceptionally has no
                // effect on them.
                req.resultFuture.completeExceptionally(new RuntimeException("Kernel pool shutdown"));
            }
            kernelHandle.requests.clear();
            logger.info("[" + kernelHandle.kernelSpec.kernelDescHash + "] Killing kernel " + controller.getKernelId(kernelHandle.kernel));
            kernelHandle.state = KernelState.DYING;
            killKernelSafely(kernelHandle);
        }

        for (Request<?> req : requests.values()) {
            req.resultFuture.completeExceptionally(new RuntimeException("Kernel pool shutdown"));
        }

        requests.clear();
        kernels.clear();
        groupHashToDescHash.clear();
        logger.info("Shutdown completed");
    }

    /**
     * Handle count for the description in any state, used as the first scale-up sort key.
     */
    private Integer getNbKernels(String hash) {
        return kernels.get(hash).size();
    }

    /**
     * Keeps every state except DYING and SENTENCED; inside kernels that means STARTING and READY.
     */
    private Stream<KernelHandle> streamLive(Collection<KernelHandle> kernels) {
        return kernels.stream()
                .filter(k -> k.state != KernelState.DYING && k.state != KernelState.SENTENCED);
    }

    /**
     * Boxed so it can serve as a comparator key.
     */
    private Long getNbPendingRequests(String hash) {
        return requests.get(hash).stream()
                .filter(r -> r.state == RequestState.QUEUED)
                .count();
    }

    public synchronized void clearKernels(Predicate<KernelDescType> kernelDescPredicate, DeathReason reason) {
        clearKernels(kernelDescPredicate, reason, false);
    }

    /**
     * With force, matching kernels in any state, DYING included, have their requests failed and
     * are killed now. Without it, non-DYING kernels are sentenced and are killed once their
     * requests drain.
     */
    public synchronized void clearKernels(Predicate<KernelDescType> kernelDescPredicate, DeathReason reason, boolean force) {
        if (force) {
            kernels.values().stream()
                    .filter(kernelHandle -> kernelDescPredicate.test(kernelHandle.kernelSpec.kernelDesc))
                    .forEach(k -> forceStopKernel(k, reason));
        } else {
            kernels.values().stream()
                    .filter(kernelHandle -> kernelHandle.state != KernelState.DYING && kernelDescPredicate.test(kernelHandle.kernelSpec.kernelDesc))
                    .forEach(k -> scaleDown(k, reason));
        }
    }

    /**
     * Cancels matching requests, queued or dispatched; a dispatched one is counted as cancelled,
     * and its execution is cancelled through the listener set in dispatchRequest.
     */
    public synchronized void clearRequests(Predicate<KernelDescType> kernelDescPredicate) {
        for (Request<?> req : new ArrayList<>(requests.values())) {
            if (kernelDescPredicate.test(req.kernelSpec.kernelDesc)) {
                handleResponse(req, null, new CancellationException("Cancelled"));
            }
        }
    }

    public synchronized void killAllKernels(DeathReason reason) {
        clearKernels((kernelDesc) -> true, reason);
    }

    public synchronized void killAllRequests() {
        for (Request<?> req : new ArrayList<>(requests.values())) {
            handleResponse(req, null, new CancellationException("Cancelled"));
        }
    }

    /**
     * Only a STARTING or READY kernel with that id is sentenced; an unknown id does nothing.
     */
    public synchronized void killKernel(String kernelId, DeathReason reason) {
        kernels.values().stream()
                .filter(kernelHandle -> controller.getKernelId(kernelHandle.kernel).equals(kernelId))
                .filter(k -> k.state == KernelState.STARTING || k.state == KernelState.READY)
                .findAny()
                .ifPresent(k -> scaleDown(k, reason));
    }

    /**
     * Returns false when no STARTING, READY or SENTENCED kernel has that id.
     */
    public synchronized boolean forceStopKernel(String kernelId, DeathReason reason) {
        Optional<KernelHandle> optKernel = kernels.values().stream()
                .filter(kernelHandle -> controller.getKernelId(kernelHandle.kernel).equals(kernelId))
                .filter(k -> k.state == KernelState.STARTING || k.state == KernelState.READY || k.state == KernelState.SENTENCED)
                .findFirst();

        if (optKernel.isEmpty()) {
            return false;
        }

        KernelHandle kernel = optKernel.get();
        forceStopKernel(kernel, reason);

        return true;
    }

    private synchronized void forceStopKernel(KernelHandle kernel, DeathReason reason) {
        // The futures are failed directly and the set is cleared. The requests themselves reach
        // COMPLETED later, when the cancelled executions reach handleResponse. DYING also keeps
        // the controller failure action from applying.
        for (Request<?> req : kernel.requests) {
            req.resultFuture.completeExceptionally(new InterruptedException("Kernel force stopped"));
        }
        kernel.requests.clear();
        logger.info("[" + kernel.kernelSpec.kernelDescHash + "] Force stopping kernel " + controller.getKernelId(kernel.kernel));
        kernel.state = KernelState.DYING;
        kernel.deathReason = reason;

        killKernelSafely(kernel);
    }

    public Optional<SmartLogTail> getKernelLogs(String id) {
        List<KernelHandle> allKernels;
        // Only the list copy is made under the monitor; log retrieval runs outside it.
        synchronized (this) {
            allKernels = getAllKernelsIncludingGraveyard();
        }

        return allKernels.stream()
                .filter(kernelHandle -> controller.getKernelId(kernelHandle.kernel).equals(id))
                .map(handle -> controller.getKernelLog(handle.kernel))
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * Objects.equals lets kernels whose id is null be compared without failing.
     */
    public synchronized Optional<KernelDescType> getKernelDescByKernelId(String kernelId) {
        return getAllKernelsIncludingGraveyard()
                .stream()
                .filter(kernelHandle -> Objects.equals(controller.getKernelId(kernelHandle.kernel), kernelId))
                .map(kernelHandle -> kernelHandle.kernelSpec.kernelDesc)
                .findFirst();
    }

    public synchronized Optional<String> getKernelIdFiltered(Predicate<KernelDescType> kernelDescPredicate) {
        // Newest matching kernel by start time, graveyard included; handles never started are
        // skipped.
        return Stream.concat(kernels.values().stream(), graveyard.stream())
                .filter(kh -> kernelDescPredicate.test(kh.kernelSpec.kernelDesc))
                .filter(kh -> kh.startingAtTime != null)
                .sorted(Comparator.comparing(kh -> kh.startingAtTime, Comparator.reverseOrder()))
                .map(handle -> controller.getKernelId(handle.kernel))
                .filter(Objects::nonNull)
                .findFirst();
    }

    private List<KernelHandle> getAllKernelsIncludingGraveyard() {
        List<KernelHandle> allKernels = new ArrayList<>(kernels.values());
        allKernels.addAll(graveyard);

        return allKernels;
    }

    /**
     * Read on every maintenance run; 7200 seconds when the parameter is unset.
     */
    public static int getGraveyardTimeout() {
        return DKUApp.getParams().getIntParam("dku.kernelpool.graveyardTimeoutInS", 7200);
    }

    /**
     * Read on every run and every death; 100 handles when the parameter is unset.
     */
    public static int getGraveyardMaxSize() {
        return DKUApp.getParams().getIntParam("dku.kernelpool.graveyardSizeLimit", 100);
    }

    /**
     * Kernel-specific hooks the pool calls under its monitor; defaults give no reserved capacity,
     * no group limit, no timeouts, and never outdated.
     */
    public interface KernelController<KernelType, KernelGroupType, KernelDescType extends KernelGroupType> {
        /**
         * Builds the kernel object only; the pool calls startKernel next.
         */
        @NonNull KernelType createKernel(KernelDescType kernelDesc);

        @NonNull CompletableFuture<Void> startKernel(KernelType kernel, KernelDescType kernelDesc);

        /**
         * Global limit on live kernels; tryScaleUp compares it with all handles, while scale-downs
         * compare it with live kernels.
         */
        int getGlobalMaxKernelCount();

        int getAutoscaleTimeWindowSeconds(KernelDescType kernelDesc);

        default int getMinimumRetentionTimeSeconds(KernelDescType kernelDesc) {
            return 0;
        }

        /**
         * Concurrency cap used by dispatch; the soft value below is what strategies see.
         */
        int getHardMaxParallelRequests(KernelDescType kernelDesc);

        int getSoftMaxParallelRequests(KernelDescType kernelDesc);

        @NonNull CompletableFuture<Void> killKernel(KernelType kernel);

        /**
         * Probed by dispatch before each choice and by every maintenance run for READY and
         * SENTENCED kernels.
         */
        boolean isAlive(KernelType kernel);

        String getKernelId(KernelType kernel);

        /**
         * Null disables the queue timeout for a description.
         */
        default @Nullable Long getQueuedRequestTimeoutInNs(KernelDescType kernelDesc) {
            return null;
        }

        default @NonNull Collection<ReservedCapacityRequest<KernelGroupType, KernelDescType>> getKernelsWithMinCount() {
            return Collections.emptyList();
        }

        /**
         * Null means the group has no limit; 0 makes queued requests of descriptions without a
         * live kernel fail.
         */
        default @Nullable Integer getMaxKernelCount(KernelGroupType kernelGroup) {
            return null;
        }

        default boolean isOutdated(KernelDescType kernelDesc) {
            return false;
        }

        default boolean canScaleDownOutdated(KernelDescType kernelDesc, int nConsecutiveIterationsWithNoRequest) {
            // By default an outdated description is scaled down after one maintenance run without
            // requests.
            return nConsecutiveIterationsWithNoRequest > 0;
        }

        default @Nullable Object dumpKernelDescForDebug(KernelDescType kernelDesc) {
            return kernelDesc;
        }

        /**
         * Asked only when a request on a READY kernel fails; KEEP_KERNEL leaves the kernel as it
         * is.
         */
        default FailureHandlingStrategy kernelActionOnRequestFailure(KernelDescType kernelDesc, Throwable throwable) {
            return FailureHandlingStrategy.KEEP_KERNEL;
        }

        default @Nullable Integer getRequestExecutionTimeoutSeconds(KernelDescType kernelDesc) {
            return null;
        }

        default @Nullable SmartLogTail getKernelLog(KernelType kernel) {
            return null;
        }

        default @Nullable String getPodName(KernelType kernel) {
            return null;
        }

        default @Nullable String getModelId(KernelType kernel) {
            return null;
        }
    }

    /**
     * The pool compares specs only through their hash strings, so equal hashes share kernels and
     * limits whatever the objects are.
     */
    public static class KernelSpec<KernelGroupType, KernelDescType extends KernelGroupType> {
        final @NonNull KernelDescType kernelDesc;
        final @NonNull String kernelDescHash;
        final @NonNull KernelGroupType kernelGroup;
        final @NonNull String kernelGroupHash;

        public KernelSpec(@NonNull KernelDescType kernelDesc, @NonNull String kernelDescHash, @NonNull KernelGroupType kernelGroup, @NonNull String kernelGroupHash) {
            this.kernelDesc = kernelDesc;
            this.kernelDescHash = kernelDescHash;
            this.kernelGroup = kernelGroup;
            this.kernelGroupHash = kernelGroupHash;
        }
    }

    /**
     * Asks for at least minKernelCount kernels of one description; the pool may clamp it to the
     * group limit.
     */
    public static class ReservedCapacityRequest<KernelGroupType, KernelDescType extends KernelGroupType> extends KernelSpec<KernelGroupType, KernelDescType> {
        int minKernelCount;

        public ReservedCapacityRequest(int minKernelCount, @NonNull KernelDescType kernelDesc, @NonNull String kernelDescHash, @NonNull KernelGroupType kernelGroup, @NonNull String kernelGroupHash) {
            super(kernelDesc, kernelDescHash, kernelGroup, kernelGroupHash);
            this.minKernelCount = minKernelCount;
        }

        public ReservedCapacityRequest(int minKernelCount, KernelSpec<KernelGroupType, KernelDescType> kernelSpec) {
            this(minKernelCount, kernelSpec.kernelDesc, kernelSpec.kernelDescHash, kernelSpec.kernelGroup, kernelSpec.kernelGroupHash);
        }
    }

    public enum FailureHandlingStrategy {
        /**
         * KEEP_KERNEL does nothing, SENTENCE_KERNEL lets the other dispatched requests finish
         * first, and KILL_KERNEL cancels them so the kernel is killed at the next state update.
         */
        KEEP_KERNEL,
        KILL_KERNEL,
        SENTENCE_KERNEL
    }

    public interface Run<ResponseType, KernelType> {
        @NonNull CompletableFuture<ResponseType> execute(KernelType kernel);
    }

    /**
     * Queues a request and returns its future. Errors, including a closed pool, come back as a
     * failed future rather than an exception.
     */
    public synchronized <ResponseType> CompletableFuture<ResponseType> handle(Run<ResponseType, KernelType> payload,
                                                                              KernelDescType kernelDesc,
                                                                              String kernelDescHash,
                                                                              KernelGroupType kernelGroup,
                                                                              String kernelGroupHash,
                                                                              Object requestPayload) {
        try {
            if (closed) {
                throw new RuntimeException("KernelPool is already closed");
            }

            Request<ResponseType> r = new Request<>();

            r.id = "R" + (requestCounter++);
            r.run = payload;
            r.kernelSpec = new KernelSpec<>(kernelDesc, kernelDescHash, kernelGroup, kernelGroupHash);
            r.arrivedAtTime = System.nanoTime();
            r.requestPayload = requestPayload;
            r.state = RequestState.QUEUED;
            r.resultFuture = new CompletableFuture<>();
            // Covers early failure or cancellation by the caller while still queued: the request
            // is marked completed so it is never dispatched. Dispatched requests are covered in
            // dispatchRequest.
            r.resultFuture.whenCompleteAsync((response, throwable) -> {
                synchronized (this) {
                    // When the result future fails while the request is still queued,
                    // mark the request as completed with that failure
                    if (throwable != null && r.state == RequestState.QUEUED) {
                        handleResponse(r, null, throwable);
                    }
                }
            }, requestCompletionHandlerThreadPool);
            logger.debug("[" + kernelDescHash + "] Enqueuing request " + r.id + ": "
                         + JSON.sampleJson(requestPayload, MAX_JSON_SAMPLE_LOG_LENGTH));

            requests.put(kernelDescHash, r);
            // Wakes the dispatcher to try the new request at once.
            notifyAll();

            return r.resultFuture;

        } catch (Throwable e) {
            logger.error("[" + kernelDescHash + "] Error occurred while handling request", e);
            return CompletableFuture.failedFuture(e);
        }
    }

    public synchronized <ResponseType> CompletableFuture<ResponseType> handle(Run<ResponseType, KernelType> payload,
                                                                              KernelDescType kernelDesc,
                                                                              String kernelDescHash,
                                                                              Object requestPayload) {
        // The description serves as its own group, with the description hash as group hash.
        return handle(payload, kernelDesc, kernelDescHash, kernelDesc, kernelDescHash, requestPayload);
    }

    /**
     * Completes a request once. It detaches it from its kernel first, even when already completed,
     * classifies the outcome, updates counters, and may sentence the kernel. The caller's future
     * is completed on the completion pool.
     */
    private synchronized <ResponseType> void handleResponse(Request<ResponseType> request, ResponseType response, Throwable throwable) {
        if (request.kernelHandle != null) {
            request.kernelHandle.requests.remove(request);
        }

        // Later calls, for example from a cancelled execution after a timeout, stop here.
        if (request.state == RequestState.COMPLETED) {
            return;
        }

        request.state = RequestState.COMPLETED;
        request.completedAtTime = System.nanoTime();

        String status;
        // Classified by exception type: a CancellationException counts as cancelled, a
        // TimeoutException as a timeout, anything else as failed.
        if (throwable == null) status = "successful";
        else if (throwable instanceof CancellationException) status = "cancelled";
        else if (throwable instanceof TimeoutException) status = "timeout";
        else status = "failed";

        if (logger.isDebugEnabled()) {
            logger.debugV("[%s] Handling response for request %s (%s): %s",
                    request.kernelSpec.kernelDescHash, request.id, status, JSON.sampleJson(response, MAX_JSON_SAMPLE_LOG_LENGTH));
        }

        KernelHandle kernelHandle = request.kernelHandle;

        if (kernelHandle != null) {
            switch (status) {
                case "cancelled" -> {
                    kernelHandle.nbCancelledRequests++;
                    kernelHandle.cancelledRequestRateWindow.increment();
                }
                case "failed" -> {
                    kernelHandle.nbFailedRequests++;
                    kernelHandle.failedRequestRateWindow.increment();
                }
                case "successful" -> {
                    kernelHandle.nbSuccessfulRequests++;
                    kernelHandle.successfulRequestRateWindow.increment();
                }
                case "timeout" -> {
                    kernelHandle.nbTimedOutRequests++;
                    kernelHandle.timedOutRequestRateWindow.increment();
                }
            }

            // The failure action applies only to a READY kernel, so requests failed after
            // sentencing or during a forced stop trigger nothing further.
            if (throwable != null && kernelHandle.state == KernelState.READY) {
                FailureHandlingStrategy action = controller.kernelActionOnRequestFailure(kernelHandle.kernelSpec.kernelDesc, throwable);
                if (action != FailureHandlingStrategy.KEEP_KERNEL) {
                    logger.infoV("[%s] %s kernel %s as request %s is in status '%s'",
                            kernelHandle.kernelSpec.kernelDescHash,
                            action == FailureHandlingStrategy.SENTENCE_KERNEL ? "Sentencing" : "Killing",
                            controller.getKernelId(kernelHandle.kernel),
                            request.id,
                            status);
                    kernelHandle.deathReason = DeathReason.FAIL_REQUEST;
                    kernelHandle.sentence();
                    if (action == FailureHandlingStrategy.KILL_KERNEL) {
                        // The other requests are cancelled recursively; the kernel is already
                        // SENTENCED, so those calls take no action of their own.
                        new ArrayList<>(kernelHandle.requests).forEach(r ->
                                handleResponse(r, null, new CancellationException("Kernel is being stopped following another request failure"))
                        );
                    }
                }
            }
        }

        // A kernel slot may have freed up, so the dispatcher is woken.
        notifyAll();

        // Completing asynchronously keeps the caller's callbacks from running while the monitor is
        // held.
        CompletableFuture.runAsync(() -> {
            if (throwable == null) {
                request.resultFuture.complete(response);
            } else {
                request.resultFuture.completeExceptionally(throwable);
            }
        }, requestCompletionHandlerThreadPool);
    }

    /**
     * Overwrites any previous reason. It works on STARTING kernels too; handledKernelStarted then
     * leaves them SENTENCED instead of marking them READY.
     */
    private synchronized void scaleDown(KernelHandle k, DeathReason reason) {
        logger.info("[" + k.kernelSpec.kernelDescHash + "] Scale down kernel " + controller.getKernelId(k.kernel));
        k.deathReason = reason;
        k.sentence();
    }

    private void scaleDown(String hash, long limit, DeathReason deathReason, Map<String, ReservedCapacityRequest<KernelGroupType, KernelDescType>> kernelsWithMinCount) {
        AtomicBoolean empty = new AtomicBoolean(true);
        // Each pass sentences the best candidate, which then leaves streamLive, so limit passes
        // sentence up to limit different kernels; the debug line appears only when none was found.
        for (int i = 0; i < limit; i++) {
            streamLive(kernels.get(hash))
                    .min(scalingDownComparator(kernelsWithMinCount))
                    .ifPresent(k -> {
                        empty.set(false);
                        scaleDown(k, deathReason);
                    });
        }
        if (empty.get()) {
            logger.debugV("[%s] No eligible kernel to scale down", hash);
        }
    }

    /**
     * Same as the per-description version, with candidates drawn from the whole pool.
     */
    private void scaleDown(long limit, DeathReason deathReason, Map<String, ReservedCapacityRequest<KernelGroupType, KernelDescType>> kernelsWithMinCount) {
        AtomicBoolean empty = new AtomicBoolean(true);
        for (int i = 0; i < limit; i++) {
            streamLive(kernels.values())
                    .min(scalingDownComparator(kernelsWithMinCount))
                    .ifPresent(k -> {
                        empty.set(false);
                        scaleDown(k, deathReason);
                    });
        }
        if (empty.get()) {
            logger.debugV("No eligible kernel to scale down");
        }
    }

    /**
     * Starts one kernel for the spec unless one of these, checked in order, refuses: a recent
     * start failure, the global limit, an outdated description, or the group limit.
     */
    private void tryScaleUp(
            KernelSpec<KernelGroupType, KernelDescType> kernelSpec,
            KernelPoolCache<KernelGroupType, Integer> kernelGroupToMaxKernelCount,
            int globalMaxKernelCount,
            KernelPoolCache<KernelDescType, Boolean> kernelDescIsOutdated) {

        int retryDelay = DKUApp.getParams().getIntParam("dku.kernelpool.retryStartSeconds", DEFAULT_RETRY_START_IN_SEC);
        // Don't attempt to restart a kernel that have failed not too long ago
        if (lastStartupFailure.containsKey(kernelSpec.kernelDescHash)) {
            Instant lastStartFailInstant = lastStartupFailure.get(kernelSpec.kernelDescHash);

            if (lastStartFailInstant.plusSeconds(retryDelay).isAfter(Instant.now())) {
                debugDedup("[" + kernelSpec.kernelDescHash + "] Skipping scale up: "
                        + "this kernel has recently failed to start. We'll retry " + retryDelay + " seconds later.");
                return;
            }
        }

        // Counts all handles, including SENTENCED and DYING, so kernels being killed still take
        // room.
        if (kernels.size() >= globalMaxKernelCount) {
            debugDedup("[" + kernelSpec.kernelDescHash + "] Skipping scale up: global kernel count limit reached.");
            return;
        }

        if (Boolean.TRUE.equals(kernelDescIsOutdated.get(kernelSpec.kernelDesc, kernelSpec.kernelDescHash))) {
            debugDedup("[" + kernelSpec.kernelDescHash + "] Skipping scale up: kernel desc is outdated.");
            return;
        }

        Integer maxKernelsForHash = kernelGroupToMaxKernelCount.get(kernelSpec.kernelGroup, kernelSpec.kernelGroupHash);
        // Example: group limit 3 with description A holding 2 handles and B holding 1 gives 3 ≥ 3,
        // so nothing starts.
        int totalGroupSize = groupHashToDescHash.get(kernelSpec.kernelGroupHash).stream()
                .mapToInt(descHash -> kernels.get(descHash).size())
                .sum();

        if (maxKernelsForHash != null && totalGroupSize >= maxKernelsForHash) {
            debugDedup("[" + kernelSpec.kernelDescHash + "] Skipping scale up: max number of kernels reached for this group.");
            return;
        }

        logger.debug("[" + kernelSpec.kernelDescHash + "] Kernel candidate able to scale up");

        KernelHandle kernelHandle = new KernelHandle();
        try {
            kernelHandle.maxRequests = controller.getHardMaxParallelRequests(kernelSpec.kernelDesc);
            kernelHandle.kernel = controller.createKernel(kernelSpec.kernelDesc);
            if (kernelHandle.kernel == null) {
                throw new NullPointerException("Expected createKernel() to return a CompletableFuture but got null");
            }
        } catch (Throwable e) {
            // A creation failure registers no handle and records no startup failure, so the next
            // run may try again; queued requests fail only if no READY kernel exists.
            logger.error("[" + kernelSpec.kernelDescHash + "] Failed to create kernel, aborting queued request(s)", e);
            abortQueuedRequestsIfNeeded(kernelSpec.kernelDescHash, e);
            return;
        }
        kernelHandle.kernelSpec = kernelSpec;
        kernelHandle.state = KernelState.STARTING;

        logger.info("[" + kernelSpec.kernelDescHash + "] Start new kernel " + controller.getKernelId(kernelHandle.kernel));

        CompletableFuture<Void> kernelStartingFuture;
        try {
            kernelStartingFuture = controller.startKernel(kernelHandle.kernel, kernelSpec.kernelDesc);
            if (kernelStartingFuture == null) {
                throw new NullPointerException("Expected startKernel() to return a CompletableFuture but got null");
            }
        } catch (Throwable e) {
            // A failed start still registers the handle, so handledKernelStarted marks it failed
            // and records the failure time.
            kernelStartingFuture = CompletableFuture.failedFuture(e);
        }

        kernelHandle.startingFuture = kernelStartingFuture;
        kernelHandle.startingAtTime = Instant.now();

        // Registered before the callback is attached; the callback needs the monitor, so it runs
        // only after the current synchronized work ends, even for an already completed future.
        kernels.put(kernelSpec.kernelDescHash, kernelHandle);
        groupHashToDescHash.put(kernelSpec.kernelGroupHash, kernelSpec.kernelDescHash);

        kernelHandle.startingFuture.whenCompleteAsync((r, ex) -> handledKernelStarted(kernelHandle), maintenanceThreadPool);
    }

    /**
     * The loader runs only when the message is not cached, so each message is logged at most once
     * per cache lifetime.
     */
    private void debugDedup(String message) {
        try {
            logCache.get(message, () -> {
                logger.debug(message);
                return true;
            });
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    private void errorDedup(String message, Throwable e) {
        try {
            // The key includes the exception's message and class, so different causes of the same
            // failure are each logged.
            logCache.get(message + e.getMessage() + e.getClass().getName(), () -> {
                logger.error(message, e);
                return true;
            });
        } catch (ExecutionException x) {
            throw new RuntimeException(x);
        }
    }

    //// Debugging ////

    public synchronized void checkInvariants() {
        for (var entry : groupHashToDescHash.entries()) {
            String kernelDescHash = entry.getValue();
            assert !kernels.get(kernelDescHash).isEmpty();
        }

        for (Request<?> request : requests.values()) {
            // The three states exclude one another, so at most one term holds and the XOR demands
            // exactly one.
            assert (request.state == RequestState.QUEUED && request.kernelHandle == null)
                    ^ (request.state == RequestState.DISPATCHED && request.kernelHandle != null
                    && kernels.values().contains(request.kernelHandle) && request.kernelHandle.requests.contains(request))
                    ^ (request.state == RequestState.COMPLETED && (request.kernelHandle == null || !request.kernelHandle.requests.contains(request)));

            assert request.kernelSpec != null;
            assert request.id != null;

            assert request.state != null;
            assert request.resultFuture != null;
            assert request.run != null;
        }

        List<KernelHandle> allKernels = new ArrayList<>();
        allKernels.addAll(kernels.values());
        allKernels.addAll(graveyard);

        for (KernelHandle kernelHandle : allKernels) {
            assert kernelHandle.state != null;
            assert kernelHandle.startingAtTime != null;

            assert kernelHandle.kernelSpec != null;
            assert kernelHandle.kernelSpec.kernelDescHash != null;
            assert kernelHandle.kernelSpec.kernelDesc != null;
            assert kernelHandle.kernelSpec.kernelGroup != null;

            assert kernelHandle.kernel != null;
            assert kernelHandle.startingFuture != null;

            // STARTING and DYING kernels must hold no requests.
            assert (kernelHandle.state != KernelState.DYING && kernelHandle.state != KernelState.STARTING)
                    || kernelHandle.requests.isEmpty();

            // A death reason is set exactly when the kernel is neither READY nor STARTING.
            assert (kernelHandle.deathReason != null)
                    ^ (kernelHandle.state == KernelState.READY || kernelHandle.state == KernelState.STARTING);

            assert (kernelHandle.state != KernelState.DEAD) ^ (kernelHandle.diedAtTime != null);
            assert kernelHandle.state == KernelState.DEAD
                    || groupHashToDescHash.containsKey(kernelHandle.kernelSpec.kernelGroupHash);
            assert kernelHandle.state != KernelState.READY || kernelHandle.readyAtTime != null;
            assert kernelHandle.state != KernelState.SENTENCED || kernelHandle.sentencedAtTime != null;

            for (Request<?> req : kernelHandle.requests) {
                assert requests.values().contains(req);
                assert req.kernelHandle == kernelHandle;
                assert req.state == RequestState.DISPATCHED;
            }
        }
    }

    //// Strategy data holder ////
    public static class RequestSnapshot {
        /**
         * Immutable view given to the scaling strategy so it never touches live requests.
         */
        RequestState state;
        long arrivedAtTime;
        long completedAtTime;

        public RequestSnapshot(RequestState state, long arrivedAtTime, long completedAtTime) {
            this.state = state;
            this.arrivedAtTime = arrivedAtTime;
            this.completedAtTime = completedAtTime;
        }
    }

    public static class KernelSnapshot {
        KernelState state;
        int maxRequests;
        /**
         * maxRequests holds the soft parallel limit passed by the strategy loop, not the handle's
         * hard cap.
         */
        int nbProcessingRequests;

        public KernelSnapshot(KernelState state, int maxRequests, int nbProcessingRequests) {
            this.state = state;
            this.maxRequests = maxRequests;
            this.nbProcessingRequests = nbProcessingRequests;
        }
    }

    //// Dumps ////
    public static class DescStateDump {
        public String kernelDescHash;
        public Object kernelDesc;
        public long nbActiveRequests;
        public long nbPendingRequests;
        public long nbActiveKernels;
        public long nbStartingKernels;
        public @Nullable
        Integer autoscalingTimeWindowSeconds;
        public @Nullable
        Integer autoscalingTargetRequestsPerKernel;
        public double currentLoad;
        public double currentCapacity;
        public long idleTimeSeconds; // time since the kernel became useless
        public Integer minimumRetentionTimeSeconds;
        public List<KernelDump> kernels = new ArrayList<>();
        public List<RequestDump> requests = new ArrayList<>();

        public DescStateDump(String kernelDescHash) {
            this.kernelDescHash = kernelDescHash;
        }
    }

    /**
     * Ordered by description hash, since it is filled from a TreeMap.
     */
    public static class PoolDump extends ArrayList<DescStateDump> {
        public PoolDump(Collection<DescStateDump> descStates) {
            addAll(descStates);
        }

        public DescStateDump get(String descHash) {
            // A missing hash yields a new empty dump, which is not added to the list, rather than
            // null.
            return stream().filter(dsd -> dsd.kernelDescHash.equals(descHash)).findFirst().orElse(new DescStateDump(descHash));
        }

        public Stream<KernelDump> streamKernels() {
            return stream().flatMap(dsd -> dsd.kernels.stream());
        }

        public Stream<RequestDump> streamRequests() {
            return stream().flatMap(dsd -> dsd.requests.stream());
        }

        public static class KernelDump {
            public String id;
            public String podName;
            public String modelId;
            public String kernelDescHash;
            public KernelState state;
            public Long startupTimeMs;
            public Long runningTimeMs;
            public Long sentencedTimeMs;
            public Long deadSinceTimeMs;

            /**
             * Transient, so serializers that skip transient fields leave out these instants while
             * the string forms remain.
             */
            public transient Instant startInstant;
            public transient Instant readyInstant;
            public String startingAtTime;
            public String readyAtTime;
            public String sentencedAtTime;
            public String diedAtTime;
            public DeathReason deathReason;
            public Object kernelDesc;

            public long nbActiveRequests;
            public int nbCancelledRequests;
            public int nbFailedRequests;
            public int nbSuccessfulRequests;
            public int nbTimedOutRequests;

            public int nbRequestsLastMinute;
            public int nbSuccessfulRequestsLastMinute;
            public int nbFailedRequestsLastMinute;
            public int nbCancelledRequestsLastMinute;
            public int nbTimedOutRequestsLastMinute;
            public String deathError;
        }

        public static class RequestDump {
            public String id;
            public RequestState state;
            public long pendingTimeMs;
            /**
             * Null until the request is dispatched.
             */
            public Long processingTimeMs;
            /**
             * Null until the request completes.
             */
            public Long completedSinceTimeMs;
            public long totalTimeMs;
            public String kernelDescHash;
            public String kernelId;
            public Object requestKernelDesc;
            public Object requestPayload;
        }
    }
}
