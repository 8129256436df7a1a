/*
 * Routes reconstructed OpenTelemetry traces to one background worker per target dataset, which
 * batches them and appends one row per trace. reloadConfig reads the flush and queue settings and,
 * inside a read transaction, builds a fresh RoutingState that maps each service name to the OTEL
 * agents of receiver infras, each with a publication token captured at that moment. It then swaps
 * the state in under stateLock and stops the old state's workers. dispatchTrace picks one agent
 * with resolveAgent, creates the dataset's worker on first use and offers it the row. Each
 * worker's flushBatch drops rows whose token is no longer valid before and while writing.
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
import com.daltetra.dip.mira.MiraAgentPublicationGuard;
import com.daltetra.dip.mira.MiraAgentPublicationGuard.PublicationToken;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverKnownAgent;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryToDSSTraceConversionService.ReconstructedTrace;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Buffers reconstructed OpenTelemetry traces by target dataset, then appends rows on flush.
 */
@Service
public class OpenTelemetryTraceDispatcher {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.opentelemetry.dispatcher");

    /**
     * Used both as the worker's poll timeout and as the maximum age of a batch since its first
     * row.
     */
    private static final String FLUSH_INTERVAL_MS_PARAM = "dku.mira.opentelemetry.flushIntervalMs";
    private static final long DEFAULT_FLUSH_INTERVAL_MS = 5000L;

    // estimated size
    private static final String FLUSH_BYTES_PARAM = "dku.mira.opentelemetry.flushBytes";
    /**
     * 500 * 1024 = 512000 estimated bytes per batch before a size-triggered flush.
     */
    private static final long DEFAULT_FLUSH_BYTES = 500L * 1024L;

    private static final String QUEUE_MAX_SIZE_PARAM = "dku.mira.opentelemetry.queue.maxSize";
    /**
     * Capacity of each worker's queue; once it is full, dispatchTrace drops new traces instead of
     * blocking.
     */
    private static final int DEFAULT_QUEUE_MAX_SIZE = 2000;

    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private MiraAgentPublicationGuard publicationGuard;

    /**
     * Guards the routingState swap, the shutdown transition, and every computeIfAbsent on
     * workersByDatasetId, which is a plain HashMap.
     */
    private final Object stateLock = new Object();
    /**
     * Volatile so the lock-free read in dispatchTrace's first check and destroy's final state are
     * seen across threads; the map contents are only touched under stateLock.
     */
    private volatile RoutingState routingState = new RoutingState();
    private volatile boolean shutdown;

    @PostConstruct
    private void init() {
        // Workers are not started here; a RoutingState starts with no workers and gets one only
        // when a trace for its dataset arrives.
        reloadConfig();
    }

    @PreDestroy
    private void destroy() {
        // The flag is set under the lock before the workers stop, so dispatchTrace stops routing
        // new traces to them and creates no worker while they are being stopped.
        final RoutingState state;
        synchronized (stateLock) {
            shutdown = true;
            state = routingState;
        }
        closeState(state);
    }

    public void dispatchTrace(ReconstructedTrace trace) {
        // Cheap exit without the lock; the flag is checked again under the lock because destroy
        // may set it in between.
        if (shutdown || trace == null) {
            return;
        }
        if (StringUtils.isBlank(trace.serviceName)) {
            logger.warnV("Dropping OTEL trace %s because resource attribute service.name is missing", trace.traceId);
            return;
        }

        TraceRow row;
        DatasetWorker worker;
        synchronized (stateLock) {
            if (shutdown) {
                return;
            }
            RoutingState state = routingState;
            List<RegisteredAgent> candidates = state.agentsByServiceName.get(trace.serviceName);
            if (candidates == null || candidates.isEmpty()) {
                logger.warnV("Dropping OTEL trace %s because no agent matches service.name=%s", trace.traceId, trace.serviceName);
                return;
            }
            // Null means the trace was ambiguous or unmatched, and resolveAgent has already logged
            // why.
            RegisteredAgent match = resolveAgent(trace, candidates);
            if (match == null) {
                return;
            }
            // The row carries the token captured at the last reload, so the worker later checks
            // publication against that snapshot rather than the live agent.
            row = new TraceRow(match, trace, match.publicationToken, 0);
            // Agents that share a target dataset share one worker, queue and thread. The worker is
            // created under the lock so the state that owns it is the one closeState will later
            // stop.
            worker = state.workersByDatasetId.computeIfAbsent(match.agent.targetDatasetId,
                    datasetId -> new DatasetWorker(datasetId, state.flushIntervalMs, state.flushBytes, state.queueMaxSize,
                            datasetsDAO, transactionService));
        }

        // Offered outside the lock; offer never blocks and returns false once queueMaxSize rows
        // are waiting.
        if (!worker.enqueue(row)) {
            logger.warnV("Dropping OTEL trace %s for dataset %s because the queue is full",
                    trace.traceId, row.agent.agent.targetDatasetId);
        }
    }

