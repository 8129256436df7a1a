/*
 * Builds Python kernels that serve Hugging Face models, with an optional container configuration.
 * createKernel merges the configured extra environment with a user-supplied JSON object of
 * variables, and, when the model cache is on and the server isn't fake, makes sure the needed
 * models are in the cache and writes their local paths into the start command; it then
 * instantiates the kernel without starting it. startKernel starts the process and sends that start
 * command as the init request, so it must come after createKernel has filled the paths in. The two
 * createKernel overloads run the same steps; only one reports download progress messages to a
 * consumer.
 */
package com.daltetra.dip.llm.local;

import com.daltetra.dip.analysis.ml.hf.IModelCacheDownloadService;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.KernelErrorCodes;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class HuggingFaceKernelBuilder {

    private SimplePythonKernel instantiateKernel(AuthCtx authCtx, String clusterId, String projectKey,
            String codeEnvName, String containerConfName, String kernelId, Map<String, String> extraEnv)
            throws IOException, DKUSecurityException, CodedException {
        // Both configs stay null unless a container config name is given, and null configs are
        // what reach the builder in that case.
        ContainerExecRuntimeConfig containerConf = null;
        ContainerExecImageBuildConfig imageBuildConf = null;

        if (containerConfName != null) {
            // When running in containers, fall back on the builtin or default k8s cluster if no cluster is given.
            if (clusterId == null) {
                clusterId = new ClusterSelector().getBuiltinOrDefaultClusterId(Cluster.ClusterArchitecture.KUBERNETES);
            }
            // Container settings come from the chosen cluster; the runtime config is looked up by
            // name, and the image build config by the name that runtime config holds.
            ContainerSettings containerSettings = new ClusterSelector().selectForCluster(authCtx, "__builtin__", clusterId).getContainerSettings();
            containerConf = containerSettings.getExecRuntimeConfigByName(containerConfName);
            imageBuildConf = containerSettings.getImageBuildConfigByName(containerConf.imageBuildConfig);
        }

        if (projectKey == null) {
            // A null project key is replaced with the fixed key "__DKU_ANY_PROJECT__", so the
            // builder always receives one.
            projectKey = "__DKU_ANY_PROJECT__";
        }

        // The kernel runs the Python package daltetra.huggingface.server in the given code env as
        // an ML kernel process, and the builder is told to kill the whole process tree on close.
        return SimplePythonKernelFactory.builder(authCtx, kernelId)
            .projectKey(projectKey)
            .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL)
            .pythonPackage("daltetra.huggingface.server")
            .envName(codeEnvName)
            .containerConfig(imageBuildConf, containerConf)
            .extraEnv(extraEnv)
            .killProcessTreeOnClose()
            .build();
    }


    public SimplePythonKernel createKernel(AuthCtx authCtx, String projectKey, HuggingFaceKernelClient.KernelConfig kernelConfig, String kernelId, Consumer<String> modelDownloadProgressAppender) throws Exception {
        // A copy, so the puts below never change the config's own map; user variables override
        // same-named entries, e.g. extraEnv {A:1} with JSON {"A":"2","B":"3"} gives {A:2, B:3}.
        Map<String, String> extraEnv = new HashMap<>(kernelConfig.extraEnv);

        // Kernel environment variables input validation
        if (StringUtils.isNotBlank(kernelConfig.environmentVariables)){
            Map<String, String> parsedModelEnvVars;
            // Any parse failure becomes an IllegalArgumentException carrying the parser's
            // exception as its cause.
            try {
                // Parse the input json string into a map of (name,value) pairs
                parsedModelEnvVars = JSON.parse(kernelConfig.environmentVariables, new TypeToken<Map<String, String>>(){});
            } catch (Exception e) {
                throw new IllegalArgumentException("Environment variable must be a flat JSON object", e);
            }
            // Input validation
            // Flat JSON (key-value only)
            if (parsedModelEnvVars == null) {
                // A JSON null parses to null and is treated as no variables.
                parsedModelEnvVars = new HashMap<>();
            }
            parsedModelEnvVars.forEach((name, value) -> {
                // One blank name or null value rejects the whole input with an exception.
                if (null == name || name.isBlank()
                    || null == value) {
                    throw new IllegalArgumentException("Environment variable names must not be empty and values must be strings");
                }

                extraEnv.put(name, value);
            });
        }
        // With the cache off or a fake server, no download happens and the start command keeps its
        // paths as given.
        if (kernelConfig.startCommand.useDSSModelCache && !kernelConfig.startCommand.fakeLLMServer) {
            logger.info("Model cache enabled, downloading model if needed prior to starting kernel");
            IModelCacheDownloadService modelCacheService = SpringUtils.getBean(IModelCacheDownloadService.class);

            // HUGGINGFACE_MODEL downloads and returns here; SAVED_MODEL_VERSION breaks out to the
            // base model step below; any other origin builds the kernel with no downloads.
            switch (kernelConfig.startCommand.modelOrigin) {
                case HUGGINGFACE_MODEL:
                    // Try-with-resources closes the progress state even when the download check
                    // throws; it is set to done only after the check returns.
                    try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Downloading LLM model", 1.0, FutureProgressState.StateUnit.NONE)) {
                        logModelDownloadProgress(modelDownloadProgressAppender, "Checking model cache for " + kernelConfig.startCommand.hfModelName + ".");
                        modelCacheService.downloadModelIfNeeded_Check(kernelConfig.startCommand.hfModelName,
                                                                      authCtx,
                                                                      kernelConfig.hfConnectionName,
                                                                      modelDownloadProgressAppender);
                        FutureProgress.updateState(1.0);
                    }
                    String modelPath = modelCacheService.getLocalModelPath(kernelConfig.startCommand.hfModelName);

                    // When the cache reports a base model key, that model's local path is resolved
                    // and passed along with the model path; otherwise the base path stays null.
                    String baseModelKey = modelCacheService.getBaseModelKey(kernelConfig.startCommand.hfModelName);
                    String baseModelPath = null;
                    if (baseModelKey != null) {
                        baseModelPath = modelCacheService.getLocalModelPath(baseModelKey);
                        logger.info("Kernel will use model located in: " + modelPath + " and base model located in: " + baseModelPath);
                    } else {
                        logger.info("Kernel will use model located in: " + modelPath);
                    }
                    kernelConfig.startCommand.setModelPath(modelPath,baseModelPath);

                    // Download refiner model if needed
                    if (kernelConfig.startCommand.modelSettings != null && kernelConfig.startCommand.modelSettings.refinerId != null && !kernelConfig.startCommand.modelSettings.refinerId.isBlank()) {
                        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Downloading Refiner model", 1.0, FutureProgressState.StateUnit.NONE)) {
                            logModelDownloadProgress(modelDownloadProgressAppender, "Checking model cache for " + kernelConfig.startCommand.modelSettings.refinerId + ".");
                            modelCacheService.downloadModelIfNeeded_Check(kernelConfig.startCommand.modelSettings.refinerId, authCtx, kernelConfig.hfConnectionName, modelDownloadProgressAppender);
                            FutureProgress.updateState(1.0);
                        }
                        kernelConfig.startCommand.modelSettings.hfRefinerPath = modelCacheService.getLocalModelPath(kernelConfig.startCommand.modelSettings.refinerId);
                    }

                    // Returning here keeps the saved model base model step below from running for
                    // this origin.
                    return instantiateKernel(authCtx, kernelConfig.clusterId, projectKey, kernelConfig.codeEnvName, kernelConfig.containerConfName, kernelId, extraEnv);
                case SAVED_MODEL_VERSION:
                    break;
                default:
                    return instantiateKernel(authCtx, kernelConfig.clusterId, projectKey, kernelConfig.codeEnvName, kernelConfig.containerConfName, kernelId, extraEnv);

            }

            // Download the base model if one is set
            if (kernelConfig.startCommand.baseModelName != null) {
                // Only saved model version origins reach this step.
                try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Downloading LLM model", 1.0, FutureProgressState.StateUnit.NONE)) {
                    logModelDownloadProgress(modelDownloadProgressAppender, "Checking model cache for " + kernelConfig.startCommand.baseModelName + ".");
                    modelCacheService.downloadModelIfNeeded_Check(kernelConfig.startCommand.baseModelName,
                                                                           authCtx,
                                                                           kernelConfig.hfConnectionName,
                                                                           modelDownloadProgressAppender);
                    FutureProgress.updateState(1.0);
                }
                // The cached path is written into the start command, which startKernel later sends
                // to the kernel.
                String baseModelPath_SavedModel = modelCacheService.getLocalModelPath(kernelConfig.startCommand.baseModelName);
                logger.info("Kernel will use saved model located in: " + kernelConfig.startCommand.savedModelVersionPath + " and base model located in " +  baseModelPath_SavedModel);
                kernelConfig.startCommand.baseModelPath = baseModelPath_SavedModel;
            }
            else {
                logger.info("Kernel will use saved model located in: " + kernelConfig.startCommand.savedModelVersionPath);
            }
        }

        // Reached when the cache step is skipped or the origin is a saved model version.
        return instantiateKernel(authCtx, kernelConfig.clusterId, projectKey, kernelConfig.codeEnvName, kernelConfig.containerConfName, kernelId, extraEnv);
    }


    public void startKernel(SimplePythonKernel kernel, HuggingFaceKernelClient.KernelConfig kernelConfig) throws Exception {
        // Only failures after start are caught below; an exception from start itself propagates as
        // is.
        kernel.start();
        try {
            try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Initializing LLM model", 1.0, FutureProgressState.StateUnit.NONE)) {
                FutureProgress.updateState(0.0);
                logger.info("Sending init request");
                // Sends the start command, with the paths createKernel set, and reads the reply as
                // a JsonElement, which is not used.
                kernel.getLink().getAsyncLink().request(kernelConfig.startCommand, JsonElement.class);
                FutureProgress.updateState(1.0);
            }
        } catch (Exception e) {
            // The kernel is closed before rethrowing so a failed init doesn't leave its process
            // running; the cause is wrapped as ERR_COMPUTE_KERNEL_FAILURE.
            kernel.close();
            throw new CodedException(KernelErrorCodes.ERR_COMPUTE_KERNEL_FAILURE, "Local kernel failed to initialize model", e);
        }
    }

    /**
     * Each message is both logged and handed to the appender; a null appender would throw here.
     */
    private static void logModelDownloadProgress(Consumer<String> progressAppender, String message) {
        logger.info(message);
        progressAppender.accept(message);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.huggingface.kernel");

    /**
     * Create but do not yet start the kernel.
     */
    public SimplePythonKernel createKernel(AuthCtx authCtx, String projectKey, HuggingFaceKernelClient.KernelConfig kernelConfig, String kernelId) throws Exception {
        // Same copy, JSON parsing, validation and override order as the overload above, with the
        // same exceptions for bad input.
        Map<String, String> extraEnv = new HashMap<>(kernelConfig.extraEnv);
        if (StringUtils.isNotBlank(kernelConfig.environmentVariables)) {
            Map<String, String> modelEnvironmentVariables;
            try {
                modelEnvironmentVariables = JSON.parse(kernelConfig.environmentVariables, new TypeToken<Map<String, String>>() {});
            } catch (Exception e) {
                throw new IllegalArgumentException("Environment variable must be a flat JSON object", e);
            }
            if (modelEnvironmentVariables == null) {
                modelEnvironmentVariables = new HashMap<>();
            }
            modelEnvironmentVariables.forEach((name, value) -> {
                if (name == null || name.isBlank() || value == null) {
                    throw new IllegalArgumentException("Environment variable names must not be empty and values must be strings");
                }
                extraEnv.put(name, value);
            });
        }

        // Same cache, fake server and origin rules as the overload above, but download checks take
        // no progress consumer and no progress messages are emitted.
        if (kernelConfig.startCommand.useDSSModelCache && !kernelConfig.startCommand.fakeLLMServer) {
            logger.info("Model cache enabled, downloading model if needed prior to starting kernel");
            IModelCacheDownloadService modelCacheService = SpringUtils.getBean(IModelCacheDownloadService.class);
            switch (kernelConfig.startCommand.modelOrigin) {
                case HUGGINGFACE_MODEL:
                    // update model paths / refiner path in kernelConfig.startCommand
                    try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Downloading LLM model", 1.0, FutureProgressState.StateUnit.NONE)) {
                        // The progress state is closed even if this check throws; the local path
                        // is only looked up after it returns.
                        modelCacheService.downloadModelIfNeeded_Check(kernelConfig.startCommand.hfModelName, authCtx, kernelConfig.hfConnectionName);
                        FutureProgress.updateState(1.0);
                    }
                    String modelPath = modelCacheService.getLocalModelPath(kernelConfig.startCommand.hfModelName);
                    String baseModelKey = modelCacheService.getBaseModelKey(kernelConfig.startCommand.hfModelName);
                    String baseModelPath = null;
                    if(baseModelKey != null){
                        baseModelPath = modelCacheService.getLocalModelPath(baseModelKey);
                        logger.info("Kernel will use model located in: " +  modelPath +  " and base model located in: " + baseModelPath);
                    } else {
                        logger.info("Kernel will use model located in: " +  modelPath);
                    }
                    kernelConfig.startCommand.setModelPath(modelPath, baseModelPath);
                    if (kernelConfig.startCommand.modelSettings != null && kernelConfig.startCommand.modelSettings.refinerId != null && !kernelConfig.startCommand.modelSettings.refinerId.isBlank()) {
                        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Downloading Refiner model", 1.0, FutureProgressState.StateUnit.NONE)) {
                            modelCacheService.downloadModelIfNeeded_Check(kernelConfig.startCommand.modelSettings.refinerId, authCtx, kernelConfig.hfConnectionName);
                            FutureProgress.updateState(1.0);
                        }
                        kernelConfig.startCommand.modelSettings.hfRefinerPath = modelCacheService.getLocalModelPath(kernelConfig.startCommand.modelSettings.refinerId);
                    }
                    return instantiateKernel(authCtx, kernelConfig.clusterId, projectKey, kernelConfig.codeEnvName, kernelConfig.containerConfName, kernelId, extraEnv);
                case SAVED_MODEL_VERSION:
                    break;
                default:
                    return instantiateKernel(authCtx, kernelConfig.clusterId, projectKey, kernelConfig.codeEnvName, kernelConfig.containerConfName, kernelId, extraEnv);
            }
            // update baseModelPath in kernelConfig.startCommand
            if(kernelConfig.startCommand.baseModelName != null){
                // Only the saved model version origin gets here; the base model is checked in the
                // cache and its path written into startCommand.baseModelPath.
                try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Downloading LLM model", 1.0, FutureProgressState.StateUnit.NONE)) {
                    modelCacheService.downloadModelIfNeeded_Check(kernelConfig.startCommand.baseModelName, authCtx, kernelConfig.hfConnectionName);
                    FutureProgress.updateState(1.0);
                }
                String baseModelPath = modelCacheService.getLocalModelPath(kernelConfig.startCommand.baseModelName);
                logger.info("Kernel will use saved model located in: " +  kernelConfig.startCommand.savedModelVersionPath + " and base model located in " + baseModelPath);
                kernelConfig.startCommand.baseModelPath = baseModelPath;
            } else {
                logger.info("Kernel will use saved model located in: " +  kernelConfig.startCommand.savedModelVersionPath);
            }
        }
        // The kernel is returned unstarted; startKernel must be called with the same config to
        // send the start command.
        SimplePythonKernel kernel = instantiateKernel(authCtx, kernelConfig.clusterId, projectKey, kernelConfig.codeEnvName, kernelConfig.containerConfName, kernelId, extraEnv);
        return kernel;
    }
}
