/*
 * Deploys one project deployment to an automation node in steps: prepare sync makes sure the
 * target project exists and holds the bundle, uploading the published package if needed; preload
 * pushes settings and local variables and then preloads; an activation check follows; activation
 * then saves the deployment's tag when it reports no error. Preload and activation use a
 * proxy-user client that is opened and closed inside each call, while prepare sync also opens an
 * admin client to list project keys. The three async steps wrap their work in a SimpleFutureThread
 * run by FutureService, with a log tail builder as the job's log. The single-step sync chains the
 * four steps, waiting for each one and stopping after prepare, preload or check if that step
 * reports a fatal message or maximum severity ERROR.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.common.server.APIError.APIErrorException;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.config.AutomationNodeInfra;
import com.daltetra.dip.apideployer.datamodel.config.BundleOriginInfo;
import com.daltetra.dip.apideployer.datamodel.config.ProjectDeployment;
import com.daltetra.dip.apideployer.published.PublishedProjectsService;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.InfoMessage.Severity;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.projects.importexport.AbstractBundleService.BundleActivationOptions;
import com.daltetra.dip.projects.importexport.AutomationNodeClient;
import com.daltetra.dip.projects.importexport.BundleActivator.BundleActivationReport;
import com.daltetra.dip.projects.importexport.BundleCodes;
import com.daltetra.dip.projects.importexport.BundlePreloader.BundlePreloadingReport;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.model.BundleActivationTestResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ScenarioReportsService.ScenarioDays;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.VariablesService.ProjectVariables;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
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
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Gateway to an Automation node, responsible for deploying
 * a project deployment object (we call 'sync' the process of
 * deploying to an automation node).
 */
public class ProjectDeploymentManager {
    /**
     * Result of each step of a single-step sync; fields for steps not reached because an earlier
     * step failed stay null.
     */
    static class PreparePreloadAndActivateReport {
        InfoMessages prepareSyncReport;
        InfoMessages preloadReport;
        BundleActivationTestResult activateCheckReport;
        BundleActivationReport activateReport;
    }

    /**
     * Shared by all managers and wrapped for synchronized access; a deployment's id is removed
     * from it as soon as its prepare sync is started.
     */
    public static final Set<String> neverEverDeployed = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Formats dates in ISO year-month-day form.
     */
    private static final DateTimeFormatter DATE_FORMATTER = ISODateTimeFormat.date();

    /**
     * These injected services are filled by the autowire call at the end of the constructor, not
     * by constructor arguments.
     */
    @Autowired
    private PublishedProjectsService publishedProjectsService;

    @Autowired
    private FutureService futureService;

    @Autowired
    protected TransactionService transactionService;

    @Autowired
    protected ProjectDeploymentsDAO projectDeploymentsDAO;

    /**
     * Fixed for the life of the manager; every remote call is aimed at this infra and target
     * project.
     */
    private final AuthCtx authCtx;
    private final ProjectDeployment deployment;
    private final AutomationNodeInfra infra;
    private final String targetProjectKey;

    ProjectDeploymentManager(AuthCtx authCtx, ProjectDeployment deployment, AutomationNodeInfra infra) {
        this.authCtx = authCtx;
        this.deployment = deployment;
        // The target key is read once here, so a later change to the deployment's target key does
        // not redirect this manager.
        this.targetProjectKey = deployment.getTargetProjectKey();
        this.infra = infra;
        // Runs last so the services are injected before any method can use them.
        SpringUtils.getInstance().autowire(this);
    }

    /*
     * Sync methods
     */