    public void reloadConfig() {
        // The new state is built entirely off-lock so dispatchTrace keeps routing with the old
        // state during the DAO reads.
        RoutingState newState = new RoutingState();
        newState.flushIntervalMs = DKUApp.getParams().getLongParam(FLUSH_INTERVAL_MS_PARAM, DEFAULT_FLUSH_INTERVAL_MS);
        newState.flushBytes = DKUApp.getParams().getLongParam(FLUSH_BYTES_PARAM, DEFAULT_FLUSH_BYTES);
        newState.queueMaxSize = DKUApp.getParams().getIntParam(QUEUE_MAX_SIZE_PARAM, DEFAULT_QUEUE_MAX_SIZE);

        try (Transaction ignored = transactionService.beginRead()) {
            for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
                if (!(infra instanceof OpenTelemetryReceiverMiraInfra)) {
                    continue;
                }
                for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infra.name)) {
                    if (!(agent instanceof OpenTelemetryReceiverKnownAgent otelAgent)) {
                        continue;
                    }
                    // Such an agent could never be matched or written, so it is left out of the
                    // routing map.
                    if (StringUtils.isBlank(otelAgent.serviceName) || StringUtils.isBlank(otelAgent.targetDatasetId)) {
                        logger.warnV("Skipping OTEL agent %s/%s because serviceName or targetDatasetId is missing",
                                infra.name, otelAgent.id);
                        continue;
                    }
                    RegisteredAgent registeredAgent = new RegisteredAgent(infra.name, otelAgent,
                            publicationGuard.captureForAgent(infra.name, otelAgent.id));
                    // Several agents may share a service name; resolveAgent disambiguates them per
                    // trace.
                    newState.agentsByServiceName
                            .computeIfAbsent(otelAgent.serviceName, key -> new ArrayList<>())
                            .add(registeredAgent);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to reload OTEL dispatcher config", e);
            // On any failure the current state and its workers stay in place unchanged.
            return;
        }

