/*
 * Serves admin monitoring endpoints: a global usage summary, and the model offload snapshot, mode
 * and manual run. It also serves connection task history, per-connection and per-project data
 * reports, recomputation of those reports for a project, dataset or managed folder, and listing,
 * toggling or deleting of project integrations. Each handler checks inside a read transaction that
 * the caller is an administrator, then writes its result as JSON with writeJSON. Most service
 * calls run after that transaction has closed; the task history is read inside it, and integration
 * changes go through a separate write transaction. The recompute endpoints also take the caller's
 * AuthCtx and pass it to the reporting service.
 */
package com.daltetra.dip.server.controllers.admin;

import com.daltetra.dip.activity.ConnectionDataReportingService;
import com.daltetra.dip.activity.ConnectionTasksService;
import com.daltetra.dip.activity.GlobalUsageSummaryBuilder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.offload.ModelOffloadMonitoringService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AdminMonitoringController extends DIPInternalControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private ConnectionTasksService connectionTasksService;
    @Autowired private ConnectionDataReportingService dataReportingService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ModelOffloadMonitoringService modelOffloadMonitoringService;

    @AuditedCall({"msgType", "admin-get-usage-summary"})
    @RequestMapping("/api/admin/monitoring/get-global-usage-summary")
    public void getGlobalUsageSummary(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // A new builder is made on each call and run after the admin check's transaction has
        // closed.
        writeJSON(resp, new GlobalUsageSummaryBuilder().buildGlobalMonitoringReport());
    }

    @AuditedCall({"msgType", "admin-get-model-offload-monitoring"})
    @RequestMapping("/api/admin/monitoring/model-offload")
    public void getModelOffloadMonitoring(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, modelOffloadMonitoringService.getSnapshot());
    }

    @AuditedCall({"msgType", "admin-get-model-offload-mode"})
    @RequestMapping("/api/admin/monitoring/model-offload-mode")
    public void getModelOffloadMode(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // Returns the current mode alone, separate from the full snapshot served by
        // getModelOffloadMonitoring.
        writeJSON(resp, modelOffloadMonitoringService.getCurrentMode());
    }

    @AuditedCall({"msgType", "admin-run-model-offload-task"})
    @RequestMapping(value="/api/admin/monitoring/model-offload/run", method={RequestMethod.POST})
    public void runModelOffloadTask(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }

        // Only triggers the current task; nothing is written to the response body.
        modelOffloadMonitoringService.runCurrentTask();
    }

    @AuditedCall({"msgType", "admin-get-connection-tasks-history", "connection", "${connectionId}"})
    @RequestMapping(value="/api/admin/monitoring/ct/get-history")
    public void getConnectionTasksHistoryPerProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionId) throws Exception {
        // Despite its name this is a cutoff timestamp: now minus 30 days, that is 1000 * 3600 * 24
        // * 30 = 2,592,000,000 ms. The 1000L literal makes the product a long; in int arithmetic
        // it would exceed 2,147,483,647 and overflow.
        final long oneMonth = System.currentTimeMillis() - 1000L * 3600 * 24 * 30;

        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // Unlike the other handlers, the history is read and serialized while the read
            // transaction is still open.
            writeJSON(resp, connectionTasksService.getHistory(connectionId, oneMonth));
        }
    }

    @AuditedCall({"msgType", "admin-get-connection-data-info", "connection", "${connectionId}"})
    @RequestMapping("/api/admin/monitoring/cd/get") // for a connection
    public void getConnectionData(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }

        // Reads the data report for the connection after the transaction has closed; the project
        // variant below narrows it by projectKey.
        writeJSON(resp, dataReportingService.getConnectionData_NT(connectionId));
    }

    @AuditedCall({"msgType", "admin-get-connection-data-info", "connection", "${connectionId}", "projectKey", "${projectKey}"})
    @RequestMapping("/api/admin/monitoring/cd/get-for-project") // for a connection and project
    public void getProjectData(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionId, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }

        writeJSON(resp, dataReportingService.getConnectionProjectData_NT(connectionId, projectKey));
    }

    @AuditedCall({"msgType", "admin-update-connection-data-info", "connection", "${connectionId}", "projectKey", "${projectKey}"})
    @RequestMapping("/api/admin/monitoring/cd/update-for-project") // for a connection and project
    public void updateForProject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionId, @RequestParam String projectKey, @RequestParam boolean computeRecords, @RequestParam boolean forceRecompute) throws Exception {
        // The caller's AuthCtx is captured inside the read transaction and handed to the reporting
        // service with computeRecords and forceRecompute unchanged; the returned value is sent
        // back as JSON.
        AuthCtx liu = null;

        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }

        writeJSON(resp, dataReportingService.updateForProject(liu, connectionId, projectKey, computeRecords, forceRecompute));
    }

    @AuditedCall({"msgType", "admin-update-connection-data-info", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/admin/monitoring/cd/update-for-dataset") // for a dataset
    public void updateForDataset(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String datasetName, @RequestParam boolean computeRecords, @RequestParam boolean forceRecompute) throws Exception {
        // Same flow as updateForProject, keyed by project and dataset instead of connection and
        // project.
        AuthCtx liu = null;

        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }

        writeJSON(resp, dataReportingService.updateForDataset(liu, projectKey, datasetName, computeRecords, forceRecompute));
    }

    @AuditedCall({"msgType", "admin-update-connection-data-info", "projectKey", "${projectKey}", "managedFolderName", "${managedFolderName}"})
    @RequestMapping("/api/admin/monitoring/cd/update-for-managed-folder") // for a managed folder
    public void updateForManagedFolder(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String managedFolderName, @RequestParam boolean forceRecompute) throws Exception {
        // Same flow again for a managed folder, but with no computeRecords flag; only
        // forceRecompute is passed.
        AuthCtx liu = null;

        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }

        writeJSON(resp, dataReportingService.updateForManagedFolder(liu, projectKey, managedFolderName, forceRecompute));
    }

    // --- To list DSS integrations in admin UI -----------------------------------

    private static class ProjectIntegrationsList {
        /**
         * JSON shape returned by the integration endpoints: a project key with that project's
         * integration list.
         */
        String projectKey;
        List<SerializedProject.ProjectIntegration> integrations;
        ProjectIntegrationsList(String projectKey, List<SerializedProject.ProjectIntegration> integrations) {
            this.projectKey = projectKey;
            this.integrations = integrations;
        }
    }

    @AuditedCall({"msgType", "admin-get-projects-integrations"})
    @RequestMapping("/api/admin/monitoring/get-projects-integrations")
    public void getProjectsIntegrations(HttpServletRequest req, HttpServletResponse resp) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        List<SerializedProject> projects;
        try (Transaction t = transactionService.beginRead()) {
            // Listing runs in its own read transaction, opened after the admin check's transaction
            // has closed; the filtering below works on the returned objects.
            projects = projectsService.listAll();
        }
        // Get list of projects and associated integrations. Ignore project without integration.
        List<ProjectIntegrationsList> projectsIntegrations = projects.stream()
                .filter(p -> !p.settings.integrations.integrations.isEmpty())
                .map(p -> new ProjectIntegrationsList(p.projectKey, p.settings.integrations.integrations))
                .collect(Collectors.toList());
        writeJSON(resp, projectsIntegrations);
    }

    @AuditedCall({"msgType", "admin-save-project-integration", "projectKey", "${projectKey}", "data", "${data}"})
    @RequestMapping("/api/admin/monitoring/save-project-integration")
    public void saveProjectIntegration(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String data) throws Exception {
        // The commit message is this prefix followed by the hook type, so saving a hook of type T
        // commits as "Updated state of project integration T".
        saveOrDeleteProjectIntegration(req, resp, projectKey, data, false,"Updated state of project integration ");
    }

    @AuditedCall({"msgType", "admin-delete-project-integration", "projectKey", "${projectKey}", "data", "${data}"})
    @RequestMapping("/api/admin/monitoring/delete-project-integration")
    public void deleteProjectIntegration(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String data) throws Exception {
        // delete is true, so the matching integration is removed rather than updated; the message
        // reads "Deleted project integration: T" for hook type T.
        saveOrDeleteProjectIntegration(req, resp, projectKey, data, true,"Deleted project integration: ");
    }

    /**
     * Shared by save and delete. The project is read, changed in memory and saved within a
     * single write transaction.
     */
    private void saveOrDeleteProjectIntegration(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String data, boolean delete, String commitMessage) throws Exception {
        // Declared outside the write transaction so the changed project is still in scope for the
        // response.
        SerializedProject project;
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }

        // The posted integration is parsed before the write transaction opens, so malformed data
        // fails without touching the project.
        SerializedProject.ProjectIntegration projectIntegration = JSON.parse(data, SerializedProject.ProjectIntegration.class);

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            project = projectsService.getMandatory(projectKey);
            // The stored integration is found by an equal hook, taking the first match; if none
            // matches, IllegalArgumentException is thrown before save and commit are reached.
            SerializedProject.ProjectIntegration oldProjectIntegration = project.settings.integrations.integrations.stream()
                    .filter(i -> i.hook.equals(projectIntegration.hook))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Project Integration not found"));

            if (delete) {
                project.settings.integrations.integrations.remove(oldProjectIntegration);
            } else {
                // Only the active flag is copied from the posted integration; its other fields are
                // ignored.
                oldProjectIntegration.active = projectIntegration.active;
            }

            // Saved with the LOCAL_SETTINGS_ONLY edit subtype, then committed with the message
            // built by the caller.
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
            t.commit(commitMessage + projectIntegration.hook.getType());
        }

        // Built from the in-memory project after the change, so a delete returns the list without
        // the removed integration.
        ProjectIntegrationsList result = new ProjectIntegrationsList(projectKey, project.settings.integrations.integrations);
        writeJSON(resp, result);
    }

    private static final Logger logger = Logger.getLogger("dku.admin.monitoringpapi.js");
}
