/*
 * Repoints an API Deployer deployment at a single new version from within a scenario, then pushes
 * that change out as a light update. META tells the scheduler the step type and parameter class,
 * and how to build the runner, display name and id. run expands the version with project
 * variables, then branches on the configured API Deployer mode. In local mode it edits and saves
 * the deployment inside a write transaction before starting and awaiting the sync. In remote mode
 * it makes the same edit and update through a client.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.apideployer.client.APIDeployerClient;
import com.daltetra.dip.apideployer.datamodel.config.Deployment;
import com.daltetra.dip.apideployer.deployments.DeploymentsService;
import com.daltetra.dip.apideployer.deployments.SingleStaticDeploymentManager;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class UpdateAPIDeployerDeploymentStepRunner implements StepRunner {

	/**
	 * deploymentId is used verbatim, while newVersionId may hold variable references that are
	 * expanded only when the step runs.
	 */
	public static class UpdateAPIDeployerDeploymentStepParams implements StepParams {
		public String deploymentId;
		public String newVersionId;
	}

	public static final StepMeta META = new StepMeta() {

		@Override
		public String getType() {
			return "update_apideployer_deployment";
		}

		@Override
		public Class<? extends StepParams> paramsClass() {
			return UpdateAPIDeployerDeploymentStepParams.class;
		}

		@Override
		public StepRunner buildRunner(Scenario scenario, Step step) {
			// The runner receives the params parsed from the step, along with the owning scenario.
			return new UpdateAPIDeployerDeploymentStepRunner(scenario, step, step.getParamsAs(UpdateAPIDeployerDeploymentStepParams.class));
		}

		@Override
		public String buildName(Step step) {
			UpdateAPIDeployerDeploymentStepParams params = step.getParamsAs(UpdateAPIDeployerDeploymentStepParams.class);
			StringBuilder name = new StringBuilder();
			// For deploymentId "abc" this yields "Update deployment abc".
			name.append("Update deployment " + params.deploymentId);
			return name.toString();
		}

		@Override
		public String buildId(Step step) {
			UpdateAPIDeployerDeploymentStepParams params = step.getParamsAs(UpdateAPIDeployerDeploymentStepParams.class);
			StringBuilder id = new StringBuilder();
			// For deploymentId "abc" the id is "deploy abc", so two steps on the same deployment
			// get the same id.
			id.append("deploy " + params.deploymentId);
			return id.toString();
		}

		// No normalisation is done, so the params are saved as entered.
		public void prepareForSave(Step step) {}
	};

	private final UpdateAPIDeployerDeploymentStepParams params;
	private final Step step;
	private final Scenario scenario;

	@Autowired private VariablesService variablesService;
	@Autowired private FutureService futureService;
	@Autowired private TransactionService transactionService;

	public UpdateAPIDeployerDeploymentStepRunner(Scenario scenario, Step step, UpdateAPIDeployerDeploymentStepParams params) {
		this.scenario = scenario;
		this.step = step;
		this.params = params;
	}

	public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
		logger.info("Start step " + step.name);
		VariablesContext variablesContext = variablesService.getContext(scenario.getProjectKey());
		// Expansion uses the scenario's project variables.
		String newVersionId = variablesContext.expand(params.newVersionId);

		// The general settings decide which mode branch below runs.
		GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

		switch(generalSettings.apiDeployerClientSettings.mode) {
			case DISABLED:
				// The step fails here before anything is read or changed.
				throw ErrorContext.iae("API Deployer support is disabled");
			case LOCAL:{
				DeploymentsService deploymentsService = SpringUtils.getBean(DeploymentsService.class);

				// The transaction runs as the scenario's run-as user; if a call throws before
				// commit, the block closes the transaction without committing.
				try (RWTransaction atxn = transactionService.beginWriteAsLoggedInUser(stepRun.getScenarioRun().runAsUser)) {
					Deployment deployment = deploymentsService.getSettingsMandatory_Check(params.deploymentId, stepRun.getScenarioRun().runAsUser);
					// The generations mapping is replaced so that the deployment targets only
					// newVersionId.
					deployment.generationsMapping.setSingleGeneration(newVersionId);
					deploymentsService.save_Check(deployment, stepRun.getScenarioRun().runAsUser);
					atxn.commit("Updated deployment " + params.deploymentId + " to version " + newVersionId + " from scenario " + stepRun.getScenarioRun().getScenario().id);
				}
				logger.info("Updated deployment definition, starting sync");
				// The sync starts after the transaction block, once the edited definition has been
				// committed.
				FutureResponse<?> resp = deploymentsService.executeOneStepSync_NT_Check(stepRun.getScenarioRun().runAsUser, params.deploymentId, SingleStaticDeploymentManager.StaticDeploymentUpdateMode.LIGHT);
				logger.info("Waiting for update to complete");
				// This blocks until the job reaches its final response, replacing the initial
				// response.
				resp = futureService.waitForFinalResponse(resp.jobId);
				logger.info("Update response: " + JSON.pretty(resp));
			};break;
			case REMOTE:{
				// The client is closed when the block ends, including on failure.
				try (APIDeployerClient dac = new APIDeployerClient(generalSettings.apiDeployerClientSettings, stepRun.getScenarioRun().runAsUser)) {
					Deployment deployment = dac.getDeployment(params.deploymentId);
					deployment.generationsMapping.setSingleGeneration(newVersionId);
					dac.setDeployment(deployment);
					// The same LIGHT update mode is used as in the local branch.
					dac.updateDeployment(params.deploymentId, SingleStaticDeploymentManager.StaticDeploymentUpdateMode.LIGHT);
				}
			};break;
		}

		// Reached after either the LOCAL or REMOTE branch completes without throwing.
		logger.info("Done publishing to API Deployer");
		logger.info("Done step " + step.name);
	}

	private static Logger logger =  DKULogger.getLogger("dip.scenario.prepare_lambda_package");

}
