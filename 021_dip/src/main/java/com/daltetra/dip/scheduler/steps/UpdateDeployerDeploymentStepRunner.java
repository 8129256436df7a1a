/*
 * Moves a deployer deployment to a new published version and then syncs it, as a scenario step. It
 * comes in an API flavour and a project flavour, which differ only in the deployments service and
 * deployer client each subclass supplies. Two StepMeta instances name the step types, share one
 * parameter class and build the matching runner. At run time the runner expands variables in the
 * parameters and reads the deployer mode from the general settings. It then either switches the
 * version in a local write transaction and waits for the sync job, or makes the same two calls
 * through a remote client. A report item tracks start, end and outcome, and is recorded as an
 * event only when the sync was started.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.apideployer.client.APIDeployerClient;
import com.daltetra.dip.apideployer.client.AbstractDeployerClient;
import com.daltetra.dip.apideployer.client.ProjectDeployerClient;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.deployments.AbstractDeploymentsService;
import com.daltetra.dip.apideployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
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
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class UpdateDeployerDeploymentStepRunner implements StepRunner {

    /**
     * Parameters shared by both step types; both values may contain variable references, which run
     * expands before use.
     */
    static class UpdateDeployerDeploymentStepParams implements StepParams {
        String deploymentId;
        String newVersionId;
    }

    /**
     * Shared metadata for both step types; the two anonymous subclasses below add only the type
     * string and the runner they build.
     */
    private static abstract class META implements StepMeta {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return UpdateDeployerDeploymentStepParams.class;
        }

        @Override
        public String buildName(Step step) {
            UpdateDeployerDeploymentStepParams p = (UpdateDeployerDeploymentStepParams) step.getParamsAs(UpdateDeployerDeploymentStepParams.class);
            String name =  "Update deployment";
            // A blank id leaves just "Update deployment", while an id "dep1" gives "Update
            // deployment dep1".
            if (StringUtils.isNotBlank(p.deploymentId)) {
                name += " " + p.deploymentId;
            }
            return name;
        }

        @Override
        public String buildId(Step step) {
            UpdateDeployerDeploymentStepParams p = (UpdateDeployerDeploymentStepParams) step.getParamsAs(UpdateDeployerDeploymentStepParams.class);
            // Unlike buildName there is no blank check, so a null id gives "deploy null" through
            // string concatenation.
            return "deploy " + p.deploymentId;
        }

        @Override
        public void prepareForSave(Step step) {}

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(Scenario sc, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // Always returns null; no plugin usages are inspected for this step.
            return null;
        }
    }

    /**
     * Metadata for the API deployer step; getType returns the type key for this step, and
     * buildRunner creates the API runner.
     */
    public static final StepMeta API_DEPLOYER_META = new UpdateDeployerDeploymentStepRunner.META() {
        @Override
        public String getType() {
            return "update_apideployer_deployment";
        }

        @Override
        public StepRunner buildRunner(Scenario s, Step step) {
            return new UpdateDeployerDeploymentStepRunner.UpdateApiDeployerDeploymentStepRunner(s, step, step.getParamsAs(UpdateDeployerDeploymentStepRunner.UpdateDeployerDeploymentStepParams.class));
        }
    };

    /**
     * Metadata for the project deployer step, built like the API one but creating the project
     * runner.
     */
    public static final StepMeta PROJECT_DEPLOYER_META = new UpdateDeployerDeploymentStepRunner.META() {
        @Override
        public String getType() {
            return "update_projectdeployer_deployment";
        }

        @Override
        public StepRunner buildRunner(Scenario s, Step step) {
            return new UpdateDeployerDeploymentStepRunner.UpdateProjectDeployerDeploymentStepRunner(s, step, step.getParamsAs(UpdateDeployerDeploymentStepRunner.UpdateDeployerDeploymentStepParams.class));
        }
    };

    private final UpdateDeployerDeploymentStepParams params;
    private final Step step;
    private final Scenario scenario;

    /**
     * Either "api" or "project", as passed by the subclass constructors, and written into the
     * report item.
     */
    private final String deployerType;


    public static class UpdateApiDeployerDeploymentStepRunner extends UpdateDeployerDeploymentStepRunner {
        UpdateApiDeployerDeploymentStepRunner(Scenario scenario, Step step,
                                                UpdateDeployerDeploymentStepParams params) {
            super(scenario, step, params, "api");
        }


        @Override
        AbstractDeploymentsService getDeploymentsService() {
            // The deployments service is fetched from the Spring context on each call instead of
            // being held in a field.
            return SpringUtils.getBean(APIServiceDeploymentsService.class);
        }

        @Override
        APIDeployerClient getDeployerClient(GeneralSettingsDAO.GeneralSettings gs, AuthCtx runAsUser) {
            // Builds a client from the deployer reference in the settings, acting as the run-as
            // user; run closes it through try-with-resources.
            return new APIDeployerClient(gs.deployerClientSettings.getRef(), runAsUser) ;
        }
    }

    public static class UpdateProjectDeployerDeploymentStepRunner extends UpdateDeployerDeploymentStepRunner {
        UpdateProjectDeployerDeploymentStepRunner(Scenario scenario, Step step,
                                                UpdateDeployerDeploymentStepParams params) {
            super(scenario, step, params, "project");
        }


        @Override
        ProjectDeploymentsService getDeploymentsService() {
            return SpringUtils.getBean(ProjectDeploymentsService.class);
        }

        @Override
        ProjectDeployerClient getDeployerClient(GeneralSettingsDAO.GeneralSettings gs, AuthCtx runAsUser) {
            return new ProjectDeployerClient(gs.deployerClientSettings.getRef(), runAsUser) ;
        }
    }

    /**
     * Package-private and called only through super() in the two subclasses, which fix the
     * deployer type.
     */
    UpdateDeployerDeploymentStepRunner(Scenario scenario, Step step,
                                                        UpdateDeployerDeploymentStepParams params, String type) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
        deployerType = type;
    }

    /**
     * Hooks used only in run: the service for LOCAL mode and the client for REMOTE mode.
     */
    abstract AbstractDeploymentsService getDeploymentsService();
    abstract AbstractDeployerClient getDeployerClient(GeneralSettingsDAO.GeneralSettings gs, AuthCtx runAsUser);

    /**
     * Injected by Spring; run uses all four of these services.
     */
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.infoV("Start step %s", step.name);
        // Variables are resolved in the context of the scenario's project, so deployment and
        // version ids can be parameterised.
        VariablesContext variablesContext = variablesService.getContext(scenario.getProjectKey());
        String deploymentId = variablesContext.expand(params.deploymentId);
        String newVersionId = variablesContext.expand(params.newVersionId);
        // Created before the try so that the catch and finally blocks can still set its outcome
        // and register it.
        ReportItem.ActivatedPublishedPackage activatedItem = new ReportItem.ActivatedPublishedPackage(new ReportTargetItem.DeploymentItem(deploymentId))
                .withPublishedPackageId(newVersionId).withDeployerType(deployerType);
        try {
            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();

            switch (ref.mode) {
                case DISABLED: {
                    // Thrown inside the try, so the catch marks the item FAILED, and since no
                    // start was set, no event is registered.
                    throw ErrorContext.iae("Deployer support is disabled");
                }
                case LOCAL: {
                    AbstractDeploymentsService deploymentsService = getDeploymentsService();
                    // The version switch runs as the scenario's run-as user and is committed
                    // before the sync starts, so the sync works from the updated definition.
                    try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(stepRun.getScenarioRun().runAsUser)) {
                        // Update deployment definition
                        deploymentsService.switchVersion(deploymentId, newVersionId, stepRun.getScenarioRun().runAsUser);
                        rwt.commit("Updated deployment " + deploymentId + " to " + newVersionId + " from scenario "
                                + stepRun.getScenarioRun().getScenario().id);
                    }
                    // Apply changes
                    logger.info("Updated deployment definition, starting sync");
                    // The start time is set only after the definition change, so a failure in
                    // switchVersion records no event.
                    activatedItem.withStart(DateTime.now().getMillis());
                    // Starts the sync as a future job; waitForFinalResponse then blocks on its job
                    // id until a final response arrives.
                    FutureResponse<?> resp = deploymentsService.executeOneStepSync_NT_Check(stepRun.getScenarioRun().runAsUser, deploymentId);
                    logger.info("Waiting for update to complete");
                    resp = futureService.waitForFinalResponse(resp.jobId);
                    // The final response is only logged here; run does not inspect it for errors.
                    logger.infoV("Update response: %s", JSON.pretty(resp));
                    break;
                }
                case REMOTE: {
                    // The client is closed when this block ends, including by the break or by an
                    // exception.
                    try (AbstractDeployerClient dac = getDeployerClient(gs, stepRun.getScenarioRun().runAsUser)) {
                        // Update deployment definition
                        dac.switchVersion(deploymentId, newVersionId);
                        logger.info("Updated deployment definition, starting sync");
                        activatedItem.withStart(DateTime.now().getMillis());
                        // Same two-phase order as LOCAL: switch the definition first, then ask the
                        // remote deployer to apply it.
                        dac.updateDeployment(deploymentId);
                        // Leaving through break closes the client first, then exits the switch to
                        // the success bookkeeping.
                        break;
                    }
                }
            }
            // Reached after either branch finishes without throwing.
            activatedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            logger.info("Done updating the deployment");
            logger.infoV("Done step %s", step.name);
        } catch (Throwable ex) {
            // Any Throwable marks the item FAILED with an end time, then is rethrown unchanged so
            // the step itself fails.
            activatedItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            throw ex;
        } finally {
            // Only record an event once the deployment update actually started
            if (activatedItem.start != 0) {
                // The event is attached to the project key and the expanded deployment id, with
                // the scenario run and step run.
                jobsDatabaseService.tryRegisterFlowObjectEvent(
                        new AnyLoc(scenario.getProjectKey(), deploymentId),
                        null, null, stepRun.getScenarioRun(), stepRun, activatedItem);
            }
        }
    }

    /**
     * One static logger shared by every runner of both step types.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.update_deployment");

}
