/*
 * Tracks at most one running update or delete action per deployment key and remembers the last
 * completed result, so callers can poll progress, abort an action or show its outcome.
 * updateDeployment and deleteDeployment register an in-progress action in onGoingActions and
 * return a DeploymentActionHandle. Closing that handle calls endDeploymentAction, which turns the
 * action into a completed record and keeps update results in a size-bounded cache. Lookups prefer
 * the running action over the cached one, and the read methods swap in reports whose detail
 * depends on whether the caller is an infra admin who may also run code.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.engine.DeploymentFutureThread;
import com.daltetra.dip.apideployer.engine.DeploymentReport;
import com.daltetra.dip.apideployer.infra.AbstractInfrasService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.javax.annotation.Nonnull;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeploymentActionsService {

    @Autowired
    FutureService futureService;

    private static final String LAST_ACTIONS_CACHE_SIZE_KEY = "dku.deployer.lastActions.cache.size";

    private static final int LAST_ACTIONS_CACHE_SIZE = 1000;

    /**
     * Read from the app params, with 1000 as the fallback. It is declared before
     * lastDeploymentActions because field initializers run in order and the cache builder reads
     * this value.
     */
    private final int lastActionsCacheSize = DKUApp.getParams().getIntParam(LAST_ACTIONS_CACHE_SIZE_KEY, LAST_ACTIONS_CACHE_SIZE);

    /**
     * Keyed by deployment key. It is a plain HashMap, touched only inside synchronized methods,
     * and an entry lives from startDeploymentAction until endDeploymentAction removes it.
     */
    private final Map<String, InProgressDeploymentAction> onGoingActions = new HashMap<>();

    /**
     * Completed actions by deployment key; once more keys than the configured size are stored,
     * Guava evicts entries, so a result can vanish without endDeploymentAction invalidating it.
     */
    private final Cache<String, LastCompletedDeploymentAction> lastDeploymentActions = CacheBuilder
        .newBuilder()
        .maximumSize(lastActionsCacheSize)
        .build();

    // Deployment action information

    public enum DeploymentActionType {
        UPDATE("Update"),
        DELETE("Delete");

        /**
         * Human-readable label used in the "in progress" error raised by startDeploymentAction.
         */
        final String prettyName;

        DeploymentActionType(String prettyName) {
            this.prettyName = prettyName;
        }
    }

    public static abstract class DeploymentAction {
        final DeploymentActionType type;
        /**
         * Set by the subclass constructors: true for in-progress actions, false for completed
         * ones.
         */
        final boolean inProgress;
        final long timestamp;
        final PublicUser user;

        DeploymentAction(DeploymentActionType type, boolean inProgress, long timestamp, PublicUser user) {
            this.type = type;
            this.inProgress = inProgress;
            this.timestamp = timestamp;
            this.user = user;
        }

        public abstract FutureResponse<Object> asFutureResponse() throws Exception;
    }


    public static abstract class InProgressDeploymentAction extends DeploymentAction {
        /**
         * Job id of the future running the action, used both to poll and to abort it; transient,
         * so serializers that honor the modifier leave it out.
         */
        @Nonnull
        final transient String jobId;

        InProgressDeploymentAction(DeploymentActionType type, String jobId, long timestamp, PublicUser user) {
            super(type, true, timestamp, user);
            this.jobId = jobId;
        }

        @Override
        public FutureResponse<Object> asFutureResponse() throws Exception {
            // Progress is read from the future service on each call, so the response shows the
            // job's state at that moment.
            FutureService futureService = SpringUtils.getBean(FutureService.class);
            return futureService.getUpdate(jobId);
        }

        /**
         * Called by endDeploymentAction after the action leaves the ongoing map, to build the
         * record that may be cached.
         */
        public abstract LastCompletedDeploymentAction completeAction();

    }


    public static class InProgressUpdate extends InProgressDeploymentAction {
        @Nonnull
        final transient DeploymentFutureThread<? extends DeploymentReport> deploymentFutureThread;

        public InProgressUpdate(@Nonnull DeploymentFutureThread<? extends DeploymentReport> deploymentFutureThread) {
            this(deploymentFutureThread, System.currentTimeMillis());
        }

        public InProgressUpdate(@Nonnull DeploymentFutureThread<? extends DeploymentReport> deploymentFutureThread, long timestamp) {
            // The owner's identifier is turned into a PublicUser here; if that lookup hits an I/O
            // error, the user carries only the login.
            super(DeploymentActionType.UPDATE, deploymentFutureThread.jobId, timestamp, getPublicUserOrLogin(deploymentFutureThread.getOwner().getAssociatedDSSUserOrIdentifier()));
            this.deploymentFutureThread = deploymentFutureThread;
        }

        @Override
        public LastCompletedUpdate completeAction() {
            // Reads the future's result at completion time; a null result becomes an ERROR status
            // in LastCompletedUpdate.
            return new LastCompletedUpdate(DeploymentActionType.UPDATE, deploymentFutureThread.getResult(), System.currentTimeMillis(), user);
        }
    }


    public static class InProgressDelete extends InProgressDeploymentAction {
        @Nonnull
        final transient FutureThread<AbstractDeploymentsService.DeploymentDeletionReport> futureThread;

        public InProgressDelete(@Nonnull FutureThread<AbstractDeploymentsService.DeploymentDeletionReport> futureThread) {
            this(futureThread, System.currentTimeMillis());
        }
        public InProgressDelete(@Nonnull FutureThread<AbstractDeploymentsService.DeploymentDeletionReport> futureThread, long timestamp) {
            super(DeploymentActionType.DELETE, futureThread.jobId, timestamp, getPublicUserOrLogin(futureThread.getOwner().getAssociatedDSSUserOrIdentifier()));
            this.futureThread = futureThread;
        }

        @Override
        public LastCompletedDelete completeAction() {
            // A null report, or one that has a failure, gives this record an ERROR status.
            return new LastCompletedDelete(DeploymentActionType.DELETE, futureThread.getResult(), System.currentTimeMillis(), user);
        }
    }


    public static abstract class LastCompletedDeploymentAction extends DeploymentAction {
        /**
         * A {@code null} result for a given DeploymentAction type is considered an error, and should be handled accordingly.
         */
        @Nonnull
        final InfoMessage.Severity status;

        LastCompletedDeploymentAction(DeploymentActionType type, InfoMessage.Severity status, long timestamp, PublicUser user) {
            super(type, false, timestamp, user);
            this.status = status;
        }

        @Override
        public FutureResponse<Object> asFutureResponse() {
            // The response is marked as already holding a result, so pollers treat the action as
            // finished.
            FutureResponse<Object> futureResponse = new FutureResponse<>();
            futureResponse.hasResult = true;
            futureResponse.result = getResult();
            return futureResponse;
        }

        public abstract Object getResult();

    }


    public static class LastCompletedUpdate extends LastCompletedDeploymentAction {
        @Nullable
        final DeploymentReport result;

        public LastCompletedUpdate(DeploymentActionType type, @Nullable DeploymentReport deploymentReport, long timestamp, PublicUser user) {
            // Status is the report's highest severity; for example, a report whose worst message
            // is a warning gets that warning severity. With no report, the status is ERROR.
            super(type, deploymentReport != null ? deploymentReport.getMaxSeverity() : InfoMessage.Severity.ERROR, timestamp, user);
            this.result = deploymentReport;
        }

        /**
         * Builds a new record around the report returned by copyHookStatusWithSensitiveDataAdded,
         * keeping type, timestamp and user. The cached record's final fields are not changed.
         */
        public LastCompletedUpdate copyWithAllData() {
            return new LastCompletedUpdate(type, result != null ? result.copyHookStatusWithSensitiveDataAdded() : null, timestamp, user);
        }

        public LastCompletedUpdate copyWithNonAdminDeploymentFailureMessage() {
            return new LastCompletedUpdate(type, result != null ? result.copyWithNonAdminDeploymentFailureMessage() : null, timestamp, user);
        }

        @Override
        public Object getResult() {
            return result;
        }
    }


    public static class LastCompletedDelete extends LastCompletedDeploymentAction {
        final AbstractDeploymentsService.DeploymentDeletionReport result;

        public LastCompletedDelete(DeploymentActionType type, @Nullable AbstractDeploymentsService.DeploymentDeletionReport report, long timestamp, PublicUser user) {
            // SUCCESS only when a report exists and has no failure; otherwise ERROR.
            super(type, report != null && !report.hasFailure() ? InfoMessage.Severity.SUCCESS : InfoMessage.Severity.ERROR, timestamp, user);
            this.result = report;
        }

        @Override
        public Object getResult() {
            return result;
        }
    }

    public synchronized void abortDeploymentAction(@Nonnull AuthCtx authCtx, @Nonnull AbstractDeployment deployment) {
        DeploymentAction lastDeploymentAction = getLastDeploymentAction(deployment);
        // Completed actions, and deployments with no recorded action, both end here without
        // aborting anything.
        if (!(lastDeploymentAction instanceof InProgressDeploymentAction)) {
            logger.infoV("Abort of action requested on deployment %s but there is no action in progress on it", deployment.getKey());
            return;
        }

        String jobId = ((InProgressDeploymentAction) lastDeploymentAction).jobId;
        logger.infoV("Aborting action on deployment %s with jobId %s", deployment.getKey(), jobId);
        // The action stays in onGoingActions after this call; only closing its handle removes it.
        futureService.abort(jobId, authCtx);
    }

    private static PublicUser getPublicUserOrLogin(String login) {
        // Starts from an empty PublicUser so the I/O-failure path can still return an object that
        // holds the login.
        PublicUser user = new PublicUser();
        try {
            UsersService usersService = SpringUtils.getBean(UsersService.class);
            user = usersService.getPublicUser(login);
        } catch (IOException e) {
            logger.warnV(e, "Unable to get PublicUser with login %s. Return login only.", login);
            user.login = login;
        }
        return user;
    }

    private synchronized FutureResponse<Object> getFutureResponseFromDeploymentAction(@Nonnull AbstractDeployment deployment) throws Exception {
        DeploymentAction lastDeploymentAction = getLastDeploymentAction(deployment);
        // With neither a running nor a cached action, null is returned, and
        // peekDeploymentActionProgress passes it on.
        if (lastDeploymentAction == null) {
            return null;
        }
        return lastDeploymentAction.asFutureResponse();
    }

    private synchronized FutureResponse<Object> getFutureResponseFromJobIdOrDeploymentAction(@Nullable String jobId, @Nonnull AbstractDeployment deployment) throws Exception {
        // Without a job id, the deployment's own running or last completed action is used.
        if (StringUtils.isBlank(jobId)) {
            return getFutureResponseFromDeploymentAction(deployment);
        }

        final FutureResponse<Object> futureResponse;
        try {
            futureResponse = futureService.getUpdate(jobId);
        } catch (IllegalArgumentException e) {
            // Only an unknown job id falls back to the deployment's action; any other
            // IllegalArgumentException is rethrown.
            if (e.getMessage().startsWith("JobID not found")) {
                // If a jobId was provided but is not recognized by the futureService we might try to get the action
                // from deployment actions service. If it is neither in futureService nor deploymentActionsService
                // it will return null. (See getFutureResponseFromDeploymentAction)
                return getFutureResponseFromDeploymentAction(deployment);
            } else {
                throw e;
            }
        }

        return futureResponse;
    }

    @Nullable
    public synchronized FutureResponse<Object> peekDeploymentActionProgress(@Nonnull AuthCtx authCtx, @Nonnull AbstractDeployment deployment, @Nonnull AbstractDeploymentInfra infra, @Nullable String jobId)
        throws Exception {
        FutureResponse<Object> futureResponse = getFutureResponseFromJobIdOrDeploymentAction(jobId, deployment);
        if (futureResponse == null) {
            return null;
        }

        // The job id is cleared from the returned response, so callers of this method never
        // receive it.
        futureResponse.jobId = null;

        // Admins of the infra who may also run code get reports with sensitive hook data added;
        // everyone else gets reports with the non-admin failure message. The same choice applies
        // to a progress snapshot's report and to a final result.
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx) && authCtx.isSafeCodeAllowed()) {
            if (futureResponse.progress instanceof DeploymentFutureThread.DeploymentFutureProgressStateSnapshot) {
                DeploymentFutureThread.DeploymentFutureProgressStateSnapshot progress =
                        (DeploymentFutureThread.DeploymentFutureProgressStateSnapshot)futureResponse.progress;
                if (progress.report != null) {
                    progress.report = progress.report.copyHookStatusWithSensitiveDataAdded();
                }
            }
            if (futureResponse.result instanceof DeploymentReport) {
                // The field is reassigned rather than the report edited, so a cached
                // LastCompletedUpdate, whose response wraps its own report, keeps that report as
                // it was.
                futureResponse.result = ((DeploymentReport)futureResponse.result).copyHookStatusWithSensitiveDataAdded();
            }
        } else {
            if (futureResponse.progress instanceof DeploymentFutureThread.DeploymentFutureProgressStateSnapshot) {
                DeploymentFutureThread.DeploymentFutureProgressStateSnapshot progress =
                        (DeploymentFutureThread.DeploymentFutureProgressStateSnapshot)futureResponse.progress;
                if (progress.report != null) {
                    progress.report = progress.report.copyWithNonAdminDeploymentFailureMessage();
                }
            }
            if (futureResponse.result instanceof DeploymentReport) {
                futureResponse.result = ((DeploymentReport)futureResponse.result).copyWithNonAdminDeploymentFailureMessage();
            }
        }

        return futureResponse;
    }

    @Nullable
    public synchronized DeploymentAction getLastDeploymentActionWithAllData(@Nonnull AuthCtx authCtx, @Nonnull AbstractDeployment deployment, @Nonnull AbstractDeploymentInfra infra) {
        DeploymentAction lastDeploymentAction = getLastDeploymentAction(deployment);
        // Only completed updates are copied; running actions and completed deletes are returned as
        // stored.
        if (lastDeploymentAction instanceof LastCompletedUpdate) {
            if (AbstractInfrasService.hasAdminPermission(infra, authCtx) && authCtx.isSafeCodeAllowed()) {
                return ((LastCompletedUpdate) lastDeploymentAction).copyWithAllData();
            } else {
                return ((LastCompletedUpdate) lastDeploymentAction).copyWithNonAdminDeploymentFailureMessage();
            }
        }
        return lastDeploymentAction;
    }


    @Nullable
    private synchronized DeploymentAction getLastDeploymentAction(@Nonnull AbstractDeployment deployment) {
        // A running action wins over the cached result of an earlier one. For example, while a
        // second update runs, callers see it and not the first update's report.
        if (onGoingActions.containsKey(deployment.getKey())) {
            return onGoingActions.get(deployment.getKey());
        }
        return lastDeploymentActions.getIfPresent(deployment.getKey());
    }


    // Methods for deployment actions start/stop

    /**
     * Register an update action on the given deployment, tracked through the given {@link DeploymentFutureThread}.
     *
     * @return {@link DeploymentActionHandle} for the given deployment.
     * @throws CodedException if an action is already in progress on the given deployment.
     */
    public synchronized DeploymentActionHandle updateDeployment(@Nonnull AbstractDeployment deployment, @Nonnull DeploymentFutureThread<? extends DeploymentReport> futureThread)
        throws CodedException {
        // The InProgressUpdate, with its user lookup, is built before the in-progress check, so a
        // rejected call still performs that lookup.
        return startDeploymentAction(deployment, new InProgressUpdate(futureThread));
    }

    /**
     * Register a delete action on the given deployment, tracked through the given {@link FutureThread}.
     *
     * @return {@link DeploymentActionHandle} for the given deployment.
     * @throws CodedException if an action is already in progress on the given deployment.
     */
    public synchronized DeploymentActionHandle deleteDeployment(@Nonnull AbstractDeployment deployment, @Nonnull FutureThread<AbstractDeploymentsService.DeploymentDeletionReport> futureThread)
        throws CodedException {
        return startDeploymentAction(deployment, new InProgressDelete(futureThread));
    }

    private synchronized DeploymentActionHandle startDeploymentAction(@Nonnull AbstractDeployment deployment, InProgressDeploymentAction lastDeploymentAction) throws CodedException {
        String deploymentKey = deployment.getKey();
        // One action per deployment key; starting a delete while an update runs fails with "Update
        // in progress".
        if (onGoingActions.containsKey(deploymentKey)) {
            throw new CodedException(DeployerCodes.ERR_DEPLOYER_ACTION_IN_PROGRESS, onGoingActions.get(deploymentKey).type.prettyName + " in progress");
        }
        onGoingActions.put(deploymentKey, lastDeploymentAction);
        logger.infoV("Starting %s action for deployment %s", lastDeploymentAction.type, deploymentKey);
        // Until this handle is closed, further actions on the deployment are refused.
        return new DeploymentActionHandle(deployment);
    }

    public synchronized void endDeploymentAction(@Nonnull AbstractDeployment deployment) {
        // Removing first lets a new action start on this deployment as soon as this method
        // returns.
        InProgressDeploymentAction lastDeploymentAction = onGoingActions.remove(deployment.getKey());
        if (lastDeploymentAction != null) {
            // Example: a delete ending in SUCCESS clears the cached entry, while a failed delete
            // caches nothing and leaves any earlier update result in place.
            LastCompletedDeploymentAction completedDeploymentAction = lastDeploymentAction.completeAction();
            // Keep last result of update actions in cache, even if successfull
            if (completedDeploymentAction instanceof LastCompletedUpdate) {
                lastDeploymentActions.put(deployment.getKey(), completedDeploymentAction);
                // Remove the cached action once a deletion has succeeded
            } else if (InfoMessage.Severity.SUCCESS.equals(completedDeploymentAction.status)) {
                lastDeploymentActions.invalidate(deployment.getKey());
            }
            logger.infoV("Ending %s action for deployment %s", lastDeploymentAction.type, deployment.getKey());
        } else {
            // With no running action to complete, any cached result for the key is dropped and
            // nothing new is stored.
            lastDeploymentActions.invalidate(deployment.getKey());
            logger.warnV("Ending action for deployment %s, but could not find it in the list of ongoing actions", deployment.getKey());
        }
    }

    /**
     * Ties the end of an action to close(), so a try-with-resources block ends the action even
     * when its body throws.
     */
    public static class DeploymentActionHandle implements AutoCloseable {
        final AbstractDeployment deployment;

        public DeploymentActionHandle(@Nonnull AbstractDeployment deployment) {
            this.deployment = deployment;
        }

        @Override
        public void close() {
            // The service is looked up from Spring at close time, so the handle carries only the
            // deployment.
            DeploymentActionsService deploymentActionsService = SpringUtils.getBean(DeploymentActionsService.class);
            deploymentActionsService.endDeploymentAction(deployment);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actions.service");
}
