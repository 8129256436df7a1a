/*
 * Tracks at most one running action per deployment key and ties each action's lifecycle to a job
 * run by the future service. updateDeployment and deleteDeployment build an initiated action,
 * register the job id under the deployment key and hand back a handle. Closing that handle calls
 * endDeploymentAction, which completes the action from the job result, frees the key, and then
 * saves or deletes stored update records. peekDeploymentActionProgress resolves a job, the running
 * action or the last stored update, then rewrites reports according to the caller's admin rights.
 * The key-to-job map is only touched inside code synchronized on this service.
 */
package com.daltetra.dip.deployer.common.deployments.actions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentHeavyStatus;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.deployments.actions.updates.DeploymentUpdateService;
import com.daltetra.dip.deployer.common.engine.DeploymentFutureThread;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeploymentActionsService {

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actions.service");

    private final FutureService futureService;

    private final DeploymentUpdateService deploymentUpdateService;

    /**
     * Maps a deployment key to the job id of its running action, and a present key blocks starting
     * another action on that deployment. It is a plain HashMap, so every access holds this
     * object's monitor.
     */
    private final HashMap<String, String> inProgressJobIdsByDeploymentKey;

    @Autowired
    public DeploymentActionsService(FutureService futureService, DeploymentUpdateService deploymentUpdateService) {
        this.inProgressJobIdsByDeploymentKey = new HashMap<>();
        this.futureService = futureService;
        this.deploymentUpdateService = deploymentUpdateService;
    }

    /**
     * Looks up the running job for the deployment and asks the future service to abort it, failing
     * through ErrorContext.isef when no job id is registered. This method does not remove the map
     * entry itself.
     */
    public synchronized void abortDeploymentAction(@NonNull AuthCtx authCtx, @NonNull AbstractDeployment deployment) {
        String jobId = this.inProgressJobIdsByDeploymentKey.get(deployment.getKey());
        if (StringUtils.isBlank(jobId))
            throw ErrorContext.isef("jobId is not found for update of the deployment: %s", deployment.getKey());
        String deploymentKey = deployment.getKey();
        logger.infoV("Aborting action on deployment %s with jobId %s", deploymentKey, jobId);
        futureService.abort(jobId, authCtx);
    }

    /**
     * Builds the requester from the job owner's login. If the users service throws IOException,
     * the result is an otherwise empty PublicUser carrying just that login.
     */
    private static PublicUser getPublicUserOrLogin(FutureThread<?> thread){
        String login = thread.getOwner().getAssociatedDSSUserOrIdentifier();
        PublicUser user = new PublicUser();
        try {
            var usersService = SpringUtils.getBean(UsersService.class);
            user = usersService.getPublicUser(login);
        } catch (IOException e) {
            logger.warnV(e, "Unable to get PublicUser with login %s. Return login only.", login);
            user.login = login;
        }
        return user;
    }

    /**
     * Retrieve IDs of artifacts that were published when doing this update.
     */
    private List<String> computePublishedItemIds(AbstractDeployment deployment, long startTimestamp) {
        // Project deployments yield their single bundle id, and API service deployments yield one
        // id per generation mapping entry. An API deployment with no mapping or no entries, or any
        // other deployment type, logs a warning and yields an empty list.
        if (deployment instanceof AbstractProjectDeployment projectDeployment) {
            return List.of(projectDeployment.bundleId);
        }
        if (deployment instanceof AbstractAPIServiceDeployment apiDeployment) {
            if (apiDeployment.generationsMapping == null || apiDeployment.generationsMapping.getEntries().isEmpty()) {
                logger.warnV("No generations found for API service deployment (update timestamp: %d, deployment key: '%s')", startTimestamp, deployment.getKey());
            } else {
                return apiDeployment.generationsMapping.getEntries().stream().map(e -> e.generation).toList();
            }
        } else {
            logger.warnV("Could not determine publishedItemIds for deployment due to unknown deployment type '%s' (update timestamp: %d, deployment key: '%s')",
                    deployment.getClass().getName(), startTimestamp, deployment.getKey());
        }
        return List.of();
    }

    /**
     * Find deploymentFuture without given jobId first from an in-progress update, then from a completed update.
     */
    private @Nullable FutureResponse<Object> findDeploymentFuture(@NonNull AuthCtx authCtx, @NonNull AbstractDeploymentInfra infra, @NonNull AbstractDeployment deployment) throws Exception {
        // Only the map read holds the lock; it is released before the stored-update lookup below
        // runs.
        synchronized (this) {
            String inProgressJobId = inProgressJobIdsByDeploymentKey.get(deployment.getKey());
            if (inProgressJobId != null)
                return futureService.getUpdate(inProgressJobId);
        }
        // With no running job, this falls back to the last stored update, filtered for the
        // caller's rights, or null when none is stored.
        var deploymentAction = getLastDeploymentActionForUser(authCtx, deployment, infra);
        return deploymentAction != null ? deploymentAction.asFutureResponse() : null;
    }

    private FutureResponse<Object> resolveDeploymentFuture(AuthCtx authCtx, AbstractDeploymentInfra infra, AbstractDeployment deployment, @Nullable String jobId) throws Exception {
        // A blank id goes straight to the fallback search. A given id rejected with an
        // IllegalArgumentException whose message starts with "JobID not found" also falls back,
        // while any other such exception propagates.
        if (StringUtils.isBlank(jobId)) {
            return findDeploymentFuture(authCtx, infra, deployment);
        } else {
            try {
                return futureService.getUpdate(jobId);
            } catch (IllegalArgumentException e){
                if(e.getMessage().startsWith("JobID not found")){
                    return findDeploymentFuture(authCtx, infra, deployment);
                }else{
                    throw e;
                }
            }
        }
    }

    private void copyWithSensitiveDataAccessRules(FutureResponse<Object> response, AuthCtx authCtx, AbstractDeploymentInfra infra) {
        // Full hook status data is shown only when the caller has admin permission on the infra
        // and safe code is allowed; otherwise failure messages take the non-admin form. Both the
        // in-flight progress report and a final DeploymentReport result are replaced with copies
        // in the response.
        boolean isAdmin = AbstractInfrasService.hasAdminPermission(infra, authCtx) && authCtx.isSafeCodeAllowed();
        if (response.progress instanceof DeploymentFutureThread.DeploymentFutureProgressStateSnapshot progress && progress.report != null) {
            progress.report = isAdmin ? progress.report.copyHookStatusWithSensitiveDataAdded() : progress.report.copyWithNonAdminDeploymentFailureMessage();
        }
        if (response.result instanceof DeploymentReport deploymentReport) {
            response.result = isAdmin ? deploymentReport.copyHookStatusWithSensitiveDataAdded() : deploymentReport.copyWithNonAdminDeploymentFailureMessage();
        }
    }

    /**
     * Returns the {@link FutureResponse} wrapping the deployment progress
     * for the current action on the deployment.
     * If a jobId is provided, then it checks if a FutureThread corresponding to
     * the jobId exists.
     * If missing or invalid, checks if an action is currently running
     * on the deployment. If yes, returns its FutureThread.
     * Otherwise, returns the FutureResponse for the last found action that completed.
     */
    public @Nullable FutureResponse<Object> peekDeploymentActionProgress(@NonNull AuthCtx authCtx, @NonNull AbstractDeployment deployment, @NonNull AbstractDeploymentInfra infra, @Nullable String jobId) throws Exception {
        FutureResponse<Object> futureResponse = resolveDeploymentFuture(authCtx, infra, deployment, jobId);
        // Null when no job, running action or stored update is found.
        if (futureResponse == null) return null;
        futureResponse.jobId = null; // remove jobId only if we respond
        copyWithSensitiveDataAccessRules(futureResponse, authCtx, infra);
        return futureResponse;
    }

    public @Nullable DeploymentAction getLastDeploymentActionForUser(@NonNull AuthCtx authCtx, @NonNull AbstractDeployment deployment, @NonNull AbstractDeploymentInfra infra) {
        // Only update records are consulted, so a finished deletion is never returned by this
        // method.
        @Nullable DeploymentUpdate deploymentUpdate = deploymentUpdateService.getLastUpdate(
                infra, deployment, false
        );
        if (deploymentUpdate == null || deploymentUpdate.isInProgress()) {
            // Should be handled by caller
            return deploymentUpdate;
        }
        // Completed updates are copied with all data for admins with safe code, and with the
        // non-admin failure message for everyone else, so a non-admin reading a failed update sees
        // only that reduced text.
        return AbstractInfrasService.hasAdminPermission(infra, authCtx) && authCtx.isSafeCodeAllowed() ? deploymentUpdate.copyWithAllData() : deploymentUpdate.copyWithNonAdminDeploymentFailureMessage();
    }

    public DeploymentActionHandle updateDeployment(@NonNull AbstractDeployment deployment,
                                                   @NonNull AbstractDeploymentInfra infra,
                                                   @NonNull DeploymentFutureThread<? extends DeploymentReport> futureThread,
                                                   long startTimestamp) throws CodedException {
        // Requester and published ids are computed before startDeploymentAction takes the service
        // lock.
        PublicUser user = getPublicUserOrLogin(futureThread);
        List<String> publishedItemIds = computePublishedItemIds(deployment, startTimestamp);
        DeploymentAction initiatedAction = DeploymentUpdate.initiated(user, infra, deployment, startTimestamp, publishedItemIds);
        return startDeploymentAction(deployment, infra, initiatedAction, futureThread);
    }

    public DeploymentActionHandle deleteDeployment(@NonNull AbstractDeployment deployment,
                                                   @NonNull AbstractDeploymentInfra infra,
                                                   @NonNull FutureThread<AbstractDeploymentsService.DeploymentDeletionReport> futureThread) throws CodedException {
        PublicUser user = getPublicUserOrLogin(futureThread);
        // Deletions stamp their own start time, whereas updates take the caller's startTimestamp.
        // That value later addresses the stored update and its heavy status in
        // endDeploymentAction.
        long startTimestamp = Instant.now().toEpochMilli();
        return startDeploymentAction(deployment, infra, DeploymentDeletion.initiated(user, infra, deployment, startTimestamp), futureThread);
    }

    private synchronized DeploymentActionHandle startDeploymentAction(@NonNull AbstractDeployment deployment,
                                                                      @NonNull AbstractDeploymentInfra infra,
                                                                      DeploymentAction actionToStart,
                                                                      @NonNull FutureThread<?> futureThread) throws CodedException {
        String deploymentKey = deployment.getKey();
        // Rejects a second concurrent action on the same deployment key, whether update or
        // deletion, with ERR_DEPLOYER_ACTION_IN_PROGRESS.
        if (this.inProgressJobIdsByDeploymentKey.containsKey(deploymentKey)) {
            throw new CodedException(DeployerCodes.ERR_DEPLOYER_ACTION_IN_PROGRESS, "Another action is in progress");
        }
        logger.infoV("Starting %s action for deployment %s", actionToStart.getType(), deploymentKey);
        // Updates are saved in their initiated, in-progress form before the job runs, so a stored
        // in-progress record exists meanwhile. Entries beyond the limit are then pruned, and a
        // pruning failure is only logged so the action still starts.
        if (actionToStart instanceof DeploymentUpdate update) {
            deploymentUpdateService.saveUpdate(update);
            try {
                deploymentUpdateService.deleteUpdatesBeyondLimit(infra, deployment);
            } catch (Exception e) {
                logger.warnV(e, "Failed to delete stored update entries beyond limit for deployment: %s", deploymentKey);
            }
        }
        // Registration comes after the save, so if saveUpdate throws, no key is left blocking
        // later actions.
        this.inProgressJobIdsByDeploymentKey.put(deploymentKey, futureThread.jobId);
        return new DeploymentActionHandle(actionToStart, futureThread);

    }

    /**
     * Called from the handle's close. Because the method is synchronized, no new action on any
     * deployment can start until completion, key removal and record writes have all finished.
     */
    protected synchronized void endDeploymentAction(@NonNull DeploymentAction actionToComplete,
                                                      @NonNull FutureThread<?> futureThread,
                                                      @Nullable AbstractDeploymentHeavyStatus heavyStatus,
                                                      @Nullable VersionTag deploymentTag) {

        AbstractDeployment deployment = actionToComplete.deployment;
        AbstractDeploymentInfra infra = actionToComplete.infra;
        long startTimestamp = actionToComplete.getStartTimestamp();
        String deploymentKey = deployment.getKey();
        // An action not marked in progress is left untouched: it gets no completion, no key
        // removal and no storage change.
        if (!actionToComplete.isInProgress()) {
            logger.warnV("The last action for deployment '%s' was not in progress", deploymentKey);
            return;
        }
        logger.infoV("Ending %s action for deployment %s", actionToComplete.getType(), deploymentKey);

        long endTimestamp = Instant.now().toEpochMilli();
        // The job's result becomes the report; for example, a deletion job whose result is null
        // completes as ERROR with no report.
        DeploymentAction completedDeploymentAction = actionToComplete.completeAction(futureThread.getResult(), endTimestamp);
        inProgressJobIdsByDeploymentKey.remove(deploymentKey);
        if (completedDeploymentAction instanceof DeploymentUpdate update) {
            // The tag set through the handle, possibly null, is written onto the completed
            // update's deployment before saving, and the heavy status is stored under the action's
            // start timestamp.
            update.deployment.deploymentTag = deploymentTag;
            deploymentUpdateService.saveUpdate(update);
            deploymentUpdateService.saveTrimmedHeavyStatus(startTimestamp, infra, deployment, heavyStatus);
        } else if (completedDeploymentAction instanceof DeploymentDeletion) {
            // A failed deletion removes only this action's own record at startTimestamp, while a
            // successful one removes every stored update for the deployment.
            if (InfoMessage.Severity.ERROR.equals(completedDeploymentAction.getStatus())) {
                deploymentUpdateService.deleteUpdate(infra, deployment, startTimestamp);
            } else {
                deploymentUpdateService.deleteAllUpdates(infra, deployment);
            }
        } else {
            logger.warnV("Received an unexpected deployment action type: %s", completedDeploymentAction.getClass().getCanonicalName());
        }
    }

}
