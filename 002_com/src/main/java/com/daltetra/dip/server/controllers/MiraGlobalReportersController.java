/*
 * Exposes the admin endpoints for MIRA alert reporting, which fall into two groups. One group
 * covers the queue of pending reports held in MiraReportsTable: a paged list, a single read and a
 * bulk clear. The other manages global reporters stored in the alertReporters map of the global
 * alerting settings: listing, reading, saving, finding usages, deleting and test-sending. Most
 * endpoints check admin rights inside a short read transaction that is closed before the real work
 * starts. Saving writes the settings through the DAO in a UI write transaction and commits it
 * there. Deleting prepares its work first and applies it in a later write transaction.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraGlobalAlertingSettingsDAO;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.MiraUtils;
import com.daltetra.dip.mira.alerting.AlertLifecycleActor;
import com.daltetra.dip.mira.alerting.MiraAlertReporterService;
import com.daltetra.dip.mira.alerting.MiraGlobalReportersService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.storage.reporting.MiraReportsTable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/mira/alert-reporters")
public class MiraGlobalReportersController extends DIPInternalControllerBase {
    @Autowired private UIAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private MiraGlobalAlertingSettingsDAO settingsDAO;
    @Autowired private MiraAlertReporterService reporterService;
    @Autowired private MiraGlobalReportersService globalReportersService;
    @Autowired private MiraReportsTable reportsTable;

    /**
     * The admin check runs in its own read transaction. The table read runs after that transaction
     * closes. The cursor, limit (100 by default) and query (empty by default) are passed to
     * reportsTable.list unchanged.
     */
    @RequestMapping(value = "/queued", method = RequestMethod.GET)
    @ResponseBody
    public MiraReportsTable.Page queued(
            HttpServletRequest req,
            @RequestParam(required = false) String afterCreatedAt,
            @RequestParam(required = false) String afterId,
            @RequestParam(defaultValue = "100") int limit,
            @RequestParam(defaultValue = "") String query
    ) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        return reportsTable.list(afterCreatedAt, afterId, limit, query);
    }

    @AuditedCall({"msgType", "agent-management-queued-report-get", "reportId", "${reportId}"})
    @RequestMapping(value = "/queued/{reportId}", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public String queuedReport(HttpServletRequest req, @PathVariable String reportId) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        var row = reportsTable.get(reportId);
        // A report that has already been sent or cleared is gone from the table, so a null row is
        // reported as not found. This is not treated as a bad id.
        if (row == null) {
            throw new NotFoundException("This report is no longer queued");
        }
        // The row's string form is returned as the body, and the mapping declares it as JSON.
        return row.toString();
    }

    @AuditedCall({"msgType", "agent-management-queued-reports-clear"})
    @RequestMapping(value = "/queued/clear", method = RequestMethod.POST)
    @ResponseBody
    public int clearQueued(HttpServletRequest req) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        // Log lines from this thread are also written to the alerting log file while the try block
        // runs. The count returned by delete(null) is both logged and returned to the caller.
        try (var ignoredLog = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            int deleted = reportsTable.delete(null);
            DKULogger.getLogger("dku.mira.alerting.reporters").infoV(
                    "Cleared %s pending MIRA reports on user request",
                    deleted
            );
            return deleted;
        }
    }

    /**
     * Unlike the other reporter endpoints, this one only requires a logged-in user and does not
     * require an admin. Only the ReporterHead projection of each stored reporter is returned.
     */
    @RequestMapping(value = "", method = RequestMethod.GET)
    @ResponseBody
    public List<AlertConfiguration.ReporterHead> list(HttpServletRequest req) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            return settingsDAO.getUnsafe().alertReporters.values().stream()
                    .map(AlertConfiguration.ReporterHead::new)
                    .toList();
        }
    }

    @RequestMapping(value = "/{reporterId}", method = RequestMethod.GET)
    @ResponseBody
    public AlertConfiguration.Reporter get(HttpServletRequest req, @PathVariable String reporterId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
            // A missing key in the settings map becomes a NotFoundException carrying the requested
            // id.
            var reporter = settingsDAO.getUnsafe().alertReporters.get(reporterId);
            if (reporter == null) {
                throw new NotFoundException("Unknown global reporter: " + reporterId);
            }
            return reporter;
        }
    }

    @AuditedCall({"msgType", "agent-management-global-reporter-save", "reporterId", "${reporterId}"})
    @RequestMapping(value = {"", "/{reporterId}"}, method = RequestMethod.POST)
    @ResponseBody
    public AlertConfiguration.Reporter save(
            HttpServletRequest req,
            @PathVariable(required = false) String reporterId,
            @RequestParam String reporter
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // The JSON is parsed and the id assigned before any transaction opens, so malformed input
        // fails without starting a write.
        var definition = JSON.parse(reporter, AlertConfiguration.Reporter.class);
        checkArgument(definition != null, "A reporter is required");
        definition.id = reporterId == null ? MiraUtils.newId() : reporterId;

        // The reporter is wrapped in an otherwise empty AlertConfiguration so that validateDraft
        // can check it in the same way it checks a full configuration.
        var draft = new AlertConfiguration();
        draft.reporters.add(definition);
        try (var writer = transactionService.<RWTransaction> beginWriteForUI(req)) {
            var actor = authService.getMandatoryUser(req);
            // The admin check is repeated inside the write transaction, so the caller is checked
            // again in the same transaction that saves.
            permissionsService.checkAdmin(actor);
            var settings = settingsDAO.get();
            // An update must target an existing reporter. Without this check, posting to an
            // unknown id would create a reporter under an id the caller chose.
            if (reporterId != null && !settings.alertReporters.containsKey(reporterId)) {
                throw new NotFoundException("Unknown global reporter: " + reporterId);
            }
            reporterService.validateDraft(actor, draft);
            // put replaces any existing entry under the same id. The whole settings object is then
            // saved and committed with a message naming the id.
            settings.alertReporters.put(definition.id, definition);
            settingsDAO.save(settings);
            writer.commit("Save Agent Management reporter " + definition.id);
        }
        return definition;
    }

    @AuditedCall({"msgType", "agent-management-global-reporter-usages-list", "reporterId", "${reporterId}"})
    @RequestMapping(value = "/{reporterId}/usages", method = RequestMethod.GET)
    @ResponseBody
    public List<MiraGlobalReportersService.Usage> getUsages(HttpServletRequest req, @PathVariable String reporterId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        // The usages lookup runs after the read transaction used for the admin check has closed.
        return globalReportersService.getUsages(reporterId);
    }

    @AuditedCall({"msgType", "agent-management-global-reporter-delete", "reporterId", "${reporterId}"})
    @RequestMapping(value = "/{reporterId}/delete", method = RequestMethod.POST)
    @ResponseBody
    public void delete(HttpServletRequest req, @PathVariable String reporterId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        // Deletion has two phases. prepareDeletion runs outside any transaction, and its result is
        // then applied by globalReportersService.delete in a UI write transaction. The admin check
        // runs again inside that transaction.
        var deletion = globalReportersService.prepareDeletion(reporterId);
        try (var writer = transactionService.<RWTransaction> beginWriteForUI(req)) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
            globalReportersService.delete(writer, deletion, reporterId);
        }
    }

    @AuditedCall({"msgType", "agent-management-global-reporter-test", "reporterId", "${reporterId}"})
    @RequestMapping(value = "/test", method = RequestMethod.POST)
    @ResponseBody
    public MiraAlertReporterService.TestResult test(
            HttpServletRequest req,
            @RequestParam(required = false) String reporterId,
            @RequestParam(required = false) String reporter
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // The posted JSON is parsed only when present. A null reporter leaves the definition null
        // until the id lookup below.
        var definition = reporter == null ? (AlertConfiguration.Reporter) null :
                JSON.parse(reporter, AlertConfiguration.Reporter.class);
        AuthCtx actor;
        try (var ignored = transactionService.beginRead()) {
            actor = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(actor);
            // When an id is given, the stored reporter replaces any posted definition. If neither
            // is given, the checkArgument below fails.
            if (reporterId != null) {
                definition = settingsDAO.get().alertReporters.get(reporterId);
                if (definition == null) {
                    throw new NotFoundException("Unknown global reporter: " + reporterId);
                }
            }
            checkArgument(definition != null, "A reporter definition or ID is required");
            var draft = new AlertConfiguration();
            draft.reporters.add(definition);
            // Validation happens inside the read transaction. The test itself runs after the
            // transaction closes, with the resolved actor recorded as the authenticated requester.
            reporterService.validateDraft(actor, draft);
        }
        return reporterService.test(definition, AlertLifecycleActor.authenticatedRequester(actor));
    }
}
