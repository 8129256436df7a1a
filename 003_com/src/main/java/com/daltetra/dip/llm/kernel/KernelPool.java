package com.daltetra.dip.llm.kernel;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.cache.Cache;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.collect.LinkedHashMultimap;
import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This class retrieves kernels (KernelType) from a pool based on corresponding
 * kernel descriptions (KernelDescType).<br>
 * Kernels and their descriptions are managed by the corresponding KernelController.<br>
 * All management operations are asynchronous. Even retrieving a kernel (dispatching a request)
 * is done asynchronously because the request logic needs to describe its own concurrency logic.
 * @param <KernelType> KernelType and KernelDescType are both used to handle the same concept,
 *        which is a kernel. However, KernelType tends to be a low-level representation of the kernel
 *        (e.g. a process) while KernelDescType represents the "recipe" to create this kernel.<br>
 *        For example, KernelType could be a subprocess while KernelDescType could be the environment
 *        (virtualenv) and code needed to run this python subprocess.<br>
 *        The same kernel type can be used for multiple kernel descriptions. This is something
 *        we typically want to do when multiple requests can be handled using the same complex setup
 *        (typically a large python subprocess with several huggingface models loaded). 
 */

// TODO for debug purpose, also provide:
// - list of active models
// - list of active instances & stats (nb req last minute)
// TODO periodically dump stats in DKU logs for offline retrieval

public class KernelPool<KernelType, KernelDescType> {

    /** Runs maintenance tasks periodically (scaling management, etc.). */
    private final ScheduledExecutorService maintenanceThreadPool;
    /** Detects incoming requests ASAP and starts dispatching to kernel worker threads. */
    private final ExecutorService dispatcherThreadPool;
    /** Signals success/failure callbacks to paused requester threads. */
    private final ExecutorService requestCompletionHandlerThreadPool;

    private final KernelController<KernelType, KernelDescType> controller;
    /** The list of kernels we have in the pool. */
    private final LinkedHashMultimap<String, KernelHandle> kernels = LinkedHashMultimap.create();
    /** The list of requests we have. */
    private final LinkedHashMultimap<String, Request<?>> requests = LinkedHashMultimap.create();
    /** Keeps track of recent startup failures to prevent hammering our infrastructure. */
    private final HashMap<String, Instant> lastStartupFailure = new HashMap<>();
    private final KernelScalingStrategy scalingStrategy;
    private boolean closed = false;
    private final DKULogger logger;
    /** Tells how frequently the isAlive test is done on kernels. */
    private static final long DEFAULT_SCHEDULING_PERIOD_IN_MS = 1000;
    private static final int MAX_JSON_SAMPLE_LOG_LENGTH = 120;
    private static final int DEFAULT_RETRY_START_IN_SEC = 30;
    /** Internal-use counter for consistently naming requests. */
    private long requestCounter;
    /** This cache remembers whether an identical debug message was logged recently. */
    private final Cache<String, Boolean> logCache =
            CacheBuilder.newBuilder().expireAfterWrite(Duration.ofSeconds(60)).build();


