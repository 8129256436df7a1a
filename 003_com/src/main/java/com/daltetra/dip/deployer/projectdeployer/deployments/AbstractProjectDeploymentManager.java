/*
 * Deploys a published project bundle to the automation node of an infra, reporting each stage into
 * one shared report. Before activation, a fixed sequence of checks runs: wrong-type infra
 * warnings, then a project standards check when the license allows it, then sync preparation,
 * bundle preloading and an activation check. The sequence stops at the first stage that leaves a
 * fatal or error message in the report. Subclasses supply the stage methods and can build them
 * from the protected helpers here, which talk to a node through AutomationNodeClient and turn node
 * failures into report messages. An interruption during preload or activate is not turned into a
 * message and propagates to the caller. updateDeploymentTag increments the stored deployment's
 * version tag inside a write transaction.
 */
package com.daltetra.dip.deployer.projectdeployer.deployments;

import com.daltetra.common.server.APIError.APIErrorException;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.InfoMessage.Severity;
import com.daltetra.dip.coremodel.SerializedProject.ProjectSettings;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentManager;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.BundleOriginInfo;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.logging.AutoClosableAppenderWrapper;
import com.daltetra.dip.nodeclients.AutomationNodeClient;
import com.daltetra.dip.projects.importexport.AbstractBundleService.BundleActivationOptions;
import com.daltetra.dip.projects.importexport.AbstractBundleService.BundlePreloadOptions;
import com.daltetra.dip.projects.importexport.AutomationBundlesService.ProjectCreationFromInitialBundleResult;
import com.daltetra.dip.projects.importexport.BundleActivator.BundleActivationReport;
import com.daltetra.dip.projects.importexport.BundleCodes;
import com.daltetra.dip.projects.importexport.BundlePreloader.BundlePreloadingReport;
import com.daltetra.dip.projects.importexport.CommonBundleUtils.BundleInfoBase;
import com.daltetra.dip.projects.importexport.CommonBundleUtils.BundleInfoList;
import com.daltetra.dip.projects.importexport.model.BundleActivationTestResult;
import com.daltetra.dip.scheduler.scenarios.TestingStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ScenarioReportsService.ScenarioDays;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService.ProjectVariables;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

