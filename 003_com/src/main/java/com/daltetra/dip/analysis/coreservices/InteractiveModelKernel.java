/*
 * Wraps one Python process that serves interactive scoring and explanations for a single model.
 * The constructor picks a local or a container kernel and sets the Python module to run. start()
 * must be called before compute(): it launches the process under a progress state and opens read
 * access to the model files, and it closes everything if any step fails. Each compute() call sends
 * one command over the link, with paths resolved for local or container use, and turns an error in
 * the reply into an exception. close() shuts the link first and then aborts the process.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class InteractiveModelKernel {

    public static enum InteractiveModelKernelState {
    }

    private IAnalysisMLKernel kernel;
    private AuthCtx authCtx;
    private FullModelId fmi;
    /**
     * Set once in the constructor; it decides which kernel class is built, whether ACLs are
     * granted, and how folder paths are written into each request.
     */
    private boolean runsInContainer = false;
    private SingleCommandKernelLink link;
    private static final String pythonModule = "daltetra.doctor.interactive_model.server";

    public InteractiveModelKernel(AuthCtx authCtx, FullModelId fmi, SingleCommandKernelLink link) throws IOException, DKUSecurityException {
        this.authCtx = authCtx;
        this.fmi = fmi;
        this.link = link;
        // The cast assumes the model has prediction core params; any other kind fails here with a
        // ClassCastException.
        ResolvedPredictionCoreParams coreParams = (ResolvedPredictionCoreParams) fmi.getResolvedCoreParams();
        String envName = coreParams.executionParams.envName;
        ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtx,
                fmi.getProjectKey(), coreParams.executionParams.containerSelection, coreParams.backendType);
        Map<String, MLPluginsService.PluginInfo> usedPlugins = SpringUtils.getBean(MLPluginsService.class).getUsedPlugins(fmi);
        // A null config means no container was selected, so the kernel runs locally on the model
        // folder; the container kernel instead gets the preprocessing folder and the context dir,
        // and is tagged as interactive scoring.
        runsInContainer = containerConfig != null;
        if (!runsInContainer) {
            kernel = new AnalysisMLKernel(link, null, fmi.getProjectKey(), envName, authCtx, fmi.getModelFolder(), usedPlugins);
        } else {
            AnalysisMLContainerKernel containerKernel = new AnalysisMLContainerKernel(link, null,
                    fmi.getProjectKey(), envName, authCtx, fmi.getPreprocessingFolder(), MLPaths.getContextDir(fmi),
                    containerConfig, usedPlugins, null, false);
            containerKernel.setExecutionType(RemoteRunsRegistry.ExecutionType.ML_INTERACTIVE_SCORING);
            kernel = containerKernel;
        }
        // The module must be set here, before start() launches the process.
        kernel.setPythonModule(pythonModule);
    }

    public void start() throws Exception {
        try {
            // The try-with-resources pops the progress state even when start or the ACL grant
            // throws.
            try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState(
                    "Initializing python kernel", 1., FutureProgressState.StateUnit.NONE)) {
                FutureProgress.updateState(0.);
                logger.info("Starting kernel with user id " + authCtx.getIdentifier() + " and " + "model id " + fmi.getModelId());
                kernel.start();
                // Runs after the kernel has started, so read access is granted only once the
                // process is up.
                grantReadACLToKernelOwner();
                FutureProgress.updateState(1.);
            }
        } catch(Exception e) {
            // Closing here keeps a half-started kernel and its link from lingering; the original
            // exception is kept as the cause of the coded error.
            close();
            throw new CodedException(InfoMessage.GenericCodes.ERR_UNKNOWN, "Interactive Model Python kernel failed to start", e);
        }
    }

    public void close() throws IOException {
        logger.info("Killing Interactive Model kernel");
        try {
            // A failure to close the link is only logged, so abort() below still runs and the
            // process is still stopped.
            link.close();
        } catch(IOException e) {
            logger.error("Could not close Javalink", e);
        }
        // abort() will kill the python process
        try {
            kernel.abort();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while killing python kernel", e);
        }
    }

    public InteractiveKernelResponse compute(JsonObject scoringParams, InteractiveScoreCommandType type) throws Exception {
        ResolvedPredictionCoreParams coreParams = (ResolvedPredictionCoreParams) fmi.getResolvedCoreParams();
        Map<String, Object> params = new HashMap<>();
        // Paths are resolved with runsInContainer so that they match the filesystem the Python
        // process actually sees.
        params.put("split_desc", fmi.getExpandedSplitDesc(runsInContainer));
        params.put("core_params", coreParams);
        params.put("model_folder", MLPaths.getModelFolder(fmi, runsInContainer));
        params.put("preprocessing_folder", MLPaths.getPreprocessingFolder(fmi, runsInContainer));
        params.put("scoring_parameters", scoringParams);
        // The request and its reply are handled in turn on the same link: the reply read next is
        // taken as the answer to this command.
        link.sendRequest(new InteractiveScoreCommand(JSON.pretty(params), type));
        InteractiveKernelResponse response = link.receiveJsonResponse(InteractiveKernelResponse.class);
        if (response.error != null) {
            // The kernel's log tail is attached so the Python-side cause shows up in the raised
            // exception.
            throw new SocketBlockLinkKernelException("Could not compute " + type, response.error).withLogTail(kernel);
        }
        return response;
    }

    public boolean isAborted() {
        return kernel.isAborted();
    }

    /**
     * Sent over the link as the command body; params holds the request already rendered as
     * pretty-printed JSON text.
     */
    static class InteractiveScoreCommand {
        String params;
        InteractiveScoreCommandType type;

        InteractiveScoreCommand(String params, InteractiveScoreCommandType type) {
            this.params = params;
            this.type = type;
        }
    }

    public enum InteractiveScoreCommandType {
        SCORE, EXPLANATION
    };

    /**
     * Container kernels are skipped. A non-partitioned model gets its preprocessing folder opened;
     * a partitioned saved model gets its whole saved-model base folder; any other partitioned
     * model gets its session folder.
     */
    private void grantReadACLToKernelOwner() throws DKUSecurityException, InterruptedException, IOException {
        if (runsInContainer) {
            return;
        }
        if (!fmi.isPartitionedBaseModel()) {
            FilesystemACLUtils.grantFSReadACLs(authCtx, fmi.getProjectKey(), fmi.getPreprocessingFolder());
        } else {
            if (fmi.type == FullModelId.Type.SAVED) {
                File smBaseFolder = MLPaths.savedModelBaseFolder(fmi.getProjectKey(), fmi.getSavedModelID());
                FilesystemACLUtils.grantFSReadACLs(authCtx, fmi.getProjectKey(), smBaseFolder);
            } else {
                FilesystemACLUtils.grantFSReadACLs(authCtx, fmi.getProjectKey(), fmi.getSessionFolder());
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.interactivemodel");
}
