/*
 * Runs one update of a deployment on an infrastructure as a background future. The update wraps
 * subclass-supplied steps between optional pre and post deployment hooks. startUpdateDeployment_NT
 * submits a DeploymentFutureThread whose execute method calls, in order, preDeploymentActions, the
 * pre hooks, doDeployment, the deployment tag update, the post hooks and postDeploymentActions,
 * and records errors and warnings in a report of type R. Abort checks between the stages can end
 * the sequence early; each early return and the normal end stores a heavy status on the action
 * handle. Subclasses supply the deployment, the infra, the logger, the report and the deployment
 * work through the abstract methods.
 */
package com.daltetra.dip.deployer.common.deployments;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentHeavyStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentActionHandle;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentActionsService;
import com.daltetra.dip.deployer.common.deployments.actions.updates.DeploymentUpdateService;
import com.daltetra.dip.deployer.common.engine.DeploymentFutureThread;
import com.daltetra.dip.deployer.common.engine.DeploymentHooksRunner;
import com.daltetra.dip.deployer.common.engine.DeploymentHooksService;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.deployer.common.engine.DeploymentReportForPostHooksCode;
import com.daltetra.dip.deployer.common.exceptions.DeploymentException;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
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
import java.time.Instant;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDeploymentManager<
    	D extends AbstractDeployment,
    	I extends AbstractPublishedItemBasicInfo,
    	N extends AbstractDeploymentInfra,
    	R extends DeploymentReport> {

    /**
     * These services are injected by field after construction, so they are still null inside the
     * constructor.
     */
    @Autowired
    protected TransactionService transactionService;

    @Autowired
    protected FutureService futureService;

    @Autowired
    protected DeploymentHooksService deploymentHooksService;

    @Autowired
    protected DeploymentActionsService deploymentActionsService;

	@Autowired
	protected DeploymentUpdateService deploymentUpdateService;

    /**
     * Identity of the user who requested the update; it is handed to the future thread and used to
     * resolve the hooks user and to read the heavy status.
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
     * Used only as a fallback in addHeavyStatusToHandle, when reading the stored heavy status
     * throws.
     */
    protected abstract AbstractDeploymentHeavyStatus createNewHeavyStatus(String deploymentid, String infraId);
    /**
     * Added to the number of hook phases to size the progress state of one update run.
     */
    protected abstract int numberOfDeploymentSteps();
    protected abstract @NonNull String getDeploymentPrettyName();
    protected abstract @NonNull String getInfraPrettyName();
    protected abstract @NonNull R initializeDeploymentReport();
    /**
     * Records its outcome in the report; report.preDeploymentActionsSucceeded then decides whether
     * hooks and the deployment run at all.
     */
    protected abstract void preDeploymentActions(@NonNull R report, DKUtils.@NonNull SmartLogTailBuilder logTailBuilder) throws InterruptedException, CodedException;
    protected abstract DeploymentHooksRunner.@NonNull DeploymentHookMetadata getDeploymentHookMetadata();
    /**
     * Its returned messages become the report's actual deployment step report; a
     * DeploymentException also contributes its admin message to the error.
     */
    protected abstract InfoMessage.InfoMessages doDeployment(DKUtils.SmartLogTailBuilder logTailBuilder) throws Exception;
    protected abstract void postDeploymentActions(@NonNull R report) throws InterruptedException;
    /**
     * Called only when the report holds no ERROR severity; any exception it throws is turned into
     * a warning by doDeploymentTagUpdate.
     */
    protected abstract VersionTag updateDeploymentTag() throws IOException;
    protected abstract @NonNull FuturePayload getDeploymentPayload();

    /**
     * Returns the future's response while execute runs on the future thread; deployment and infra
     * are read once here and captured, although execute also calls getDeployment() and getInfra()
     * again.
     */
    public FutureResponse<R> startUpdateDeployment_NT() throws Exception {
        final D deployment = getDeployment();
        final N infra = getInfra();
        final DKULogger logger = getLogger();
		logger.info("Execute single-step sync of  " + JSON.log(deployment));
		return futureService.runFuture(new DeploymentFutureThread<R>(authCtx) {
            @Override
            public void execute() throws Exception {
	        	// Example: one enabled pre hook and one enabled post hook give 2 hook phases, so
	        	// with numberOfDeploymentSteps() returning 3 the progress total is 5.
	        	final int steps = numberOfDeploymentHooksSteps() + numberOfDeploymentSteps();

                // report is the thread's inherited field, assigned before any step can fail so
                // every later step and early return writes into the same object.
                report = initializeDeploymentReport();
				// The same timestamp goes to the action handle and to the update log file, tying
				// both to this run.
				long startTimestamp = Instant.now().toEpochMilli();
	            // Resources close in reverse order (update log appender, action handle, then
	            // deployment log appender), so the heavy status must be set on the handle inside
	            // this block.
	            try (AutoClosableAppenderWrapper ignored1 = getDeploymentsService().appendThreadLogsToDeploymentLogFile(deployment);
					 DeploymentActionHandle deploymentActionHandle = deploymentActionsService.updateDeployment(deployment, infra, this, startTimestamp);
					 AutoClosableAppenderWrapper ignored2 = getDeploymentsService().appendThreadLogsToUpdateLogFile(infra, deployment, startTimestamp)) {


	                // executeHooks advances this state by one per hook phase it runs.
	                try (FutureProgress.AutocloseableFutureProgressState ignored3 = FutureProgress.pushAutoCloseableState("Updating deployment on " + getInfraPrettyName(), steps, FutureProgressState.StateUnit.NONE)) {

	                    // An interruption here ends the run at once: no hooks, no deployment and
	                    // no postDeploymentActions.
	                    try {
	                        // Pre deployment actions
	                        preDeploymentActions(report, logTailBuilder);
	                    } catch (InterruptedException e) {
	                        getLogger().infoV("Deployment has been interrupted during pre deployment actions. %s", abortMessage);
                            report.withError(DeployerCodes.ERR_DEPLOYER_INTERRUPTED, abortMessage);
	                        report.interrupted = true;
							addHeavyStatusToHandle(deploymentActionHandle, authCtx);
	                        return;
	                    }

	                    // When pre actions fail, hooks and deployment are skipped, but
	                    // postDeploymentActions below still runs.
	                    if (report.preDeploymentActionsSucceeded()) {
		                    boolean hasDeploymentHooksEnabled = infra.hasDeploymentHooksEnabled();

                            // Becomes true only when a pre hook reported a failure; hooks that
                            // throw exit the run earlier instead.
                            boolean skipDeployment = false;

                            if (hasDeploymentHooksEnabled) {
                                try {
			                        executePreHooksIfNeeded(report);
                                } catch (Exception e) {
                                    getLogger().error("Pre deployment hooks failed with an unexpected error", e);
                                    // A failure while aborted is not reported here; the abort
                                    // check just below records it as an interruption instead.
                                    if (!aborted) {
										report.withError(DeployerCodes.ERR_DEPLOYMENT_HOOK, ExceptionUtils.getMessageWithCauses(e));
										report.preHookFailure();
				                        addHeavyStatusToHandle(deploymentActionHandle, authCtx);
				                        return;
	                                }
	                            }

	                            // Checked even when no exception was thrown, so an abort during
	                            // the pre hooks ends the run here, without post hooks or
	                            // postDeploymentActions.
	                            if (aborted) {
	                                getLogger().errorV("Pre deployment hooks have been interrupted. %s", abortMessage);
									report.withError(DeployerCodes.ERR_DEPLOYMENT_HOOK_INTERRUPTED, abortMessage);
									report.preHookFailure();
	                                report.interrupted = true;
									addHeavyStatusToHandle(deploymentActionHandle, authCtx);
	                                return;
	                            }

		                        // executeHooks sets this through preHookFailure when the runner's
		                        // pre hook report has an error; the deployment is then skipped,
		                        // but post hooks still run.
		                        if (report.deploymentHookExecutionStatus.preHookFailed) {
		                            skipDeployment = true;
								}
	                        }

	                        if (!skipDeployment) {

								try {
									if (! hasDeploymentHooksEnabled) {
			                            getLogger().info("No deployment hooks defined or enabled for this infrastructure, will only execute " + getDeploymentPrettyName());
			                            report.deploymentHookExecutionStatus.noHookDefined();
		                            }
		                            report.deploymentHookExecutionStatus.startDeployment("Starting " + getDeploymentPrettyName() + " " + getDeployment().id + " (requested by user "  + authCtx.getIdentifier() + ")");

	                                // Do the actual deployment
	                                report.setActualDeploymentStepReport(doDeployment(logTailBuilder));
	                            } catch (DeploymentException e) {
									// While aborted, the exception is not reported as an error
									// because the abort branch below records an interruption
									// instead.
									if (! aborted) {
										getLogger().error("Deployment failed with an unexpected error", e);
										report.withError(DeployerCodes.ERR_DEPLOYER_UNEXPECTED_ERROR, e.getMessage(), e.getAdminMessage());
	                                }
	                            } catch (Exception e) {
									if (! aborted) {
										getLogger().error("Deployment failed with an unexpected error", e);
										report.withError(DeployerCodes.ERR_DEPLOYER_UNEXPECTED_ERROR, ExceptionUtils.getMessageWithCauses(e));
	                                }
	                            }

	                            // An abort during the deployment skips the tag update, post hooks
	                            // and postDeploymentActions, but still updates the hook status and
	                            // stores the heavy status.
	                            if (aborted) {
	                                getLogger().errorV("Deployment has been interrupted. %s", abortMessage);
									report.withError(DeployerCodes.ERR_DEPLOYER_INTERRUPTED, abortMessage);
	                                report.interrupted = true;

	                                // we probably didn't finish the deployment
	                                report.deploymentHookExecutionStatus.updateStatusAfterDeployment(report, StringUtils.capitalize(getDeploymentPrettyName()) + " " + getDeployment().id);

		                            addHeavyStatusToHandle(deploymentActionHandle, authCtx);
	                                return;
	                            }

	                            // Warnings still allow the tag update; only an ERROR severity
	                            // blocks it.
	                            if (report.maxSeverity != InfoMessage.Severity.ERROR) {
	                                logger.debugV("Deployment completed without error on infra %s, updating deploymentTag", infra.id);
	                                doDeploymentTagUpdate(deploymentActionHandle, report);
	                            } else {
	                                logger.warnV("Deployment completed with error on infra %s, not updating deploymentTag", infra.id);
	                            }


	                            report.deploymentHookExecutionStatus.updateStatusAfterDeployment(report, StringUtils.capitalize(getDeploymentPrettyName()) + " " + getDeployment().id);
	                        } else { // Skip the deployment because of an error in the pre-hooks
	                            report.deploymentHookExecutionStatus.skipDeployment("Skipping " + getDeploymentPrettyName());
	                        }

	                        // Post hooks run both after a deployment and after one skipped by a
	                        // pre hook failure; their failures only add a warning.
	                        if (hasDeploymentHooksEnabled) {
	                            // Execute either way
	                            try {
			                        executePostHooksIfNeeded(report);
	                            } catch (Exception e) {
	                                getLogger().error("Post deployment hooks failed with an unexpected error", e);
									if (! aborted)
										report.withWarning(DeployerCodes.ERR_DEPLOYMENT_HOOK, ExceptionUtils.getMessageWithCauses(e));
	                            }

	                            // An abort here returns before postDeploymentActions, unlike an
	                            // ordinary post hook failure.
	                            if (aborted) {
	                                getLogger().errorV("Post deployment hooks have been interrupted. %s", abortMessage);
									report.withWarning(DeployerCodes.ERR_DEPLOYMENT_HOOK_INTERRUPTED, abortMessage);
									addHeavyStatusToHandle(deploymentActionHandle, authCtx);
	                                return;
	                            }
	                        }
	                    }

                        // Reached both when pre actions failed and after the hooks and deployment
                        // completed without an early return.
                        try {
                            // Post deployment actions
                            postDeploymentActions(report);
                        } catch (InterruptedException e) {
                            getLogger().infoV("Post deployment actions have been interrupted. %s", abortMessage);
                            report.withWarning(DeployerCodes.ERR_DEPLOYER_INTERRUPTED, abortMessage);
                        }

						addHeavyStatusToHandle(deploymentActionHandle, authCtx);
	                }
	            }

            }

            @Override
            public FuturePayload getPayload() {
                return getDeploymentPayload();
            }

        }, 0, new TypeToken<FutureResponse<R>>(){});
    }

	/**
	 * Reads the current heavy status of the deployment and stores JSON.deepCopy of it on the
	 * handle; on any exception it stores a new heavy status with ERROR health and a message built
	 * from the exception's localized message.
	 */
	private void addHeavyStatusToHandle(DeploymentActionHandle handle, AuthCtx authCtx) {
		try {
			AbstractDeploymentHeavyStatus heavyStatus = getDeploymentsService().getHeavyStatus_Unsafe_NT_Check(authCtx, getDeployment().id);
			handle.setHeavyStatus((AbstractDeploymentHeavyStatus) JSON.deepCopy(heavyStatus));
		} catch (Exception e) {
			AbstractDeploymentHeavyStatus heavyStatus = createNewHeavyStatus(getDeployment().id, getDeployment().infraId);
			InfoMessage message = InfoMessage.error(DeployerCodes.ERR_DEPLOYER_ERROR_WHILE_COMPUTING_HEAVY_STATUS, e.getLocalizedMessage());
			heavyStatus.setMessageAndHealthWithSeverity(message, DeploymentHealth.ERROR);
			handle.setHeavyStatus(heavyStatus);
		}
	}

    /**
     * A tag update failure never fails the deployment: it adds a warning and leaves the handle's
     * deployment tag unset.
     */
    private void doDeploymentTagUpdate(DeploymentActionHandle handle, R report) {
        try {
            handle.setActionDeploymentTag(updateDeploymentTag());
        } catch (Exception e) {
            report.withWarning(DeployerCodes.WARN_DEPLOYER_UNEXPECTED_NON_FATAL_ERROR, "Failed updating deployment tags");
        }
    }

	/**
	 * Counts hook phases, not hooks: three enabled pre hooks and no enabled post hook give 1,
	 * matching the single progress increment per phase in executeHooks.
	 */
	private int numberOfDeploymentHooksSteps() {
		int steps = 0;
		if (getInfra().deploymentHookSettings.preDeploymentHooks.stream().anyMatch(h -> h.enabled))
			steps++;
		if (getInfra().deploymentHookSettings.postDeploymentHooks.stream().anyMatch(h -> h.enabled))
			steps++;
		return steps;
	}

	/**
	 * The log line only reflects whether runHooksAsUser is empty; the user actually returned is
	 * chosen by deploymentHooksService inside a read transaction.
	 */
	private @Nullable DSSAuthCtx getDeploymentHooksRunningUser_NT() throws UnauthorizedException, IOException {
        if (StringUtils.isEmpty(getInfra().deploymentHookSettings.runHooksAsUser)) {
            getLogger().infoV("Running hooks with current user %s", authCtx.getIdentifier());
        } else {
            getLogger().infoV("Running hooks with run-as user %s", getInfra().deploymentHookSettings.runHooksAsUser);
        }

		DSSAuthCtx dssAuthCtx;
		try (Transaction ignored = transactionService.beginRead()) {
			dssAuthCtx = deploymentHooksService.getHooksRunningUser_Check(authCtx, getInfra());
		}
		return dssAuthCtx;
	}

	/**
	 * Runs the pre hooks only when at least one is enabled; otherwise it just logs.
	 */
	private void executePreHooksIfNeeded(DeploymentReport report) throws Exception {
		long numberOfHooks = getInfra().numberOfPreDeploymentHooksEnabled();
		if (numberOfHooks > 0) executeHooks(report, true, numberOfHooks);
		else getLogger().info("No pre deployment hook defined or enabled for this infrastructure");
	}

	private void executePostHooksIfNeeded(DeploymentReport report) throws Exception {
		long numberOfHooks = getInfra().numberOfPostDeploymentHooksEnabled();
		if (numberOfHooks > 0) executeHooks(report, false, numberOfHooks);
		else getLogger().info("No post deployment hook defined or enabled for this infrastructure");
	}

	/**
	 * Resolves the hooks user, both log files and the metadata before acquiring the runner, which
	 * the try block closes. Post hooks also receive a summary of the report, and only they get a
	 * true final flag. If execute throws, the progress is not advanced and the caller handles the
	 * exception.
	 */
	private void executeHooks(DeploymentReport report, boolean preHooks, long numberOfHooks) throws Exception {
		DSSAuthCtx dssAuthCtx = getDeploymentHooksRunningUser_NT();
		File deploymentLogFile = getDeploymentsService().getDeploymentLogFile(getDeployment());
		File updateLogFile = deploymentUpdateService.getLastUpdateLogsFile(getInfra(), getDeployment());
		DeploymentHooksRunner.DeploymentHookMetadata metadata = getDeploymentHookMetadata();

		try (DeploymentHooksRunner runner = deploymentHooksService.acquireRunner(dssAuthCtx, getInfra(), preHooks)) {
			getLogger().infoV("Executing the %d enabled %s deployment hooks", numberOfHooks, preHooks?"pre":"post");
			if (preHooks) report.deploymentHookExecutionStatus.preHooks = numberOfHooks;
			else report.deploymentHookExecutionStatus.postHooks = numberOfHooks;

			InfoMessage.InfoMessages deploymentHooksReport = runner.execute(
					authCtx,
					getInfra().getDeploymentHooks(preHooks),
					deploymentLogFile,
					updateLogFile,
					report.getHookResults(preHooks),
					metadata,
					preHooks ? null : DeploymentReportForPostHooksCode.from(report),
					!preHooks
			);
			report.mergeFrom(deploymentHooksReport);

			// Only pre hook errors mark a pre hook failure; post hook errors are merged into the
			// report without it.
			if (deploymentHooksReport.error && preHooks) {
				report.preHookFailure();
			}
			FutureProgress.incrementState(1);
		}
	}
}
