/*
 * Wraps a Python kernel that scores, explains or runs one-off commands for a single model, talking
 * to it over a SingleCommandKernelLink. The constructor picks a local or container kernel, the
 * Python module and whether the link uses SSL. The choice depends on whether the model is an
 * imported MLflow version and whether a container config resolves. startIfNeeded must run before
 * compute. It starts the kernel once, then grants filesystem ACLs on the model folders to the
 * kernel's user. compute can be called repeatedly, but runNonInteractiveMLflowCommand tears down
 * kernel and link, leaving the instance unusable.
 */
package com.daltetra.dip.analysis.ml.interactivemodel;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.analysis.coreservices.AnalysisMLContainerKernel;
import com.daltetra.dip.analysis.coreservices.AnalysisMLKernel;
import com.daltetra.dip.analysis.coreservices.IAnalysisMLKernel;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.AlivenessCheckableAndClosable;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.io.SocketBlockLinkIOException;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InteractiveModelKernel implements AlivenessCheckableAndClosable {

    public static enum KernelType {
        MLFLOW_KERNEL_TYPE("MLflow Python"), PROXY_MODEL_KERNEL_TYPE("External Model");

        public final String name;

        private KernelType(String name) {
            this.name = name;
        }

        /**
         * Lowercases the label and turns spaces into underscores, e.g. "MLflow Python" becomes
         * "mlflow_python" and "External Model" becomes "external_model".
         */
        public String displayName() {
            return name.replace(" ", "_").toLowerCase();
        }
    }

    /**
     * Not final because runNonInteractiveMLflowCommand sets it to null after teardown; readers
     * must tolerate null.
     */
    private IAnalysisMLKernel kernel;
    private final AuthCtx authCtx;
    private final boolean runsInContainer;
    /**
     * Read and written only inside synchronized methods, so concurrent startIfNeeded calls start
     * the kernel at most once.
     */
    private boolean started;

    /**
     * Chooses whether the kernel user gets full or read-only ACLs on the preprocessing, saved
     * model or session folder.
     */
    private final boolean writeOperation;

    private final SingleCommandKernelLink link;

    private static final String pythonModule = "daltetra.doctor.interactive_model.server";

    private final FullModelId fmi;

    /**
     * A non-null containerExecSelection is only accepted for MLflow models; other models must take
     * their container choice from their resolved core params.
     */
    public InteractiveModelKernel(AuthCtx authCtx, FullModelId fmi, boolean writeOperation, ContainerExecSelection containerExecSelection) throws Exception {
        this.authCtx = authCtx;
        this.fmi = fmi;
        this.writeOperation = writeOperation;
        String envName;
        ContainerExecRuntimeConfig containerConfig;

        if (fmi.isExternalMLflowModelVersion()) {
            envName = fmi.getMLflowImportedModelMetadata().pythonCodeEnvName;
            // With no explicit selection, MLflow models fall back to INHERIT mode.
            if(containerExecSelection == null){
                containerExecSelection = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.INHERIT);
            }
            containerConfig = new ContainerExecConfigSelector().select_autoTXN(authCtx, fmi.getProjectKey(), containerExecSelection);
            // A null config from the selector means run locally; this flag then drives SSL, the
            // kernel class, proxy handling and whether ACLs are granted.
            runsInContainer = containerConfig != null;

            // Generated with length 16; an SSL context is used only when the kernel runs in a
            // container.
            this.link  = new SingleCommandKernelLink(SecretKeyGenerator.generate(16), ApplicationConfigurator.getPortRangeParams(),
                    runsInContainer ? EncryptedRPC.getSSLContext() : null);

            if (!runsInContainer) {
                this.kernel = new AnalysisMLKernel(this.link, null, fmi.getProjectKey(), envName, authCtx, fmi.getModelFolder());
                // Local MLflow kernels use a different server module from the default
                // pythonModule.
                kernel.setPythonModule("daltetra.external_ml.mlflow.interactive_model_server");
            } else {
                ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);

                // The last argument is a name prefix specific to MLflow interactive scoring; the
                // non-MLflow branch uses its own.
                AnalysisMLContainerKernel containerKernel = new AnalysisMLContainerKernel(this.link, null, fmi.getProjectKey(), envName,
                        authCtx, fmi.getPreprocessingFolder(), MLPaths.getContextDir(fmi), buildConfig, containerConfig, "mlflow-interactive-scoring-");
                containerKernel.setExecutionType(RemoteRunsRegistry.ExecutionType.ML_INTERACTIVE_SCORING);
                containerKernel.setPythonModule("daltetra.container.exec_mlflow_interactive_model_server");
                this.kernel = containerKernel;
            }
        } else {
            ResolvedCoreParams coreParams = fmi.getResolvedCoreParams();
            envName = coreParams.executionParams.envName;

            // Rejects an override here rather than silently ignoring it.
            if(containerExecSelection!=null){
                throw new IllegalArgumentException("Container selection override is not available for non-MLflow models.");
            }
            containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtx, fmi.getProjectKey(),
                    coreParams.executionParams.containerSelection, coreParams.backendType);
            runsInContainer = containerConfig != null;

            this.link  = new SingleCommandKernelLink(SecretKeyGenerator.generate(16), ApplicationConfigurator.getPortRangeParams(),
                    runsInContainer ? EncryptedRPC.getSSLContext() : null);

            if (!runsInContainer) {
                this.kernel = new AnalysisMLKernel(this.link, null, fmi.getProjectKey(), envName, authCtx, fmi.getModelFolder());
            } else {
                ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);

                AnalysisMLContainerKernel containerKernel = new AnalysisMLContainerKernel(this.link, null, fmi.getProjectKey(), envName,
                                                                                          authCtx, fmi.getPreprocessingFolder(), MLPaths.getContextDir(fmi), buildConfig, containerConfig, "doctor-interactive-scoring-");
                containerKernel.setExecutionType(RemoteRunsRegistry.ExecutionType.ML_INTERACTIVE_SCORING);
                this.kernel = containerKernel;
            }
            // Applied after the branch, so both local and container non-MLflow kernels use the
            // default module.
            kernel.setPythonModule(pythonModule);
        }
    }

    /**
     * started is set only after start returns, so if start throws the flag stays false and the
     * link has already been closed by start.
     */
    public synchronized void startIfNeeded() throws Exception {
        if(!this.started){
            start();
            this.started = true;
        }
    }

    private synchronized void start() throws Exception {
        // Reports a single progress step, from 0 to 1.0, around kernel start.
        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Initializing computation engine", 1.0, FutureProgressState.StateUnit.NONE)) {
            FutureProgress.updateState(0);

            // Start the kernel
            logger.info("Starting kernel with user id " + this.authCtx.getIdentifier() + " and model id " + this.fmi.getModelId());

            this.kernel.start();

            // ACLs are granted only after the kernel has started; a failure here also goes to the
            // catch and closes the link.
            grantACLToKernelOwner();
            FutureProgress.updateState(1.0);
            return;
        } catch (Exception e) {
            this.close();
            throw new CodedException(InfoMessage.GenericCodes.ERR_UNKNOWN, "Interactive Model Python kernel failed to start",e);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        logger.info("Killing Interactive Model kernel");
        try {
            this.link.close();
        } catch (IOException e) {
            logger.error("Could not close Javalink", e);
        }
    }

    public void killKernel() throws IOException {
        try {
            // Interruption is turned into an IOException, after the thread's interrupt flag is
            // restored so callers can still see it.
            this.kernel.abort();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while killing python kernel", e);
        }
    }

    /**
     * Synchronized so only one request/response pair is in flight on the shared link at a time.
     */
    public synchronized  InteractiveModelResponse.InteractiveModelResult[] compute(InteractiveModelParams.ComputationParams computationParams, List<JsonObject> records)
            throws Exception {
        Map<String, Object> params = new HashMap<>();
        // Prepare params for the python script
        if(fmi.isExternalMLflowModelVersion()) {
            params.put("model_folder", this.fmi.getModelFolder().getAbsolutePath());
            params.put("fmi", this.fmi.toString());
            params.put("computation_params", computationParams);
            params.put("records", records);
            
            // Proxy settings from the model's proxy connection are sent only for local kernels;
            // container runs get none.
            if (!runsInContainer) {
                MLFlowModelVersionInfo mim = fmi.getMLflowImportedModelMetadata();
                DSSConnection connection = ExternalInfrasUtils.getAndCheckConnection(this.authCtx, mim.getProxyModelConnection());
                ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
                if (proxySettings.hasProxy()) {
                    params.put("_PROXY_MODELS_PROXY", proxySettings.getAsString());
                }
            }
        } else {
            ResolvedCoreParams coreParams = this.fmi.getResolvedCoreParams();
            params.put("split_desc", this.fmi.getSplitDesc());
            params.put("core_params", coreParams);

            params.put("model_folder", this.fmi.getModelFolder().getAbsolutePath());
            params.put("preprocessing_folder", this.fmi.getPreprocessingFolder().getAbsolutePath());
            params.put("split_folder", this.fmi.getSplitFolder().getAbsolutePath());

            params.put("computation_params", computationParams);
            params.put("records", records);

            params.put("fmi", this.fmi.toString());
        }

        InteractiveModelResponse response;
        try {
            // The params map is serialized to a JSON string; the command type comes from the
            // params object's JSON type, so the kernel can dispatch on it.
            link.sendRequest(new ArbitraryCommand(JSON.pretty(params), JSON.getType(computationParams)));
            response = (InteractiveModelResponse) link.receiveJsonResponse(InteractiveModelResponse.class);
        } catch (SocketBlockLinkException e) {
            logger.error(e.getMessage());
            // Link failures are tagged with the kernel log tail and may be turned into a
            // process-died exception before being thrown.
            throw kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
        } catch (IOException e) {
            throw new SocketBlockLinkIOException("Failed to run kernel computation", e).withLogTail(kernel);
        }
        // A response that arrives but carries an error is still a failure, reported with the
        // computation type and the log tail.
        if (response.error != null) {
            throw new SocketBlockLinkKernelException("Could not compute " + JSON.getType(computationParams), response.error).withLogTail(kernel);
        }

        return response.results;
    }

    /**
     * One-shot: whether the command succeeds or fails, the finally block waits for the kernel,
     * kills it, closes the link and nulls the kernel.
     */
    public synchronized void runNonInteractiveMLflowCommand(String commandType, Map<String, Object> additionalParams) throws Exception {
        if (!fmi.isExternalMLflowModelVersion()) {
            throw new UnsupportedOperationException("Cannot run a mlflow command on a non-mlflow model.");
        }
        Map<String, Object> params = new HashMap<>();
        // Prepare params for the python script
        params.putAll(additionalParams);
        params.put("model_folder", this.fmi.getModelFolder().getAbsolutePath());

        if (!runsInContainer) {
            MLFlowModelVersionInfo mim = fmi.getMLflowImportedModelMetadata();
            DSSConnection connection = ExternalInfrasUtils.getAndCheckConnection(this.authCtx, mim.getProxyModelConnection());
            ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
            if (proxySettings.hasProxy()) {
                params.put("_PROXY_MODELS_PROXY", proxySettings.getAsString());
            }
        }

        // Errors are held instead of thrown so the teardown in finally always runs before anything
        // propagates.
        InteractiveModelResponse response = null;
        Exception error = null;
        try {
            try {
                link.sendRequest(new ArbitraryCommand(JSON.pretty(params), commandType));
                response = (InteractiveModelResponse) link.receiveJsonResponse(InteractiveModelResponse.class);
            } catch (SocketBlockLinkException e) {
                logger.error(e.getMessage());
                error = kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
            } catch (IOException e) {
                error = new SocketBlockLinkIOException("Failed to run kernel command", e).withLogTail(kernel);
            }
            // A non-null response means no transport error occurred, so this assignment never
            // hides an earlier one.
            if (response != null && response.error != null) {
                error = new SocketBlockLinkKernelException("Could not run command " + commandType + ":", response.error).withLogTail(kernel);
            }
        } finally {
            try {
                // Each teardown step has its own catch so a failure in one does not skip the next
                // or mask the command's error.
                kernel.waitForResults();
            } catch (Exception e) {
                logger.error("Failure while waiting for results", e);
            }

            // Cleanup failures are only logged so that the original error, if any, is rethrown below
            try {
                kernel.cleanup();
                kernel.killWithoutMercy();
            } catch (Exception e) {
                logger.error("Failure while destroying interactive model kernel", e);
            }
            if (link != null) {
                try {
                    link.close();
                } catch (Exception e) {
                    logger.error("Failure while closing link to interactive model kernel", e);
                }
            }
            // After this isAlive returns false and getKernelLogTail returns an empty tail; compute
            // would fail on the null kernel.
            kernel = null;

            // Throwing from finally propagates the held error after cleanup; with no error the
            // method returns normally.
            if (error != null) {
                throw error;
            }
        }
    }

    public SingleCommandKernelLink getLink() {
        return link;
    }

    @Override
    public boolean isAlive() {
        // Copied to a local because isAlive is not synchronized and the field may be nulled
        // between the checks.
        IAnalysisMLKernel currentKernel = this.kernel;
        return currentKernel != null && !currentKernel.isAborted() && !currentKernel.isFinished();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.ml.interactivemodel");

    /*
    ** json class to use with link
     */
    static class ArbitraryCommand {
        String type;
        String params;

        ArbitraryCommand(String params, String type){
            this.params = params;
            this.type = type;
        }
    }

    /**
     * Read ACLs on the model's secured folder are always granted; the write flag then decides the
     * level for the remaining folder.
     */
    private void grantACLToKernelOwner() throws DKUSecurityException, InterruptedException, IOException {
        FilesystemACLUtils.grantFSReadACLs(authCtx, this.fmi.getProjectKey(), this.fmi.getFolderEnsuringSecurity());
        if(this.writeOperation){
            grantFullACLToKernelOwner();
        }else {
            grantReadACLToKernelOwner();
        }
    }

    private void grantFullACLToKernelOwner() throws DKUSecurityException, InterruptedException, IOException {
        // Container kernels run apart from the local filesystem user, so no ACLs are granted for
        // them.
        if (runsInContainer) return; // not needed for container exec
        // Partitioned base models use the saved model base folder for SAVED ids and the session
        // folder otherwise, instead of the preprocessing folder.
        if(!this.fmi.isPartitionedBaseModel()){
            FilesystemACLUtils.grantFSFullACLs(authCtx, this.fmi.getProjectKey(), this.fmi.getPreprocessingFolder());
        }else {
            if(this.fmi.type == FullModelId.Type.SAVED) {
                File smBaseFolder = MLPaths.savedModelBaseFolder(this.fmi.getProjectKey(), this.fmi.getSavedModelID());
                FilesystemACLUtils.grantFSFullACLs(authCtx, this.fmi.getProjectKey(), smBaseFolder);
            } else {
                FilesystemACLUtils.grantFSFullACLs(authCtx, this.fmi.getProjectKey(), this.fmi.getSessionFolder());
            }
        }
    }

    private void grantReadACLToKernelOwner() throws DKUSecurityException, InterruptedException, IOException {
        // Same folder selection as the full-ACL path, granting read access only.
        if (runsInContainer) return; // not needed for container exec
        if(!this.fmi.isPartitionedBaseModel()){
            FilesystemACLUtils.grantFSReadACLs(authCtx, this.fmi.getProjectKey(), this.fmi.getPreprocessingFolder());
        }else {
            if(this.fmi.type == FullModelId.Type.SAVED) {
                File smBaseFolder = MLPaths.savedModelBaseFolder(this.fmi.getProjectKey(), this.fmi.getSavedModelID());
                FilesystemACLUtils.grantFSReadACLs(authCtx, this.fmi.getProjectKey(), smBaseFolder);
            } else {
                FilesystemACLUtils.grantFSReadACLs(authCtx, this.fmi.getProjectKey(), this.fmi.getSessionFolder());
            }
        }
    }

    public SmartLogTail getKernelLogTail() {
        // Returns an empty tail rather than failing once the kernel has been torn down.
        if (null == this.kernel) {
            return new SmartLogTail();
        }
        return this.kernel.getLogTail();
    }
}
