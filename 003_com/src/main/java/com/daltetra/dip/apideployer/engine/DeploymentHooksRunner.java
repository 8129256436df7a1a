/*
 * Runs a list of deployment hooks one after another on a kernel and gathers their outcomes into an
 * InfoMessages report, while adding a HookResult per hook to a list the caller supplies. execute
 * increments the reference count, restarts the kernel if it is dead, passes one metadata object to
 * the kernel, then runs each enabled hook on a single-thread executor with a per-hook timeout. The
 * first error, timeout, interruption or unsupported hook type ends the run. close must follow use:
 * it decrements the count, closes the superclass, stops the executor and releases the permit.
 */
package com.daltetra.dip.apideployer.engine;

import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentHook;
import com.daltetra.dip.apideployer.datamodel.config.DeploymentHook;
import com.daltetra.dip.apideployer.datamodel.config.DeploymentHookResult;
import com.daltetra.dip.apideployer.datamodel.config.MultiNodeProjectDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SingleNodeProjectDeployment;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.kernel.master.locking.Permit;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.engine.SmoothlyClosableRunner;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Stopwatch;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

public class DeploymentHooksRunner extends SmoothlyClosableRunner<DeploymentHooksKernelProtocol> {

    /**
     * Held for the life of this runner and released only at the end of close.
     */
    public final Permit<DeploymentHooksRunRequest> permit;
    /**
     * Applies to each hook separately, not to the whole run: with 5, every hook may take up to 5
     * minutes.
     */
    private final int executionTimeoutMinutes;
    /**
     * With a single thread, submitted hooks run strictly in order; a hook cancelled after a
     * timeout is interrupted on this thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Supplied by the caller and only read in close, to log how long the permit was held.
     */
    private final Stopwatch stopwatch;

    /**
     * Marker type; execute hands it unchanged to runner.loadMetadata, and the three classes below
     * are its shapes.
     */
    public interface DeploymentHookMetadata {

    }

    public static class SingleNodeProjectDeploymentHookMetadata implements DeploymentHookMetadata {
        public final NodeConnection nodeConnection;
        public final boolean trustAllSSLCertificates;
        public final SingleNodeProjectDeployment deployment;
        public final String deployingUser;

        public SingleNodeProjectDeploymentHookMetadata(@Nonnull NodeConnection nodeConnection,
                                                       SingleNodeProjectDeployment deployment,
                                                       String deployingUser) {
            this.nodeConnection = nodeConnection;
            // The flag is copied from the connection once, at construction.
            this.trustAllSSLCertificates = nodeConnection.trustAllSSLCertificates;
            this.deployment = deployment;
            this.deployingUser = deployingUser;
        }
    }

    public static class MultiNodeProjectDeploymentHookMetadata implements DeploymentHookMetadata {
        public final List<NodeConnection> nodeConnections;
        /**
         * Unlike the single-node variant, the flag is given directly instead of being read from
         * the connections.
         */
        public final boolean trustAllSSLCertificates;
        public final MultiNodeProjectDeployment deployment;
        public final String deployingUser;

        public MultiNodeProjectDeploymentHookMetadata(List<NodeConnection> nodeConnections,
                                                       boolean trustAllSSLCertificates,
                                                       MultiNodeProjectDeployment deployment,
                                                       String deployingUser) {
            this.nodeConnections = nodeConnections;
            this.trustAllSSLCertificates = trustAllSSLCertificates;
            this.deployment = deployment;
            this.deployingUser = deployingUser;
        }
    }

    public static class ApiDeploymentHookMetadata implements DeploymentHookMetadata {
        public final AbstractAPIServiceDeployment apiServiceDeployment;

        public ApiDeploymentHookMetadata(AbstractAPIServiceDeployment apiServiceDeployment) {
            this.apiServiceDeployment = apiServiceDeployment;
        }
    }

    public DeploymentHooksRunner(DeploymentHooksKernelProtocol runner, int executionTimeoutMinutes, Permit<DeploymentHooksRunRequest> permit, Stopwatch stopwatch) {
        super(runner);
        this.executionTimeoutMinutes = executionTimeoutMinutes;
        this.permit = permit;
        this.stopwatch = stopwatch;
    }

