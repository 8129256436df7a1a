/*
 * Describes one dashboard export run. It holds the base export's id, project key, format and
 * browser sandboxing flag, plus a scenario context and the dashboards to export. The
 * post-processor and script runner in this package read its public fields.
 */
package com.daltetra.dip.dashboards.export.execution;

import com.daltetra.dip.dashboards.export.DashboardsExportService;
import com.daltetra.dip.dashboards.export.model.DashboardExport;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;

import java.util.List;

public class DashboardEnrichedExport extends EnrichedExport {
    /**
     * Extends a plain export target with the loaded dashboard model and the URL that the script
     * runner hands to the export script.
     */
    public static class EnrichedDashboardExportTarget extends DashboardExport.Target {
        public Dashboard dashboard;
        public String url;
    }

    public DashboardEnrichedExport(String exportId, String projectKey, ExportFormat format, List<EnrichedDashboardExportTarget> dashboards, boolean browserSandBoxing, DashboardsExportService.ScenarioContext context) {
        super(exportId, projectKey, format, browserSandBoxing);
        this.dashboards = dashboards;
        this.context = context;
    }

    public final DashboardsExportService.ScenarioContext context;
    public final List<EnrichedDashboardExportTarget> dashboards;
}
