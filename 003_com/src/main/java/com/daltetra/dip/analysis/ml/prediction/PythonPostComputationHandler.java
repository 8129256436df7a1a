/*
 * Runs one post-training computation in a Python kernel, either as a local process or in a
 * container, and then tears the kernel down. compute() calls init() first, because subclass hooks
 * such as envName and getContainerConfig read state that init sets. Whether a container config
 * exists decides both the kernel type and whether the link uses SSL. The params from
 * prepareParams, plus an optional proxy, go out as JSON with the command's name. On success the
 * kernel's results are awaited and the postCompute hook runs; on failure the kernel's own
 * serialized error is collected. Cleanup and closing the link happen in finally, and any recorded
 * error is thrown last.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.analysis.coreservices.AnalysisMLContainerKernel;
import com.daltetra.dip.analysis.coreservices.AnalysisMLKernel;
import com.daltetra.dip.analysis.coreservices.IAnalysisMLKernel;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public abstract class PythonPostComputationHandler extends PredictionPostComputationHandler{
    protected final AuthCtx authCtx;
    protected final ModelLikeId mle;
    protected final PostComputationCommand computationCommand;
    protected final JsonObject computationParameters;
    /**
     * Set in compute and cleared at its end; abort reads it, so aborting outside a running
     * computation does nothing.
     */
    protected IAnalysisMLKernel kernel;
    // True if the computation is running in a container
    protected boolean runsInContainer = false;

    public PythonPostComputationHandler(AuthCtx authCtx, String jobId, ModelLikeId mle, PostComputationCommand computationCommand,
            JsonObject computationParameters) {
        this.authCtx = authCtx;
        // jobId is an inherited field, set here so that subclasses can put it into their params.
        this.jobId = jobId;
        this.mle = mle;
        this.computationCommand = computationCommand;
        this.computationParameters = computationParameters;
    }

    @Override
    protected void compute() throws Exception {
        // Must run before envName() and getContainerConfig(), which in subclasses depend on fields
        // that init fills.
        init();
        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        String envName = envName();
        ContainerExecRuntimeConfig containerConfig = getContainerConfig();

        runsInContainer = containerConfig != null;
        // A fresh 16-length secret key is generated per run. An SSL context is supplied only for
        // container runs; local runs pass null.
        SingleCommandKernelLink link = new SingleCommandKernelLink(SecretKeyGenerator.generate(16), dssPortRange, runsInContainer ? EncryptedRPC.getSSLContext(): null);

        CodeEnvResolutionService codeEnvResolutionService = SpringUtils.getBean(CodeEnvResolutionService.class);
        // The Python code env is checked before any kernel is built, so a missing env fails
        // without starting a process.
        codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, envName);

        if (!runsInContainer) {
            kernel = new AnalysisMLKernel(link, null, mle.getProjectKey(), envName, authCtx, mle.getMainFolder());
        } else {
            ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
            kernel = new AnalysisMLContainerKernel(link, null, mle.getProjectKey(), envName, authCtx,
                    getExecutionDirForContainerExec(), getContextDirForContainerExec(), buildConfig, containerConfig, "doctor-post-computation-");
        }

        Exception error = null;

        try {
            createOutputFolder();

            Map<String, Object> params = prepareParams();
            // The proxy entry is added only for an underlying external MLflow model version run
            // locally. The proxy comes from that model's connection, and is set only when the
            // connection defines a proxy.
            if (null != mle.getUnderlyingModel() && mle.getUnderlyingModel().isExternalMLflowModelVersion() && !runsInContainer) {
                MLFlowModelVersionInfo mim = mle.getUnderlyingModel().getMLflowImportedModelMetadata();
                DSSConnection connection = ExternalInfrasUtils.getAndCheckConnection(authCtx, mim.getProxyModelConnection());
                ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);
                if (proxySettings.hasProxy()) {
                    params.put("_PROXY_MODELS_PROXY", proxySettings.getAsString());
                }
            }

            // The kernel must be started before the request is sent over the link.
            kernel.start();
            try {
                link.executeAsync(new AnalysisMLKernel.ComputeRequest(
                        computationCommand.toCmd(),
                        JSON.pretty(params)),
                        null, String.class,"Failed to run post training computation"
                        ).call();
            } catch (SocketBlockLinkException e) {
                throw kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            logger.error("Post training computation failed", e);
            error = e;
            // This return does not hide the failure, because finally rethrows the stored error.
            return;
        } catch (Exception e) {
            logger.warn("Post training computation failed", e);
            error = e;
            return;
        } finally {
            try {
                // An aborted kernel is neither waited on for results nor for an error.
                if (!kernel.isAborted()) {
                    // On success, results are awaited before postCompute(). A failure there, such
                    // as a timeout, becomes the error thrown at the end.
                    if (error == null) { // wait for results
                        try {
                            kernel.waitForResults();
                            postCompute();
                        } catch (TimeoutException e) {
                            error = e;
                        } catch (Exception e) {
                            error = e;
                        }
                    } else { // wait for the error reported by the kernel
                        // A null serialized error keeps the exception caught above as the error to
                        // throw. A non-null one replaces it.
                        SerializedError serializedError = kernel.waitForError();
                        if (serializedError != null) {
                            error = new APIError.SerializedErrorException(serializedError);
                        }
                    }
                }
                // Failures while tearing down are only logged, so they never replace the
                // computation's error.
                kernel.cleanup();
                kernel.killWithoutMercy();

            } catch (Exception e) { // Just log failures
                logger.error("Failure while destroying post training computation kernel", e);
            }
            try {
                link.close();
            } catch (Exception e) { // Just log failures
                logger.error("Failure while closing link to kernel", e);
            }
            // Cleared so that a later abort() call finds nothing to kill.
            kernel = null;
            // At this point error is one of three things: the caught failure, the kernel's
            // serialized error, or a failure while waiting for results or running postCompute.
            // When error is null, compute returns normally.
            if (error != null) {
                throw error;
            }
        }
    }

    /* Override this method in order to do post-computation actions (save metrics...) */
    public void postCompute() {}

    private static Logger logger = Logger.getLogger("dku.analysis.ml.prediction.posttraining");

    protected abstract void init() throws IOException, DKUSecurityException;

    protected abstract String envName();

    protected abstract ContainerExecRuntimeConfig getContainerConfig() throws IOException, DKUSecurityException;

    protected abstract File getExecutionDirForContainerExec() throws IOException;

    protected abstract File getContextDirForContainerExec() throws IOException;

    /**
     * Builds the JSON payload sent with the command. The caller may add entries to the returned
     * map, so it must be mutable.
     */
    protected abstract Map<String, Object> prepareParams() throws IOException; 

    protected abstract FullModelId.Type getFMIType() throws IOException;

    /**
     * Creates the post-operations folder only when it is not already a directory. Subclasses pass
     * its absolute path in their payload.
     */
    protected void createOutputFolder() throws IOException {
        File fileOutputFolder = mle.getPostOperationsFolder();

        if (!fileOutputFolder.isDirectory()) {
            DKUFileUtils.mkdirs(fileOutputFolder);
        }
    }

    @Override
    protected void abort() {
        if (kernel != null) {
            // Kills without waiting and without throwing; the kernel must be non-null first.
            kernel.killNoWaitNoException(true);
        }
    }
}
