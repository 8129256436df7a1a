/*
 * Runs a list of deployment hooks in one Python kernel, under a permit granted by the hook
 * limiter. `execute` restarts the kernel if it is dead and loads the deployment metadata into it.
 * It then runs each enabled hook on a single-thread executor with a per-hook timeout, records a
 * `HookResult` for each hook run, and turns failures into error or warning messages. It stops at
 * the first failure and returns the messages gathered so far. `close` releases the reference taken
 * by `execute`, closes the parent runner, stops the executor and releases the permit, so the
 * permit is held for the runner's whole lifetime.
 */
package com.daltetra.dip.deployer.common.engine;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.kernel.master.locking.Permit;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentHook;
import com.daltetra.dip.deployer.common.datamodel.config.DeploymentHook;
import com.daltetra.dip.deployer.common.datamodel.config.DeploymentHookResult;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiNodeProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleNodeProjectDeployment;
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

import org.intellij.lang.annotations.PrintFormat;
import org.jspecify.annotations.NonNull;

/**
 * Runs deployment hooks in a Python kernel
 */
public class DeploymentHooksRunner extends SmoothlyClosableRunner<DeploymentHooksKernelProtocol> {
    private static final DKULogger logger = DKULogger.getLogger("dku.deployment.hooks.runner");

    /**
     * Released only in `close`; its request key names the infra in the closing log line.
     */
    public final Permit<DeploymentHooksRunRequest> permit;
    private final int executionTimeoutMinutes;
    /**
     * A single worker thread, so hooks of this runner run one at a time while `execute` waits on
     * each with a timeout; it is shut down in `close`.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Only read in `close`, to log how long the permit was held.
     */
    private final Stopwatch stopwatch;

    /**
     * Marker type; the three implementations below are told apart by
     * `DeploymentHooksKernelProtocol.loadMetadata`.
     */
    public interface DeploymentHookMetadata {
    }

    public static class SingleNodeProjectDeploymentHookMetadata implements DeploymentHookMetadata {
        public final NodeConnection nodeConnection;
        public final boolean trustAllSSLCertificates;
        public final SingleNodeProjectDeployment deployment;
        public final String deployingUser;

        public SingleNodeProjectDeploymentHookMetadata(@NonNull NodeConnection nodeConnection, SingleNodeProjectDeployment deployment, String deployingUser) {
            this.nodeConnection = nodeConnection;
            // The SSL trust flag is copied from the connection once, so later changes to the
            // connection do not affect it.
            this.trustAllSSLCertificates = nodeConnection.trustAllSSLCertificates;
            this.deployment = deployment;
            this.deployingUser = deployingUser;
        }
    }

    public static class MultiNodeProjectDeploymentHookMetadata implements DeploymentHookMetadata {
        public final List<NodeConnection> nodeConnections;
        public final boolean trustAllSSLCertificates;
        public final MultiNodeProjectDeployment deployment;
        public final String deployingUser;

