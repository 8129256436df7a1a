/*
 * Shares Python guardrail servers among callers that ask for identical settings. getServerAPI
 * packs its arguments into a PythonGuardrailServerKernelDesc and derives a pool key from them. It
 * returns a facade whose processAsync hands each query to the pool manager under that key. The
 * manager, set up in the constructor, creates PythonGuardrailServer instances from the descriptor
 * and starts them on the pool's executor. It also bounds their total count and per-kernel
 * parallelism using application parameters with defaults.
 */
package com.daltetra.dip.llm.governance.custom;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.LLMRelatedPoolablePythonServerKernelPool;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class PythonGuardrailServerPool extends LLMRelatedPoolablePythonServerKernelPool<PythonGuardrailServer, PythonGuardrailServerKernelDesc, PythonGuardrailServerKernelDesc> {


    public PythonGuardrailServerAPI getServerAPI(
            DSSAuthCtx kernelAuthCtx,
            String contextProjectKey,
            GuardrailsPipelineSettings.GuardrailsPipelineElement elt,
            String code,
            String pluginId,
            String libFolder,
            boolean loadPythonLibs,
            JsonObject config,
            JsonObject pluginConfig,
            String envName,
            String containerConfName, String clusterId,
            boolean impersonate) {

        PythonGuardrailServerKernelDesc kernelDesc = new PythonGuardrailServerKernelDesc();
        kernelDesc.kernelAuthCtx = kernelAuthCtx;
        kernelDesc.projectKey = contextProjectKey;
        kernelDesc.code = code;
        kernelDesc.pluginId = pluginId;
        kernelDesc.libFolder = libFolder;
        kernelDesc.loadPythonLibs = loadPythonLibs;

        kernelDesc.config = config;
        kernelDesc.pluginConfig = pluginConfig;
        kernelDesc.envName = envName;
        kernelDesc.containerConfName = containerConfName;
        kernelDesc.clusterId = clusterId;
        kernelDesc.impersonate = impersonate;

        // Key is auth identifier, project key and a SHA-1 of every setting joined by "__DKU__", so
        // equal settings map to the same key; e.g. the same user and project with a different
        // envName or config yield a different hash.
        kernelDesc.poolKey = kernelAuthCtx.getIdentifier() + "-" + contextProjectKey + "-" + DigestUtils.sha1Hex(StringUtils.join(new String[]{
                JSON.json(elt),
                code, pluginId, libFolder, "" + loadPythonLibs, JSON.json(config), JSON.json(pluginConfig), envName, containerConfName, clusterId, String.valueOf(impersonate)
        }, "__DKU__"));

        // The facade holds no kernel itself; every call goes through the manager with the captured
        // descriptor.
        return new PythonGuardrailServerAPI() {

            @Override
            public CompletableFuture<Response> processAsync(Query input) throws Exception {
                // manager.handle receives the descriptor, pool key and input, and runs the lambda
                // against a server it supplies.
                return manager.handle(
                        kernel -> kernel.processAsync(input),
                        kernelDesc, kernelDesc.poolKey, input);
            }

            @Override
            public void close() throws IOException {

            }
        };
    }

    public PythonGuardrailServerPool() {
        super("python-guardrails");
        setManager(new KernelPool<>(new LLMRelatedPoolablePythonServerKernelController() {
            @Override
            public @NonNull PythonGuardrailServer createKernel(PythonGuardrailServerKernelDesc kernelDesc) {

                return new PythonGuardrailServer(kernelDesc.kernelAuthCtx,
                        kernelDesc.projectKey,
                        kernelDesc.code,
                        kernelDesc.envName,
                        kernelDesc.containerConfName,
                        kernelDesc.pluginId,
                        kernelDesc.libFolder,
                        kernelDesc.config,
                        kernelDesc.pluginConfig,
                        kernelDesc.loadPythonLibs,
                        kernelDesc.impersonate
                );

            }

            @Override
            public @NonNull CompletableFuture<Void> startKernel(PythonGuardrailServer kernel, PythonGuardrailServerKernelDesc kernelDesc) {
                // Log folder is per project, built from the descriptor's project key.
                File logBaseDir = DKUApp.getFile("python-guardrails", kernelDesc.projectKey, "wut", "logs");
                // Start runs on the pool's executor, and the returned future completes when
                // kernel.start returns or throws.
                return DKUCompletableFuture.runAsync(() -> {
                    try {
                        // Kernel context is set on the executor thread itself, because that is
                        // where start runs.
                        DSSKernelUtils.setKernelContext(kernelDesc.cruContext, kernelDesc.jobContext, PythonGuardrailServerPool.logger);
                        kernel.start(false, logBaseDir);
                    } catch (Throwable t) {
                        // Lets the checked exceptions from start leave the lambda as the original
                        // throwable instead of being wrapped here.
                        throw sneakyThrow(t);
                    }
                }, PythonGuardrailServerPool.this.executorService);
            }

            // Defaults are 10 kernels overall, a 300 second autoscale window and 16 requests per
            // kernel, each overridable by an application parameter.
            public int getGlobalMaxKernelCount() {
                return ApplicationConfigurator.getParams().getIntParam("dku.llm.guardrails.python.maxKernels", 10);
            }

            @Override
            public int getAutoscaleTimeWindowSeconds(PythonGuardrailServerKernelDesc kernelDesc) {
                return ApplicationConfigurator.getParams().getIntParam("dku.llm.guardrails.python.autoscaleWindowSeconds", 300);
            }

            @Override
            public int getHardMaxParallelRequests(PythonGuardrailServerKernelDesc kernelDesc) {
                return ApplicationConfigurator.getParams().getIntParam("dku.llm.guardrails.python.hardMaxRequestsPerKernel", 16);
            }

            // Soft and hard limits share the default of 16, so unless configured they are equal.
            @Override
            public int getSoftMaxParallelRequests(PythonGuardrailServerKernelDesc kernelDesc) {
                return ApplicationConfigurator.getParams().getIntParam("dku.llm.guardrails.python.softMaxRequestsPerKernel", 16);
            }

        }, "python-guardrails", logger));
    }

    // Rethrows any throwable unchanged, without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throw compiles without a throws clause, and the
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.llm.guardrails.python.pool");
}
