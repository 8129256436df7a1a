/*
 * Prepares and starts a local Python kernel that serves a Hugging Face model. When the start
 * command asks for the model cache, getStartedKernel first downloads the model through the cache
 * service, along with any base model or refiner, and shows each download as a progress step. It
 * then writes the resolved local paths back into the start command. Only after that does it call
 * the subclass hook instantiateKernel, start the kernel and send the same start command as the
 * init request, so both steps see the filled-in paths. If the init request fails, the kernel is
 * closed and the error is rethrown as a CodedException.
 */
package com.daltetra.dip.llm.local;

import com.daltetra.dip.analysis.ml.hf.IModelCacheDownloadService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.KernelErrorCodes;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonElement;

import java.io.IOException;

public abstract class AbstractHuggingFaceKernelBuilder {
    protected static final String LOCAL_LLM_SERVER_MODULE = "daltetra.huggingface.server";
    
    /**
     * The returned kernel must not be started yet, because getStartedKernel calls start() on it.
     * The start command passed in already holds any cache paths resolved above.
     */
    protected abstract SimplePythonKernel instantiateKernel(AuthCtx authCtx, String projectKey, HuggingFaceKernelClient.StartCommand startCommand, String kernelId)
            throws IOException, DKUSecurityException, CodedException;
    
    /**
     * Returns a kernel that is started and has its model initialized. If the init request fails,
     * the kernel is closed here and is never returned.
     */
    public SimplePythonKernel getStartedKernel(AuthCtx authCtx, String projectKey, HuggingFaceKernelClient.StartCommand startCommand, String kernelId) throws Exception {
        
        if (startCommand.useDSSModelCache) { // DSS cache model is enabled, the model (and optional base model) should download from ModelCacheDownloadService
            logger.info("Model cache enabled, downloading model if needed prior to starting kernel");
            
            // The cache service is looked up from the Spring context on every call; it is not held
            // in a field.
            IModelCacheDownloadService modelCacheService = SpringUtils.getBean(IModelCacheDownloadService.class);
            // Only HUGGINGFACE_MODEL and SAVED_MODEL_VERSION are handled. Any other origin
            // downloads nothing and leaves the start command's paths as they were.
            switch (startCommand.modelOrigin) {
                case HUGGINGFACE_MODEL:
                    
                    // download model of interest if needed
                    try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Downloading LLM model", 1, FutureProgressState.StateUnit.NONE)) {
                        // The download runs inside a one-step progress state, and updateState(1)
                        // marks it done. Try-with-resources pops the state even when the download
                        // throws.
                        modelCacheService.downloadModelIfNeeded_Check(startCommand.hfModelName, authCtx, startCommand.hfConnectionSettings.name);
                        FutureProgress.updateState(1);
                    }
                    // The path is resolved after the download so that it points at the cached
                    // copy.
                    String modelPath = modelCacheService.getLocalModelPath(startCommand.hfModelName);
                    
                    // base model
                    String baseModelKey = modelCacheService.getBaseModelKey(startCommand.hfModelName);
                    // Stays null when the model has no base model, and that null is what
                    // setModelPath receives.
                    String baseModelPath = null;
                    if (baseModelKey != null) {
                        baseModelPath = modelCacheService.getLocalModelPath(baseModelKey);
                        logger.info("Kernel will use model located in: " + modelPath + " and base model located in: " + baseModelPath);
                    } else {
                        logger.info("Kernel will use model located in: " + modelPath);
                    }
                    startCommand.setModelPath(modelPath, baseModelPath);
                    
                    // download refiner if needed
                    if (startCommand.modelSettings != null && startCommand.modelSettings.refinerId != null && !startCommand.modelSettings.refinerId.isBlank()) {
                        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Downloading Refiner model", 1, FutureProgressState.StateUnit.NONE)) {
                            modelCacheService.downloadModelIfNeeded_Check(startCommand.modelSettings.refinerId, authCtx, startCommand.hfConnectionSettings.name);
                            FutureProgress.updateState(1);
                        }
                        startCommand.modelSettings.hfRefinerPath = modelCacheService.getLocalModelPath(startCommand.modelSettings.refinerId);
                    }
                    break;
                    
                case SAVED_MODEL_VERSION:
                    // base model
                    if (startCommand.baseModelName != null) { // in fact, the base model is a model from hf cache
                        // Only reached for SAVED_MODEL_VERSION, so a non-null
                        // baseModelName triggers this download only here.
                        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Downloading LLM model", 1, FutureProgressState.StateUnit.NONE)) {
                            modelCacheService.downloadModelIfNeeded_Check(startCommand.baseModelName, authCtx, startCommand.hfConnectionSettings.name);
                            FutureProgress.updateState(1);
                        }
                        // Reuses baseModelPath, which is declared in the HUGGINGFACE_MODEL case.
                        // All switch cases share one scope, and the variable is assigned here
                        // before it is read.
                        baseModelPath = modelCacheService.getLocalModelPath(startCommand.baseModelName);
                        
                        logger.info("Kernel will use saved model located in: " + startCommand.savedModelVersionPath + " and base model located in " + baseModelPath);
                        // Only the base model path is filled in; the saved model's own location is
                        // already in savedModelVersionPath.
                        startCommand.baseModelPath = baseModelPath;
                    } else {
                        logger.info("Kernel will use saved model located in: " + startCommand.savedModelVersionPath);
                    }
                    break;
            }
        }
        
        // Created only after the switch, so the kernel is built from the updated start command.
        SimplePythonKernel kernel = instantiateKernel(authCtx, projectKey, startCommand, kernelId);
        kernel.start();
        
        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Initializing LLM model", 1, FutureProgressState.StateUnit.NONE)) {
            // Setting the state to 0 shows the step as begun before the blocking request.
            FutureProgress.updateState(0);
            logger.info("Sending init request");
            // Sends the whole start command as the init request and waits for the reply. The
            // JsonElement result is not used; only success or failure matters.
            kernel.getLink().getAsyncLink().request(startCommand, JsonElement.class);
            FutureProgress.updateState(1);
        } catch (Exception e) {
            kernel.close();
            throw new CodedException(KernelErrorCodes.ERR_COMPUTE_KERNEL_FAILURE, "Local kernel failed to initialize model", e);
        }

        return kernel;
    }
    
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.huggingface.kernel");
}
