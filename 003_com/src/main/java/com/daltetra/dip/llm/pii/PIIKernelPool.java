/*
 * Runs PII detection on a pool of Presidio-based kernels managed by a KernelPool. getClient
 * resolves a KernelDesc from the general generative AI settings, the container configuration, the
 * project's cluster and the code env. It then hashes them into a group key and returns a PIIClient
 * whose every call goes through manager.handle with that descriptor and key. The controller passed
 * to KernelPool creates, starts, stops and probes kernels, starting and stopping them on a
 * dedicated cached thread pool. It reads its limits from instance parameters with built-in
 * defaults. The remaining public methods delegate to the pool for dumps and bulk kills.
 */
package com.daltetra.dip.llm.pii;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.codec.binary.Hex;
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.NDC;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PIIKernelPool {
    @Autowired
    private CodeEnvResolutionService codeEnvResolutionService;

    private final KernelPool<PresidioBasedPIIHandlingServer, KernelDesc, KernelDesc> manager;
    /**
     * Start and stop work runs on these named threads, so slow kernel startup or shutdown does not
     * occupy request threads.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("pii-kernel-pool-startstop-%d")
            .build());

    /**
     * Carries what createKernel and startKernel need, plus hash, the group key under which
     * requests are routed to kernels.
     */
    static class KernelDesc {
        String containerConfName;
        PresidioBasedPIIHandlingServer.PresidioBasedPIIHandlingSettings settings;
        String hash;
        AuthCtx authCtx;
        String envName;
        String projectKey;
        String clusterId;
        ComputeResourceUsageContext cruContext;
        JobContext jobContext;
    }

    /**
     * SHA-256 over the JSON of the settings, container config name, cluster id and env name, in
     * that fixed order. The first 10 hex characters are prefixed with "pii-". projectKey and
     * authCtx are not hashed, so descriptors differing only in those share a group key.
     */
    private static String getGroupKey(PresidioBasedPIIHandlingServer.PresidioBasedPIIHandlingSettings settings, String containerConfName, String clusterId, String envName) {
        MessageDigest digest = DigestUtils.getSha256Digest();

        JSON.updateDigest(digest, settings);
        JSON.updateDigest(digest, containerConfName);
        JSON.updateDigest(digest, clusterId);
        JSON.updateDigest(digest, envName);

        return "pii-" + Hex.encodeHexString(digest.digest()).substring(0, 10);
    }

    private KernelDesc buildKernelDesc(AuthCtx authCtx, String projectKey, PresidioBasedPIIHandlingServer.PresidioBasedPIIHandlingSettings settings) throws IOException {
        KernelDesc kernelDesc = new KernelDesc();
        kernelDesc.cruContext = ComputeResourceUsageContext.forPIIGuardrailKernel(projectKey);
        kernelDesc.projectKey = projectKey;
        kernelDesc.settings = settings;
        kernelDesc.authCtx = authCtx;

        try {
            // Selection failures are rethrown unchecked instead of as the declared IOException.
            final ContainerExecSelection containerExecSelection = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.presidioBasedPIIDetectionContainerExecSelection;
            kernelDesc.containerConfName = new ContainerExecConfigSelector().selectName_autoTXN(projectKey, containerExecSelection, WorkloadType.USER_CODE);
            kernelDesc.clusterId = new ClusterSelector().selectForProject(authCtx, projectKey).getClusterId();
        } catch (IOException |  DKUSecurityException e) {
            throw new RuntimeException(e);
        }

        kernelDesc.envName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.getPresidioBasedPIIDetectionCodeEnv();
        // The env is checked here, while the descriptor is built, before any kernel is requested
        // for it.
        codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, kernelDesc.envName);
        kernelDesc.hash = getGroupKey(kernelDesc.settings, kernelDesc.containerConfName, kernelDesc.clusterId, kernelDesc.envName);
        // Captured on the calling thread so startKernel, running on a pool thread, can install the
        // same job context.
        kernelDesc.jobContext = JobContext.getCurrentJobContext();

        return kernelDesc;
    }

    public PIIClient getClient(AuthCtx authCtx, String projectKey, PresidioBasedPIIHandlingServer.PresidioBasedPIIHandlingSettings settings) throws IOException {
        // Built once per client. All four processAsync methods share this descriptor and its hash,
        // so they route to the same kernel group.
        KernelDesc kernelDesc = buildKernelDesc(authCtx, projectKey, settings);
        return new PIIClient() {
            @Override
            public CompletableFuture<CompletionQueryPIIDetectionResponse> processAsync(LLMClient.SingleCompletionQuery completionQuery) {
                // The handler lambda runs the request against whichever kernel the pool assigns,
                // and the query itself is also passed to the pool.
                return manager.handle(k -> k.processAsync(completionQuery), kernelDesc, kernelDesc.hash, completionQuery);
            }

            @Override
            public CompletableFuture<CompletionResponsePIIDetectionResponse> processAsync(LLMClient.SimpleCompletionResponseOrError completionResponse) {
                return manager.handle(k -> k.processAsync(completionResponse), kernelDesc, kernelDesc.hash, completionResponse);
            }

            @Override
            public CompletableFuture<EmbeddingQueryPIIDetectionResponse> processAsync(LLMClient.EmbeddingQuery embeddingQuery) {
                return manager.handle(k -> k.processAsync(embeddingQuery), kernelDesc, kernelDesc.hash, embeddingQuery);
            }

            @Override
            public CompletableFuture<ImageGenerationQueryPIIDetectionResponse> processAsync(LLMClient.ImageGenerationQuery q) {
                return manager.handle(k -> k.processAsync(q), kernelDesc, kernelDesc.hash, q);
            }
        };
    }

    public KernelPool.PoolDump dump(boolean full) {
        return manager.dump(full);
    }

    public PIIKernelPool() {
        // The controller is the only bridge between KernelPool and PresidioBasedPIIHandlingServer:
        // creation, start, kill, liveness and ids all go through it.
        manager = new KernelPool<>(new KernelPool.KernelController<>() {
            @Override
            public @NonNull PresidioBasedPIIHandlingServer createKernel(KernelDesc kernelDesc) {
                return new PresidioBasedPIIHandlingServer(kernelDesc.authCtx, kernelDesc.projectKey, kernelDesc.settings, kernelDesc.envName, kernelDesc.containerConfName);
            }

            @Override
            public @NonNull CompletableFuture<Void> startKernel(PresidioBasedPIIHandlingServer kernel, KernelDesc kernelDesc) {
                // NDC tags log lines with the kernel id for the duration of the start, and is
                // popped even when the start fails.
                return DKUCompletableFuture.runAsync(() -> {
                    try {
                        NDC.push("start-pii-kernel: " + kernel.getKernelId());
                        try {
                            // Resource-usage and job context are set on the start thread before
                            // start, so work done during startup is attributed to that context.
                            DSSKernelUtils.setKernelContext(kernelDesc.cruContext, kernelDesc.jobContext, logger);
                            kernel.start();
                        } finally {
                            NDC.pop();
                        }
                    } catch (Throwable t) {
                        // Any Throwable, checked ones included, leaves the Runnable unwrapped
                        // through sneakyThrow.
                        throw sneakyThrow(t);
                    }
                }, executorService);
            }

            public int getGlobalMaxKernelCount() {
                // The defaults apply when the parameter is unset: 10 kernels overall and a
                // 300-second autoscale window.
                return ApplicationConfigurator.getParams().getIntParam("dku.llm.pii.maxKernels", 10);
            }

            @Override
            public int getAutoscaleTimeWindowSeconds(KernelDesc kernelDesc) {
                return ApplicationConfigurator.getParams().getIntParam("dku.llm.pii.autoscaleWindowSeconds", 300);
            }

            @Override
            public int getHardMaxParallelRequests(KernelDesc kernelDesc) {
                // Defaults apply when unset: a hard limit of 128 and a soft limit of 32 parallel
                // requests per kernel.
                return ApplicationConfigurator.getParams().getIntParam("dku.llm.pii.hardMaxRequestsPerKernel", 128);
            }

            @Override
            public int getSoftMaxParallelRequests(KernelDesc kernelDesc) {
                return ApplicationConfigurator.getParams().getIntParam("dku.llm.pii.softMaxRequestsPerKernel", 32);
            }

            @Override
            public @NonNull CompletableFuture<Void> killKernel(PresidioBasedPIIHandlingServer kernel) {
                // Close failures are logged, not rethrown, so the returned future completes
                // normally even when close throws.
                return CompletableFuture.runAsync(() -> {
                            NDC.push("stop-pii-kernel: " + kernel.getKernelId());
                            try {
                                kernel.close();
                            } catch (Exception e) {
                                logger.error("Error while closing kernel", e);
                            } finally {
                                NDC.pop();
                            }
                        },
                        executorService);
            }

            @Override
            public boolean isAlive(PresidioBasedPIIHandlingServer kernel) {
                return kernel.isAlive();
            }

            @Override
            public String getKernelId(PresidioBasedPIIHandlingServer kernel) {
                return kernel.getKernelId();
            }

            // Rethrows a checked exception from inside a lambda without wrapping it
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is erased at runtime, so the original throwable escapes as is. The
                // RuntimeException return type only lets callers write throw sneakyThrow(t).
                throw (T) thrown;
            }
        }, "pii", logger);

    }

    public void killAllRequests() {
        manager.killAllRequests();
    }

    public void killAllKernels(KernelPool.DeathReason reason) {
        manager.killAllKernels(reason);
    }

    /**
     * Static, so it is initialized before the constructor's controller uses it, despite being
     * declared last.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.llm.piipool");
}
