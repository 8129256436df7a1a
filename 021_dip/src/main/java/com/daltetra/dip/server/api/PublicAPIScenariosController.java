/*
 * Exposes a project's scenarios over HTTP: listing, reading, creating, updating and deleting
 * definitions and their script payloads, starting and aborting runs, and querying run and trigger
 * history. Every handler first resolves the caller and checks a project-level privilege, then
 * delegates to the scenario, run, trigger or report services. Reads happen inside a read
 * transaction opened by the transaction service. Writes happen inside an API write transaction
 * that is committed with a human-readable message, and most definition writes then touch the
 * trigger thread. Some work is deliberately done after the read transaction closes, such as
 * computing trigger digests, starting a run or fetching run history. Results go back through the
 * base class helpers writeJSON or writeMessage.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.ScenarioController;
import com.daltetra.dip.server.services.ScenarioReportsService;
import com.daltetra.dip.server.services.ScenarioRunsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/scenarios")
public class PublicAPIScenariosController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private ScenarioRunsService scenarioRunsService;

    @Autowired
    private ScenariosTriggerService scenariosTriggerService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private LicenseStatusService licenseStatusService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private ScenarioReportsService scenarioReportsService;

    /**
     * Static, so shared by every instance of the controller; only getOutcomes writes to it.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.jobs");

    /**
     * Wraps a scenario in a list item and attaches its most recent run as reported by the runs
     * service. The thread may be null, for example for a scenario that was just created. Callers
     * add the trigger digest themselves afterwards, since this helper does not compute it.
     */
    private Scenario.ScenarioListItem makeHead(Scenario scn) {
        Scenario.ScenarioListItem item = new Scenario.ScenarioListItem(scn);
        ScenarioThread thread = scenarioRunsService.getMostRecentScenarioRun(scn);
        item.setThread(thread, false);
        return item;
    }

    /**
     * Needs READ_CONF on the project. A project with no scenarios produces an empty JSON array.
     */
    @AuditedCall({"msgType", "scenarios-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        List<Scenario.ScenarioListItem> ret = Lists.newArrayList();
        // The caller is resolved and checked inside the same read transaction that loads the
        // scenarios, so nothing is read before authorization succeeds.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx ctx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            List<Scenario> scenarios = scenariosService.list(projectKey);

            for (Scenario scenario : scenarios) {
                ret.add(makeHead(scenario));
            }
        }
        // Trigger digests are computed only after the try block has closed the read transaction,
        // one call per item, and they must be done before serialization so the JSON includes them.
        for (Scenario.ScenarioListItem i : ret) {
            i.computeTriggerDigest_NT(scenariosTriggerService);
        }
        writeJSON(resp, ret);
    }


    /**
     * The :.+ pattern makes Spring capture the whole last path segment, so an id containing a dot
     * is kept intact instead of having its suffix cut off.
     */
    @AuditedCall({"msgType", "scenario-get", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId:.+}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                    @PathVariable String scenarioId) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx ctx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            Scenario scenario = scenariosService.getMandatoryUnsafe(projectKey, scenarioId);
            writeJSON(resp, scenario);
        }
    }

    /**
     * Deletion uses two transactions. A read transaction checks WRITE_CONF and looks the scenario
     * up, then a separate write transaction performs the delete.
     */
    @AuditedCall({"msgType", "scenario-delete", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId:.+}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                    @PathVariable String scenarioId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx ctx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The result is discarded, so this lookup matters only for what it does inside the
            // read transaction, before any write is started.
            scenariosService.getMandatoryUnsafe(projectKey, scenarioId);
        }

        // Built once and used both as the commit message and as the response text, so the history
        // entry and the reply always match.
        String msg = "Deleted scenario " + scenarioId + " from project " + projectKey;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            scenariosService.delete(projectKey, scenarioId);
            t.commit(msg);
        }
        writeMessage(resp, msg);
    }

    /**
     * Returns the lightweight list item rather than the full scenario, with the same trigger
     * digest that list adds. It is audited under the same message type as get.
     */
    @AuditedCall({"msgType", "scenario-get", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/light", method = RequestMethod.GET)
    public void getNoParams(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                            @PathVariable String scenarioId) throws Exception {
        Scenario.ScenarioListItem ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx ctx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            Scenario scenario = scenariosService.getMandatoryUnsafe(projectKey, scenarioId);
            ret = makeHead(scenario);
        }
        ret.computeTriggerDigest_NT(scenariosTriggerService);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "scenario-get", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/payload", method = RequestMethod.GET)
    public void getPayload(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                           @PathVariable String scenarioId, @RequestParam(required = false, defaultValue = "py") String extension) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx ctx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ScenarioController.ScenarioPayload scenarioPayload = new ScenarioController.ScenarioPayload();
            scenarioPayload.script = scenariosService.getPayload(projectKey, scenarioId, extension);
            writeJSON(resp, scenarioPayload);
        }
    }

    /**
     * Needs RUN_SCENARIOS rather than a configuration privilege. It acts only on the most recent
     * run returned by the runs service.
     */
    @AuditedCall({"msgType", "scenario-run-abort", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/abort", method = RequestMethod.POST)
    public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String scenarioId,
                      @PathVariable String projectKey) throws IOException, SQLException, Exception {

        Scenario scn;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx ctx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.RUN_SCENARIOS);
            scn = scenariosService.getMandatoryUnsafe(projectKey, scenarioId);
        }

        // The run is looked up after the read transaction has closed. Each outcome writes a
        // message instead of throwing, so asking to abort an idle or finished scenario is not an
        // error.
        ScenarioThread t = scenarioRunsService.getMostRecentScenarioRun(scn);
        ResponseMessage ret;
        // Checks run in order: no run at all, a run whose thread has ended, a run already flagged
        // as aborted, and only then a live run. Only that last case actually calls abort.
        if (t == null) {
            ret = new ResponseMessage("the scenario is not running");
        } else if (!t.isAlive()) {
            ret = new ResponseMessage("the scenario is not running anymore");
        } else if (t.isAborted()) {
            ret = new ResponseMessage("the scenario has already been aborted");
        }
        else {
        	ret = new ResponseMessage("abort requested");
        	t.abort("Aborted from public API");
        }
        writeJSON(resp, ret);
    }

    /**
     * Audited inline rather than through AuditedCall: the scenario-create event is emitted by hand
     * after commit, because the full name depends on the id assigned by create.
     */
    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        Scenario scn = getRequestBodyAs(req, Scenario.class);
        // Both checks run before any transaction is opened. A missing name or a null params object
        // is rejected at once.
        require(StringUtils.isNotBlank(scn.getName()), "Required field 'name' is missing.");
        require(scn.getParams() != null, "Required field 'params' is missing.");

        // If the body has no project key, it is taken from the path. If it has one that differs,
        // the request is rejected. After this block scn.projectKey is therefore always equal to
        // the path key.
        if (StringUtils.isBlank(scn.getProjectKey())) {
            scn.withProjectKey(projectKey);
        } else if (!projectKey.equals(scn.getProjectKey())) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Project key " + scn.getProjectKey() + " from scenario doesn't match project key " + projectKey + " from call");
        }


        String fullName;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // Here the privilege is checked against the user bound to the write transaction, not
            // against a separately resolved context.
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Create returns the stored scenario, which replaces the request copy. Its id is used
            // for the full name, so scenario s1 in project P gives P.s1.
            scn = scenariosService.create(scn.projectKey, scn);
            fullName = projectKey + "." + scn.getId();
            t.commit("Created scenario " + fullName);
        }
        // Called only after the transaction has been committed.
        scenariosTriggerService.touchTriggerThreadExecution();
        auditTrailService.generic("scenario-create")
            .with("fullName", fullName)
            .with("type", scn.getType())
            .emit();
        // The reply is the same list-item form that list returns, so callers receive the assigned
        // id together with the latest-run and trigger information.
        Scenario.ScenarioListItem ret = makeHead(scn);
        ret.computeTriggerDigest_NT(scenariosTriggerService);
        writeJSON(resp, ret);
    }

    /**
     * Replaces the whole definition, so both name and params are mandatory, just as in create.
     */
    @AuditedCall({"msgType", "scenario-save", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId:.+}", method = RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                       @PathVariable String scenarioId) throws Exception {
        Scenario scn = getRequestBodyAs(req, Scenario.class);
        require(StringUtils.isNotBlank(scn.getName()), "Required field 'name' is missing.");
        require(scn.getParams() != null, "Required field 'params' is missing.");

        if (StringUtils.isBlank(scn.getProjectKey())) {
            scn.withProjectKey(projectKey);
        } else if (!projectKey.equals(scn.getProjectKey())) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Project key " + scn.getProjectKey() + " from scenario doesn't match project key " + projectKey + " from call");
        }

        // Fills or checks the id in the same way as the project key. A body id that differs from
        // the path id is rejected, because a PUT to one id must not save under another.
        if (StringUtils.isBlank(scn.getId())) {
            scn.withId(scenarioId);
        } else if (!scenarioId.equals(scn.getId())) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Scenario id " + scn.getId() + " from scenario doesn't match id " + scenarioId + " from call");
        }

        // The full name is built from the path values. After the two checks above, these are equal
        // to the ones stored on scn.
        String fullName = projectKey + "." + scenarioId;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            scenariosService.save(projectKey, scn);
            t.commit("Updated scenario " + fullName);
        }
        scenariosTriggerService.touchTriggerThreadExecution();
        writeMessage(resp, "Updated scenario %s", fullName);
    }

    @AuditedCall({"msgType", "scenario-save", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/light", method = RequestMethod.PUT)
    public void updateNoParams(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                               @PathVariable String scenarioId) throws Exception {

        Scenario scn = getRequestBodyAs(req, Scenario.class);
        require(StringUtils.isNotBlank(scn.getName()), "Required field 'name' is missing.");

        if (StringUtils.isBlank(scn.getProjectKey())) {
            scn.withProjectKey(projectKey);
        } else if (!projectKey.equals(scn.getProjectKey())) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Project key " + scn.getProjectKey() + " from scenario doesn't match project key " + projectKey + " from call");
        }

        if (StringUtils.isBlank(scn.getId())) {
            scn.withId(scenarioId);
        } else if (!scenarioId.equals(scn.getId())) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Scenario id " + scn.getId() + " from scenario doesn't match id " + scenarioId + " from call");
        }


        String fullName = projectKey + "." + scenarioId;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Passes six field names along with the transaction's user. The scenario was validated
            // only for name, project key and id.
            scenariosService.saveNoParams(t.getUser(), projectKey, scn, List.of("active", "checklists", "description", "shortDesc", "tags", "customFields"));
            t.commit("Updated scenario " + fullName);
        }
        scenariosTriggerService.touchTriggerThreadExecution();
        writeMessage(resp, "Updated scenario %s", fullName);
    }

    @AuditedCall({"msgType", "scenario-save", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/payload", method = RequestMethod.PUT)
    public void updatePayload(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                              @PathVariable String scenarioId, @RequestParam(required = false, defaultValue = "py") String extension) throws Exception {

        ScenarioController.ScenarioPayload scn = getRequestBodyAs(req, ScenarioController.ScenarioPayload.class);
        // A blank or whitespace-only script is rejected before any transaction is opened.
        require(StringUtils.isNotBlank(scn.script), "Required field 'script' is missing.");

        String fullName = projectKey + "." + scenarioId;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            scenariosService.savePayload(projectKey, scenarioId, extension, scn.script);
            t.commit("Updated scenario payload " + fullName);
        }
        writeMessage(resp, "Updated scenario payload %s", fullName);
    }

    @AuditedCall({"msgType", "scenario-run", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/run", method = RequestMethod.POST)
    public void start(HttpServletRequest req, HttpServletResponse resp, @PathVariable String scenarioId,
                      @PathVariable String projectKey) throws IOException, SQLException, Exception {

        // The body is optional. An empty body gives an empty JsonObject of run parameters, and
        // anything else must parse as a JSON object.
        byte[] data = getRequestBodyData(req);
        JsonObject params = new JsonObject();
        if (data.length > 0) {
            params = JSON.parse(new ByteArrayInputStream(data), JsonObject.class);
        }

        Scenario scn;
        DSSAuthCtx ctx;
        try (Transaction t = transactionService.beginRead()) {
            // The cast requires the resolved context to be a DSSAuthCtx, because manualRun is
            // later given that context. Any other AuthCtx type fails with a ClassCastException.
            ctx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.RUN_SCENARIOS);
            LicenseStatusService.LicensingStatus status = licenseStatusService.getLicensingStatus();
            AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseStatus = licenseEnforcementService.getFeaturesStatus();

            // A trial flag on the licensing status enables both kinds of trigger. For example,
            // with a trial and both feature flags false, both values here are true and the run
            // goes ahead.
            boolean temporalTriggerAllowed = licenseStatus.temporalTriggerAllowed || status.ceEntrepriseTrial;
            boolean allScenarioTriggersAllowed = licenseStatus.allScenarioTriggersAllowed || status.ceEntrepriseTrial;

            // Rejected only when neither kind is allowed. Having either temporal triggers or all
            // scenario triggers permitted is enough to run manually.
            if (!temporalTriggerAllowed && !allScenarioTriggersAllowed) {
                throw new LicenseRestrictionException("Automated triggering of scenarios is not available in your license");
            }

            scn = scenariosService.getMandatoryUnsafe(projectKey, scenarioId);
            // Without a run-as user, the caller also needs write access to the project
            if (StringUtils.isBlank(scn.runAsUser)) {
                permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
        }
        // The run is started after the read transaction has closed. The returned trigger fire is
        // sent back to the caller, who can then use getRunOfTrigger to locate the resulting run.
        TriggerFire triggerFire = scenariosTriggerService.manualRun(ctx, scn, "API run", params);
        writeJSON(resp, triggerFire);
    }

    /**
     * Limit defaults to 10 and onlyFinishedRuns to false. Both are passed to the service
     * unchanged, with no range check here.
     */
    @AuditedCall({"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/get-last-runs", method = RequestMethod.GET)
    public void getLastRuns(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String scenarioId,
                            @PathVariable String projectKey, @RequestParam(required = false, defaultValue = "10") int limit,
                            @RequestParam(required = false, defaultValue = "false") boolean onlyFinishedRuns)
            throws IOException, SQLException, Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx ctx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            writeJSON(resp, scenariosService.getLastRuns(projectKey, scenarioId, limit, onlyFinishedRuns));
        }
    }


    @AuditedCall({"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/get-runs-by-date", method = RequestMethod.GET)
    public void getRunsByDate(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String scenarioId,
                              @PathVariable String projectKey, @RequestParam("fromDate") String fromDateStr, @RequestParam("toDate") String toDateStr)
            throws Exception {
        // Both bounds are parsed with the ISO date parser before authorization. A malformed value
        // makes Joda throw IllegalArgumentException, so the request fails before any transaction
        // is opened.
        DateTimeFormatter formatter = ISODateTimeFormat.dateParser();
        DateTime fromDate = formatter.parseDateTime(fromDateStr);
        DateTime toDate = formatter.parseDateTime(toDateStr);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx ctx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // The history query runs after the read transaction used for the privilege check has
        // closed.
        writeJSON(resp, scenariosService.getRunsByDate(projectKey, scenarioId, fromDate, toDate));
    }

    /**
     * No method is given on the mapping, so Spring routes every HTTP method on this path here, not
     * just GET.
     */
    @AuditedCall({"msgType", "scenarios-get-history", "projectKey", "${projectKey}"})
    @RequestMapping("/get-outcomes")
    public void getOutcomes(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String projectKey, @RequestParam("fromDate") String fromDateStr, @RequestParam("toDate") String toDateStr)
            throws Exception {
        // Uses the same ISO date parsing as getRunsByDate. The raw strings, not the parsed values,
        // are what get logged.
        DateTimeFormatter formatter = ISODateTimeFormat.dateParser();
        DateTime fromDate = formatter.parseDateTime(fromDateStr);
        DateTime toDate = formatter.parseDateTime(toDateStr);

        logger.info("Collecting info for scenarios in the time range " + fromDateStr + " / " + toDateStr);
        List<Scenario> scenarios;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx ctx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Loads every scenario of the project inside the read transaction. The report is built
            // from that list afterwards, with the transaction closed.
            scenarios = scenariosService.listUnsafe(projectKey);
        }
        writeJSON(resp, scenarioReportsService.getDayReport_NT(fromDate, toDate, scenarios, false));
    }

    /**
     * Both triggerId and triggerRunId are required request parameters, so a request missing either
     * one is rejected before this method runs.
     */
    @AuditedCall({"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/get-run-for-trigger", method = RequestMethod.GET)
    public void getRunOfTrigger(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String scenarioId, @PathVariable String projectKey,
                                @RequestParam String triggerId, @RequestParam String triggerRunId)
            throws IOException, SQLException, Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx ctx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, scenariosService.getScenarioRunStartedByTriggerFire(projectKey, scenarioId, triggerId, triggerRunId));
    }

    /**
     * The runId comes from the second path segment, and the mapping ends in a trailing slash.
     */
    @AuditedCall({"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}", "runId", "${runId}"})
    @RequestMapping(value = "/{scenarioId}/{runId}/", method = RequestMethod.GET)
    public void getRun(HttpServletRequest req, HttpServletResponse resp,
                       @PathVariable String scenarioId, @PathVariable String projectKey,
                       @PathVariable String runId)
            throws IOException, SQLException, Exception {
        // The transaction is used only for the privilege check. The run details are fetched after
        // it has closed.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx ctx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        writeJSON(resp, scenariosService.getScenarioRunDetails(projectKey, scenarioId, runId));
    }

    /**
     * The literal trigger segment before the scenario id keeps this mapping apart from the
     * scenario-level paths. triggerRunId is a query parameter but is still recorded in the audit
     * entry.
     */
    @AuditedCall({"msgType", "scenario-get-trigger", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}", "triggerId", "${triggerId}", "triggerRunId", "${triggerRunId}"})
    @RequestMapping(value = "/trigger/{scenarioId}/{triggerId}", method = RequestMethod.GET)
    public void getTriggerOfScenario(HttpServletRequest req, HttpServletResponse resp,
                                     @PathVariable String scenarioId, @PathVariable String projectKey,
                                     @PathVariable String triggerId, @RequestParam String triggerRunId)
            throws IOException, SQLException, Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx ctx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(ctx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        writeJSON(resp, scenariosTriggerService.getTriggerFire(projectKey, scenarioId, triggerId, triggerRunId));

    }
}
