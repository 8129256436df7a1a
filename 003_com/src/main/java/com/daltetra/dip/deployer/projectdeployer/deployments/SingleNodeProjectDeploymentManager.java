/*
 * Deploys a project bundle to a single automation node by overriding the stage hooks of the
 * abstract project deployment manager: sync preparation, bundle preloading, activation checking
 * and activation each call the node through the one connection taken from the infra at
 * construction. Each stage returns a report, and the nested report class keeps the latest report
 * of each stage while folding its messages into its own merged list. Scenario runs, testing status
 * and test runs go through a proxy-user automation node client that is opened and closed within
 * each call.
 */
package com.daltetra.dip.deployer.projectdeployer.deployments;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.deployer.common.engine.DeploymentHooksRunner;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.SingleNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleNodeProjectDeployment;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.nodeclients.AutomationNodeClient;
import com.daltetra.dip.projects.importexport.AbstractBundleService.BundleActivationOptions;
import com.daltetra.dip.projects.importexport.BundleActivator.BundleActivationReport;
import com.daltetra.dip.projects.importexport.BundlePreloader.BundlePreloadingReport;
import com.daltetra.dip.projects.importexport.model.BundleActivationTestResult;
import com.daltetra.dip.scheduler.scenarios.TestingStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import static com.daltetra.dip.coremodel.InfoMessage.Severity.ERROR;

public class SingleNodeProjectDeploymentManager extends AbstractProjectDeploymentManager<SingleNodeProjectDeploymentManager.PreparePreloadAndActivateReport> {

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.automation.manager");

    private final SingleNodeProjectDeployment deployment;
    private final SingleAutomationNodeInfra infra;
    /**
     * Taken from the infra once in the constructor; every node call below uses this same
     * connection.
     */
    private final NodeConnection nodeConnection;

    @Override
    protected @NonNull PreparePreloadAndActivateReport initializeDeploymentReport() {
        // The new report records whether the project standards feature is allowed, and copies keep
        // that flag.
        return new PreparePreloadAndActivateReport(isProjectStandardsFeatureAllowed());
    }

    public SingleNodeProjectDeploymentManager(@NonNull AuthCtx authCtx, SingleNodeProjectDeployment deployment, SingleAutomationNodeInfra infra) {
        super(authCtx, deployment);
        this.deployment = deployment;
        this.infra = infra;
        this.nodeConnection = infra.getConnectionInfo();
    }

    @Override
    protected SingleNodeProjectDeployment getDeployment() {
        return deployment;
    }

    @Override
    protected SingleAutomationNodeInfra getInfra() {
        return infra;
    }

    @Override
    protected SingleNodeProjectDeploymentHeavyStatus createNewHeavyStatus(String deploymentId, String infraId) {
        return new SingleNodeProjectDeploymentHeavyStatus(deploymentId, infraId);
    }

    @Override
    protected @NonNull String getInfraPrettyName() {
        // For an infra with id "prod" this gives "automation node prod".
        return "automation node " + getInfra().id;
    }

    /**
     * Holds the latest report of each stage next to the merged messages it inherits, so callers
     * can read either the per-stage results or the combined list.
     */
    public static class PreparePreloadAndActivateReport extends ProjectDeploymentReport {
        InfoMessages prepareSyncReport;
        InfoMessages preloadReport;
        BundleActivationTestResult activateCheckReport;
        BundleActivationReport activateReport;

        /**
         * Starts with the project standards feature marked as not allowed.
         */
        private PreparePreloadAndActivateReport() {
            super(false);
        }

        public PreparePreloadAndActivateReport(boolean projectStandardsAllowed) {
            super(projectStandardsAllowed);
        }

        @Override
        public PreparePreloadAndActivateReport copyHookStatusWithSensitiveDataAdded() {
            // Built from the non-admin copy, then only the hook execution status gets its message
            // updated with sensitive data.
            PreparePreloadAndActivateReport copy = copyWithNonAdminDeploymentFailureMessage();
            copy.deploymentHookExecutionStatus.updateMessageWithSensitiveData();
            return copy;
        }

