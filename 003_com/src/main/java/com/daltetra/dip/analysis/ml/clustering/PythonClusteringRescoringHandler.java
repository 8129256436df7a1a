/*
 * Rescores a clustering model in a Python kernel, either local or in a container, which it talks
 * to over a single-command link. rescore selects the container config, records the
 * compute-resource context for the current thread and opens the link. It then builds the kernel,
 * starts it and sends one "clustering_rescore" command. The finally block waits for the results or
 * the kernel's error, shuts down the kernel and the link, clears the thread context and rethrows.
 * abort can kill the kernel from another thread while it is set.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.AnalysisMLContainerKernel;
import com.daltetra.dip.analysis.coreservices.AnalysisMLKernel;
import com.daltetra.dip.analysis.coreservices.IAnalysisMLKernel;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class PythonClusteringRescoringHandler extends ClusteringRescoringHandler {
    private final FullModelId modelId;
    private final AuthCtx authCtx;

    /**
     * Non-null only while rescore runs, from construction until the finally block resets it.
     */
    private IAnalysisMLKernel kernel;

    public PythonClusteringRescoringHandler(AuthCtx authCtx, FullModelId modelId) {
        this.authCtx = authCtx;
        this.modelId = modelId;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void abort() throws Exception {
        // Copies the field to a local, so the null check and the kill act on the same kernel even
        // if rescore resets the field concurrently.
        IAnalysisMLKernel currentKernel = kernel;
        if (currentKernel != null) {
            currentKernel.killNoWaitNoException(true);
        }
    }

    @Override
    public void rescore() throws Exception {
        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        ResolvedCoreParams rcp = modelId.getResolvedCoreParams();
        String envName = rcp.executionParams.envName;
        // A null config means no container, so the kernel runs locally.
        ContainerExecRuntimeConfig containerConfig =
                new ContainerExecConfigSelector().selectForML_autoTXN(authCtx, modelId.getProjectKey(), rcp.executionParams.containerSelection, rcp.backendType);

        ComputeResourceUsageContext cruContext;
        // Analysis models report usage against their ML task and session. Saved models report
        // usage against their saved model and version.
        if (modelId.type == FullModelId.Type.ANALYSIS) {
            MLTaskLoc taskLoc = modelId.getTaskLoc();
            cruContext = ComputeResourceUsageContext.forAnalysisMLTrain(authCtx, taskLoc.analysisProjectKey, taskLoc.analysisId, taskLoc.mlTaskId, modelId.getSessionId());
        } else {
            cruContext = ComputeResourceUsageContext.forSavedMLOperation(authCtx, modelId.getProjectKey(), modelId.getSavedModelID(), modelId.getSavedModelVersionID());
        }
        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);

        SingleCommandKernelLink link = new SingleCommandKernelLink(
                SecretKeyGenerator.generate(16),  dssPortRange, containerConfig != null ? EncryptedRPC.getSSLContext() : null);

        try {
            if (containerConfig == null) {
                kernel = new AnalysisMLKernel(link, null, modelId.getProjectKey(), envName, authCtx, modelId.getModelFolder());
            } else {
                ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
                kernel = new AnalysisMLContainerKernel(link, null, modelId.getProjectKey(), envName, authCtx, modelId.getPreprocessingFolder(),
                        MLPaths.getContextDir(modelId), buildConfig, containerConfig, "doctor-cluster-score-");
            }
        } catch (Exception e) {
            // If building the kernel fails, the thread context and the link are released here,
            // because the main try/finally below is never reached.
            CurrentComputeResourceUsageContext.clear();
            try {
                link.close();
            } catch (Exception e2) {
                logger.error("Failure while closing link to kernel", e2);
            }
            throw e;
        }
        Exception error = null;
        try {
            // Grants read ACLs on the model folder to the user before the kernel starts, so an
            // impersonated kernel can read it.
            FilesystemACLUtils.grantFSReadACLs(authCtx, modelId.getProjectKey(), modelId.getFolderEnsuringSecurity());
            kernel.start();
            JsonObject command = new JsonObject();
            // The split description goes in as a JSON string nested in the command. The folders go
            // in as absolute paths.
            command.addProperty("split_desc", JSON.json(modelId.getSplitDesc()));
            command.addProperty("model_folder", modelId.getModelFolder().getAbsolutePath());
            command.addProperty("preprocessing_folder", modelId.getPreprocessingFolder().getAbsolutePath());
            command.addProperty("split_folder", modelId.getSplitFolder().getAbsolutePath());

            try {
                // call() blocks until the kernel answers the command.
                link.executeAsync(new AnalysisMLKernel.ComputeRequest("clustering_rescore", JSON.json(command)),
                        null, String.class, "Failed to rescore").call();
            } catch (SocketBlockLinkException e) {
                // Attaches the kernel's log tail to the error and rethrows it as a process-died
                // error when the kernel has exited.
                throw kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
            }
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before recording the error.
            Thread.currentThread().interrupt();
            logger.error("Rescoring failed", e);
            error = e;
            // The return does not hide the failure: the finally block below throws the recorded
            // error.
            return;
        } catch (Exception e) {
            logger.warn("Rescoring failed", e);
            error = e;
            return;
        } finally {
            CurrentComputeResourceUsageContext.clear();
            try {
                if (!kernel.isAborted()) {
                    // On success, waits for the results, and a timeout becomes the error. On
                    // failure, a serialized error from the kernel replaces the local exception
                    // when there is one.
                    if (error == null) {
                        try {
                            kernel.waitForResults();
                        } catch (TimeoutException e) {
                            error = e;
                        }
                    } else {
                        SerializedError serializedError = kernel.waitForError();
                        if (serializedError != null) {
                            error = new APIError.SerializedErrorException(serializedError);
                        }
                    }
                }
                // Runs whether or not the kernel was aborted. A failure here is logged, so the
                // link is still closed and the recorded error still thrown.
                kernel.cleanup();
                kernel.killWithoutMercy();
            } catch (Exception e) {
                logger.error("Failure while destroying rescoring kernel", e);
            }
            try {
                link.close();
            } catch (Exception e) {
                logger.error("Failure while closing link to kernel", e);
            }
            // Reset so that a later abort does nothing.
            kernel = null;
            if (error != null) {
                throw error;
            }
        }
    }

    private static Logger logger = Logger.getLogger("dku.analysis.ml.python");
}
