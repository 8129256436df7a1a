/*
 * Runs a deployment update as a background future that goes through five phases in order:
 * pre-deployment actions, pre-deployment hooks, the deployment itself, post-deployment hooks and
 * post-deployment actions. Each outcome is recorded on one report. Subclasses supply the
 * deployment, infra, logger, report and the phase bodies, and this base class fixes their order
 * and how failures and interruptions stop later phases. The thread's report, aborted flag, abort
 * message and log tail builder are the state shared across the phases. Hook batches and subclass
 * steps together form the progress total.
 */
package com.daltetra.dip.apideployer.deployments;

import static com.daltetra.dip.apideployer.DeployerCodes.ERR_DEPLOYER_INTERRUPTED;
import static com.daltetra.dip.apideployer.DeployerCodes.ERR_DEPLOYER_UNEXPECTED_ERROR;
import static com.daltetra.dip.apideployer.DeployerCodes.ERR_DEPLOYMENT_HOOK;
import static com.daltetra.dip.apideployer.DeployerCodes.ERR_DEPLOYMENT_HOOK_INTERRUPTED;
import static org.apache.commons.lang.StringUtils.capitalize;
import static org.apache.commons.lang.StringUtils.isEmpty;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentHook;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.DeploymentActionsService.DeploymentActionHandle;
import com.daltetra.dip.apideployer.engine.DeploymentException;
import com.daltetra.dip.apideployer.engine.DeploymentFutureThread;
import com.daltetra.dip.apideployer.engine.DeploymentHooksRunner;
import com.daltetra.dip.apideployer.engine.DeploymentHooksService;
import com.daltetra.dip.apideployer.engine.DeploymentReport;
import com.daltetra.dip.apideployer.engine.DeploymentReportForPostHooksCode;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.logging.AutoClosableAppenderWrapper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract deployment manager.
 *
 * A D (deployment) has an I (published item), is deployed on a N (infra), and produces a R (report).
 */
