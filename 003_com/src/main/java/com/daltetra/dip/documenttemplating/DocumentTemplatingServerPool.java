/*
 * Spring service that keeps a pool of templating kernels and hands out lightweight API objects
 * that route each call through that pool. The controller given to KernelPool says how to create
 * and start kernels and which limits apply, each read from application parameters with a default.
 * getServerAPI builds a non-dev descriptor plus a pool key from the user, project, env and
 * container config. Every request on the returned object goes to manager.handle with that
 * descriptor and key.
 */
package com.daltetra.dip.documenttemplating;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.LLMRelatedPoolablePythonServerKernelPool;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class DocumentTemplatingServerPool extends
        LLMRelatedPoolablePythonServerKernelPool<DocumentTemplatingServer, DocumentTemplatingServerKernelDesc, DocumentTemplatingServerKernelDesc> {

    public DocumentTemplatingServerPool() {
        super("document-templating");
        setManager(new KernelPool<>(new LLMRelatedPoolablePythonServerKernelController() {

            @Override
            public @NonNull DocumentTemplatingServer createKernel(DocumentTemplatingServerKernelDesc kernelDesc) {
                // The env name in the descriptor is already resolved, so it is passed as an
                // explicit env selection.
                return new DocumentTemplatingServer(kernelDesc.authCtx, kernelDesc.projectKey,
                        CodeEnvSelection.explicitEnv(kernelDesc.envName),
                        kernelDesc.containerConfName);
            }

            @Override
            public @NonNull CompletableFuture<Void> startKernel(DocumentTemplatingServer kernel, DocumentTemplatingServerKernelDesc kernelDesc) {
                // Kernel logs for a project go under document-templating/<projectKey>/logs.
                final File logBaseDir = DKUApp.getFile("document-templating", kernelDesc.projectKey, "logs");
                // Kernel start runs on executorService. The resource usage and job context is set
                // on that thread before init, and init always runs with dev mode off.
                return DKUCompletableFuture.runAsync(() -> {
                    try {
                        DSSKernelUtils.setKernelContext(kernelDesc.cruContext, kernelDesc.jobContext, logger);
                        kernel.init(kernelDesc.isDevKernel, false, logBaseDir);
                    } catch (Throwable e) {
                        // Any failure from init, checked exceptions included, is rethrown as-is
                        // without wrapping.
                        throw sneakyThrow(e);
                    }
                }, executorService);
            }

            @Override
            public Long getQueuedRequestTimeoutInNs(DocumentTemplatingServerKernelDesc kernelDesc) {
                // Seconds are converted to nanoseconds in long arithmetic, so the default of 300
                // becomes 300,000,000,000 ns.
                return ApplicationConfigurator.getParams().getLongParam("dku.documenttemplating.queuedRequestTimeoutSeconds", 300L) * 1000 * 1000 * 1000;
            }

            public int getGlobalMaxKernelCount() {
                return ApplicationConfigurator.getParams().getIntParam("dku.documenttemplating.maxKernels", 10);
            }

            @Override
            public int getAutoscaleTimeWindowSeconds(DocumentTemplatingServerKernelDesc kernelDesc) {
                return ApplicationConfigurator.getParams().getIntParam("dku.documenttemplating.autoscaleWindowSeconds", 5 * 60);
            }

            @Override
            public Integer getMaxKernelCount(DocumentTemplatingServerKernelDesc kernelDesc) {
                // The per-descriptor cap is the global cap, 10 by default, so there is no separate
                // per-descriptor limit.
                return getGlobalMaxKernelCount();
            }

            @Override
            public int getHardMaxParallelRequests(DocumentTemplatingServerKernelDesc kernelDesc) {
                // Both the hard and the soft per-kernel request limits default to 16.
                return ApplicationConfigurator.getParams().getIntParam("dku.documenttemplating.hardMaxRequestsPerKernel", 16);
            }

            @Override
            public int getSoftMaxParallelRequests(DocumentTemplatingServerKernelDesc kernelDesc) {
                return ApplicationConfigurator.getParams().getIntParam("dku.documenttemplating.softMaxRequestsPerKernel", 16);
            }

            @Override
            public boolean isOutdated(DocumentTemplatingServerKernelDesc kernelDesc) {
                // This controller never reports a kernel as outdated.
                return false;
            }

            @Override
            public SmartLogTail getKernelLog(DocumentTemplatingServer kernel) {
                return kernel.getKernelLog();
            }

            // Rethrows any throwable unchecked, so the lambda above can propagate checked exceptions
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is erased, so the original throwable is thrown unchanged. The
                // method never returns normally; its RuntimeException return type only lets
                // callers write throw sneakyThrow(e).
                throw (T) thrown;
            }
        }, "document-templating", logger));
    }

    public DocumentTemplatingServerAPI getServerAPI(DSSAuthCtx authCtx, String projectKey, String envName, String containerConfName) throws IOException {
        DocumentTemplatingServerKernelDesc kernelDesc = new DocumentTemplatingServerKernelDesc();
        kernelDesc.authCtx = authCtx;
        kernelDesc.projectKey = projectKey;
        kernelDesc.envName = envName;
        kernelDesc.containerConfName = containerConfName;
        kernelDesc.isDevKernel = false;

        // For example, env e1 and container conf c1 give the key <user
        // identifier>-<projectKey>-sha1("e1__DKU__c1"). The same four values therefore always
        // yield the same key.
        kernelDesc.poolKey = authCtx.getIdentifier() + "-" + projectKey + "-" + DigestUtils.sha1Hex(StringUtils.join(new String[]{envName, containerConfName}, "__DKU__"));

        return new DocumentTemplatingServerAPI() {

            @Override
            public CompletableFuture<DocumentTemplatingOutput> renderAsync(DocumentTemplatingInput renderInput) {
                // The input is passed to handle together with the call that runs it on the kernel
                // the manager supplies.
                return manager.handle(
                        serverKernel -> serverKernel.renderAsync(renderInput), kernelDesc, kernelDesc.poolKey, renderInput);
            }

            @Override
            public CompletableFuture<DocumentTemplatingVariableExtractionOutput> extractTemplateVariablesAsync(DocumentTemplatingVariableExtractionInput extractionInput) {
                return manager.handle(
                        serverKernel -> serverKernel.extractTemplateVariablesAsync(extractionInput), kernelDesc, kernelDesc.poolKey, extractionInput);
            }

            @Override
            public SmartLogTail getKernelLog() {
                SmartLogTail fakeSLT = new SmartLogTail();
                // A pooled kernel is not bound to this object, so a one-line placeholder log is
                // returned instead of a real tail.
                fakeSLT.appendLine("Production kernels can't return logs");
                return fakeSLT;
            }

            @Override
            public void close() throws IOException {
                // no-op, we've let the pool manage everything
            }

        };
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.documenttemplating.pool");
}
