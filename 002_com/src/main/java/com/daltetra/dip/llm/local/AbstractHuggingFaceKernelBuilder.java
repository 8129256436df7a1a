/*
 * Builds and starts Python kernels that serve a local LLM. createKernel can first fetch the model
 * files into a local cache and write their local paths into the start command, then hands the
 * actual construction to the subclass through instantiateKernel. startKernel launches the
 * resulting kernel and sends that same start command as its init request. Because createKernel
 * changes the start command in place, the two must be called in that order with the same
 * KernelConfig. Each download and the init step report progress through a one-step progress state
 * that closes automatically.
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
     * Abstract SPI to instantiate a HuggingFaceKernel on the client side based on the config.
     *
     * The subclass must implement it.
     */
    abstract protected SimplePythonKernel instantiateKernel(AuthCtx authCtx, String clusterId, String projectKey, String codeEnvName,
                                                   String containerConfName, final String kernelId) throws IOException, DKUSecurityException, CodedException;

    /**
     * Build a new HuggingFace kernel.
     * @param authCtx The authentication context of the caller, used to retrieve HF credentials.
     * @param kernelConfig The configuration details for the kernel
     * @return The instantiated, non-started kernel
     */
    public SimplePythonKernel createKernel(AuthCtx authCtx, String projectKey,
                                           HuggingFaceKernelClient.KernelConfig kernelConfig, String kernelId)
            throws Exception {
        SimplePythonKernel kernel;
        // With the model cache disabled, the whole download block is skipped and the kernel is
        // built at the end with the config left unchanged.
        if( kernelConfig.startCommand.useDSSModelCache)
        {
           logger.info("Model cache enabled, downloading model if needed prior to starting kernel");
           IModelCacheDownloadService modelCacheService = SpringUtils.getBean(IModelCacheDownloadService.class);
           // Each origin ends differently: a Hugging Face model is downloaded and the kernel
           // returned from inside the switch. A saved model version breaks out to the base-model
           // handling below. Any other origin returns a kernel at once, with no download.
           switch( kernelConfig.startCommand.modelOrigin )
           {
               case HUGGINGFACE_MODEL:
               {
                   // The one-step progress state only reaches 1 after the download returns. If the
                   // download throws, try-with-resources still closes the state and the exception
                   // leaves createKernel with no kernel built.
                   try(FutureProgress.AutocloseableFutureProgressState _state = FutureProgress.pushAutoCloseableState("Downloading LLM model",
                           1, FutureProgressState.StateUnit.NONE)) {
                       modelCacheService.downloadModelIfNeeded_Check(kernelConfig.startCommand.hfModelName,authCtx,kernelConfig.hfConnectionName);
                       FutureProgress.updateState(1);
                   }
                   String modelPath = modelCacheService.getLocalModelPath(kernelConfig.startCommand.hfModelName);
                   String baseModelKey = modelCacheService.getBaseModelKey(kernelConfig.startCommand.hfModelName);
                   // Stays null when the cache reports no base model key, so setModelPath then
                   // receives only the model's own path.
                   String baseModelPath = null;
                   if( baseModelKey != null )
                   {
                       baseModelPath = modelCacheService.getLocalModelPath(baseModelKey);
                       logger.info("Kernel will use model located in: "+modelPath+" and base model located in: "+baseModelPath);
                   }
                   else
                   {
                       logger.info("Kernel will use model located in: "+modelPath);
                   }
                   // The resolved paths are stored on the start command, which startKernel later
                   // sends to the kernel as-is.
                   kernelConfig.startCommand.setModelPath(modelPath, baseModelPath);
                   // The refiner is fetched only when its id is non-null and not blank. A null or
                   // whitespace-only id leaves hfRefinerPath as it was.
                   if(kernelConfig.startCommand.modelSettings != null && kernelConfig.startCommand.modelSettings.refinerId != null
                           && !kernelConfig.startCommand.modelSettings.refinerId.isBlank())
                   {
                       try(FutureProgress.AutocloseableFutureProgressState _state = FutureProgress.pushAutoCloseableState("Downloading Refiner model",
                               1, FutureProgressState.StateUnit.NONE)) {
                           modelCacheService.downloadModelIfNeeded_Check(kernelConfig.startCommand.modelSettings.refinerId,authCtx,kernelConfig.hfConnectionName);
                           FutureProgress.updateState(1);
                       }
                       kernelConfig.startCommand.modelSettings.hfRefinerPath = modelCacheService.getLocalModelPath(kernelConfig.startCommand.modelSettings.refinerId);
                   }
                   kernel = instantiateKernel(authCtx, kernelConfig.clusterId, projectKey, kernelConfig.codeEnvName, kernelConfig.containerConfName, kernelId);
                   return kernel;
               }
               case SAVED_MODEL_VERSION:
                   // Special case where we have a local model, no need to download it
                   break;
               default:
                   kernel = instantiateKernel(authCtx, kernelConfig.clusterId, projectKey, kernelConfig.codeEnvName, kernelConfig.containerConfName, kernelId);
                   return kernel;
           }
           // Reached only after SAVED_MODEL_VERSION; the base model is downloaded only when
           // baseModelName is set.
           if( kernelConfig.startCommand.baseModelName != null )
           {
               // For a saved model version, only the base model is downloaded. The saved model's
               // own location is already in savedModelVersionPath.
               try(FutureProgress.AutocloseableFutureProgressState _state = FutureProgress.pushAutoCloseableState("Downloading LLM model",
                       1, FutureProgressState.StateUnit.NONE)) {
                   modelCacheService.downloadModelIfNeeded_Check(kernelConfig.startCommand.baseModelName,authCtx,kernelConfig.hfConnectionName);
                   FutureProgress.updateState(1);
               }
               String baseModelPath = modelCacheService.getLocalModelPath(kernelConfig.startCommand.baseModelName);
               logger.info("Kernel will use saved model located in: "+kernelConfig.startCommand.savedModelVersionPath+" and base model located in "+baseModelPath);
               // Only baseModelPath is set here, so the saved model path in the start command is
               // left as it is.
               kernelConfig.startCommand.baseModelPath = baseModelPath;
           }
           else
           {
               // Just use saved model as full model
               logger.info("Kernel will use saved model located in: "+kernelConfig.startCommand.savedModelVersionPath);
           }
        }
        // Reached when the model cache is disabled, or after the saved-model branch has resolved
        // its base model.
        kernel = instantiateKernel(authCtx, kernelConfig.clusterId, projectKey, kernelConfig.codeEnvName, kernelConfig.containerConfName, kernelId);
        return kernel;
    }

    /**
     * Start an instanciated HuggingFace kernel.
     * @param kernel The newly created, non-started kernel
     * @param kernelConfig The configuration details used to send the kernel the create model command
     */
    public void startKernel(SimplePythonKernel kernel, HuggingFaceKernelClient.KernelConfig kernelConfig) throws Exception {
        kernel.start();
        // Startup completed, sending init command
        try(FutureProgress.AutocloseableFutureProgressState _state = FutureProgress.pushAutoCloseableState("Initializing LLM model", 1,
                FutureProgressState.StateUnit.NONE)) {
            // Setting 0 before the request marks the step as started. It moves to 1 only once a
            // reply arrives, and that reply is read as a JsonElement and not used.
            FutureProgress.updateState(0);
            logger.info("Sending init request");
            kernel.getLink().getAsyncLink().request(kernelConfig.startCommand, JsonElement.class);
            FutureProgress.updateState(1);
        } catch (Exception e) {
            // Clean up python stuffs
            kernel.close();
            // A failure in the init request or the progress updates closes the already-started
            // kernel before the cause is wrapped as a kernel-failure error. The caller therefore
            // never gets back a running kernel whose model failed to load.
            throw new CodedException(KernelErrorCodes.ERR_COMPUTE_KERNEL_FAILURE, "Local kernel failed to initialize model", e);
        }
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.llm.huggingface.kernel");
}
