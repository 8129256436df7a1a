/*
 * Runs a scenario step that creates a snapshot of an R Markdown report, waits for it to finish and
 * records the result. META tells the scheduler the step's type, parameter class, display name and
 * id, and builds the runner. run() first loads the report and its script inside a read
 * transaction. It then starts the snapshot as the scenario's run-as user, waits for it to finish,
 * and records a timed report item as a flow-object event. A failed snapshot is recorded as FAILED
 * and does not throw; only an interruption propagates.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.reports.ReportsSnapshotsService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SnapshotRMarkdownReportStepRunner implements StepRunner {
    public static class SnapshotRMarkdownReportStepParams extends NonFatalStepParams implements StepParams {
        public String reportId;

        /**
         * Fluent setter that stores the report id and returns the same params object, so calls can
         * be chained when building a step.
         */
        public SnapshotRMarkdownReportStepParams withReportkId(String reportId) {
            this.reportId = reportId;
            return this;
        }
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return SnapshotRMarkdownReportStepParams.class;
        }

        @Override
        public String getType() {
            return "create_rmarkdown_report_export";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new SnapshotRMarkdownReportStepRunner(scenario, step, step.getParamsAs(SnapshotRMarkdownReportStepParams.class));
        }

        // Display name is "export" plus the report id when params exist; for reportId "R1" this
        // gives "export R1".
        @Override
        public String buildName(Step step) {
            SnapshotRMarkdownReportStepParams stepParams = step.getParamsAs(SnapshotRMarkdownReportStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("export");
            if (stepParams != null) {
                sb.append(" ").append(stepParams.reportId);
            }
            return sb.toString();
        }

        // Step id is the type string plus "_" and the report id; for reportId "R1" this gives
        // "create_rmarkdown_report_export_R1".
        @Override
        public String buildId(Step step) {
            SnapshotRMarkdownReportStepParams stepParams = step.getParamsAs(SnapshotRMarkdownReportStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("create_rmarkdown_report_export");
            if (stepParams != null) {
                sb.append("_").append(stepParams.reportId);
            }
            return sb.toString();
        }

        // This step type uses no plugin components, so it never reports itself unavailable.
        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step,
                PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    private final SnapshotRMarkdownReportStepParams params;
    private final Scenario scenario;
    private final Step step;

    /**
     * The constructor does not set these services, so run() depends on them being injected before
     * it is called.
     */
    @Autowired
    private ReportsService reportsService;

    @Autowired
    private ReportsSnapshotsService reportsSnapshotsService;

    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private FutureService futureService;


    SnapshotRMarkdownReportStepRunner(Scenario scenario, Step step, SnapshotRMarkdownReportStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);
        String projectKey = scenario.getProjectKey();

        // Fails fast with an IllegalArgumentException when the id is null or blank, before any
        // read or report item is created, so no flow-object event is registered in that case.
        Preconditions.checkArgument(StringUtils.isNotBlank(params.reportId), "Report id not specified");

        Report report;
        String script;

        // The report and its script are read together in one read transaction, which is closed
        // before the snapshot is started and waited on.
        try (Transaction t = transactionService.beginRead()) {
            report = reportsService.getMandatoryUnsafe(projectKey, params.reportId);
            script = reportsService.getScript(projectKey, params.reportId);
        }
        ReportTargetItem.RMarkdownReportItem target = new ReportTargetItem.RMarkdownReportItem(projectKey, params.reportId);

        ReportItem item = new ReportItem.SnapshotRMarkdownReport(target).withStart(System.currentTimeMillis());
        // withStart returns the base type; the cast recovers the subtype so later
        // withEnd/withOutcome calls keep the specific item.
        ReportItem.SnapshotRMarkdownReport reportItem = (ReportItem.SnapshotRMarkdownReport) item;

        try {
            logger.info("Start insight refresh");
            AuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();
            FutureResponse<?> fr = reportsSnapshotsService.startCreate(report, script, authCtx);

            futureService.waitForFinalResponse(fr);
            logger.info("Refresh done");
            reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
        } catch (InterruptedException iex) {
            throw iex;
        } catch (Exception ex) {
            logger.error("Failed to export rmarkdown", ex);
            reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED).withThrown(ex);
        } finally {
            // Runs on success, on failure and on interruption, so each attempt that got past the
            // reads leaves an event keyed by project and report id.
            jobsDatabaseService.tryRegisterFlowObjectEvent(
                    new AnyLoc(projectKey, params.reportId),
                    null,
                    null,
                    stepRun.getScenarioRun(),
                    stepRun,
                    reportItem);
        }

        // The step's outcome mirrors the snapshot item's outcome, so a failed snapshot makes the
        // step FAILED without an exception.
        stepReportItem.withOutcome(reportItem.getOutcome());
        logger.info("Done step " + step.name);
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.refreshinsight");
}
