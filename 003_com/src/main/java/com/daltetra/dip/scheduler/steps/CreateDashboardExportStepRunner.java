/*
 * Runs a scenario step that exports one dashboard into a managed folder. META registers the step
 * type, derives its name and id from the dashboard id, and builds a runner whose params come from
 * the step. run checks that a dashboard and a folder are selected and exist, then picks an export
 * format either from the params or from the dashboard's page settings. It wraps that format, the
 * slide filters and the scenario's trigger and variables in a DashboardExport and hands it to the
 * inherited exportToManagedFolder. The outcome and error recorded on the report item by that call
 * are then copied onto the step's report.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.export.DashboardsExportService;
import com.daltetra.dip.dashboards.export.model.DashboardExport;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPageSectionSettings;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class CreateDashboardExportStepRunner extends CreateBaseExportStepRunner implements StepRunner {

    /**
     * Step settings. Each with method sets one field and returns this, so calls can chain. run
     * requires dashboardId and folderSmartId to be non-null, and it reads exportFormat in both
     * format branches.
     */
    public static class CreateDashboardExportStepParams extends NonFatalStepParams implements StepParams {
        public String dashboardId;
        public ExportFormat exportFormat;
        public boolean shouldUseDashboardFormatSettings;
        public String folderSmartId;
        /**
         * Passed unchanged into the export target; run does not check it.
         */
        public List<String> filtersBySlide;

        public CreateDashboardExportStepParams withShouldUseDashboardFormatSettings(final boolean shouldUseDashboardFormatSettings){
            this.shouldUseDashboardFormatSettings = shouldUseDashboardFormatSettings;
            return this;
        }

        public CreateDashboardExportStepParams withDashboard(String dashboardId) {
            this.dashboardId = dashboardId;
            return this;
        }

        public CreateDashboardExportStepParams withExportFormat(ExportFormat exportFormat) {
            this.exportFormat = exportFormat;
            return this;
        }

        public CreateDashboardExportStepParams withFolderSmartId(String folderSmartId) {
            this.folderSmartId = folderSmartId;
            return this;
        }

        public CreateDashboardExportStepParams withFilter(List<String> filtersBySlide) {
            this.filtersBySlide = filtersBySlide;
            return this;
        }
    }

    /**
     * Describes the step type to the scheduler. With a dashboard id of sales, buildName gives
     * export sales and buildId gives create_dashboard_export_sales. If the step has no params,
     * both fall back to the bare prefix, and a null id is appended as the text null.
     */
    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return CreateDashboardExportStepParams.class;
        }

        @Override
        public String getType() {
            return "create_dashboard_export";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new CreateDashboardExportStepRunner(scenario, step, step.getParamsAs(CreateDashboardExportStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            CreateDashboardExportStepParams stepParams = step.getParamsAs(CreateDashboardExportStepParams.class);

            StringBuilder sb = new StringBuilder();
            sb.append("export");
            if (stepParams != null) {
                sb.append(" ");
                sb.append(stepParams.dashboardId);
            }
            return sb.toString();
        }

        @Override
        public String buildId(Step step) {
            CreateDashboardExportStepParams stepParams = step.getParamsAs(CreateDashboardExportStepParams.class);

            StringBuilder sb = new StringBuilder();
            sb.append("create_dashboard_export");
            if (stepParams != null) {
                sb.append("_");
                sb.append(stepParams.dashboardId);
            }
            return sb.toString();
        }

        // Returns null whatever the project, step or inspector.
        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey,
                                                                       Step step,
                                                                       PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    private final CreateDashboardExportStepParams params;
    private final Scenario scenario;
    private final Step step;

    /**
     * These are injected by Spring rather than set by the constructor, so they stay null until
     * injection has been applied to the runner. run and getDashboard depend on them.
     */
    @Autowired
    private DashboardsExportService dashboardsExportService;
    @Autowired
    private DashboardsService dashboardsService;
    @Autowired
    private ManagedFoldersService managedFoldersService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private KernelsManagedFolderService kernelsManagedFolderService;

    public CreateDashboardExportStepRunner(Scenario scenario, Step step, CreateDashboardExportStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);

        String projectKey = scenario.getProjectKey();
        String dashboardId = params.dashboardId;
        // Both ids are checked before any lookup, so a missing selection fails with a message
        // saying what to select instead of as an unknown-object error.
        ErrorContext.checkNotNull(dashboardId, "No dashboard selected. Select a dashboard to export or remove the step.");
        String folderId = params.folderSmartId;
        ErrorContext.checkNotNull(folderId, "No managed folder selected. Select a managed folder to store the result of the export or remove this step.");

        // getManagedFolder is inherited. A null result becomes an error naming project.folder, for
        // example Unknown managed folder: P1.f1.
        ManagedFolder mf = getManagedFolder(projectKey, folderId);
        ErrorContext.checkNotNull(mf, "Unknown managed folder: " + projectKey + "." + folderId);

        Dashboard dashboard = getDashboard(projectKey, dashboardId);
        ErrorContext.checkNotNull(dashboard, "Unknown dashboard: " + projectKey + "." + dashboardId);

        // The report target carries display names from the loaded folder and dashboard, which is
        // why both must be resolved first. The start time is stamped here, before the export
        // format is built.
        ReportTargetItem.DashboardExportItem target = new ReportTargetItem.DashboardExportItem(projectKey, dashboardId, dashboard.name, folderId, mf.name);
        ReportItem.CreatedDashboardExport reportItem = (ReportItem.CreatedDashboardExport) new ReportItem.CreatedDashboardExport(target).withStart(System.currentTimeMillis());

        ScenarioRun scenarioRun = stepRun.getScenarioRun();

        ExportFormat exportFormat;
        // In dashboard-settings mode, the paper size is the ExportFormat.PaperSize constant with
        // the same name as the dashboard's format name, so valueOf throws IllegalArgumentException
        // if no constant matches. Width and height are the dashboard's x and y pixel sizes, and
        // only the file type comes from the step params.
        if (params.shouldUseDashboardFormatSettings) {
            exportFormat = new ExportFormat();
            final DashboardPageSectionSettings.PageSectionFormat pageSectionFormat = dashboard.pageSectionSettings.getPageSectionFormat();
            exportFormat.paperSize = ExportFormat.PaperSize.valueOf(pageSectionFormat.getFormatName().name());
            exportFormat.fileType = params.exportFormat.fileType;
            exportFormat.height = pageSectionFormat.getyInPx();
            exportFormat.width = pageSectionFormat.getxInPx();
        } else {
            exportFormat = params.exportFormat;
        }
        // The scenario context pairs a TriggerFire built from the run's trigger with the run's
        // variables.
        DashboardExport export = new DashboardExport(projectKey, new DashboardExport.Target(dashboardId, params.filtersBySlide,exportFormat),
                new DashboardsExportService.ScenarioContext(new TriggerFire(scenarioRun.getTrigger()), scenarioRun.getVariables()));

        exportToManagedFolder(projectKey, dashboardId, folderId, export,
                dashboardsExportService, stepRun, reportItem);

        // Copying outcome and thrown back makes the step's report reflect whatever the export call
        // recorded on reportItem.
        stepReportItem.outcome = reportItem.getOutcome();
        stepReportItem.thrown = reportItem.getThrown();

        logger.info("Done step " + step.name);
    }

    /**
     * Returns null when either key is null or when getOrNull finds nothing, and run then raises
     * the error. The read transaction is closed by try-with-resources as soon as the lookup
     * returns.
     */
    private Dashboard getDashboard(String projectKey, String dashboardId) throws IOException {
        if (projectKey != null && dashboardId != null) {
            try (Transaction t = transactionService.beginRead()) {
                return dashboardsService.getOrNull(projectKey, dashboardId);
            }
        } else {
            return null;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.dashboardExportStepRunner");
}