        @Override
        public PreparePreloadAndActivateReport copyWithNonAdminDeploymentFailureMessage() {
            // The copy takes the same standards flag, the merged messages, and the interrupted and
            // hook state of this report.
            var copy = new PreparePreloadAndActivateReport(this.isProjectStandardsFeatureAllowed());
            copy.mergeFrom(this);
            copy.copyInterruptedAndHookStatus(this);
            // Each stage report goes through JSON.deepCopy instead of being assigned by reference
            // to the copy.
            copy.projectStandardsCheckReport = (InfoMessages) JSON.deepCopy(projectStandardsCheckReport);
            copy.prepareSyncReport = (InfoMessages) JSON.deepCopy(prepareSyncReport);
            copy.preloadReport = (InfoMessages) JSON.deepCopy(preloadReport);
            copy.activateCheckReport = (BundleActivationTestResult) JSON.deepCopy(activateCheckReport);
            copy.activateReport = (BundleActivationReport) JSON.deepCopy(activateReport);
            return copy;
        }

        @Override
        public void setActualDeploymentStepReport(@NonNull InfoMessages report) {
            // The activation getter returns a BundleActivationReport, so any other InfoMessages is
            // rejected with an AssertionError rather than stored under the wrong type.
            if (!(report instanceof BundleActivationReport)) {
                throw new AssertionError(String.format("Unexpected type of activate report. Expected a %s, got a %s", BundleActivationReport.class, report.getClass()));
            }
            this.activateReport = (BundleActivationReport)report;
            // Stored as the activation stage report and also merged, so the combined messages
            // include the activation results.
            this.mergeFrom(report);
        }

        @Override
        public InfoMessages getSynchronisationPreparationReport() {
            return this.prepareSyncReport;
        }

        @Override
        public InfoMessages getBundlePreloadingReport() {
            return this.preloadReport;
        }

        @Override
        public BundleActivationTestResult getActivationCheckingReport() {
            return this.activateCheckReport;
        }

        @Override
        public BundleActivationReport getBundleActivationReport() {
            return this.activateReport;
        }

        @Override
        public void mergeFromSynchronisationPreparationReport(@NonNull InfoMessages report) {
            // Like the other stage setters, this replaces the stored stage report and adds its
            // messages to the merged list.
            prepareSyncReport = report;
            mergeFrom(report);
        }

        @Override
        public void mergeFromBundlePreloadingReport(@NonNull InfoMessages report) {
            preloadReport = report;
            mergeFrom(report);
        }

        @Override
        public void mergeFromActivationCheckingReport(@NonNull BundleActivationTestResult report) {
            activateCheckReport = report;
            mergeFrom(report);
        }
    }

    @Override
    protected DeploymentHooksRunner.@NonNull DeploymentHookMetadata getDeploymentHookMetadata() {
        // The hook metadata carries the proxy user resolved for the target project under the
        // current auth context.
        return new DeploymentHooksRunner.SingleNodeProjectDeploymentHookMetadata(nodeConnection, deployment, infra.getProxyUserForTargetProject(authCtx, deployment.getTargetProjectKey()));
    }