        final RoutingState oldState;
        synchronized (stateLock) {
            oldState = routingState;
            routingState = newState;
        }
        // Workers are stopped outside the lock because each shutdown may wait up to 10 seconds;
        // each worker's final drain flushes the rows still queued in it.
        closeState(oldState);
    }

    /**
     * An agent with a configured instance id matches only traces with that same id, and an agent
     * with a blank one matches any instance of the service. Exact matches win. Example: candidates
     * A with instance "i1" and B with none; a trace from "i1" goes to A, one from "i2" or with no
     * instance id goes to B; with two blank agents, a trace from "i2" is dropped.
     */
    private RegisteredAgent resolveAgent(ReconstructedTrace trace, List<RegisteredAgent> candidates) {
        List<RegisteredAgent> exactMatches = new ArrayList<>();
        List<RegisteredAgent> serviceOnlyMatches = new ArrayList<>();
        for (RegisteredAgent candidate : candidates) {
            String configuredInstanceId = candidate.agent.serviceInstanceId;
            if (StringUtils.isBlank(configuredInstanceId)) {
                serviceOnlyMatches.add(candidate);
                continue;
            }
            if (Objects.equals(configuredInstanceId, trace.serviceInstanceId)) {
                exactMatches.add(candidate);
            }
        }

        if (!exactMatches.isEmpty()) {
            if (exactMatches.size() > 1) {
                logger.warnV("Dropping OTEL trace %s because multiple agents match service.name=%s and service.instance.id=%s",
                        trace.traceId, trace.serviceName, trace.serviceInstanceId);
                return null;
            }
            return exactMatches.get(0);
        }

        if (serviceOnlyMatches.size() > 1) {
            logger.warnV("Dropping OTEL trace %s because multiple agents match service.name=%s", trace.traceId, trace.serviceName);
            return null;
        }
        if (serviceOnlyMatches.isEmpty()) {
            logger.warnV("Dropping OTEL trace %s because no agent matches service.name=%s service.instance.id=%s",
                    trace.traceId, trace.serviceName, trace.serviceInstanceId);
            return null;
        }
        return serviceOnlyMatches.get(0);
    }

    /**
     * Workers are stopped one after another; a failure or interrupt while stopping one is logged
     * and the rest are still stopped.
     */
    private void closeState(RoutingState state) {
        if (state == null) {
            return;
        }
        for (DatasetWorker worker : state.workersByDatasetId.values()) {
            try {
                worker.shutdown();
            } catch (Exception e) {
                logger.warnV(e, "Failed to stop OTEL dataset worker %s", worker.targetDatasetId);
            }
        }
    }

    /**
     * agentsByServiceName is filled before the state is published and not changed afterwards. The
     * flush settings are copied into each worker when it is created.
     */
    private static final class RoutingState {
        long flushIntervalMs;
        long flushBytes;
        int queueMaxSize;
        final Map<String, List<RegisteredAgent>> agentsByServiceName = new HashMap<>();
        final Map<String, DatasetWorker> workersByDatasetId = new HashMap<>();
    }

    private static final class RegisteredAgent {
        final String infraName;
        final OpenTelemetryReceiverKnownAgent agent;
        final PublicationToken publicationToken;

        private RegisteredAgent(String infraName, OpenTelemetryReceiverKnownAgent agent, PublicationToken publicationToken) {
            this.infraName = infraName;
            this.agent = agent;
            this.publicationToken = publicationToken;
        }
    }

    private static final class TraceRow {
        private final RegisteredAgent agent;
        private final ReconstructedTrace trace;
        private final PublicationToken publicationToken;
        private final long estimatedBytes;

        private TraceRow(RegisteredAgent agent, ReconstructedTrace trace, PublicationToken publicationToken, long estimatedBytes) {
            this.agent = agent;
            this.trace = trace;
            this.publicationToken = publicationToken;
            // Counts two bytes per character of each field's string form, and null fields add
            // nothing; for example a 32-character traceId adds 64. Only the listed fields are
            // counted.
            this.estimatedBytes = estimateBytes(
                    trace.traceId, trace.serviceName, trace.serviceInstanceId,
                    trace.startTime, trace.endTime, trace.rootSpanName, trace.resource, trace.resources);
        }

        private static long estimateBytes(Object... objs) {
            long size = 0L;
            for (Object obj : objs) {
                if (obj instanceof JsonElement) {
                    size += 2L * ((JsonElement) obj).toString().length();
                } else if (obj != null) {
                    size += 2L * obj.toString().length();
                }
            }
            return size;
        }
    }

    /**
     * Owns one daemon thread and one bounded queue for a single target dataset; dispatchTrace is
     * the producer and run is the only consumer.
     */
    private static final class DatasetWorker {
        private static final DKULogger workerLogger = DKULogger.getLogger("dku.mira.opentelemetry.dispatcher.worker");

        private final String targetDatasetId;
        private final long flushIntervalMs;
        private final long flushBytes;
        private final LinkedBlockingQueue<TraceRow> queue;
        private final DatasetsDAO datasetsDAO;
        private final TransactionService transactionService;
        private final Thread thread;
        private final StreamRowFactory rowFactory = new StreamRowFactory();
        private final StreamColumnFactory columnFactory = new StreamColumnFactory();
        private volatile boolean shutdown;

        private DatasetWorker(String targetDatasetId, long flushIntervalMs, long flushBytes, int queueMaxSize,
                DatasetsDAO datasetsDAO, TransactionService transactionService) {
            this.targetDatasetId = targetDatasetId;
            this.flushIntervalMs = flushIntervalMs;
            this.flushBytes = flushBytes;
            this.queue = new LinkedBlockingQueue<>(queueMaxSize);
            this.datasetsDAO = datasetsDAO;
            this.transactionService = transactionService;
            // The thread starts inside the constructor, so a worker begins polling as soon as
            // computeIfAbsent creates it.
            this.thread = new Thread(this::run, "mira-otel-dispatch-" + sanitizeThreadName(targetDatasetId));
            this.thread.setDaemon(true);
            this.thread.start();
        }

        private boolean enqueue(TraceRow row) {
            return queue.offer(row);
        }

        /**
         * The interrupt wakes a thread blocked in poll; the join gives up after 10 seconds, and
         * the final drain and flush run on the worker thread itself.
         */
        private void shutdown() throws InterruptedException {
            shutdown = true;
            thread.interrupt();
            thread.join(10000L);
        }

        private void run() {
            List<TraceRow> batch = new ArrayList<>();
            long batchBytes = 0;
            long batchStartMs = 0;
            // A batch is flushed in two cases. The first is when flushIntervalMs has passed since
            // the first row of the batch, or no row arrives for a full flushIntervalMs. The second
            // is when the estimated bytes reach flushBytes, and a flushBytes of zero or less turns
            // that rule off.
            while (!shutdown) {
                try {
                    // A null result means no row arrived for a whole flushIntervalMs.
                    TraceRow row = queue.poll(flushIntervalMs, TimeUnit.MILLISECONDS);
                    if (row != null) {
                        if (batch.isEmpty()) {
                            // Only the first row sets the start time. With a 5000 ms interval and
                            // rows at t=0, 3000 and 5200, the row at 5200 is added and the three
                            // rows flush together because 5200 - 0 >= 5000.
                            batchStartMs = System.currentTimeMillis();
                        }
                        batch.add(row);
                        batchBytes += row.estimatedBytes;
                    }
                    if (!batch.isEmpty()
                            && (row == null || System.currentTimeMillis() - batchStartMs >= flushIntervalMs)) {
                        flushBatch(batch);
                        // A new list is needed because flushBatch removes rows from the one it is
                        // given. A failed flush is logged inside flushBatch, so its rows are
                        // discarded here.
                        batch = new ArrayList<>();
                        batchBytes = 0;
                    } else if (flushBytes > 0 && batchBytes >= flushBytes) {
                        flushBatch(batch);
                        batch = new ArrayList<>();
                        batchBytes = 0;
                    }
                } catch (InterruptedException e) {
                    // Shutdown path; the loop exits once the flag is set.
                } catch (Exception e) {
                    workerLogger.errorV(e, "Unexpected OTEL dispatcher worker failure for dataset %s", targetDatasetId);
                }
            }
            // Writes, in one last batch, the rows still queued when the loop ends together with
            // any unflushed batch.
            queue.drainTo(batch);
            if (!batch.isEmpty()) {
                flushBatch(batch);
            }
        }

        /**
         * Validity is checked before opening the transaction, again inside it, per row, and once
         * more after all appends, because a token can become invalid at any point. The writer is
         * closed only if every written token is still valid; otherwise the whole batch is
         * cancelled.
         */
        private void flushBatch(List<TraceRow> batch) {
            batch.removeIf(queued -> !queued.publicationToken.isValid());
            if (batch.isEmpty()) {
                return;
            }
            DatasetWriter writer = null;
            try (Transaction ignored = transactionService.beginRead()) {
                batch.removeIf(queued -> !queued.publicationToken.isValid());
                if (batch.isEmpty()) {
                    return;
                }
                // A missing dataset or any other error below is caught and logged, and the batch
                // is then lost.
                AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(targetDatasetId);
                SerializedDataset serializedDataset = datasetsDAO.getMandatoryUnsafe(loc);
                Dataset dataset = Dataset.fromSerialized(serializedDataset);
                writer = DatasetWriter.build(DSSAuthCtx.internalAdminAuth(), dataset, "", WriteMode.APPEND, null,
                        columnFactory);
                List<PublicationToken> writtenTokens = new ArrayList<>();
                try {
                    for (TraceRow traceRow : batch) {
                        if (!traceRow.publicationToken.isValid()) {
                            continue;
                        }
                        // Each trace becomes one row of nine columns; the resource and dssTrace
                        // objects are stored as JSON strings.
                        Row row = rowFactory.row();
                        row.put(columnFactory.column("infra_name"), traceRow.agent.infraName);
                        row.put(columnFactory.column("agent_id"), traceRow.agent.agent.id);
                        row.put(columnFactory.column("trace_id"), traceRow.trace.traceId);
                        row.put(columnFactory.column("service_name"), traceRow.trace.serviceName);
                        row.put(columnFactory.column("service_instance_id"), traceRow.trace.serviceInstanceId);
                        row.put(columnFactory.column("start_time"), traceRow.trace.startTime);
                        row.put(columnFactory.column("end_time"), traceRow.trace.endTime);
                        row.put(columnFactory.column("otel_resource"), JSON.json(traceRow.trace.resource));
                        row.put(columnFactory.column("dss_trace"), JSON.json(traceRow.trace.dssTrace));
                        writer.appendRow(row);
                        writtenTokens.add(traceRow.publicationToken);
                    }
                    if (writtenTokens.stream().allMatch(PublicationToken::isValid)) {
                        writer.close();
                    } else {
                        writer.cancel();
                    }
                    // Cleared after close or cancel so the finally block cancels only when an
                    // append or close threw.
                    writer = null;
                } finally {
                    if (writer != null) {
                        writer.cancel();
                    }
                }
            } catch (Exception e) {
                // The count is taken after invalid rows were removed.
                workerLogger.errorV(e, "Failed to flush %d OTEL traces to dataset %s", batch.size(), targetDatasetId);
            }
        }

        private static String sanitizeThreadName(String datasetId) {
            // Every character other than a letter, digit, dot, underscore or hyphen becomes an
            // underscore, so "a b/c" gives "a_b_c".
            return datasetId.replaceAll("[^A-Za-z0-9._-]", "_");
        }
    }
}