// R = report type
public abstract class AbstractProjectDeploymentManager<R extends AbstractProjectDeploymentManager.ProjectDeploymentReport>
        extends AbstractDeploymentManager<AbstractProjectDeployment, AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo, AbstractProjectDeploymentInfra, R> {

    /**
     * Shared by every manager instance in the process. Collections.synchronizedSet serializes
     * single add, remove and contains calls from different threads, but iterating over the set
     * still requires synchronizing on the set by hand.
     */
    public static final Set<String> neverEverDeployed = Collections.synchronizedSet(new HashSet<>());

    /**
     * These fields are filled by the explicit autowire call in the constructor, not because Spring
     * created the instance, so they are null until that call returns.
     */
    @Autowired
    private PublishedProjectsService publishedProjectsService;
    @Autowired
    private ProjectDeploymentsDAO projectDeploymentsDAO;
    @Autowired
    private ProjectDeploymentsService projectDeploymentsService;
    @Autowired
    private AutomationNodeInfrasService automationNodeInfrasService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Key of the project on the automation node, read once from the deployment at construction. It
     * may differ from the published project key; see shouldAllowProjectKeyMismatchWhenImporting.
     */
    protected final String targetProjectKey;


    protected AbstractProjectDeploymentManager(
            @NonNull AuthCtx authCtx,
            AbstractProjectDeployment deployment
    ) {
        super(authCtx);
        // Read before autowiring because it comes only from the constructor argument and needs no
        // injected service.
        this.targetProjectKey = deployment.getTargetProjectKey();
        // Instances are created with new, so Spring injects the @Autowired fields here; any use of
        // those services before this call would see null.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Returns the scenario runs found between the two date strings, one entry per automation node;
     * the result must not be null.
     */
    protected abstract @NonNull List<ScenarioRunsByNode> retrieveScenarioRunsWithinDateRange_NT(
            String dateRangeStart, String dateRangeEnd
    ) throws IOException, CodedException;

    /**
     * Sync preparation stage; runs only if the standards check, when enabled, left no fatal or
     * error message. Its result is passed to mergeFromSynchronisationPreparationReport.
     */
    protected abstract InfoMessages synchronisationPreparation() throws CodedException;

    /**
     * Preloading stage; it receives the log tail builder so that the node's log output can be
     * collected while the preload runs.
     */
    protected abstract BundlePreloadingReport bundlePreloading(SmartLogTailBuilder logTailBuilder) throws InterruptedException;

    /**
     * Activation check stage, the last check before activation; it must return a non-null result.
     */
    protected abstract @NonNull BundleActivationTestResult activationChecking_NT() throws InterruptedException;

    /**
     * Pairs an automation node id with the scenario runs read from that node.
     */
    public static class ScenarioRunsByNode {
        public final String automationNodeId;
        public final ScenarioDays scenarioRuns;

        public ScenarioRunsByNode(String automationNodeId, ScenarioDays scenarioRuns) {
            this.automationNodeId = automationNodeId;
            this.scenarioRuns = scenarioRuns;
        }
    }

    /**
     * Reads the license state on every call, so the check in preDeploymentActions reflects the
     * license at the time the deployment runs.
     */
    protected boolean isProjectStandardsFeatureAllowed() {
        return this.licenseEnforcementService.getFeaturesStatus().projectStandardsAllowed;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected AbstractDeploymentsService<AbstractProjectDeployment, AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo, AbstractProjectDeploymentInfra> getDeploymentsService() {
        return projectDeploymentsService;
    }

    @Override
    protected int numberOfDeploymentSteps() {
        // Matches the four progress increments in preDeploymentActions. When the standards check
        // is not licensed, only three increments happen, so progress ends at 3 of 4 steps.
        return 4;
    }

    @Override
    protected @NonNull String getDeploymentPrettyName() {
        return "activation of the bundle";
    }

    @Override
    protected void preDeploymentActions(
            @NonNull ProjectDeploymentReport report,
            @NonNull SmartLogTailBuilder logTailBuilder
    ) throws InterruptedException, CodedException {

        // Only the infra status messages with the wrong-type code are carried over, and they keep
        // their severity. Because early-return checks read the whole accumulated report, these
        // messages also count toward the first check below.
        report.mergeFrom(getInfraWrongTypeWarnings());

        if (this.isProjectStandardsFeatureAllowed()) {
            // The standards report is stored separately so that report() and
            // preDeploymentActionsSucceeded can look at it on its own, and it is also merged into
            // the overall report.
            report.mergeFromProjectStandardsCheckReport(
                    projectDeploymentsService.verifyProjectStandards(
                            automationNodeInfrasService.basicInfoUnsafe(getInfra()),
                            getDeployment(),
                            authCtx,
                            true
                    )
            );
            FutureProgress.incrementState(1.0);
            // The check covers the accumulated report, so an error from any earlier stage stops
            // the pipeline here. Stages that are not reached keep a null report, and
            // getMaxSeverity then yields ERROR.
            if (hasFatalOrErrorMessages(report)) return;
        }

        // Each following stage repeats the pattern: merge its result, advance progress by one
        // step, then stop on any fatal or error message.
        report.mergeFromSynchronisationPreparationReport(synchronisationPreparation());
        FutureProgress.incrementState(1.0);
        if (hasFatalOrErrorMessages(report)) return;

        report.mergeFromBundlePreloadingReport(bundlePreloading(logTailBuilder));
        FutureProgress.incrementState(1.0);
        if (hasFatalOrErrorMessages(report)) return;

        report.mergeFromActivationCheckingReport(activationChecking_NT());
        FutureProgress.incrementState(1.0);
        if (hasFatalOrErrorMessages(report)) return;

        // Reached only when no stage produced a fatal or error message.
        logger.infoV(
                "Activate bundle %s on automation node project %s for infra %s",
                getDeployment().bundleId, targetProjectKey, getInfra().id
        );
        logger.info("Performing activate for deployment " + getDeployment().id);
    }

    @Override
    protected void postDeploymentActions(@NonNull ProjectDeploymentReport report) {
        // The activation report is logged only after a successful pre-deployment; otherwise
        // activation was not attempted and only the full stage report below is logged.
        if (report.preDeploymentActionsSucceeded()) {
            if (report.getBundleActivationReport() != null && !report.getBundleActivationReport().isEmpty()) {
                logger.infoV("activate report: %s", report.getBundleActivationReport().report("\n"));
            } else {
                logger.info("Report for activate is empty");
            }
        }
        logger.infoV("preload-activate report: %s", report.report());
    }

    @Override
    protected @NonNull FuturePayload getDeploymentPayload() {
        // Describes the background future that runs this deployment as a single-step project sync.
        return FuturePayload.newSimple("start_single_step_project_deployment", "Single-step sync of project deployment: " + getDeployment().id);
    }

    //region report

    public abstract static class ProjectDeploymentReport extends DeploymentReport {

        /**
         * Fixed at construction. It decides whether report() prints the standards section and
         * whether preDeploymentActionsSucceeded reads the standards report.
         */
        private final boolean projectStandardsAllowed;

        /**
         * Stays null when the standards check did not run.
         */
        protected InfoMessages projectStandardsCheckReport;

        /**
         * Each getter returns null for a stage that has not been merged yet; getMaxSeverity and
         * report() rely on this.
         */
        public abstract InfoMessages getSynchronisationPreparationReport();
        public abstract InfoMessages getBundlePreloadingReport();
        public abstract BundleActivationTestResult getActivationCheckingReport();
        public abstract BundleActivationReport getBundleActivationReport();

        /**
         * Subclasses decide how each stage result is stored and combined with the overall
         * messages.
         */
        public abstract void mergeFromSynchronisationPreparationReport(@NonNull InfoMessages report);
        public abstract void mergeFromBundlePreloadingReport(@NonNull InfoMessages report);
        public abstract void mergeFromActivationCheckingReport(@NonNull BundleActivationTestResult report);

        public ProjectDeploymentReport(boolean projectStandardsAllowed) {
            this.projectStandardsAllowed = projectStandardsAllowed;
        }

        /**
         * Keeps the reference for later inspection and merges the messages into this report, so
         * the checks in preDeploymentActions see them.
         */
        public void mergeFromProjectStandardsCheckReport(@NonNull InfoMessages report) {
            this.projectStandardsCheckReport = report;
            this.mergeFrom(report);
        }

        public InfoMessages getProjectStandardsCheckReport() {
            return this.projectStandardsCheckReport;
        }

        public boolean isProjectStandardsFeatureAllowed() {
            return projectStandardsAllowed;
        }

        @Override
        public Severity getMaxSeverity() {
            // A missing stage report forces ERROR regardless of the recorded messages. For
            // example, if sync preparation fails and preloading never runs, the preload getter
            // returns null, so the result is ERROR even if the recorded maximum severity is only
            // WARNING. The activation report is part of this check too.
            if (
                    getSynchronisationPreparationReport() == null ||
                    getBundlePreloadingReport() == null ||
                    getActivationCheckingReport() == null ||
                    getBundleActivationReport() == null
            ) return Severity.ERROR;
            // All four stage reports are present, so the highest severity recorded by merged
            // messages decides.
            return maxSeverity;
        }

        @Override
        public String report() {
            // Sections appear in pipeline order, and any stage without a report prints "none".
            StringBuilder sb = new StringBuilder();

            // The standards section is printed only when the feature was allowed, matching the
            // condition under which preDeploymentActions runs that check.
            if (projectStandardsAllowed) {
                sb.append("prepare project standards check report:\n");
                if (getProjectStandardsCheckReport() != null) {
                    sb.append(getProjectStandardsCheckReport().report("\n"));
                } else {
                    sb.append("none");
                }
                sb.append("\n");
            }

            sb.append("prepare sync report:\n");
            if (getSynchronisationPreparationReport() != null) {
                sb.append(getSynchronisationPreparationReport().report("\n"));
            } else {
                sb.append("none");
            }
            sb.append("\n");

            sb.append("preload report:\n");
            if (getBundlePreloadingReport() != null) {
                sb.append(getBundlePreloadingReport().report("\n"));
            } else {
                sb.append("none");
            }
            sb.append("\n");

            sb.append("activate check report:\n");
            if (getActivationCheckingReport() != null) {
                // The activation check section starts with the bundle id that was checked.
                sb.append("bundleId: ").append(getActivationCheckingReport().bundleId).append("\n");
                sb.append(getActivationCheckingReport().report("\n"));
            } else {
                sb.append("none");
            }
            sb.append("\n");

            sb.append("activate report:\n");
            if (getBundleActivationReport() != null) {
                // The activation section states whether activation needed a migration before
                // listing its messages.
                sb.append("neededAMigration: ").append(getBundleActivationReport().neededAMigration).append("\n");
                sb.append(getBundleActivationReport().report("\n"));
            } else {
                sb.append("none");
            }
            sb.append("\n");

            return sb.toString();
        }

        @Override
        public void preHookFailure() {
            logger.error("Error during execution of pre deployment hooks. Bundle not activated.");
            // The flag is recorded on the inherited hook status so the outcome of the deployment
            // shows that a pre-hook failed.
            deploymentHookExecutionStatus.preHookFailed = true;
        }

        @Override
        public boolean preDeploymentActionsSucceeded() {
            // Every check stage must be free of fatal and error messages. The standards report is
            // read only when that feature is allowed, because the left side of the first
            // conjunction short-circuits otherwise.
            return
                (
                    !projectStandardsAllowed || !hasFatalOrErrorMessages(getProjectStandardsCheckReport())
                ) && !hasFatalOrErrorMessages(
                        getSynchronisationPreparationReport()
                )
                &&
                !hasFatalOrErrorMessages(getBundlePreloadingReport()) &&
                !hasFatalOrErrorMessages(getActivationCheckingReport());
        }
    }

    //endregion

    protected @NonNull InfoMessages prepareSyncOnAutomationNode(NodeConnection nodeConnection) {

        // Node failures are recorded as messages in this report rather than thrown, so callers
        // always receive a non-null report.
        InfoMessages report = new InfoMessages();
        // Two clients are opened. The admin client, created with no user, lists every project key
        // on the node. The proxy-user client lists, imports and creates bundles as the deploying
        // user. Both are closed when the block exits.
        try (
                AutomationNodeClient adminClient = automationNodeAdminClient(nodeConnection);
                AutomationNodeClient userClient = automationNodeProxyUserClient(nodeConnection);
        ) {
            // Starts as true and is cleared only when the project exists and already holds the
            // deployment's bundle.
            boolean needsImport = true;
            List<String> projectKeysOnAutomation = adminClient.getProjectKeys();
            boolean projectExists = false;

            if (projectKeysOnAutomation.contains(targetProjectKey)) {
                logger.infoV(
                        "Project %s already exists on automation node %s, checking if bundle needs import",
                        targetProjectKey, nodeConnection.getUrlWithIdIfExists()
                );
                projectExists = true;
                // check if bundle exists
                BundleInfoList bundleInfoList = userClient.listBundles(targetProjectKey);
                // Bundles are matched by exact bundle id. The first match ends the search and
                // skips the import.
                for (BundleInfoBase bundleInfo : bundleInfoList.bundles) {
                    if (getDeployment().bundleId.equals(bundleInfo.bundleId)) {
                        logger.infoV(
                                "Bundle %s already exists in project %s on automation node %s, no need to import",
                                getDeployment().bundleId, targetProjectKey, nodeConnection.getUrlWithIdIfExists()
                        );
                        needsImport = false;
                        break;
                    }
                }
            }

            if (needsImport) {
                // From this point, any exception other than APIErrorException is reported as a
                // fatal upload failure by the generic catch below.
                File bundle = publishedProjectsService.getPublishedPackageFileMandatory(getDeployment().publishedProjectKey, getDeployment().bundleId);

                // An existing project receives the bundle as a new import. A missing project is
                // created from this bundle as its first bundle.
                if (projectExists) {
                    logger.infoV(
                            "Importing bundle %s in project %s on automation node %s",
                            getDeployment().bundleId, targetProjectKey, nodeConnection.getUrlWithIdIfExists()
                    );
                    userClient.importBundle(
                            bundle,
                            targetProjectKey,
                            shouldAllowProjectKeyMismatchWhenImporting()
                    );
                } else {
                    logger.infoV(
                            "Project %s does not exist on automation node %s, creating project with initial bundle %s",
                            targetProjectKey, nodeConnection.getUrlWithIdIfExists(), getDeployment().bundleId
                    );

                    // Creation places the project in the deployment's folder and applies the
                    // infra's permission propagation and missing-user policies. The messages it
                    // returns are merged so that warnings reach the deployment report.
                    ProjectCreationFromInitialBundleResult creationResult = userClient.createWithInitialBundle(
                            bundle,
                            targetProjectKey,
                            getDeployment().projectFolderId,
                            getInfra().permissionsPropagationPolicy,
                            getInfra().failOnMissingUsersOrGroups
                    );
                    report.mergeFrom(creationResult.messages);
                }
            }
        } catch (APIErrorException e) {
            // An error returned by the node becomes an ERROR message with the remote-error code,
            // while any other failure becomes FATAL. Either outcome stops preDeploymentActions.
            handleErrorException(e, report, "upload", nodeConnection);
        } catch (Exception e) {
            logger.warnV(
                    e, "Upload bundle %s to project %s on automation node %s failed",
                    getDeployment().bundleId, targetProjectKey, nodeConnection.getUrlWithIdIfExists()
            );
            report.withFatal(
                    DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_UPLOAD_FAILED,
                    ExceptionUtils.getMessageWithCauses(e)
            );
        }
        return report;
    }

    /**
     * Allows a key mismatch when the bundle's origin is unknown, or when the target key differs
     * from the design project key. Example: a bundle from design project P1 deployed to P2 gives
     * true, and deployed to P1 gives false. The IOException propagates to
     * prepareSyncOnAutomationNode, which reports it as fatal.
     */
    private boolean shouldAllowProjectKeyMismatchWhenImporting() throws IOException {
        BundleOriginInfo bundleOriginInfo = this.publishedProjectsService.getBundleOriginInfo(
                getDeployment().publishedProjectKey,
                getDeployment().bundleId
        );
        if (bundleOriginInfo == null || bundleOriginInfo.designNodeInfo == null) {
            logger.infoV(
                    "Unable to get the original project key of bundle %s in project %s, therefore allowing project key mismatches by default",
                    getDeployment().bundleId,
                    getDeployment().publishedProjectKey
            );
            return true;
        } else {
            return !targetProjectKey.equals(bundleOriginInfo.designNodeInfo.projectKey);
        }
    }

    private void handleErrorException(Exception ex, @NonNull InfoMessages report, String action, NodeConnection nodeConnection) {
        // Uses the node's external URL, while the other log lines use getUrlWithIdIfExists. The
        // same text is logged and stored in the report with the exception's message chain
        // appended.
        String message = String.format(
                "Automation node %s returned an error when trying to %s bundle %s on project %s",
                nodeConnection.getExternalUrlWithIdIfExists(), action, getDeployment().bundleId, targetProjectKey
        );
        logger.warnV(ex, message);
        report.withErrorV(
                DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR,
                message + ": %s",
                ExceptionUtils.getMessageWithCauses(ex)
        );
    }

    /**
     * Prefixes the message details so that messages from several nodes can be told apart. Example:
     * for infra "prod" and node "n1", the prefix is "Message from automation node (infra: 'prod',
     * automation node: n1): ".
     */
    private void prefixInfoMessagesWithAutomationNodeDetails(InfoMessages messages, NodeConnection nodeConnection) {
        if (nodeConnection.automationNodeId == null) {
            messages.prefixMessageDetails(String.format(
                    "Message from automation node (infra: '%s'): ", getInfra().id
            ));
        } else {
            messages.prefixMessageDetails(String.format(
                    "Message from automation node (infra: '%s', automation node: %s): ",
                    getInfra().id, nodeConnection.automationNodeId
            ));
        }
    }

    protected @NonNull BundlePreloadingReport preloadOnAutomationNode(
            NodeConnection nodeConnection, SmartLogTailBuilder logTailBuilder
    ) throws InterruptedException {
        // This empty report is returned if a failure happens before the node's result is assigned,
        // with the error message added by the catch.
        BundlePreloadingReport report = new BundlePreloadingReport();
        try (AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection);) {
            // Settings and local variables are pushed to the node before the preload starts.
            saveSettings(client);
            setLocalVariables(client);
            BundlePreloadOptions preloadOptions = new BundlePreloadOptions();
            // Async mode makes startPreload return a future that waitCompletion follows,
            // forwarding node log lines to the tail builder with the node prefix. The anonymous
            // TypeToken keeps the generic type that Gson needs to deserialize the result.
            preloadOptions.async = true;

            FutureResponse<BundlePreloadingReport> futureResponse = client.startPreload(targetProjectKey, getDeployment().bundleId, preloadOptions);
            futureResponse = client.waitCompletion(
                    futureResponse,
                    new TypeToken<FutureResponse<BundlePreloadingReport>>() {},
                    logTailBuilder,
                    getAutomationNodeLogTailPrefix(nodeConnection)
            );
            // On success, the node's own report replaces the empty one.
            report = futureResponse.result;
            prefixInfoMessagesWithAutomationNodeDetails(report, nodeConnection);
        } catch (InterruptedException e) {
            logger.warnV(e, "project bundle preload interrupted");
            // Rethrown so that cancellation reaches the caller instead of becoming a report
            // message.
            throw e;
        } catch (Exception e) {
            handleErrorException(e, report, "preload", nodeConnection);
        }
        return report;
    }


    protected String getAutomationNodeLogTailPrefix(NodeConnection nodeConnection) {
        if (nodeConnection.automationNodeId == null) {
            // With no node id, only the infra id is shown. Example: infra "prod" gives
            // "[Automation node prod]: ".
            return String.format("[Automation node %s]: ", getInfra().id);
        } else {
            return String.format("[Infra %s, Automation node %s]: ", getInfra().id, nodeConnection.automationNodeId);
        }
    }

    protected @NonNull BundleActivationTestResult activateCheckOnAutomationNode_NT(
            NodeConnection nodeConnection
    ) throws InterruptedException {
        BundleActivationTestResult report = new BundleActivationTestResult();

        // During the check, this thread's log output is also appended to the deployment log file
        // and the infra update log file; the appenders are detached when the block exits. Because
        // the catch below covers every Exception, an interruption here is recorded as an error
        // message and is not rethrown.
        try (
                AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection);
                AutoClosableAppenderWrapper ignored1 = getDeploymentsService().appendThreadLogsToDeploymentLogFile(getDeployment());
                AutoClosableAppenderWrapper ignored2 =getDeploymentsService().appendThreadLogsToUpdateLogFile(getInfra(), getDeployment());
        ) {
            BundleActivationTestResult activationReport = client.activateCheck(targetProjectKey, getDeployment().bundleId);
            // The prefix is applied to the node's result before it is merged into the local
            // report.
            prefixInfoMessagesWithAutomationNodeDetails(activationReport, nodeConnection);
            report.mergeFrom( activationReport );
        } catch (Exception e) {
            handleErrorException(e, report, "activate-check", nodeConnection);
        }
        return report;
    }

    /**
     * Builds options from the deployment and its infra. A configuration problem is added as a
     * warning to the caller's additionalMessages instead of failing.
     */
    protected @NonNull BundleActivationOptions buildBundleActivationOptions(InfoMessages additionalMessages) {
        BundleActivationOptions bundleActivationOptions = new BundleActivationOptions();
        bundleActivationOptions.async = true;
        // ImmutableMap.copyOf takes a snapshot, so later changes to the deployment's scenario map
        // do not affect these options.
        bundleActivationOptions.scenariosActiveOnActivation = ImmutableMap.copyOf(getDeployment().scenariosToActivate);
        if (getInfra().overrideRunAsUser) {
            bundleActivationOptions.setRunAsUser = getInfra().getRunAsUserForTargetProject(getDeployment().getTargetProjectKey());
            // StringUtils.isEmpty covers both a null and an empty user, so an override with no
            // user configured for the target project only produces a warning.
            if (StringUtils.isEmpty(bundleActivationOptions.setRunAsUser)) {
                additionalMessages.withWarning(
                        BundleCodes.WARN_BUNDLE_ACTIVATE_INFRA_CONFIGURATION,
                        "Override of run as user activated, but no user configured for project " + getDeployment().getTargetProjectKey()
                );
            }
        }
        bundleActivationOptions.restartWebApps = getInfra().restartWebAppsOnUpdate;
        bundleActivationOptions.authorizedObjectsHandling = getInfra().authorizedObjectsHandling;
        return bundleActivationOptions;
    }

    protected @NonNull BundleActivationReport doDeploymentOnAutomationNode(
            NodeConnection nodeConnection,
            BundleActivationOptions bundleActivationOptions,
            SmartLogTailBuilder logTailBuilder
    ) throws IOException, InterruptedException {
        BundleActivationReport report = new BundleActivationReport();
        try (AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection);) {
            String log = "Starting activation of bundle " + getDeployment().bundleId + ", requested by user " + authCtx.getIdentifier();
            // Example log line: "Starting activation of bundle B1, requested by user u, on node
            // n1". The run-as sentence is appended only when a non-blank run-as user is set.
            if (nodeConnection.automationNodeId != null)
                log += ", on node " + nodeConnection.automationNodeId;
            if (StringUtils.isNotBlank(bundleActivationOptions.setRunAsUser))
                log += ". Activation will be performed as " + bundleActivationOptions.setRunAsUser + " on automation node.";
            logger.info(log);

            // As with preload, activation starts asynchronously and waitCompletion blocks until
            // the node's future finishes.
            FutureResponse<BundleActivationReport> fr = client.startActivate(targetProjectKey, getDeployment().bundleId, bundleActivationOptions);

            fr = client.waitCompletion(
                    fr,
                    new TypeToken<FutureResponse<BundleActivationReport>>() {},
                    logTailBuilder,
                    getAutomationNodeLogTailPrefix(nodeConnection)
            );
            // The cast makes the call use the mergeFrom overload that takes InfoMessages.
            report.mergeFrom((InfoMessages) fr.result);
            String endOfActivationMessage = "End of activation of bundle " + getDeployment().bundleId;
            if (nodeConnection.automationNodeId != null)
                endOfActivationMessage += " on node "+ nodeConnection.automationNodeId;
            logger.info(endOfActivationMessage);

            // Settings are written again after activation, so the deployment's container settings
            // and trigger flag are re-applied on top of whatever the activation left.
            saveSettings(client);
            prefixInfoMessagesWithAutomationNodeDetails(report, nodeConnection);
        } catch (InterruptedException e) {
            logger.warnV(e, "project bundle activate interrupted");
            // Rethrown so that cancellation reaches the caller; any other failure becomes an
            // activate error message.
            throw e;
        } catch (Exception e) {
            handleErrorException(e, report, "activate", nodeConnection);
        }
        return report;
    }

    public abstract TestingStatus getTestingStatus(@Nullable String projectKey, @Nullable String zoneId) throws IOException, CodedException;
    public abstract TestingStatus runTestScenarios(@Nullable String zoneId) throws CodedException, IOException;

    @Override
    protected VersionTag updateDeploymentTag() throws IOException {
        VersionTag updatedDeploymentTag;
        // The deployment is re-read by id inside the write transaction, so the increment starts
        // from the stored tag rather than from this manager's copy.
        try (RWTransaction tr = transactionService.beginWriteAsLoggedInUser(authCtx);) {
            String identifier = authCtx.getIdentifier();
            AbstractProjectDeployment deployment = projectDeploymentsService.getDeploymentDAO().getMandatory(getDeployment().id);
            // The new tag is built from the stored tag and the caller's identifier.
            updatedDeploymentTag = VersionTag.increment(deployment.deploymentTag, identifier);
            deployment.deploymentTag = updatedDeploymentTag;

            String deployAsUserForTargetProject = getInfra().getDeployAsUserForTargetProject(getDeployment().getTargetProjectKey());
            // Records the configured deploy-as user only when it is set and differs from the
            // caller. Example: caller "alice" with deploy-as user "svc" adds deployedAsUser=svc;
            // if the deploy-as user is "alice" or absent, nothing is added.
            if (deployAsUserForTargetProject != null && !StringUtils.equals(deployAsUserForTargetProject, identifier)) {
                // add the real deployer user id to the deployment tag
                deployment.deploymentTag.putExtendedProperty("deployedAsUser", deployAsUserForTargetProject);
            }

            projectDeploymentsDAO.save(deployment);
            tr.commit("Updated deploymentTag");
        }
        // Returned only after the commit; an exception before the commit propagates and no tag is
        // returned.
        return updatedDeploymentTag;
    }

    protected boolean isProjectPresentOnAutomationNode(NodeConnection nodeConnection) {
        // Any failure, including an unreachable node, is logged and treated as the project being
        // absent.
        try (AutomationNodeClient client = automationNodeProxyUserClient(nodeConnection)) {
            return client.getProjects().stream().anyMatch(p -> p.projectKey.equals(targetProjectKey));
        } catch (Exception e) {
            logger.errorV(e, "Unable to retrieve projects from automation node id %s", nodeConnection.automationNodeId);
            return false;
        }
    }

    //region private methods

    private void saveSettings(AutomationNodeClient client) throws IOException {
        // Read-modify-write of the node's settings. Only bundleContainerSettings and the
        // disableAutomaticTriggers flag inside "settings" are replaced; the other fields in the
        // returned JSON are sent back as they were read.
        JsonObject settings = client.getSettings(this.targetProjectKey);
        settings.add("bundleContainerSettings", JSON.toJsonElement(getDeployment().getBundleContainerSettings(getInfra())));

        ProjectSettings projectSettings = JSON.parse(settings.get("settings"), ProjectSettings.class);
        projectSettings.disableAutomaticTriggers = getDeployment().disableAutomaticTriggers;
        settings.add("settings", JSON.toJsonElement(projectSettings));

        client.saveSettings(this.targetProjectKey, settings);
    }

    private InfoMessages getInfraWrongTypeWarnings() {
        // Runs a full infra status check with the deployer's connect and socket timeouts, then
        // keeps only the wrong-type messages.
        InfoMessages infraStatus = getInfra()
                .getInfraManager(
                        this.authCtx,
                        DeployerUtils.getInfraConnectTimeout(),
                        DeployerUtils.getInfraSocketTimeout()
                )
                .checkInfraStatus();
        InfoMessages wrongTypeWarnings = new InfoMessages();
        infraStatus.messages
                .stream()
                .filter(message -> DeployerCodes.ERR_PROJECT_DEPLOYER_INFRA_WRONG_TYPE.getCode().equals(message.code))
                .forEach(wrongTypeWarnings::addMessage);
        return wrongTypeWarnings;
    }

    private void setLocalVariables(AutomationNodeClient client) throws IOException {
        // Read-modify-write: each of the deployment's local variables is added to the node's local
        // variables, and node variables that the deployment does not name are kept.
        ProjectVariables variables = client.getVariables(this.targetProjectKey);
        for (String variableName : getDeployment().localVariables.keySet()) {
            variables.local.add(variableName, getDeployment().localVariables.get(variableName));
        }
        client.saveVariables(this.targetProjectKey, variables);
    }

    /**
     * FATAL is detected through anyFatal and ERROR through the recorded maximum severity, so a
     * report whose worst message is WARNING passes.
     */
    private static boolean hasFatalOrErrorMessages(@NonNull InfoMessages infoMessages) {
        return infoMessages.anyFatal() ||
                infoMessages.maxSeverity == Severity.ERROR;
    }

    /**
     * The null user gives a node-level client that is not tied to the deploying user; it is used
     * only to list project keys.
     */
    private AutomationNodeClient automationNodeAdminClient(NodeConnection nodeConnection) throws CodedException {
        return AutomationNodeClient.automationNodeClient(
                nodeConnection,
                null,
                DeployerUtils.getInfraConnectTimeout(),
                DeployerUtils.getInfraSocketTimeout()
        );
    }

    /**
     * The client acts as the deploying user for the target project, with the user lookup delegated
     * to the infra's settings; all bundle, settings and variable calls here go through it.
     */
    protected AutomationNodeClient automationNodeProxyUserClient(NodeConnection nodeConnection) throws CodedException {
        return AutomationNodeClient.automationNodeOverridableProxyUserClient(
                this.authCtx,
                getInfra(),
                nodeConnection,
                this.targetProjectKey,
                DeployerUtils.getInfraConnectTimeout(),
                DeployerUtils.getInfraSocketTimeout()
        );
    }

    //endregion

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.automation.manager");

}
