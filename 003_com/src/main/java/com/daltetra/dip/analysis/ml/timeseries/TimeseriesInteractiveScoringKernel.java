/*
 * Drives a Python kernel that serves timeseries interactive scoring, running either locally or in
 * a container, and exchanges one command and one reply at a time with it over a single-command
 * link. The constructor picks local or container execution from the container selection and
 * creates the link, which uses a fresh secret and SSL only for containers. startIfNeeded launches
 * the kernel at most once; for a local kernel, start also grants filesystem ACLs on the model
 * folders. create and compute each send one typed command carrying model paths, core params and
 * caller parameters, then read one JSON reply. Their request methods and the start and close
 * methods are synchronized, so exchanges on the shared link never overlap.
 */
package com.daltetra.dip.analysis.ml.timeseries;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.AnalysisMLContainerKernel;
import com.daltetra.dip.analysis.coreservices.AnalysisMLKernel;
import com.daltetra.dip.analysis.coreservices.IAnalysisMLKernel;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesEvaluationForecasts;
import com.daltetra.dip.analysis.model.prediction.TimeseriesInteractiveScoringScenarios;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.AlivenessCheckableAndClosable;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.io.SocketBlockLinkIOException;
import com.daltetra.dip.io.SocketBlockLinkInteraction;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.NonNull;

public class TimeseriesInteractiveScoringKernel implements AlivenessCheckableAndClosable {
    /**
     * Sent as the command type; create expects scenarios back and compute expects forecasts.
     */
    private static final String CREATE_COMMAND = "create_scenario";
    private static final String COMPUTE_COMMAND = "compute_scenario";

    private IAnalysisMLKernel kernel;
    private final AuthCtx authCtx;
    private final FullModelId fmi;
    private final boolean runsInContainer;
    /**
     * Read and set only inside synchronized startIfNeeded; it stays false if start throws.
     */
    private boolean started;
    private final SingleCommandKernelLink link;
    private static final String pythonModule = "daltetra.doctor.timeseries_interactive.server";

    /**
     * Deserialized from the kernel's JSON reply; a non-null error means the Python side failed,
     * and only the field that matches the sent command is read.
     */
    static class TimeseriesInteractiveScoringResponse {
        public SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
        TimeseriesInteractiveScoringScenarios scenarios;
        TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts forecasts;
    }

    public TimeseriesInteractiveScoringKernel(AuthCtx authCtx, FullModelId fmi) throws Exception {
        this.authCtx = authCtx;
        this.fmi = fmi;

        ResolvedCoreParams coreParams = fmi.getResolvedCoreParams();
        String envName = coreParams.executionParams.envName;
        ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector()
                .selectForML_autoTXN(authCtx, fmi.getProjectKey(), coreParams.executionParams.containerSelection,
                        coreParams.backendType);
        // A null container config means the kernel runs as a local process.
        runsInContainer = containerConfig != null;
       
        // SSL is used only for the container case; the local link gets a null SSL context.
        link = new SingleCommandKernelLink(
            SecretKeyGenerator.generate(16),
            ApplicationConfigurator.getPortRangeParams(),
            runsInContainer ? EncryptedRPC.getSSLContext() : null
        );
        if (!runsInContainer) {
            // The local kernel is given the model folder, while the container kernel gets the
            // preprocessing folder and the ML context dir.
            kernel = new AnalysisMLKernel(link, null, fmi.getProjectKey(), envName, authCtx, fmi.getModelFolder());
        } else {
            ContainerExecImageBuildConfig buildConfig = ContainerExecUtils
                        .getImageBuildConfigForContainerExecConfig(containerConfig);
            AnalysisMLContainerKernel containerKernel = new AnalysisMLContainerKernel(link, null, fmi.getProjectKey(), envName, authCtx,
                    fmi.getPreprocessingFolder(), MLPaths.getContextDir(fmi), buildConfig,
                    containerConfig, "ts-interactive-scoring-");
            containerKernel.setExecutionType(RemoteRunsRegistry.ExecutionType.ML_INTERACTIVE_SCORING);
            kernel = containerKernel;
        }
        // Set in both branches, before start, so either kernel runs the same server module.
        kernel.setPythonModule(pythonModule);
    }

    public synchronized void startIfNeeded() throws Exception {
        if (!started) {
            start();
            started = true;
        }
    }