    /**
     * Mutates hookResults in place; with errorsAsWarnings true, every error-level message is added
     * as a warning instead, though the run still stops at that point.
     */
    public InfoMessage.InfoMessages execute(AuthCtx requestingUser,
                                            List<AbstractDeploymentHook> hooks,
                                            File deploymentLogFile,
                                            List<DeploymentReport.HookResult> hookResults,
                                            DeploymentHookMetadata metadata,
                                            DeploymentReportForPostHooksCode deploymentReportForPostHooksCode,
                                            boolean errorsAsWarnings) throws Exception {
        // The matching decRefCount happens in close, not in this method.
        incRefCount();
        // The kernel counts as dead when it has no link or is not alive; its logs are appended to
        // the deployment log file before it is started again.
        if (isDeadKernel()) {
            runner.getKernel().appendKernelLogsToLogFile(deploymentLogFile);
            runner.getKernel().start();
        }
        // Loaded once per call before any hook runs, so every hook in this call gets the same
        // metadata and report object.
        runner.loadMetadata(requestingUser, metadata, deploymentReportForPostHooksCode);

        InfoMessage.InfoMessages report = new InfoMessage.InfoMessages();
        for (AbstractDeploymentHook aDeploymentHook: hooks) {
            // Disabled hooks are skipped without adding a HookResult entry.
            if (!aDeploymentHook.enabled) continue;
            if(aDeploymentHook instanceof DeploymentHook) {
                DeploymentHook deploymentHook = (DeploymentHook) aDeploymentHook;
                logger.infoV("Executing deployment hook %s", deploymentHook.name);
                // The entry is added before execution, so a failed or timed-out hook still appears
                // in hookResults and is updated in place below.
                DeploymentReport.HookResult hookResult = DeploymentReport.HookResult.startExecutingHook(deploymentHook.name);
                hookResults.add(hookResult);
                // wrap the execution in an asynchronous executor to prevent running indefinitely
                Future<DeploymentHookResult> futureResult = executor.submit(() -> runner.execute(deploymentHook));
                try {
                    // Blocks the calling thread for at most executionTimeoutMinutes while the hook
                    // runs on the executor thread.
                    DeploymentHookResult result = futureResult.get(executionTimeoutMinutes, TimeUnit.MINUTES);
                    hookResult.setExecutionResult(result);
                    // SUCCESS only logs, WARNING adds a warning and continues to the next hook,
                    // ERROR adds an error (or warning) and stops the run.
                    switch (result.status) {
                        case SUCCESS:
                            logger.infoV("Deployment hook %s finished successfully, with message: %s", deploymentHook.name, result.message);
                            break;
                        case WARNING:
                            logger.warnV("Deployment hook %s finished with a warning, with message: %s", deploymentHook.name, result.message);
                            report.withWarningV(DeployerCodes.WARN_DEPLOYMENT_HOOK, "\"%s\" returned message: %s.", deploymentHook.name, result.message);
                            break;
                        case ERROR:
                            logger.errorV("Deployment hook %s finished with an error, with message: %s", deploymentHook.name, result.message);
                            errorOrWarn(errorsAsWarnings, report, DeployerCodes.ERR_DEPLOYMENT_HOOK, "\"%s\" returned message: %s.", deploymentHook.name, result.message);
                            return report;
                    }
                } catch(InterruptedException e) {
                    logger.infoV("Deployment hook %s interrupted", deploymentHook.name);
                    hookResult.executionInterrupted();
                    return report;
                } catch(TimeoutException e) {
                    logger.errorV("Deployment hook %s timed out", deploymentHook.name);
                    hookResult.executionTimedOut();
                    // cancel(true) interrupts the executor thread so the timed-out hook is not
                    // left running while the method returns.
                    futureResult.cancel(true);
                    errorOrWarn(errorsAsWarnings, report, DeployerCodes.ERR_DEPLOYMENT_HOOK, "Deployment hook %s timed out.", deploymentHook.name);
                    return report;
                } catch (ExecutionException e) {
                    hookResult.executionError();
                    // For a parse failure, the message is built from the cause rather than the
                    // wrapper, to make it readable.
                    if (e.getCause() instanceof JsonParseException) {
                        // make a readable error message
                        logger.errorV("Failed parsing response of deployment hook %s. %s", deploymentHook.name,
                                ExceptionUtils.getMessageWithCauses(e.getCause()));
                        errorOrWarn(errorsAsWarnings, report, DeployerCodes.ERR_DEPLOYMENT_HOOK, "Failed parsing response of deployment hook %s. %s", deploymentHook.name, ExceptionUtils.getMessageWithCauses(e.getCause()));
                    } else {
                        logger.errorV("Unexpected error when executing deployment hook %s. %s", deploymentHook.name, ExceptionUtils.getMessageWithCauses(e));
                        errorOrWarn(errorsAsWarnings, report, DeployerCodes.ERR_DEPLOYMENT_HOOK, "Unexpected error when executing deployment hook %s. %s", deploymentHook.name, ExceptionUtils.getMessageWithCauses(e));
                    }
                    return report;
                } catch (Exception e) {
                    hookResult.executionError();
                    logger.errorV("Execution of deployment hook %s failed with error %s", deploymentHook.name, ExceptionUtils.getMessageWithCauses(e));
                    errorOrWarn(errorsAsWarnings, report, DeployerCodes.ERR_DEPLOYMENT_HOOK, "Execution of deployment hook %s failed with error %s", deploymentHook.name, ExceptionUtils.getMessageWithCauses(e));
                    return report;
                }
            } else {
                // A hook that is not a DeploymentHook ends the whole run, so later hooks are not
                // executed.
                errorOrWarn(errorsAsWarnings, report, DeployerCodes.ERR_DEPLOYMENT_HOOK, "Unsupported deployment hook type: %s", aDeploymentHook.getClass().getSimpleName());
                return report;
            }
        }
        return report;
    }

    /**
     * The code and formatted details are the same either way; only the severity of the added
     * message changes.
     */
    public void errorOrWarn(boolean asWarning, InfoMessage.InfoMessages report, InfoMessage.MessageCode code, String details, Object ... args) {
        if (asWarning) {
            report.withWarningV(code, details, args);
        } else {
            report.withErrorV(code, details, args);
        }
    }

    public boolean isDeadKernel() {
        // The null check runs first, so isAlive is only consulted when a link exists.
        return runner.getKernel().getLink() == null || !runner.getKernel().isAlive();
    }

    @Override
    public void close() throws Exception {
        // Logged before anything is released, using the permit group key and the elapsed time from
        // the stopwatch.
        logger.infoV("Closing deployment hook kernel and releasing permit for infra %s after holding it for %d ms", permit.getRequest().getPermitGroupKey(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        decRefCount();
        // The kernel is closed before shutdownNow interrupts any hook still on the executor
        // thread; the permit is released last.
        super.close();
        executor.shutdownNow();
        permit.release();
    }

    /**
     * Shared by all instances and used for both per-hook progress and the close message.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployment.hooks.runner");

}
