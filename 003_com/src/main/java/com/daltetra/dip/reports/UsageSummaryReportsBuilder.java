/*
 * Produces usage-summary reports for the whole instance: one global report, one per project that
 * is not a temporary application instance, and one per workspace. Each is returned as a
 * ReadyReport holding JSON. Project and workspace keys are read in one read transaction, and each
 * report is then built in its own read transaction. A failure in one report is logged and skipped,
 * so the rest still appear.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.activity.GlobalUsageSummaryBuilder;
import com.daltetra.dip.activity.ProjectUsageSummaryBuilder;
import com.daltetra.dip.activity.WorkspaceUsageSummaryBuilder;
import com.daltetra.dip.reports.ReportsManagementService.ReadyReport;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class UsageSummaryReportsBuilder {

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private WorkspacesService workspacesService;


    /**
     * Instances are created with new, so autowiring here is what fills the injected services.
     */
    public UsageSummaryReportsBuilder() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * The global builder is created once and also supplies application-instance and
     * code-studio-template lookups to every project report. An exception while listing keys is not
     * caught and ends the whole call.
     */
    public List<ReadyReport> getReports() throws IOException {
        List<ReadyReport> ret = new ArrayList<>();

        GlobalUsageSummaryBuilder gusb = new GlobalUsageSummaryBuilder();

        logger.info("Building global report");
        try {
            ret.add(new ReadyReport("global-usage-summary", JSON.toJsonObject(gusb.buildGlobalSummary(DSSAuthCtx.internalAdminAuth(), false))));
        } catch (Exception e) {
            logger.warn("Failed to build global report", e);
        }

        List<String> projectKeys;
        List<String> workspaceKeys;

        try (Transaction t = transactionService.beginRead()) {
            // Null entries are dropped, as are projects flagged as temporary application
            // instances.
            projectKeys = projectsService.listAllUnsafe().stream()
                    .filter(project -> (project != null && !Boolean.TRUE.equals(project.isTemporaryAppInstance)))
                    .map(project -> project.projectKey)
                    .toList();
            workspaceKeys = workspacesService.listWorkspaceKeys();
        }

        // A new read transaction per report keeps one failing project from aborting the others.
        for (String projectKey : projectKeys) {
            try (Transaction ignored = transactionService.beginRead()) {
                ret.add(buildReadyReport(
                        "project",
                        projectKey,
                        JSON.toJsonObject(new ProjectUsageSummaryBuilder().makeDetailedProjectReport(projectKey, gusb.getApplicationInstanceInfoByAppId(), gusb.getCodeStudioTemplateInfoById()))
                ));
            } catch (Exception e) {
                logger.warn("Failed to build project report " + projectKey, e);
            }
        }

        for (String workspaceKey : workspaceKeys) {
            try (Transaction ignored = transactionService.beginRead()) {
                ret.add(buildReadyReport(
                        "workspace",
                        workspaceKey,
                        JSON.toJsonObject(new WorkspaceUsageSummaryBuilder().makeDetailedWorkspaceReport(workspaceKey))
                ));
            } catch (Exception e) {
                logger.warn("Failed to build workspace report " + workspaceKey, e);
            }
        }

        return ret;
    }

    /**
     * For example, type "project" and key "P1" give "project-usage-summary",
     * "project-usage-summary-P1" and "project-usage-summary-" followed by the MD5 Base64 of "P1".
     */
    private static ReadyReport buildReadyReport(String type, String key, JsonObject reportData) {
        logger.info("Building " + type + " report for " + key);
        return new ReadyReport(type + "-usage-summary", type + "-usage-summary-" + key, type + "-usage-summary-" + DKUtils.md5Base64(key), reportData);
    }


    private static final Logger logger = Logger.getLogger("dku.server.datasets");

}
