/*
 * A scenario step that moves one deployer deployment, either an API service deployment or a
 * project deployment, to a new published version and then applies it. META builds the step's name
 * and id, and its two instances each register a step type and build the matching runner subclass.
 * Those subclasses supply the service lookups, the client, and the sync calls that differ by
 * deployer kind, while run in the base class holds the shared flow. That flow expands variables,
 * checks governance messages, switches the version (locally in a write transaction or through a
 * remote client) and then triggers the update. Every outcome is written into one
 * ActivatedPublishedPackage report item, which is registered as a flow object event only once the
 * update has started.
 */
package com.daltetra.dip.scheduler.steps;

import static com.daltetra.dip.apideployer.DeployerCodes.ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS;
import static com.daltetra.dip.utils.ErrorContext.iae;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.DeployerRef;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
import com.daltetra.dip.nodeclients.AbstractDeployerClientProxyUser;
import com.daltetra.dip.nodeclients.ProjectDeployerClientProxyUser;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportItem.ActivatedPublishedPackage;
import com.daltetra.dip.scheduler.reports.ReportItem.Outcome;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.DeploymentItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.steps.UpdateDeployerDeploymentStepRunner.UpdateDeployerDeploymentStepParams.UpdateAPIDeploymentStepParams;
import com.daltetra.dip.scheduler.steps.UpdateDeployerDeploymentStepRunner.UpdateDeployerDeploymentStepParams.UpdateProjectDeploymentStepParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WarningsContext.WarningType;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * S is the deployments service used in local mode, P the step parameters, and U the client used
 * when the deployer runs remotely; subclasses bind all three together.
 */
