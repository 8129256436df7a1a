/*
 * Keeps a pool of retrieval-augmented LLM kernels (LangchainBasedRAGClient) behind a KernelPool
 * and hands callers an LLMClient facade over it. getClient fills a KernelDesc with everything that
 * shapes a kernel, hashes those inputs into a group key, and returns a client whose completions
 * are routed through manager.handle with that descriptor and key. The controller passed to
 * KernelPool in the constructor creates, starts and closes kernels on a shared thread pool, reads
 * sizing and timeout limits from per-model properties, and decides when a kernel is outdated.
 * Connection-change events, cleared knowledge bases and explicit stop requests retire the matching
 * kernels from the pool.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.langchain.DevKernelDesc;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.ConnectionChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daltetra.dss.shadelib.org.apache.commons.codec.binary.Hex;
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.log4j.NDC;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RAGKernelPool {

    /**
     * Both DAO and transaction service are read only by the controller's isOutdated check.
     */
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private TransactionService transactionService;

    /**
     * Uses KernelDesc both as the kernel descriptor and as the per-request descriptor; it is built
     * in the constructor because the controller is an inner class that needs this instance.
     */
    private final KernelPool<LangchainBasedRAGClient, KernelDesc, KernelDesc> manager;
    /**
     * Shared by startKernel and killKernel so kernel start and close run off the caller's thread,
     * on threads named rag-kernel-pool-startstop-N.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("rag-kernel-pool-startstop-%d").build());

    @Autowired private PubSubService pubSubService;

    /**
     * Runs after field injection, because pubSubService is not yet set while the constructor
     * builds the pool.
     */
    @PostConstruct
    public void init() {
        pubSubService.subscribe("connections-changed", this::clearKernelsOnConnectionChange);
    }

    /**
     * Every action except CREATED retires, as OUTDATED, each kernel whose knowledge base uses the
     * named connection.
     */
    private void clearKernelsOnConnectionChange(ConnectionChangedEvent event) {
        if (event.getAction() == ConnectionChangedEvent.ActionType.CREATED) {
            return; // new connection => no kernel to stop
        }
        String connectionName = event.getConnectionName();
        manager.clearKernels(kernelDesc -> connectionName.equals(kernelDesc.rk.connection), KernelPool.DeathReason.OUTDATED);
    }

    /**
     * Filled by getClient for real requests; stopDevKernel builds one with only its identity
     * fields set, just to look up a running dev kernel.
     */
    static class KernelDesc extends DevKernelDesc {
        AuthCtx authCtx;
        LLMStructuredRef llmRef;
        String projectKey;
        RetrievableKnowledge rk;
        String rkVersion;
        RAGLLMSettings settings;
        Params dkuProperties;
        LLMClient.CompletionSettings defaultCompletionSettings;
        long savedModelVersionVersionNumber;
        CodeEnvSelection envSelection;
        String containerConfName;
        String clusterId;
        String hash;
        ComputeResourceUsageContext cruContext;
        JobContext jobContext;

        /**
         * Unlike hash, this key leaves out settings, container, cluster and environment, so one
         * dev kernel stays identifiable after those change; for a null llmRef it ends in "-"
         * followed by an empty id.
         */
        @Override
        public String getDevKernelKey() {
            assert isDevKernel;
            // constructed like the getGroupKey(...) method, but doesn't include some properties
            return authCtx.getIdentifier() + "-" + projectKey + "-" + rk.id + "-" + safeGetSavedModelId(llmRef);
        }
    }

    /**
     * Returns an empty string instead of null, so the dev kernel key and the group-key digest get
     * a stable value when there is no saved model ref.
     */
    static private String safeGetSavedModelId(LLMStructuredRef llmRef) {
        if (llmRef != null) {
            return llmRef.savedModelSmartId;
        } else {
            return "";
        }
    }

    /**
     * Each input is fed as JSON into one SHA-256 digest, and the hex result is cut to its first 10
     * characters, so the key is always 14 characters long. Changing any input (settings, container
     * config, cluster, env, user, saved model or dev flag) gives a new key, so kernels are not
     * shared across those; the knowledge base version is not hashed and is caught by isOutdated
     * instead.
     */
    static private String getGroupKey(RetrievableKnowledge rk, RAGLLMSettings settings, String containerConfName,
                                      String clusterId, String envName, String user, String savedModelSmartId, boolean isDevKernel) {
        MessageDigest digest = DigestUtils.getSha256Digest();
        JSON.updateDigest(digest, rk);
        JSON.updateDigest(digest, settings);
        JSON.updateDigest(digest, containerConfName);
        JSON.updateDigest(digest, clusterId);
        JSON.updateDigest(digest, envName);
        JSON.updateDigest(digest, user);
        JSON.updateDigest(digest, savedModelSmartId);
        JSON.updateDigest(digest, isDevKernel);
        return "rag-" + Hex.encodeHexString(digest.digest()).substring(0, 10);
    }

    /**
     * No kernel work happens here; the returned client reaches the pool only when complete or
     * streamComplete calls manager.handle.
     */
    public LLMClient getClient(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef, RetrievableKnowledge rk, SavedModel.SavedModelInlineVersion smiv, boolean devKernel) throws Exception {
        KernelDesc kernelDesc = new KernelDesc();
        kernelDesc.cruContext = ComputeResourceUsageContext.forRAGKernel(authCtx, projectKey, llmRef.id);
        try {
            ContainerExecSelection containerExecSelection;
            // INHERIT means the knowledge base defers to the instance-wide default container
            // selection from the generative AI settings.
            if (rk.containerExecSelection.containerMode == ContainerExecSelection.ContainerExecMode.INHERIT) {
                containerExecSelection = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.defaultRetrievableKnowledgeContainerExecSelection;
            } else {
                containerExecSelection = rk.containerExecSelection;
            }
            kernelDesc.containerConfName = new ContainerExecConfigSelector().selectName_autoTXN(projectKey, containerExecSelection, WorkloadType.USER_CODE);
            kernelDesc.clusterId = new ClusterSelector().selectForProject(authCtx, projectKey).getClusterId();
        } catch (IOException | DKUSecurityException e) {
            throw new RuntimeException(e);
        }
        kernelDesc.projectKey = projectKey;
        kernelDesc.llmRef = llmRef;
        kernelDesc.authCtx = authCtx;
        kernelDesc.settings = smiv.ragllmSettings;
        kernelDesc.dkuProperties = AbstractSQLConnection.CustomDatabaseProperty.toParams(smiv.ragllmSettings.dkuProperties);
        kernelDesc.defaultCompletionSettings = smiv.ragllmSettings.completionSettings;
        kernelDesc.rk = rk;
        // A version with no tag stores 0; isOutdated compares against this only when the saved
        // version has a tag.
        kernelDesc.savedModelVersionVersionNumber = smiv.versionTag != null ? smiv.versionTag.versionNumber : 0;
        kernelDesc.isDevKernel = devKernel;
        kernelDesc.envSelection = rk.envSelection;
        // Must come after every field it reads is set; it uses the authenticated user's
        // identifier, so two users never share a kernel.
        kernelDesc.hash = getGroupKey(kernelDesc.rk, kernelDesc.settings, kernelDesc.containerConfName, kernelDesc.clusterId,
                kernelDesc.envSelection.envName, authCtx.getIdentifier(), safeGetSavedModelId(kernelDesc.llmRef), kernelDesc.isDevKernel);
        // Captured on the calling thread because the kernel starts on an executor thread, where
        // startKernel restores it through setKernelContext.
        kernelDesc.jobContext = JobContext.getCurrentJobContext();
        // Snapshot of the knowledge base version; isOutdated flags the kernel once the current
        // version differs.
        kernelDesc.rkVersion = RetrievableKnowledgeUtils.getCurrentVersionUnsafe(rk);

        boolean requiresEmbeddingModel = rk.vectorStoreType.requiresEmbeddingModel;
        // These two clients are used only to bound getMaxParallelism; the embedding one exists
        // only when the vector store type needs an embedding model.
        LLMClient embeddingLLMClient = requiresEmbeddingModel ? LLMClientFactory.get(authCtx, projectKey, LLMStructuredRef.decodeId(rk.embeddingLLMId)) : null;
        LLMClient augmentedLLMClient = LLMClientFactory.get(authCtx, projectKey, LLMStructuredRef.decodeId(kernelDesc.settings.llmId));

        return new LLMClient() {
            // Every future started by complete or streamComplete is registered here, so close
            // cancels all requests still in flight.
            private final DKUCompletableFuture.FutureCancellationTracker futureCancellationTracker = new DKUCompletableFuture.FutureCancellationTracker();

            @Override
            public void close() {
                futureCancellationTracker.cancelAll("RAG client closed");
            }

            @Override
            public boolean supportNativeBatch() {
                return false; // we don't send batches, or monitor RAG cost
            }

            @Override
            public boolean requiresCostLimiting() {
                return false;
            }

            @Override
            public String getProviderId() {
                return null;
            }

            @Override
            public AbstractLLMConnection getConnection() {
                return null;
            }

            @Override
            public int getMaxParallelism() {
                if (requiresEmbeddingModel && embeddingLLMClient != null) {
                    return Math.min(embeddingLLMClient.getMaxParallelism(), augmentedLLMClient.getMaxParallelism());
                } else {
                    return augmentedLLMClient.getMaxParallelism();
                }
            }

            // Sends the query to the pool with this client's descriptor and group key; the tracker
            // wraps the resulting future.
            CompletableFuture<LLMClient.SimpleCompletionResponse> complete(LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings) {
                return futureCancellationTracker.track(() -> manager.handle(kernel -> kernel.asyncComplete(query, settings), kernelDesc, kernelDesc.hash, query));
            }

            @Override
            public List<LLMClient.SimpleCompletionResponse> completeBatch(List<LLMClient.SingleCompletionQuery> queries, LLMClient.CompletionSettings settings) {
                for (LLMClient.SingleCompletionQuery q : queries) {
                    Optional<LLMClient.ChatMessage> userPrompt = q.messages.stream().filter(m -> m.role.equals("user")).findFirst();
                    if (userPrompt.isEmpty() || userPrompt.get().getText().isEmpty())
                        throw new IllegalArgumentException("A RAG prompt requires a User input message.");
                }
                List<CompletableFuture<LLMClient.SimpleCompletionResponse>> futures = queries.stream().map(q -> complete(q, settings)).collect(Collectors.toList());
                // The futures list keeps query order, since it is built by mapping the queries in
                // sequence.
                return DKUCompletableFuture.collectResponsesNoException(futures);
            }

            @Override
            public boolean supportsStream() {
                // Any faithfulness or relevancy guardrail, text or multimodal, or JSON output
                // turns streaming off.
                RAGLLMSettings.GuardrailsSettings gs = kernelDesc.settings.ragSpecificGuardrails;
                if (gs.faithfulnessSettings.enabled || gs.relevancySettings.enabled
                || gs.multimodalFaithfulnessSettings.enabled || gs.multimodalRelevancySettings.enabled
                || kernelDesc.settings.outputFormat == RAGLLMSettings.RAGOutputFormat.JSON)
                    return false; // Langchain RAG requires to fully read the completion response
                return true;
            }

            @Override
            public void streamComplete(LLMClient.SingleCompletionQuery query,
                                       LLMClient.CompletionSettings settings,
                                       LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
                // Blocks until the stream finishes; the kernel's future yields the number of
                // chunks pushed to the consumer, which is logged.
                CompletableFuture<Integer> cf = futureCancellationTracker.track(() ->
                    manager.handle(kernel -> kernel.asyncStreamComplete(query, settings, consumer), kernelDesc, kernelDesc.hash, query)
                );
                Integer nChunks = DKUCompletableFuture.collectResponse(cf);
                logger.infoV("Fully received streamed completion response with %s chunks", nChunks);
            }

            @Override
            public List<LLMClient.SimpleEmbeddingResponse> embedBatch(List<LLMClient.EmbeddingQuery> queries, LLMClient.EmbeddingSettings settings) throws IOException {
                throw new IllegalArgumentException("Embeddings not supported on this LLM");
            }

            @Override
            public List<LLMClient.SingleRerankingResponse> rerankBatch(List<LLMClient.RerankingQuery> queries, LLMClient.RerankingSettings settings) throws Exception {
                throw new IllegalArgumentException("Reranking not supported on this LLM");
            }

            @Override
            public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
                return null;
            }

            @Override
            public EnrichedLLMStructuredRef getEnrichedRef() throws Exception {
                // The descriptor's auth context, project and ref are passed on, so enrichment sees
                // the same identity as the kernel.
                return SpringUtils.getBean(LLMRefEnricherService.class).getEnrichedLLMRefFromRetrievalAugmentedLLM(kernelDesc.authCtx, kernelDesc.projectKey, kernelDesc.llmRef);
            }

            @Override
            public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
                // Prompt formatting comes from the static helper with this descriptor's settings,
                // with no kernel involved.
                return LangchainBasedRAGClient.getFormattedPrompt(kernelDesc.settings, chatMessages);
            }

            @Override
            public SmartLogTail getKernelLog() {
                try {
                    if (!kernelDesc.isDevKernel) {
                        throw new IllegalArgumentException("Production kernels can't return logs");
                    }

                    // Matched through isSameDevKernel rather than the group key, so a dev kernel
                    // is still found after settings that change the hash are edited.
                    String kernelID = manager.getKernelIdFiltered(kd -> kd.isSameDevKernel(kernelDesc))
                            .orElseThrow(() -> new IllegalArgumentException("Dev kernel not found: " + kernelDesc.getDevKernelKey()));
                    return manager.getKernelLogs(kernelID)
                            .orElseThrow(() -> new IllegalArgumentException("Logs not found for dev kernel: " + kernelDesc.getDevKernelKey()));
                } catch (Exception e) {
                    SmartLogTail fakeSLT = new SmartLogTail();
                    fakeSLT.appendLine(e.getMessage() != null ? e.getMessage() : e.toString());
                    return fakeSLT;
                }
            }
        };
    }

    /**
     * The controller methods below read overrides from each descriptor's dkuProperties and fall
     * back to instance parameters or fixed defaults.
     */
    public RAGKernelPool() {
        manager = new KernelPool<>(new KernelPool.KernelController<LangchainBasedRAGClient, KernelDesc, KernelDesc>() {
            @Override
            public @NonNull LangchainBasedRAGClient createKernel(KernelDesc kernelDesc) {
                try {
                    return new LangchainBasedRAGClient(kernelDesc.authCtx, kernelDesc.llmRef, kernelDesc.projectKey, kernelDesc.rk, kernelDesc.settings, kernelDesc.defaultCompletionSettings, kernelDesc.envSelection, kernelDesc.containerConfName, kernelDesc.isDevKernel);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public @NonNull CompletableFuture<Void> startKernel(LangchainBasedRAGClient kernel, KernelDesc kernelDesc) {
                // The kernel context is set before start on the executor thread, and the NDC entry
                // is popped in finally so a reused pooled thread does not keep a stale log prefix.
                return DKUCompletableFuture.runAsync(() -> {
                    NDC.push("start-rag-kernel: " + kernel.getKernelId());
                    try {
                        DSSKernelUtils.setKernelContext(kernelDesc.cruContext, kernelDesc.jobContext, logger);
                        kernel.start();
                    } finally {
                        NDC.pop();
                    }
                }, executorService);
            }

            // Instance-wide cap on RAG kernels, 50 unless dku.llm.rag.maxKernels is set.
            public int getGlobalMaxKernelCount() {
                return ApplicationConfigurator.getParams().getIntParam("dku.llm.rag.maxKernels", 50);
            }

            @Override
            public Integer getMaxKernelCount(KernelDesc kernelDesc) {
                // Combines per-model count and proportion properties with the global cap to bound
                // kernels for one retrieval-augmented model.
                return DSSKernelUtils.getMaxKernelCount(kernelDesc.dkuProperties, "dku.llm.rag.maxKernels", "dku.llm.rag.maxKernelsPerRALLM", "dku.llm.rag.maxKernelProportionPerRALLM",
                        false, getGlobalMaxKernelCount());
            }

            @Override
            public int getAutoscaleTimeWindowSeconds(KernelDesc kernelDesc) {
                if (kernelDesc.isDevKernel) {
                    return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.rag.dev.autoscaleWindowSeconds", 120);
                } else {
                    return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.rag.autoscaleWindowSeconds", 300);
                }
            }

            @Override
            public Long getQueuedRequestTimeoutInNs(KernelDesc kernelDesc) {
                // Seconds become nanoseconds with long factors, so the default 30 * 60 = 1800 s
                // gives 1,800,000,000,000 ns without int overflow.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.rag.queuedRequestTimeoutSeconds", 30 * 60) * 1000L * 1000L * 1000L;
            }

            @Override
            public int getMinimumRetentionTimeSeconds(KernelDesc kernelDesc) {
                if (kernelDesc.isDevKernel) {
                    return 0; // never retain dev kernels
                } else {
                    assert kernelDesc.settings != null;
                    return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.rag.minimumRetentionTimeSeconds", 30 * 60);
                }
            }

            @Override
            public int getHardMaxParallelRequests(KernelDesc kernelDesc) {
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.rag.hardMaxRequestsPerKernel", 128);
            }

            @Override
            public int getSoftMaxParallelRequests(KernelDesc kernelDesc) {
                // The soft limit defaults to 85% of the hard limit, rounded up: with the default
                // hard limit 128, ceil(108.8) = 109.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.rag.softMaxRequestsPerKernel",
                        (int) Math.ceil(getHardMaxParallelRequests(kernelDesc) * 0.85));
            }

            @Override
            public @NonNull CompletableFuture<Void> killKernel(LangchainBasedRAGClient kernel) {
                // Close errors are logged and swallowed, so the returned future completes normally
                // even when the kernel fails to close.
                return CompletableFuture.runAsync(() -> {
                    NDC.push("stop-rag-kernel: " + kernel.getKernelId());
                    try {
                        kernel.close();
                    } catch (Exception e) {
                        logger.error("Error while closing kernel", e);
                    } finally {
                        NDC.pop();
                    }
                }, executorService);
            }

            @Override
            public boolean isOutdated(KernelDesc kernelDesc) {
                try {
                    String version = RetrievableKnowledgeUtils.getCurrentVersionUnsafe(kernelDesc.rk);
                    if (!Objects.equals(version, kernelDesc.rkVersion))
                        return true;

                    // Without both a saved model id and version id, only the knowledge base
                    // version is checked.
                    if (kernelDesc.llmRef.savedModelSmartId == null || kernelDesc.llmRef.savedModelVersionId == null) {
                        return false;
                    } else try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                        AnyLoc loc = AnyLoc.resolveSmart(kernelDesc.projectKey, kernelDesc.llmRef.savedModelSmartId);
                        SavedModel sm = savedModelsDAO.getOrNullUnsafe(loc.getProjectKey(), loc.getId());
                        if (sm == null) {
                            return true;
                        } else {
                            Optional<SavedModel.SavedModelInlineVersion> smiv = sm.getVersion(kernelDesc.llmRef.savedModelVersionId);
                            // A version with no tag is never outdated by number, matching the 0
                            // stored for it in getClient.
                            return smiv.isEmpty() || (smiv.get().versionTag != null && smiv.get().versionTag.versionNumber != kernelDesc.savedModelVersionVersionNumber);
                        }
                    }
                } catch (IOException e) {
                    logger.error(String.format("Failed to check if KB %s is outdated", kernelDesc.rk.getFullId()), e);
                    // A failed check keeps the kernel, treating it as current.
                    return false;
                }
            }

            @Override
            public boolean canScaleDownOutdated(KernelDesc kernelDesc, int nConsecutiveIterationsWithNoRequest) {
                if (kernelDesc.isDevKernel) {
                    return nConsecutiveIterationsWithNoRequest > 0;
                }
                int maxConsecutiveIterationsWithNoRequest = DKUApp.getParams().getIntParam("dku.llm.rag.maxConsecutiveIterationsWithNoRequest", 3);
                return nConsecutiveIterationsWithNoRequest > maxConsecutiveIterationsWithNoRequest;
            }

            @Override
            public boolean isAlive(LangchainBasedRAGClient kernel) {
                return kernel.isAlive();
            }

            @Override
            public String getKernelId(LangchainBasedRAGClient kernel) {
                return kernel.getKernelId();
            }

            @Override
            public SmartLogTail getKernelLog(LangchainBasedRAGClient kernel) {
                return kernel.getKernelLog();
            }
        }, "rag", logger);
    }

    /**
     * Matches kernels on the knowledge base's project and id; failures are logged, not rethrown,
     * so clearing data is never blocked by the pool.
     */
    public void clearKernels(RetrievableKnowledge rk) {
        try {
            logger.info("Knowledge base " + rk.projectKey + "." + rk.id + " data was cleared. Sending scale down signal to kernels using this knowledge base");
            manager.clearKernels(kernelDesc -> rk.projectKey.equals(kernelDesc.rk.projectKey) && rk.id.equals(kernelDesc.rk.id), KernelPool.DeathReason.OUTDATED);
            logger.info("Done notifying kernels to scale down");
        } catch (Exception e) {
            logger.error("Error while clearing kernels for knowledge base " + rk.projectKey + "." + rk.id, e);
        }
    }

    /**
     * Sets just the fields getDevKernelKey reads (auth context, project, knowledge base id, llm
     * ref), builds no client, and returns false when no running dev kernel matches.
     */
    public boolean stopDevKernel(DSSAuthCtx authCtx, String projectKey, String kbId, LLMStructuredRef llmRef) throws IOException {
        KernelDesc kernelDesc = new KernelDesc();
        kernelDesc.authCtx = authCtx;
        kernelDesc.projectKey = projectKey;
        kernelDesc.rk = new RetrievableKnowledge();
        kernelDesc.rk.id = kbId;
        kernelDesc.isDevKernel = true;
        kernelDesc.llmRef = llmRef;
        Optional<String> kernelID = manager.getKernelIdFiltered(kd -> kd.isSameDevKernel(kernelDesc));

        if (kernelID.isEmpty()) {
            return false;
        } else {
            return manager.forceStopKernel(kernelID.get(), KernelPool.DeathReason.USER_REQUEST);
        }
    }

    /**
     * Gives true only for a dev kernel in this project on the same saved model and version,
     * started by the same user; a null llmRef or auth context gives false.
     */
    public boolean isDevKernelOwnedBy(DSSAuthCtx authCtx, String projectKey, String savedModelSmartId, String versionId, String kernelId) {
        Optional<KernelDesc> kernelDesc = manager.getKernelDescByKernelId(kernelId);
        if (kernelDesc.isEmpty()) {
            return false;
        }

        KernelDesc kd = kernelDesc.get();
        return kd.isDevKernel
                && projectKey.equals(kd.projectKey)
                && kd.llmRef != null
                && Objects.equals(savedModelSmartId, kd.llmRef.savedModelSmartId)
                && Objects.equals(versionId, kd.llmRef.savedModelVersionId)
                && kd.authCtx != null
                && Objects.equals(authCtx.getIdentifier(), kd.authCtx.getIdentifier());
    }

    /**
     * Stops the kernel only when its project, saved model id and version id all match the
     * arguments; unknown ids or any mismatch give false without stopping anything.
     */
    public boolean stopKernelById(String projectKey, String savedModelSmartId, String versionId, String kernelId) {
        Optional<KernelDesc> kernelDesc = manager.getKernelDescByKernelId(kernelId);
        if (kernelDesc.isEmpty()) {
            return false;
        }

        KernelDesc kd = kernelDesc.get();
        if (!projectKey.equals(kd.projectKey)
                || kd.llmRef == null
                || !Objects.equals(savedModelSmartId, kd.llmRef.savedModelSmartId)
                || !Objects.equals(versionId, kd.llmRef.savedModelVersionId)) {
            return false;
        } else {
            return manager.forceStopKernel(kernelId, KernelPool.DeathReason.USER_REQUEST);
        }
    }

    public void shutdownKernels(String projectKey, String savedModelSmartId, String savedModelVersionId, boolean force) {
        // Objects.equals lets null saved model or version arguments match kernels whose ref has
        // null values; force is passed on to the pool.
        manager.clearKernels(
                kd -> projectKey.equals(kd.projectKey)
                        && Objects.equals(savedModelSmartId, safeGetSavedModelId(kd.llmRef))
                        && Objects.equals(savedModelVersionId, kd.llmRef.savedModelVersionId),
                KernelPool.DeathReason.USER_REQUEST,
                force
        );
    }

    public void killAllRequests() {
        manager.killAllRequests();
    }

    public void killAllKernels(KernelPool.DeathReason reason) {
        manager.killAllKernels(reason);
    }

    public KernelPool.PoolDump dump(boolean full) {
        return manager.dump(full);
    }

    /**
     * Shared by the facade clients and the controller, including the start context handed to
     * setKernelContext.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.llm.ragpool");
}
