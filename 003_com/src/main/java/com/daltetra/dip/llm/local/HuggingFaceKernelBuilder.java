/*
 * Creates and starts Python kernels that run the daltetra.huggingface.server package, either as a
 * local process or in a container. createKernel builds the kernel's extra environment, and when
 * the model cache is used it downloads the needed models and writes their local paths into
 * kernelConfig.startCommand. It then delegates to instantiateKernel to build the kernel without
 * starting it. startKernel must be called afterwards with the same config, because it starts the
 * process and sends that mutated startCommand as the init request.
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

import org.apache.commons.lang3.StringUtils;

public class HuggingFaceKernelBuilder {

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.huggingface.kernel");

    /**
     * Builds a Python kernel running daltetra.huggingface.server, locally or in a container.
     */
    private SimplePythonKernel instantiateKernel(AuthCtx authCtx, String clusterId, String projectKey, String codeEnvName, String containerConfName, String kernelId, Map<String, String> extraEnv) throws IOException, DKUSecurityException, CodedException{
        // Both configs stay null unless a container configuration name is given, and null configs
        // make the factory build a local kernel.
        ContainerExecRuntimeConfig containerConfig = null;
        ContainerExecImageBuildConfig buildConfig = null;
        if (containerConfName != null) {
            if (clusterId == null) {
                // With no explicit cluster, the builtin or default Kubernetes cluster is used, so
                // container kernels always target a Kubernetes cluster.
                clusterId = new ClusterSelector().getBuiltinOrDefaultClusterId(Cluster.ClusterArchitecture.KUBERNETES);
            }

            ContainerSettings containerSettings = new ClusterSelector().selectForCluster(authCtx, "__builtin__", clusterId).getContainerSettings();
            containerConfig = containerSettings.getExecRuntimeConfigByName(containerConfName);
            // The image build config is found by the name stored in the runtime config, so both
            // must exist in the selected cluster's container settings.
            buildConfig = containerSettings.getImageBuildConfigByName(containerConfig.imageBuildConfig);

        }
        if (projectKey == null) {
            // A placeholder project key is used when the kernel is not tied to a project.
            projectKey = "__DKU_ANY_PROJECT__";
        }
        return SimplePythonKernelFactory
                .builder(authCtx, kernelId)
                .projectKey(projectKey)
                .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL)
                .pythonPackage("daltetra.huggingface.server")
                .envName(codeEnvName)
                .containerConfig(buildConfig, containerConfig)
                .extraEnv(extraEnv)
                .killProcessTreeOnClose()
                .build();
    }

    /**
     * Create but do not yet start the kernel.
     */
    public SimplePythonKernel createKernel(AuthCtx authCtx, String projectKey, HuggingFaceKernelClient.KernelConfig kernelConfig, String kernelId) throws Exception {
        // The map is copied so kernelConfig.extraEnv is never modified. Entries from the JSON
        // string are added afterwards and overwrite same-named ones. For example, extraEnv {A=1}
        // with JSON {"A":"2","B":"3"} gives {A=2, B=3}.
        Map<String, String> extraEnv = new HashMap<>(kernelConfig.extraEnv);
        if (StringUtils.isNotBlank(kernelConfig.environmentVariables)) {
            Map<String, String> modelEnvironmentVariables;
            try {
                // Any parse failure, such as a JSON array or non-JSON text, is rethrown as an
                // IllegalArgumentException with the original cause.
                modelEnvironmentVariables = JSON.parse(kernelConfig.environmentVariables, new TypeToken<Map<String, String>>() {});
            } catch (Exception e) {
                throw new IllegalArgumentException("Environment variable must be a flat JSON object", e);
            }
            // The literal JSON null parses to null and is treated as an empty map.
            if (modelEnvironmentVariables == null) {
                modelEnvironmentVariables = new HashMap<>();
            }
            modelEnvironmentVariables.forEach((name, value) -> {
                // Blank names and JSON null values are rejected. Entries already copied before the
                // failing one are lost with the discarded local map.
                if (name == null || name.isBlank() || value == null) {
                    throw new IllegalArgumentException("Environment variable names must not be empty and values must be strings");
                }
                extraEnv.put(name, value);
            });
        }

        // Models are fetched only when the model cache is enabled and a real server is wanted. A
        // fake server skips every download and path update.
        if (kernelConfig.startCommand.useDSSModelCache && !kernelConfig.startCommand.fakeLLMServer) {
            logger.info("Model cache enabled, downloading model if needed prior to starting kernel");
            IModelCacheDownloadService modelCacheService = SpringUtils.getBean(IModelCacheDownloadService.class);
            // For a Hugging Face model, the model and optional refiner are downloaded and their
            // paths set, then control reaches the base-model step below. For a saved model
            // version, only the base-model step runs. Any other origin returns here without
            // touching startCommand.
            switch (kernelConfig.startCommand.modelOrigin) {
                case HUGGINGFACE_MODEL:
                    // update model paths / refiner path in kernelConfig.startCommand
                    try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Downloading LLM model", 1.0, FutureProgressState.StateUnit.NONE)) {
                        modelCacheService.downloadModelIfNeeded_Check(kernelConfig.startCommand.hfModelName, authCtx, kernelConfig.hfConnectionName);
                        FutureProgress.updateState(1.0);
                    }
                    String modelPath = modelCacheService.getLocalModelPath(kernelConfig.startCommand.hfModelName);
                    String baseModelKey = modelCacheService.getBaseModelKey(kernelConfig.startCommand.hfModelName);
                    String baseModelPath = null;
                    // A base model path is resolved only when the cache reports a base model key
                    // for this model, otherwise null is passed to setModelPath.
                    if(baseModelKey != null){
                        baseModelPath = modelCacheService.getLocalModelPath(baseModelKey);
                        logger.info("Kernel will use model located in: " +  modelPath +  " and base model located in: " + baseModelPath);
                    } else {
                        logger.info("Kernel will use model located in: " +  modelPath);
                    }
                    kernelConfig.startCommand.setModelPath(modelPath, baseModelPath);
                    // The refiner is downloaded only when model settings exist and name a
                    // non-blank refiner id. Its cached path goes into hfRefinerPath for the server
                    // to read.
                    if (kernelConfig.startCommand.modelSettings != null && kernelConfig.startCommand.modelSettings.refinerId != null && !kernelConfig.startCommand.modelSettings.refinerId.isBlank()) {
                        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Downloading Refiner model", 1.0, FutureProgressState.StateUnit.NONE)) {
                            modelCacheService.downloadModelIfNeeded_Check(kernelConfig.startCommand.modelSettings.refinerId, authCtx, kernelConfig.hfConnectionName);
                            FutureProgress.updateState(1.0);
                        }
                        kernelConfig.startCommand.modelSettings.hfRefinerPath = modelCacheService.getLocalModelPath(kernelConfig.startCommand.modelSettings.refinerId);
                    }
                    break;
                case SAVED_MODEL_VERSION:
                    break;
                default:
                    // This early return skips the base-model step below, so startCommand keeps the
                    // paths it arrived with.
                    return instantiateKernel(authCtx, kernelConfig.clusterId, projectKey, kernelConfig.codeEnvName, kernelConfig.containerConfName, kernelId, extraEnv);
            }
            // update baseModelPath in kernelConfig.startCommand
            if(kernelConfig.startCommand.baseModelName != null){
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
        // The paths written into startCommand above are not used here; they take effect only when
        // startKernel sends the init request.
        SimplePythonKernel kernel = instantiateKernel(authCtx, kernelConfig.clusterId, projectKey, kernelConfig.codeEnvName, kernelConfig.containerConfName, kernelId, extraEnv);
        return kernel;
    }

    /**
     * The kernel and config should come from the same createKernel call, so the init request
     * carries the resolved model paths.
     */
    public void startKernel(SimplePythonKernel kernel, HuggingFaceKernelClient.KernelConfig kernelConfig) throws Exception {
        kernel.start();

        try {
            try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Initializing LLM model", 1.0, FutureProgressState.StateUnit.NONE)) {
                FutureProgress.updateState(0);
                logger.info("Sending init request");
                // The response body is ignored, and any exception from the request is treated as
                // an initialization failure.
                kernel.getLink().getAsyncLink().request(kernelConfig.startCommand, JsonElement.class);
                FutureProgress.updateState(1);
            }
        } catch (Exception e) {
            // The already started kernel is closed before rethrowing, so a failed init does not
            // leave a running process. The error is wrapped as a compute-kernel failure code.
            kernel.close();
            throw new CodedException(KernelErrorCodes.ERR_COMPUTE_KERNEL_FAILURE, "Local kernel failed to initialize model", e);
        }

    }
}
