/*
 * Runs a scenario step that checks the endpoint of a saved model's active version and maps the
 * check's result to the step outcome. It loads the saved model named in the params within a read
 * transaction and resolves its active version's full model id. It then starts the endpoint check
 * as the scenario run's user and waits for the final response. A missing model, a rejected active
 * version lookup, a response without a result, or ERROR severity gives FAILED, while WARNING
 * severity gives WARNING. Each of these paths sets the outcome and returns instead of throwing,
 * and any other outcome is SUCCESS.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.savedmodels.SavedModelsService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;

public class CheckExternalModelEndpointRunner implements StepRunner {

    /**
     * The only parameter is the id of the saved model to check, which is resolved in the
     * scenario's project.
     */
    public static class CheckExternalModelEndpointParams extends NonFatalStepParams implements StepParams {
        public String modelId;

        public String getModelId() {
            return modelId;
        }
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return CheckExternalModelEndpointParams.class;
        }
        @Override
        public String getType() {
            return "check_external_model_endpoint";
        }
        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new CheckExternalModelEndpointRunner(scenario, step, step.getParamsAs(CheckExternalModelEndpointParams.class));
        }
        @Override
        public String buildName(Step step) {
            // Example: modelId m1 gives "Check endpoint of external model m1".
            final CheckExternalModelEndpointParams params = step.getParamsAs(CheckExternalModelEndpointParams.class);
            return "Check endpoint of external model " + params.modelId;
        }
        @Override
        public String buildId(Step step) {
            // Joins the step type and model id with an underscore: modelId m1 gives
            // "check_external_model_endpoint_m1"; missing params give just the type.
            final CheckExternalModelEndpointParams params = step.getParamsAs(CheckExternalModelEndpointParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append(getType());
            if (params != null) {
                sb.append("_");
                sb.append(params.getModelId());
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // This step uses no plugin components, so there is nothing to check
            return null;
        }
    };

    private final Scenario scenario;
    private final Step step;
    private final CheckExternalModelEndpointParams params;

    /**
     * Filled by Spring injection, not by the constructor.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private PredictionSMMgmtService predictionSMMgmtService;
    @Autowired private SavedModelsService savedModelsService;
    @Autowired private FutureService futureService;

    /**
     * Package-private; instances come from META.buildRunner.
     */
    CheckExternalModelEndpointRunner(Scenario scenario, Step step, CheckExternalModelEndpointParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.getName());

        logger.debug("Retrieving saved model");
        final String projectKey = scenario.getProjectKey();
        final SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            sm = savedModelsDAO.getMandatory(projectKey, params.getModelId());
        }
        // A null lookup result fails the step quietly, with a log line and no exception.
        if (null == sm) {
            logger.errorV("Saved Model not found with projectKey %s and modelId %s", projectKey, params.modelId);
            stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
            return;
        }

        logger.debug("Retrieving active version");
        final FullModelId fmi;
        // Only IllegalArgumentException is turned into a FAILED outcome; any other exception from
        // the lookup propagates out of run.
        try {
            fmi = predictionSMMgmtService.getActiveVersionFMI(sm);
        } catch (IllegalArgumentException iae) {
            logger.errorV("Error when retrieving active version of saved model with projectKey %s and modelId %s", projectKey, params.modelId);
            stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
            return;
        }

        logger.debug("Retrieve online endpoint status and compare with stored info");
        // The check runs as the scenario run's user; waitForFinalResponse blocks until the future
        // completes.
        final FutureResponse<InfoMessage.InfoMessages> initial = savedModelsService.checkProxyModelEndpoint(stepRun.getScenarioRun().getRunAsUser(), fmi);
        final FutureResponse<InfoMessage.InfoMessages> response = futureService.waitForFinalResponse(initial);
        // No result means the check itself did not finish successfully, so the step fails without
        // looking at severities.
        if (!response.hasResult) {
            logger.errorV("Check of model %s failed", fmi);
            stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
            return;
        }
        // Only WARNING and ERROR change the outcome; any other maximum severity falls through to
        // SUCCESS.
        if (response.result.maxSeverity == InfoMessage.Severity.WARNING) {
            logger.warnV("Check terminated with warnings: %s", response.result.report());
            stepReportItem.withOutcome(ReportItem.Outcome.WARNING);
            return;
        } else if (response.result.maxSeverity == InfoMessage.Severity.ERROR) {
            logger.warnV("Check terminated with errors: %s", response.result.report());
            stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
            return;
        }
        logger.debug("Info on endpoint match online endpoint");

        logger.info("Done step " + step.getName());
        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
    }

    /**
     * Shared by every runner instance of this step type.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.check_external_model_endpoint");
}