public abstract class AbstractDeploymentManager<
    // deployment type
    D extends AbstractDeployment,
    // published item type
    I extends AbstractPublishedItemBasicInfo,
    // infra type
    N extends AbstractDeploymentInfra,
    // report type
    R extends DeploymentReport> {

    /**
     * Used only to hold a read transaction while the hooks running user is resolved.
     */
    @Autowired
    protected TransactionService transactionService;

    /**
     * Runs the deployment thread built in startUpdateDeployment_NT as a future and returns its
     * response.
     */
    @Autowired
    protected FutureService futureService;

    /**
     * Resolves the user that hooks run as and hands out the runner that executes them.
     */
    @Autowired
    protected DeploymentHooksService deploymentHooksService;

    /**
     * Gives out a handle for the deployment being updated; the handle stays open for the whole
     * deployment frame and is closed when that frame exits.
     */
    @Autowired
    protected DeploymentActionsService deploymentActionsService;

    /**
     * The requesting user's context; its identifier is logged and put in the start message, and
     * hooks are executed with it.
     */
    protected final AuthCtx authCtx;

    protected AbstractDeploymentManager(AuthCtx authCtx) {
        this.authCtx = authCtx;
    }

    protected abstract DKULogger getLogger();
    protected abstract D getDeployment();
    protected abstract N getInfra();
    protected abstract AbstractDeploymentsService<D, I, N> getDeploymentsService();

    /**
     * Progress steps contributed by the deployment itself; added to numberOfDeploymentHooksSteps
     * to size the progress state.
     */
    protected abstract int numberOfDeploymentSteps();
    @Nonnull protected abstract String getDeploymentPrettyName();
    @Nonnull protected abstract String getInfraPrettyName();
    @Nonnull protected abstract R initializeDeploymentReport();

    /**
     * After this returns, report.preDeploymentActionsSucceeded() decides whether hooks and the
     * deployment run at all; an InterruptedException ends the whole run.
     */
    protected abstract void preDeploymentActions(@Nonnull R report, @Nonnull DKUtils.SmartLogTailBuilder logTailBuilder) throws InterruptedException, CodedException;
    @Nonnull protected abstract DeploymentHooksRunner.DeploymentHookMetadata getDeploymentHookMetadata();
    /**
     * The returned messages become the report's actual deployment step report; a
     * DeploymentException also contributes its admin message to the error.
     */
    protected abstract InfoMessages doDeployment(DKUtils.SmartLogTailBuilder logTailBuilder) throws Exception;
    /**
     * Runs after the hooks phases even when pre-deployment actions failed, but not when an earlier
     * phase returned after an interruption or a pre-hook exception.
     */
    protected abstract void postDeploymentActions(@Nonnull R report) throws InterruptedException;

    @Nonnull
    protected abstract FuturePayload getDeploymentPayload();

    public FutureResponse<R> startUpdateDeployment_NT() throws Exception {
        final D deployment = getDeployment();
        final N infra = getInfra();
        final DKULogger logger = getLogger();

        logger.info("Execute single-step sync of  " + JSON.json(deployment));

        // The Gson TypeToken captures the generic FutureResponse<R> type, which would otherwise be
        // lost to erasure.
        return futureService.runFuture(new DeploymentFutureThread<R>(authCtx) {

            public void execute() throws Exception {
                // Example: one enabled pre hook, no enabled post hook and
                // numberOfDeploymentSteps() of 3 give 1 + 3 = 4 steps.
                final int steps = numberOfDeploymentHooksSteps() + numberOfDeploymentSteps();
                // Assigned to the thread's report field, so the future's result carries whatever
                // has been recorded when any phase returns early.
                report = initializeDeploymentReport();
                // Outermost resource, so thread logs go to the deployment log file during every
                // phase and it is closed last.
                try (AutoClosableAppenderWrapper appender = getDeploymentsService().appendThreadLogsToLogFile(deployment)) {
                    /* In this frame we deploy and do the other actions serially */
                    try (DeploymentActionHandle deploymentActionHandle = deploymentActionsService.updateDeployment(deployment, this);
                         AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState(
                        "Updating deployment on " + getInfraPrettyName(), steps, FutureProgressState.StateUnit.NONE);) {

                        // 1. Execute pre-deployment actions

                        try {
                            preDeploymentActions(report, logTailBuilder);
                        } catch (InterruptedException e) {
                            getLogger().infoV("Deployment has been interrupted during pre deployment actions. %s", abortMessage);
                            report.withError(ERR_DEPLOYER_INTERRUPTED, abortMessage);
                            report.interrupted = true;
                            // Returning here skips hooks, the deployment and the post-deployment
                            // actions.
                            return;
                        }

                        // Proceed only if successful
                        if (report.preDeploymentActionsSucceeded()) {
                            // Read once so the same decision drives both the pre-hook and
                            // post-hook phases and the noHookDefined status.
                            boolean hasDeploymentHooksEnabled = infra.hasDeploymentHooksEnabled();
                            boolean skipDeployment = false; // whether the deployment should be skipped because a pre-deployment hook failed
                            // 2. Execute pre-deployment hooks

                            if (hasDeploymentHooksEnabled) {
                                try {
                                    executePreHooksIfNeeded(report);
                                } catch (Exception e) {
                                    getLogger().error("Pre deployment hooks failed with an unexpected error", e);
                                    // If the run was aborted, the exception is not recorded here;
                                    // the aborted check below records the interruption code
                                    // instead.
                                    if (!aborted) {
                                        report.withError(ERR_DEPLOYMENT_HOOK, ExceptionUtils.getMessageWithCauses(e));
                                        report.preHookFailure();
                                        // An unexpected pre-hook exception ends the run before the
                                        // deployment, post hooks and post-deployment actions.
                                        return;
                                    }
                                }

                                if (aborted) {
                                    getLogger().errorV("Pre deployment hooks have been interrupted. %s", abortMessage);
                                    report.withError(ERR_DEPLOYMENT_HOOK_INTERRUPTED, abortMessage);
                                    report.preHookFailure();
                                    report.interrupted = true;
                                    return;
                                }

                                // Set by executeHooks when merged pre-hook messages contain an
                                // error; the deployment is skipped but post hooks and
                                // post-deployment actions still run.
                                if (report.deploymentHookExecutionStatus.preHookFailed) {
                                    skipDeployment = true;
                                }
                            }

                            // 3. Execute the deployment
                            if (!skipDeployment) {

                                try {
                                    // When hooks are disabled the status records that none were
                                    // defined, so the deployment runs alone.
                                    if (!hasDeploymentHooksEnabled) {
                                        getLogger().info("No deployment hooks defined or enabled for this infrastructure, will only execute " + getDeploymentPrettyName());
                                        report.deploymentHookExecutionStatus.noHookDefined();
                                    }
                                    report.deploymentHookExecutionStatus.startDeployment(
                                        "Starting " + getDeploymentPrettyName() + " " + getDeployment().id + " (requested by user " + authCtx.getIdentifier() + ")");
                                    report.setActualDeploymentStepReport(doDeployment(logTailBuilder));
                                } catch (DeploymentException e) {
                                    // When aborted, the error is recorded once below with the
                                    // interruption code rather than as an unexpected error.
                                    if (!aborted) {
                                        getLogger().error("Deployment failed with an unexpected error", e);
                                        report.withError(ERR_DEPLOYER_UNEXPECTED_ERROR, e.getMessage(), e.getAdminMessage());
                                    }
                                } catch (Exception e) {
                                    if (!aborted) {
                                        getLogger().error("Deployment failed with an unexpected error", e);
                                        report.withError(ERR_DEPLOYER_UNEXPECTED_ERROR, ExceptionUtils.getMessageWithCauses(e));
                                    }
                                }

                                if (aborted) {
                                    getLogger().errorV("Deployment has been interrupted. %s", abortMessage);
                                    report.withError(ERR_DEPLOYER_INTERRUPTED, abortMessage);
                                    report.interrupted = true;
                                    // Status is updated even on interruption so it reflects the
                                    // deployment; the return then skips post hooks and
                                    // post-deployment actions.
                                    report.deploymentHookExecutionStatus.updateStatusAfterDeployment(report, capitalize(getDeploymentPrettyName()) + " " + getDeployment().id);
                                    return;
                                }
                                report.deploymentHookExecutionStatus.updateStatusAfterDeployment(report, capitalize(getDeploymentPrettyName()) + " " + getDeployment().id);
                            } else {
                                // Reached only when a pre hook failed, so the status shows the
                                // deployment was skipped rather than failed.
                                report.deploymentHookExecutionStatus.skipDeployment("Skipping " + getDeploymentPrettyName());
                            }

                            // 4. If there are hooks defined for the infra, execute the post-deployment hooks

                            if (hasDeploymentHooksEnabled) {
                                try {
                                    // Post-hook exceptions are recorded as warnings, not errors,
                                    // since the deployment itself has already happened or been
                                    // skipped.
                                    executePostHooksIfNeeded(report);
                                } catch (Exception e) {
                                    getLogger().error("Post deployment hooks failed with an unexpected error", e);
                                    if (!aborted) {
                                        report.withWarning(ERR_DEPLOYMENT_HOOK, ExceptionUtils.getMessageWithCauses(e));
                                    }
                                }

                                if (aborted) {
                                    getLogger().errorV("Post deployment hooks have been interrupted. %s", abortMessage);
                                    report.withWarning(ERR_DEPLOYMENT_HOOK_INTERRUPTED, abortMessage);
                                    // An interrupted post-hook phase also skips the
                                    // post-deployment actions.
                                    return;
                                }

                            }

                        }

                        // 5. Execute the post-deployment actions

                        try {
                            // Reached after a successful post-hook phase and also when
                            // pre-deployment actions did not succeed, in which case steps 2 to 4
                            // were skipped.
                            postDeploymentActions(report);
                        } catch (InterruptedException e) {
                            getLogger().infoV("Post deployment actions have been interrupted. %s", abortMessage);
                            // Interruption here only adds a warning; the report keeps its earlier
                            // outcome.
                            report.withWarning(ERR_DEPLOYER_INTERRUPTED, abortMessage);
                        }
                    }
                }
            }

            @Override
            public FuturePayload getPayload() {
                // Supplied by the subclass so the future carries a payload describing this
                // deployment.
                return getDeploymentPayload();
            }
        }, 0, new TypeToken<FutureResponse<R>>() { });
    }

    /**
     * Returns 0, 1 or 2: one per phase with at least one enabled hook, matching the single
     * progress increment executeHooks makes per batch. Example: two disabled pre hooks and one
     * enabled post hook give 1.
     */
    private int numberOfDeploymentHooksSteps() {
        int steps = 0;
        if (getInfra().deploymentHookSettings.preDeploymentHooks.stream().anyMatch(h -> h.enabled)) {
            steps += 1;
        }

        if (getInfra().deploymentHookSettings.postDeploymentHooks.stream().anyMatch(h -> h.enabled)) {
            steps += 1;
        }

        return steps;
    }

    @Nullable
    private DSSAuthCtx getDeploymentHooksRunningUser_NT() throws UnauthorizedException, IOException {
        // isEmpty treats both null and "" as no run-as user; this branch only affects logging, the
        // actual user comes from the hooks service.
        if (isEmpty(getInfra().deploymentHookSettings.runHooksAsUser)) {
            getLogger().infoV("Running hooks with current user %s", authCtx.getIdentifier());
        } else {
            getLogger().infoV("Running hooks with run-as user %s", getInfra().deploymentHookSettings.runHooksAsUser);
        }
        // The read transaction is held only for the lookup and is closed by try-with-resources
        // before the context is returned.
        try (Transaction t = transactionService.beginRead()) {
            return deploymentHooksService.getHooksRunningUser_Check(authCtx, getInfra());
        }
    }

    private void executePreHooksIfNeeded(DeploymentReport report) throws Exception {
        // Counts only enabled hooks, so a list of disabled pre hooks is logged as none rather than
        // run.
        final long numberOfHooks = getInfra().numberOfPreDeploymentHooksEnabled();
        if (numberOfHooks > 0) {
            executeHooks(report, true, numberOfHooks);
        } else {
            getLogger().info("No pre deployment hook defined or enabled for this infrastructure");
        }
    }

    private void executePostHooksIfNeeded(DeploymentReport report) throws Exception {

        // Same check as for pre hooks, applied to the post-deployment list.
        final long numberOfHooks = getInfra().numberOfPostDeploymentHooksEnabled();
        if (numberOfHooks > 0) {
            executeHooks(report, false, numberOfHooks);
        } else {
            getLogger().info("No post deployment hook defined or enabled for this infrastructure");
        }
    }

    /**
     * Runs one batch of hooks, pre or post, and merges their messages into the report; exceptions
     * propagate to the caller, which turns them into an error for pre hooks or a warning for post
     * hooks.
     */
    private void executeHooks(DeploymentReport report, boolean preHooks, long numberOfHooks) throws Exception {
        // Resolved before the runner is acquired; an UnauthorizedException or IOException here
        // means no hook of the batch runs.
        DSSAuthCtx dssAuthCtx = getDeploymentHooksRunningUser_NT();
        final File deploymentLogFile = getDeploymentsService().getDeploymentLogFile(getDeployment());
        final DeploymentHooksRunner.DeploymentHookMetadata metadata = getDeploymentHookMetadata();
        try (DeploymentHooksRunner runner = deploymentHooksService.acquireRunner(dssAuthCtx, getInfra(), preHooks)) {
            getLogger().infoV("Executing the %d enabled %s deployment hooks", numberOfHooks, preHooks ? "pre" : "post");
            if (preHooks) {
                // The enabled-hook count is recorded on the status so the report shows how many
                // hooks the batch had.
                report.deploymentHookExecutionStatus.preHooks = numberOfHooks;
            } else {
                report.deploymentHookExecutionStatus.postHooks = numberOfHooks;
            }
            List<AbstractDeploymentHook> deploymentHooks = getInfra().getDeploymentHooks(preHooks);
            // Post hooks receive a view of the report built from the deployment outcome; pre hooks
            // get null because nothing has been deployed yet. Prior results for the same phase
            // come from report.getHookResults.
            InfoMessages deploymentHooksReport = runner.execute(authCtx, deploymentHooks, deploymentLogFile, report.getHookResults(preHooks), metadata, preHooks ? null : DeploymentReportForPostHooksCode.from(report), !preHooks);
            report.mergeFrom(deploymentHooksReport);
            // Only a pre-hook error marks preHookFailure, which makes the caller skip the
            // deployment; post-hook errors stay as merged messages.
            if (deploymentHooksReport.error && preHooks) {
                report.preHookFailure();
            }

            // Exactly one progress step per batch, regardless of how many hooks ran, as counted in
            // numberOfDeploymentHooksSteps.
            FutureProgress.incrementState(1);
        }
    }

}