    FutureResponse<InfoMessages> startPrepareSync_NT() throws Exception {
        // Removed before the job is scheduled, so the id leaves the set even if the sync later
        // fails.
        neverEverDeployed.remove(this.deployment.id);

        logger.info("Prepare sync of " + JSON.json(deployment));
        DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        // The anonymous thread supplies compute, a payload naming the job and the log tail; the
        // TypeToken carries the full generic response type, which erasure would otherwise lose.
        return futureService.runFuture(new SimpleFutureThread<InfoMessages>(authCtx) {
            @Override
            protected InfoMessages compute() {
                return prepareSync();
            }

            @Override
            public FuturePayload getPayload() {
                // The payload's type string and label, which includes the deployment id, identify
                // this job among running futures.
                return FuturePayload.newSimple("sync_automation_node_deployment", "Sync automation node deployment: " + deployment.id);
            }

            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<InfoMessages>>() {
        });
    }

    /* The goal of 'upload' is to ensure that the target project exists, and that the
     * bundle we want to deploy is present on the automation node.
     * 
     * This operation IS idempotent: it first checks if the project and the bundle exist, and if
     * they do, just returns.
     *  */
    private InfoMessages prepareSync() {
        // Failures are recorded in this report instead of thrown, so an empty report means the
        // project and bundle are now in place.
        final InfoMessages report = new InfoMessages();
        // The admin client is used only to list project keys; listing bundles, importing and
        // creating go through the proxy-user client, so they run with that user's rights.
        try (AutomationNodeClient adminClient = automationNodeAdminClient()) {
            boolean projectExists = false;
            try (AutomationNodeClient client = automationNodeProxyUserClient()) {
                {
                    final List<String> projectKeysOnAutomation = adminClient.getProjectKeys();
                    // Example: if the target key PROJ is listed, PROJ's bundles are scanned; if it
                    // is absent, the scan is skipped and the project is created below.
                    if (projectKeysOnAutomation.contains(targetProjectKey)) {
                        logger.infoV("Project %s already exists on automation node, checking if bundle needs import", targetProjectKey, authCtx.getIdentifier());
                        projectExists = true;
                        CommonBundleUtils.BundleInfoList bundleInfoList = client.listBundles(targetProjectKey);
                        for (CommonBundleUtils.BundleInfoBase bundleInfo : bundleInfoList.bundles) {
                            // only the bundle ID is checked
                            if (deployment.bundleId.equals(bundleInfo.bundleId)) {
                                logger.infoV("Bundle %s already exists in project %s on automation node, no need to import", deployment.bundleId, targetProjectKey);
                                return report; // Both bundle and project exist, nothing else to do
                            }
                        }
                    }
                }

                // The package file is fetched only after the existence check, so re-running a
                // finished sync never touches it; any exception here reaches the generic catch
                // below.
                final File bundle = publishedProjectsService.getPublishedPackageFileMandatory(deployment.publishedProjectKey, deployment.bundleId);
                if (projectExists) {
                    logger.infoV("Importing bundle %s in project %s on automation node", deployment.bundleId, targetProjectKey);
                    // Adds the bundle to the existing project; the mismatch flag decides whether a
                    // bundle built from another project key is accepted.
                    client.importBundle(bundle, targetProjectKey, shouldAllowProjectKeyMismatchWhenImporting());
                } else {
                    logger.infoV("Project %s does not exist on automation node, creating project with initial bundle %s", targetProjectKey, deployment.bundleId);
                    // Creates the project from the bundle, in the deployment's project folder and
                    // with the infra's permissions propagation policy.
                    client.createWithInitialBundle(
                        bundle,
                        this.targetProjectKey,
                        this.deployment.projectFolderId,
                        this.infra.permissionsPropagationPolicy
                    );
                }
            }
        } catch (APIErrorException e) {
            // Remote API errors become ERROR messages and any other exception a FATAL upload
            // failure; either one stops a single-step sync.
            handleApiErrorException(e, report, "upload");
        } catch (Exception e) {
            logger.warnV(e, "Upload bundle %s to project %s on automation node %s failed", deployment.bundleId, targetProjectKey, infra.getConnectionInfo().url);
            report.withFatal(DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_UPLOAD_FAILED, ExceptionUtils.getMessageWithCauses(e));
        }
        return report;
    }

    /**
     * True when the target key differs from the key of the design-node project the bundle came
     * from: a bundle from PROJ deployed as PROJ_PROD gives true, deployed as PROJ gives false, and
     * unknown origin gives true.
     */
    private boolean shouldAllowProjectKeyMismatchWhenImporting() throws IOException {
        final BundleOriginInfo bundleOriginInfo = this.publishedProjectsService.getBundleOriginInfo(this.deployment.publishedProjectKey,
            this.deployment.bundleId);
        if (bundleOriginInfo != null && bundleOriginInfo.designNodeInfo != null) {
            return !this.targetProjectKey.equals(bundleOriginInfo.designNodeInfo.projectKey);
        } else {
            logger.infoV(
                "Unable to get the original project key of bundle %s in project %s, therefore allowing project key mismatches by default", this.deployment.bundleId,
                this.deployment.publishedProjectKey);
            return true;
        }
    }

    /**
     * Shared by upload, preload and activate: the action verb goes into the message, which is
     * logged with the exception and added as an error with the exception's causes appended.
     */
    private void handleApiErrorException(APIErrorException ex, final InfoMessages report, final String action) {
        final String message = String.format("Automation node %s returned an error when trying to %s bundle %s on project %s",
            infra.getConnectionInfo().externalUrl, action, deployment.bundleId, targetProjectKey);
        logger.warnV(ex, message);
        report.withErrorV(DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR, message + ": %s", ExceptionUtils.getMessageWithCauses(ex));
    }

    /**
     * Marks remote messages with the infra id so they stay distinguishable once merged with local
     * ones.
     */
    private void prefixInfoMessagesWithAutomationNodeDetails(InfoMessages messages) {
        messages.prefixMessageDetails(String.format("Message from automation node (infra: '%s'): ", infra.id));
    }

    /*
     * Start an asynchronous preload of the bundle on the automation node
     */
    FutureResponse<BundlePreloadingReport> startPreload_NT() throws Exception {
        // Preload is started as its own job so the caller can poll its id instead of blocking.
        logger.infoV("Preload bundle %s on automation node project %s", deployment.bundleId, targetProjectKey);
        DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<BundlePreloadingReport>(authCtx) {
            @Override
            protected BundlePreloadingReport compute() throws Exception {
                return preload(logTailBuilder);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("preload_project_deployment", "Preload project deployment: " + deployment.id);
            }

            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<BundlePreloadingReport>>() {
        });
    }

    /**
     * Settings and local variables are pushed before the preload is started, so the node preloads
     * with the deployment's container settings, trigger flag and variables; only API errors become
     * a report, other IOExceptions fail the job.
     */
    private BundlePreloadingReport preload(DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException {
        try (AutomationNodeClient client = automationNodeProxyUserClient()) {
            saveSettings(client);
            setLocalVariables(client);
            FutureResponse<BundlePreloadingReport> futureResponse = client.startPreload(targetProjectKey, deployment.bundleId);
            // Copies the node's log lines into this job's log so they show up locally.
            if (futureResponse.log != null) {
                futureResponse.log.lines.forEach(logTailBuilder::appendLine);
            }
            BundlePreloadingReport report = futureResponse.result;
            prefixInfoMessagesWithAutomationNodeDetails(report);
            return report;
        } catch (APIErrorException e) {
            BundlePreloadingReport report = new BundlePreloadingReport();
            handleApiErrorException(e, report, "preload");
            return report;
        }
    }

    /**
     * Runs synchronously rather than as a job; any exception goes straight to the caller.
     */
    BundleActivationTestResult activateCheck_NT() throws IOException {
        try (AutomationNodeClient client = automationNodeProxyUserClient()) {
            BundleActivationTestResult bundleActivationTestResult = client.activateCheck(targetProjectKey, deployment.bundleId);
            prefixInfoMessagesWithAutomationNodeDetails(bundleActivationTestResult);
            return bundleActivationTestResult;
        }
    }

    FutureResponse<BundleActivationReport> startActivate_NT() throws Exception {
        logger.infoV("Activate bundle %s on automation node project %s", deployment.bundleId, targetProjectKey);
        DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<BundleActivationReport>(authCtx) {
            @Override
            protected BundleActivationReport compute() throws Exception {
                return activate();
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("activate_project_deployment", "Activate project deployment: " + deployment.id);
            }

            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<BundleActivationReport>>() {
        });
    }

    /**
     * Builds activation options from the deployment's scenario map and, when the infra overrides
     * the run-as user, the user set for this target project.
     */
    private BundleActivationReport activate() throws IOException {
        BundleActivationOptions bundleImportOptions = new BundleActivationOptions();
        InfoMessages additionalMessages = new InfoMessages();
        bundleImportOptions.scenariosActiveOnActivation = ImmutableMap.copyOf(deployment.scenariosToActivate);

        if (infra.overrideRunAsUser) {
            bundleImportOptions.setRunAsUser = infra.getRunAsUserForTargetProject(deployment.getTargetProjectKey());
            // A missing user only adds a warning; activation still goes ahead with the empty
            // value.
            if (StringUtils.isEmpty(bundleImportOptions.setRunAsUser)) {
                additionalMessages.withWarning(
                    BundleCodes.WARN_BUNDLE_ACTIVATE_INFRA_CONFIGURATION,
                    "Override of run as user activated, but no user configured for project " + deployment.getTargetProjectKey()
                );
            }
        }
        try (AutomationNodeClient client = automationNodeProxyUserClient()) {
            BundleActivationReport result = client.startActivate(targetProjectKey, deployment.bundleId, bundleImportOptions).result;
            // Settings are written again after activation, reapplying the deployment's container
            // settings and trigger flag to the activated project.
            saveSettings(client);
            prefixInfoMessagesWithAutomationNodeDetails(result);
            // Local warnings are merged before summarize so that maxSeverity takes them into
            // account.
            result.mergeFrom(additionalMessages);
            result.summarize();

            // Only ERROR blocks the tag update; a report whose worst message is a warning still
            // counts as a successful deployment.
            if (result.maxSeverity != Severity.ERROR) {
                logger.debug("Deployment completed without error, updating deploymentTag");
                this.updateDeploymentTag();
            } else {
                logger.warn("Deployment completed with error, not updating deploymentTag");
            }

            return result;
        } catch (APIErrorException e) {
            // On a remote API error the tag is left unchanged, and the run-as warning is still
            // kept in the report.
            BundleActivationReport report = new BundleActivationReport();
            handleApiErrorException(e, report, "activate");
            report.mergeFrom(additionalMessages);
            return report;
        }
    }

    /**
     * Bumps the deployment's version tag with the caller's identifier and saves the deployment
     * inside a write transaction opened as the logged-in user; commit is called only after the
     * save.
     */
    private void updateDeploymentTag() throws IOException {
        try (RWTransaction tr = transactionService.beginWriteAsLoggedInUser(this.authCtx)) {
            String identifier = authCtx.getIdentifier();
            deployment.deploymentTag = VersionTag.increment(deployment.deploymentTag, identifier);
            String deployAsUserForTargetProject = infra.getDeployAsUserForTargetProject(deployment.getTargetProjectKey());
            if (deployAsUserForTargetProject != null && !StringUtils.equals(deployAsUserForTargetProject, identifier)) {
                // When the deployment is performed on behalf of another user, it can be ambiguous
                // to know _who_ triggered the deployment. This records who at least "owns" the rights of that deployment.
                deployment.deploymentTag.putExtendedProperty("deployedAsUser", deployAsUserForTargetProject);
            }
            projectDeploymentsDAO.save(deployment);
            tr.commit("Updated deploymentTag");
        }
    }

    /**
     * Read-modify-write of the node's project settings: bundleContainerSettings is replaced as a
     * whole, and the nested settings object is parsed so that only disableAutomaticTriggers is
     * changed before it is written back.
     */
    private void saveSettings(AutomationNodeClient client) throws IOException {
        JsonObject settings = client.getSettings(targetProjectKey);
        settings.add("bundleContainerSettings", JSON.toJsonElement(deployment.bundleContainerSettings));

        SerializedProject.ProjectSettings projectSettings = JSON.parse(settings.get("settings"), SerializedProject.ProjectSettings.class);
        projectSettings.disableAutomaticTriggers = deployment.disableAutomaticTriggers;
        settings.add("settings", JSON.toJsonElement(projectSettings));

        client.saveSettings(targetProjectKey, settings);
    }

    /**
     * Each deployment variable is added onto the local variables read from the node, then the
     * whole set is saved back in one call.
     */
    private void setLocalVariables(AutomationNodeClient client) throws IOException {
        ProjectVariables variables = client.getVariables(targetProjectKey);
        for (String variableName : deployment.localVariables.keySet()) {
            variables.local.add(variableName, deployment.localVariables.get(variableName));
        }
        client.saveVariables(targetProjectKey, variables);
    }

    /**
     * True when any message is fatal or the highest severity is ERROR; warnings alone do not stop
     * a sync.
     */
    private static boolean hasFatalOrErrorMessages(InfoMessages infoMessages) {
        return infoMessages.anyFatal() || infoMessages.maxSeverity == Severity.ERROR;
    }

    /*
     * Runs prepare-sync, preload, activation check and activation in sequence,
     * stopping after the first of the first three steps that reports errors
     */
    FutureResponse<PreparePreloadAndActivateReport> startSingleStepSync_NT() throws Exception {
        logger.info("Execute single-step sync of  " + JSON.json(deployment));
        DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<PreparePreloadAndActivateReport>(authCtx) {
            @Override
            protected PreparePreloadAndActivateReport compute() throws Exception {
                // Returned early when a step fails, so later fields stay null.
                PreparePreloadAndActivateReport report = new PreparePreloadAndActivateReport();
                // Each step runs as its own job and this thread waits for its final response, so
                // the steps run strictly in order.
                FutureResponse<InfoMessages> prepareSyncReport = futureService.waitForFinalResponse(startPrepareSync_NT().jobId);
                report.prepareSyncReport = prepareSyncReport.result;
                if (hasFatalOrErrorMessages(report.prepareSyncReport)) {
                    return report;
                }

                FutureResponse<InfoMessages> preloadReport = futureService.waitForFinalResponse(startPreload_NT().jobId);
                report.preloadReport = preloadReport.result;
                // Only the preload's remote log is copied into this job's log.
                if (preloadReport.log != null) {
                    preloadReport.log.lines.forEach(logTailBuilder::appendLine);
                }
                if (hasFatalOrErrorMessages(report.preloadReport)) {
                    return report;
                }

                // Runs inline because the check is synchronous.
                report.activateCheckReport = activateCheck_NT();
                if (hasFatalOrErrorMessages(report.activateCheckReport)) {
                    return report;
                }

                // The last step's result is stored as is, with no severity check.
                FutureResponse<BundleActivationReport> activateReport = futureService.waitForFinalResponse(startActivate_NT().jobId);
                report.activateReport = activateReport.result;
                return report;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("start_single_step_project_deployment", "Single-step sync of project deployment: " + deployment.id);
            }

            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<PreparePreloadAndActivateReport>>() {
        });
    }

    /**
     * The date strings are passed to the node unchanged; nothing is parsed or checked here.
     */
    ScenarioDays retrieveScenarioRunsWithinDateRange_NT(String fromDate, String toDate) throws IOException {
        try (AutomationNodeClient client = automationNodeProxyUserClient()) {
            return client.getScenarioRunsWithinDateRange(targetProjectKey, fromDate, toDate);
        }
    }

    /**
     * Built only from the infra's connection info, with no user context.
     */
    private AutomationNodeClient automationNodeAdminClient() {
        return new AutomationNodeClient(infra.getConnectionInfo());
    }

    /**
     * Bound to the caller's auth context, the infra and the target project key.
     */
    private AutomationNodeClient automationNodeProxyUserClient() {
        return AutomationNodeClient.automationNodeOverridableProxyUserClient(this.authCtx, this.infra, this.targetProjectKey);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.automation.manager");
}
