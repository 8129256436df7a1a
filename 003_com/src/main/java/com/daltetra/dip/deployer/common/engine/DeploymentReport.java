/*
 * Deployment reports are message collections that also carry an interrupted flag and a
 * HookExecutionStatus, which records pre- and post-deployment hook results and where the
 * deployment itself stands. The concrete subclass is chosen through the polymorphic JSON mappings
 * below. Each HookResult holds one hook's status and message, plus sensitive data that is folded
 * into the message only on request. Both summarize and mergeFrom leave maxSeverity non-null. The
 * static helpers build message sets with admin details added, or with a hint pointing to the
 * deployment logs.
 */
package com.daltetra.dip.deployer.common.engine;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.deployments.AbstractAPIServiceDockerDeploymentManager;
import com.daltetra.dip.deployer.apideployer.deployments.SingleStaticDeploymentManager;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.config.DeploymentHookResult;
import com.daltetra.dip.deployer.projectdeployer.deployments.MultiNodeProjectDeploymentManager;
import com.daltetra.dip.deployer.projectdeployer.deployments.SingleNodeProjectDeploymentManager;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class of the deployment reports, serialized polymorphically through the mappings below.
 */
@PolyJSON({
        // The type strings are the discriminators written into the serialized JSON, so renaming
        // one stops JSON written under the old name from being read back.
        @Mapping(value=SingleNodeProjectDeploymentManager.PreparePreloadAndActivateReport.class, type="PREPARE_PRELOAD_ACTIVATE"),
        @Mapping(value=MultiNodeProjectDeploymentManager.MultiNodePreparePreloadAndActivateReport.class, type="MULTI_PREPARE_PRELOAD_ACTIVATE"),
        @Mapping(value=SingleStaticDeploymentManager.PrepareAndSyncReport.class, type="PREPARE_AND_SYNC"),
        @Mapping(value=AbstractAPIServiceDockerDeploymentManager.DockerBasedDeploymentReport.class, type="DOCKER_BASED")
})
public abstract class DeploymentReport extends InfoMessage.InfoMessages {

    public abstract void preHookFailure();
    public abstract boolean preDeploymentActionsSucceeded();
    public abstract void setActualDeploymentStepReport(InfoMessage.@NonNull InfoMessages report);

    // Never null. copyInterruptedAndHookStatus replaces it with a snapshot of another report's
    // status instead of sharing that object.
    public @NonNull HookExecutionStatus deploymentHookExecutionStatus = new HookExecutionStatus();

    public abstract InfoMessage.Severity getMaxSeverity();
    public abstract DeploymentReport copyHookStatusWithSensitiveDataAdded();
    public abstract DeploymentReport copyWithNonAdminDeploymentFailureMessage();

    // In updateStatusAfterDeployment this flag is checked before severity, so an interrupted
    // report is marked INTERRUPTED even if it also holds errors.
    public boolean interrupted;

    // Returns the live list, not a copy, so callers that add results are changing this report.
    public List<DeploymentReport.HookResult> getHookResults(boolean preHooks) {
        return preHooks ? deploymentHookExecutionStatus.preHookResults : deploymentHookExecutionStatus.postHookResults;
    }

    @Override
    public void summarize() {
        super.summarize();
        // Runs after the superclass has computed maxSeverity, so an empty report ends up as
        // SUCCESS instead of null.
        fixMaxSeverity();
    }

    @Override
    public void mergeFrom(InfoMessage.@Nullable InfoMessages other) {
        super.mergeFrom(other);
        // Same as in summarize: a merge that leaves maxSeverity null turns it into SUCCESS.
        fixMaxSeverity();
    }