    /**
     * Creates the kernel pool and starts background dispatcher and maintenance threads.
     * @param controller the user-provided semantics about kernel management
     * @param scalingStrategyBuilder the strategy used to scale up and down the pool
     * @param kernelPoolThreadFactory the thread factory that KernelPool can use
     * @param logger the logger we use for debugging
     */
    public KernelPool(
            KernelController<KernelType, KernelDescType> controller,
            KernelScalingStrategyBuilder scalingStrategyBuilder,
            KernelPoolThreadFactory kernelPoolThreadFactory,
            DKULogger logger,
            long schedulingPeriodInMs) {
        this.logger = logger;
        this.controller = controller;
        this.scalingStrategy = scalingStrategyBuilder.buildKernelStrategy(logger);
        this.maintenanceThreadPool = kernelPoolThreadFactory.buildMaintenanceThreadPool();
        this.dispatcherThreadPool = kernelPoolThreadFactory.buildDispatcherThreadPool();
        this.requestCompletionHandlerThreadPool = kernelPoolThreadFactory.buildRequestCompletionHandlerThreadPool();
        // The dispatcher loop holds one dispatcher thread until the pool is shut down.
        dispatcherThreadPool.submit(this::dispatchForever);
        // The first maintenance run starts immediately. schedulingPeriodInMs is the pause between
        // the end of one run and the start of the next.
        maintenanceThreadPool.scheduleWithFixedDelay(this::maintainKernels, 0, schedulingPeriodInMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Creates the kernel pool and starts background dispatcher and maintenance threads.
     * @param controller the user-provided semantics about kernel management
     * @param scalingStrategyBuilder the strategy used to scale up and down the pool
     * @param kernelPoolThreadFactory the thread factory that KernelPool can use
     * @param logger the logger we use for debugging
     */
    public KernelPool(
            KernelController<KernelType, KernelDescType> controller,
            KernelScalingStrategyBuilder scalingStrategyBuilder,
            KernelPoolThreadFactory kernelPoolThreadFactory,
            DKULogger logger) {
        this(controller, scalingStrategyBuilder, kernelPoolThreadFactory, logger, DEFAULT_SCHEDULING_PERIOD_IN_MS);
    }


    /**
     * API method that allows to dump the current state of the pool for debugging purposes.
     * @param full when false, only metadata of the dump is returned. A true value allows to add
     *        the kernel descriptions and request payloads to the dump.
     * @return a pool dump to be serialized
     */
    public synchronized PoolDump dump (boolean full) {
        PoolDump dump = new PoolDump();
        for (KernelHandle kernelHandle : kernels.values()) {
            PoolDump.KernelDump kernelDump = new PoolDump.KernelDump();
            kernelDump.group = kernelHandle.kernelDescHash;
            kernelDump.state = kernelHandle.state;
            // Startup time is the full start duration once READY, otherwise the time elapsed so
            // far.
            kernelDump.startupTimeMs = kernelHandle.readyAtTime != null
                    ? ChronoUnit.MILLIS.between(kernelHandle.startingAtTime, kernelHandle.readyAtTime)
                    : ChronoUnit.MILLIS.between(kernelHandle.startingAtTime, Instant.now());
            kernelDump.runningTimeMs = kernelHandle.readyAtTime != null
                    ? ChronoUnit.MILLIS.between(kernelHandle.readyAtTime, Instant.now())
                    : 0;
            kernelDump.id = controller.getKernelId(kernelHandle.kernel);
            // Requests held by a kernel are ATTACHED or DISPATCHED, so assigned here means
            // attached to a starting kernel.
            kernelDump.nbActiveRequests = kernelHandle.requests.stream().filter(r -> r.state == RequestState.DISPATCHED).count();
            kernelDump.nbAssignedRequests = kernelHandle.requests.stream().filter(r -> r.state != RequestState.DISPATCHED).count();
            kernelDump.nbSuccessfulRequests = kernelHandle.nbSuccessfulRequests;
            kernelDump.nbFailedRequests = kernelHandle.nbFailedRequests;
            kernelDump.nbCancelledRequests = kernelHandle.nbCancelledRequests;
            if (full) kernelDump.kernelDesc = controller.dumpKernelPayloadForDebug(kernelHandle.kernelDesc);
            dump.kernels.add(kernelDump);
        }
        for (Request<?> request : requests.values()) {
            PoolDump.RequestDump requestDump = new PoolDump.RequestDump();
            requestDump.id = request.id;
            requestDump.state = request.state;
            // arrivedAtTime comes from System.nanoTime and is only meaningful as a difference.
            requestDump.waitTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - request.arrivedAtTime);
            requestDump.group = request.kernelDescHash;
            requestDump.kernelId = request.kernelHandle != null
                    ? controller.getKernelId(request.kernelHandle.kernel)
                    : "N/A";
            if (full) {
                requestDump.requestKernelDesc = controller.dumpKernelPayloadForDebug(request.kernelDesc);
                requestDump.requestPayload = request.requestPayload;
            }
            dump.requests.add(requestDump);
        }
        return dump;
    }


    /* Used for tests. */
    @VisibleForTesting
    public KernelPool(
            KernelController<KernelType, KernelDescType> controller,
            KernelScalingStrategyBuilder scalingStrategyBuilder,
            KernelPoolThreadFactory kernelPoolThreadFactory) {
        this(controller, scalingStrategyBuilder, kernelPoolThreadFactory, DKULogger.getLogger(KernelPool.class));
    }


    /** Handles timed maintenance tasks: scaling up/down and checking dying kernels. */
    @VisibleForTesting
    synchronized void maintainKernels() {
        // Every exception is caught because an exception escaping a scheduleWithFixedDelay task
        // would cancel all later runs.
        try {
            autoscaleKernelPool();
            updateKernelStates();
        } catch (Exception e) {
            logger.error("KernelManager maintenance task failed", e);
        }
    }

    private void autoscaleKernelPool() {
        int maxKernelCount = controller.getGlobalMaxKernelCount();
        Map<String, Integer> kernelsWithMaxCount = controller.getKernelsWithMaxCount();
        // Make sure reserved capacity is not higher than max capacity
        Map<String, Pair<KernelDescType, Integer>> kernelsWithMinCountRaw = controller.getKernelsWithMinCount();
        Map<String, Pair<KernelDescType, Integer>> kernelsWithMinCount = new HashMap<>();
        // Reserved counts are clamped to the group's maximum. Example: min 5 and max 3 give a
        // reserved count of 3. Entries with a null pair or null count are ignored.
        kernelsWithMinCountRaw.forEach((hash, pair) -> {
            if (pair == null || pair.second == null) return;
            int min = pair.second;
            Integer max = kernelsWithMaxCount.get(hash);
            if (max != null && max < min) {
                kernelsWithMinCount.put(hash, new Pair<>(pair.first, max));
            } else {
                kernelsWithMinCount.put(hash, pair);
            }
        });

        // Compute min strategically-needed kernels (typically based on pending waiting requests)
        KernelScalingStrategy.ScalingResult scalingResult = new KernelScalingStrategy.ScalingResult();
        KernelScalingStrategy.ScalingResult strategyResult = scalingStrategy.execute(
                getRequestSnapshots(), getKernelSnapshots(), controller.getAutoscaleTimeWindowSeconds());
        // The strategy may return null, meaning no change.
        if (strategyResult != null) {
            scalingResult.up.addAll(strategyResult.up);
            scalingResult.down.addAll(strategyResult.down);
        }

        // Check if any group exceeds the max kernels count, if so it gets priority on scaling down
        kernelsWithMaxCount.forEach((hash, maxKernelsForHash) -> {
            if (maxKernelsForHash == null) return;
            long activeKernelsCountForHash = streamLive(kernels.get(hash)).count();
            // Example: 5 live kernels with a group maximum of 3 gives 2 kernels to scale down,
            // picked by scalingDownComparator.
            long excessKernelsCountForHash = activeKernelsCountForHash - maxKernelsForHash;
            if (excessKernelsCountForHash > 0) {
                logger.infoV("[%s] Scaling down %s kernels to comply with max kernels limit %s",
                        hash, excessKernelsCountForHash, maxKernelsForHash);
                scaleDown(hash, excessKernelsCountForHash, kernelsWithMinCount);
            }
        });

        // Never scale-down groups that already have a kernel sentenced or dying
        scalingResult.down.removeIf(hash -> kernels.get(hash).stream().anyMatch(k -> k.state == KernelState.SENTENCED || k.state == KernelState.DYING));

        // Never scale-down groups that have not exceeded reserved capacity
        scalingResult.down.removeIf(hash -> kernelsWithMinCount.get(hash) != null && kernelsWithMinCount.get(hash).second >= streamLive(kernels.get(hash)).count());

        // Scale down as computed by the scaling strategy
        for (String hash : scalingResult.down) {
            logger.debugV("[%s] Scaling down 1 kernel to comply with strategy", hash);
            scaleDown(hash, 1, kernelsWithMinCount);
        }

        // Check if we exceed the max kernels count, if so we must scale down
        long activeKernelsCount = streamLive(kernels.values()).count();
        long roomToMake = activeKernelsCount - maxKernelCount;
        if (roomToMake > 0) {
            logger.infoV("Scaling down %s kernels to comply with global max kernels limit %s", roomToMake, maxKernelCount);
            // STARTING kernels count as live, so they are the first candidates to be removed here.
            scaleDown(roomToMake, kernelsWithMinCount);
        }

        // Making room for each hash that has reserved capacity and has not reached it
        long activeKernelsCount1 = streamLive(kernels.values()).count();
        // Reserved-capacity arithmetic. Example: global max 10 and 10 live kernels; group A
        // reserves 3 with 1 live, group B reserves 2 with 2 live. Requested = 5 and fulfilled =
        // min(1,3)+min(2,2) = 3. Available room = 0, reclaimable = 10-3 = 7, needed = 2, extra
        // needed = 2-0 = 2, so 2 kernels are scaled down. With 5 free slots, extra needed would be
        // -3 and nothing is scaled down.
        long reservedCapacityRequested = kernelsWithMinCount.values().stream().mapToLong(pair -> pair.second).sum();
        long reservedCapacityFulfilled = kernelsWithMinCount.keySet().stream()
                .mapToLong(hash -> Math.min(streamLive(kernels.get(hash)).count(), kernelsWithMinCount.get(hash).second)).sum();
        long availableRoom = maxKernelCount - activeKernelsCount1;
        long reclaimableRoom = activeKernelsCount1 - reservedCapacityFulfilled;
        long neededRoomForReservedCapacity = reservedCapacityRequested - reservedCapacityFulfilled;
        long extraNeededRoomForReservedCapacity = neededRoomForReservedCapacity - availableRoom;
        // Never reclaim more than the kernels that sit above their group's reserved count.
        long roomToMake1 = Math.min(reclaimableRoom, extraNeededRoomForReservedCapacity);
        if (roomToMake1 > 0) {
            logger.infoV("Scaling down additional %s kernels to make room for reserved capacity", roomToMake1);
            scaleDown(roomToMake1, kernelsWithMinCount);
        }

        // Reserved capacity is the first priority, so let's start kernels for hashes that
        // have not reached it
        kernelsWithMinCount.forEach((hash, pair) -> {
            KernelDescType kernelDesc = pair.first;
            int reservedCapacityForHash = pair.second;
            // Counts every kernel of the group, sentenced and dying included, unlike the live
            // counts above.
            long kernelsCountForHash = kernels.get(hash).size();
            if (reservedCapacityForHash > kernelsCountForHash) {
                debugDedup("[" + hash + "] Kernel has not reached reserved capacity (" + kernelsCountForHash + "/" + reservedCapacityForHash + ")");
                // The bound is fixed before the loop. tryScaleUp may skip a start because of
                // backoff or limits, in which case fewer kernels are started this run.
                for (int i = 0; i < reservedCapacityForHash - kernelsCountForHash; i++) {
                    tryScaleUp(kernelDesc, hash, kernelsWithMaxCount, maxKernelCount);
                }
            }
        });

        // Scale up kernels as needed
        scalingResult.up.removeIf(hash -> kernels.get(hash).stream().anyMatch(k -> k.state == KernelState.STARTING));
        // Groups with the fewest kernels go first, then those with the most pending requests.
        scalingResult.up.stream().sorted(scalingUpComparator()).forEach(hash -> {
            Request<?> request = requests.get(hash).stream().filter(req -> req.state == RequestState.QUEUED).findFirst().orElse(null);
            // Groups whose requests are all attached or dispatched have nothing to start a kernel
            // for.
            if (request == null) return;
            tryScaleUp(request.kernelDesc, request.kernelDescHash, kernelsWithMaxCount, maxKernelCount);
        });

        // If the pool is full but we have requests that do not have a suitable kernel for their kernelDescHash, reroute kernels
        if (streamLive(kernels.values()).count() >= maxKernelCount) {
            // A group counts as having a kernel while any handle remains for it, whatever its
            // state.
            List<Request<?>> queuedRequestsWithoutKernel = requests.values().stream().filter(request -> request.state == RequestState.QUEUED && !kernels.containsKey(request.kernelDescHash)).collect(Collectors.toList());
            if (!queuedRequestsWithoutKernel.isEmpty()) {
                Set<String> aboveReservedCapacityKernelHashes = kernels.keySet().stream().filter(hash -> kernelsWithMinCount.get(hash) == null || streamLive(kernels.get(hash)).count() > kernelsWithMinCount.get(hash).second).collect(Collectors.toSet());
                if (aboveReservedCapacityKernelHashes.isEmpty()) {
                    // With every group at or below its reserved count, no kernel can be freed, so
                    // these requests fail at once.
                    queuedRequestsWithoutKernel.forEach(request -> handleResponse(request, null, new RuntimeException("Can't find space to start a new kernel for this request")));
                } else {
                    // At most one idle kernel is sentenced per maintenance run. Its slot frees
                    // only after it is killed and removed, so a later run starts the new kernel.
                    kernels.values().stream()
                            .filter(k -> k.state == KernelState.READY)
                            .filter(k -> k.requests.isEmpty())
                            .filter(k -> aboveReservedCapacityKernelHashes.contains(k.kernelDescHash))
                            .findFirst()
                            .ifPresent(kernel -> {
                                logger.infoV("[%s] Scaling down kernel to free space for other required kernels", kernel.kernelDescHash);
                                scaleDown(kernel);
                            });
                }
            }
        }
    }

    private Comparator<String> scalingUpComparator() {
        return Comparator.comparing(this::getNbKernels)
                .thenComparing(this::getNbPendingRequests, Comparator.reverseOrder());
    }

    private Comparator<KernelHandle> scalingDownComparator(Map<String, Pair<KernelDescType, Integer>> kernelsWithMinCount) {
        // min() picks the first kernel in this order. Kernels of groups at or below their reserved
        // count sort last. STARTING kernels sort first. Then kernels sort by load: requests /
        // maxRequests, e.g. 1 of 4 = 0.25 before 3 of 4 = 0.75.
        return Comparator.comparing((KernelHandle k) -> kernelsWithMinCount.get(k.kernelDescHash) != null && streamLive(kernels.get(k.kernelDescHash)).count() <= kernelsWithMinCount.get(k.kernelDescHash).second ? 1 : 0)
                .thenComparing(k -> k.state == KernelState.STARTING ? 0 : 1)
                .thenComparing(k -> k.requests.size() * 1.0 / k.maxRequests);
    }

    private void updateKernelStates() {
        // Set alive kernels as sentenced if they appear dead
        for (KernelHandle kernelHandle : kernels.values()) {
            // STARTING kernels are not probed; their outcome comes from startingFuture in the next
            // loop.
            if (kernelHandle.state != KernelState.READY && kernelHandle.state != KernelState.SENTENCED) {
                continue;
            }
            if (!controller.isAlive(kernelHandle.kernel)) {
                logger.error("[" + kernelHandle.kernelDescHash + "] Kernel " + controller.getKernelId(kernelHandle.kernel) + " seems to have died");
                // Sentencing before failing the requests moves the kernel out of READY. That way
                // handleResponse does not trigger a second kill through
                // killKernelOnRequestFailure.
                kernelHandle.sentence();
                (new ArrayList<>(kernelHandle.requests)).forEach(r -> handleResponse(r, null, new RuntimeException("Kernel died")));
            }
        }

        // Set starting kernels as started if they are done starting, or kill them if they failed to start
        for (KernelHandle kernelHandle : kernels.values()) {
            if (kernelHandle.state != KernelState.STARTING || !kernelHandle.startingFuture.isDone()) {
                continue;
            }
            try {
                // A failed or exceptional start is expected to surface as an exception here and is
                // handled by the catch block.
                DKUCompletableFuture.collectResponse(kernelHandle.startingFuture);
                // Kernel started successfully
                lastStartupFailure.remove(kernelHandle.kernelDescHash);
                kernelHandle.readyAtTime = Instant.now();
                kernelHandle.state = KernelState.READY;
                logger.info("[" + kernelHandle.kernelDescHash + "] Kernel started with id: " + controller.getKernelId(kernelHandle.kernel));
                // Requests attached while the kernel was starting are dispatched at once rather
                // than waiting for the dispatcher loop. dispatchRequest only changes the request
                // state, so iterating the set here is fine.
                for (Request<?> req: kernelHandle.requests) {
                    if (req.state == RequestState.ATTACHED) {
                        dispatchRequest(kernelHandle, req);
                    }
                }
                this.notifyAll();
            } catch (Exception e) {
                kernelHandle.sentence();
                logger.error("[" + kernelHandle.kernelDescHash + "] Failed to start kernel " + controller.getKernelId(kernelHandle.kernel), e);
                (new ArrayList<>(kernelHandle.requests)).forEach(r -> handleResponse(r, null, e));
                // Recorded after the requests are failed. tryScaleUp reads it to hold back
                // restarts of this group.
                lastStartupFailure.put(kernelHandle.kernelDescHash, Instant.now());
            }
        }

        // Actually kill sentenced kernels
        for (KernelHandle kernelHandle : kernels.values()) {
            // A sentenced kernel is killed only once all its requests have finished. DYING kernels
            // are skipped, so none is killed twice from here.
            if (kernelHandle.state != KernelState.SENTENCED || !kernelHandle.requests.isEmpty()) {
                continue;
            }
            logger.info("[" + kernelHandle.kernelDescHash + "] Killing kernel " + controller.getKernelId(kernelHandle.kernel));
            // initiateKillKernel only changes state. The handle leaves the kernels map later in
            // handleKilledKernel, which needs this monitor, so the map is not modified during this
            // loop.
            initiateKillKernel(kernelHandle);
        }
    }


    private synchronized void initiateKillKernel(KernelHandle kernelHandle) {
        kernelHandle.state = KernelState.DYING;
        if (!kernelHandle.startingFuture.isDone()) {
            logger.warn("[" + kernelHandle.kernelDescHash + "] Kernel " + controller.getKernelId(kernelHandle.kernel) + " is being killed before it started");
        }
        killKernelSafely(kernelHandle);
    }


    private synchronized void killKernelSafely(KernelHandle kernelHandle) {
        CompletableFuture<Void> killFuture;
        try {
            killFuture = controller.killKernel(kernelHandle.kernel);
        } catch (Exception e) {
            killFuture = CompletableFuture.failedFuture(e);
        }
        // Always runs on the maintenance pool, even if killFuture is already complete.
        killFuture.whenCompleteAsync((r, ex) -> handleKilledKernel(kernelHandle, ex), maintenanceThreadPool);
    }


    private synchronized void handleKilledKernel(KernelHandle kernelHandle, Throwable ex) {
        if (ex != null) {
            logger.error("[" + kernelHandle.kernelDescHash + "] Error while killing kernel " + controller.getKernelId(kernelHandle.kernel), ex);
        }
        // Removes only this handle; other kernels of the same group stay.
        kernels.remove(kernelHandle.kernelDescHash, kernelHandle);
        this.notifyAll();
    }


    private <ResponseType> void dispatchRequest(KernelHandle kernelHandle, Request<ResponseType> req) {
        logger.debug("[" + kernelHandle.kernelDescHash + "] Dispatching request " + req.id + " to kernel " + controller.getKernelId(kernelHandle.kernel));
        // The state is set before execute so that a concurrent dump shows it as active. Exceptions
        // thrown by execute are turned into a failed future so they go through handleResponse like
        // any other failure.
        req.state = RequestState.DISPATCHED;
        CompletableFuture<ResponseType> execFuture;
        try {
            execFuture = req.run.execute(kernelHandle.kernel);
        } catch (Exception e) {
            execFuture = CompletableFuture.failedFuture(e);
        }
        final CompletableFuture<ResponseType> finalExecFuture = execFuture;
        // If the caller's future completes first (cancelled, killed by killAllRequests, or failed
        // while attached), stop the in-flight execution. On a plain CompletableFuture the true
        // flag has no effect; cancel only completes it with a CancellationException.
        req.resultFuture.whenCompleteAsync((responseType, throwable) -> {
            // if request has been cancelled, stop waiting for the response
            if (!finalExecFuture.isDone()) {
                finalExecFuture.cancel(true);
            }
        }, requestCompletionHandlerThreadPool);
        // handleResponse is synchronized, so this callback waits for the pool lock on the
        // completion thread pool instead of running inside the caller of dispatchRequest.
        execFuture.whenCompleteAsync(
                (responseType, throwable) -> handleResponse(req, responseType, throwable),
                requestCompletionHandlerThreadPool);
    }


    private synchronized void dispatchForever() {
        while (true) {
            try {
                // TODO optimize for more thread safety (several threads, technically)
                dispatch();
            } catch (Exception e) {
                logger.error("KernelPool dispatcher loop failed", e);
            }
            try {
                // wait releases the pool monitor while sleeping, so other synchronized methods can
                // run even though this loop holds the lock for the life of the thread. notifyAll
                // from handle, handleResponse, handleKilledKernel and a kernel becoming ready
                // wakes it early. Otherwise it polls every second.
                this.wait(1000);
            } catch (InterruptedException e) {
                // shutdownNow on the dispatcher pool interrupts this wait, and returning here ends
                // the loop for good.
                logger.error("KernelPool dispatcher thread interrupted", e);
                return;
            }
        }
    }


    /** Package-private method that dispatches requests to READY kernels with a free slot.<br>
     * Called repeatedly by the dispatcher loop. */
    @VisibleForTesting
    synchronized void dispatch() {
        for (String hash: requests.keySet()) {
            // READY kernels of the group. The free-slot and isAlive checks are redone per request
            // because each dispatch fills a slot.
            List<KernelHandle> availableKernels = kernels.get(hash).stream().filter(k -> k.state == KernelState.READY).collect(Collectors.toList());
            for (Request<?> request : requests.get(hash)) {
                if (request.state != RequestState.QUEUED && request.state != RequestState.ATTACHED) continue;
                KernelHandle leastBusyKernel = availableKernels.stream().filter(k -> k.requests.size() < k.maxRequests && controller.isAlive(k.kernel)).min(Comparator.comparingInt(k -> k.requests.size())).orElse(null);
                // If no kernel of this group has a free slot for this request, none has one for
                // the later requests either, so move on to the next group.
                if (leastBusyKernel == null) break;
                // A request attached to a STARTING kernel can be taken over by a READY kernel. It
                // is detached from the starting kernel, which then starts with fewer requests.
                if (request.state == RequestState.ATTACHED) {
                    // remove this request from the previous kernel
                    request.kernelHandle.requests.remove(request);
                }
                // Linked to the kernel before dispatching so handleResponse can detach it from the
                // kernel on completion.
                request.kernelHandle = leastBusyKernel;
                leastBusyKernel.requests.add(request);
                dispatchRequest(leastBusyKernel, request);
            }
        }
    }


    /**
     * Kills all kernels and stops both the dispatcher and maintenance threads.<br>
     * Requests, queued or assigned to a kernel, are completed with an error.
     */
    public synchronized void shutdown() {
        logger.info("Shutting down kernel pool");
        // Repeated calls are no-ops. Once closed is set, handle rejects new requests.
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
                // These futures are completed directly because the completion thread pool has just
                // been shut down.
                req.resultFuture.completeExceptionally(new RuntimeException("Kernel pool shutdown"));
            }
            kernelHandle.requests.clear();
            logger.info("[" + kernelHandle.kernelDescHash + "] Killing kernel " + controller.getKernelId(kernelHandle.kernel));
            kernelHandle.state = KernelState.DYING;
            killKernelSafely(kernelHandle);
        }
        for (Request<?> req : requests.values()) {
            req.resultFuture.completeExceptionally(new RuntimeException("Kernel pool shutdown"));
        }
        requests.clear();
        // Cleared here, so handlers for kills that finish later have nothing left to remove.
        kernels.clear();
        logger.info("Shutdown completed");
    }

    private Integer getNbKernels(String hash) {
        // Counts kernels in every state.
        return kernels.get(hash).size();
    }

    private Stream<KernelHandle> streamLive(Collection<KernelHandle> kernels) {
        // STARTING and READY kernels count as live. SENTENCED and DYING ones no longer count
        // against the limits in autoscaleKernelPool.
        return kernels.stream().filter(k -> k.state != KernelState.DYING && k.state != KernelState.SENTENCED);
    }

    private Long getNbPendingRequests(String hash) {
        return requests.get(hash).stream().filter(r -> r.state == RequestState.QUEUED || r.state == RequestState.ATTACHED).count();
    }


    /**
     * Clears the pool of kernels regardless of their state, except those already dying.<br>
     * Requests attached to starting kernels are queued again.
     * @param kernelDescPredicate selects the kernels to scale down
     */
    public synchronized void clearKernels(Predicate<KernelDescType> kernelDescPredicate) {
         // scaleDown does not modify the kernels map, so streaming over it is fine. READY kernels
         // keep running their requests until the maintenance loop kills them.
         kernels.values().stream().filter(kernelHandle -> kernelHandle.state != KernelState.DYING && kernelDescPredicate.test(kernelHandle.kernelDesc)).forEach(this::scaleDown);
    }

    /** Scales down all kernels in the pool. */
    public synchronized void killAllKernels() {
        clearKernels(kernelDesc -> true);
    }

    /**
     * Will return a CancellationException for all previously-emitted requests and free up
     * the corresponding threads waiting for a response.
     */
    public synchronized void killAllRequests() {
        // The list is copied because handleResponse removes entries from requests.
        for (Request<?> req : new ArrayList<>(requests.values())) {
            handleResponse(req, null, new CancellationException("Cancelled"));
        }
    }


    // ====================================== PUBLIC API CLASSES & TYPES ================================================

    /** Provides the KernelPool with the operations to create, start, inspect and kill kernels. */
    public interface KernelController<KernelType, KernelDescType> {
        /**
         * Creates a kernel. This is expected to be a fast step. This can be called synchronously.<br>
         * However the actual build process, which is expected to be slow, is done in {@link #startKernel(Object, Object)}.
         * @param kernelDesc is the description for the kernel. Returned Kernel can be started.
         * @return the new kernel
         */
        KernelType createKernel(KernelDescType kernelDesc);

        /**
         * Starts the kernel. This is expected to be a slow operation and will be asynchronous.
         * You should not consider the kernel as ready in this method, but after the future completes.
         * Exceptions thrown by this function, or a failed future, trigger a startup failure.
         * The returned future must complete once the kernel is done starting and ready to use.
         * @param kernel an kernel created using {@link #createKernel(Object)}
         * @param kernelDesc kernelDesc is the description for the kernel
         * @return a future completing once the kernel is ready
         */
        CompletableFuture<Void> startKernel(KernelType kernel, KernelDescType kernelDesc);

        /** Indicates the authorized number of concurrent kernels. */
        int getGlobalMaxKernelCount();

        /** Indicates how much time span should be considered to determine which kernels to scale up and down. */
        int getAutoscaleTimeWindowSeconds();

        /**
         * Indicates how much parallel requests can be run with a kernel at a time.<br>
         * Kernels with too many already parallel requests won't be served.
         * @param kernelDesc the kernel description
         * @return nb currently-running parallel requests for a kernel to be considered available for new tasks
         */
        int getHardMaxParallelRequests(KernelDescType kernelDesc);

        /**
         * Indicates how much parallel requests can be run with a kernel at a time.<br>
         * Logic is similar to {@link #getHardMaxParallelRequests(Object)}.
         * This is used for scaling management.
         * @param kernelDesc the kernel description
         * @return nb parallel requests for a kernel, after which we'll think it is good to start an extra kernel from the pool
         */
        int getSoftMaxParallelRequests(KernelDescType kernelDesc);

        /**
         * Kills the kernel.<br>
         * As a general rule this will be done asynchronously.
         * @param kernel the kernel to kill
         * @return a future completing once the kernel is killed
         */
        CompletableFuture<Void> killKernel(KernelType kernel);

        /**
         * Determines if the kernel is alive. This should work while the kernel is being used (during requests).
         * As this is called regularly and synchronously (in the scheduling thread), make sure it takes as
         * little time as possible.
         */
        boolean isAlive(KernelType kernel);

        /**
         * Allows to distinguish kernels when dumping and/or logging.
         * @return the kernel id (e.g. subprocess PID or container ID)
         */
        String getKernelId(KernelType kernel);

        /**
         * Allows to guarantee more compute power is constantly available
         * for some contexts (generally defined using the KernelDescType).
         * Typically used to warm up some servables to speed up their future use.
         * @return the minimum reserved capacity for each kernel hash, with the kernel description
         *         used to start the corresponding kernels.
         */
        default Map<String, Pair<KernelDescType, Integer>> getKernelsWithMinCount() {
            return Collections.emptyMap();
        }

        /**
         * Allows to prevent too many kernels for some kernel descriptions.
         * @return the maximum number of kernels to run at a time for some contexts (generally identified by their hash).
         */
        default Map<String, Integer> getKernelsWithMaxCount() {
            return Collections.emptyMap();
        }

        /**
         * Provides an alternate dump or preview of the kernel payload for debugging purposes (avoid big deep-copies).
         * @return the small dump
         */
        default Object dumpKernelPayloadForDebug(KernelDescType kernelDesc) {
            return kernelDesc;
        }

        /**
         * Sets the compute resource usage context and the job context in the current thread.
         */
        default void setKernelContext(ComputeResourceUsageContext ctx, JobContext jobContext, DKULogger logger) {
            if (ctx != null) {
                logger.info("Set compute resource context for kernel: Project=" + ctx.projectKey + ", Job=" + ctx.jobId + ", Activity=" + ctx.activityId);
                CurrentComputeResourceUsageContext.setInCurrentThread(ctx);
            }
            if (jobContext != null) {
                JobContext.setJob(jobContext.projectKey, jobContext.jobId, jobContext.getJobObj());
                JobContext.setCurrentActivityInThread(jobContext.getActivityObj());
            }
        }

        /**
         * When true, a failed or cancelled request on a READY kernel kills the kernel at once,
         * even if it still has other requests in flight.
         */
        default boolean killKernelOnRequestFailure() {
            return false;
        }
    }

    /**
     * Interface to be implemented to pass a handler to a pool that needs
     * a payload to be executed using a Kernel.
     */
    public interface Run<ResponseType, KernelType> {
        CompletableFuture<ResponseType> execute(KernelType kernel);
    }



    // ====================================== INTERNAL LOGIC ================================================


    public enum KernelState {
        STARTING,
        // The kernel is ready, but it doesn't mean there are requests assigned to this kernel
        READY,
        // the kernel is sentenced to death, i.e. it will die as soon as all its requests are handled
        SENTENCED,
        // the kernel is dying, it will be removed from the pool in a matter of moments
        DYING
    }

    class KernelHandle {
        CompletableFuture<Void> startingFuture;
        KernelType kernel;
        KernelDescType kernelDesc;
        String kernelDescHash;
        KernelState state;
        int maxRequests;
        /**
         * Insertion-ordered set of the requests attached to or running on this kernel.
         */
        LinkedHashSet<Request<?>> requests = new LinkedHashSet<>();
        Instant startingAtTime = null, readyAtTime = null, sentencedAtTime = null;
        int nbSuccessfulRequests, nbCancelledRequests, nbFailedRequests;

        void sentence() {
            state = KernelState.SENTENCED;
            sentencedAtTime = Instant.now();
        }
    }


    public enum RequestState {
        // request waiting to be scheduled
        QUEUED,
        // request waiting for a KernelHandle to be ready
        ATTACHED,
        // request processing on kernel
        DISPATCHED
    }


    class Request<ResponseType> {
        CompletableFuture<ResponseType> resultFuture;
        Run<ResponseType, KernelType> run;
        KernelDescType kernelDesc;
        String kernelDescHash;
        RequestState state;
        KernelHandle kernelHandle;
        Object requestPayload;
        /**
         * System.nanoTime value, only usable as a difference.
         */
        long arrivedAtTime;
        String id;
    }


    /**
     * Creates a request and queues it until a kernel is available to process it.<br>
     * The caller is responsible for passing the same kernelDesc (or a kernelDesc that has the same
     * kernelDescHash).
     * @param payload the code to be called once the kernel is available. NB: do not forget to take into account that
     * the future you're supposed to return will be resolved asynchronously
     * @param requestPayload metadata sent for storage/debug purposes (simple JSON-friendly objects only)
     * @return a future that other threads can wait on, synchronously or asynchronously (e.g. CompletableFuture.whenCompleteAsync)
     */
    public synchronized <ResponseType> CompletableFuture<ResponseType> handle(Run<ResponseType, KernelType> payload,
                                                              KernelDescType kernelDesc, String kernelDescHash, Object requestPayload) {
        try {
            if (closed) {
                throw new RuntimeException("KernelPool is already closed");
            }
            Request<ResponseType> r = new Request<>();

            // Ids are R0, R1, … in arrival order.
            r.id = "R" + requestCounter++;
            r.run = payload;
            r.kernelDesc = kernelDesc;
            r.arrivedAtTime = System.nanoTime();
            r.kernelDescHash = kernelDescHash;
            r.requestPayload = requestPayload;
            r.state = RequestState.QUEUED;
            r.resultFuture = new CompletableFuture<>();
            // This callback also fires when handleResponse itself completes the future
            // exceptionally. It is then a no-op, because the request has already left the requests
            // map.
            r.resultFuture.whenCompleteAsync((response, throwable) -> {
                synchronized(KernelPool.this) {
                    // Only requests still queued or attached to a STARTING kernel are cleaned up here.
                    // Dispatched requests are handled through the cancellation listener in
                    // dispatchRequest.
                    if (throwable != null && (r.kernelHandle == null || r.kernelHandle.state == KernelState.STARTING)) {
                        // Removing the request if it was cancelled or failed while queued or while its kernel is starting
                        // TODO test this
                        handleResponse(r, null, throwable);
                    }
                }
            }, requestCompletionHandlerThreadPool);
            logger.debug("[" + r.kernelDescHash + "] Enqueuing request " + r.id + ": " + JSON.sampleJson(requestPayload, MAX_JSON_SAMPLE_LOG_LENGTH));
            requests.put(kernelDescHash, r);
            // Only wakes the dispatcher. New kernels for this request are started by the
            // maintenance run.
            this.notifyAll();
            return r.resultFuture;
        } catch (Exception e) {
            logger.error("[" + kernelDescHash + "] Error occurred while handling request", e);
            // Errors are returned as a failed future rather than thrown, so callers handle one
            // path.
            return CompletableFuture.failedFuture(e);
        }
    }


    private synchronized <ResponseType> void handleResponse(Request<ResponseType> request,
                                                 ResponseType response, Throwable throwable) {
        if (request.kernelHandle != null) {
            request.kernelHandle.requests.remove(request);
        }
        // Removal from the requests map is the single gate. A request completed twice (e.g. by the
        // kernel response and by a cancellation) is only counted and completed once. Its
        // detachment from the kernel above still happens either way.
        if (!requests.remove(request.kernelDescHash, request)) {
            return; // Request was already handled. Let's prevent N+1 handling
        }

        // CancellationException counts as cancelled, any other throwable as failed, and null as
        // successful.
        String status = throwable instanceof CancellationException ? "cancelled" : throwable == null ? "successful" : "failed";
        if (logger.isDebugEnabled()) {
            logger.debug("[" + request.kernelDescHash + "] Handling response for request " + request.id + " (" + status + "): " + JSON.sampleJson(response, MAX_JSON_SAMPLE_LOG_LENGTH));
        }
        KernelHandle kernelHandle = request.kernelHandle;
        if (kernelHandle != null) switch(status) {
            case "cancelled" : kernelHandle.nbCancelledRequests++; break;
            case "failed" : kernelHandle.nbFailedRequests++; break;
            case "successful" : kernelHandle.nbSuccessfulRequests++; break;
        }

        // Only READY kernels are killed here. Sentenced or dying ones are already on their way
        // out.
        if (kernelHandle != null && throwable != null && kernelHandle.state == KernelState.READY && controller.killKernelOnRequestFailure()) {
            // Chances are the kernel is a source of problems, and it is simpler to kill it
            logger.info("[" + request.kernelDescHash + "] Killing kernel " + controller.getKernelId(kernelHandle.kernel) + " as request " + request.id + " is in status " + status);
            initiateKillKernel(kernelHandle);
        }

        this.notifyAll();
        // The caller's future is completed outside the pool lock and on another thread, so caller
        // callbacks never run while holding the pool monitor.
        CompletableFuture.runAsync(() -> { // Handling the response completion using an external thread pool (for processing is not blocking this pool)
            if (throwable == null) {
                request.resultFuture.complete(response);
            } else {
                request.resultFuture.completeExceptionally(throwable);
            }
        }, requestCompletionHandlerThreadPool);
    }

    private synchronized void scaleDown(KernelHandle k) {
        logger.info("[" + k.kernelDescHash + "] Scale down kernel " + controller.getKernelId(k.kernel));
        // Requests attached to a starting kernel go back to QUEUED for another kernel. A READY
        // kernel keeps its requests, and the maintenance loop kills it once they are done.
        if (k.state == KernelState.STARTING) {
            for (Request<?> request: k.requests) {
                request.state = RequestState.QUEUED;
                request.kernelHandle = null;
            }
            k.requests.clear();
        }
        k.sentence();
    }

    private void scaleDown(String hash, long limit, Map<String, Pair<KernelDescType, Integer>> kernelsWithMinCount) {
        // AtomicBoolean only because the flag is set from a lambda. It stays true only when no
        // pass found any kernel.
        AtomicBoolean empty = new AtomicBoolean(true);
        for (int i = 0; i < limit; i++) {
            // Each pass re-picks from live kernels. The kernel sentenced in the previous pass is
            // excluded, so a different one is chosen.
            streamLive(kernels.get(hash)).min(scalingDownComparator(kernelsWithMinCount)).ifPresent(k -> {
                empty.set(false);
                scaleDown(k);
            });
        }
        if (empty.get()) {
            logger.debugV("[%s] No eligible kernel to scale down", hash);
        }
    }

    private void scaleDown(long limit, Map<String, Pair<KernelDescType, Integer>> kernelsWithMinCount) {
        AtomicBoolean empty = new AtomicBoolean(true);
        for (int i = 0; i < limit; i++) {
            streamLive(kernels.values()).min(scalingDownComparator(kernelsWithMinCount)).ifPresent(k -> {
                empty.set(false);
                scaleDown(k);
            });
        }
        if (empty.get()) {
            logger.debugV("No eligible kernel to scale down");
        }
    }

    private void tryScaleUp(KernelDescType kernelDesc, String hash, Map<String, Integer> kernelsWithMaxCount, int globalMaxKernelCount) {
        // Checking if we have a recent startup failure to avoid hammering our infrastructure in an endless loop
        int retryDelay = ApplicationConfigurator.getParams().getIntParam("dku.kernelpool.retryStartSeconds", DEFAULT_RETRY_START_IN_SEC);
        // Example: a failure at time T with the default 30 seconds blocks starts for this group
        // until T+30s. The delay is read from the application parameters on every call.
        if (lastStartupFailure.containsKey(hash)) {
            Instant lastStartFailInstant = lastStartupFailure.get(hash);
            if (lastStartFailInstant.plusSeconds(retryDelay).isAfter(Instant.now())) {
                debugDedup("[" + hash + "] Skipping scale up: this kernel has recently failed to start. We'll retry " + retryDelay + " seconds later.");
                return;
            }
        }

        // This global check counts every kernel handle, sentenced and dying included. The same
        // applies to the per-group check below.
        if (kernels.size() >= globalMaxKernelCount) {
            debugDedup("[" + hash + "] Skipping scale up: global kernel count limit reached.");
            return;
        }

        Integer maxKernelsForHash = kernelsWithMaxCount.get(hash);
        if (maxKernelsForHash != null && kernels.get(hash).size() >= maxKernelsForHash) {
            debugDedup("[" + hash + "] Skipping scale up: max number of kernels reached for this hash.");
            return;
        }

        logger.debug("[" + hash + "] Kernel candidate able to scale up");

        KernelHandle kernelHandle = new KernelHandle();
        try {
            kernelHandle.kernel = controller.createKernel(kernelDesc);
        } catch (Exception e) {
            logger.error("[" + hash + "] Unable to create kernel, aborting request(s)", e);
            // Failing to create one kernel fails every QUEUED request of the group, not only the
            // one that triggered the scale-up.
            List<Request<?>> requestsToAbort = requests.get(hash).stream().filter(req1 -> req1.state == RequestState.QUEUED).collect(Collectors.toList());
            requestsToAbort.forEach(r -> handleResponse(r, null, e));
            return;
        }
        kernelHandle.kernelDesc = kernelDesc;
        kernelHandle.kernelDescHash = hash;
        kernelHandle.state = KernelState.STARTING;
        // Uses the hard limit. The scaling strategy gets the soft limit through
        // getKernelSnapshots.
        kernelHandle.maxRequests = controller.getHardMaxParallelRequests(kernelHandle.kernelDesc);

        // Attach as many queued requests as possible to that starting process
        int nbAttachedRequests = 0;
        // Attaches at most maxRequests QUEUED requests, in arrival order.
        for (Request<?> req: requests.get(kernelHandle.kernelDescHash)) {
            if (nbAttachedRequests >= kernelHandle.maxRequests) break;
            if (req.state == RequestState.QUEUED) {
                logger.debug("[" + kernelHandle.kernelDescHash + "] Attaching request " + req.id + " to starting kernel " + controller.getKernelId(kernelHandle.kernel));
                req.state = RequestState.ATTACHED;
                req.kernelHandle = kernelHandle;
                kernelHandle.requests.add(req);
                nbAttachedRequests++;
            }
        }

        logger.info("[" + hash + "] Start new kernel " + controller.getKernelId(kernelHandle.kernel));
        CompletableFuture<Void> kernelStartingFuture;
        try {
            kernelStartingFuture = controller.startKernel(kernelHandle.kernel, kernelHandle.kernelDesc);
        } catch (Exception e) {
            kernelStartingFuture = CompletableFuture.failedFuture(e);
        }
        kernelHandle.startingFuture = kernelStartingFuture;
        // A kernel sentenced and killed while starting may finish starting afterwards. Its DYING
        // state triggers a second kill once the start completes, whatever the outcome.
        kernelHandle.startingFuture.whenCompleteAsync((r,ex) -> {
            // A kernel killed while starting may have finished starting afterwards
            if (kernelHandle.state == KernelState.DYING) {
                logger.info("[" + kernelHandle.kernelDescHash + "] Kernel was possibly killed while starting, re-killing it just in case");
                killKernelSafely(kernelHandle);
            }
        }, maintenanceThreadPool);

        kernelHandle.startingAtTime = Instant.now();
        // The handle is only added to the pool after startKernel has returned or failed, so
        // startingFuture is never null for a pooled kernel.
        kernels.put(hash, kernelHandle);
    }

    private List<RequestSnapshot> getRequestSnapshots() {
        return requests.values().stream().map(r -> new RequestSnapshot(r.state, r.kernelDescHash)).collect(Collectors.toList());
    }

    private LinkedHashMultimap<String, KernelSnapshot> getKernelSnapshots() {
        LinkedHashMultimap<String, KernelSnapshot> kernelSnapshots = LinkedHashMultimap.create();
        kernels.values().forEach(k -> kernelSnapshots.put(k.kernelDescHash,
                new KernelSnapshot(k.state, k.kernelDescHash, controller.getSoftMaxParallelRequests(k.kernelDesc), k.requests.size())));
        return kernelSnapshots;
    }

    // TODO make this caching logic generally available in DKU
    private void debugDedup(String message) {
        try {
            // Logs only when the same text was not logged within the last 60 seconds. Messages
            // with different counts are distinct keys and log again.
            logCache.get(message, () -> {
                // Logged message will not be reprinted again if it was done recently
                logger.debug(message);
                return true;
            });
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }


    public static class RequestSnapshot {
        RequestState state;
        String kernelDescHash;

        public RequestSnapshot(RequestState state, String kernelDescHash) {
            this.state = state;
            this.kernelDescHash = kernelDescHash;
        }
    }

    public static class KernelSnapshot {
        KernelState state;
        String kernelDescHash;
        int maxRequests;
        int nbProcessingRequests;

        public KernelSnapshot(KernelState state, String kernelDescHash, int maxRequests, int nbProcessingRequests) {
            this.state = state;
            this.kernelDescHash = kernelDescHash;
            this.maxRequests = maxRequests;
            this.nbProcessingRequests = nbProcessingRequests;
        }
    }


    /** Allows to represent the internal state in a dumpable format. */
    public static class PoolDump {
        public static class KernelDump {
            public String id;
            public long nbActiveRequests, nbAssignedRequests;
            public String group;
            public KernelState state;
            public long startupTimeMs, runningTimeMs;
            public Object kernelDesc;
            public int nbCancelledRequests, nbFailedRequests, nbSuccessfulRequests;
        }

        public static class RequestDump {
            public String id;
            public RequestState state;
            public long waitTimeMs;
            public String group;
            public String kernelId;
            public Object requestKernelDesc;
            public Object requestPayload;

        }

        public List<KernelDump> kernels = new ArrayList<>();
        public List<RequestDump> requests = new ArrayList<>();
    }

}
