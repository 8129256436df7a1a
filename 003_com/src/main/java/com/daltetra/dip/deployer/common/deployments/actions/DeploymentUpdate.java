package com.daltetra.dip.deployer.common.deployments.actions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
A DeploymentUpdate is a DeploymentAction holding the deployment settings a deployment has been updated to.

<p><strong>Warning:</strong>
A DeploymentUpdate can be light or full. <strong>The "full"
version holds the logs in memory, potentially leading to
high memory usage</strong>
*/
public class DeploymentUpdate extends DeploymentAction {
    /**
    The report's notifications are filled and updated as the update occurs. They are saved and
    available even when the deployment update action is in-progress.
    */
    private final @Nullable DeploymentReport report;
    /**
    Updated dynamically as the deployment update moves forward against an environment. To get the total of all items updated, you need to wait for the whole deployment update to be completed.
    */
    protected List<String> publishedItemIds;

    /**
     * Leaves report null; the other fields keep whatever the superclass constructor sets.
     */
    protected DeploymentUpdate() {
        super();
        report = null;
    }

    protected DeploymentUpdate(boolean inProgress,
                     long startTimestamp,
                     @Nullable Long endTimestamp,
                     PublicUser requester,
                     InfoMessage.@Nullable Severity status,
                     @Nullable DeploymentReport report,
                     AbstractDeploymentInfra infra,
                     AbstractDeployment deployment,
                     List<String> publishedItemIds) {
        super(inProgress, startTimestamp, endTimestamp, requester, status, infra, deployment);
        this.report = report;
        this.publishedItemIds = publishedItemIds;
    }

    protected DeploymentUpdate(DeploymentUpdate other) {
        // Passes the same report, list and config references; nothing is deep-copied here.
        this(other.inProgress, other.startTimestamp, other.endTimestamp, other.requester, other.status, other.report, other.infra,
                other.deployment, other.publishedItemIds);
    }

    public static DeploymentUpdate initiated(PublicUser requester, AbstractDeploymentInfra infra, AbstractDeployment deployment, long startTimestamp, List<String> publishedItemIds) {
        // A new update is in progress with no end time, no status and no report.
        return new DeploymentUpdate(true, startTimestamp, null, requester, null, null, infra, deployment, publishedItemIds);
    }

    /**
     * Returns a new completed instance. Start time, requester, infra, deployment and item ids come
     * from the update being completed, and the original is left unchanged.
     */
    private static DeploymentUpdate completed(DeploymentUpdate updateToComplete, InfoMessage.Severity status, DeploymentReport report, long endTimestamp) {
        return new DeploymentUpdate(
            false,
            updateToComplete.getStartTimestamp(),
            endTimestamp,
            updateToComplete.getRequester(),
            status,
            report,
            updateToComplete.getInfra(),
            updateToComplete.getDeployment(),
            updateToComplete.getPublishedItemIds());
    }

    /* The variant of the deployment update class used for listing deployment updates */
    public static class Head {
        public final long startTimestamp;
        public final String type;
        public final List<String> publishedItemIds;
        private Status status;

        public Head(DeploymentUpdate update) {
            this.startTimestamp = update.getStartTimestamp();
            this.type = update.getType();
            this.status = computeHeadStatus(update);
            // Shares the update's list; later changes to it show here.
            this.publishedItemIds = update.getPublishedItemIds();
        }

        public enum Status {
            SUCCESS,
            WARNING,
            ERROR,
            RUNNING,
            ABORTED,
            /* This status can appear in the same scenario than RUNNING:
            the update has been created, then the server has crashed. The
            DeploymentUpdate has thus been saved but not completed. The
            status needs to be set to unknown at some point before responding
            to the client.
            */
            UNKNOWN
        }

        /**
         * Order matters. In progress wins over everything, and an interrupted report reads ABORTED
         * whatever its severity. A null severity gives UNKNOWN, and INFO maps to SUCCESS.
         */
        private @NonNull Status computeHeadStatus(@NonNull DeploymentUpdate update) {
            if (update.isInProgress()) {
                return Status.RUNNING;
            } else if (update.getReport() != null && update.getReport().interrupted) {
                return Status.ABORTED;
            } else if (update.getStatus() == null) {
                return Status.UNKNOWN;
            } else {
                return switch (update.getStatus()) {
                    case SUCCESS, INFO -> Status.SUCCESS;
                    case WARNING -> Status.WARNING;
                    case ERROR -> Status.ERROR;
                };
            }
        }

        /**
         * Only RUNNING changes. A server restart cannot be told apart from a live update at Head
         * level, so the service decides when to call this.
         */
        public void markAsUnknownIfRunning() {
            if (Status.RUNNING.equals(status)) {
                status = Status.UNKNOWN;
            }
        }
    }

    public Head asHead() {
        return new Head(this);
    }

    @Override
    public String getType() {
        return "UPDATE";
    }

    @Override
    public @Nullable DeploymentReport getReport() {
        return this.report;
    }

    public List<String> getPublishedItemIds() {
        return this.publishedItemIds;
    }

    /**
     * A null report completes the update as ERROR with no report. Any non-DeploymentReport type is
     * logged and rejected with an IllegalArgumentException.
     */
    @Override
    public DeploymentUpdate completeAction(@Nullable Object report, long endTimestamp) {
        // because this method overrides the super's method we need to cast to its expected type
        if (report == null) {
            return completed(this, InfoMessage.Severity.ERROR, null, endTimestamp);
        }

        if (report instanceof DeploymentReport deploymentReport) {
        	InfoMessage.Severity status = deploymentReport.getMaxSeverity();
        	// The completed status is the report's highest severity, e.g. a report with INFO and
        	// WARNING entries completes as WARNING.
        	return completed(this, status, deploymentReport, endTimestamp);
        } else {
		    logger.errorV("Wrong report type. Expected %s, got: %s", DeploymentReport.class.getName(), report.getClass().getName());
		    throw ErrorContext.iae("Couldn't complete the deployment update action due to the invalid report type");
        }

    }

    protected DeploymentUpdate copyWithAllData() {
        // Only the report is copied, with hook sensitive data added. All other fields are shared
        // with this instance.
        DeploymentReport deploymentReport = report != null ? report.copyHookStatusWithSensitiveDataAdded() : null;
        return new DeploymentUpdate(inProgress, startTimestamp, endTimestamp, requester, status, deploymentReport, infra, deployment, publishedItemIds);
    }

    protected DeploymentUpdate copyWithNonAdminDeploymentFailureMessage() {
        // Same as copyWithAllData, except the report copy carries the non-admin failure message.
        DeploymentReport deploymentReport = report != null ? report.copyWithNonAdminDeploymentFailureMessage() : null;
        return new DeploymentUpdate(inProgress, startTimestamp, endTimestamp, requester, status, deploymentReport, infra, deployment, publishedItemIds);
    }

    /**
     * Changes this instance rather than a copy, so every holder of it loses the infra.
     */
    public DeploymentUpdate withoutAdminInfo() {
        this.infra = null;
        return this;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actions.update");
}
