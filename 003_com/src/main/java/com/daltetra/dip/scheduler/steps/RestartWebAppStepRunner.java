/*
 * Restarts the backend of one webapp named by id in the step params, as part of a scenario. run
 * checks the id and loads the webapp in a read transaction. It then starts the backend restart and
 * blocks until the returned future gives its final response. The per-target report item is SUCCESS
 * when that wait returns and FAILED when anything throws. It is registered as a flow object event
 * in a finally block, and the step outcome copies the item's outcome.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.ScenarioCodes;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RestartWebAppStepRunner implements StepRunner {

    public static class RestartWebAppStepParams extends NonFatalStepParams implements StepParams {

        public String webAppId;

        /**
         * Fluent setter that returns this so the call can be chained.
         */
        public RestartWebAppStepParams withWebAppId(String webAppId) {
            this.webAppId = webAppId;
            return this;
        }

    }

    public static final StepMeta META = new StepMeta() {

        @Override
        public Class<? extends StepParams> paramsClass() {
            return RestartWebAppStepParams.class;
        }

        @Override
        public String getType() {
            return "restart_webapp";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new RestartWebAppStepRunner(scenario, step, step.getParamsAs(RestartWebAppStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            // Returns an empty name whatever the params hold.
            return "";
        }

        @Override
        public String buildId(Step step) {
            // E.g. id w1 gives "restart_webapp_w1"; null params give "restart_webapp".
            RestartWebAppStepParams stepParams = step.getParamsAs(RestartWebAppStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("restart_webapp");

            if (stepParams != null) {
                sb.append("_");
                sb.append(stepParams.webAppId);
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    private final RestartWebAppStepParams params;
    private final Scenario scenario;
    private final Step step;

    @Autowired
    private WebAppsService webAppsService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    RestartWebAppStepRunner(Scenario scenario, Step step, RestartWebAppStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);

        String projectKey = scenario.getProjectKey();

        // Thrown before any report item exists, so no flow object event is registered and the
        // exception leaves run.
        if (StringUtils.isBlank(params.webAppId)) {
            throw new CodedException(ScenarioCodes.ERR_SCENARIO_INVALID_STEP_CONFIG,
                "Restart webapp step: Webapp identifier not specified in step configuration");
        }

        final AnyLoc webAppLoc = new AnyLoc(projectKey, params.webAppId);
        ReportTargetItem.WebAppItem target = new ReportTargetItem.WebAppItem(projectKey, params.webAppId);

        final ReportItem.RestartedWebApp reportItem = (ReportItem.RestartedWebApp) new ReportItem.RestartedWebApp(target)
            .withStart(System.currentTimeMillis());

        try {
            logger.info("Restarting webapp " + params.webAppId);

            WebApp webapp;
            try (Transaction t = transactionService.beginRead()) {
                webapp = webAppsService.getMandatoryUnsafe(projectKey, params.webAppId);
            }

            // Records the run-as setting stored on the webapp itself.
            reportItem.withRunAs(webapp.params.runAs);

            // The restart is started with DSSAuthCtx.newNone() rather than the scenario run's
            // run-as user.
            FutureResponse<WebAppBackendInstance.BackendState> future = webAppsService.restartBackend_NT(DSSAuthCtx.newNone(), webapp);
            logger.info("Restart in progress, waiting.");
            // Blocks until the final response; any exception from it lands in the generic catch.
            future = futureService.waitForFinalResponse(future);

            // The backend state in the final response is not examined; reaching this line is
            // enough for SUCCESS.
            reportItem.withEnd(DateTime.now().getMillis())
                .withOutcome(ReportItem.Outcome.SUCCESS);

        } catch (InterruptedException iex) {
            // Rethrown so the scenario aborts; the event is still registered in finally, but the
            // step outcome below is not set.
            throw iex;
        } catch (Exception e) {
            logger.info("Failed to restart webapp", e);
            reportItem.withEnd(DateTime.now().getMillis())
                .withOutcome(ReportItem.Outcome.FAILED)
                .withThrown(e);
        } finally {
            jobsDatabaseService.tryRegisterFlowObjectEvent(webAppLoc, null, null, stepRun.getScenarioRun(), stepRun, reportItem);
        }

        // The step outcome mirrors the single report item, so a failed restart fails the step.
        stepReportItem.withOutcome(reportItem.getOutcome());
        logger.info("Done step " + step.name);
    }
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.restartwebapp");

}