    private void fixMaxSeverity() {
        if(maxSeverity == null) {
            // if maxSeverity is null, let's make it SUCCESS
            this.maxSeverity = InfoMessage.Severity.SUCCESS;
        }
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.report");

    /**
     * Stores the {@link HookResult} of all the executions of the pre- and post-deployment hooks.
     */
    public static class HookExecutionStatus {

        enum DeploymentStatus{
            /**
             * The deployment has not started yet.
             */
            NOT_STARTED,
            /**
             * A pre-deployment hook reported an error. The deployment has been skipped.
             */
            SKIPPED,
            /**
             * The deployment is running.
             */
            IN_PROGRESS,
            /**
             * The deployment is finished and returned an error
             */
            FAILED,
            /**
             * The deployment was interrupted
             */
            INTERRUPTED,
            /**
             * The deployment succeeded
             */
            SUCCESS
        }

        /**
         * Starts as NOT_STARTED and is moved on only by the methods below, each of which also
         * overwrites deploymentStatusMessage.
         */
        DeploymentStatus deploymentStatus = DeploymentStatus.NOT_STARTED;
        String deploymentStatusMessage;

        /**
         * Keeps track of the failure of a pre-hook.
         */
        public boolean preHookFailed;

        /**
         * Set to false when no hook is defined (see {@link #noHookDefined()}).
         */
        public boolean hasHooks = true;

        /**
         * -1 means that no pre-deployment hook has been executed yet.
         */
        public long preHooks = -1;

        /**
         * Results of the pre-deployment hooks.
         */
        public List<HookResult> preHookResults = new ArrayList<>();

        /**
         * Same as {@link #preHooks}, for the post-deployment hooks.
         */
        public long postHooks = -1;

        /**
         * Results of the post-deployment hooks.
         */
        public List<HookResult> postHookResults = new ArrayList<>();

        /**
         * Deep copy: both result lists are rebuilt from per-result snapshots, so later changes to
         * the original results do not show in the copy. Sensitive data is copied as well.
         */
        public HookExecutionStatus getSnapshot() {
            HookExecutionStatus copy = new HookExecutionStatus();
            copy.deploymentStatus = deploymentStatus;
            copy.deploymentStatusMessage = deploymentStatusMessage;
            copy.preHookFailed = preHookFailed;
            copy.hasHooks = hasHooks;
            copy.preHooks = preHooks;
            copy.preHookResults = preHookResults.stream().map(DeploymentReport.HookResult::getSnapshot).collect(Collectors.toList());
            copy.postHooks = postHooks;
            copy.postHookResults = postHookResults.stream().map(DeploymentReport.HookResult::getSnapshot).collect(Collectors.toList());
            return copy;
        }

        /**
         * Appends the sensitive data to the message of every hook result.
         */
        public void updateMessageWithSensitiveData() {
            // Changes the messages in place, so calling this twice appends the sensitive data
            // twice.
            preHookResults.forEach(HookResult::updateMessageWithSensitiveData);
            postHookResults.forEach(HookResult::updateMessageWithSensitiveData);
        }

        /**
         * Only logs and sets the status and message. preHookFailed is not touched here.
         */
        public void skipDeployment(String prefixMessage) {
            logger.warnV("%s because a pre-deployment hook returned an error", prefixMessage);
            deploymentStatusMessage = prefixMessage;
            deploymentStatus = DeploymentStatus.SKIPPED;
        }

        public void startDeployment(String message) {
            logger.info(message);
            deploymentStatusMessage = message;
            deploymentStatus = DeploymentStatus.IN_PROGRESS;
        }

        public void failDeployment(String message) {
            logger.error(message);
            deploymentStatusMessage = message;
            deploymentStatus = DeploymentStatus.FAILED;
        }

        public void interruptDeployment(String message) {
            logger.error(message);
            deploymentStatusMessage = message;
            deploymentStatus = DeploymentStatus.INTERRUPTED;
        }

        public void noHookDefined() {
            this.hasHooks = false;
        }

        public void succeedDeployment(String message) {
            logger.info(message);
            deploymentStatusMessage = message;
            deploymentStatus = DeploymentStatus.SUCCESS;
        }

        /**
         * Checks in order: interrupted, then ERROR severity; anything else, including WARNING,
         * counts as success. For example, with prefix "Deployment" and maxSeverity ERROR, the
         * status becomes FAILED with the message "Deployment failed".
         */
        public void updateStatusAfterDeployment(@NonNull DeploymentReport report, String prefixMessage) {
            if(report.interrupted) {
                interruptDeployment(prefixMessage + " has been interrupted");
            } else if(report.maxSeverity == InfoMessage.Severity.ERROR) {
                failDeployment(prefixMessage + " failed");
            } else {
                succeedDeployment(prefixMessage + " succeeded");
            }
        }
    }

    public static class HookResult implements Serializable {
        String name;

    enum HookStatus {
        SUCCESS,
        WARNING,
        ERROR,
        NOT_FINISHED,
        INTERRUPTED,
        TIMED_OUT
    }
        /**
         * Stays NOT_FINISHED until setExecutionResult or one of the execution* methods sets it.
         */
        HookStatus status = HookStatus.NOT_FINISHED;
        String message;

        // If status and message are not enough
        transient String sensitiveData;


        /**
         * The copy keeps sensitiveData even though that field is transient and is skipped by Java
         * serialization.
         */
        public HookResult getSnapshot(){ 
            HookResult copy = new HookResult();
            copy.name=name;
            copy.status=status;
            copy.message=message;
            copy.sensitiveData=sensitiveData;
            return copy;
          }

        /**
         * Only the name is set. The status stays NOT_FINISHED until the hook reports back.
         */
        public static HookResult startExecutingHook(String name) {
            HookResult hookResult = new HookResult();
            hookResult.name = name;
            return hookResult;
        }

        public void setExecutionResult(DeploymentHookResult result) {
            // Maps by constant name. A result status whose name has no matching HookStatus
            // constant makes valueOf throw IllegalArgumentException.
            status = HookStatus.valueOf(result.status.toString());
            message = result.message;
            sensitiveData = result.sensitiveData;
        }

        public void updateMessageWithSensitiveData() {
            if(StringUtils.isNotBlank(sensitiveData)) {
                // For example, message "Done" with sensitiveData "see token" becomes "Done. see
                // token". Blank sensitive data leaves the message unchanged.
                message = message + ". " + sensitiveData;
            }
        }

        public void executionInterrupted() {
            status = HookStatus.INTERRUPTED;
        }

        public void executionTimedOut() {
            status = HookStatus.TIMED_OUT;
        }

        public void executionError() {
            status = HookStatus.ERROR;
        }
    }

    public void copyInterruptedAndHookStatus(DeploymentReport other) {
        this.interrupted = other.interrupted;
        // A snapshot is taken, so later changes to the other report's hook status do not leak into
        // this one.
        this.deploymentHookExecutionStatus = other.deploymentHookExecutionStatus.getSnapshot();
    }

    // Only messages carrying the unexpected-error code are rebuilt, with the logs hint appended to
    // their details. All other messages are passed through as the same objects. Collecting to a
    // Set merges equal messages and does not keep order.
    public static @NonNull Set<InfoMessage> copyWithoutAdminDetails(Set<InfoMessage> messages) {
        return messages.stream()
                .map(m -> {
                    if (Objects.equals(m.code, DeployerCodes.ERR_DEPLOYER_UNEXPECTED_ERROR.getCode())) {
                        // for error ERR_DEPLOYER_UNEXPECTED_ERROR, append a hint pointing to the deployment logs
                        return new InfoMessage(
                                m.severity,
                                m.isFatal,
                                m.title,
                                m.code,
                                String.format("%s. More details may be available in deployment logs.", m.details)
                        );
                    } else {
                        return m;
                    }
                })
                .collect(Collectors.toSet());
    }

    // Messages with blank adminDetails are passed through unchanged. The others are rebuilt with
    // the admin details joined onto the details; for example, details "Timeout" and adminDetails
    // "host h1" give "Timeout: host h1".
    public static @NonNull Set<InfoMessage> copyWithAdminDetails(Set<InfoMessage> messages) {
        return messages.stream()
                .map(m -> {
                    if(StringUtils.isBlank(m.adminDetails)) {
                        return m;
                    } else {
                        return new InfoMessage(
                            m.severity,
                            m.isFatal,
                            m.title,
                            m.code,
                            String.format("%s: %s", m.details, m.adminDetails)
                        );
                    }
                }).collect(Collectors.toSet());
    }
}
