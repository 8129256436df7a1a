/*
 * Serves the scenario HTTP API: listing and reading scenarios and their runs, creating, editing
 * and scheduling them, starting manual runs, and serving run logs, kept files and test reports.
 * Most handlers follow one order: open a read or write transaction, resolve the user and check
 * project privileges, call the scenario services, then write JSON or a file to the response.
 * Run-state lookups, timelines and report generation mostly happen after the permission
 * transaction has closed. Save-style handlers commit inside their write transaction, then read
 * unavailable steps and triggers in a fresh read, write the result and touch the trigger thread.
 * Manual runs can return a future that polls, with a shared exponential back-off, until the run
 * starts or ends.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.reports.TemplatesDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.scenarios.TestScenarioRunDTO;
import com.daltetra.dip.scheduler.steps.PytestStepRunner;
import com.daltetra.dip.scheduler.steps.StepMeta;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.triggers.TemporalTriggerRunner;
import com.daltetra.dip.scheduler.triggers.TemporalTriggerRunner.MonthlyRunOn;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.CallUsedByDashboard;
import com.daltetra.dip.server.TagFilterUtils;
import com.daltetra.dip.server.TagFilterUtils.TagFilter;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.ScenarioLastRun;
import com.daltetra.dip.server.services.ScenarioReportsService;
import com.daltetra.dip.server.services.ScenarioRunsService;
import com.daltetra.dip.server.services.ScenarioScheduleService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.ScenariosService.ScenarioRunDetails;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectSaveInfo;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectSummary;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.BackOffStrategy.BackOffNoException;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import freemarker.template.TemplateException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ScenarioController extends DIPInternalControllerBase {

    /**
     * Built once when the class loads, so the configured values are read only then and changes
     * need a restart. The three params read as initial delay, cap and multiplier; with the
     * defaults 1000 ms, 30000 ms and 1.08, a delay multiplied by 1.08 each time goes 1000, 1080,
     * about 1166, and would need about 45 steps to reach 30000. Each ScenarioRunWaiter loop builds
     * its own back-off object from this strategy.
     */
    private static final BackOffStrategy SCENARIO_RUN_WAITER_BACKOFF_STRATEGY = BackOffStrategy.unlimitedExpBackOff(
            DKUApp.getParams().getIntParam("dku.scenarios.runWaiter.initialPollDelayMS", 1000), //ms
            DKUApp.getParams().getIntParam("dku.scenarios.runWaiter.maxPollDelayMS", 30000),   //ms
            DKUApp.getParams().getDoubleParam("dku.scenarios.runWaiter.pollDelayMultiplier", 1.08)
    );

    /**
     * Spring fills these fields; the handlers only read them and keep no per-request state in the
     * controller.
     */
    @Autowired private ProjectsService projectsService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private ScenariosService scenariosService;
    @Autowired private ScenarioRunsService scenarioRunsService;
    @Autowired private ScenariosTriggerService scenariosTriggerService;
    @Autowired private ScenarioReportsService scenarioReportsService;
    @Autowired private UIAuthService authService;
    @Autowired private InterestsService interestsService;
    @Autowired private TimelinesService timelinesService;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private FutureService futureService;
    @Autowired private ScenarioScheduleService scenarioScheduleService;
    @Autowired private LicenseStatusService licenseStatusService;

    static Logger logger = Logger.getLogger("dip.scenarios.controller");

    /**
     * Four-field copy of a scenario, used by listAccessible to return project key, id, name and
     * type without the rest of the scenario.
     */
    public static class ScenarioHead {
        public String projectKey;
        public String id;
        public String name;
        public String type;

        ScenarioHead(Scenario scenario) {
            this.projectKey = scenario.projectKey;
            this.id = scenario.id;
            this.name = scenario.name;
            this.type = scenario.type;
        }
    }

    @AuditedCall(value={"msgType", "scenarios-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/scenarios/list")
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        // The privilege check and the listing share one read transaction; scenariosService.list is
        // reached only if checkPerm returns normally.
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            writeJSON(resp, scenariosService.list(projectKey));
        }
    }

    @AuditedCall(value={"msgType", "scenarios-list"})
    @RequestMapping("/api/scenarios/list-accessible")
    public void listAccessible(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            // Access comes from the project listing alone: only projects the user holds READ_CONF
            // on are walked, and their scenarios are read with the Unsafe variant without a
            // further per-project check here.
            AuthCtx user = authService.getMandatoryUser(req);
            List<ScenarioHead> allScenarios = Lists.newArrayList();
            for (ProjectsService.UIProject project : projectsService.listAccessibleUnsafe(user, ProjectLevelPrivilegeType.READ_CONF)) {
                for (Scenario scenario: scenariosService.listUnsafe(project.projectKey)){
                    allScenarios.add(new ScenarioHead(scenario));
                }
            }
            writeJSON(resp,allScenarios);
        }
    }


    @AuditedCall(value={"msgType", "scenarios-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/scenarios/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam(required=false) String tagFilter) throws Exception {
        // heads.items and scenarios are parallel lists: an entry goes into both or neither, so
        // index i in one always matches index i in the other in the second loop below.
        TaggableObjectsService.FilteredTaggableItems<Scenario.ScenarioListItemWithLastRun> heads = new TaggableObjectsService.FilteredTaggableItems<>();
        List<Scenario> scenarios = new ArrayList<>();

        // Parsed once, outside the transaction, and reused for every scenario of the project.
        final TagFilter tf = JSON.parse(tagFilter, TagFilter.class);

        AuthCtx u;
        try(Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            for (Scenario sc: scenariosService.list(projectKey)) {
                // Scenarios rejected by the tag filter are only counted, so the client can show
                // how many were hidden.
                if (!TagFilterUtils.matches(tf, sc)) {
                    heads.filteredOut++;
                    continue;
                }
                Scenario.ScenarioListItemWithLastRun head = new Scenario.ScenarioListItemWithLastRun(sc);
                taggableObjectsService.setEditionInfoFromTags(sc, head);
                // Availability is decided while the read transaction is still open, since it looks
                // at the scenario's current definition.
                head.unavailable = scenariosService.isUnavailable(sc);
                heads.items.add(head);
                scenarios.add(sc);
            }
        }

        // Fetched after the read transaction has closed, as a map keyed by scenario id holding the
        // latest completed outcome and end of each scenario.
        Map<String, ScenarioLastRun> latestCompletedRuns = scenariosService.getProjectCompletedRuns(projectKey);
        // Run state is attached outside the transaction; it relies on the index pairing of
        // scenarios and heads.items built above.
        for (int i=0; i<scenarios.size(); i++) {
            Scenario sc = scenarios.get(i);
            Scenario.ScenarioListItemWithLastRun head = heads.items.get(i);
            ScenarioThread scenarioThread = scenarioRunsService.getMostRecentScenarioRun(sc);

            head.computeTriggerDigest_NT(scenariosTriggerService);
            // The most recent scenario thread may be null when nothing is tracked for the
            // scenario; it is passed on as is.
            head.setThread(scenarioThread, true);

            ScenarioLastRun lastRun = latestCompletedRuns.get(sc.getId());
            // A scenario with no completed run keeps whatever last-run state the constructor and
            // setThread gave it.
            if (lastRun != null) {
                head.setLastRun(lastRun.outcome, lastRun.end);
            }
        }


        // u was resolved inside the transaction and is reused here, after it closed, to mark the
        // user's interests on each head.
        interestsService.enrichListItems(u.getAssociatedDSSUser(), projectKey, heads.items);

        writeJSON(resp,heads);
    }


    @AuditedCall(value={"msgType", "scenarios-list"})
    @RequestMapping("/api/scenarios/list-all-heads")
    public void listAllHeads(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required=false) String tagFilter
            ) throws Exception {
        // allHeads is a HashMap, so the merged result below follows hash order of project keys,
        // not the listing order; allScenarios keeps insertion order and is keyed by each
        // scenario's full id.
        Map<String, TaggableObjectsService.FilteredTaggableItems<Scenario.ScenarioListItem>> allHeads = Maps.newHashMap();
        Map<String, Scenario> allScenarios = Maps.newLinkedHashMap();

        final TagFilter tf = JSON.parse(tagFilter, TagFilter.class);

        AuthCtx u;
        List<ProjectsService.UIProject> summaries = new ArrayList<>();
        // This transaction covers only the user lookup and the READ_CONF project listing; each
        // project is then read in its own short transaction.
        try(Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            summaries = projectsService.listAccessibleUnsafe(u, ProjectLevelPrivilegeType.READ_CONF);
        }
        
        for (ProjectsService.UIProject summary: summaries) {
            TaggableObjectsService.FilteredTaggableItems<Scenario.ScenarioListItem> projectHeads = new TaggableObjectsService.FilteredTaggableItems<>();
            List<Scenario> projectScenarios = new ArrayList<>();
            // Registered before filling, so a project whose scenarios are all filtered out still
            // contributes its filteredOut count.
            allHeads.put(summary.projectKey, projectHeads);

            try(Transaction t = transactionService.beginRead()) {
                // Tag filtering and full-id indexing happen inside the per-project read; heads are
                // built after it closes.
                for (Scenario sc: scenariosService.listUnsafe(summary.projectKey)) {
                    if (!TagFilterUtils.matches(tf, sc)) {
                        projectHeads.filteredOut++;
                        continue;
                    }
                    projectScenarios.add(sc);
                    allScenarios.put(sc.getFullId(), sc);
                }
            }

            for (Scenario sc: projectScenarios) {
                // Trigger digests and edition info are computed outside any transaction, one head
                // per kept scenario.
                Scenario.ScenarioListItem head = new Scenario.ScenarioListItem(sc);
                head.computeTriggerDigest_NT(scenariosTriggerService);
                taggableObjectsService.setEditionInfoFromTags(sc, head);
                projectHeads.items.add(head);
            }
        }


        // Flattens the per-project results into one list and adds up the hidden counts; for
        // example two projects hiding 3 and 1 scenarios give filteredOut 4.
        TaggableObjectsService.FilteredTaggableItems<Scenario.ScenarioListItem> fullHeads = new TaggableObjectsService.FilteredTaggableItems<>();
        for (Entry<String, TaggableObjectsService.FilteredTaggableItems<Scenario.ScenarioListItem>> e: allHeads.entrySet()) {
            TaggableObjectsService.FilteredTaggableItems<Scenario.ScenarioListItem> head = e.getValue();
            final String projectKey = e.getKey();
            // Interests are enriched per project because the call takes the project key with the
            // items.
            interestsService.enrichListItems(u.getAssociatedDSSUser(), projectKey, head.items);

            fullHeads.items.addAll(head.items);
            fullHeads.filteredOut += head.filteredOut;
        }

        for (Scenario.ScenarioListItem head: fullHeads.items) {
            // The key is rebuilt as project key, a dot, then id, e.g. project P1 and scenario S2
            // give "P1.S2"; when no scenario is found the head gets a null thread.
            Scenario sc = allScenarios.get(head.projectKey + "." + head.id);
            ScenarioThread scenarioThread = sc != null ? scenarioRunsService.getMostRecentScenarioRun(sc) : null;
            head.setThread(scenarioThread, true);
        }

        writeJSON(resp,fullHeads);
    }
    @AuditedCall(value={"msgType", "scenarios-list"})
    @RequestMapping("/api/scenarios/list-all-reporters")
    public void listAllReporters(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The result is never tag-filtered here, so filteredOut keeps whatever value a new
        // FilteredTaggableItems starts with.
        TaggableObjectsService.FilteredTaggableItems<Scenario.ScenarioListItem> fullHeads = new TaggableObjectsService.FilteredTaggableItems<>();

        List<ProjectsService.UIProject> summaries;
        // Only the user and the READ_CONF project list are read in this transaction.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            summaries = projectsService.listAccessibleUnsafe(authCtx, ProjectLevelPrivilegeType.READ_CONF);
        }

        for (ProjectsService.UIProject summary: summaries) {
            List<Scenario> projectScenarios = new ArrayList<>();

            try(Transaction t = transactionService.beginRead()) {
                for (Scenario sc: scenariosService.listUnsafe(summary.projectKey)) {
                    // A scenario is listed only when it has at least one reporter; the rest are
                    // skipped without being counted.
                    if (!sc.getReporters().isEmpty()) {
                        projectScenarios.add(sc);
                    }
                }
            }

            for (Scenario sc: projectScenarios) {
                Scenario.ScenarioListItem head = new Scenario.ScenarioListItem(sc);
                // The reporter digest is built outside the per-project transaction.
                head.computeReporterDigest_NT();
                fullHeads.items.add(head);
            }
        }

        writeJSON(resp,fullHeads);
    }

    @AuditedCall(value={"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping("/api/scenarios/get-last-trigger-runs")
    public void getLastTriggerRuns(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String scenarioId) throws Exception {
        Scenario scenario;
        // Only the permission check and scenario load are done in the transaction; trigger run
        // history is read after it closes.
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            scenario = scenariosService.getMandatoryUnsafe(projectKey,scenarioId);
        }

        writeJSON(resp,scenariosTriggerService.getLastTriggerRuns(scenario));
    }

    /**
     * A past run extended with live state: isRunning and aborted come from the scenario thread,
     * futureId only when the caller may follow the run's progress.
     */
    public static class ScenarioRunWithFuture extends ScenarioRun {
        public boolean isRunning;
        public String futureId;
        public boolean aborted;

        public ScenarioRunWithFuture(ScenarioRun scenarioRun) {
            super(scenarioRun);
        }
    }

    @AuditedCall(value={"msgType", "scenario-get-history", "projectKey", "${projectKey}", "smartScenarioId", "${smartScenarioId}"})
    @RequestMapping("/api/scenarios/get-last-scenario-runs")
    public void getLastScenarioRuns(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                    @RequestParam String smartScenarioId,
                                    @RequestParam(required = false, defaultValue = "false") boolean onlyFinishedRuns,
                                    @RequestParam(required = false, defaultValue = "true") boolean withFullScenario,
                                    @RequestParam(required = false, defaultValue = "100") int limit) throws Exception {
        // The smart id may carry its own project; ref.getProjectKey(projectKey) gives the project
        // used by every check and lookup below.
        final SmartObjectRef ref = SmartObjectRef.fromSmartName(TaggableType.SCENARIO, smartScenarioId);
        boolean addFutureIdToResponse = false;
        Scenario scenario;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Holders of RUN_SCENARIOS, or of dashboard RUN access, get the future id; dashboard
            // READ access alone is enough to see the runs; anyone else must pass READ_CONF.
            if (permissionsService.hasProjectPrivilege(authCtx, ref.getProjectKey(projectKey), ProjectLevelPrivilegeType.RUN_SCENARIOS)
                    || projectsService.hasDashboardPermission(authCtx, ref, projectKey, SerializedProject.ReaderAuthorization.Mode.RUN)) {
                // If the user has the proper privileges, we add the future Id to the response so we can properly display the run's progress
                addFutureIdToResponse = true;
            } else if (!projectsService.hasDashboardPermission(authCtx, ref, projectKey, SerializedProject.ReaderAuthorization.Mode.READ)) {
                // Reached only when neither dashboard mode applies; the handler goes on only if
                // this check returns normally.
                projectsService.checkPerm(authCtx, ref.getProjectKey(projectKey), ProjectLevelPrivilegeType.READ_CONF);
            }
            scenario = scenariosService.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
        }

        // Read after the transaction closes; limit defaults to 100 runs and onlyFinishedRuns and
        // withFullScenario are passed straight to the service.
        List<ScenarioRun> scenarioRuns = scenariosService.getLastRuns(scenario, limit, onlyFinishedRuns, withFullScenario);
        List<ScenarioRunWithFuture> scenarioRunWithFutures = Lists.newArrayList();
        for (ScenarioRun scenarioRun : scenarioRuns) {
            ScenarioRunWithFuture scenarioRunWithFuture = new ScenarioRunWithFuture(scenarioRun);

            // A run with no tracked thread keeps isRunning false, futureId null and aborted false.
            ScenarioThread futureThread = scenarioRunsService.getScenarioThread(scenarioRun);
            if (futureThread != null) {
                // A run counts as running only while its thread holds a non-blank job id; an empty
                // or whitespace id gives false.
                scenarioRunWithFuture.isRunning = StringUtils.isNotBlank(futureThread.jobId);
                // The job id is exposed only to callers found in the privilege branch above, even
                // though isRunning is set for everyone.
                if (addFutureIdToResponse) {
                    scenarioRunWithFuture.futureId = futureThread.jobId;
                }

                scenarioRunWithFuture.aborted = futureThread.isAborted();
            }

            scenarioRunWithFutures.add(scenarioRunWithFuture);
        }

        writeJSON(resp, scenarioRunWithFutures);
    }

    @AuditedCall(value={"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping("/api/scenarios/get-scenario-run-details")
    public @ResponseBody ScenarioRunDetails getScenarioRunDetails(HttpServletRequest req,
                                                                      @RequestParam String projectKey,
                                                                      @RequestParam String scenarioId,
                                                                      @RequestParam String runId) throws Exception {
        boolean includeLogs;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // Log access is decided once, inside the transaction, and passed to the service so
            // details come back with or without logs.
            includeLogs = canAccessLogs(authCtx);
        }
        ScenarioRunDetails scenarioRunDetails = scenariosService.getScenarioRunDetails(projectKey, scenarioId, runId, includeLogs);
        // Report items are filled only for an existing run, in a second read transaction; a
        // missing run returns the details untouched.
        if (scenarioRunDetails.scenarioRun != null) {
            try (Transaction t = transactionService.beginRead()) {
                scenarioReportsService.fillInfoInReportItems(projectKey, scenarioRunDetails.scenarioRun, scenarioRunDetails.stepRuns);
            }
        }
        return scenarioRunDetails;
    }

    @AuditedCall(value={"msgType", "scenario-get-test-runs", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping("/api/scenarios/list-test-scenario-runs")
    public @ResponseBody List<TestScenarioRunDTO> getTestScenarioRuns(HttpServletRequest req, @RequestParam String projectKey,
                                    @RequestParam(required=false) String bundleId) throws DKUSecurityException, IOException, SQLException {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // bundleId is optional and passed as is, null included, to the service.
            return scenariosService.getTestScenarioRunDTOs(projectKey, bundleId);
        }
    }

    @AuditedCall(value={"msgType", "scenario-get-active-trigger-schedule-overview", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/scenarios/active-trigger-schedule-overview", method = RequestMethod.POST)
    public @ResponseBody List<ScenariosTriggerService.TriggerSchedulePeriodLoad> getActiveTriggerScheduleOverview(HttpServletRequest req,
                                                                                                                  @RequestParam String projectKey,
                                                                                                                  @RequestParam TemporalTriggerRunner.Frequency frequency,
                                                                                                                  @RequestParam String startingFrom,
                                                                                                                  @RequestParam(required = false) String endDate,
                                                                                                                  @RequestParam int triggerSchedulePeriodMinutesDuration,
                                                                                                                  @RequestParam(required = false) String candidateTriggerId,
                                                                                                                  @RequestParam(required = false) String candidateScenarioId,
                                                                                                                  @RequestParam(required = false) List<TemporalTriggerRunner.DayOfWeek> daysOfWeek,
                                                                                                                  @RequestParam(required = false) String monthlyRunOn,
                                                                                                                  @RequestParam(required = false) String timezone) throws Exception {
        // The transaction covers only the READ_CONF check; parsing and the overview are computed
        // outside it.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // startingFrom must be an ISO date such as 2020-05-31 or parsing throws; endDate becomes
        // null when blank or when it reads "null" in any case after trimming, so " NULL " and ""
        // both mean no end date.
        ScenariosTriggerService.CandidateTriggerParams candidateTriggerParams =
                new ScenariosTriggerService.CandidateTriggerParams(frequency,
                        ISODateTimeFormat.date().parseLocalDate(startingFrom),
                        !StringUtils.isBlank(endDate) && !"null".equalsIgnoreCase(endDate.trim())
                                ? ISODateTimeFormat.date().parseLocalDate(endDate) : null,
                        daysOfWeek, parseMonthlyRunOn(monthlyRunOn),
                        new ScenariosTriggerService.ScenarioTriggerReference(projectKey, candidateScenarioId, candidateTriggerId),
                        timezone);
        // The candidate trigger described by the parameters is handed over with the period length
        // in minutes.
        return scenariosTriggerService.getActiveTriggerScheduleOverview(candidateTriggerParams, triggerSchedulePeriodMinutesDuration);
    }

    /**
     * Lenient parse: a blank value and a name that is not an exact MonthlyRunOn constant both give
     * null instead of an error.
     */
    static MonthlyRunOn parseMonthlyRunOn(String monthlyRunOn) {
        if (StringUtils.isBlank(monthlyRunOn)) {
            return null;
        }
        try {
            // valueOf needs the exact constant name; any other spelling throws
            // IllegalArgumentException, which the catch turns into null.
            return MonthlyRunOn.valueOf(monthlyRunOn);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }


    @AuditedCall(value={"msgType", "scenario-get", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping("/api/scenarios/get")
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String scenarioId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            // The whole scenario is written out while the read transaction is still open.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            Scenario scenario = scenariosService.getMandatoryUnsafe(projectKey,scenarioId);
            writeJSON(resp,scenario);
        }
    }

    /**
     * Summary for the scenario page, adding the steps and trigger ids the service reports as
     * unavailable.
     */
    public static class ScenarioSummary extends TaggableObjectSummary {
        List<StepMeta.UnavailableStepInfo> unavailableSteps = new ArrayList<>();
        List<String> unavailableTriggerIds = new ArrayList<>();
    }

    @AuditedCall(value={"msgType", "scenario-get", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping("/api/scenarios/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String scenarioId) throws Exception {
        ScenarioSummary summ = new ScenarioSummary();
        AuthCtx authCtx;

        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            summ.object = scenariosService.getMandatoryUnsafe(projectKey,scenarioId);
            // summ.object is held as the base summary type, so it is cast back to Scenario for the
            // availability checks.
            summ.unavailableSteps = scenariosService.getUnavailableSteps((Scenario) summ.object);
            summ.unavailableTriggerIds = scenariosService.getUnavailableTriggers((Scenario) summ.object);
        }

        // hit NT can be done outside of a transaction
        summ.timeline = timelinesService.getObjectTimeline_NT(
                summ.object.getTaggableType(), projectKey, scenarioId,
                summ.object.creationTag, summ.object.versionTag,
                0, 100);
        // The noFail variant is used so the summary is still returned when interests cannot be
        // read.
        summ.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summ.object.getTaggableType(), projectKey, scenarioId);

        writeJSON(resp,summ);
    }


    /**
     * Wrapper so the script text is returned as a JSON object with one field.
     */
    public static class ScenarioPayload {
        public String script;
    }

    @AuditedCall(value={"msgType", "scenario-get", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping("/api/scenarios/get-script")
    public void getScript(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String scenarioId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            ScenarioPayload ret = new ScenarioPayload();
            // The script is stored as the scenario payload under the "py" extension, the same one
            // save writes with.
            ret.script = scenariosService.getPayload(projectKey,scenarioId,"py");
            writeJSON(resp,ret);
        }
    }

    @AuditInline
    @RequestMapping("/api/scenarios/create")
    public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam final String projectKey, @RequestParam String data) throws Exception {
        // Parsing, checking, creating and committing all run in one write transaction opened for
        // the UI request.
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            Scenario scenario = JSON.parse(data, Scenario.class);
            // A scenario naming another project is rejected before anything is created; e.g.
            // payload project A with call project B throws.
            if (scenario.getProjectKey() != null && !scenario.getProjectKey().equals(projectKey)) {
                throw new IllegalArgumentException("Project key on scenario doesn't match project key on call: " + scenario.getProjectKey() + " vs " + projectKey);
            }
            // A scenario with no project key takes the call's key, so the create below always sees
            // a matching key.
            if (scenario.getProjectKey() == null) {
                scenario = scenario.withProjectKey(projectKey);
            }

            // The service may assign or change the id, so later steps use s.id rather than the
            // parsed scenario's id.
            Scenario s = scenariosService.create(t.getUser(), projectKey, scenario);

            // Commit comes before the audit event, so a failed commit emits no audit record.
            t.commit("Created scenario " + projectKey + "." + s.id);
            auditTrailService.generic("scenario-create")
                    .with("projectKey", projectKey)
                    .with("scenarioId", s.id)
                    .emit();

            // Only the project key and id are returned, not the full created scenario.
            writeJSON(resp,new Scenario().withProjectKey(s.getProjectKey()).withId(s.getId()));
        }
        // Runs after the transaction is closed, so the trigger thread is nudged only once the new
        // scenario is committed.
        scenariosTriggerService.touchTriggerThreadExecution();
    }


    @AuditedCall(value={"msgType", "scenario-duplicate", "projectKeyFrom", "${projectKeyFrom}", "scenarioIdFrom", "${idFrom}", "projectKeyTo", "${projectKeyTo}", "scenarioIdTo", "${idTo}"})
    @RequestMapping("/api/scenarios/duplicate")
    public void duplicate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKeyFrom, @RequestParam final String projectKeyTo, @RequestParam String idFrom, @RequestParam String idTo,  @RequestParam String name) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The source project needs only READ_CONF, while the target project needs WRITE_CONF.
            projectsService.checkPerm(req, projectKeyFrom, ProjectLevelPrivilegeType.READ_CONF);
            projectsService.checkPerm(req, projectKeyTo, ProjectLevelPrivilegeType.WRITE_CONF);

            Scenario scenario = scenariosService.duplicate(t.getUser(), projectKeyFrom, idFrom, projectKeyTo, idTo, name);
            t.commit("Duplicated scenario " + projectKeyTo + "." + scenario.id + " from " + projectKeyFrom + "." + idFrom);

            writeJSON(resp, scenario);
        }
        // Like create, the trigger thread is touched only after the write transaction has ended.
        scenariosTriggerService.touchTriggerThreadExecution();
    }


    /**
     * Response for saves: the stored scenario plus the steps and trigger ids the service reports
     * as unavailable, filled after the write has committed.
     */
    public static class ScenarioUnavailabilityInfo {
        Scenario scenario;
        List<StepMeta.UnavailableStepInfo> unavailableSteps = new ArrayList<>();
        List<String> unavailableTriggerIds = new ArrayList<>();
    }

    @AuditInline
    @RequestMapping("/api/scenarios/save")
    public void save(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                     @RequestParam String data, @RequestParam(required=false) String scriptData,
                     @RequestParam(required=false) String saveInfo) throws Exception {
        // saveInfo is optional and parsed before the transaction; it decides which commit message
        // and policy createGitCommit uses.
        TaggableObjectSaveInfo si = TaggableObjectSaveInfo.parse(saveInfo);

        final ScenarioUnavailabilityInfo scenarioUnavailabilityInfo = new ScenarioUnavailabilityInfo();
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            Scenario scenario = JSON.parse(data, Scenario.class);

            // The saved scenario returned by the service is what the response carries, not the
            // parsed input.
            Scenario savedScenario = scenariosService.save(t.getUser(), projectKey, scenario);
            // The Python script is written only when scriptData is sent; a missing value leaves
            // the stored script unchanged.
            if (scriptData != null) {
                scenariosService.savePayload(projectKey, scenario.getId(), "py", scriptData);
            }

            // The commit names the scenario from the parsed input, so its name and id appear in
            // the message.
            createGitCommit(t, si, projectKey, scenario);

            scenarioUnavailabilityInfo.scenario = savedScenario;
        }
        // Called after the write transaction closed; it opens its own read transaction and fills
        // the unavailability lists.
        setScenarioUnavailabilityInfo(scenarioUnavailabilityInfo);

        // The audit event uses the saved scenario's id and is emitted only after commit and the
        // unavailability lookup succeed.
        auditTrailService.generic("scenario-save")
                .with("projectKey", projectKey)
                .with("scenarioId", scenarioUnavailabilityInfo.scenario.id)
                .emit();

        writeJSON(resp, scenarioUnavailabilityInfo);
        scenariosTriggerService.touchTriggerThreadExecution();
    }

    @AuditInline
    @RequestMapping("/api/scenarios/schedule")
    public void schedule(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam String projectKey, @RequestParam("data") ScenarioScheduleService.ScheduleScenarioOptions options)
            throws Exception {
        // Licence is checked before any permission work; an invalid or community licence stops the
        // request with LicenseRestrictionException.
        LicensingStatus status = licenseStatusService.getLicensingStatus();
        if (!status.valid || status.community) {
            throw new LicenseRestrictionException("Creating Scenario is not allowed with your licence");
        }

        // WRITE_CONF is checked in a short read transaction; the scheduled scenario is then built
        // outside any transaction.
        try(Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }

        Scenario scenario = scenarioScheduleService.createScheduledScenario(projectKey, options);
        Scenario createdScenario;

        // Creation and commit happen in a separate write transaction after the scenario has been
        // built.
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            createdScenario = scenariosService.create(t.getUser(), projectKey, scenario);

            t.commit("Scheduled scenario " + projectKey + "." + createdScenario.id);
        }

        auditTrailService.generic("scenario-schedule")
                .with("projectKey", projectKey)
                .with("scenarioId", createdScenario.id)
                .emit();

        // As with create, the response carries only the project key and id of the created
        // scenario.
        writeJSON(resp, new Scenario().withProjectKey(createdScenario.getProjectKey()).withId(createdScenario.getId()));
        scenariosTriggerService.touchTriggerThreadExecution();
    }

    @AuditInline
    @RequestMapping("/api/scenarios/rename")
    public void rename(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam String projectKey,
                         @RequestParam String scenarioId,
                         @RequestParam String newName) throws Exception {
        // A new save info is used rather than one sent by the client, so createGitCommit takes
        // whichever branch its default fields select.
        final TaggableObjectSaveInfo si = new TaggableObjectSaveInfo();
        final ScenarioUnavailabilityInfo scenarioUnavailabilityInfo = new ScenarioUnavailabilityInfo();
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // Loads the stored scenario and changes only its name before saving, leaving the rest
            // of the definition as stored.
            Scenario scenario = scenariosService.getMandatory(projectKey, scenarioId);
            scenario.name = newName;
            
            Scenario savedScenario = scenariosService.save(t.getUser(), projectKey, scenario);

            createGitCommit(t, si, projectKey, scenario);
            
            scenarioUnavailabilityInfo.scenario = savedScenario;
        }
        setScenarioUnavailabilityInfo(scenarioUnavailabilityInfo);

        auditTrailService.generic("scenario-rename")
                .with("projectKey", projectKey)
                .with("scenarioId", scenarioUnavailabilityInfo.scenario.id)
                .emit();

        writeJSON(resp, scenarioUnavailabilityInfo);
        scenariosTriggerService.touchTriggerThreadExecution();
    }

    @AuditInline
    @RequestMapping("/api/scenarios/save-no-params")
    public void saveNoParams(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam String projectKey,
                         @RequestParam String data,
                         @RequestParam List<String> fieldsToSave,
                         @RequestParam(required=false) String saveInfo) throws Exception {
        // Same flow as save, but only the fields named in fieldsToSave are passed to the service
        // to be written.
        TaggableObjectSaveInfo si = TaggableObjectSaveInfo.parse(saveInfo);
        final ScenarioUnavailabilityInfo scenarioUnavailabilityInfo = new ScenarioUnavailabilityInfo();
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            Scenario scenario = JSON.parse(data, Scenario.class);
            Scenario savedScenario = scenariosService.saveNoParams(t.getUser(), projectKey, scenario, fieldsToSave);

            createGitCommit(t, si, projectKey, scenario);
            
            scenarioUnavailabilityInfo.scenario = savedScenario;
        }
        setScenarioUnavailabilityInfo(scenarioUnavailabilityInfo);

        auditTrailService.generic("scenario-save")
                .with("projectKey", projectKey)
                .with("scenarioId", scenarioUnavailabilityInfo.scenario.id)
                .emit();

        writeJSON(resp, scenarioUnavailabilityInfo);
        scenariosTriggerService.touchTriggerThreadExecution();
    }

    @AuditInline
    @RequestMapping("/api/scenarios/save-reporter-state")
    public void saveReporterState(HttpServletRequest req, HttpServletResponse resp, @RequestParam(value = "projectKey") final String projectKey, @RequestParam(value = "scenarioId") final String scenarioId,
                                  @RequestParam String data,
                                  @RequestParam(required = false) String saveInfo) throws Exception {
        // Shared path with delete-reporter; the flag false makes it save the reporter state.
        saveOrDeleteReporter(req, resp, projectKey, scenarioId, data, saveInfo, false);
    }

    @AuditInline
    @RequestMapping("/api/scenarios/delete-reporter")
    public void deleteReporter(HttpServletRequest req, HttpServletResponse resp, @RequestParam(value = "projectKey") final String projectKey, @RequestParam(value = "scenarioId") final String scenarioId,
                               @RequestParam String data,
                               @RequestParam(required = false) String saveInfo) throws Exception {
        // Shared path with save-reporter-state; the flag true makes it remove the reporter.
        saveOrDeleteReporter(req, resp, projectKey, scenarioId, data, saveInfo, true);
    }

    /**
     * data holds one reporter digest item, not a whole scenario; the scenario is read and saved by
     * the service, and its returned version drives the commit message and the response.
     */
    private void saveOrDeleteReporter(HttpServletRequest req, HttpServletResponse resp, String projectKey, String scenarioId,
                                      String data,
                                      String saveInfo, boolean delete) throws Exception {
        TaggableObjectSaveInfo si = TaggableObjectSaveInfo.parse(saveInfo);
        final ScenarioUnavailabilityInfo scenarioUnavailabilityInfo = new ScenarioUnavailabilityInfo();
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            final Scenario.ReporterDigestItem reporter = JSON.parse(data, Scenario.ReporterDigestItem.class);
            final Scenario savedScenario;
            if (delete) {
                savedScenario = scenariosService.deleteReporter(t.getUser(), projectKey, scenarioId, reporter);
            } else {
                savedScenario = scenariosService.saveReporterState(t.getUser(), projectKey, scenarioId, reporter);
            }

            // Uses the scenario returned by the service, since no full scenario is parsed from the
            // request here.
            createGitCommit(t, si, projectKey, savedScenario);

            scenarioUnavailabilityInfo.scenario = savedScenario;
        }
        setScenarioUnavailabilityInfo(scenarioUnavailabilityInfo);

        auditTrailService.generic("scenario-save")
                .with("projectKey", projectKey)
                .with("scenarioId", scenarioUnavailabilityInfo.scenario.id)
                .emit();

        writeJSON(resp, scenarioUnavailabilityInfo);
        scenariosTriggerService.touchTriggerThreadExecution();
    }

    /**
     * Future body for manual runs: polls for the run started by one trigger fire, and when asked,
     * keeps polling until that run has a result.
     */
    private class ScenarioRunWaiter extends SimpleFutureThread<ScenarioRunDetails> {
        private final TriggerFire triggerFire;
        private final boolean waitForCompletion;

        public ScenarioRunWaiter(AuthCtx owner, TriggerFire fire, boolean waitForCompletion) {
            super(owner);
            this.triggerFire = fire;
            this.waitForCompletion = waitForCompletion;
        }

        /**
         * Both loops poll without an attempt limit; the method returns only once the run is found,
         * or found with a result, and an interrupted sleep ends it with InterruptedException.
         */
        @Override
        protected ScenarioRunDetails compute() throws Exception {
            // exponential back-off strategy polling for start of execution (unlimited number of attempts)
            BackOffNoException startBackOff = SCENARIO_RUN_WAITER_BACKOFF_STRATEGY.buildNoException();
            while (true) {
                // The run is looked up by project, scenario, trigger id and the fire's run id, so
                // only the run started by this fire is matched.
                ScenarioRunDetails details = scenariosService.getScenarioRunStartedByTriggerFire(triggerFire.projectKey, triggerFire.scenarioId, triggerFire.trigger.id, triggerFire.runId);
                if (details.scenarioRun != null) {
                    // When only waiting for the start, the details are returned as soon as the run
                    // exists.
                    if (!waitForCompletion) return details;

                    // if we were told to wait for the end of the execution:
                    // exponential back-off strategy polling for end of execution (unlimited number of attempts)
                    BackOffNoException completionBackOff = SCENARIO_RUN_WAITER_BACKOFF_STRATEGY.buildNoException();
                    // This inner loop never goes back to the outer one; it waits for the same run
                    // to get a result.
                    while (true) {
                        ScenarioRunDetails complDetails = scenariosService.getScenarioRunStartedByTriggerFire(triggerFire.projectKey, triggerFire.scenarioId, triggerFire.trigger.id, triggerFire.runId);
                        // A run counts as finished once scenarioRun.result is set; the run must
                        // still be present.
                        if (complDetails.scenarioRun != null && complDetails.scenarioRun.result != null) {
                            return complDetails;
                        }
                        // Sleeps for the next delay of the completion back-off, which grows
                        // separately from the start back-off.
                        Thread.sleep(completionBackOff.nextBackOffMillis());
                    }
                }
                // The run has not appeared yet; wait for the next start back-off delay and look
                // again.
                Thread.sleep(startBackOff.nextBackOffMillis());
            }
        }

        @Override
        public FuturePayload getPayload() {
            // Describes the future as a simple wait_scenario_run job when it is reported through
            // the future service.
            return FuturePayload.newSimple("wait_scenario_run", "Wait for scenario to complete");
        }
    }

    @CallUsedByDashboard
    @AuditedCall(value={"msgType", "scenario-run", "projectKey", "${projectKey}", "smartScenarioId", "${smartScenarioId}"})
    @RequestMapping("/api/scenarios/manual-run")
    public void manualRun(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                          @RequestParam String smartScenarioId,
                          @RequestParam(required=false) String params,
                          @RequestParam(required=false, defaultValue = "false") boolean waitForStart,
                          @RequestParam(required=false, defaultValue = "false") boolean waitForCompletion) throws Exception {
        // The smart id may name a scenario in another project; every lookup and check below uses
        // ref.getProjectKey(projectKey).
        final SmartObjectRef ref = SmartObjectRef.fromSmartName(TaggableType.SCENARIO, smartScenarioId);

        DSSAuthCtx authCtx;
        Scenario scenario;
        JsonObject o;

        try(Transaction t = transactionService.beginRead()) {
            // The cast requires the resolved user to be a DSSAuthCtx; any other AuthCtx fails with
            // ClassCastException.
            authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
            scenario = scenariosService.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
            // Dashboard RUN access alone allows the run; without it the user needs READ_CONF and
            // RUN_SCENARIOS on the scenario's project.
            if (!projectsService.hasDashboardPermission(authCtx, ref, projectKey, SerializedProject.ReaderAuthorization.Mode.RUN)) {
                permissionsService.checkProjectPrivileges(authCtx, ref.getProjectKey(projectKey), ProjectLevelPrivilegeType.READ_CONF);
                permissionsService.checkProjectPrivileges(authCtx, ref.getProjectKey(projectKey), ProjectLevelPrivilegeType.RUN_SCENARIOS);

                // A scenario with no runAsUser set also requires WRITE_CONF.
                if (StringUtils.isBlank(scenario.runAsUser)) {
                    permissionsService.checkProjectPrivileges(authCtx, ref.getProjectKey(projectKey), ProjectLevelPrivilegeType.WRITE_CONF);
                }
            }

            // Custom parameters default to an empty JSON object; a non-blank params string must
            // parse as a JSON object.
            o = new JsonObject();
            if (!StringUtils.isBlank(params)) {
                o = JSON.parse(params, JsonObject.class);
            }
        }

        // The run is started outside the read transaction, under the calling user's context and
        // with the fixed "Manual trigger" label.
        TriggerFire triggerFire = scenariosTriggerService.manualRun(authCtx, scenario, "Manual trigger", o);
        // With neither wait flag the trigger fire is returned at once; waitForStart only selects
        // the future path and waitForCompletion decides how long the waiter polls.
        if (!waitForCompletion && !waitForStart) {
            writeJSON(resp, triggerFire);
        } else {
            // The waiter runs under the caller's context; the response is the future's handle,
            // which the client follows rather than blocking this request.
            ScenarioRunWaiter waiter = new ScenarioRunWaiter(authCtx, triggerFire, waitForCompletion);
            FutureResponse<ScenarioRunDetails> fr = futureService.runFuture(waiter, 0, new TypeToken<FutureResponse<ScenarioRunDetails>>(){});
            writeJSON(resp, fr);
        }
    }

    @AuditedCall(value={"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping("/api/scenarios/download-run-diagnosis")
    public void downloadLogDiagnosis(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                     @RequestParam String scenarioId,
                                     @RequestParam String runId) throws Exception {
        AuthCtx authCtx;
        ScenarioRunDetails scenarioRunDetails;
        try(Transaction t = transactionService.beginRead()) {
            // NoXSRF variants are used here and in the other file-serving handlers, which are
            // fetched as downloads.
            authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // On refusal checkCanAccessLogs has already written a 403, so the handler just
            // returns; the try block still closes the transaction.
            if (!checkCanAccessLogs(authCtx, resp)) return;
            scenarioRunDetails = scenariosService.getScenarioRunDetails(projectKey, scenarioId, runId, true);
        }
        // Details are loaded with logs included, inside the transaction, and the diagnostic is
        // sent after it closes.
        scenariosService.sendScenarioDiagnostic(authCtx, resp, scenarioRunDetails);
    }

    @AuditedCall(value={"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping("/api/scenarios/run-log")
    public void runLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                       @RequestParam String scenarioId,
                       @RequestParam String runId) throws Exception {

        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // Logs are refused with 403 when hidden for non-admins; the transaction closes either
            // way.
            if (!checkCanAccessLogs(authCtx, resp)) return;
        }

        File runDir = ScenarioRunContext.scenarioRunFolder(projectKey, scenarioId, runId);
        File logFileCompressed = new File(runDir, "log.log.gz");
        // A compressed log is preferred when present; otherwise the plain log.log path is used
        // even if it does not exist, and writeLog answers 404.
        File logFile = logFileCompressed.exists() ? logFileCompressed : new File(runDir, "log.log");

        writeLog(resp, runDir, logFile, scenarioId + "_" + runId + ".log");
    }

    @AuditedCall(value={"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping("/api/scenarios/step-run-log")
    public void stepRunLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                       @RequestParam String scenarioId,
                       @RequestParam String runId,
                       @RequestParam String stepRunId) throws Exception {

        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            if (!checkCanAccessLogs(authCtx, resp)) return;
        }

        File runDir = ScenarioRunContext.scenarioRunFolder(projectKey, scenarioId, runId);
        // The step log file name comes from the request's stepRunId; writeLog checks that the
        // result stays inside the run folder.
        File logFile = new File(runDir, "step_" + stepRunId + ".log");

        writeLog(resp, runDir, logFile, "step_" + stepRunId + ".log");
    }

    /**
     * Streams a log as inline UTF-8 text, or answers 404 with the path that was looked for.
     */
    private void writeLog(HttpServletResponse resp, File runDir, File logFile, String filename) throws IOException {
        // The file is resolved through the auto-decompress helper before the checks, so the checks
        // and the 404 message use the resolved file.
        logFile = DKUFileUtils.getWithAutoDecompress(logFile);
        // The file is served only when it lies within runDir and is a readable regular file;
        // anything else, missing files included, gets the 404 branch.
        if (DKUFileUtils.isWithin(runDir, logFile) && logFile.isFile() && logFile.canRead()) {
            resp.setContentType("text/plain; charset=UTF-8");
            // Content-Disposition is inline, so browsers show the log instead of saving it, under
            // the given file name.
            resp.setHeader("Content-Disposition", "inline; filename=\""+filename+"\"");
            resp.setStatus(200);
            // Reading goes through the auto-decompress helper and the stream is closed once the
            // copy ends.
            try (InputStream fis = DKUFileUtils.readWithAutoDecompress(logFile)) {
                IOUtils.copy(fis, resp.getOutputStream());
            }
        } else {
            resp.setStatus(404);
            resp.getWriter().write("run log not found " + logFile.getAbsolutePath());
        }

    }

    @AuditedCall(value={"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping("/api/scenarios/load-kept-file")
    public void loadKeptFile(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                     @RequestParam String scenarioId, @RequestParam String runId, @RequestParam String stepName,
                                     @RequestParam("item") String itemData) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            // Only READ_CONF is checked; unlike the log handlers, kept files do not consult the
            // hide-logs setting.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        ReportTargetItem.KeptFileItem item = JSON.parse(itemData, ReportTargetItem.KeptFileItem.class);
        // The step folder is resolved through getWithin under the run folder, and kept files must
        // lie inside it.
        File runDir = DKUFileUtils.getWithin(ScenarioRunContext.scenarioRunFolder(projectKey, scenarioId, runId), stepName);
        // An absolute item path is taken as given and a relative one is resolved against the step
        // folder; both then face the same within-folder check.
        File file = item.path.startsWith("/") ? new File(item.path) : new File(runDir, item.path);
        if (DKUFileUtils.isWithin(runDir, file) && file.isFile() && file.canRead()) {
            // The content is returned as a JSON array holding one string, the whole file read as
            // UTF-8.
            writeJSON(resp, Lists.newArrayList(FileUtils.readFileToString(file, StandardCharsets.UTF_8)));
        } else {
            resp.setStatus(404);
            resp.getWriter().write("File not found " + file.getAbsolutePath());
        }
    }

    @AuditedCall(value={"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping("/api/scenarios/download-kept-file")
    public void downloadKeptFile(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                             @RequestParam String scenarioId, @RequestParam String runId, @RequestParam String stepName,
                             @RequestParam("item") String itemData) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            // The NoXSRF check is used because this call serves a file download.
            projectsService.checkPermNoXSRF(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        ReportTargetItem.KeptFileItem item = JSON.parse(itemData, ReportTargetItem.KeptFileItem.class);
        File runDir = DKUFileUtils.getWithin(ScenarioRunContext.scenarioRunFolder(projectKey, scenarioId, runId), stepName);
        File file = item.path.startsWith("/") ? new File(item.path) : new File(runDir, item.path);
        if (DKUFileUtils.isWithin(runDir, file) && file.isFile() && file.canRead()) {
            // The file is sent with the mime type carried by the item and its own file name.
            writeFileForDownload(resp, file, item.mimeType, file.getName());
        } else {
            resp.setStatus(404);
            resp.getWriter().write("File not found " + file.getAbsolutePath());
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/scenarios/list-report-templates")
    public void listReportTemplates(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try(Transaction t = transactionService.beginRead()) {
            // Any signed-in user may list templates; the user is only resolved, with no project
            // check.
            authService.getMandatoryUser(req);
        }
        // A fresh DAO per call, used outside the transaction to list scenario-type templates.
        TemplatesDAO templatesDAO = new TemplatesDAO();
        writeJSON(resp, templatesDAO.list(TemplatesDAO.TemplateType.SCENARIO));
    }
    
    @AuditedCall(value={"msgType", "scenario-add-items", "items", "${items}", "options", "${options}"})
    @RequestMapping("/api/scenarios/add-to-scenario")
    public void addToScenario(HttpServletRequest req, HttpServletResponse resp, @RequestParam String items, @RequestParam String options) throws Exception {
        // Both parameters are parsed before the transaction, so malformed JSON fails before any
        // write is opened.
        List<TaggableObjectRef> refs = JSON.parse(items, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        ScenariosService.AddToScenarioOptions parsedOptions = JSON.parse(options, ScenariosService.AddToScenarioOptions.class);
        
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {            
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // WRITE_CONF is needed on every project the items belong to before anything is added.
            checkAllWritePermissions(refs, authCtx);

            scenariosService.addToScenario(authCtx, refs, parsedOptions);

            // The commit message counts the items and names the target scenario id from the
            // options.
            t.commit("Add " + refs.size() + " items to scenario " + parsedOptions.scenarioId);
        }
    }


    @AuditedCall(value={"msgType", "scenario-get-run-report", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}", "runId", "${runId}"})
    @RequestMapping(value="/api/scenarios/scenario-run-report", method=RequestMethod.GET)
    public @ResponseBody void downloadScenarioRunReport(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                                        @RequestParam String scenarioId, @RequestParam String runId) throws IOException, DKUSecurityException, SQLException {
        try(Transaction t = transactionService.beginRead()) {
            // Only READ_CONF is needed; the report itself is built after the transaction closes.
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // Logs are not needed for the report, so details are read without them.
        ScenarioRunDetails runDetails = scenariosService.getScenarioRunDetails(projectKey, scenarioId, runId, false);

        if (runDetails.scenarioRun == null) {
            resp.setStatus(404);
            resp.getWriter().write(String.format("Run %s of scenario %s not found", runId, scenarioId));
            return;
        }
        // E.g. scenario S and run R give the download name S-R-test-scenario-report.xml.
        String reportFileStem = String.format("%s-%s-test-scenario-report", scenarioId, runId);
        String reportFileName = String.format("%s.xml", reportFileStem);

        // The temporary file is written, sent, then removed when the try block ends, even if
        // sending fails.
        try(AutoDelete tmpFile = DSSTempUtils.getTempFile("test-reports", reportFileStem, "xml")) {
            scenariosService.createTestScenarioRunReportFile(runDetails.scenarioRun, runDetails.stepRuns, tmpFile);
            writeFileForDownload(resp, tmpFile, "application/xml", reportFileName);
        }
    }

    @AuditedCall(value={"msgType", "scenario-get-step-run-report", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}", "runId", "${runId}", "stepId", "${stepId}"})
    @RequestMapping(value="/api/scenarios/step-run-report", method=RequestMethod.GET)
    public @ResponseBody void downloadStepRunReport(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                                        @RequestParam String scenarioId, @RequestParam String runId, @RequestParam String stepId) throws IOException, DKUSecurityException, SQLException {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        ScenarioRunDetails runDetails = scenariosService.getScenarioRunDetails(projectKey, scenarioId, runId, false);

        if (Objects.isNull(runDetails.scenarioRun)){
            resp.setStatus(404);
            resp.getWriter().write(String.format("Run %s of scenario %s not found", runId, scenarioId));
            return;
        }

        // Takes the first step run whose step id matches; none gives null and a 404 below.
        StepRun stepRun = runDetails.stepRuns.stream().filter(sr -> sr.getStep().getId().equals(stepId)).findFirst().orElse(null);
        if (Objects.isNull(stepRun)) {
            resp.setStatus(404);
            resp.getWriter().write(String.format("Step %s was not run in run %s of scenario %s", stepId, runId, scenarioId));
            return;
        }

        // Only steps of the Python unit test type carry a run report; other step types get a 404
        // with a message.
        if (!PytestStepRunner.META.getType().equals(stepRun.getStep().getType())) {
            resp.setStatus(404);
            resp.getWriter().write("Step run reports are only available for Python Unit Test steps");
            return;
        }
        
        // The report comes from the step run's additional report items, not from a file.
        ReportItem.RanPythonUnitTest ranPythonUnitTest =
                scenariosService.findRanPythonUnitTestItem(stepRun.getAdditionalReportItems()).orElse(null);

        // An item with an empty report counts as missing; otherwise the XML is sent as a UTF-8
        // download named after scenario, run and step name.
        if (!Objects.isNull(ranPythonUnitTest) && !StringUtils.isEmpty(ranPythonUnitTest.getRunReport())) {
            String xmlReport = ranPythonUnitTest.getRunReport();
            writeStream(resp, new ByteArrayInputStream(xmlReport.getBytes(StandardCharsets.UTF_8)), "application/xml",
                    String.format("step-run-report-%s-%s-%s.xml", scenarioId, runId, stepRun.getStep().getName()));
        } else {
            resp.setStatus(404);
            resp.getWriter().write(String.format("No report file found for step %s in run %s of scenario %s", stepId, runId, scenarioId));
        }
    }

    @AuditedCall(value={"msgType", "get-last-test-scenario-runs-report", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping(value="/api/scenarios/last-test-scenario-runs-report", method=RequestMethod.GET)
    public void downloadLastTestScenarioRunsReport(HttpServletRequest req, HttpServletResponse resp,
                                                   @RequestParam String projectKey, @RequestParam(required=false) String bundleId)
            throws DKUSecurityException, IOException, SQLException {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            // Uses the permissions service directly for the READ_CONF check, after resolving the
            // user without the XSRF check.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        String reportFileStem;
        // With bundle B1 in project P the name is P-B1-test-scenarios-report; without a bundle it
        // is P-test-scenarios-report.
        if (bundleId != null) {
            reportFileStem = String.format("%s-%s-test-scenarios-report", projectKey, bundleId);
        } else {
            reportFileStem = String.format("%s-test-scenarios-report", projectKey);
        }
        String reportFileName = String.format("%s.xml", reportFileStem);

        // The bundle id chooses between a bundle-wide and a project-wide report, written to a
        // temporary file removed after the download.
        try(AutoDelete tmpFile = DSSTempUtils.getTempFile("test-reports", reportFileStem, "xml")) {
            if (bundleId != null) {
                scenariosService.createTestScenarioRunsReportFileForBundle(projectKey, bundleId, tmpFile);
            } else {
                scenariosService.createTestScenarioRunsReportFileForProject(projectKey, tmpFile);
            }
            writeFileForDownload(resp, tmpFile, "application/xml", reportFileName);
        }
    }

    @AuditedCall(value={"msgType", "get-last-test-scenario-runs-html-report", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping(value="/api/scenarios/last-test-scenario-runs-html-report", method=RequestMethod.GET)
    public void downloadLastTestScenarioRunsHTMLReport(HttpServletRequest req, HttpServletResponse resp,
                                                   @RequestParam String projectKey, @RequestParam(required=false) String bundleId)
            throws DKUSecurityException, IOException, SQLException, TemplateException {
        String userName;
        String nodeId;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // User name and node id are captured inside the transaction and used after it closes
            // to build the report.
            userName = authCtx.getAssociatedDSSUser();
            nodeId = ApplicationConfigurator.getNodeId();
        }
        String reportFileStem;
        if (bundleId != null) {
            reportFileStem = String.format("%s-%s-test-scenarios-report", projectKey, bundleId);
        } else {
            reportFileStem = String.format("%s-test-scenarios-report", projectKey);
        }
        String reportFileName = String.format("%s.html", reportFileStem);

        // The same bundle or project naming as the XML report, with an .html file; the bundle id,
        // null included, goes to the service.
        try(AutoDelete tmpFile = DSSTempUtils.getTempFile("test-reports", reportFileStem, "html")) {
            scenariosService.createTestScenarioRunsHTMLReportFile(projectKey, bundleId, nodeId, userName, tmpFile);
            writeFileForDownload(resp, tmpFile, "text/html", reportFileName);
        }
    }

    /**
     * Opens its own read transaction, so callers use it after their write transaction has
     * committed; the scenario field must already be set.
     */
    private void setScenarioUnavailabilityInfo(ScenarioUnavailabilityInfo scenarioUnavailabilityInfo) {
        try(Transaction t = transactionService.beginRead()) {
            scenarioUnavailabilityInfo.unavailableSteps = scenariosService.getUnavailableSteps(scenarioUnavailabilityInfo.scenario);
            scenarioUnavailabilityInfo.unavailableTriggerIds = scenariosService.getUnavailableTriggers(scenarioUnavailabilityInfo.scenario);
        }
    }

    /**
     * Chooses the commit message and policy from the save info: summary-only edits, a message
     * given by the user, or a default message.
     */
    private void createGitCommit(RWTransaction t, TaggableObjectSaveInfo si, String projectKey, Scenario scenario)
            throws TransactionFailedException, TransactionGitException {
        // A summary-only save commits with an automatic message and the IF_NOT_ALL_EXPLICIT
        // policy.
        if (si.summaryOnly) {
            t.commit("Updated summary for scenario " + projectKey + "." + scenario.name + " (id: " + scenario.id + ")",60000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        } else if (StringUtils.isNotBlank(si.commitMessage)) {
            // A non-blank message from the user is used unchanged with the plain commit call.
            t.commit(si.commitMessage);
        } else {
            // Otherwise a default message is built, e.g. project P, name Daily, id DAILY give
            // "Saved scenario P.Daily (id: DAILY)", with the IF_AUTO policy.
            t.commit("Saved scenario " + projectKey + "." + scenario.name + " (id: " + scenario.id + ")",0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
        }
    }

    /**
     * Checks WRITE_CONF once per distinct project: refs in P1, P1 and P2 give two checks; the
     * first failing check stops the loop.
     */
    private void checkAllWritePermissions(List<TaggableObjectRef> refs, AuthCtx authCtx) throws DKUSecurityException {

        Set<String> authorized = new HashSet<>();
        for (TaggableObjectRef ref: refs) {
            // Projects already checked are skipped so repeated refs do not repeat the check.
            if (authorized.contains(ref.projectKey)) continue;

            projectsService.checkPerm(authCtx, ref.projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            authorized.add(ref.projectKey);
        }
    }

    /**
     * Writes a plain-text 403 and returns false when logs are hidden from this user; callers must
     * stop on false, since the response is already written.
     */
    private static boolean checkCanAccessLogs(AuthCtx authCtx, HttpServletResponse resp) throws IOException {
        if (!canAccessLogs(authCtx)) {
            resp.setStatus(403);
            resp.setContentType("text/plain; charset=UTF-8");
            resp.getWriter().write("Logs visibility is restricted. Contact your administrator if you need to access these logs");
            return false;
        }
        return true;
    }

    /**
     * Logs are visible to everyone unless hidden by configuration, and always visible to admins.
     */
    private static boolean canAccessLogs(AuthCtx authCtx) {
        return !ApplicationConfigurator.hideLogs() || authCtx.isAdmin();
    }
}