public abstract class UpdateDeployerDeploymentStepRunner<
                S extends AbstractDeploymentsService<? extends AbstractDeployment, ? extends AbstractPublishedItemBasicInfo, ? extends AbstractDeploymentInfra>,
                P extends UpdateDeployerDeploymentStepRunner.UpdateDeployerDeploymentStepParams,
                U extends AbstractDeployerClientProxyUser>
                implements StepRunner {

        /**
         * Holds the values as stored in the step; both ids may contain scenario variables and are
         * only expanded inside run.
         */
        abstract static class UpdateDeployerDeploymentStepParams implements StepParams {

            static class UpdateProjectDeploymentStepParams extends UpdateDeployerDeploymentStepParams {
            }

            static class UpdateAPIDeploymentStepParams extends UpdateDeployerDeploymentStepParams {
                /**
                 * Defaults to false; the API runner passes it both to the local one-step execution
                 * and to the remote updateDeployment call.
                 */
                boolean isFullUpdate = false;
            }

            String deploymentId;
            String newVersionId;
        }

        /**
         * Shared naming logic for both step types; each instance supplies only the params class,
         * type string and runner.
         */
        private static abstract class META implements StepMeta {
            abstract public Class<? extends StepParams> paramsClass();
            abstract public String getType();
            abstract public StepRunner buildRunner(Scenario scenario, Step step);

            /**
             * Reads params through the base class, which works for both step types because the id
             * fields live there; a deploymentId of "d1" gives "Update deployment d1", while a
             * blank one leaves just "Update deployment".
             */
            public String buildName(Step step) {
                UpdateDeployerDeploymentStepParams params = step.getParamsAs(UpdateDeployerDeploymentStepParams.class);
                String name = "Update deployment";
                if (StringUtils.isNotBlank(params.deploymentId)) {
                    name += " " + params.deploymentId;
                }
                return name;
            }

            /**
             * Uses the stored deploymentId without variable expansion or a blank check, so the id
             * reflects the step definition rather than the value resolved at run time.
             */
            public String buildId(Step step) {
                UpdateDeployerDeploymentStepParams params = step.getParamsAs(UpdateDeployerDeploymentStepParams.class);
                return "deploy " + params.deploymentId;
            }
            @Override
            public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
                return null; // not plugin connected
            }
        }

        /**
         * Step type for API deployer deployments; its runner tags report items with deployer type
         * "api".
         */
        public static final StepMeta API_DEPLOYER_META = new META() {

            @Override
            public Class<? extends StepParams> paramsClass() {
                return UpdateAPIDeploymentStepParams.class;
            }

            @Override
            public String getType() {
                return "update_apideployer_deployment";
            }

            @Override
            public StepRunner buildRunner(Scenario scenario, Step step) {
                return new UpdateApiDeployerDeploymentStepRunner(scenario, step, step.getParamsAs(UpdateAPIDeploymentStepParams.class));
            }

        };

        /**
         * Step type for project deployer deployments; its runner tags report items with deployer
         * type "project".
         */
        public static final StepMeta PROJECT_DEPLOYER_META = new META() {

            @Override
            public Class<? extends StepParams> paramsClass() {
                return UpdateProjectDeploymentStepParams.class;
            }

            @Override
            public String getType() {
                return "update_projectdeployer_deployment";
            }

            @Override
            public StepRunner buildRunner(Scenario scenario, Step step) {
                return new UpdateProjectDeployerDeploymentStepRunner(scenario, step, step.getParamsAs(UpdateProjectDeploymentStepParams.class));
            }
        };

        public static class UpdateApiDeployerDeploymentStepRunner extends UpdateDeployerDeploymentStepRunner<
                APIServiceDeploymentsService,
                UpdateAPIDeploymentStepParams,
                APIDeployerClientProxyUser> {

            /**
             * The "api" string becomes deployerType and is copied into the report item in run.
             */
            UpdateApiDeployerDeploymentStepRunner(Scenario scenario, Step step, UpdateAPIDeploymentStepParams params) {
                super(scenario, step, params, "api");
            }

            @Override
            APIServiceDeploymentsService getDeploymentsService() {
                // Looked up from the Spring context on each call rather than injected, because
                // this runner is created with new in buildRunner.
                return SpringUtils.getBean(APIServiceDeploymentsService.class);
            }

            @Override
            APIDeployerClientProxyUser getDeployerClient(GeneralSettings gs, AuthCtx runAsUser) {
                // Built from the current deployer reference and the scenario's run-as user; run
                // opens it in try-with-resources, so each call yields a client that is closed
                // after one use.
                return new APIDeployerClientProxyUser(gs.deployerClientSettings.getRef(), runAsUser);
            }

            @Override
            ApiNodeInfrasService getInfrasService() {
                return SpringUtils.getBean(ApiNodeInfrasService.class);
            }

            @Override
            public FutureResponse<?> callExecuteOneStep(AuthCtx authCtx, String deploymentId, APIServiceDeploymentsService deploymentService) throws Exception {
                // Local counterpart of updateDeployment; the returned future is waited on by run
                // before the step ends.
                return deploymentService.executeOneStepSync_NT_Check(authCtx, deploymentId, params.isFullUpdate);
            }

            @Override
            void updateDeployment(APIDeployerClientProxyUser dac, String deploymentId) throws Exception {
                // Remote update call; run does not wait on any future here, unlike the local
                // branch.
                dac.updateDeployment(deploymentId, params.isFullUpdate);
            }

        }

        public static class UpdateProjectDeployerDeploymentStepRunner extends UpdateDeployerDeploymentStepRunner<
                ProjectDeploymentsService,
                UpdateProjectDeploymentStepParams,
                ProjectDeployerClientProxyUser> {

            UpdateProjectDeployerDeploymentStepRunner(Scenario scenario, Step step, UpdateProjectDeploymentStepParams params) {
                // The "project" string becomes deployerType and is copied into the report item in
                // run.
                super(scenario, step, params, "project");
            }

            @Override
            ProjectDeploymentsService getDeploymentsService() {
                return SpringUtils.getBean(ProjectDeploymentsService.class);
            }

            @Override
            ProjectDeployerClientProxyUser getDeployerClient(GeneralSettings gs, AuthCtx runAsUser) {
                return new ProjectDeployerClientProxyUser(gs.deployerClientSettings.getRef(), runAsUser);
            }

            @Override
            AutomationNodeInfrasService getInfrasService() {
                return SpringUtils.getBean(AutomationNodeInfrasService.class);
            }

            @Override
            public FutureResponse<?> callExecuteOneStep(AuthCtx authCtx, String deploymentId, ProjectDeploymentsService deploymentsService) throws Exception {
                // Project variant takes no full-update flag, since its params class has none.
                return deploymentsService.executeOneStepSync_NT_Check(authCtx, deploymentId);
            }

            @Override
            void updateDeployment(ProjectDeployerClientProxyUser dac, String deploymentId) throws Exception {
                dac.updateDeployment(deploymentId);
            }

        }

        /**
         * The parameters typed as the subclass's own class, so subclasses can read fields such as
         * isFullUpdate directly.
         */
        protected final P params;
        private final Step step;
        private final Scenario scenario;
        private final String deployerType;

        /**
         * run dereferences these injected services, so a runner built by buildRunner must be
         * autowired before run is called.
         */
        @Autowired private VariablesService variablesService;
        @Autowired private FutureService futureService;
        @Autowired private TransactionService transactionService;
        @Autowired private ReadWriteJobsInternalDB jobsDatabaseService;
        @Autowired private GeneralSettingsDAO generalSettingsDAO;

        /**
         * type is the deployer kind label written into the report item, "api" or "project" from
         * the subclasses.
         */
        UpdateDeployerDeploymentStepRunner(Scenario scenario, Step step, P params, String type) {
            this.scenario = scenario;
            this.step = step;
            this.params = params;
            deployerType = type;
        }

        /**
         * Hooks the subclasses implement; run calls the first and third only in local mode, the
         * second and last only in remote mode, and callExecuteOneStep only after the version
         * switch is committed.
         */
        abstract S getDeploymentsService();
        abstract U getDeployerClient(GeneralSettings gs, AuthCtx runAsUser);
        abstract AbstractInfrasService<? extends AbstractDeployment, ? extends AbstractPublishedItemBasicInfo, ? extends AbstractDeploymentInfra> getInfrasService();
        abstract FutureResponse<?> callExecuteOneStep(AuthCtx authCtx, String deploymentId, S deploymentService) throws Exception;
        abstract void updateDeployment(U dac, String deploymentId) throws Exception;

        @Override
        public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
            logger.infoV("Start step %s", step.name);

            VariablesContext variablesContext = variablesService.getContext(scenario.getProjectKey());
            // Both ids are resolved against the project's variables, and the expanded values are
            // used for every later call and for the report.
            final String deploymentId = variablesContext.expand(params.deploymentId);
            final String newVersionId = variablesContext.expand(params.newVersionId);

            // Created before the try so the catch and finally blocks can set its end, outcome and
            // start time whatever fails.
            ActivatedPublishedPackage activatedItem = new ActivatedPublishedPackage(new DeploymentItem(deploymentId)).withPublishedPackageId(newVersionId).withDeployerType(deployerType);

            // Set when any WARNING-severity governance message is found; it turns the final
            // outcome into WARNING instead of SUCCESS.
            boolean hasWarnings = false;
            try {
                GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

                DeployerRef ref = gs.deployerClientSettings.getRef();

                // The mode comes from the general settings read just above, so the branch follows
                // the deployer settings current when the step runs.
                switch (ref.mode) {
                case DISABLED:
                    // Thrown before the update starts, so the catch marks the item FAILED but the
                    // finally block registers no event.
                    throw iae("Deployer support is disabled");
                case LOCAL:
                    S ds = getDeploymentsService();

                    // The governance check runs only when governance integration is enabled;
                    // otherwise the local branch goes straight to the version switch.
                    if (generalSettingsDAO.getUnsafeAutoTXN().governIntegrationSettings.getRef().enabled) {
                        AbstractInfrasService<? extends AbstractDeployment, ? extends AbstractPublishedItemBasicInfo, ? extends AbstractDeploymentInfra> infrasService = getInfrasService();
                        AbstractDeployment deployment;
                        AbstractInfraBasicInfo infraBasicInfo;
                        // Both lookups share one read transaction, which is closed before the
                        // governance messages are fetched.
                        try (Transaction t = transactionService.beginRead()) {
                            deployment = ds.getSettingsMandatoryUnsafe_Check(deploymentId, stepRun.getScenarioRun().runAsUser);
                            infraBasicInfo = infrasService.getLightStatusUnsafe_Check(deployment.infraId, stepRun.getScenarioRun().runAsUser).infraBasicInfo;
                        }
                        // Messages are requested for this single new version against the
                        // deployment's current infra and published item.
                        InfoMessages localInfoMessages = ds.getGovernanceMessages_NT(
                                infraBasicInfo,
                                deployment.getPublishedItemId(),
                                Collections.singletonList(newVersionId));
                        // Any error aborts the step before the version is switched, so the
                        // deployment stays on its previous version.
                        if (localInfoMessages.error) {
                            throw new CodedException(ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS, localInfoMessages.report());
                        }
                        final WarningsContext localWarningsContext = new WarningsContext();
                        // Only WARNING messages are kept; messages of other severities are neither
                        // recorded nor reported.
                        for (InfoMessage infoMessage : localInfoMessages.messages) {
                            if (InfoMessage.Severity.WARNING.equals(infoMessage.severity)) {
                                localWarningsContext.addWarning(WarningType.GOVERNANCE_ISSUE, infoMessage.message, logger);
                            }
                        }
                        if (localWarningsContext.getTotalCount() > 0) {
                            activatedItem.withWarnings(localWarningsContext.getOutput());
                            hasWarnings = true;
                        }
                    }

                    // The switch is written as the scenario's run-as user; the commit message
                    // reads, for example, "Updated deployment d1 to v2 from scenario s1".
                    try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(stepRun.getScenarioRun().runAsUser)) {
                        ds.switchVersion(deploymentId, newVersionId, stepRun.getScenarioRun().runAsUser);
                        rwt.commit("Updated deployment " + deploymentId + " to " + newVersionId + " from scenario " + stepRun.getScenarioRun().getScenario().id);
                    }
                    logger.info("Updated deployment definition, starting sync");
                    // The start time is stamped only after the switch is committed, and the
                    // finally block uses it as the marker that the update began.
                    activatedItem.withStart(DateTime.now().getMillis());
                    FutureResponse<?> resp = callExecuteOneStep(stepRun.getScenarioRun().runAsUser, deploymentId, ds);
                    logger.info("Waiting for update to complete");
                    // Blocks until the deployment update reaches its final response, so the step
                    // does not finish while the local sync is still running.
                    resp = futureService.waitForFinalResponse(resp);
                    logger.infoV("Update response: %s", JSON.pretty(resp));
                    break;
                case REMOTE:
                    // The client is closed when this block exits, whether or not the governance
                    // check or update throws.
                    try (U dac = getDeployerClient(gs, stepRun.getScenarioRun().runAsUser)) {
                        // Remote counterpart of the local governance check; errors abort before
                        // any switch and warnings are filtered the same way.
                        InfoMessages remoteInfoMessages = dac.getGovernanceStatus(deploymentId, newVersionId);
                        if (remoteInfoMessages.error) {
                            throw new CodedException(ERR_DEPLOYER_INVALID_GOVERNANCE_STATUS, remoteInfoMessages.report());
                        }
                        final WarningsContext remoteWarningsContext = new WarningsContext();
                        for (InfoMessage infoMessage : remoteInfoMessages.messages) {
                            if (InfoMessage.Severity.WARNING.equals(infoMessage.severity)) {
                                remoteWarningsContext.addWarning(WarningType.GOVERNANCE_ISSUE, infoMessage.message, logger);
                            }
                        }
                        if (remoteWarningsContext.getTotalCount() > 0) {
                            activatedItem.withWarnings(remoteWarningsContext.getOutput());
                            hasWarnings = true;
                        }
                        // The version is switched first and the update triggered after, matching
                        // the local order of switching the definition and then syncing.
                        dac.switchVersion(deploymentId, newVersionId);
                        logger.info("Updated deployment definition, starting sync");
                        activatedItem.withStart(DateTime.now().getMillis());
                        updateDeployment(dac, deploymentId);
                    }
                    break;
                }
                // A step with warnings still ends normally; only the recorded outcome differs.
                if (hasWarnings) {
                    activatedItem.withEnd(DateTime.now().getMillis()).withOutcome(Outcome.WARNING);
                } else {
                    activatedItem.withEnd(DateTime.now().getMillis()).withOutcome(Outcome.SUCCESS);
                }
                logger.info("Done updating the deployment");

                logger.infoV("Done step %s", step.name);
            } catch (Throwable ex) {
                activatedItem.withEnd(DateTime.now().getMillis()).withOutcome(Outcome.FAILED);
                throw ex;
            } finally {
                if (activatedItem.start != 0 ) { // Only record an event once the update has actually started
                    // A failure after the start stamp is still recorded here with its FAILED
                    // outcome, keyed by the project and the expanded deployment id.
                    jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(scenario.getProjectKey(), deploymentId), null, null, stepRun.getScenarioRun(), stepRun, activatedItem);
                }
            }
        }
        /**
         * A single logger shared by all runner instances and used for both deployer kinds.
         */
        private static DKULogger logger = DKULogger.getLogger("dip.scenario.update_deployment");

}
