/*
 * Deploys one project bundle to every automation node of a multi-node infrastructure by running
 * each deployment phase node by node. The phases are sync preparation, bundle preloading,
 * activation checking and activation, plus a per-node testing-status lookup and scenario-run
 * retrieval. Each phase asks the superclass helper for a per-node report, prefixes its message
 * titles with the node id and sorts the node into an ok or ko count by maximum severity. It then
 * merges the node report into one phase report, which the nested aggregate report holds by phase.
 * The node list is fetched once at construction and shared by every phase.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.apideployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.apideployer.datamodel.config.MultiNodeProjectDeployment;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Node-by-node deployment manager; each phase walks nodeConnections in list order and returns a
 * report subclass that adds okNodes/koNodes counters.
 */
public class MultiNodeProjectDeploymentManager extends AbstractProjectDeploymentManager<MultiNodeProjectDeploymentManager.MultiNodePreparePreloadAndActivateReport> {
    /**
     * Format string for the per-node title prefix; for node id "an1" it yields "[Automation node
     * an1]: ", so merged messages stay traceable to their node.
     */
    public static final String AUTOMATION_NODE_ID_PREFIX = "[Automation node %s]: ";

    private final MultiNodeProjectDeployment deployment;
    private final MultiAutomationNodeInfra infra;
    /**
     * Fetched once from the infra in the constructor; every phase, the testing-status lookup and
     * the hook metadata use this same list.
     */
    private final List<NodeConnection> nodeConnections;

    public MultiNodeProjectDeploymentManager(@Nonnull AuthCtx authCtx,
                                             MultiNodeProjectDeployment deployment, MultiAutomationNodeInfra infra) {
        super(authCtx, deployment);
        this.deployment = deployment;
        this.infra = infra;
        this.nodeConnections = infra.getConnectionInfos();
    }

    @Nonnull
    @Override
    protected MultiNodePreparePreloadAndActivateReport initializeDeploymentReport() {
        return new MultiNodePreparePreloadAndActivateReport();
    }

