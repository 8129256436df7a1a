/*
 * Runs a scenario step that creates an export of one Jupyter notebook, optionally executing it
 * first. META names the step and builds its id from both the execute flag and the notebook id. run
 * does nothing when the notebook id is blank. Otherwise it calls JupyterExportService as the
 * run-as user and records success or failure on a report item. It then registers that item as an
 * event on the notebook's location before copying its outcome onto the step report.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.services.JupyterExportService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CreateJupyterExportStepRunner implements StepRunner {

    /**
     * validate rejects a null, empty or whitespace-only notebookId with
     * IllegalConfigurationException, and run repeats the same blank check itself.
     */
    public static class CreateJupyterExportStepParams extends NonFatalStepParams implements StepParams {

        public String notebookId;
        /**
         * Passed unchanged to the export service together with executeNotebook.
         */
        public int cellTimeout = 0;
        public boolean executeNotebook;

        public CreateJupyterExportStepParams withNotebookId(String notebookId) {
            this.notebookId = notebookId;
            return this;
        }

        public CreateJupyterExportStepParams withExecuteNotebook(boolean executeNotebook) {
            this.executeNotebook = executeNotebook;
            return this;
        }

        @Override
        public void validate() throws IllegalConfigurationException {
            if (StringUtils.isBlank(notebookId)) {
                throw new IllegalConfigurationException("Missing value for notebookId");
            }
        }
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return CreateJupyterExportStepParams.class;
        }

        @Override
        public String getType() {
            return "create_jupyter_export";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new CreateJupyterExportStepRunner(scenario, step,
                    step.getParamsAs(CreateJupyterExportStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            CreateJupyterExportStepParams params =
                    step.getParamsAs(CreateJupyterExportStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("export");
            if (params != null) {
                sb.append(" ");
                sb.append(params.notebookId);
            }
            return sb.toString();
        }

        // The execute flag is part of the id, so exporting notebook nb with and without execution
        // gives create_jupyter_export_true_nb and create_jupyter_export_false_nb. A null notebook
        // id is appended as the text null.
        @Override
        public String buildId(Step step) {
            CreateJupyterExportStepParams params =
                    step.getParamsAs(CreateJupyterExportStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("create_jupyter_export");
            if (params != null) {
                sb.append("_");
                sb.append(params.executeNotebook);
                sb.append("_");
                sb.append(params.notebookId);
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey,
                                                                       Step step,
                                                                       PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    private final CreateJupyterExportStepParams params;
    private final Scenario scenario;
    private final Step step;

    /**
     * Injected by Spring rather than by the constructor; run uses both.
     */
    @Autowired
    private JupyterExportService jupyterExportService;
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    /**
     * Package-private, so code outside this package builds runners through META.buildRunner.
     */
    CreateJupyterExportStepRunner(Scenario scenario, Step step, CreateJupyterExportStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);

        final String projectKey = scenario.getProjectKey();
        // With a blank id, nothing runs, nothing is registered and the step report's outcome is
        // left untouched.
        if (!StringUtils.isBlank(params.notebookId)) {
            ReportItem.CreatedJupyterExport reportItem = (ReportItem.CreatedJupyterExport) new ReportItem.CreatedJupyterExport(
                    new ReportTargetItem.JupyterNotebookItem(projectKey, params.notebookId))
                            .withStart(System.currentTimeMillis());
            // Records on the report whether the export ran the notebook.
            reportItem = reportItem.withExecutedNotebook(params.executeNotebook);
            try {
                logger.info("Start insight refresh" + (params.executeNotebook ? " with notebook execution" : ""));
                jupyterExportService.create_NT(stepRun.getScenarioRun().getRunAsUser(), projectKey, params.notebookId,
                        params.executeNotebook, params.cellTimeout);
                logger.info("Refresh done");
                reportItem.withEnd(DateTime.now().getMillis())
                        .withOutcome(ReportItem.Outcome.SUCCESS);
            } catch (JupyterExportService.PythonExecutionException ex) {
                // A Python failure is reported through its error log, split on newlines into
                // log-tail lines, with no exception attached.
                SmartLogTail smartLogTail = new SmartLogTail();
                smartLogTail.lines.addAll(Arrays.asList(ex.getErrorLog().split("\n")));
                reportItem.withEnd(DateTime.now().getMillis())
                        .withOutcome(ReportItem.Outcome.FAILED)
                        .withLogTail(smartLogTail);
            } catch (InterruptedException iex) {
                // Rethrown so that interruption stops the scenario. The finally still registers
                // the event, but the step outcome is not set.
                throw iex;
            } catch (Throwable ex) {
                // Any other Throwable, errors included, is logged and attached to the report item
                // as a failure instead of propagating.
                logger.error("Failed to export notebook" , ex);
                reportItem.withEnd(DateTime.now().getMillis())
                        .withOutcome(ReportItem.Outcome.FAILED)
                        .withThrown(ex);
            } finally {
                jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(projectKey, params.notebookId), null, null,
                     stepRun.getScenarioRun(), stepRun, reportItem);
            }
            // The step report takes only the outcome; the thrown value stays on reportItem.
            stepReportItem.withOutcome(reportItem.getOutcome());
        }

        logger.info("Done step " + step.name);
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.refreshinsight");
}