    private synchronized void start() throws Exception {
        // Pushes a one-unit progress state that runs from 0 to 1 and is closed automatically on
        // both success and failure.
        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Initializing computation engine", 1., FutureProgressState.StateUnit.NONE)) {
            FutureProgress.updateState(0.0);
            logger.info("Starting kernel with user id " + authCtx.getIdentifier() + " and model id " + fmi.getModelId());
            kernel.start();
            // ACLs are granted only to a local kernel and only after it starts: read access on the
            // secured folder and full access on the model folder.
            if (!runsInContainer) {
                FilesystemACLUtils.grantFSReadACLs(authCtx, fmi.getProjectKey(), fmi.getFolderEnsuringSecurity());
                FilesystemACLUtils.grantFSFullACLs(authCtx, fmi.getProjectKey(), new File[] { fmi.getModelFolder() });
            }
            FutureProgress.updateState(1.0);
        } catch (Exception e) {
            // Closes the link before wrapping the failure, keeping the original exception as the
            // cause.
            close();
            throw new CodedException(InfoMessage.GenericCodes.ERR_UNKNOWN,
                    "Timeseries Interactive Scoring Python kernel failed to start", e);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        logger.info("Killing Timeseries Interactive Scoring kernel");
        try {
            link.close();
        } catch (IOException e) {
            logger.error("Could not close Javalink", e);
        }
    }

    /**
     * Not synchronized, so it can abort the kernel while create or compute holds the lock. The
     * interrupt flag is restored before the IOException is thrown.
     */
    public void killKernel() throws IOException {
        try {
            kernel.abort();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while killing python kernel", e);
        }
    }

    public synchronized TimeseriesInteractiveScoringScenarios create(
            JsonObject params) throws Exception {
        Map<String, Object> callableParams = getCallableParams(fmi, params);
        // Replaced on success; every failure path throws, so the error check below only sees a
        // received reply.
        TimeseriesInteractiveScoringResponse response = new TimeseriesInteractiveScoringResponse();
        try {
            link.sendRequest(new ArbitraryCommand(CREATE_COMMAND, JSON.pretty(callableParams)));
            response = link.receiveJsonResponse(TimeseriesInteractiveScoringResponse.class);
        } catch (SocketBlockLinkException e) {
            logger.error(e.getMessage());
            // Attaches the kernel log tail, then hands the exception to maybeRethrowAsProcessDied
            // to produce what is thrown.
            throw kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
        } catch (IOException e) {
            throw kernel.maybeRethrowAsProcessDied(
                new SocketBlockLinkIOException("Failed to run kernel computation", e).withLogTail(kernel));
        }
        // A transport success can still carry a kernel-side failure, which is raised with the
        // command name and the log tail.
        if (response.error != null) {
            throw new SocketBlockLinkKernelException("Could not compute " + CREATE_COMMAND, response.error).withLogTail(kernel);
        }
        return response.scenarios;
    }

    public synchronized TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts compute(
            JsonObject params) throws Exception {
        // Same exchange as create, but the reply's forecasts field is returned.
        Map<String, Object> callableParams = getCallableParams(fmi, params);
        TimeseriesInteractiveScoringResponse response;
        try {
            link.sendRequest(new ArbitraryCommand(COMPUTE_COMMAND, JSON.pretty(callableParams)));
            response = link.receiveJsonResponse(TimeseriesInteractiveScoringResponse.class);
        } catch (SocketBlockLinkException e) {
            logger.error(e.getMessage());
            throw kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
        } catch (IOException e) {
            throw kernel.maybeRethrowAsProcessDied(
                new SocketBlockLinkIOException("Failed to run kernel computation", e).withLogTail(kernel));
        }
        if (response.error != null) {
            throw new SocketBlockLinkKernelException("Could not compute " + COMPUTE_COMMAND, response.error).withLogTail(kernel);
        }
        return response.forecasts;
    }

    @NonNull
    private static Map<String, Object> getCallableParams(FullModelId fmi,  JsonObject computationParams) throws IOException {
        Map<String, Object> callableParams = new HashMap<>();
        ResolvedCoreParams coreParams = fmi.getResolvedCoreParams();
        callableParams.put("split_desc", fmi.getSplitDesc());
        callableParams.put("core_params", coreParams);

        callableParams.put("model_folder", fmi.getModelFolder().getAbsolutePath());
        callableParams.put("preprocessing_folder", fmi.getPreprocessingFolder().getAbsolutePath());
        callableParams.put("split_folder", fmi.getSplitFolder().getAbsolutePath());
        callableParams.put("computation_params", computationParams);
        return callableParams;
    }

    @Override
    public boolean isAlive() {
        // Reports liveness only from the kernel's aborted and finished flags, not from the link.
        return !kernel.isAborted() && !kernel.isFinished();
    }

    /**
     * params is already a JSON string, so when the command is serialized it sits inside the outer
     * JSON as a string value.
     */
    static class ArbitraryCommand {
        String type;
        String params;

        ArbitraryCommand(String type, String params) {
            this.type = type;
            this.params = params;
        }
    }

    private static final DKULogger logger = DKULogger
            .getLogger("dku.ml.timeseries-interactive");

}