    @Override
    protected @NonNull List<ScenarioRunsByNode> retrieveScenarioRunsWithinDateRange_NT(String earliestStartTimeFrom, String latestStartTimeTo) throws IOException, CodedException {
        try (AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection)) {
            // A single node gives a single entry, and its node id is left null.
            return Collections.singletonList(new ScenarioRunsByNode(null, client.getScenarioRunsWithinDateRange(targetProjectKey, earliestStartTimeFrom, latestStartTimeTo, true)));
        }
    }

    @Override
    protected @NonNull InfoMessages synchronisationPreparation() throws CodedException {
        logger.info("Prepare sync of " + JSON.log(deployment));
        final String CODE = "prepare";
        logger.info("Performing prepare for deployment " + deployment.id);
        // The report is logged in full unless it is empty, and is then returned unchanged.
        InfoMessages report = prepareSyncOnAutomationNode(nodeConnection);
        if (report.isEmpty())
            logger.info("Report for prepare is empty");
        else
            logger.infoV("prepare report: %s", report.report("\n"));
        return report;
    }

    @Override
    protected @NonNull BundlePreloadingReport bundlePreloading(DKUtils.SmartLogTailBuilder b) throws InterruptedException {
        logger.infoV("Preload bundle %s on automation node project %s", deployment.bundleId, targetProjectKey);
        final String CODE = "preload";
        logger.info("Performing preload for deployment " + deployment.id);
        BundlePreloadingReport report = preloadOnAutomationNode(nodeConnection, b);
        // The deployment leaves neverEverDeployed when preloading ended below ERROR, or when it
        // hit ERROR but the project already exists on the node. For example, an ERROR with the
        // project absent leaves the entry in place.
        if (report.maxSeverity != ERROR || isProjectPresentOnAutomationNode(nodeConnection)) {
            neverEverDeployed.remove(getDeployment().id);
        }
        if (report.isEmpty())
            logger.info("Report for preload is empty");
        else
            logger.infoV("preload report: %s", report.report("\n"));
        return report;
    }

    @Override
    protected @NonNull BundleActivationTestResult activationChecking_NT() throws InterruptedException {
        final String CODE = "activate-check";
        logger.info("Performing + " + CODE + " for deployment " + deployment.id);
        BundleActivationTestResult report = activateCheckOnAutomationNode_NT(nodeConnection);
        if (report.isEmpty())
            logger.info("Report for " + CODE + " is empty");
        else
            logger.infoV("%s report: %s", CODE, report.report("\n"));
        return report;
    }

    @Override
    protected @NonNull BundleActivationReport doDeployment(DKUtils.SmartLogTailBuilder b) throws IOException, InterruptedException {
        logger.infoV("Activating bundle %s on automation node project %s for infra %s", deployment.bundleId, targetProjectKey, infra.id);
        // A fresh report is built rather than returning the node's report directly, so that
        // messages from building the options can come first.
        var report = new BundleActivationReport();
        InfoMessages additionalMessages = new InfoMessages();
        // Problems met while building the activation options are collected into additionalMessages
        // instead of stopping the activation.
        BundleActivationOptions bundleActivationOptions = buildBundleActivationOptions(additionalMessages);
        report.mergeFrom(additionalMessages);
        final BundleActivationReport activationReport = doDeploymentOnAutomationNode(nodeConnection, bundleActivationOptions, b);
        // The node's activation messages are merged after the option messages.
        report.mergeFrom(activationReport);
        // Progress advances by one state only once activation on the node has returned.
        FutureProgress.incrementState(1);
        return report;
    }

    @Override
    public TestingStatus getTestingStatus(@Nullable String bundleId, @Nullable String automationNodeId) throws IOException, CodedException {
        // A single-node deployment has no node to choose, so any non-null node id is refused; a
        // null bundleId is passed through to the client.
        if (automationNodeId != null) {
            throw new IllegalArgumentException("You cannot specify an automation node id to retrieve the testing status of a single node deployment.");
        }
        try (AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection)) {
            // The node project is looked up by the deployed item id from the deployment's basic
            // info, not by targetProjectKey.
            return client.getTestingStatus(deployment.basicInfoUnsafe().getDeployedItemId(), bundleId);
        }
    }

    @Override
    public TestingStatus runTestScenarios(@Nullable String automationNodeId) throws CodedException, IOException {
        // Same rule as getTestingStatus: a node id is meaningless for a single node, so a non-null
        // one is refused before any client is opened.
        if (automationNodeId != null) {
            throw new IllegalArgumentException("You cannot specify an automation node id to retrieve the testing status of a single node deployment.");
        }
        try (AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection)) {
            // Test scenarios run on the project named by the deployed item id, and the client is
            // closed when the call returns.
            return client.runTestScenarios(deployment.basicInfoUnsafe().getDeployedItemId());
        }
    }
}
