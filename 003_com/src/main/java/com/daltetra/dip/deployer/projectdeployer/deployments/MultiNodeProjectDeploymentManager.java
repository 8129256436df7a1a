/*
 * Deploys one project bundle to a group of automation nodes by running the prepare, preload,
 * activation-check and activation phases one node at a time, in the order of the infra's
 * connection list. In each phase a per-node helper produces a report. That report's message titles
 * get the node id as a prefix, and it is summarized. The node is then counted ok or ko by its
 * highest severity, where a warning still counts as ok. Its messages are merged into a phase
 * report that keeps the counts. The combined deployment report stores each phase report by its
 * exact type and refuses any other type. Testing status and test scenarios act on a single node
 * chosen by id.
 */
package com.daltetra.dip.deployer.projectdeployer.deployments;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.InfoMessage.Severity;
import com.daltetra.dip.deployer.common.engine.DeploymentHooksRunner;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.MultiNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiNodeProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.infra.AbstractAutomationNodeInfraManager;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.nodeclients.AutomationNodeClient;
import com.daltetra.dip.projects.importexport.AbstractBundleService.AlivePolicyOnUpdate;
import com.daltetra.dip.projects.importexport.AbstractBundleService.BundleActivationOptions;
import com.daltetra.dip.projects.importexport.BundleActivator;
import com.daltetra.dip.projects.importexport.BundlePreloader.BundlePreloadingReport;
import com.daltetra.dip.projects.importexport.model.BundleActivationTestResult;
import com.daltetra.dip.scheduler.scenarios.TestingStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class MultiNodeProjectDeploymentManager
        extends AbstractProjectDeploymentManager<MultiNodeProjectDeploymentManager.MultiNodePreparePreloadAndActivateReport> {

    /**
     * Put before every node message title; %s is the automation node id, so node "an-1" gives
     * "[Automation node an-1]: ". Without it, messages merged from several nodes could not be told
     * apart.
     */
    public static final String AUTOMATION_NODE_ID_PREFIX = "[Automation node %s]: ";
    private final MultiNodeProjectDeployment deployment;
    private final MultiAutomationNodeInfra infra;
    /**
     * Taken from the infra once, at construction. Every per-node loop and every lookup by id walks
     * this list in its order.
     */
    private final List<NodeConnection> nodeConnections;

    public MultiNodeProjectDeploymentManager(@NonNull AuthCtx authCtx, MultiNodeProjectDeployment deployment,
                                             MultiAutomationNodeInfra infra) {
        super(authCtx, deployment);
        this.deployment = deployment;
        this.infra = infra;
        this.nodeConnections = infra.getConnectionInfos();
    }

    @Override
    protected @NonNull MultiNodePreparePreloadAndActivateReport initializeDeploymentReport() {
        // The report keeps the project standards flag so that its copies can be built with the
        // same value.
        return new MultiNodePreparePreloadAndActivateReport(isProjectStandardsFeatureAllowed());
    }

    @Override
    protected @NonNull List<ScenarioRunsByNode> retrieveScenarioRunsWithinDateRange_NT(String fromDate, String toDate) {
        List<ScenarioRunsByNode> scenarioRunsByNode = new ArrayList<>();
        for (NodeConnection nodeConnection : nodeConnections) {
            if (!nodeConnection.canOpenClient()) {
                logger.errorV("The automation node %s cannot be reached%s. Cannot retrieve the scenario runs",
                        nodeConnection.automationNodeId, AbstractAutomationNodeInfraManager.nodeDirectoryStatusIfAny(nodeConnection));
                continue;
            }
            // try-with-resources closes each node's client even when the call fails. The catch
            // below keeps one failing node from stopping the rest.
            try (AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection)) {
                scenarioRunsByNode.add(new ScenarioRunsByNode(nodeConnection.automationNodeId,
                        client.getScenarioRunsWithinDateRange(targetProjectKey, fromDate, toDate, true)));
            } catch (Exception e) {
                logger.errorV(e, "Unable to retrieve scenario runs from automation node id %s",
                        nodeConnection.automationNodeId);
            }
        }
        return scenarioRunsByNode;
    }

    @Override
    protected InfoMessage.@NonNull InfoMessages synchronisationPreparation() throws CodedException {
        logger.info("Prepare sync on infra " + infra.id + " of " + JSON.log(deployment));
        final String CODE = "prepare";
        logger.info("Performing " + CODE + " for deployment " + deployment.id);
        MultiNodesSynchronisationPreparationReport report = new MultiNodesSynchronisationPreparationReport();
        for (NodeConnection nodeConnection : nodeConnections) {
            logger.infoV("Start prepare sync on automation node id %s", nodeConnection.automationNodeId);
            InfoMessages nodeReport = prepareSyncOnAutomationNode(nodeConnection);
            // The prefix is added before the merge, so each merged message still names the node it
            // came from.
            nodeReport.prefixMessageTitles(String.format(AUTOMATION_NODE_ID_PREFIX, nodeConnection.automationNodeId));
            logger.infoV("Finished prepare sync on automation node id %s", nodeConnection.automationNodeId);
            // The severity branch below reads maxSeverity only after this summarize() call on the
            // node's own report.
            nodeReport.summarize();
            // Only ERROR makes a node ko. WARNING, and any other value including null, makes it
            // ok. For example, three nodes ending in ERROR, WARNING and INFO give koNodes 1 and
            // okNodes 2.
            if (Severity.ERROR.equals(nodeReport.maxSeverity)) {
                logger.errorV("Prepare sync failed on automation node id %s", nodeConnection.automationNodeId);
                report.koNodes++;
            } else if (Severity.WARNING.equals(nodeReport.maxSeverity)) {
                logger.infoV("Prepare sync succeeded with warning on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
            } else {
                logger.infoV("Prepare sync succeeded on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
            }
            report.mergeFrom(nodeReport);
        }
        logger.infoV("End of prepare sync for deployment %s, succeeded on %d nodes, and failed on %d nodes",
                deployment.id, report.okNodes, report.koNodes);

        // Tests the merged messages of all nodes, not the counts. A run with nodes can still log
        // an empty report.
        if (report.isEmpty()) {
            logger.info("Report for prepare is empty");
        } else {
            logger.infoV("prepare report: %s", report.report("\n"));
        }
        return report;
    }

    @Override
    protected @NonNull MultiNodesBundlePreloadingReport bundlePreloading(SmartLogTailBuilder logTailBuilder)
            throws InterruptedException {
        logger.infoV("Preload bundle %s on automation node project %s for infra %s", deployment.bundleId,
                targetProjectKey, infra.id);
        final String CODE = "preload";
        logger.info("Performing " + CODE + " for deployment " + deployment.id);

        // Carries the per-node ok/ko counts together with all merged preload messages.
        MultiNodesBundlePreloadingReport report = new MultiNodesBundlePreloadingReport();
        // Becomes true once at least one node holds the project, even when its preload failed
        boolean isPreloadingPartiallySuccessful = false;
        for (NodeConnection nodeConnection : nodeConnections) {
            logger.infoV("Start preloading bundle %s on automation node id %s", deployment.bundleId,
                    nodeConnection.automationNodeId);
            // Per-node results are also written to logTailBuilder, which the activation phase
            // later uses as well.
            BundlePreloadingReport nodeReport = preloadOnAutomationNode(nodeConnection, logTailBuilder);
            nodeReport.prefixMessageTitles(String.format(AUTOMATION_NODE_ID_PREFIX, nodeConnection.automationNodeId));
            logger.infoV("Finished preloading bundle %s on automation node id %s", deployment.bundleId,
                    nodeConnection.automationNodeId);
            nodeReport.summarize();
            if (Severity.ERROR.equals(nodeReport.maxSeverity)) {
                logger.errorV("Bundle preload failed on automation node id %s",
                        nodeConnection.automationNodeId);
                report.koNodes++;
                // A failed preload still counts as a partial success when the project already
                // exists on that node. The presence check is only asked while the flag is still
                // false, so it is no longer called once any node has set the flag.
                if (!isPreloadingPartiallySuccessful && isProjectPresentOnAutomationNode(nodeConnection)) {
                    isPreloadingPartiallySuccessful = true;
                }
            } else if (Severity.WARNING.equals(nodeReport.maxSeverity)) {
                logger.infoV("Bundle preload succeeded with warning on automation node id %s",
                        nodeConnection.automationNodeId);
                report.okNodes++;
                isPreloadingPartiallySuccessful = true;
            } else {
                logger.infoV("Bundle preload succeeded on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
                isPreloadingPartiallySuccessful = true;
            }
            report.mergeFrom(nodeReport);
            // The flag never goes back to false. Once it is set, this removal runs again for every
            // later node; repeating it leaves the same result.
            if (isPreloadingPartiallySuccessful) {
                neverEverDeployed.remove(getDeployment().id);
            }
        }
        // With no nodes the loop never runs, so the id is removed here instead. An infra with no
        // nodes is therefore handled like a partial success.
        if (nodeConnections.isEmpty()) {
            neverEverDeployed.remove(getDeployment().id);
        }
        if (report.isEmpty()) {
            logger.info("Report for preload is empty");
        } else {
            logger.infoV(CODE + " report: %s", report.report("\n"));
        }
        return report;
    }

    @Override
    public TestingStatus getTestingStatus(@Nullable String bundleId, @Nullable String automationNodeId)
            throws IOException, CodedException {
        if (automationNodeId == null) {
            throw new IllegalArgumentException(
                    "You need to specify an automation node id to retrieve the testing status of a multi node deployment.");
        }
        NodeConnection nodeConnection = getNodeConnection(automationNodeId);
        try (AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection)) {
            return client.getTestingStatus(deployment.basicInfoUnsafe().getDeployedItemId(), bundleId);
        }
    }

    @Override
    public TestingStatus runTestScenarios(@Nullable String automationNodeId) throws CodedException, IOException {
        if (automationNodeId == null) {
            throw new IllegalArgumentException(
                    "You need to specify an automation node id to run test scenarios on a multi node deployment.");
        }
        NodeConnection nodeConnection = getNodeConnection(automationNodeId);
        try (AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection)) {
            return client.runTestScenarios(deployment.basicInfoUnsafe().getDeployedItemId());
        }
    }

    @VisibleForTesting
    public NodeConnection getNodeConnection(String automationNodeId) {
        return nodeConnections.stream().filter(connection -> Objects.equals(connection.automationNodeId, automationNodeId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("The automation node id %s is not found for infrastructure %s",
                                automationNodeId, infra.id)));
    }

    @Override
    protected @NonNull MultiNodesActivationCheckingReport activationChecking_NT()
            throws InterruptedException {
        logger.infoV("Running activation checks for bundle %s on automation node project %s for infra %s", deployment.bundleId,
                targetProjectKey, infra.id);
        final String CODE = "activate-check";
        logger.info("Performing + " + CODE + " for deployment " + deployment.id);

        // Gathers the per-node activation test results with their prefixed titles, plus the ok/ko
        // counts.
        MultiNodesActivationCheckingReport report = new MultiNodesActivationCheckingReport();
        for (NodeConnection nodeConnection : nodeConnections) {
            logger.infoV("Start activate check on automation node id %s", nodeConnection.automationNodeId);
            BundleActivationTestResult nodeReport = activateCheckOnAutomationNode_NT(nodeConnection);
            nodeReport.prefixMessageTitles(String.format(AUTOMATION_NODE_ID_PREFIX, nodeConnection.automationNodeId));
            logger.infoV("Finished activate check on automation node id %s", nodeConnection.automationNodeId);
            nodeReport.summarize();
            if (Severity.ERROR.equals(nodeReport.maxSeverity)) {
                logger.errorV("Activation check failed on automation node id %s",
                        nodeConnection.automationNodeId);
                report.koNodes++;
            } else if (Severity.WARNING.equals(nodeReport.maxSeverity)) {
                logger.infoV("Activation check succeeded with warning on automation node id %s",
                        nodeConnection.automationNodeId);
                report.okNodes++;
            } else {
                logger.infoV("Activation check succeeded on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
            }
            report.mergeFrom(nodeReport);
        }

        if (report.isEmpty()) {
            logger.info("Report for activate-check is empty");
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

    @Override
    protected MultiNodeProjectDeploymentHeavyStatus createNewHeavyStatus(String deploymentId, String infraId) {
        return new MultiNodeProjectDeploymentHeavyStatus(deploymentId, infraId);
    }

    @Override
    protected @NonNull String getInfraPrettyName() {
        return "multi automation nodes " + getInfra().id;
    }

    @Override
    protected @NonNull MultiNodesBundleActivationReport doDeployment(SmartLogTailBuilder logTailBuilder)
            throws IOException, InterruptedException {
        logger.infoV("Activating bundle %s on automation node project %s for infra %s", deployment.bundleId,
                targetProjectKey, infra.id);

        MultiNodesBundleActivationReport report = new MultiNodesBundleActivationReport();

        InfoMessages additionalMessages = new InfoMessages();
        // buildBundleActivationOptions can add messages to additionalMessages. They are merged
        // before the node loop, so they appear once, without a node prefix.
        BundleActivationOptions bundleActivationOptions = buildBundleActivationOptions(additionalMessages);
        bundleActivationOptions.updateDelaySec = infra.updateDelaySecs;
        // A true infra flag selects INSTANCE; otherwise PROJECT is used.
        if (infra.setInstanceAsNotAliveDuringDeploymentUpdate) {
            bundleActivationOptions.alivePolicyOnUpdate = AlivePolicyOnUpdate.INSTANCE;
        } else {
            bundleActivationOptions.alivePolicyOnUpdate = AlivePolicyOnUpdate.PROJECT;
        }
        logger.infoV("The deployment alive policy on update is: %s", bundleActivationOptions.alivePolicyOnUpdate);
        report.mergeFrom(additionalMessages);
        for (NodeConnection nodeConnection : nodeConnections) {

            logger.infoV("Start activation of bundle on automation node id %s", nodeConnection.automationNodeId);
            // Also written to the log tail, so the start of each node's activation shows there and
            // not only in the server log.
            logTailBuilder.appendLine(String.format("Start activation of bundle on automation node id %s",
                    nodeConnection.automationNodeId));
            BundleActivator.BundleActivationReport nodeReport = doDeploymentOnAutomationNode(nodeConnection,
                    bundleActivationOptions, logTailBuilder);
            nodeReport.prefixMessageTitles(String.format(AUTOMATION_NODE_ID_PREFIX, nodeConnection.automationNodeId));
            logger.infoV("Finished activation of bundle on automation node id %s", nodeConnection.automationNodeId);
            nodeReport.summarize();
            if (Severity.ERROR.equals(nodeReport.maxSeverity)) {
                logger.errorV("Bundle activation failed on automation node id %s",
                        nodeConnection.automationNodeId);
                report.koNodes++;
            } else if (Severity.WARNING.equals(nodeReport.maxSeverity)) {
                logger.infoV("Bundle activation succeeded with warning on automation node id %s",
                        nodeConnection.automationNodeId);
                report.okNodes++;
            } else {
                logger.infoV("Bundle activation succeeded on automation node id %s", nodeConnection.automationNodeId);
                report.okNodes++;
            }
            report.mergeFrom(nodeReport);
        }

        // Progress moves by 1.0 only after all nodes are done, so it does not change between
        // nodes. An exception thrown inside the loop skips this step.
        FutureProgress.incrementState(1.0);
        return report;
    }

    @Override
    protected DeploymentHooksRunner.@NonNull DeploymentHookMetadata getDeploymentHookMetadata() {
        return new DeploymentHooksRunner.MultiNodeProjectDeploymentHookMetadata(nodeConnections, infra.trustAllSSLCertificates,
                deployment, infra.getProxyUserForTargetProject(authCtx, deployment.getTargetProjectKey()));
    }

    /**
     * Each processed node adds one to exactly one of these counts. ok means its prepare ended
     * without ERROR; ko means it ended with ERROR.
     */
    public static class MultiNodesSynchronisationPreparationReport extends InfoMessages {
        public int okNodes = 0;
        public int koNodes = 0;
    }

    /**
     * Same counting for preload. A ko node can still have the project present, which is tracked
     * separately from these counts.
     */
    public static class MultiNodesBundlePreloadingReport extends BundlePreloadingReport {
        public int okNodes = 0;
        public int koNodes = 0;
    }

    /**
     * Same counting for the activation check, built on the activation test result type.
     */
    public static class MultiNodesActivationCheckingReport
            extends BundleActivationTestResult {
        public int okNodes = 0;
        public int koNodes = 0;
    }

    /**
     * Same counting for activation, built on the single bundle activation report type.
     */
    public static class MultiNodesBundleActivationReport extends BundleActivator.BundleActivationReport {
        public int okNodes = 0;
        public int koNodes = 0;
    }

    /**
     * Holds the report of each of the four phases. Each one is set through a typed method that
     * also merges its messages into this report. A phase that has not run leaves its field null.
     */
    public static class MultiNodePreparePreloadAndActivateReport extends ProjectDeploymentReport {
        MultiNodesSynchronisationPreparationReport multiNodesSynchronisationPreparationReport;
        MultiNodesBundlePreloadingReport multiNodesBundlePreloadingReport;
        MultiNodesActivationCheckingReport multiNodesActivationCheckingReport;
        MultiNodesBundleActivationReport multiNodesBundleActivationReport;

        private MultiNodePreparePreloadAndActivateReport() {
            super(false);
        }

        public MultiNodePreparePreloadAndActivateReport(boolean projectStandardsAllowed) {
            super(projectStandardsAllowed);
        }

        @Override
        public MultiNodePreparePreloadAndActivateReport copyHookStatusWithSensitiveDataAdded() {
            MultiNodePreparePreloadAndActivateReport copy = this.copyWithNonAdminDeploymentFailureMessage();
            copy.deploymentHookExecutionStatus.updateMessageWithSensitiveData();
            return copy;
        }

        @Override
        public MultiNodePreparePreloadAndActivateReport copyWithNonAdminDeploymentFailureMessage() {
            MultiNodePreparePreloadAndActivateReport copy = new MultiNodePreparePreloadAndActivateReport(
                    isProjectStandardsFeatureAllowed());
            copy.mergeFrom(this);
            copy.copyInterruptedAndHookStatus(this);
            copy.projectStandardsCheckReport = (InfoMessages) JSON.deepCopy(projectStandardsCheckReport);
            copy.multiNodesSynchronisationPreparationReport = (MultiNodesSynchronisationPreparationReport) JSON
                    .deepCopy(multiNodesSynchronisationPreparationReport);
            copy.multiNodesBundlePreloadingReport = (MultiNodesBundlePreloadingReport) JSON
                    .deepCopy(multiNodesBundlePreloadingReport);
            copy.multiNodesActivationCheckingReport = (MultiNodesActivationCheckingReport) JSON
                    .deepCopy(multiNodesActivationCheckingReport);
            copy.multiNodesBundleActivationReport = (MultiNodesBundleActivationReport) JSON
                    .deepCopy(multiNodesBundleActivationReport);
            return copy;
        }

        @Override
        public void setActualDeploymentStepReport(@NonNull InfoMessages report) {
            if (!(report instanceof MultiNodesBundleActivationReport)) {
                throw new AssertionError(String.format("Unexpected type of activate report. Expected a %s, got a %s",
                        MultiNodesBundleActivationReport.class, report.getClass()));
            }
            multiNodesBundleActivationReport = (MultiNodesBundleActivationReport) report;
            mergeFrom(report);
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
        public void mergeFromSynchronisationPreparationReport(@NonNull InfoMessages report) {
            if (!(report instanceof MultiNodesSynchronisationPreparationReport)) {
                throw new AssertionError(String.format("Unexpected type of prepare report. Expected a %s, got a %s",
                        MultiNodesSynchronisationPreparationReport.class, report.getClass()));
            }
            multiNodesSynchronisationPreparationReport = (MultiNodesSynchronisationPreparationReport) report;
            mergeFrom(report);
        }

        @Override
        public void mergeFromBundlePreloadingReport(@NonNull InfoMessages report) {
            if (!(report instanceof MultiNodesBundlePreloadingReport)) {
                throw new AssertionError(String.format("Unexpected type of preload report. Expected a %s, got a %s",
                        MultiNodesBundlePreloadingReport.class, report.getClass()));
            }
            multiNodesBundlePreloadingReport = (MultiNodesBundlePreloadingReport) report;
            mergeFrom(report);
        }

        @Override
        public void mergeFromActivationCheckingReport(@NonNull BundleActivationTestResult report) {
            if (!(report instanceof MultiNodesActivationCheckingReport)) {
                throw new AssertionError(String
                        .format("Unexpected type of activate check report. Expected a %s, got a %s",
                                MultiNodesActivationCheckingReport.class, report.getClass()));
            }
            multiNodesActivationCheckingReport = (MultiNodesActivationCheckingReport) report;
            mergeFrom(report);
        }

    }

    /**
     * One static logger shared by all instances. Being static, it is ready before any instance
     * method logs.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.automation.manager");
}
