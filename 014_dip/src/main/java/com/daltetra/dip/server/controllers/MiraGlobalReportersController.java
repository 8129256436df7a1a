/*
 * Serves HTTP endpoints under /api/mira/alert-reporters for two things: the queue of pending alert
 * reports and the global alert reporters stored in MiraGlobalAlertingSettings. Most endpoints
 * check for an admin inside a short read transaction, then do their real work after that
 * transaction has closed. Saving a reporter wraps it in a one-reporter AlertConfiguration draft so
 * reporterService.validateDraft can check it, then writes it and commits in one write transaction.
 * Deletion runs in two phases: globalReportersService prepares it outside any transaction, then
 * applies it inside a write transaction. Testing resolves either a stored or an inline reporter,
 * validates it the same way, and runs the test once the transaction has ended.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraGlobalAlertingSettingsDAO;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.alerting.AlertLifecycleActor;
import com.daltetra.dip.mira.alerting.MiraAlertReporterService;
import com.daltetra.dip.mira.alerting.MiraGlobalReportersService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.storage.reporting.MiraReportsTable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.UUID;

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

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MiraGlobalAlertingSettingsDAO settingsDAO;

    @Autowired
    private MiraAlertReporterService reporterService;

    @Autowired
    private MiraGlobalReportersService globalReportersService;

    @Autowired
    private MiraReportsTable reportsTable;

    @RequestMapping(value = "/queued", method = RequestMethod.GET)
    @ResponseBody
    public MiraReportsTable.Page queued(HttpServletRequest req,
                       @RequestParam(required = false) String afterCreatedAt,
                       @RequestParam(required = false) String afterId,
                       @RequestParam(defaultValue = "100") int limit,
                       @RequestParam(defaultValue = "") String query) throws Exception {
        // The transaction only covers the user lookup and the admin check; it closes before the
        // table is read, so the listing itself runs outside any transaction.
        try (var ignored = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        // The page is keyed by the cursor pair afterCreatedAt/afterId, both of which may be
        // absent, with limit defaulting to 100 and query to the empty string.
        return reportsTable.list(afterCreatedAt, afterId, limit, query);
    }

    @AuditedCall({"msgType", "agent-management-queued-report-get", "reportId", "${reportId}"})
    @RequestMapping(value = "/queued/{reportId}", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    public String queuedReport(HttpServletRequest req, @PathVariable String reportId) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        var report = reportsTable.get(reportId);
        // A null result means the report has left the queue, and the caller gets a not-found
        // error.
        if (report == null) {
            throw new NotFoundException("This report is no longer queued");
        }
        // The endpoint declares a JSON response, and the report's own string form is returned as
        // the body.
        return report.toString();
    }

    @AuditedCall({"msgType", "agent-management-queued-reports-clear"})
    @RequestMapping(value = "/queued/clear", method = RequestMethod.POST)
    @ResponseBody
    public int clearQueued(HttpServletRequest req) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        // While this block runs, the current thread's logs are also appended to the alerting log
        // file; the context ends when the try closes.
        try (var ignoredLogContext = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            // The count returned by delete is logged and also sent back as the response body.
            int deleted = reportsTable.delete(null);
            DKULogger.getLogger("dku.mira.alerting.reporters").infoV("Cleared %s pending MIRA reports on user request", deleted);
            return deleted;
        }
    }

    @RequestMapping(value = "", method = RequestMethod.GET)
    @ResponseBody
    public List<AlertConfiguration.ReporterHead> list(HttpServletRequest req) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var ignored = transactionService.beginRead()) {
            // This endpoint needs a logged-in user but makes no admin check; each stored reporter
            // is reduced to a ReporterHead.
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
            // The reporter is looked up by its map key; an unknown id becomes a not-found error
            // rather than a null body.
            AlertConfiguration.Reporter reporter = settingsDAO.getUnsafe().alertReporters.get(reporterId);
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
            @RequestParam String reporter) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Parsing happens before any transaction opens, so malformed input fails early; JSON that
        // parses to null is rejected by the next check.
        AlertConfiguration.Reporter parsed = JSON.parse(reporter, AlertConfiguration.Reporter.class);
        checkArgument(parsed != null, "A reporter is required");
        // An id in the path always replaces any id in the body, and a POST without one gets a
        // fresh random UUID; for example, POST /abc stores the reporter under "abc".
        parsed.id = reporterId == null ? UUID.randomUUID().toString() : reporterId;
        // validateDraft takes a whole AlertConfiguration, so the single reporter is wrapped in an
        // otherwise empty draft.
        AlertConfiguration draft = new AlertConfiguration();
        draft.reporters.add(parsed);
        try (var transaction = transactionService.beginWriteForUI(req)) {
            AuthCtx actor = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(actor);
            MiraGlobalAlertingSettings settings = settingsDAO.get();
            // An update must target an existing reporter; a create skips this check because its id
            // was just generated.
            if (reporterId != null && !settings.alertReporters.containsKey(reporterId)) {
                throw new NotFoundException("Unknown global reporter: " + reporterId);
            }
            reporterService.validateDraft(actor, draft);
            // put replaces any existing entry with the same id, which is how an update overwrites
            // the old definition.
            settings.alertReporters.put(parsed.id, parsed);
            settingsDAO.save(settings);
            // If anything above throws, the transaction closes without this commit.
            transaction.commit("Save Agent Management reporter " + parsed.id);
        }
        return parsed;
    }

    @AuditedCall({"msgType", "agent-management-global-reporter-usages-list", "reporterId", "${reporterId}"})
    @RequestMapping(value = "/{reporterId}/usages", method = RequestMethod.GET)
    @ResponseBody
    public List<MiraGlobalReportersService.Usage> getUsages(
            HttpServletRequest req,
            @PathVariable String reporterId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var transaction = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        // Usages are computed after the admin-check transaction has closed.
        return globalReportersService.getUsages(reporterId);
    }

    @AuditedCall({"msgType", "agent-management-global-reporter-delete", "reporterId", "${reporterId}"})
    @RequestMapping(value = "/{reporterId}/delete", method = RequestMethod.POST)
    @ResponseBody
    public void delete(
            HttpServletRequest req,
            @PathVariable String reporterId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        MiraGlobalReportersService.Deletion deletion;
        try (var transaction = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
        }
        // The deletion is prepared outside any transaction, so the admin check is repeated inside
        // the write transaction because the first one has already closed.
        deletion = globalReportersService.prepareDeletion(reporterId);
        try (var transaction = transactionService.beginWriteForUI(req)) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
            // The open transaction is handed to the service along with the prepared deletion.
            globalReportersService.delete(transaction, deletion, reporterId);
        }
    }

    @AuditedCall({"msgType", "agent-management-global-reporter-test", "reporterId", "${reporterId}"})
    @RequestMapping(value = "/test", method = RequestMethod.POST)
    @ResponseBody
    public MiraAlertReporterService.TestResult test(
            HttpServletRequest req,
            @RequestParam(required = false) String reporterId,
            @RequestParam(required = false) String reporter) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // An inline definition is parsed first, but if reporterId is also given, the stored
        // reporter replaces it.
        AlertConfiguration.Reporter parsed = reporter == null
                ? null
                : JSON.parse(reporter, AlertConfiguration.Reporter.class);
        AuthCtx actor;
        try (var ignored = transactionService.beginRead()) {
            actor = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(actor);
            if (reporterId != null) {
                parsed = settingsDAO.get().alertReporters.get(reporterId);
                if (parsed == null) {
                    throw new NotFoundException("Unknown global reporter: " + reporterId);
                }
            }
            // Neither a stored id nor an inline definition was given, so the request is rejected.
            checkArgument(parsed != null, "A reporter definition or ID is required");
            AlertConfiguration draft = new AlertConfiguration();
            draft.reporters.add(parsed);
            reporterService.validateDraft(actor, draft);
        }
        // The test runs after the read transaction has closed, on behalf of the user resolved
        // inside it.
        return reporterService.test(parsed, AlertLifecycleActor.authenticatedRequester(actor));
    }
}
