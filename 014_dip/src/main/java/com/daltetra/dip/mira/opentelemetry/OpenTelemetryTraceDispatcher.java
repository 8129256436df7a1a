/*
 * Routes assembled OpenTelemetry traces to per-dataset writer threads, which append them as
 * interaction-log rows. A scheduler periodically drains finished traces from the conversion
 * service and hands each one to dispatchTrace. dispatchTrace picks one registered agent by
 * infrastructure, service.name and optional service.instance.id, then offers the trace to the
 * queue of the worker for that infrastructure and target dataset. reloadConfig rebuilds the agent
 * routing table and swaps it in under stateLock, then shuts down the previous state's workers,
 * which flush what they still hold. Each worker batches rows by time and estimated size, writes
 * them under the dataset write lock, then indexes the rows it wrote.
 */
package com.daltetra.dip.mira.opentelemetry;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.streaming.DatasetWriter;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetAccessCoordinationService;
import com.daltetra.dip.datasets.streamwrite.RowColumnTargetPartitionComputer;
import com.daltetra.dip.datasets.streamwrite.TargetPartitionComputer;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraLightLogIndexingService;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.MiraLogsService.AttachedLogContext;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverKnownAgent;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpenTelemetryTraceDispatcher {

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.opentelemetry.dispatcher");
    private static final String FLUSH_INTERVAL_MS_PARAM = "dku.mira.opentelemetry.flushIntervalMs";
    /**
     * Default of 15 * 60,000 = 900,000 ms, i.e. fifteen minutes; used when an infrastructure sets
     * no flushIntervalMs of its own.
     */
    private static final long DEFAULT_FLUSH_INTERVAL_MS = 15 * 60_000L;
    private static final String FLUSH_BYTES_PARAM = "dku.mira.opentelemetry.flushBytes";
    /**
     * Compared against the summed TraceRow.estimatedBytes of a batch, which counts two bytes per
     * character, so 10,000,000 corresponds to about 5,000,000 characters of trace text.
     */
    private static final long DEFAULT_FLUSH_BYTES = 10_000_000L;
    private static final String QUEUE_MAX_SIZE_PARAM = "dku.mira.opentelemetry.queue.maxSize";
    /**
     * Capacity of each worker's queue; once that many rows wait, further traces for the same
     * worker are dropped rather than blocking the caller.
     */
    private static final int DEFAULT_QUEUE_MAX_SIZE = 2_000;
    /**
     * The trace-assembly limits below are read again on every drain, so a changed parameter
     * applies from the next cycle; the cleanup interval is read only once, in init.
     */
    static final String TRACE_ASSEMBLY_IDLE_TIMEOUT_MS_PARAM = "dku.mira.opentelemetry.traceAssembly.idleTimeoutMs";
    static final long DEFAULT_TRACE_ASSEMBLY_IDLE_TIMEOUT_MS = 10_000L;
    static final String TRACE_ASSEMBLY_CLEANUP_INTERVAL_MS_PARAM = "dku.mira.opentelemetry.traceAssembly.cleanupIntervalMs";
    static final long DEFAULT_TRACE_ASSEMBLY_CLEANUP_INTERVAL_MS = 1_000L;
    static final String TRACE_ASSEMBLY_MAX_TRACES_PARAM = "dku.mira.opentelemetry.traceAssembly.maxTraces";
    static final int DEFAULT_TRACE_ASSEMBLY_MAX_TRACES = 10_000;
    static final String TRACE_ASSEMBLY_MAX_SPANS_PARAM = "dku.mira.opentelemetry.traceAssembly.maxSpans";
    static final int DEFAULT_TRACE_ASSEMBLY_MAX_SPANS = 100_000;

    @Autowired
    private MiraInfrasDAO infrasDAO;
    @Autowired
    private MiraAgentsDAO agentsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private DatasetAccessCoordinationService datasetAccessCoordinationService;

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MiraLightLogIndexingService lightLogIndexingService;
    @Autowired
    private MiraLogsService miraLogsService;
    @Autowired
    private OpenTelemetryToDSSTraceConversionService traceConversionService;

    /**
     * Guards publishing routingState, setting shutdown, and every change to the current state's
     * worker map.
     */
    private final Object stateLock = new Object();
    private volatile RoutingState routingState = new RoutingState();
    /**
     * Read without the lock at the top of dispatchTrace, hence volatile; once it is true,
     * dispatchTrace creates no new workers.
     */
    private volatile boolean shutdown;
    private ScheduledExecutorService traceAssemblyScheduler;

    /**
     * Builds the initial routing table before the scheduler starts, so the first drained traces
     * already find registered agents.
     */
    @PostConstruct
    private void init() {
        reloadConfig();
        // Clamped to at least 1 ms because scheduleWithFixedDelay rejects a non-positive delay
        // with IllegalArgumentException.
        final long cleanupIntervalMs = Math.max(
            1L,
            DKUApp.getParams().getLongParam(
                TRACE_ASSEMBLY_CLEANUP_INTERVAL_MS_PARAM,
                DEFAULT_TRACE_ASSEMBLY_CLEANUP_INTERVAL_MS));
        traceAssemblyScheduler = DKUExecutors.newNamedSingleDaemonThreadExecutor(
            "otel-trace-assembly");
        // A fixed delay means the next drain starts a full interval after the previous one
        // finishes, so drains on this single thread do not overlap.
        traceAssemblyScheduler.scheduleWithFixedDelay(
            this::dispatchReadyTracesSafely,
            cleanupIntervalMs,
            cleanupIntervalMs,
            TimeUnit.MILLISECONDS);
    }

    /**
     * Order matters: the scheduler is stopped first, then the remaining assembled traces are
     * drained with forceAll set and dispatched while shutdown is still false. Only then are the
     * workers closed, so their final drain flushes those traces too.
     */
    @PreDestroy
    private void destroy() {
        if (traceAssemblyScheduler != null) {
            traceAssemblyScheduler.shutdownNow();
        }
        dispatchReadyTraces(true);
        // Set under the lock, so no dispatchTrace creates a worker while the workers are stopped.
        final RoutingState state;
        synchronized (stateLock) {
            shutdown = true;
            state = routingState;
        }
        closeState(state);
    }

    public void dispatchReadyTraces() {
        dispatchReadyTraces(false);
    }

    /**
     * forceAll is passed through to the conversion service; destroy uses true. A negative idle
     * timeout is clamped to 0, and the trace and span limits are clamped to at least 1.
     */
    private void dispatchReadyTraces(boolean forceAll) {
        final long idleTimeoutMs = Math.max(
            0L,
            DKUApp.getParams().getLongParam(
                TRACE_ASSEMBLY_IDLE_TIMEOUT_MS_PARAM,
                DEFAULT_TRACE_ASSEMBLY_IDLE_TIMEOUT_MS));
        final int maxTraces = Math.max(
            1,
            DKUApp.getParams().getIntParam(
                TRACE_ASSEMBLY_MAX_TRACES_PARAM,
                DEFAULT_TRACE_ASSEMBLY_MAX_TRACES));
        final int maxSpans = Math.max(
            1,
            DKUApp.getParams().getIntParam(
                TRACE_ASSEMBLY_MAX_SPANS_PARAM,
                DEFAULT_TRACE_ASSEMBLY_MAX_SPANS));
        // Each drained trace carries the infrastructure it arrived on; it is converted to the
        // ReconstructedTrace form and routed synchronously on this thread.
        for (final var readyTrace : traceConversionService.drainReadyTraces(
            idleTimeoutMs,
            maxTraces,
            maxSpans,
            forceAll)) {
            dispatchTrace(
                readyTrace.infraName(),
                OpenTelemetryToDSSTraceConversionService.toReconstructedTrace(readyTrace.trace()));
        }
    }

    /**
     * Catches Throwable because an exception escaping a scheduleWithFixedDelay task would cancel
     * all later runs of the drain.
     */
    private void dispatchReadyTracesSafely() {
        try {
            dispatchReadyTraces();
        } catch (Throwable t) {
            logger.error("Failed to drain assembled OTEL traces", t);
        }
    }

    /**
     * Never blocks on a full queue. On each failure path (no service.name, no agent, ambiguous
     * agent, no target dataset, queue full) the trace is dropped with a log message.
     */
    public void dispatchTrace(final String infraName, final OpenTelemetryToDSSTraceConversionService.ReconstructedTrace trace) {
        // The unlocked shutdown check is a fast path; it is repeated under stateLock because
        // destroy sets the flag inside that lock.
        if (shutdown || trace == null) {
            return;
        }
        if (StringUtils.isBlank(trace.serviceName)) {
            logInfraWarning(
                    infraName,
                    "Dropping OTEL trace %s because resource attribute service.name is missing",
                    trace.traceId);
            return;
        }
        final TraceRow row;
        final boolean enqueued;
        // Lookup, worker creation and enqueue happen under one lock. A concurrent reloadConfig
        // therefore cannot swap the state and close its workers between choosing a worker and
        // offering the row to it.
        synchronized (stateLock) {
            if (shutdown) {
                return;
            }
            final RoutingState state = routingState;
            // Agents are indexed by service.name across all infrastructures, so candidates are
            // narrowed to the infrastructure the trace arrived on.
            final List<RegisteredAgent> candidates = state.agentsByServiceName
                .getOrDefault(trace.serviceName, List.of())
                .stream()
                .filter(candidate -> Objects.equals(candidate.infraName, infraName))
                .toList();
            if (candidates.isEmpty()) {
                logInfraInfo(
                        infraName,
                        "Dropped OTEL trace %s because no agent is registered for service.name=%s",
                        trace.traceId,
                        trace.serviceName);
                return;
            }
            final var match = resolveAgent(infraName, trace, candidates);
            if (match == null) {
                return;
            }
            if (StringUtils.isBlank(match.agent.targetDatasetId)) {
                logAgentInfo(
                    match,
                    "Dropped OTEL trace %s for service.name=%s because agent %s is not monitored: no target dataset is configured",
                    trace.traceId,
                    trace.serviceName,
                    match.agent.id);
                return;
            }
            // The 0L is a placeholder: TraceRow's compact constructor replaces it with the
            // computed size estimate.
            row = new TraceRow(match, trace, 0L);
            // Keyed by infrastructure and dataset, so two infrastructures writing to one dataset
            // get separate threads and queues. Flush settings come from the agent that first
            // creates the worker. reloadConfig derives them per infrastructure, so every agent
            // sharing a key carries the same values.
            final var workerKey = new DatasetWorkerKey(infraName, match.agent.targetDatasetId);
            final var worker = state.workersByDataset.computeIfAbsent(
                workerKey,
                key -> createDatasetWorker(
                    key.datasetId(),
                    match.flushIntervalMs,
                    match.flushBytes,
                    state.queueMaxSize));
            // offer returns false immediately when the bounded queue is full.
            enqueued = worker.enqueue(row);
        }
        // Logged after stateLock is released, so the lock is not held while the agent's log
        // context is attached.
        if (!enqueued) {
            try (AttachedLogContext ignoredLogs =
                        miraLogsService.appendCurrentThreadLogs(row.agent.infraName, row.agent.agent.id)) {
                logger.warnV(
                    "Dropping OTEL trace %s for dataset %s because the queue is full",
                    trace.traceId,
                    row.agent.agent.targetDatasetId);
            }
        }
    }

    /**
     * Creating a worker starts its daemon thread at once; dispatchTrace calls this only inside
     * computeIfAbsent, for the first trace routed to a key.
     */
    DatasetWorker createDatasetWorker(final String datasetId, final long flushIntervalMs, final long flushBytes, final int queueMaxSize) {
        return new DatasetWorker(
            datasetId,
            flushIntervalMs,
            flushBytes,
            queueMaxSize,
            datasetsDAO,
            datasetAccessCoordinationService,
            transactionService,
            lightLogIndexingService,
            miraLogsService);
    }

    /**
     * These helpers attach the infrastructure's log context (and, where given, the agent's) to the
     * current thread for one log call, closing it through try-with-resources.
     */
    private void logInfraWarning(final String infraName, final String message, final Object... args) {
        try (AttachedLogContext ignoredLogs = miraLogsService.appendCurrentThreadLogs(infraName)) {
            logger.warnV(message, args);
        }
    }

    private void logInfraInfo(final String infraName, final String message, final Object... args) {
        try (AttachedLogContext ignoredLogs = miraLogsService.appendCurrentThreadLogs(infraName)) {
            logger.infoV(message, args);
        }
    }

    private void logAgentInfo(final RegisteredAgent agent, final String message, final Object... args) {
        try (AttachedLogContext ignoredLogs =
                miraLogsService.appendCurrentThreadLogs(agent.infraName, agent.agent.id)) {
            logger.infoV(message, args);
        }
    }

    private void logAgentWarning(final List<RegisteredAgent> agents, final String message, final Object... args) {
        try (AttachedLogContext ignoredLogs = appendAgentLogs(agents)) {
            logger.warnV(message, args);
        }
    }

    /**
     * Attaches one log context per distinct agent and returns a combined context that closes them
     * in reverse order of attachment, as nested try blocks would.
     */
    private AttachedLogContext appendAgentLogs(final List<RegisteredAgent> agents) {
        final List<AttachedLogContext> contexts = new ArrayList<>();
        final Set<String> attachedAgents = new HashSet<>();
        for (final var agent : agents) {
            // The NUL separator keeps keys distinct where plain concatenation would collide, e.g.
            // infra "a" with agent "bc" versus infra "ab" with agent "c".
            final var agentKey = agent.infraName + "\0" + agent.agent.id;
            if (attachedAgents.add(agentKey)) {
                contexts.add(miraLogsService.appendCurrentThreadLogs(agent.infraName, agent.agent.id));
            }
        }
        return () -> {
            for (int i = contexts.size() - 1; i >= 0; i--) {
                contexts.get(i).close();
            }
        };
    }

    /**
     * Read from parameters on every call; reloadConfig uses these when an infrastructure leaves
     * its own value null.
     */
    public static long getDefaultFlushIntervalMs() {
        return DKUApp.getParams().getLongParam(FLUSH_INTERVAL_MS_PARAM, DEFAULT_FLUSH_INTERVAL_MS);
    }

    public static long getDefaultFlushBytes() {
        return DKUApp.getParams().getLongParam(FLUSH_BYTES_PARAM, DEFAULT_FLUSH_BYTES);
    }

    /**
     * Builds a complete new RoutingState outside the lock and publishes it only if the whole read
     * succeeds. On any exception the error is logged and the current state, with its workers,
     * stays in place.
     */
    public void reloadConfig() {
        final RoutingState newState = new RoutingState();
        final long defaultFlushIntervalMs = getDefaultFlushIntervalMs();
        final long defaultFlushBytes = getDefaultFlushBytes();
        // Not clamped here; it becomes the capacity of each LinkedBlockingQueue created for this
        // state.
        newState.queueMaxSize = DKUApp.getParams().getIntParam(QUEUE_MAX_SIZE_PARAM, DEFAULT_QUEUE_MAX_SIZE);
        // Infrastructures and their agents are listed inside one read transaction, which
        // try-with-resources closes before the state swap.
        try (var ignored = transactionService.beginRead()) {
            for (final var infra : infrasDAO.listUnsafe()) {
                if (!(infra instanceof OpenTelemetryReceiverMiraInfra openTelemetryInfra)) {
                    continue;
                }
                // Per-infrastructure overrides: a null field falls back to the global default,
                // e.g. flushBytes null with the default parameter gives 10,000,000.
                final long flushIntervalMs = openTelemetryInfra.flushIntervalMs == null ? defaultFlushIntervalMs : openTelemetryInfra.flushIntervalMs;
                final long flushBytes = openTelemetryInfra.flushBytes == null ? defaultFlushBytes : openTelemetryInfra.flushBytes;
                for (final var agent : agentsDAO.listForInfraUnsafe(infra.name)) {
                    if (!(agent instanceof OpenTelemetryReceiverKnownAgent otelAgent)) {
                        continue;
                    }
                    // Lookup at dispatch is by service name, so an agent without one could never
                    // be matched and is left out of the table.
                    if (StringUtils.isBlank(otelAgent.serviceName)) {
                        logger.warnV("Skipping OTEL agent %s/%s because serviceName is missing", infra.name, otelAgent.id);
                        continue;
                    }
                    // Pricing provider ids come from the infrastructure's pricing models, skipping
                    // null models and blank ids. Every agent of the infrastructure shares this
                    // list, which the worker later hands to the indexing service.
                    final var registeredAgent = new RegisteredAgent(
                        infra.name,
                        otelAgent,
                        flushIntervalMs,
                        flushBytes,
                        openTelemetryInfra.getModelPricingModels().stream()
                            .filter(Objects::nonNull)
                            .map(model -> model.providerId)
                            .filter(StringUtils::isNotBlank)
                            .toList());
                    // Several agents may share a service.name; resolveAgent chooses among them at
                    // dispatch time.
                    newState.agentsByServiceName.computeIfAbsent(otelAgent.serviceName, key -> new ArrayList<>()).add(registeredAgent);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to reload OTEL dispatcher config", e);
            return;
        }
        final RoutingState oldState;
        // The new state starts with no workers; they are created lazily by the next traces routed
        // to it.
        synchronized (stateLock) {
            oldState = routingState;
            routingState = newState;
        }
        // Old workers are stopped outside the lock. Each drains its queue and flushes what it
        // holds before its thread ends, so rows enqueued before the swap are still flushed;
        // closeState waits up to ten seconds per worker.
        closeState(oldState);
    }

    /**
     * Picks at most one agent. An agent whose configured service.instance.id equals the trace's
     * wins; otherwise an agent with a blank instance id serves as the fallback. Two or more
     * matches at the chosen level drop the trace. Example: agent A has instance "x" and agent B
     * has none. A trace with instance "x" goes to A, and one with "y" or no instance goes to B.
     * With only A registered, the "y" trace is dropped.
     */
    private RegisteredAgent resolveAgent(
        final String infraName,
        final OpenTelemetryToDSSTraceConversionService.ReconstructedTrace trace,
        final List<RegisteredAgent> candidates) {
        final List<RegisteredAgent> exactMatches = new ArrayList<>();
        final List<RegisteredAgent> serviceOnlyMatches = new ArrayList<>();
        for (final var candidate : candidates) {
            final var configuredInstanceId = candidate.agent.serviceInstanceId;
            // A candidate whose configured instance id differs from the trace's falls into neither
            // list and is ignored.
            if (StringUtils.isBlank(configuredInstanceId)) {
                serviceOnlyMatches.add(candidate);
            } else if (Objects.equals(configuredInstanceId, trace.serviceInstanceId)) {
                exactMatches.add(candidate);
            }
        }
        // An exact match takes precedence even when service-only agents also exist.
        if (!exactMatches.isEmpty()) {
            if (exactMatches.size() > 1) {
                logAgentWarning(
                    exactMatches,
                    "Dropping OTEL trace %s because multiple agents in infrastructure %s match service.name=%s and service.instance.id=%s",
                    trace.traceId,
                    infraName,
                    trace.serviceName,
                    trace.serviceInstanceId);
                return null;
            }
            return exactMatches.get(0);
        }
        if (serviceOnlyMatches.size() > 1) {
            logAgentWarning(
                serviceOnlyMatches,
                "Dropping OTEL trace %s because multiple agents in infrastructure %s match service.name=%s",
                trace.traceId,
                infraName,
                trace.serviceName);
            return null;
        }
        // Reached when every candidate has a different configured instance id; the log message is
        // attached to all of them.
        if (serviceOnlyMatches.isEmpty()) {
            try (AttachedLogContext ignoredLogs = appendAgentLogs(candidates)) {
                logger.infoV(
                    "Dropped OTEL trace %s because no agent in infrastructure %s matches service.name=%s service.instance.id=%s",
                    trace.traceId,
                    infraName,
                    trace.serviceName,
                    trace.serviceInstanceId);
            }
            return null;
        }
        return serviceOnlyMatches.get(0);
    }

    /**
     * A worker whose shutdown throws, e.g. when interrupted while joining, is logged, and the
     * remaining workers are still stopped.
     */
    private void closeState(final RoutingState state) {
        if (state == null) {
            return;
        }
        for (final var worker : state.workersByDataset.values()) {
            try {
                worker.shutdown();
            } catch (Exception e) {
                logger.warnV(e, "Failed to stop OTEL dataset worker %s", worker.targetDatasetId);
            }
        }
    }

    /**
     * Identifies a worker. As a record, it compares by infrastructure name and dataset id, which
     * the computeIfAbsent lookup relies on.
     */
    private record DatasetWorkerKey(String infraName, String datasetId) {
    }

    /**
     * Routing configuration plus the workers created for it. Plain HashMaps suffice here: the
     * agent map is only read after the state is published, and the worker map is changed only
     * under stateLock.
     */
    private static final class RoutingState {
        int queueMaxSize;
        final Map<String, List<RegisteredAgent>> agentsByServiceName = new HashMap<>();
        final Map<DatasetWorkerKey, DatasetWorker> workersByDataset = new HashMap<>();
    }

    /**
     * RegisteredAgent does not override equals, so as a map key in flushBatchWithDatasetLock rows
     * are counted per instance; reloadConfig creates one instance per agent.
     */
    private static final class RegisteredAgent {
        final String infraName;
        final OpenTelemetryReceiverKnownAgent agent;
        final long flushIntervalMs;
        final long flushBytes;
        final List<String> configuredPricingProviderIds;

        private RegisteredAgent(
            final String infraName,
            final OpenTelemetryReceiverKnownAgent agent,
            final long flushIntervalMs,
            final long flushBytes,
            final List<String> configuredPricingProviderIds) {
            this.infraName = infraName;
            this.agent = agent;
            this.flushIntervalMs = flushIntervalMs;
            this.flushBytes = flushBytes;
            this.configuredPricingProviderIds = configuredPricingProviderIds;
        }
    }

    /**
     * A queued trace plus the agent it was routed to. The estimatedBytes argument is ignored; the
     * compact constructor always recomputes it from the trace fields.
     */
    private record TraceRow(
            RegisteredAgent agent,
            OpenTelemetryToDSSTraceConversionService.ReconstructedTrace trace,
            long estimatedBytes) {
        private TraceRow {
            estimatedBytes = estimateBytes(
                    trace.traceId,
                    trace.serviceName,
                    trace.serviceInstanceId,
                    trace.startTime,
                    trace.endTime,
                    trace.rootSpanName,
                    trace.resource,
                    trace.resources,
                    trace.dssTrace);
        }

        /**
         * Approximates size as two bytes per character of each non-null value's string form, e.g.
         * a 32-character traceId plus a 10-character service name adds 84. Nested values are
         * serialized in full to get that length.
         */
        private static long estimateBytes(final Object... objs) {
            long size = 0L;
            for (var obj : objs) {
                if (obj instanceof JsonElement) {
                    size += ((JsonElement) obj).toString().length() * 2L;
                } else if (obj != null) {
                    size += obj.toString().length() * 2L;
                }
            }
            return size;
        }
    }

    /**
     * Owns one daemon thread and one bounded queue for a single target dataset. Other threads only
     * enqueue and stop it; batching, writing and the row and column factories run on the worker
     * thread alone.
     */
    static final class DatasetWorker {
        private static final DKULogger workerLogger =
                DKULogger.getLogger("dku.mira.opentelemetry.dispatcher.worker");
        private final String targetDatasetId;
        private final long flushIntervalMs;
        private final long flushBytes;
        private final LinkedBlockingQueue<TraceRow> queue;
        private final DatasetsDAO datasetsDAO;
        private final DatasetAccessCoordinationService datasetAccessCoordinationService;
        private final TransactionService transactionService;
        private final MiraLightLogIndexingService lightLogIndexingService;
        private final MiraLogsService miraLogsService;
        private final Thread thread;
        private final StreamRowFactory rowFactory = new StreamRowFactory();
        private final StreamColumnFactory columnFactory = new StreamColumnFactory();
        /**
         * Set by the stopping thread and read by the worker loop, hence volatile.
         */
        private volatile boolean shutdown;

        private DatasetWorker(
                final String targetDatasetId,
                final long flushIntervalMs,
                final long flushBytes,
                final int queueMaxSize,
                final DatasetsDAO datasetsDAO,
                final DatasetAccessCoordinationService datasetAccessCoordinationService,
                final TransactionService transactionService,
                final MiraLightLogIndexingService lightLogIndexingService,
                final MiraLogsService miraLogsService) {
            this.targetDatasetId = targetDatasetId;
            this.flushIntervalMs = flushIntervalMs;
            this.flushBytes = flushBytes;
            this.queue = new LinkedBlockingQueue<>(queueMaxSize);
            this.datasetsDAO = datasetsDAO;
            this.datasetAccessCoordinationService = datasetAccessCoordinationService;
            this.transactionService = transactionService;
            this.lightLogIndexingService = lightLogIndexingService;
            this.miraLogsService = miraLogsService;
            // The dataset id is sanitized for use in the thread name. The thread starts before the
            // constructor returns, so the worker consumes its queue as soon as it exists.
            this.thread = new Thread(this::run, "mira-otel-dispatch-" + sanitizeThreadName(targetDatasetId));
            this.thread.setDaemon(true);
            this.thread.start();
        }

        boolean enqueue(final TraceRow row) {
            return queue.offer(row);
        }

        /**
         * The interrupt wakes a blocked poll. join waits at most ten seconds, so this may return
         * while the final flush is still running.
         */
        void shutdown() throws InterruptedException {
            shutdown = true;
            thread.interrupt();
            thread.join(10_000L);
        }

        /**
         * Batch state lives in locals of this loop; batchStartMs is set when the first row enters
         * an empty batch.
         */
        private void run() {
            List<TraceRow> batch = new ArrayList<>();
            long batchBytes = 0L;
            long batchStartMs = 0L;
            while (!shutdown) {
                try {
                    // The time-based flush fires once flushIntervalMs has passed since the first
                    // row of the batch, or when a poll waits a full flushIntervalMs with no new
                    // row. The byte threshold and shutdown also trigger a flush.
                    final TraceRow row = queue.poll(flushIntervalMs, TimeUnit.MILLISECONDS);
                    logger.trace(() -> String.format("OpenTelemetry dispatcher worker for dataset %s polled row: %s", targetDatasetId, row == null ? "null" : row.trace.traceId));
                    if (row != null) {
                        if (batch.isEmpty()) {
                            batchStartMs = System.currentTimeMillis();
                        }
                        batch.add(row);
                        batchBytes += row.estimatedBytes;
                    }
                    // Example with flushIntervalMs 900,000: rows arriving every minute keep poll
                    // from timing out, so the batch is flushed by the elapsed-time check on the
                    // row that arrives fifteen minutes after the first.
                    if (!batch.isEmpty()
                            && (row == null || System.currentTimeMillis() - batchStartMs >= flushIntervalMs)) {
                        flushBatch(batch);
                        batch = new ArrayList<>();
                        batchBytes = 0L;
                    } else if (flushBytes > 0 && batchBytes >= flushBytes) {
                        flushBatch(batch);
                        batch = new ArrayList<>();
                        batchBytes = 0L;
                    }
                } catch (InterruptedException ignored) {
                    // Shutdown or reconfiguration.
                } catch (Exception e) {
                    // The batch is not cleared here, so its rows stay pending for the next flush.
                    try (AttachedLogContext ignoredLogs = appendBatchLogs(batch)) {
                        workerLogger.errorV(
                                e,
                                "Unexpected OTEL dispatcher worker failure for dataset %s",
                                targetDatasetId);
                    }
                }
            }
            // After shutdown, rows still queued join the pending batch and are flushed once, on
            // this thread. A pending interrupt is cleared first so the final flush can take the
            // dataset write lock.
            Thread.interrupted();
            queue.drainTo(batch);
            if (!batch.isEmpty()) {
                flushBatch(batch);
            }
        }

        /**
         * Works in two phases: the dataset definition is loaded in a read transaction, then the
         * write lock is taken and the rows are written. A failure in either phase logs the whole
         * batch as failed and returns, and the caller then starts a new batch.
         */
        private void flushBatch(final List<TraceRow> batch) {
            logger.debugV("Flushing %d OTEL traces to dataset %s", batch.size(), targetDatasetId);
            if (batch.isEmpty()) {
                return;
            }
            final SerializedDataset serializedDataset;
            try (var ignored = transactionService.beginRead()) {
                serializedDataset =
                        datasetsDAO.getMandatoryUnsafe(
                                DatasetLocUtils.DatasetLoc.resolveFull(targetDatasetId));
            } catch (Exception e) {
                logBatchFailure(batch, e);
                return;
            }

            // The lock is acquired interruptibly, so a shutdown interrupt can abort the wait;
            // try-with-resources releases the lock after the write.
            try (AutoCloseableLock ignored = datasetAccessCoordinationService
                    .acquireWriteLockByLocInterruptibly(
                            DatasetLocUtils.DatasetLoc.resolveFull(targetDatasetId).toDatasetLoc())) {
                flushBatchWithDatasetLock(batch, Dataset.fromSerialized(serializedDataset));
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared, so the
                // run loop's next blocking call sees it.
                Thread.currentThread().interrupt();
                logBatchFailure(batch, e);
            } catch (Exception e) {
                logBatchFailure(batch, e);
            }
        }

        private void logBatchFailure(final List<TraceRow> batch, final Exception e) {
            try (AttachedLogContext ignoredLogs = appendBatchLogs(batch)) {
                workerLogger.errorV(
                        e,
                        "Failed to fully flush %d OTEL traces to dataset %s",
                        batch.size(),
                        targetDatasetId);
            }
        }

        /**
         * A row counts as accepted only once its partition's writer closes successfully. Accepted
         * rows are indexed even if a later partition failed, and success is then logged per agent.
         */
        private void flushBatchWithDatasetLock(final List<TraceRow> batch, final Dataset dataset) {
            final var interactionLogSchema = OpenTelemetryInteractionLogMapper.getSchemaTemplate();
            final List<Row> acceptedRows = new ArrayList<>();
            final Map<RegisteredAgent, Integer> acceptedRowCountsByAgent = new HashMap<>();
            try {
                // Computed before any row is projected, so an unsupported partitioning scheme
                // throws into the outer catch and nothing from the batch is written.
                final var targetPartitionComputer = getTargetPartitionComputer(dataset);
                // LinkedHashMap keeps partitions in first-seen order, so writes follow batch
                // order; an unpartitioned dataset puts every row under the empty partition id.
                final Map<String, List<ProjectedTrace>> rowsByPartition = new LinkedHashMap<>();
                for (var traceRow : batch) {
                    final List<OpenTelemetryInteractionLogMapper.ProjectedInteraction> projectedInteractions =
                            OpenTelemetryInteractionLogMapper.projectAll(
                                    traceRow.agent.infraName,
                                    traceRow.agent.agent.id,
                                    traceRow.trace,
                                    rowFactory,
                                    columnFactory);
                    // A trace can yield several interaction rows or none. None means no supported
                    // agent convention was recognized, and the trace is only logged.
                    if (projectedInteractions.isEmpty()) {
                        try (AttachedLogContext ignoredLogs = miraLogsService.appendCurrentThreadLogs(
                                    traceRow.agent.infraName, traceRow.agent.agent.id)) {
                            workerLogger.warnV(
                                    "Ignoring OTEL trace %s because it does not use a supported agent semantic convention",
                                    traceRow.trace.traceId);
                            if (workerLogger.isTraceEnabled()) {
                                try {
                                    workerLogger.traceV("Trace is %s", JSON.prettyLog(traceRow.trace.dssTrace));
                                } catch (StackOverflowError e) {
                                    workerLogger.traceV("Failed to print trace due to StackOverflowError, printing key-value pairs instead");
                                    for (var entry : traceRow.trace.dssTrace.entrySet()) {
                                        workerLogger.info("K=" + entry.getKey() + " V=" + entry.getValue());
                                    }
                                }
                            }
                        }
                    }
                    for (var projected : projectedInteractions) {
                        final var partitionId = targetPartitionComputer == null
                                ? ""
                                : targetPartitionComputer.compute(projected.row());
                        rowsByPartition.computeIfAbsent(partitionId, ignoredPartitionId -> new ArrayList<>())
                                .add(new ProjectedTrace(traceRow.agent, projected));
                    }
                }
                // Each partition gets its own writer. A failure in one partition leaves that
                // partition's rows uncounted and, through the outer catch, stops the remaining
                // partitions.
                for (var partitionRows : rowsByPartition.entrySet()) {
                    DatasetWriter writer = null;
                    final List<Row> partitionAcceptedRows = new ArrayList<>();
                    final List<ProjectedTrace> partitionAcceptedTraces = new ArrayList<>();
                    try {
                        // Written in APPEND mode with internal admin authentication, so rows
                        // already in the partition are kept.
                        writer = DatasetWriter.build(
                                DSSAuthCtx.internalAdminAuth(),
                                dataset,
                                partitionRows.getKey(),
                                Output.WriteMode.APPEND,
                                null,
                                columnFactory);
                        for (var projectedTrace : partitionRows.getValue()) {
                            final var projected = projectedTrace.projected;
                            writer.appendRow(projected.row());
                            partitionAcceptedRows.add(projected.row());
                            partitionAcceptedTraces.add(projectedTrace);
                        }
                        // Clearing writer after a successful close tells the finally block not to
                        // cancel it; if appendRow or close throws, writer is still set and gets
                        // cancelled.
                        writer.close();
                        writer = null;
                        // Partition rows join the accepted totals only after close, so a cancelled
                        // partition never reaches indexing or the success log.
                        acceptedRows.addAll(partitionAcceptedRows);
                        partitionAcceptedTraces.forEach(acceptedTrace ->
                                acceptedRowCountsByAgent.merge(acceptedTrace.agent, 1, Integer::sum));
                    } finally {
                        if (writer != null) {
                            writer.cancel();
                        }
                    }
                }
            } catch (Exception e) {
                try (final AttachedLogContext ignoredLogs = appendBatchLogs(batch)) {
                    workerLogger.errorV(
                            e,
                            "Failed to fully flush %d OTEL traces to dataset %s",
                            batch.size(),
                            targetDatasetId);
                }
            }
            // Indexing runs in its own try, so a failure there leaves the rows already written in
            // place and is logged only as a warning.
            try {
                final var defaultPricingProvidersByAgentKey = new HashMap<String, String>();
                final var configuredPricingProvidersByAgentKey = new HashMap<String, List<String>>();
                // Both maps are keyed by MiraLightLogIndexingService.agentKey and include only
                // agents with accepted rows. An agent without a default pricing provider gets no
                // entry in the first map.
                for (var registeredAgent : acceptedRowCountsByAgent.keySet()) {
                    final var agentKey = MiraLightLogIndexingService.agentKey(
                        registeredAgent.infraName,
                        registeredAgent.agent.id);
                    if (StringUtils.isNotBlank(registeredAgent.agent.pricingProviderId)) {
                        defaultPricingProvidersByAgentKey.put(agentKey, registeredAgent.agent.pricingProviderId);
                    }
                    configuredPricingProvidersByAgentKey.put(agentKey, registeredAgent.configuredPricingProviderIds);
                }
                lightLogIndexingService.indexAcceptedInteractionLogRows(
                        interactionLogSchema,
                        columnFactory,
                        acceptedRows,
                        defaultPricingProvidersByAgentKey,
                        configuredPricingProvidersByAgentKey);
            } catch (Exception e) {
                try (final AttachedLogContext ignoredLogs = appendBatchLogs(batch)) {
                    workerLogger.warnV(
                            e,
                            "Failed to index %d OTEL interaction rows after writing them to dataset %s",
                            acceptedRows.size(),
                            targetDatasetId);
                }
            }
            // Runs even after write or indexing failures, and reports only the rows counted as
            // written.
            logSuccessfulIngestion(acceptedRowCountsByAgent);
        }

        private void logSuccessfulIngestion(final Map<RegisteredAgent, Integer> acceptedRowCountsByAgent) {
            for (var entry : acceptedRowCountsByAgent.entrySet()) {
                final var registeredAgent = entry.getKey();
                try (AttachedLogContext ignoredLogs = miraLogsService.appendCurrentThreadLogs(
                        registeredAgent.infraName,
                        registeredAgent.agent.id)) {
                    workerLogger.infoV(
                        "Successfully retained %d OTEL interaction rows for service.name=%s in dataset %s",
                        entry.getValue(),
                        registeredAgent.agent.serviceName,
                        targetDatasetId);
                }
            }
        }

        /**
         * Uses the same deduplicating, reverse-closing scheme as appendAgentLogs, built from the
         * agents of the batch's rows.
         */
        private AttachedLogContext appendBatchLogs(final List<TraceRow> batch) {
            final List<AttachedLogContext> contexts = new ArrayList<>();
            final Set<String> attachedAgents = new HashSet<>();
            for (final var traceRow : batch) {
                final var agentKey = traceRow.agent.infraName + "\0" + traceRow.agent.agent.id;
                if (attachedAgents.add(agentKey)) {
                    contexts.add(miraLogsService.appendCurrentThreadLogs(
                            traceRow.agent.infraName, traceRow.agent.agent.id));
                }
            }
            return () -> {
                for (int i = contexts.size() - 1; i >= 0; i--) {
                    contexts.get(i).close();
                }
            };
        }

        /**
         * Pairs a projected row with the agent it came from, so accepted rows can be counted per
         * agent.
         */
        private record ProjectedTrace(
                RegisteredAgent agent,
                OpenTelemetryInteractionLogMapper.ProjectedInteraction projected) {
        }

        /**
         * Returns null for an unpartitioned dataset, which sends every row to the empty partition
         * id.
         */
        private TargetPartitionComputer getTargetPartitionComputer(final Dataset dataset) {
            final var partitioningScheme = dataset.getPartitioningSchema();
            if (partitioningScheme == null || !partitioningScheme.isPartitioned()) {
                return null;
            }
            // Only a single time dimension is supported; any other scheme throws, and
            // flushBatchWithDatasetLock logs the whole batch as failed.
            if (!PartitioningUtils.isSingleTimeDimension(partitioningScheme)) {
                throw new IllegalArgumentException(String.format(
                        "OTLP target dataset %s must be unpartitioned or have a single time dimension",
                        dataset.getFullName()));
            }
            // The partition is derived from each row's trace-ingestion-time column, evaluated in
            // UTC.
            return new RowColumnTargetPartitionComputer(
                    partitioningScheme,
                    BaseInteractionLogHandler.DamCommonColumn.TRACE_INGESTION_TIME.key,
                    ZoneOffset.UTC,
                    columnFactory);
        }

        /**
         * Replaces every character other than letters, digits, dot, underscore and hyphen with an
         * underscore, e.g. "a b/c" becomes "a_b_c".
         */
        private static String sanitizeThreadName(final String datasetId) {
            return datasetId.replaceAll("[^A-Za-z0-9._-]", "_");
        }
    }
}
