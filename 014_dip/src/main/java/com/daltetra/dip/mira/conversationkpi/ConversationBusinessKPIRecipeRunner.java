/*
 * Evaluates every conversation in an input dataset against each conversation-type Business KPI
 * with an LLM, and writes one output row per conversation and KPI with a true/false value, an
 * optional rationale or an error. setPayload must run first, then init, then run. init loads the
 * runtime configuration, builds the per-KPI evaluations, propagates the schema and loads the
 * previous output as a cache. run links one reader thread, a configured number of worker threads
 * and one writer thread through two bounded queues. The reader sends unchanged cached results
 * straight to the writer and queues the rest for workers, which query either per-LLM redirected
 * clients or the AI services client. One shared end marker per worker closes the pipeline, and the
 * first thread failure interrupts the others and cancels the output.
 */
package com.daltetra.dip.mira.conversationkpi;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.RedirectCompletionRecipeLLMMeshClient;
import com.daltetra.dip.mira.conversationreassembler.MiraConversationRecipeProtocol;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.IRecipeLLMUsageService;
import com.daltetra.dip.server.services.MiraConversationRecipePrivilegedClient;
import com.daltetra.dip.server.services.RecipeLLMUsageReporter;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ConversationBusinessKPIRecipeRunner extends AbstractInitializedRunner implements RecipeRunnerWithPayload {

    @Autowired private IRecipeLLMUsageService recipeLLMUsageService;
    @Autowired private ComputeResourceUsageReportingService cruReportingService;
    @Autowired private TransactionService transactionService;

    /**
     * Parsed and validated by setPayload; init and run dereference it without a null check, so the
     * payload must be set first.
     */
    private ConversationBusinessKPIRecipePayloadParams params;
    private Dataset inputDataset;
    /**
     * One entry per distinct conversation KPI id, in runtime-configuration order. Worker threads
     * read it concurrently; only the mutable error field is changed, and only by createClients
     * before any thread starts.
     */
    private List<KPIEvaluation> evaluations;
    /**
     * Selects the LLM path: true uses the redirected clients keyed by each evaluation's llmId,
     * false sends every query through the AI services client.
     */
    private boolean useCustomLLM;
    private String authCtxIdentifier;
    /**
     * Filled by readCache during init and only read by the reader thread afterwards. If the
     * previous output holds two rows for the same conversation and KPI, the later row replaces the
     * earlier one.
     */
    private final Map<ConversationKPIKey, EvaluationWork> cachedEvaluations = new LinkedHashMap<>();
    /**
     * Volatile because notifyBeforeAborting sets it from another thread, while the reader checks
     * it per row and workers check it when a query fails.
     */
    private volatile boolean abortRequested;
    /**
     * Copy-on-write because failing threads and notifyBeforeAborting iterate it while run may
     * still be adding threads.
     */
    private final List<Thread> threads = new CopyOnWriteArrayList<>();

    public ConversationBusinessKPIRecipeRunner(JobActivity activity) {
        super(activity);
        activity.initStatus();
    }

    @Override
    public void setPayload(String payload) {
        // A payload that parses to null is rejected here, so later code can rely on params being
        // present.
        this.params = JSON.parse(payload, ConversationBusinessKPIRecipePayloadParams.class);
        if (this.params == null) {
            throw new IllegalArgumentException("Conversation Business KPI recipe payload is required");
        }
        this.params.validate();
    }

    @Override
    public void init() throws Exception {
        this.recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();

        final MiraConversationRecipeProtocol.RuntimeConfig runtimeConfig;
        // This client is only needed to fetch the runtime configuration, so it is closed right
        // away.
        try (MiraConversationRecipePrivilegedClient client = new MiraConversationRecipePrivilegedClient()) {
            runtimeConfig = client.getRuntimeConfig(params.infraName, params.agentId);
        }
        final AuthCtx authCtx = authCtxService.getAuthCtx();
        this.authCtxIdentifier = authCtx.getIdentifier();
        this.useCustomLLM = runtimeConfig.conversationBusinessKPIUseCustomLLM;
        this.evaluations = new ArrayList<>();
        final Set<String> kpiIds = new HashSet<>();
        final String defaultLLM = runtimeConfig.conversationBusinessKPIDefaultLLMId;
        // A missing KPI list counts as empty. Null entries and non-conversation KPIs are skipped
        // silently.
        for (BusinessKPI kpi : runtimeConfig.businessKPIs == null ? List.<BusinessKPI>of() : runtimeConfig.businessKPIs) {
            if (kpi == null || kpi.type != BusinessKPI.Type.CONVERSATION) continue;
            // add returns false for an id already seen, so a duplicate id, like a blank one, fails
            // the whole init.
            if (StringUtils.isBlank(kpi.id) || !kpiIds.add(kpi.id)) {
                throw new IllegalArgumentException("Invalid or duplicate conversation Business KPI id: " + kpi.id);
            }
            // A KPI with no prompt or no usable LLM does not fail init. It keeps its error message
            // and later yields error rows for every conversation.
            evaluations.add(prepareEvaluation(kpi, useCustomLLM, defaultLLM, params.computeRationale));
        }

        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            this.inputDataset = Dataset.fromSerialized(
                    datasetsDAO.getMandatoryUnsafe(recipe.getModel().getSingleInput("main").getLoc(recipe.getProjectKey())));
        }
        ConversationBusinessKPIRecipeSchemaComputer.validateInputSchema(inputDataset.getSchema());
        // The output is rewritten rather than appended on each run. Unchanged results survive
        // because the reader resends cached rows to the writer.
        recipe.getModel().getSingleOutput("main").appendMode = false;
        // Schema propagation runs before the output dataset is loaded, so readCache checks the
        // columns of the propagated schema.
        new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();
        final Dataset outputDataset;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            outputDataset = Dataset.fromSerialized(
                    datasetsDAO.getMandatoryUnsafe(recipe.getModel().getSingleOutput("main").getLoc(recipe.getProjectKey())));
        }
        // The cache is read before the run starts; readCache swallows its own failures, so a
        // broken previous output never fails init.
        readCache(authCtx, outputDataset);
        super.init();
    }

    /**
     * Returns an evaluation carrying a configuration hash that changes whenever the model, the
     * prompt or the rationale flag changes. For example, with useCustomLLM false the hash covers
     * "ai-services:MAIN:LIGHT", the prompt and "true" or "false", joined by newlines. llmId is set
     * only on the custom path, using the KPI's own id and falling back to the default when blank.
     * A missing prompt is reported ahead of a missing LLM.
     */
    static KPIEvaluation prepareEvaluation(BusinessKPI kpi, boolean useCustomLLM, String defaultLLM,
            boolean computeRationale) {
        BusinessKPI.ConversationParams params = kpi.conversationParams;
        String prompt = params == null ? null : params.prompt;
        String llmId = useCustomLLM ? StringUtils.defaultIfBlank(params == null ? null : params.completionLLMId, defaultLLM) : null;
        String error = null;
        if (StringUtils.isBlank(prompt)) error = "Conversation Business KPI " + kpi.id + " has no prompt";
        else if (useCustomLLM && StringUtils.isBlank(llmId)) {
            error = "No completion LLM is configured for conversation Business KPI " + kpi.id;
        }
        String configurationHash = DigestUtils.sha256Hex(
                (useCustomLLM ? llmId : "ai-services:MAIN:LIGHT") + "\n" + prompt + "\n" + computeRationale);
        return new KPIEvaluation(kpi.id, prompt, llmId, configurationHash, error);
    }

    @Override
    protected void initInputs() {
        // The input dataset is streamed directly in readRows
    }

    /**
     * Loads the previous valid results into cachedEvaluations. It returns with an empty cache if
     * any expected column is missing or the output is not ready yet.
     */
    private void readCache(AuthCtx authCtx, Dataset outputDataset) throws Exception {
        for (String column : List.of("conversation_start_time", "conversation_id", "conversation_and_configuration_hash",
                "kpi_id", "value", "evaluation_error", "rationale")) {
            if (!outputDataset.getSchema().hasColumn(column)) {
                logger.infoV("Conversation Business KPI output %s has a stale schema; skipping cache", outputDataset.getFullName());
                return;
            }
        }
        // An unpartitioned output reads the whole dataset; a partitioned one reads only the
        // partition this job targets.
        Partition partition = Partition.newNP();
        if (outputDataset.getPartitioningSchema().isPartitioned()) {
            FlowDataset outputFlowDataset = activity.getSubgraph().getTargetDataset(outputDataset.getFullName());
            partition = activity.getSubgraph().getTargetPartition(outputFlowDataset);
        }
        try {
            try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, outputDataset)) {
                DatasetReadiness readiness = handler.getReadiness(partition, null);
                // A readiness error is rethrown so the catch below logs it and continues without a
                // cache, while a merely not-ready output just skips the cache.
                if (readiness.status == DatasetReadiness.ReadinessStatus.ERROR) {
                    throw new IOException("Failed to check conversation Business KPI output readiness", readiness.error);
                }
                if (!readiness.isReady()) return;
            }

            StreamableDatasetSelection selection = StreamableDatasetSelection.full();
            if (outputDataset.getPartitioningSchema().isPartitioned()) {
                selection.withSelectedPartitions(List.of(partition));
            }
            StreamColumnFactory cf = new StreamColumnFactory(outputDataset.getSchema());
            Column idColumn = cf.column("conversation_id");
            Column startColumn = cf.column("conversation_start_time");
            Column hashColumn = cf.column("conversation_and_configuration_hash");
            Column kpiIdColumn = cf.column("kpi_id");
            Column valueColumn = cf.column("value");
            Column errorColumn = cf.column("evaluation_error");
            Column rationaleColumn = cf.column("rationale");
            boolean completed = UniversalSingleThreadPusher.push(authCtx, outputDataset, selection, new SinkProcessorOutput() {
                @Override
                public void emitRow(Row row) {
                    String conversationId = row.get(idColumn);
                    String kpiId = row.get(kpiIdColumn);
                    String hash = row.get(hashColumn);
                    String value = row.get(valueColumn);
                    // Rows with a blank key, a blank hash, no value or a recorded error are never
                    // reused, so a failed evaluation is always retried on the next run.
                    if (StringUtils.isBlank(conversationId) || StringUtils.isBlank(kpiId)
                            || StringUtils.isBlank(hash) || StringUtils.isBlank(value) || StringUtils.isNotBlank(row.get(errorColumn))) {
                        return;
                    }
                    KPIEvaluation evaluation = findEvaluation(kpiId);
                    // Rows for KPIs that are no longer configured, or whose configuration is now
                    // invalid, are ignored.
                    if (evaluation == null || evaluation.error != null) return;
                    EvaluationWork work = new EvaluationWork(
                            conversationId, row.get(startColumn), null, evaluation, hash, value, null, row.get(rationaleColumn));
                    cachedEvaluations.put(new ConversationKPIKey(conversationId, kpiId), work);
                }
            }, cf, new StreamRowFactory());
            if (!completed) throw new IOException("Conversation Business KPI output cache read did not complete");
            logger.infoV("Loaded %d cached conversation-KPI evaluations", cachedEvaluations.size());
        } catch (Exception e) {
            // Any failure part-way drops the rows already loaded, so a half-read cache is never
            // used.
            cachedEvaluations.clear();
            logger.warnV(e, "Could not read conversation Business KPI output %s; evaluating without cache", outputDataset.getFullName());
        }
    }

    /**
     * Linear scan that returns the first evaluation with a matching id; ids are unique because
     * init rejects duplicates.
     */
    private KPIEvaluation findEvaluation(String kpiId) {
        for (KPIEvaluation evaluation : evaluations) {
            if (StringUtils.equals(evaluation.id, kpiId)) return evaluation;
        }
        return null;
    }

    @Override
    public void run() throws Exception {
        final int workers = params.processingThreads;
        // Both queues are bounded to put back-pressure on the reader. The capacity is max(16,
        // workers × 4), so 2 workers give 16 slots and 8 workers give 32.
        final BlockingQueue<EvaluationWork> pending = new ArrayBlockingQueue<>(Math.max(16, workers * 4));
        final BlockingQueue<EvaluationWork> completed = new ArrayBlockingQueue<>(Math.max(16, workers * 4));
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        // End-of-stream marker, recognised by identity (==) rather than record equality.
        final EvaluationWork end = new EvaluationWork(null, null, null, null, null, null, null, null);
        final Map<String, RedirectCompletionRecipeLLMMeshClient> clients = new LinkedHashMap<>();
        final ComputeResourceUsageContext cruContext = CurrentComputeResourceUsageContext.get();
        final AuthCtx authCtx = authCtxService.getAuthCtx();
        try {
            // Clients are built before any worker starts, and the map is not changed after that,
            // so workers only ever read it.
            if (useCustomLLM) createClients(authCtx, clients, workers);
            // The usage reporter stays open until every thread has been joined, and workers share
            // it under synchronization.
            try (RecipeLLMUsageReporter usageReporter = RecipeLLMUsageReporter.forCurrentActivity(recipeLLMUsageService)) {
                // The writer starts first and the reader last, so consumers are already waiting
                // when rows start flowing.
                startThread("conversation-kpi-writer", failure, () -> writeRows(completed, end, workers));
                for (int i = 0; i < workers; i++) {
                    startThread("conversation-kpi-worker-" + i, failure, () -> {
                        // Each worker owns its own AI services client, or null on the custom path;
                        // try-with-resources skips closing a null resource.
                        try (MiraConversationRecipePrivilegedClient aiServicesClient =
                                     useCustomLLM ? null : new MiraConversationRecipePrivilegedClient()) {
                            processRows(pending, completed, end, clients, aiServicesClient, cruContext, usageReporter);
                        }
                    });
                }
                startThread("conversation-kpi-reader", failure, () -> readRows(authCtx, pending, completed, end, workers));
                for (Thread thread : List.copyOf(threads)) thread.join();
                // Any thread failure, including one caused by an abort, cancels the output and
                // fails the run with the first recorded cause.
                if (failure.get() != null) {
                    cancelOutput();
                    throw new IOException("Conversation Business KPI processing failed", failure.get());
                }
            }
        } catch (InterruptedException e) {
            notifyBeforeAborting();
            cancelOutput();
            Thread.currentThread().interrupt();
            throw e;
        } finally {
            // Clients are always closed and the thread list emptied, whether the run succeeded or
            // failed.
            closeClients(clients);
            threads.clear();
        }
    }

    /**
     * Creates one redirected client per distinct llmId. If creation fails, the evaluation is
     * marked with the error; the llmId is not added to the map, so a later evaluation sharing it
     * tries again.
     */
    private void createClients(AuthCtx authCtx, Map<String, RedirectCompletionRecipeLLMMeshClient> clients, int workers)
            throws Exception {
        for (KPIEvaluation evaluation : evaluations) {
            if (evaluation.error != null || clients.containsKey(evaluation.llmId)) continue;
            logger.infoV("Creating shared redirected LLM client for %s", evaluation.llmId);
            try {
                RedirectCompletionRecipeLLMMeshClient client = new RedirectCompletionRecipeLLMMeshClient(
                        authCtx, LLMStructuredRef.decodeId(evaluation.llmId), recipe.getProjectKey(),
                        recipe.getModel().getSingleInput("main").getLoc(recipe.getProjectKey()),
                        JobContext.getCurrentJobContext(), null, workers);
                clients.put(evaluation.llmId, client);
            } catch (Exception e) {
                logger.warn("Failed to create conversation Business KPI LLM client", e);
                evaluation.error = ExceptionUtils.getMessageWithCauses(e);
            }
        }
    }

    /**
     * Usage reporting and closing are wrapped separately for each client, so one failure neither
     * skips the other step nor the remaining clients.
     */
    private void closeClients(Map<String, RedirectCompletionRecipeLLMMeshClient> clients) {
        for (RedirectCompletionRecipeLLMMeshClient client : clients.values()) {
            try {
                var usage = client.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
                if (usage != null) cruReportingService.reportComplete(usage);
            } catch (Exception e) {
                logger.warn("Failed to report conversation Business KPI LLM resource usage", e);
            }
            try {
                client.close();
            } catch (Exception e) {
                logger.warn("Failed to close conversation Business KPI redirected LLM client", e);
            }
        }
    }

    private void cancelOutput() {
        try {
            outputs.get("main").get(0).out.cancel();
        } catch (Exception e) {
            logger.warn("Failed to cancel conversation Business KPI output", e);
        }
    }

    /**
     * Registers the thread before starting it. The first throwable is recorded and logged, and
     * every other thread is then interrupted so that threads blocked on a queue wake up. Later
     * throwables, often the resulting InterruptedExceptions, are ignored.
     */
    private Thread startThread(String name, AtomicReference<Throwable> failure, ThrowingRunnable task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                if (failure.compareAndSet(null, e)) logger.error("Conversation Business KPI " + name + " failed", e);
                for (Thread other : threads) {
                    if (other != Thread.currentThread()) other.interrupt();
                }
            }
        }, name);
        threads.add(thread);
        thread.start();
        return thread;
    }

    /**
     * Streams the input, reading conversation_id, begin_time and messages, and for each row
     * enqueues one work item per evaluation. For a partitioned input it reads only the job's
     * source partitions.
     */
    private void readRows(AuthCtx authCtx, BlockingQueue<EvaluationWork> pending, BlockingQueue<EvaluationWork> completed,
            EvaluationWork end, int workers) throws Exception {
        logger.info("Starting conversation Business KPI input read");
        StreamColumnFactory cf = new StreamColumnFactory(inputDataset.getSchema());
        Column idColumn = cf.column("conversation_id");
        Column startColumn = cf.column("begin_time");
        Column messagesColumn = cf.column("messages");
        StreamableDatasetSelection selection = StreamableDatasetSelection.full();
        if (inputDataset.getPartitioningSchema().isPartitioned()) {
            var flowDataset = activity.getSubgraph().getSourceDataset(inputDataset.getFullName());
            selection.withSelectedPartitions(activity.getSubgraph().getSourcePartitions(flowDataset));
        }
        boolean completedRead = UniversalSingleThreadPusher.push(authCtx, inputDataset, selection, new SinkProcessorOutput() {
            @Override
            public void emitRow(Row row) throws Exception {
                // Throwing from inside the push stops the input stream as soon as an abort is
                // requested.
                if (abortRequested) throw new InterruptedException("Conversation Business KPI run aborted");
                String conversationId = row.get(idColumn);
                String messages = row.get(messagesColumn);
                String canonicalMessages;
                String inputError = null;
                try {
                    if (StringUtils.isBlank(conversationId)) {
                        throw new IllegalArgumentException("Conversation id is missing");
                    }
                    if (StringUtils.isBlank(messages)) {
                        throw new IllegalArgumentException("Conversation messages are missing");
                    }
                    JsonElement parsedMessages = JSON.parse(messages, JsonElement.class);
                    // The hash is built over the re-serialized JSON instead of the raw cell text.
                    // A missing id, missing messages or invalid JSON records an input error and
                    // falls back to the raw text.
                    canonicalMessages = JSON.json(parsedMessages);
                } catch (Exception e) {
                    logger.warn("Failed to read conversation Business KPI input row", e);
                    canonicalMessages = messages;
                    inputError = ExceptionUtils.getMessageWithCauses(e);
                }
                String startTime = row.get(startColumn);
                for (KPIEvaluation evaluation : evaluations) {
                    // The row hash combines the messages with the KPI's configuration hash, so a
                    // change to either one makes the cached row stale.
                    String hash = DigestUtils.sha256Hex(canonicalMessages + evaluation.configurationHash);
                    EvaluationWork cached = cachedEvaluations.get(new ConversationKPIKey(conversationId, evaluation.id));
                    if (inputError == null && evaluation.error == null && cached != null && hash.equals(cached.hash)) {
                        logger.infoV("Conversation %s KPI %s unchanged; sending cached row to writer", conversationId, evaluation.id);
                        // Cached results skip the workers entirely and go straight to the
                        // completed queue.
                        completed.put(cached);
                    } else {
                        pending.put(new EvaluationWork(
                                conversationId, startTime, canonicalMessages, evaluation, hash, null, inputError, null));
                    }
                }
            }
        }, cf, new StreamRowFactory());
        if (!completedRead) throw new IOException("Conversation Business KPI input read did not complete");
        // One marker per worker is added after every row has been queued. Each worker stops after
        // taking exactly one marker, so all of them finish.
        for (int i = 0; i < workers; i++) pending.put(end);
        logger.info("Finished conversation Business KPI input read");
    }

    /**
     * Worker loop: each work item becomes exactly one result on the completed queue, either parsed
     * LLM output or an error row. The end marker is forwarded so the writer can count finished
     * workers.
     */
    private void processRows(BlockingQueue<EvaluationWork> pending, BlockingQueue<EvaluationWork> completed,
            EvaluationWork end, Map<String, RedirectCompletionRecipeLLMMeshClient> clients,
            MiraConversationRecipePrivilegedClient aiServicesClient, ComputeResourceUsageContext cruContext,
            RecipeLLMUsageReporter usageReporter) throws Exception {
        while (true) {
            EvaluationWork work = pending.take();
            if (work == end) {
                completed.put(end);
                return;
            }
            logger.infoV("Starting conversation Business KPI processing for conversation %s, KPI %s",
                    work.conversationId, work.evaluation.id);
            EvaluationWork resultWork;
            try {
                // Input and configuration errors go through the same catch as query failures, so
                // they turn into error rows without calling any LLM.
                if (work.error != null) throw new IllegalArgumentException(work.error);
                if (work.evaluation.error != null) throw new IllegalArgumentException(work.evaluation.error);

                LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
                query.messages.add(new LLMClient.ChatMessage("system", params.computeRationale
                        ? "You evaluate a conversation against the provided criteria. Answer true or false on the first line, then explain your rationale on the following lines."
                        : "You evaluate a conversation against the provided criteria. Answer only true or false."));
                query.messages.add(new LLMClient.ChatMessage("user",
                        "Evaluation criteria:\n" + work.evaluation.prompt + "\n\nConversation:\n" + work.messages));
                LLMClient.SimpleCompletionResponseOrError result;
                if (useCustomLLM) {
                    result = clients.get(work.evaluation.llmId).completeQuery(query, new LLMClient.CompletionSettings(), cruContext);
                } else {
                    MiraConversationRecipeProtocol.KPICompletionRequest request =
                            new MiraConversationRecipeProtocol.KPICompletionRequest();
                    request.authCtxIdentifier = authCtxIdentifier;
                    request.projectKey = recipe.getProjectKey();
                    request.query = query;
                    request.cruContext = cruContext;
                    result = aiServicesClient.completeKPI(request);
                }
                // Usage is recorded before the ok check, so failed queries are counted too.
                synchronized (usageReporter) {
                    usageReporter.add(result.totalUsage);
                }
                if (!result.ok) throw new IllegalStateException(StringUtils.defaultIfBlank(result.errorMessage, "LLM query failed"));
                resultWork = parseResponse(work, result.text, params.computeRationale);
            } catch (Exception e) {
                // Abort and interruption propagate and fail the thread. Any other failure adds a
                // warning and yields a row with no hash or value, which readCache will never
                // reuse.
                if (abortRequested || e instanceof InterruptedException || Thread.currentThread().isInterrupted()) throw e;
                String error = ExceptionUtils.getMessageWithCauses(e);
                activity.warnContext.addWarning(WarningsContext.WarningType.LLM_QUERY_ERROR, error, logger);
                logger.warnV(e, "Conversation %s KPI %s evaluation failed", work.conversationId, work.evaluation.id);
                resultWork = new EvaluationWork(work.conversationId, work.startTime, null, work.evaluation,
                        null, null, error, null);
            }
            logger.infoV("Finished conversation Business KPI processing for conversation %s, KPI %s",
                    work.conversationId, work.evaluation.id);
            completed.put(resultWork);
        }
    }

    /**
     * Splits on the first line break of any kind into at most two parts. With the rationale flag,
     * the first line must be true or false, case-insensitively, and everything after it becomes
     * the rationale. For example, "TRUE\nIt resolved the issue" gives "true" and "It resolved the
     * issue". Without the flag, the whole trimmed text must be the answer, so "true\nreason" is
     * rejected. Null text is treated as empty and rejected.
     */
    static EvaluationWork parseResponse(EvaluationWork work, String text, boolean computeRationale) {
        String[] lines = StringUtils.defaultString(text).split("\\R", 2);
        String value = StringUtils.trim(computeRationale ? lines[0] : text);
        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
            throw new IllegalArgumentException("Expected an LLM answer of true or false, got: " + text);
        }
        String rationale = computeRationale && lines.length > 1 ? lines[1] : null;
        return new EvaluationWork(work.conversationId, work.startTime, null, work.evaluation, work.hash,
                Boolean.toString(Boolean.parseBoolean(value)), null, rationale);
    }

    /**
     * Single writer: emits rows in arrival order, not input order, until it has seen one end
     * marker from each worker. Cached rows are queued before the reader adds the end markers, so
     * all of them arrive before any marker.
     */
    private void writeRows(BlockingQueue<EvaluationWork> completed, EvaluationWork end, int workers) throws Exception {
        Output output = outputs.get("main").get(0);
        ProcessorOutputToSIP writer = new ProcessorOutputToSIP(output.out);
        Column start = output.cf.column("conversation_start_time");
        Column id = output.cf.column("conversation_id");
        Column hash = output.cf.column("conversation_and_configuration_hash");
        Column kpiId = output.cf.column("kpi_id");
        Column value = output.cf.column("value");
        Column error = output.cf.column("evaluation_error");
        Column rationale = output.cf.column("rationale");
        int finishedWorkers = 0;
        while (finishedWorkers < workers) {
            EvaluationWork work = completed.take();
            if (work == end) {
                finishedWorkers++;
                continue;
            }
            logger.infoV("Writing conversation Business KPI row for conversation %s, KPI %s",
                    work.conversationId, work.evaluation.id);
            Row row = output.rf.row();
            row.put(start, work.startTime);
            row.put(id, work.conversationId);
            row.put(hash, work.hash);
            row.put(kpiId, work.evaluation.id);
            row.put(value, work.value);
            row.put(error, work.error);
            row.put(rationale, work.rationale);
            writer.emitRow(row);
        }
        // Only reached after every worker has finished; a failed or interrupted run leaves this
        // call out and cancels the output instead.
        writer.lastRowEmitted();
        logger.info("Finished writing conversation Business KPI rows");
    }

    @Override
    public void notifyBeforeAborting() {
        // The flag is set before interrupting, so threads woken by the interrupt see the abort.
        abortRequested = true;
        for (Thread thread : threads) thread.interrupt();
    }

    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.conversationkpi");

    /**
     * Cache key; record equality on both fields lets two lookups with the same conversation and
     * KPI find the same entry.
     */
    private record ConversationKPIKey(String conversationId, String kpiId) {}

    static class KPIEvaluation {
        final String id;
        final String prompt;
        final String llmId;
        final String configurationHash;
        /**
         * Not final because createClients may record a client-creation failure after init.
         */
        String error;

        KPIEvaluation(String id, String prompt, String llmId, String configurationHash, String error) {
            this.id = id;
            this.prompt = prompt;
            this.llmId = llmId;
            this.configurationHash = configurationHash;
            this.error = error;
        }
    }

    /**
     * One unit moving through the queues. Pending items carry messages and may carry an input
     * error, results carry a value or an error, and cached items carry a value without messages.
     */
    record EvaluationWork(String conversationId, String startTime, String messages, KPIEvaluation evaluation,
                          String hash, String value, String error, String rationale) {}
}