    @Override
    @Nonnull
    protected List<ScenarioRunsByNode> retrieveScenarioRunsWithinDateRange_NT(String fromDate, String toDate) {
        List<ScenarioRunsByNode> scenarioRunsByNode = new ArrayList<>();
        for (NodeConnection nodeConnection : nodeConnections) {
            // Checked before opening a client so an unreachable node is reported with its
            // directory status instead of a connection exception.
            if (!nodeConnection.canOpenClient()) {
                logger.errorV("The automation node %s cannot be reached (%s). Cannot retrieve the scenario runs", nodeConnection.automationNodeId, nodeConnection.nodeDirectoryStatus);
                continue;
            }

            // try-with-resources closes the client whether the fetch succeeds or throws.
            try (final AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection)) {
                scenarioRunsByNode.add(new ScenarioRunsByNode(nodeConnection.automationNodeId, client.getScenarioRunsWithinDateRange(targetProjectKey, fromDate, toDate, true)));
            } catch (Exception e) {
                logger.errorV(e, "Unable to retrieve scenario runs from automation node id %s", nodeConnection.automationNodeId);
            }
        }
        return scenarioRunsByNode;
    }

    @Nonnull
    @Override
    protected InfoMessage.InfoMessages synchronisationPreparation() throws CodedException {
        logger.info("Prepare sync on infra " + infra.id + " of " + JSON.json(deployment));
        final String CODE = "prepare";

        logger.info("Performing prepare for deployment " + deployment.id);
        MultiNodesSynchronisationPreparationReport report = new MultiNodesSynchronisationPreparationReport();

        for (NodeConnection nodeConnection : nodeConnections) {
            logger.infoV("Start prepare sync on automation node id %s", nodeConnection.automationNodeId);

            InfoMessage.InfoMessages nodeReport = prepareSyncOnAutomationNode(nodeConnection);

            // Prefix is added before merging so each title in the combined report names its node.
            nodeReport.prefixMessageTitles(String.format(AUTOMATION_NODE_ID_PREFIX, nodeConnection.automationNodeId));

            logger.infoV("Finished prepare sync on automation node id %s", nodeConnection.automationNodeId);
            // Called before the severity check below, which reads maxSeverity.
            nodeReport.summarize();

            // ERROR counts the node as ko; WARNING and anything lower count it as ok. With three
            // nodes, one at ERROR and one at WARNING, the counts end as okNodes 2 and koNodes 1.
            if (InfoMessage.Severity.ERROR.equals(nodeReport.maxSeverity)) {
                logger.errorV("Prepare sync failed on automation node id %s", nodeConnection.automationNodeId);
                report.koNodes++;
            } else if (InfoMessage.Severity.WARNING.equals(nodeReport.maxSeverity)) {
                logger.infoV("Prepare sync succeeded with warning on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
            } else {
                logger.infoV("Prepare sync succeeded on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
            }

            // Merged whatever the outcome, so failed nodes' messages also reach the caller.
            report.mergeFrom(nodeReport);
        }
        logger.infoV("End of prepare sync for deployment %s, succeeded on %d nodes, and failed on %d nodes", deployment.id, report.okNodes, report.koNodes);

        // The full report is logged only when it holds messages, one per line.
        if (report.isEmpty()) {
            logger.info("Report for prepare is empty");
        } else {
            logger.infoV("prepare report: %s", report.report("\n"));
        }
        return report;
    }

    @Override
    @Nonnull
    protected MultiNodesBundlePreloadingReport bundlePreloading(DKUtils.SmartLogTailBuilder logTailBuilder) throws InterruptedException {
        logger.infoV("Preload bundle %s on automation node project %s for infra %s", deployment.bundleId, targetProjectKey, infra.id);

        final String CODE = "preload";
        logger.info("Performing preload for deployment " + deployment.id);

        MultiNodesBundlePreloadingReport report = new MultiNodesBundlePreloadingReport();
        for (NodeConnection nodeConnection : nodeConnections) {
            logger.infoV("Start preloading bundle %s on automation node id %s", deployment.bundleId, nodeConnection.automationNodeId);

            BundlePreloader.BundlePreloadingReport nodeReport = preloadOnAutomationNode(nodeConnection, logTailBuilder);

            nodeReport.prefixMessageTitles(String.format(AUTOMATION_NODE_ID_PREFIX, nodeConnection.automationNodeId));

            logger.infoV("Finished preloading bundle %s on automation node id %s", deployment.bundleId, nodeConnection.automationNodeId);
            nodeReport.summarize();

            if (InfoMessage.Severity.ERROR.equals(nodeReport.maxSeverity)) {
                logger.errorV("Bundle preload failed on automation node id %s", nodeConnection.automationNodeId);
                report.koNodes++;
            } else if (InfoMessage.Severity.WARNING.equals(nodeReport.maxSeverity)) {
                logger.infoV("Bundle preload succeeded with warning on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
            } else {
                logger.infoV("Bundle preload succeeded on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
            }

            report.mergeFrom(nodeReport);
        }

        if (report.isEmpty()) {
            logger.info("Report for preload is empty");
        } else {
            logger.infoV("preload report: %s", report.report("\n"));
        }
        return report;
    }

    @Override
    public TestingStatus getTestingStatus(@Nullable String bundleId, @Nullable String automationNodeId) throws IOException, CodedException {
        if (automationNodeId == null) {
            throw new IllegalArgumentException("You need to specify an automation node id to retrieve the testing status of a multi node deployment.");
        }

        // Exact match on the node id; if two connections shared an id, the first in list order
        // would win.
        final NodeConnection nodeConnection = nodeConnections.stream()
                .filter(connection -> Objects.equals(connection.automationNodeId, automationNodeId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("The automation node id %s is not found for infrastructure %s", automationNodeId, infra.id)));

        try (final AutomationNodeClient automationNodeClient = automationNodeProxyUserClient(nodeConnection)) {
            // The project is identified by the deployed item id from the deployment's basic info,
            // with the optional bundle id passed through unchanged.
            return automationNodeClient.getTestingStatus(deployment.basicInfoUnsafe().getDeployedItemId(), bundleId);
        }
    }

    @Override
    @Nonnull
    protected MultiNodesActivationCheckingReport activationChecking_NT() throws InterruptedException {
        logger.infoV("Running activation checks for bundle %s on automation node project %s for infra %s", deployment.bundleId, targetProjectKey, infra.id);

        final String CODE = "activate-check";
        logger.info("Performing + " +CODE+ " for deployment " + deployment.id);

        MultiNodesActivationCheckingReport report = new MultiNodesActivationCheckingReport();

        for (NodeConnection nodeConnection : nodeConnections) {
            logger.infoV("Start activate check on automation node id %s", nodeConnection.automationNodeId);

            // Each node's check result is a BundleActivationTestResult, matching the aggregate
            // type so the merge below accepts it.
            BundleActivationTestResult nodeReport = activateCheckOnAutomationNode_NT(nodeConnection);

            nodeReport.prefixMessageTitles(String.format(AUTOMATION_NODE_ID_PREFIX, nodeConnection.automationNodeId));

            logger.infoV("Finished activate check on automation node id %s", nodeConnection.automationNodeId);
            nodeReport.summarize();

            if (InfoMessage.Severity.ERROR.equals(nodeReport.maxSeverity)) {
                logger.errorV("Activation check failed on automation node id %s", nodeConnection.automationNodeId);
                report.koNodes++;
            } else if (InfoMessage.Severity.WARNING.equals(nodeReport.maxSeverity)) {
                logger.infoV("Activation check succeeded with warning on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
            } else {
                logger.infoV("Activation check succeeded on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
            }

            report.mergeFrom(nodeReport);
        }

        if (report.isEmpty()) {
            logger.info("Report for " + CODE + " is empty");
        } else {
            logger.infoV(CODE + " report: %s", report.report("\n"));
        }
        return report;
    }

    @Override
    protected MultiNodeProjectDeployment getDeployment() {
        return deployment;
    }

    @Override
    protected MultiAutomationNodeInfra getInfra() {
        return infra;
    }

    @Nonnull
    @Override
    protected String getInfraPrettyName() {
        // Human-readable infra label used by the superclass, e.g. "multi automation nodes prod"
        // for infra id prod.
        return "multi automation nodes " + getInfra().id;
    }

    @Override
    @Nonnull
    protected MultiNodesBundleActivationReport doDeployment(DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException, InterruptedException {
        logger.infoV("Activating bundle %s on automation node project %s for infra %s", deployment.bundleId, targetProjectKey, infra.id);

        MultiNodesBundleActivationReport report = new MultiNodesBundleActivationReport();

        InfoMessage.InfoMessages additionalMessages = new InfoMessage.InfoMessages();
        // Options are built once and reused for every node; messages raised while building them go
        // into additionalMessages.
        AbstractBundleService.BundleActivationOptions bundleActivationOptions = buildBundleActivationOptions(additionalMessages);
        // Delay between node updates comes from the infra setting.
        bundleActivationOptions.updateDelaySec = infra.updateDelaySecs;
        // When the infra asks for it, the instance is marked not alive during the update (INSTANCE
        // policy); otherwise the PROJECT policy is used.
        if (infra.setInstanceAsNotAliveDuringDeploymentUpdate) {
            bundleActivationOptions.alivePolicyOnUpdate = AbstractBundleService.AlivePolicyOnUpdate.INSTANCE;
        } else {
            bundleActivationOptions.alivePolicyOnUpdate = AbstractBundleService.AlivePolicyOnUpdate.PROJECT;
        }
        logger.infoV("The deployment alive policy on update is: %s", bundleActivationOptions.alivePolicyOnUpdate);

        // Option-building messages are merged before any node result, so they head the activation
        // report.
        report.mergeFrom(additionalMessages);

        // This deployment's id is removed from the superclass's neverEverDeployed set before the
        // first node is activated.
        neverEverDeployed.remove(getDeployment().id);

        for (NodeConnection nodeConnection : nodeConnections) {
            logger.infoV("Start activation of bundle on automation node id %s", nodeConnection.automationNodeId);
            // Also written to the log tail so the per-node boundary is visible in deployment
            // output, not only in the server log.
            logTailBuilder.appendLine(String.format("Start activation of bundle on automation node id %s", nodeConnection.automationNodeId));
            BundleActivator.BundleActivationReport nodeReport = doDeploymentOnAutomationNode(nodeConnection, bundleActivationOptions, logTailBuilder);

            nodeReport.prefixMessageTitles(String.format(AUTOMATION_NODE_ID_PREFIX, nodeConnection.automationNodeId));

            logger.infoV("Finished activation of bundle on automation node id %s", nodeConnection.automationNodeId);
            nodeReport.summarize();

            // Same ok/ko rule as the other phases: only ERROR marks a node as failed.
            if (InfoMessage.Severity.ERROR.equals(nodeReport.maxSeverity)) {
                logger.errorV("Bundle activation failed on automation node id %s", nodeConnection.automationNodeId);
                report.koNodes++;
            } else if (InfoMessage.Severity.WARNING.equals(nodeReport.maxSeverity)) {
                logger.infoV("Bundle activation succeeded with warning on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
            } else {
                logger.infoV("Bundle activation succeeded on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
            }

            report.mergeFrom(nodeReport);
        }

        // Decided on the merged report's maxSeverity; at ERROR the previous deployment tag is left
        // in place.
        if (report.maxSeverity != InfoMessage.Severity.ERROR) {
            logger.debugV("Deployment completed without error on infra %s, updating deploymentTag", infra.id);
            updateDeploymentTag();
        } else {
            logger.warnV("Deployment completed with error on infra %s, not updating deploymentTag", infra.id);
        }

        // Progress moves forward by one step after the loop whatever the outcome.
        FutureProgress.incrementState(1.0);

        return report;
    }

    @Nonnull
    @Override
    protected DeploymentHooksRunner.DeploymentHookMetadata getDeploymentHookMetadata() {
        return new DeploymentHooksRunner.MultiNodeProjectDeploymentHookMetadata(this.nodeConnections, infra.trustAllSSLCertificates, deployment, infra.getProxyUserForTargetProject(authCtx, deployment.getTargetProjectKey()));
    }

    /**
     * Preparation report with node counters; okNodes includes nodes that finished with warnings.
     */
    public static class MultiNodesSynchronisationPreparationReport extends InfoMessage.InfoMessages {
        public int okNodes = 0;
        public int koNodes = 0;

    }

    /**
     * Preloading report with the same ok/ko counters as the other phase reports.
     */
    public static class MultiNodesBundlePreloadingReport extends BundlePreloader.BundlePreloadingReport {
        public int okNodes = 0;
        public int koNodes = 0;

    }

    /**
     * Activation-check report; extends BundleActivationTestResult so it can be passed where a test
     * result is expected.
     */
    public static class MultiNodesActivationCheckingReport extends BundleActivationTestResult {
        public int okNodes = 0;
        public int koNodes = 0;

    }

    /**
     * Activation report whose counters reflect only the per-node loop, not the option-building
     * messages.
     */
    public static class MultiNodesBundleActivationReport extends BundleActivator.BundleActivationReport {
        public int okNodes = 0;
        public int koNodes = 0;

    }

    /**
     * Aggregate deployment report that keeps each phase's typed multi-node report beside the
     * merged messages of all phases; each phase field stays null until its setter is called.
     */
    public static class MultiNodePreparePreloadAndActivateReport extends ProjectDeploymentReport {
        MultiNodesSynchronisationPreparationReport multiNodesSynchronisationPreparationReport;
        MultiNodesBundlePreloadingReport multiNodesBundlePreloadingReport;
        MultiNodesActivationCheckingReport multiNodesActivationCheckingReport;
        MultiNodesBundleActivationReport multiNodesBundleActivationReport;

        @Override
        public MultiNodePreparePreloadAndActivateReport copyHookStatusWithSensitiveDataAdded() {
            MultiNodePreparePreloadAndActivateReport copy = new MultiNodePreparePreloadAndActivateReport();
            copy.mergeFromWithSensitiveDataSnapshot(this);
            copy.multiNodesSynchronisationPreparationReport = this.multiNodesSynchronisationPreparationReport;
            copy.multiNodesBundlePreloadingReport = this.multiNodesBundlePreloadingReport;
            copy.multiNodesActivationCheckingReport = this.multiNodesActivationCheckingReport;
            copy.multiNodesBundleActivationReport = this.multiNodesBundleActivationReport;
            return copy;
        }

        @Override
        public MultiNodePreparePreloadAndActivateReport copyWithNonAdminDeploymentFailureMessage() {
            MultiNodePreparePreloadAndActivateReport copy = new MultiNodePreparePreloadAndActivateReport();
            copy.mergeFrom(this);
            return copy;
        }

        @Override
        public void setActualDeploymentStepReport(@Nonnull InfoMessage.InfoMessages report) {
            if (!(report instanceof MultiNodesBundleActivationReport)) {
                // Thrown directly rather than through assert, so a wrong report type fails even
                // when JVM assertions are disabled.
                throw new AssertionError(String.format("Unexpected type of activate report. Expected a %s, got a %s", MultiNodesBundleActivationReport.class, report.getClass()));
            }

            // A second call replaces the stored report; the field keeps only the last one passed.
            multiNodesBundleActivationReport = (MultiNodesBundleActivationReport) report;
            this.mergeFrom(report);
        }

        @Override
        public MultiNodesSynchronisationPreparationReport getSynchronisationPreparationReport() {
            return multiNodesSynchronisationPreparationReport;
        }

        @Override
        public MultiNodesBundlePreloadingReport getBundlePreloadingReport() {
            return multiNodesBundlePreloadingReport;
        }

        @Override
        public MultiNodesActivationCheckingReport getActivationCheckingReport() {
            return multiNodesActivationCheckingReport;
        }

        @Override
        public MultiNodesBundleActivationReport getBundleActivationReport() {
            return multiNodesBundleActivationReport;
        }

        @Override
        public void mergeFromSynchronisationPreparationReport(@Nonnull InfoMessage.InfoMessages report) {
            if (!(report instanceof MultiNodesSynchronisationPreparationReport)) {
                throw new AssertionError(String.format("Unexpected type of prepare report. Expected a %s, got a %s", MultiNodesSynchronisationPreparationReport.class, report.getClass()));
            }

            multiNodesSynchronisationPreparationReport = (MultiNodesSynchronisationPreparationReport) report;
            this.mergeFrom(report);
        }

        @Override
        public void mergeFromBundlePreloadingReport(@Nonnull InfoMessage.InfoMessages report) {
            if (!(report instanceof MultiNodesBundlePreloadingReport)) {
                throw new AssertionError(String.format("Unexpected type of preload report. Expected a %s, got a %s", MultiNodesBundlePreloadingReport.class, report.getClass()));
            }

            multiNodesBundlePreloadingReport = (MultiNodesBundlePreloadingReport) report;
            this.mergeFrom(report);
        }

        @Override
        public void mergeFromActivationCheckingReport(@Nonnull BundleActivationTestResult report) {
            if (!(report instanceof MultiNodesActivationCheckingReport)) {
                throw new AssertionError(String.format("Unexpected type of activate check report. Expected a %s, got a %s", MultiNodesActivationCheckingReport.class, report.getClass()));
            }

            multiNodesActivationCheckingReport = (MultiNodesActivationCheckingReport) report;
            this.mergeFrom(report);
        }


    }

    /**
     * One static logger shared by every instance, so messages from all multi-node deployments go
     * to the same named logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.automation.manager");
}
