/*
 * Deploys a project bundle to one automation node by filling in the steps of the inherited
 * deployment workflow. The constructor captures the deployment, its infra and that infra's
 * connection. Each step (sync preparation, bundle preloading, activation check, activation) runs a
 * helper against that single connection, logs the report it gets back and returns it.
 * PreparePreloadAndActivateReport keeps each step's report in its own field as it is merged, so
 * the getters and the hook copy can expose them one by one. Scenario runs and testing status are
 * read through a proxy-user node client that is opened for each call and closed by
 * try-with-resources.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.apideployer.datamodel.config.SingleNodeProjectDeployment;
import com.daltetra.dip.apideployer.engine.DeploymentHooksRunner;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.nodeclients.AutomationNodeClient;
import com.daltetra.dip.projects.importexport.AbstractBundleService;
import com.daltetra.dip.projects.importexport.BundleActivator;
import com.daltetra.dip.projects.importexport.BundlePreloader;
import com.daltetra.dip.projects.importexport.model.BundleActivationTestResult;
import com.daltetra.dip.scheduler.scenarios.TestingStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The type argument makes the inherited workflow work on PreparePreloadAndActivateReport
 * instances, and initializeDeploymentReport creates each one empty.
 */
public class SingleNodeProjectDeploymentManager
        extends AbstractProjectDeploymentManager<SingleNodeProjectDeploymentManager.PreparePreloadAndActivateReport> {

    public SingleNodeProjectDeploymentManager(@Nonnull AuthCtx authCtx,
                                              SingleNodeProjectDeployment deployment,
                                              SingleAutomationNodeInfra infra) {
        super(authCtx, deployment);
        // The deployment is stored here as well as in super so that getDeployment can return the
        // narrower single-node type without a cast.
        this.deployment = deployment;
        this.infra = infra;
        // The connection is read once, at construction, and every node call in this class reuses
        // it. Connection info changed on the infra later is not picked up by this manager.
        this.nodeConnection = infra.getConnectionInfo();
    }

    @Nonnull
    @Override
    protected PreparePreloadAndActivateReport initializeDeploymentReport() {
        return new PreparePreloadAndActivateReport();
    }

    @Override
    protected SingleNodeProjectDeployment getDeployment() {
        return deployment;
    }

    @Override
    protected SingleAutomationNodeInfra getInfra() {
        return infra;
    }

    @Nonnull
    @Override
    protected String getInfraPrettyName() {
        // The infra id is what tells nodes apart in messages built from this name.
        return "automation node " + getInfra().id;
    }

    /**
     * Each step report is saved in its own field and also merged into the aggregate messages this
     * report inherits. The getters therefore return null for any step that has not run.
     */
    public static class PreparePreloadAndActivateReport
            extends AbstractProjectDeploymentManager.ProjectDeploymentReport {
        InfoMessage.InfoMessages prepareSyncReport;
        InfoMessage.InfoMessages preloadReport;
        BundleActivationTestResult activateCheckReport;
        BundleActivator.BundleActivationReport activateReport;

        @Override
        public PreparePreloadAndActivateReport copyHookStatusWithSensitiveDataAdded() {
            PreparePreloadAndActivateReport copy = new PreparePreloadAndActivateReport();
            // The aggregate is copied with its sensitive-data snapshot. The step fields below are
            // then assigned by reference, so the copy and the original share the same step report
            // objects.
            copy.mergeFromWithSensitiveDataSnapshot(this);
            copy.prepareSyncReport = this.prepareSyncReport;
            copy.preloadReport = this.preloadReport;
            copy.activateCheckReport = this.activateCheckReport;
            copy.activateReport = this.activateReport;
            return copy;
        }

        @Override
        public PreparePreloadAndActivateReport copyWithNonAdminDeploymentFailureMessage() {
            // Only the aggregate is merged here. All four step fields stay null on this copy, so
            // its step getters return null.
            PreparePreloadAndActivateReport copy = new PreparePreloadAndActivateReport();
            copy.mergeFrom(this);
            return copy;
        }

        @Override
        public void setActualDeploymentStepReport(@Nonnull InfoMessage.InfoMessages report) {
            // Only a BundleActivationReport is accepted. Any other InfoMessages type throws
            // AssertionError, which is thrown explicitly and so does not depend on assertions
            // being enabled.
            if (!(report instanceof BundleActivator.BundleActivationReport)) {
                throw new AssertionError(String.format("Unexpected type of activate report. Expected a %s, got a %s",
                        BundleActivator.BundleActivationReport.class, report.getClass()
                ));
            }
            this.activateReport = (BundleActivator.BundleActivationReport) report;
            mergeFrom(report);
        }

        @Override
        public InfoMessage.InfoMessages getSynchronisationPreparationReport() {
            return this.prepareSyncReport;
        }

        @Override
        public InfoMessage.InfoMessages getBundlePreloadingReport() {
            return this.preloadReport;
        }

        @Override
        public BundleActivationTestResult getActivationCheckingReport() {
            return this.activateCheckReport;
        }

        @Override
        public BundleActivator.BundleActivationReport getBundleActivationReport() {
            return this.activateReport;
        }

        @Override
        public void mergeFromSynchronisationPreparationReport(@Nonnull InfoMessage.InfoMessages report) {
            this.prepareSyncReport = report;
            mergeFrom(report);
        }

        @Override
        public void mergeFromBundlePreloadingReport(@Nonnull InfoMessage.InfoMessages report) {
            this.preloadReport = report;
            mergeFrom(report);
        }

        @Override
        public void mergeFromActivationCheckingReport(@Nonnull BundleActivationTestResult report) {
            this.activateCheckReport = report;
            mergeFrom(report);
        }
    }

    @Nonnull
    @Override
    protected DeploymentHooksRunner.DeploymentHookMetadata getDeploymentHookMetadata() {
        // The proxy user for the target project is looked up each time the metadata is built, not
        // at construction.
        return new DeploymentHooksRunner.SingleNodeProjectDeploymentHookMetadata(nodeConnection, deployment,
                infra.getProxyUserForTargetProject(authCtx, deployment.getTargetProjectKey()));
    }

    @Nonnull
    @Override
    protected List<ScenarioRunsByNode> retrieveScenarioRunsWithinDateRange_NT(String fromDate, String toDate)
            throws IOException, CodedException {
        // The client is closed when the block exits, including when the call throws.
        try (AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection)) {
            // There is only one node, so the list has a single entry and its node id is null.
            return Collections.singletonList(
                    new ScenarioRunsByNode(null, client.getScenarioRunsWithinDateRange(targetProjectKey, fromDate, toDate, true))
            );
        }
    }

    @Nonnull
    @Override
    protected InfoMessage.InfoMessages synchronisationPreparation() throws CodedException {
        logger.info("Prepare sync of " + JSON.json(deployment));
        final String CODE = "prepare";
        logger.info("Performing " + CODE + " for deployment " + deployment.id);
        InfoMessage.InfoMessages report = prepareSyncOnAutomationNode(nodeConnection);
        // An empty report only changes what gets logged. The same report is returned either way.
        if (report.isEmpty()) {
            logger.info("Report for " + CODE + " is empty");
        } else {
            logger.infoV("%s report: %s", CODE, report.report("\n"));
        }
        return report;
    }

    @Nonnull
    @Override
    protected BundlePreloader.BundlePreloadingReport bundlePreloading(DKUtils.SmartLogTailBuilder logTailBuilder)
            throws InterruptedException {
        logger.infoV("Preload bundle %s on automation node project %s", deployment.bundleId, targetProjectKey);
        final String CODE = "preload";
        logger.info("Performing " + CODE + " for deployment " + deployment.id);
        BundlePreloader.BundlePreloadingReport report = preloadOnAutomationNode(nodeConnection, logTailBuilder);
        if (report.isEmpty()) {
            logger.info("Report for " + CODE + " is empty");
        } else {
            logger.infoV("%s report: %s", CODE, report.report("\n"));
        }
        return report;
    }

    @Nonnull
    @Override
    protected BundleActivationTestResult activationChecking_NT() throws InterruptedException {
        final String CODE = "activate-check";
        logger.info("Performing + " + CODE + " for deployment " + deployment.id);
        BundleActivationTestResult report = activateCheckOnAutomationNode_NT(nodeConnection);
        if (report.isEmpty()) {
            logger.info("Report for " + CODE + " is empty");
        } else {
            logger.infoV("%s report: %s", CODE, report.report("\n"));
        }
        return report;
    }

    @Nonnull
    @Override
    protected BundleActivator.BundleActivationReport doDeployment(DKUtils.SmartLogTailBuilder logTailBuilder)
            throws IOException, InterruptedException {
        logger.infoV("Activating bundle %s on automation node project %s for infra %s",
                deployment.bundleId, targetProjectKey, infra.id);

        // This report combines two sources: messages from building the activation options come
        // first, then those from the node activation.
        BundleActivator.BundleActivationReport report = new BundleActivator.BundleActivationReport();

        InfoMessage.InfoMessages additionalMessages = new InfoMessage.InfoMessages();
        // Warnings raised while the options are built go into additionalMessages rather than being
        // thrown. They are merged in before activation starts.
        AbstractBundleService.BundleActivationOptions bundleActivationOptions = buildBundleActivationOptions(additionalMessages);
        report.mergeFrom(additionalMessages);

        // The id is removed before activation runs. It is therefore gone even if activation later
        // throws or reports errors.
        neverEverDeployed.remove(getDeployment().id);
        BundleActivator.BundleActivationReport activationReport = doDeploymentOnAutomationNode(
                nodeConnection, bundleActivationOptions, logTailBuilder
        );
        report.mergeFrom(activationReport);

        // Only an ERROR maximum severity skips the tag update. A report whose worst message is a
        // warning still updates the deployment tag.
        if (report.maxSeverity != InfoMessage.Severity.ERROR) {
            logger.debugV("Deployment completed without error on infra %s, updating deploymentTag", infra.id);
            updateDeploymentTag();
        } else {
            logger.warnV("Deployment completed with error on infra %s, not updating deploymentTag", infra.id);
        }

        // Progress is advanced by 1.0 in both branches, once activation has returned without
        // throwing.
        FutureProgress.incrementState(1.0);
        return report;
    }

    @Override
    public TestingStatus getTestingStatus(@Nullable String bundleId, @Nullable String automationNodeId) throws IOException, CodedException {
        // A single-node deployment has no node to choose, so any non-null node id is rejected. A
        // null bundleId is passed through to the node unchanged.
        if (automationNodeId != null) {
            throw new IllegalArgumentException(
                "You cannot specify an automation node id to retrieve the testing status of a single node deployment."
            );
        }
        try (AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection)) {
            // The status is requested for the deployed item id taken from the deployment's basic
            // info.
            return client.getTestingStatus(deployment.basicInfoUnsafe().getDeployedItemId(), bundleId);
        }
    }

    /**
     * This field keeps the concrete deployment type used for bundleId, id and the target project
     * key lookups.
     */
    private final SingleNodeProjectDeployment deployment;
    private final SingleAutomationNodeInfra infra;
    /**
     * This connection is used for every client, preparation, preload, check and activation call
     * made from this class.
     */
    private final NodeConnection nodeConnection;

    /**
     * The logger is static and named by a fixed string, so every instance of this manager writes
     * to the same logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.automation.manager");
}