        public MultiNodeProjectDeploymentHookMetadata(List<NodeConnection> nodeConnections, boolean trustAllSSLCertificates,
                                                      MultiNodeProjectDeployment deployment, String deployingUser) {
            // With several connections there is no single connection to copy from, so the trust
            // flag is given separately.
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
     * Appends to `hookResults` as it goes, and returns info messages in which failures are errors
     * unless `errorsAsWarnings` is set. A run that stops early still leaves the results of the
     * hooks already started.
     */
    public InfoMessage.InfoMessages execute(AuthCtx requestingUser,
                                               List<AbstractDeploymentHook> hooks,
                                               File deploymentLogFile,
                                               File updateLogFile,
                                               List<DeploymentReport.HookResult> hookResults,
                                               DeploymentHookMetadata metadata,
                                               DeploymentReportForPostHooksCode deploymentReportForPostHooksCode,
                                               boolean errorsAsWarnings) throws Exception {
        // Hold a reference on the runner while executing
        incRefCount();
        // Launch kernel
        if (this.isDeadKernel()) {
            // The kernel's logs go to both the deployment and update log files. This happens only
            // when a dead kernel is restarted, not when a live one is reused.
            runner.getKernel().appendKernelLogsToLogFile(deploymentLogFile);
            runner.getKernel().appendKernelLogsToLogFile(updateLogFile);
            runner.getKernel().start();
        }
        // Load metadata in kernel
        runner.loadMetadata(requestingUser, metadata, deploymentReportForPostHooksCode);
        // Run enabled hooks, stopping at the first failure
        InfoMessage.InfoMessages report = new InfoMessage.InfoMessages();
        for (AbstractDeploymentHook aDeploymentHook : hooks) {
            // Disabled hooks are skipped without a `HookResult` entry.
            if (!aDeploymentHook.enabled) {
                continue;
            }
            // A hook of any other subclass ends the whole run before a result entry is created for
            // it.
            if (!(aDeploymentHook instanceof DeploymentHook)) {
                errorOrWarn(errorsAsWarnings, report, DeployerCodes.ERR_DEPLOYMENT_HOOK,
                        "Unsupported deployment hook type: %s", aDeploymentHook.getClass().getSimpleName());
                return report;
            }

            DeploymentHook deploymentHook = (DeploymentHook) aDeploymentHook;
            logger.infoV("Executing deployment hook %s", deploymentHook.name);
            DeploymentReport.HookResult hookResult = DeploymentReport.HookResult.startExecutingHook(deploymentHook.name);
            // The entry is added before the hook runs, so the caller's list shows it even when
            // execution then fails or times out.
            hookResults.add(hookResult);
            // Running on the executor lets the wait below time out, since `runner.execute` blocks
            // on the kernel link.
            Future<DeploymentHookResult> futureResult = executor.submit(() -> runner.execute(deploymentHook));
            try {
                // The timeout is per hook. With `executionTimeoutMinutes` of 10, each hook may
                // take up to 10 minutes.
                DeploymentHookResult result = futureResult.get(executionTimeoutMinutes, TimeUnit.MINUTES);
                hookResult.setExecutionResult(result);
                // `SUCCESS` only logs. `WARNING` always adds a warning, whatever
                // `errorsAsWarnings` is, and moves on to the next hook. `ERROR` goes through
                // `errorOrWarn` and stops the run.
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
            } catch (InterruptedException e) {
                // When the waiting thread is interrupted, the hook is marked interrupted and the
                // run ends without adding any message, so the returned messages may be empty.
                logger.infoV("Deployment hook %s interrupted", deploymentHook.name);
                hookResult.executionInterrupted();
                return report;
            } catch (TimeoutException e) {
                logger.errorV("Deployment hook %s timed out", deploymentHook.name);
                hookResult.executionTimedOut();
                // `cancel(true)` asks for the executor thread that is still waiting on the kernel
                // reply to be interrupted.
                futureResult.cancel(true);
                errorOrWarn(errorsAsWarnings, report, DeployerCodes.ERR_DEPLOYMENT_HOOK, "Deployment hook %s timed out.", deploymentHook.name);
                return report;
            } catch (ExecutionException e) {
                hookResult.executionError();
                // A reply that could not be parsed is reported with the cause's messages; any
                // other failure inside the hook call is reported with the whole exception chain.
                if (e.getCause() instanceof JsonParseException) {
                    logger.errorV("Failed parsing response of deployment hook %s. %s", deploymentHook.name, ExceptionUtils.getMessageWithCauses(e.getCause()));
                    errorOrWarn(errorsAsWarnings, report, DeployerCodes.ERR_DEPLOYMENT_HOOK, "Failed parsing response of deployment hook %s. %s", deploymentHook.name,
                            ExceptionUtils.getMessageWithCauses(e.getCause()));
                } else {
                    logger.errorV("Unexpected error when executing deployment hook %s. %s", deploymentHook.name, ExceptionUtils.getMessageWithCauses(e));
                    errorOrWarn(errorsAsWarnings, report, DeployerCodes.ERR_DEPLOYMENT_HOOK, "Unexpected error when executing deployment hook %s. %s", deploymentHook.name,
                            ExceptionUtils.getMessageWithCauses(e));
                }
                return report;
            } catch (Exception e) {
                // Catches anything else thrown while waiting, such as a `CancellationException`,
                // and still marks the hook as failed.
                hookResult.executionError();
                logger.errorV("Execution of deployment hook %s failed with error %s", deploymentHook.name, ExceptionUtils.getMessageWithCauses(e));
                errorOrWarn(errorsAsWarnings, report, DeployerCodes.ERR_DEPLOYMENT_HOOK, "Execution of deployment hook %s failed with error %s", deploymentHook.name,
                        ExceptionUtils.getMessageWithCauses(e));
                return report;
            }
        }
        return report;
    }

    /**
     * Same code and format either way; only the severity changes. Every failure path uses this,
     * but a hook's own `WARNING` status does not.
     */
    public void errorOrWarn(boolean asWarning, InfoMessage.InfoMessages report, InfoMessage.MessageCode code, @PrintFormat String details, Object... args) {
        if (asWarning) {
            report.withWarningV(code, details, args);
        } else {
            report.withErrorV(code, details, args);
        }
    }

    public boolean isDeadKernel() {
        // A kernel with no link yet counts as dead, so the first `execute` on a fresh kernel
        // starts it.
        return runner.getKernel().getLink() == null || !runner.getKernel().isAlive();
    }

    @Override
    public void close() throws Exception {
        logger.infoV("Closing deployment hook kernel and releasing permit for infra %s after holding it for %d ms", permit.getRequest().getPermitGroupKey(),
                stopwatch.elapsed(TimeUnit.MILLISECONDS));
        // Drops the reference taken at the start of `execute`.
        decRefCount();
        super.close();
        executor.shutdownNow();
        // The permit is released last, after the kernel and executor are shut down, so a new
        // kernel for this infra is only allowed once this one is closed.
        permit.release();
    }

}
