/*
 * Keeps a pool of Python kernels that run custom-metric tests, grouped by recipe, user, code env
 * and container config. testCustomMetric builds a KernelDesc and group key and asks the KernelPool
 * to run a TestCustomMetricCommand on a pooled kernel. The command is sent over the kernel link
 * and a CustomMetricResult is read back under a timeout. The constructor supplies the controller
 * callbacks that create, start, stop and check kernels, cap the pool, allow one request per kernel
 * and kill a kernel after a failed request. postConstruct subscribes to change events that clear
 * kernels which have become outdated.
 */
package com.daltetra.dip.llm.evaluation;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationRecipeParams;
import com.daltetra.dip.recipes.nlp.evaluation.agent.AgentEvaluationRecipePayloadParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.CodeEnvChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectLibsChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daltetra.j2py.annotations.PyModel;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestCustomMetricKernelPool {
    /**
     * Field-injected, so it is available from postConstruct onward but not inside the constructor.
     */
    @Autowired
    private PubSubService pubSub;

    // Number of minutes before shutting down a kernel that was spawned for custom metric test.
    private static final int KERNEL_KEEPALIVE_MINUTES = 5;
    private static final String LLM_EVALUATION_PYTHON_PACKAGE = "daltetra.llm.evaluation.server";
    /**
     * KernelDesc serves as both descriptor type parameters, so the same object both creates a
     * kernel and selects its group.
     */
    private final KernelPool<SimplePythonKernel, KernelDesc, KernelDesc> manager;
    /**
     * A cached pool used only for starting and closing kernels, so those slow steps run off the
     * caller's thread; threads are named for logs.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("test-custom-metric-kernel-pool-startstop-%d").build());
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.test-custom-metricpool");

    /**
     * For recipe "P.r", user "u", env "py3" and no container config this yields
     * "test-custom-metric-P.r-u-py3-none". With a config, the MD5 hex of its JSON replaces "none",
     * so equal configs map to the same key.
     */
    private static String getGroupKey(String recipeId, String userId, String envName, ContainerExecRuntimeConfig containerExecRuntimeConfig) {
        return "test-custom-metric-"
                + recipeId
                + "-" + userId
                + "-" + envName
                + "-" + (containerExecRuntimeConfig != null ? DigestUtils.md5Hex(JSON.json(containerExecRuntimeConfig)) : "none")
                ;
    }

    public CustomMetricResult testCustomMetric(AuthCtx authCtx, SerializedRecipe recipe, AbstractGenAIEvaluationRecipePayloadParams recipeDesc, int metricIndex, Dataset inputDataset, int timeoutInMinutes, boolean isConversationMetric) throws Exception {
        // The permission check comes first, so a user without the right to run code never reaches
        // kernel creation.
        authCtx.failIfNoSafeCode("You do not have the required permission to run code");
        GenAIEvaluationRecipeParams recipeParams = recipe.getParamsAs(GenAIEvaluationRecipeParams.class);
        KernelDesc kernelDesc = new KernelDesc();
        kernelDesc.authCtx = authCtx;
        kernelDesc.projectKey = recipe.getProjectKey();
        // Code env and container config are resolved from the recipe's own selections; both feed
        // kernel creation and the group key.
        kernelDesc.codeEnvName = new CodeEnvSelector().selectForPythonRecipe(recipe.getProjectKey(), recipeParams.getCodeEnvSelection());
        kernelDesc.containerExecConfig = new ContainerExecConfigSelector().select_autoTXN(authCtx, recipe.getProjectKey(), recipeParams.getContainerSelection());
        // The user identifier is part of the key, so kernels, which run impersonated, are only
        // reused by requests from the same user.
        kernelDesc.hash = getGroupKey(recipe.getProjectKey() + "." + recipe.getId(), authCtx.getIdentifier(), kernelDesc.codeEnvName, kernelDesc.containerExecConfig);
        String inputDatasetSmartName = inputDataset.getSmartName(recipe.getProjectKey());
        TestCustomMetricCommand command = new TestCustomMetricCommand(recipeDesc, inputDatasetSmartName, metricIndex, isConversationMetric);
        // The pool picks or starts a kernel in the kernelDesc.hash group and calls this lambda
        // with it. The lambda's future is what the caller waits on.
        CompletableFuture<CustomMetricResult> future = manager.handle(pooledKernel -> {
            SimplePythonKernel kernel = pooledKernel;
            return CompletableFuture
                    .supplyAsync((() -> {
                        try {
                            JavaBlockLink link = kernel.getLink();
                            link.sendRequest(command);
                            // Blocks until the kernel writes a response, which is parsed as
                            // CustomMetricResult.
                            return link.receiveJsonResponse(CustomMetricResult.class);
                        } catch (Exception e) {
                            // Wrapped unchecked so it can leave the supplier; the pool's failure
                            // strategy then kills this kernel.
                            throw new RuntimeException("Error while running python kernel for custom metric", e);
                        }
                    }))
                    .orTimeout(timeoutInMinutes, TimeUnit.MINUTES);
        }, kernelDesc, kernelDesc.hash, command);
        return DKUCompletableFuture.collectResponse(future);
    }

    /**
     * Builds the pool with controller callbacks; the pool name and logger are passed as its last
     * two arguments.
     */
    public TestCustomMetricKernelPool() {
        manager = new KernelPool<>(
                new KernelPool.KernelController<SimplePythonKernel, KernelDesc, KernelDesc>() {
                    @Override
                    public @NonNull SimplePythonKernel createKernel(KernelDesc kernelDesc) {
                        try {
                            ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(kernelDesc.containerExecConfig);
                            // A random suffix gives each kernel a distinct name even when several
                            // share one group.
                            return SimplePythonKernelFactory.builder(kernelDesc.authCtx, "test-custom-metric-" + SecretKeyGenerator.generateSmall())
                                    .projectKey(kernelDesc.projectKey)
                                    .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_RECIPE)
                                    .pythonPackage(LLM_EVALUATION_PYTHON_PACKAGE)
                                    .envName(kernelDesc.codeEnvName)
                                    .impersonateKernel()
                                    .useProjectLibs()
                                    .containerConfig(buildConfig, kernelDesc.containerExecConfig)
                                    .kernelPrefix("test-custom-metric-")
                                    .loadInstanceLibsInContainer()
                                    .build();
                        } catch (Exception e) {
                            throw new RuntimeException("Error while creating python kernel for custom metric", e);
                        }
                    }

                    @Override
                    public @NonNull CompletableFuture<Void> startKernel(SimplePythonKernel kernel, KernelDesc kernelDesc) {
                        // Starting runs on executorService; a failure completes the returned
                        // future exceptionally with the wrapped exception.
                        return CompletableFuture.runAsync(() -> {
                            // Tags log lines with the kernel id while it starts; the pop in
                            // finally keeps the NDC stack balanced even when start throws.
                            NDC.push("start-test-custom-metric-kernel: " + kernel.getId());
                            try {
                                kernel.start();
                            } catch (Exception e) {
                                throw new RuntimeException("Error while starting python kernel for custom metric", e);
                            } finally {
                                NDC.pop();
                            }
                        }, executorService);
                    }


                    // Global cap on kernels in this pool, defaulting to 5 when the parameter is
                    // unset.
                    public int getGlobalMaxKernelCount() {
                        return ApplicationConfigurator.getParams().getIntParam("dku.llm.eval.testMetric.maxKernels", 5);
                    }

                    @Override
                    public int getAutoscaleTimeWindowSeconds(KernelDesc kernelDesc) {
                        // Converts the keepalive constant to seconds: 5 minutes gives 300.
                        return (int) TimeUnit.MINUTES.toSeconds(KERNEL_KEEPALIVE_MINUTES);
                    }

                    @Override
                    public int getHardMaxParallelRequests(KernelDesc kernelDesc) {
                        // Hard and soft limits are both 1, so each kernel handles a single test at
                        // a time and concurrent tests need separate kernels.
                        return 1;
                    }

                    @Override
                    public int getSoftMaxParallelRequests(KernelDesc kernelDesc) {
                        return 1;
                    }

                    @Override
                    public @NonNull CompletableFuture<Void> killKernel(SimplePythonKernel kernel) {
                        // Close errors are logged and not rethrown, so the returned future
                        // completes normally even when closing fails.
                        return CompletableFuture.runAsync(() -> {
                            NDC.push("stop-test-custom-metric-kernel: " + kernel.getId());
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
                    public boolean isAlive(SimplePythonKernel kernel) {
                        return kernel.isAlive();
                    }

                    @Override
                    public String getKernelId(SimplePythonKernel kernel) {
                        return kernel.getId();
                    }

                    @Override
                    public KernelPool.FailureHandlingStrategy kernelActionOnRequestFailure(KernelDesc kernelDesc, Throwable throwable) {
                        // Every request failure, including a timeout, gets the KILL_KERNEL
                        // strategy, so a kernel is not reused after a failed test.
                        return KernelPool.FailureHandlingStrategy.KILL_KERNEL;
                    }
                },
                "test-custom-metric",
                logger
        );
    }

    /**
     * Passes straight through to the pool, as do killAllKernels and dump below.
     */
    public void killAllRequests() {
        manager.killAllRequests();
    }

    public void killAllKernels(KernelPool.DeathReason reason) {
        manager.killAllKernels(reason);
    }

    public KernelPool.PoolDump dump(boolean full) {
        return manager.dump(full);
    }

    @PostConstruct
    public void postConstruct() {
        // A code-env change clears only kernels whose codeEnvName equals the event's env name.
        pubSub.subscribe("code-env-changed", codeEnvChangedEvent ->
                manager.clearKernels(kernelDesc -> StringUtils.equals(kernelDesc.codeEnvName, ((CodeEnvChangedEvent) codeEnvChangedEvent).envName),
                        KernelPool.DeathReason.OUTDATED)
        );
        // A project-libs change clears kernels created for that project key.
        pubSub.subscribe("project-libs-changed", projectLibsChangedEvent ->
                manager.clearKernels(kernelDesc -> StringUtils.equals(kernelDesc.projectKey, ((ProjectLibsChangedEvent) projectLibsChangedEvent).getProjectKey()),
                        KernelPool.DeathReason.OUTDATED)
        );
        // A global shared-libs change clears every kernel in the pool.
        pubSub.subscribe("global-shared-libs-changed", globalLibsChangedEvent ->
                manager.clearKernels(kernelDesc -> true,
                        KernelPool.DeathReason.OUTDATED)
        );
    }

    /**
     * Everything needed to create a kernel; hash holds the group key from getGroupKey.
     */
    static class KernelDesc {
        AuthCtx authCtx;
        String projectKey;
        String codeEnvName;
        ContainerExecRuntimeConfig containerExecConfig;
        String hash;
    }

    /**
     * Request object sent over the kernel link to the Python side, carrying the recipe
     * description, dataset name and metric selection.
     */
    @PyModel
    static class TestCustomMetricCommand {
        public AbstractGenAIEvaluationRecipePayloadParams recipeDesc;
        public String inputDatasetSmartName;
        public int indexOfMetricToCompute;
        public boolean isAgent;
        public boolean isConversationMetric;

        TestCustomMetricCommand(AbstractGenAIEvaluationRecipePayloadParams recipeDesc, String inputDatasetSmartName, int indexOfMetricToCompute, boolean isConversationMetric) {
            this.recipeDesc = recipeDesc;
            this.inputDatasetSmartName = inputDatasetSmartName;
            this.indexOfMetricToCompute = indexOfMetricToCompute;
            // isAgent is derived from the runtime type of recipeDesc rather than passed in by the
            // caller.
            this.isAgent = recipeDesc instanceof AgentEvaluationRecipePayloadParams;
            this.isConversationMetric = isConversationMetric;
        }
    }
}
