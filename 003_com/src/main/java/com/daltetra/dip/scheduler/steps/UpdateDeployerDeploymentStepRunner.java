/*
 * Runs a scenario step that moves a deployer deployment to a new published version and records the
 * result in a report item. The two StepMeta constants register the step types and build either the
 * API-service variant or the project variant. The variants differ only in the deployments service,
 * infra service and client they return from the three abstract hooks. run expands the step's
 * variables, then branches on the configured deployer mode. In local mode it optionally checks
 * governance, switches the version in a write transaction and waits for the sync job; in remote
 * mode the client checks governance, switches the version and triggers the update. Governance
 * errors abort the step, and governance warnings turn a successful outcome into WARNING.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.client.APIDeployerClient;
import com.daltetra.dip.apideployer.client.AbstractDeployerClient;
import com.daltetra.dip.apideployer.client.ProjectDeployerClient;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.deployments.AbstractDeploymentsService;
import com.daltetra.dip.apideployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.apideployer.infra.AbstractInfrasService;
import com.daltetra.dip.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.apideployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class UpdateDeployerDeploymentStepRunner implements StepRunner {

    /**
     * Raw step settings as saved; both ids may hold variable references that run expands against
     * the project's variables before use.
     */
    static class UpdateDeployerDeploymentStepParams implements StepParams {
        String deploymentId;
        String newVersionId;
    }

    private static abstract class META implements StepMeta {
        @Override public Class<? extends StepParams> paramsClass() { return UpdateDeployerDeploymentStepParams.class; }

        /**
         * A blank deployment id gives just "Update deployment"; an id of "dep1" gives "Update
         * deployment dep1".
         */
        @Override public String buildName(Step step) {
            UpdateDeployerDeploymentStepParams params = step.getParamsAs(UpdateDeployerDeploymentStepParams.class);
            String name = "Update deployment";
            if (StringUtils.isNotBlank(params.deploymentId)) {
                name += " " + params.deploymentId;
            }
            return name;
        }

        /**
         * Unlike buildName there is no blank check, so a null id is concatenated as the text
         * "null".
         */
        @Override public String buildId(Step step) {
            UpdateDeployerDeploymentStepParams params = step.getParamsAs(UpdateDeployerDeploymentStepParams.class);
            return "deploy " + params.deploymentId;
        }

        /**
         * No preparation is needed before saving this step type.
         */
        @Override public void prepareForSave(Step step) { }

        /**
         * Returns null for every step, so this step type reports no unavailable plugin components.
         */
        @Override public StepMeta.UnavailableStepInfo checkStepForDeletedPluginComponents(Scenario sc, Step step, PluginUsagesInspector pluginUsagesInspector) { return null; }
    }

    /**
     * Step type for API-service deployments; the runner it builds reads deployments and infras
     * from the API-node services and uses the API deployer client in remote mode.
     */
    public static final StepMeta API_DEPLOYER_META = new META() {
        @Override public String getType() { return "update_apideployer_deployment"; }

        @Override public StepRunner buildRunner(Scenario scenario, Step step) {
            return new UpdateApiDeployerDeploymentStepRunner(scenario, step, step.getParamsAs(UpdateDeployerDeploymentStepParams.class));
        }
    };

    /**
     * Step type for project deployments; same flow as the API variant but backed by the project
     * deployments service, automation-node infras and the project deployer client.
     */
    public static final StepMeta PROJECT_DEPLOYER_META = new META() {
        @Override public String getType() { return "update_projectdeployer_deployment"; }

        @Override public StepRunner buildRunner(Scenario scenario, Step step) {
            return new UpdateProjectDeployerDeploymentStepRunner(scenario, step, step.getParamsAs(UpdateDeployerDeploymentStepParams.class));
        }
    };

    private final UpdateDeployerDeploymentStepParams params;
    private final Step step;
    private final Scenario scenario;
    /**
     * Either "api" or "project", set by the variant constructors and copied into the report item
     * so the report shows which deployer was used.
     */
    private final String deployerType;

    /**
     * The injected services below are used only by run, for variable expansion, waiting on the
     * sync job, transactions, flow events and governance settings.
     */
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;


    static public class UpdateApiDeployerDeploymentStepRunner extends UpdateDeployerDeploymentStepRunner {
        UpdateApiDeployerDeploymentStepRunner(Scenario scenario, Step step, UpdateDeployerDeploymentStepParams params) {
            super(scenario, step, params, "api");
        }

        /**
         * Looked up from the Spring context on each call rather than injected.
         */
        @Override AbstractDeploymentsService getDeploymentsService() { return SpringUtils.getBean(APIServiceDeploymentsService.class); }
        @Override APIDeployerClient getDeployerClient(GeneralSettingsDAO.GeneralSettings gs, AuthCtx runAsUser) { return new APIDeployerClient(gs.deployerClientSettings.getRef(), runAsUser); }
        @Override AbstractInfrasService getInfrasService() { return SpringUtils.getBean(ApiNodeInfrasService.class); }
    }

    static public class UpdateProjectDeployerDeploymentStepRunner extends UpdateDeployerDeploymentStepRunner {
        UpdateProjectDeployerDeploymentStepRunner(Scenario scenario, Step step, UpdateDeployerDeploymentStepParams params) {
            super(scenario, step, params, "project");
        }

        @Override ProjectDeploymentsService getDeploymentsService() { return SpringUtils.getBean(ProjectDeploymentsService.class); }
        @Override ProjectDeployerClient getDeployerClient(GeneralSettingsDAO.GeneralSettings gs, AuthCtx runAsUser) { return new ProjectDeployerClient(gs.deployerClientSettings.getRef(), runAsUser); }
        @Override AbstractInfrasService getInfrasService() { return SpringUtils.getBean(AutomationNodeInfrasService.class); }
    }

    /**
     * Package-private, so runners are created only through the two nested variants built by the
     * StepMeta constants.
     */
    UpdateDeployerDeploymentStepRunner(Scenario scenario, Step step, UpdateDeployerDeploymentStepParams params, String type) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
        this.deployerType = type;
    }

    /**
     * The three hooks pick the concrete services for the local branch and the client for the
     * remote branch of run.
     */
    abstract AbstractDeploymentsService getDeploymentsService();
    abstract AbstractDeployerClient getDeployerClient(GeneralSettingsDAO.GeneralSettings gs, AuthCtx runAsUser);
    abstract AbstractInfrasService getInfrasService();

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.infoV("Start step %s", step.name);

        VariablesContext variablesContext = variablesService.getContext(scenario.getProjectKey());

        // From here on only the expanded ids are used, both in calls and in the report and flow
        // event.
        String deploymentId = variablesContext.expand(params.deploymentId);
        String newVersionId = variablesContext.expand(params.newVersionId);

        // Built before the try so that the catch and finally blocks can mark and record it,
        // whichever branch fails.
        ReportItem.ActivatedPublishedPackage activatedItem = new ReportItem.ActivatedPublishedPackage(new ReportTargetItem.DeploymentItem(deploymentId))
                .withPublishedPackageId(newVersionId)
                .withDeployerType(deployerType);

        // Set by either branch when at least one governance warning is found, and read after the
        // switch to pick WARNING over SUCCESS.
        boolean hasWarnings = false;
        try {

            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();

            // The mode decides whether the deployer runs in this instance (LOCAL), is reached
            // through an HTTP client (REMOTE), or is turned off.
            switch (ref.mode) {
                case LOCAL:
                    AbstractDeploymentsService deploymentsService = getDeploymentsService();

                    // Governance checks run only when the governance integration setting is
                    // enabled; otherwise the version is switched without them.
                    if (generalSettingsDAO.getUnsafeAutoTXN().governIntegrationSettings.getRef().enabled) {
                        AbstractInfrasService infrasService = getInfrasService();

                        AbstractDeployment deployment;
                        AbstractInfraBasicInfo infraBasicInfo;

                        // The deployment settings and the infra's light status are read together
                        // under one read transaction, which is closed before the governance query
                        // runs.
                        try(Transaction readTransaction = transactionService.beginRead()) {
                            deployment = deploymentsService.getSettingsMandatoryUnsafe_Check(deploymentId, stepRun.getScenarioRun().runAsUser);
                            infraBasicInfo = infrasService.getLightStatusUnsafe_Check(deployment.infraId, stepRun.getScenarioRun().runAsUser).infraBasicInfo;
                        }
                        // Asks about the deployment's published item with the new version as the
                        // single candidate, for the infra the deployment targets.
                        InfoMessage.InfoMessages localInfoMessages = deploymentsService.getGovernanceMessages_NT(infraBasicInfo, deployment.getPublishedItemId(), Collections.singletonList(newVersionId), stepRun.getScenarioRun().runAsUser);

                        // A governance error stops the step before the version is switched; the
                        // catch below marks the report item FAILED.
                        if(localInfoMessages.error) {
                            throw new CodedException(DeployerCodes.ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS, localInfoMessages.report());
                        }

                        WarningsContext localWarningsContext = new WarningsContext();

                        // Only WARNING-severity messages become warnings; messages of other
                        // severities are not copied into the report.
                        for (InfoMessage infoMessage : localInfoMessages.messages) {
                            if (InfoMessage.Severity.WARNING.equals(infoMessage.severity)) {
                                localWarningsContext.addWarning(WarningsContext.WarningType.GOVERNANCE_ISSUE, infoMessage.message, logger);
                            }
                        }

                        // Warnings are attached only when at least one was collected, so an empty
                        // list never marks the outcome as WARNING.
                        if (localWarningsContext.getTotalCount() > 0) {
                            activatedItem.withWarnings(localWarningsContext.getOutput());
                            hasWarnings = true;
                        }
                    }

                    // The switch is persisted in a write transaction opened as the scenario's
                    // run-as user, and the commit message names the deployment, the version and
                    // the scenario.
                    try(RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(stepRun.getScenarioRun().runAsUser)) {
                        deploymentsService.switchVersion(deploymentId, newVersionId, stepRun.getScenarioRun().runAsUser);
                        rwt.commit("Updated deployment " + deploymentId + " to " + newVersionId + " from scenario " + stepRun.getScenarioRun().getScenario().id);
                    }

                    logger.info("Updated deployment definition, starting sync");

                    // The start time is stamped only here and at the matching remote line, so
                    // failures in governance checks or the switch leave the item without a start
                    // and the finally block skips the flow event.
                    activatedItem.withStart(DateTime.now().getMillis());
                    // Launches the sync as a job and returns a future; the next wait blocks on its
                    // job id until the final response, which is then logged.
                    FutureResponse<?> resp = deploymentsService.executeOneStepSync_NT_Check(stepRun.getScenarioRun().runAsUser, deploymentId);

                    logger.info("Waiting for update to complete");
                    resp = futureService.waitForFinalResponse(resp.jobId);

                    logger.infoV("Update response: %s", JSON.pretty(resp));
                    break;
                case REMOTE:
                    // The client is closed by try-with-resources once the remote calls finish or
                    // fail.
                    try(AbstractDeployerClient dac = getDeployerClient(gs, stepRun.getScenarioRun().runAsUser)) {

                        // The remote deployer evaluates governance from the deployment id and
                        // version, so no local read transaction is needed here.
                        InfoMessage.InfoMessages remoteInfoMessages = dac.getGovernanceStatus(deploymentId, newVersionId);

                        if(remoteInfoMessages.error) {
                            throw new CodedException(DeployerCodes.ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS, remoteInfoMessages.report());
                        }

                        WarningsContext remoteWarningsContext = new WarningsContext();

                        for (InfoMessage infoMessage : remoteInfoMessages.messages) {
                            if (InfoMessage.Severity.WARNING.equals(infoMessage.severity)) {
                                remoteWarningsContext.addWarning(WarningsContext.WarningType.GOVERNANCE_ISSUE, infoMessage.message, logger);
                            }
                        }

                        if (remoteWarningsContext.getTotalCount() > 0) {
                            activatedItem.withWarnings(remoteWarningsContext.getOutput());
                            hasWarnings = true;
                        }
                        
                        dac.switchVersion(deploymentId, newVersionId);

                        logger.info("Updated deployment definition, starting sync");

                        activatedItem.withStart(DateTime.now().getMillis());
                        // Triggers the remote deployment update; unlike the local branch, no job
                        // wait follows here.
                        dac.updateDeployment(deploymentId);
                    }
                    break;
                case DISABLED:
                    // Disabled support fails the step; no start time has been stamped, so no flow
                    // event is recorded.
                    throw ErrorContext.iae("Deployer support is disabled");
            }
            // Reached only when the selected branch returned normally; the end time and outcome
            // close the report item.
            if(hasWarnings) {
                activatedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.WARNING);
            } else {
                activatedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            }
            logger.info("Done updating the deployment");
            logger.infoV("Done step %s", step.name);
        } catch (Throwable ex) {
            activatedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            throw ex;
        } finally {
            // Only record a flow event once the deployment update was actually started
            if (activatedItem.start != 0) {
                // The event is keyed by the project key and the expanded deployment id, and
                // carries the report item with its outcome.
                jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(scenario.getProjectKey(), deploymentId), null, null, stepRun.getScenarioRun(), stepRun, activatedItem);
            }
        }

    }

    /**
     * One logger shared by every runner instance.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.update_deployment");
}
