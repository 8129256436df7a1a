/*
 * Deletion variant of a deployment action, carrying a deletion report once finished. initiated
 * builds the running form with no status, end time or report. completeAction turns the job's
 * result into a new finished instance through completed, choosing the severity from the report.
 * The service then uses that severity to decide how much stored update history to remove for the
 * deployment.
 */
package com.daltetra.dip.deployer.common.deployments.actions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import org.jspecify.annotations.Nullable;

public class DeploymentDeletion extends DeploymentAction {

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actions.deletion");

    /**
     * Null while the deletion runs, and also when the job produced no result.
     */
    private final AbstractDeploymentsService.@Nullable DeploymentDeletionReport report;

    /**
     * Leaves the report null and the inherited fields at their defaults.
     */
    private DeploymentDeletion() {
        this.report = null;
    }

    protected DeploymentDeletion(boolean inProgress, long startTimestamp, @Nullable Long endTimestamp, PublicUser requester,
                                 InfoMessage.@Nullable Severity status, AbstractDeploymentsService.@Nullable DeploymentDeletionReport report, AbstractDeploymentInfra infra, AbstractDeployment deployment){
        super(inProgress, startTimestamp, endTimestamp, requester, status, infra, deployment);
        this.report = report;
    }

    public static DeploymentDeletion initiated(PublicUser requester,
                                               AbstractDeploymentInfra infra,
                                               AbstractDeployment deployment,
                                               long startTimestamp){
        // Status, end time and report all stay unknown until the job finishes.
        InfoMessage.Severity status = null;
        Long endTimestamp = null;
        AbstractDeploymentsService.DeploymentDeletionReport report = null;
        return new DeploymentDeletion(true, startTimestamp, endTimestamp, requester, status, report, infra, deployment);
    }

    /**
     * Keeps the start time, requester, infra and deployment from the running instance and marks
     * the new one as not in progress. The running instance itself is not modified.
     */
    public static DeploymentDeletion completed(DeploymentDeletion deletionToComplete,
                                               InfoMessage.Severity status,
                                               AbstractDeploymentsService.@Nullable DeploymentDeletionReport report,
                                               long endTimestamp){
        return new DeploymentDeletion(
                false, deletionToComplete.getStartTimestamp(), endTimestamp,
                deletionToComplete.getRequester(), status,
                report, deletionToComplete.getInfra(), deletionToComplete.getDeployment()
        );
    }

    @Override
    public String getType() {
        return "DELETE";
    }

    @Override
    public AbstractDeploymentsService.@Nullable DeploymentDeletionReport getReport() {
        return report;
    }

    @Override
    public DeploymentDeletion completeAction(@Nullable Object report, long endTimestamp) {
        // A job with no result counts as a failure, giving ERROR with a null report.
        if (report == null){
            return completed(this, InfoMessage.Severity.ERROR, null, endTimestamp);
        } else if (report instanceof AbstractDeploymentsService.DeploymentDeletionReport deletionReport){
            // A report whose hasFailure() is true gives ERROR, which makes the service delete only
            // this action's stored record. Otherwise the status is SUCCESS, which clears all
            // stored updates for the deployment.
            InfoMessage.Severity status = deletionReport.hasFailure() ? InfoMessage.Severity.ERROR : InfoMessage.Severity.SUCCESS;
            return completed(this, status, deletionReport, endTimestamp);
        } else {
            // Any other result type is logged and rejected through ErrorContext.iae, so no
            // completed instance is produced.
            logger.errorV("Wrong report type. Expected %s, got: %s",
                    AbstractDeploymentsService.DeploymentDeletionReport.class.getName(), report.getClass().getName());
            throw ErrorContext.iae("Couldn't complete the deployment deletion action due to the invalid report type");
        }
    }

}
